/* Stand-in for the Baidu map SDK's CircleOptions (a renderer that can't be had here): a filled circle of a radius in
 * metres around a centre. */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {
	private LatLng center;
	private int radius;
	private int fillColor;
	private Stroke stroke;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(int radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		this.stroke = stroke;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public int getRadius() {
		return radius;
	}

	@Override
	Overlay newOverlay(BaiduMap map) {
		// This stub returns a plain Overlay, whereas the Baidu SDK returns a Circle for circle
		// options.
		return new Overlay(map, this);
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		PointF p = view.toScreen(center);
		float r = view.toPixels(radius, center);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fillColor);
		canvas.drawCircle(p.x, p.y, r, paint);
		if (stroke != null) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke.strokeWidth);
			paint.setColor(stroke.color);
			canvas.drawCircle(p.x, p.y, r, paint);
		}
	}
}
