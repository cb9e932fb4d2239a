/*
 * Gives the edit screen a free-text note field: a multi-line EditText that prompts the
 * EditviewActivity to re-check its done state after every change. Accessors read, fill and lock
 * the text.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.soltetix.contour.R;

import app.model.TextRecord;

public class NoteEditView extends EditScrollView {

	EditText noteEdit;
	Context context;

	public NoteEditView(Context context) {
		super(context);
		this.context = context;
		
		LinearLayout layout = new LinearLayout(context);
		
		noteEdit = new EditText(getContext());		
		// Input is capped at 666 characters.
		noteEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(666)});	
		noteEdit.setSingleLine(false);
		// Enter inserts a line break instead of running an editor action.
		noteEdit.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		noteEdit.setGravity(Gravity.TOP | Gravity.START);
		noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
		noteEdit.setBackground(null);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.addView(noteEdit, params3);
		addView(layout);
		
		noteEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Runs after each edit. The constructor's context must be an EditviewActivity or this
			// cast fails on the first keystroke.
			@Override
			public void afterTextChanged(Editable s) {
				((EditviewActivity) context).updateDoneVisibility();
			}
		});
	}
	
	public boolean hasNote() {
		// Text made only of whitespace counts as no note.
		return !noteEdit.getText().toString().trim().equals("");
	}
	
	public String getNote() {
		return noteEdit.getText().toString();
	}
	
	public void setBlockInput(boolean block) {
		if (block) {
			noteEdit.setEnabled(false);
		} else {
			noteEdit.setEnabled(true);
		}
	}

	public void setNote(TextRecord note) {
		// A null text leaves the current content as it is; the record itself must not be null.
		if(note.getText()!=null ){
			noteEdit.setText(note.getText());
		}
	}
}
