/*
 * Holds a single text under type code 4, serialized as "4;" followed by the text between start and
 * end markers. The text is null until setText runs, so serialize would write "null" until then.
 * setText raises modified on any change and needs a non-null argument, because equals is called on
 * it.
 */
package app.model;

public class TextRecord implements PersistentRecord {

    private int index;
    private String text;
    private boolean modified;
    private boolean pendingSync;

    public TextRecord(){
        this.index = -1;
    }
    
    public String getText(){
        return text;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public String serialize(){
        return this.getType() + ";" + "<<UTSTART>>" + text + "<<UTEND>>";
    }

    public boolean isPendingSync(){
        return pendingSync;
    }

    public int getType(){
        return 4;
    }

    public void setText(String text) {
        if(!text.equals(this.text)){
            this.modified = true;
        }
        this.text = text;

    }

    public PersistentRecord copy(){
        TextRecord copy = new TextRecord();
        // The copy's text starts null, so setText always marks the copy modified; pendingSync is
        // not copied.
        copy.setText(this.text);
        copy.setIndex(this.index);
        return copy;
    }

    public boolean isModified() {
        return modified;
    }


    public void clearModified() {
        this.modified = false;
    }

    public int getIndex() {
        return this.index;
    }

    public void markPendingSync(){
        pendingSync = true;
    }

}
