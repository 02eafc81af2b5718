/* Stand-in for the shizhefei indicator library's OnTransitionTextListener (not served): the text colour and size
 * (sp) of selected and other tabs, applied to a tab's TextView (the tab itself, else its first TextView). */
package com.shizhefei.view.indicator.transition;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class OnTransitionTextListener {
	private int selectColor;
	private int unSelectColor;
	private float selectSize;
	private float unSelectSize;

	public OnTransitionTextListener setColor(int selectColor, int unSelectColor) {
		this.selectColor = selectColor;
		this.unSelectColor = unSelectColor;
		return this;
	}

	public OnTransitionTextListener setSize(float selectSize, float unSelectSize) {
		this.selectSize = selectSize;
		this.unSelectSize = unSelectSize;
		return this;
	}

	public void apply(View tab, boolean selected) {
		TextView text = findText(tab);
		if (text != null) {
			text.setTextColor(selected ? selectColor : unSelectColor);
			text.setTextSize(selected ? selectSize : unSelectSize);
		}
	}

	private static TextView findText(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView text = findText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
