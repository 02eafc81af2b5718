/* Stand-in for the Baidu map SDK's MarkerOptions (a renderer that can't be had here): an icon whose bottom centre
 * sits on the position. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	LatLng position;
	private BitmapDescriptor icon;
	private int zIndex;
	private boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	@Override
	Overlay newOverlay(BaiduMap map) {
		return new Marker(map, this);
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		Bitmap bitmap = icon == null ? null : icon.getBitmap(view.getResources());
		if (bitmap != null) {
			PointF p = view.toScreen(position);
			canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
		}
	}
}
