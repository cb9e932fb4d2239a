/*
 * Combines a locale-wrapping Context with a PersistentRecord that stores two indices, major and
 * minor, under type code 3. On API 24 and later, attachBaseContext swaps the incoming context for
 * the one returned by LocaleContextWrapper.createLocalizedContext before passing it up. The index
 * setters raise modified only on a real change, and serialize writes "3;major;minor".
 */
package app.model;

import android.content.Context;
import android.os.Build;

import app.util.AppUtils;
import app.util.LocaleContextWrapper;

public class LocaleContextActivity extends LocaleContextWrapper implements PersistentRecord {

    /**
     * Shared by every instance: each constructor passes whatever this holds at that moment, null
     * if never assigned, to the wrapper.
     */
    static Context baseContext;
    private int majorIndex, minorIndex, index;
    private boolean modified;

    public LocaleContextActivity(){
        super(baseContext);
        index = -1;
        majorIndex = 0;
        minorIndex = 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only the part before the first underscore is used, so a code such as "de_DE" becomes
            // "de".
            base = LocaleContextWrapper.createLocalizedContext(base,
                    AppUtils.getLanguageCode(base).split("_")[0].toString());
        }
        super.attachBaseContext(base);
    }

    public void setIndex(int index){
        this.index = index;
    }

    public String serialize(){
        return this.getType() + ";" + this.majorIndex + ";" + this.minorIndex;
    }

    public boolean isPendingSync(){
        return false;
    }

    public int getType(){
        return 3;
    }

    public PersistentRecord copy(){
        // The fresh copy starts at 0 and 0, so setIndices marks it modified when either index is
        // nonzero.
        LocaleContextActivity copy = new LocaleContextActivity();
        copy.setIndices(this.majorIndex, this.minorIndex);
        copy.setIndex(this.index);
        return copy;
    }

    public boolean isModified() {
        return this.modified;
    }

    public int getMinorIndex(){
        return this.minorIndex;
    }
    public int getMajorIndex(){
        return this.majorIndex;
    }


    public void setMajorIndex(int index) {
        if(this.majorIndex != index){
            this.modified = true;
        }
        this.majorIndex = index;

    }

    public void setIndices(int major, int minor) {
        if(this.majorIndex != major || this.minorIndex != minor){
            this.modified = true;
        }
        this.majorIndex = major;
        this.minorIndex = minor;
    }

    public void setMinorIndex(int index) {
        if(this.minorIndex != index){
            this.modified = true;
        }
        this.minorIndex = index;

    }


    public void clearModified() {
        this.modified = false;
    }

    public int getIndex() {
        return this.index;
    }

    public void markPendingSync(){
        // NOOP
    }

}
