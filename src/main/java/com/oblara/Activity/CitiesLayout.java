/*
 * Lays out its children as a grid of equal square cells, five to a row, in child order. onMeasure
 * splits the content width among the columns, measures every child at exactly that size, and sizes
 * its own height from the number of rows. onLayout reuses the cell size stored by the last
 * onMeasure, so it depends on a measure pass coming first.
 */
package com.oblara.Activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CitiesLayout extends ViewGroup {

	private static final String TAG = "CitiesLayout";
	/**
	 * Each cell gets this spacing on both sides, so neighbouring cells are 2 * 2 px apart.
	 */
	private static final int COLUMN_COUNT = 5;
	private static final int HORIZONTAL_SPACE = 2;
	private static final int VERTICAL_SPACE = 2;
	/**
	 * Both hold the same square cell size set by onMeasure, and onLayout reads them.
	 */
	private int maxChildWidth;
	private int maxChildHeight;

	public CitiesLayout(Context context) {
		super(context);
		maxChildWidth = 0;
		maxChildHeight = 0;
	}

	public CitiesLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxChildWidth = 0;
		maxChildHeight = 0;
	}

	public CitiesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxChildWidth = 0;
		maxChildHeight = 0;
	}

	// 这个方法就是负责设置子控件的测量模式和大小的 根据所有子控件设置自己的宽和高
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 获得它的父容器为它设置的大小
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		int childCount = getChildCount();

		// 宽度为平均分了，子控件为方形
		int selfChildWidthSize = (widthSpecSize - getPaddingLeft() - getPaddingRight())
				/ COLUMN_COUNT - 2 * HORIZONTAL_SPACE;
		// For a 500 px content width, 500 / 5 - 2 * 2 = 96 px per cell.
		this.maxChildWidth = selfChildWidthSize;
		this.maxChildHeight = selfChildWidthSize;

		int childMeasureSpecWidth = MeasureSpec.makeMeasureSpec(selfChildWidthSize,
				MeasureSpec.EXACTLY);
		int childMeasureSpecHeight = MeasureSpec.makeMeasureSpec(maxChildHeight,
				MeasureSpec.EXACTLY);

		// 这个设置每个孩子的测量模式和大小
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			childView.measure(childMeasureSpecWidth, childMeasureSpecHeight);
		}

		// 设置自己的宽和高
		int lines = childCount % COLUMN_COUNT == 0 ? childCount / COLUMN_COUNT : childCount
				/ COLUMN_COUNT + 1;
		// For 12 children, 3 rows of 96 + 4 px give a height of 300 plus vertical padding.
		int viewHeight = (maxChildHeight + 2 * VERTICAL_SPACE) * lines + getPaddingTop()
				+ getPaddingBottom();
		int viewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);

		// The height spec is built as EXACTLY, so the grid height is used whatever height the
		// parent offers; the width is always the parent's spec size.
		setMeasuredDimension(resolveSize(widthSpecSize, widthMeasureSpec),
				resolveSize(viewHeight, viewHeightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int initX = getPaddingLeft();
		int initY = getPaddingTop();

		int currentX = initX;
		int currentY = initY;

		// 循环layout这些子view
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			// For example, i = 7 gives row 1, column 2, so x = padding + 2 * 100 + 2 with 96 px
			// cells.
			int rowNumber = i / COLUMN_COUNT;
			int columnNumber = i % COLUMN_COUNT;

			// A half space at the left of column 0 centres the cells in their 100 px slots.
			currentX = initX + columnNumber * (maxChildWidth + 2 * HORIZONTAL_SPACE) + HORIZONTAL_SPACE;
			currentY = initY + rowNumber * (maxChildHeight + 2 * VERTICAL_SPACE) + VERTICAL_SPACE;

			childView.layout(currentX, currentY, currentX + maxChildWidth, currentY
					+ maxChildHeight);
		}

	}

}
