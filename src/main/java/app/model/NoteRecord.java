/*
 * Keeps a free-text note under type code 16, with flags for modification, pending sync and whether
 * text was ever set non-empty. Changing the text raises modified and withdraws pending sync, while
 * clearText empties the note and marks it both modified and pending.
 */
package app.model;

public class NoteRecord implements PersistentRecord{
    private String text;
    private boolean nonEmpty, modified, pendingSync;
    private int index;

    public NoteRecord(){
        this.index = -1;
        this.text = "";
        this.modified = false;
    }

    public void setText(String text){
        // The comparison ignores case, so changing only letter case does not raise modified; text
        // must be non-null because its length is read.
        if(!this.text.equalsIgnoreCase(text)){
            modified = true;
            pendingSync = false;
        }
        // nonEmpty is never reset here; only clearText turns it off.
        if(text.length() > 0){
            nonEmpty = true;
        }
        this.text = text;


    }
    public String getText(){
        return this.text;
    }

    public boolean hasText(){
        return this.nonEmpty;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public String serialize(){
        return this.getType() + ";" + this.text;
    }

    public void clearText(){
        this.nonEmpty = false;
        this.modified = true;
        this.text = "";
        this.markPendingSync();
    }

    public boolean isPendingSync(){
        return pendingSync;
    }

    public int getType(){
        return 16;
    }

    public PersistentRecord copy(){
        NoteRecord copy = new NoteRecord();
        // Setting text on a fresh, empty copy raises the copy's modified flag unless the text is
        // empty.
        copy.setText(this.text);
        copy.setIndex(this.index);
        return copy;
    }

    public boolean isModified() {
        return this.modified;
    }


    public void clearModified() {
        this.modified = false;
    }
    public int getIndex() {
        return this.index;
    }

    public void markPendingSync(){
        this.pendingSync = true;
    }

}
