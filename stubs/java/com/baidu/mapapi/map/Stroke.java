/* Stand-in for the Baidu map SDK's Stroke (a renderer that can't be had here): an outline's width in px and colour. */
package com.baidu.mapapi.map;

public class Stroke {
	public final int strokeWidth;
	public final int color;

	public Stroke(int strokeWidth, int color) {
		this.strokeWidth = strokeWidth;
		this.color = color;
	}
}
