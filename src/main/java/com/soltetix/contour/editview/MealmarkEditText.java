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
		// Events other than ACTION_DOWN are consumed here, so only the key-down reaches the
		// listener or the default handling.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
	    {
	        return true;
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
