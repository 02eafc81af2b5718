/*
 * Shows a dialog fragment pinned to the bottom of the screen, with full-width buttons stacked top
 * to bottom and the cancel button last. The Builder writes the titles, the outside-touch flag and
 * the listener straight into one new ActionSheet, then shows it under the tag "actionSheet". A
 * click on an other button reports its index and then dismisses the sheet. onDismiss then reports
 * whether the sheet closed without such a click. Only the titles and the outside-touch flag are
 * kept when the fragment is recreated.
 */
package com.oblara.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 从屏幕底部弹出的一列按钮，最下面是取消。其它按钮从 0 开始编号
 */
public class ActionSheet extends DialogFragment {
	private String mCancelButtonTitle;
	private String[] mOtherButtonTitles;
	private boolean mCancelableOnTouchOutside;
	private ActionSheetListener mListener;
	/**
	 * Only an other-button click clears this, so the cancel button, the back key and an outside
	 * touch all report isCancel true.
	 */
	private boolean mCancel = true;

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	/**
	 * The context is not used.
	 */
	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCancelButtonTitle = savedInstanceState.getString("cancelButtonTitle");
			mOtherButtonTitles = savedInstanceState.getStringArray("otherButtonTitles");
			mCancelableOnTouchOutside = savedInstanceState.getBoolean("cancelableOnTouchOutside");
		}
		// The listener is not saved, so after recreation it comes back only when the hosting
		// activity implements ActionSheetListener.
		if (mListener == null && getActivity() instanceof ActionSheetListener) {
			mListener = (ActionSheetListener) getActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cancelButtonTitle", mCancelButtonTitle);
		outState.putStringArray("otherButtonTitles", mOtherButtonTitles);
		outState.putBoolean("cancelableOnTouchOutside", mCancelableOnTouchOutside);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Needs setOtherButtonTitles to have been called; an empty array leaves only the cancel
		// button.
		for (int i = 0; i < mOtherButtonTitles.length; i++) {
			addButton(layout, mOtherButtonTitles[i], i);
		}
		addButton(layout, mCancelButtonTitle, -1);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(mCancelableOnTouchOutside);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	/**
	 * index 为 -1 的是取消按钮
	 */
	private void addButton(LinearLayout layout, String title, final int index) {
		Button button = new Button(getActivity());
		button.setText(title);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (index >= 0) {
					// Cleared before dismiss() so that the onDismiss that follows reports false
					// for this click.
					mCancel = false;
					if (mListener != null) {
						mListener.onOtherButtonClick(ActionSheet.this, index);
					}
				}
				dismiss();
			}
		});
		layout.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Called however the sheet closes, and after onOtherButtonClick when an other button was
		// tapped.
		if (mListener != null) {
			mListener.onDismiss(this, mCancel);
		}
	}

	public static class Builder {
		private FragmentManager mFragmentManager;
		private ActionSheet mActionSheet = new ActionSheet();

		public Builder(FragmentManager fragmentManager) {
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mActionSheet.mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mActionSheet.mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mActionSheet.mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mActionSheet.mListener = listener;
			return this;
		}

		public ActionSheet show() {
			mActionSheet.show(mFragmentManager, "actionSheet");
			return mActionSheet;
		}
	}
}
