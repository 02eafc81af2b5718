/*
 * Builds a titled message dialog entirely in code. The Builder collects a title, a message and up
 * to two button texts with their listeners. build() stacks them in a padded vertical LinearLayout,
 * with the buttons side by side at the bottom. create() calls build() with no body; subclass
 * builders such as CustomEditDialog's pass their own view as the body. Title and button texts are
 * string resource ids, looked up through the Builder's context as soon as they are set.
 */
package com.oblara.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：标题、内容和两个按钮。按钮不自动关闭对话框，由监听者 dismiss
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		/**
		 * Protected so that subclass builders can create their own dialog type with the same
		 * context.
		 */
		protected Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(text);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(text);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			build(dialog, null);
			return dialog;
		}

		/**
		 * 界面在代码里生成；body 放在内容和按钮之间(可为 null)
		 */
		protected void build(CustomDialog dialog, View body) {
			// Must come before the setContentView at the end of build(), because a window feature
			// can't be requested once content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Padding values are raw pixels, not dp.
			layout.setPadding(30, 30, 30, 30);
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextSize(18);
			layout.addView(titleView);
			TextView messageView = new TextView(context);
			messageView.setText(message);
			messageView.setPadding(0, 20, 0, 20);
			layout.addView(messageView);
			if (body != null) {
				layout.addView(body);
			}
			LinearLayout buttons = new LinearLayout(context);
			addButton(buttons, dialog, positiveButtonText, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			addButton(buttons, dialog, negativeButtonText, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			layout.addView(buttons);
			dialog.setContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		private void addButton(LinearLayout buttons, final CustomDialog dialog, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A button whose text was never set is left out, so the dialog can have two, one or no
			// buttons.
			if (text == null) {
				return;
			}
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Expects a non-null listener whenever a text was set; it receives this dialog
					// and BUTTON_POSITIVE or BUTTON_NEGATIVE as which.
					listener.onClick(dialog, which);
				}
			});
			// Width 0 with weight 1 shares the row evenly: two buttons get half each, and a single
			// button gets the full width.
			buttons.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
