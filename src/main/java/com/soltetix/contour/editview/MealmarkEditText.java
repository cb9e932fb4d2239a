package com.soltetix.contour.editview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports a Back press to a listener before the IME handles it.
 */
public class MealmarkEditText extends EditText {

	Context context;
	EditCallback finishEditListener;

	public MealmarkEditText(Context context, AttributeSet attributes) 
	{
		super(context, attributes);
		this.context = context;
	}

	@Override
	public boolean onKeyPreIme (int keyCode, KeyEvent event)
	{
		// Key-ups other than Back go on to the default handling. The Back key-up is consumed, so
		// a Back that closed the keyboard or keypad through the listener does not also leave the
		// screen.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
	    {
	        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyPreIme(keyCode, event);
	    }

	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	if(finishEditListener != null)
	    	{
	    		finishEditListener.onAction();
	    	}
	    }

	    // The default handling still runs after the listener, so the keyboard closes as usual.
	    return super.onKeyPreIme(keyCode, event);
	}
	
	public void setFinishEditListener(EditCallback callback)
	{
		finishEditListener = callback;
	}
	
}
