/*
 * Puts a single-line EditText in CustomDialog's body slot, between the message and the buttons.
 * The positive-button wrapper reads the field's text when the button is clicked, so it gets
 * whatever the user typed, starting from the preset text.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * 带一个输入框的提示框，确定时把输入的文字交给 OnTestListening
 */
public class CustomEditDialog extends CustomDialog {

	public CustomEditDialog(Context context) {
		super(context);
	}

	public interface OnTestListening {
		void TestListening(DialogInterface dialog, int which, String value);
	}

	public static class Builder extends CustomDialog.Builder {
		private String returnValue = "";
		private int maxLen;
		private EditText editText;

		public Builder(Context context) {
			super(context);
		}

		/**
		 * 输入框的初始文字
		 */
		public Builder setReturnValue(String returnValue) {
			this.returnValue = returnValue;
			return this;
		}

		public Builder setMaxLen(int maxLen) {
			this.maxLen = maxLen;
			return this;
		}

		public Builder setPositiveButton(int text, final OnTestListening listener) {
			super.setPositiveButton(text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.TestListening(dialog, which, editText.getText().toString());
				}
			});
			return this;
		}

		@Override
		public CustomEditDialog create() {
			CustomEditDialog dialog = new CustomEditDialog(context);
			// A new field is made on each create(), and it replaces the Builder's reference, so
			// the positive listener reads the field of the dialog created last.
			editText = new EditText(context);
			editText.setId(android.R.id.edit);
			editText.setSingleLine(true);
			// If maxLen is left at 0, the length filter admits no characters, so setMaxLen is
			// needed for any input.
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
			editText.setText(returnValue);
			build(dialog, editText);
			return dialog;
		}
	}
}
