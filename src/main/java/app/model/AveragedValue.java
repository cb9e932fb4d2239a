/*
 * Accumulates a running float sum and a count of added values, then reports their mean, or the sum
 * as text, in a style chosen by the format code. A value is either seeded with setSingleValue,
 * which resets the count to one, or built up by repeated addValue calls. The tag and the min, max
 * and bound values are only stored and returned here.
 */
package app.model;

import com.soltetix.contour.ActivityCallbacks;
import app.util.AppUtils;

public class AveragedValue implements ActivityCallbacks{
    private float total;
    private int count;
    private float lowerBound, upperBound;
    private float minValue, maxValue;
    private int tag;
    private int format;

    public static int FORMAT_SHORT = 1;
    public static int FORMAT_PRECISE = 2;

    public AveragedValue(float minValue, float values, int format){
        setMinValue(minValue);
        setSingleValue(values);
        this.format = format;
    }

    public AveragedValue(int format){
        this.format = format;
    }

    public float getAverage(){
        // With count 0, as after the format-only constructor, 0/0 in float arithmetic gives NaN.
        return total/count;
    }

    public String formatAverage(){
        // The precise format shows two decimals; every other code, short included, shows one.
        int prec = format == FORMAT_PRECISE ? 2 : 1;
        return AppUtils.formatFloatFixed(total/count, prec);
    }

    public int getTag(){
        return tag;
    }

    public String formatValue(){
        // Formats the sum, not the mean; a code other than the two constants falls back to
        // Float.toString.
        if(format == FORMAT_PRECISE){
            return AppUtils.formatFloatTrimmed(total, 2);
        }
        if(format == FORMAT_SHORT){
            return UnitValueRecord.formatNumber(total);
        }
        return Float.toString(total);
    }

    public int getType(){
        return this.format;
    }

    public float getLowerBound(){
        return this.lowerBound;
    }

    public float getUpperBound(){
        return this.upperBound;
    }

    public float getMinValue(){
        return this.minValue;
    }

    public float getMaxValue(){
        return this.maxValue;
    }

    public void setTag(int value){
        this.tag = value;
    }

    public void setSingleValue(float value){
        this.total = value;
        this.count = 1;
    }

    public void setMinValue(float value){
        this.minValue = value;

    }

    public void setBounds(float lowerBound, float upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public void setMaxValue(float value){
        this.maxValue = value;
    }

    public void addValue(float value){
        // Both branches leave total as the old total plus value, and count grows on every call,
        // zeros included: adding 4, 0 and 2 gives total 6, count 3, average 2.
        if(total == 0){
            total = value;
        }else if(value != 0){
            total += value;
        }
        count++;
    }
}
