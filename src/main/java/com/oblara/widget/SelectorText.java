/*
 * A TextView that shows a triangle at its right edge, pointing down when unselected and up when
 * selected; setChoosed switches between the two states, and setSelectText resets the view to black
 * text with the down triangle.
 */
package com.oblara.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.oblara.Activity.R;

public class SelectorText  extends TextView {
	
	/**
	 * Both triangles are static, so every instance shares them, and each construction reloads and
	 * overwrites them.
	 */
	private static Drawable triangleDown;
	private static Drawable triangleUp;
	private boolean isChoosed = false;
	
	public SelectorText(Context context) {
		super(context);
		triangleDown  = context.getResources().getDrawable(R.drawable.triangle_down);
		triangleUp   = context.getResources().getDrawable(R.drawable.triangle_up);
		// 这一步必须要做,否则不会显示.
		triangleDown.setBounds(0, 0, triangleDown.getMinimumWidth(), triangleDown.getMinimumHeight());
		triangleUp.setBounds(0, 0, triangleUp.getMinimumWidth(), triangleUp.getMinimumHeight());
		// A new view starts unselected, which matches isChoosed being false.
		setCompoundDrawables(null, null,  triangleDown, null);
	}
	
	public SelectorText(Context context, AttributeSet attrs) {
		super(context, attrs);
		triangleDown  = context.getResources().getDrawable(R.drawable.triangle_down);
		triangleUp   = context.getResources().getDrawable(R.drawable.triangle_up);
		// 这一步必须要做,否则不会显示.
		triangleDown.setBounds(0, 0, triangleDown.getMinimumWidth(), triangleDown.getMinimumHeight());
		triangleUp.setBounds(0, 0, triangleUp.getMinimumWidth(), triangleUp.getMinimumHeight());
		setCompoundDrawables(null, null,  triangleDown, null);
	}
	
	public void setChoosed(boolean isChoosed){
		this.isChoosed = isChoosed;
		if(isChoosed){
			this.setTextColor(this.getResources().getColor(R.color.highlightcolor));
			this.setCompoundDrawables(null, null, triangleUp, null);
		}else{
			// Deselecting only swaps the triangle back, so the highlight color stays until
			// setSelectText sets the text black.
			this.setCompoundDrawables(null, null,  triangleDown, null);
		}
	}
	
	public boolean isChoosed(){
		return isChoosed;
	}
	
	public void setSelectText(String name){
		this.setTextColor(Color.BLACK);
		this.setText(name);
		this.setCompoundDrawables(null, null, triangleDown, null);
		// The flag is cleared last so that isChoosed agrees with the down triangle just set.
		isChoosed = false;
	}

}
