/*
 * Plain pair of a text label and a float value, both public and mutable.
 */
package app.model;

public class LabeledValue {

    public String label;

    public float value;

    public LabeledValue(String label, float value){
        this.label = label;
        this.value = value;
    }

    public String getLabel(){
        return label;
    }
}
