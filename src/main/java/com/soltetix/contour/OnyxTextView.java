/*
 * A TextView that loads its typeface from assets/fonts/ using a file name. The name comes from the
 * fontName XML attribute or from one of the two setters.
 */
package com.soltetix.contour;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.RoundedButtonAttrs;

public class OnyxTextView extends TextView {

    public OnyxTextView(Context context) {
        super(context);
        // The layout editor preview skips asset loading and keeps the default typeface.
        if (!isInEditMode()) {
            applyCustomFont(null);
        }
    }

    public OnyxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyCustomFont(attrs);
        }
    }

    private void applyCustomFont(AttributeSet attrs) {
        // The one-argument constructor passes null, so nothing changes. The TypedArray is recycled
        // once the name is read.
        if (null != attrs) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OnyxTextView);
            String fontName = a.getString(R.styleable.OnyxTextView_fontName);
            if (fontName != null) {
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
                setTypeface(tf);
            }
            a.recycle();

        }
    }

    /**
     * The style goes to setTypeface(tf, style), which can fake bold or italic if the font file
     * lacks them. A null name leaves the typeface unchanged.
     */
    public void setFontWithStyle(String typeface, int style) {
        if (null != typeface) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + typeface);
            setTypeface(tf, style);
        }
    }

    public void setFontName(String typeface) {
        if (null != typeface) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + typeface);
            setTypeface(tf);
        }
    }

}
