/*
 * Mutable holder pairing a text string, null until set, with a flag that starts false.
 */
package app.model;

public class FlaggedText {
    private String text;
    private boolean flagged;

    public FlaggedText(){
        this.flagged = false;
    }

    public String getText(){
        return this.text;
    }

    public boolean isFlagged(){
        return this.flagged;
    }

    public void setText(String text){
        this.text = text;
    }

    public void setFlagged(boolean flagged){
        this.flagged = flagged;
    }
}
