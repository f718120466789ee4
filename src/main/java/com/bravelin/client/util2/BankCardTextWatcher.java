/*
 * Keeps a bank-card number in an EditText grouped 6-4-4-rest with spaces: each single-character
 * insert or delete rewrites the text via FormatUtils.formatBankCard, then puts the cursor back at
 * the edit.
 */
package com.bravelin.client.util2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class BankCardTextWatcher implements TextWatcher {
	
	public EditText editText;
	public BankCardTextWatcher(EditText editText) {
		super();
		this.editText = editText;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (count == 0 && before == 1) {	// delete a char
			editText.setText(FormatUtils.formatBankCard(s.toString()));
			if (start == 7 || start == 12 || start == 17) {
			    editText.setSelection(start - 1);
			} else {
				editText.setSelection(start);
			}
		} else if (count == 1 && before == 0) {
			
		    editText.setText(FormatUtils.formatBankCard(s.toString()));
		    int length = editText.getText().length();
		    int selection;
		    // Typing at index 5, 10 or 15 completes a group, so a space follows it; e.g. the sixth
		    // digit (start 5) leaves the cursor at 7.
		    if (start == 5 || start == 10 || start == 15) {
			    selection = start + 2;
		    } else {
		    	selection = start + 1;
		    }	
		  
		    if(selection <= length){
		    	editText.setSelection(selection);
		    }else{
		    	editText.setSelection(length);
		    }
		}
	}

}
