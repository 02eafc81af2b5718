/* Stand-in for the Baidu map SDK's MapView (a renderer that can't be had here: the SDK is not served and needs native
 * code): a plain View holding a BaiduMap. It draws no tiles, only a plain ground and the overlays, placed by Web
 * Mercator around the map's centre, and hands taps on markers to the map's marker listener. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
	private final BaiduMap map;

	public MapView(Context context) {
		this(context, (BaiduMapOptions) null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this, null);
	}

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		map = new BaiduMap(this, options == null ? null : options.status);
	}

	public BaiduMap getMap() {
		return map;
	}

	// The SDK pauses, resumes and frees its GL renderer here; this view has none.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.getOverlays().clear();
	}

	/** The screen point of a place, for the current centre and zoom (256px tiles, 2^zoom of them across). */
	PointF toScreen(LatLng p) {
		MapStatus s = map.getMapStatus();
		double scale = 256 * Math.pow(2, s.zoom) * getResources().getDisplayMetrics().density;
		return new PointF((float) (getWidth() / 2 + (p.longitude - s.target.longitude) / 360 * scale),
				(float) (getHeight() / 2 + (mercatorY(p.latitude) - mercatorY(s.target.latitude)) * scale));
	}

	/** A distance in metres at a place as pixels on screen. */
	float toPixels(double metres, LatLng at) {
		PointF a = toScreen(at);
		PointF b = toScreen(new LatLng(at.latitude, at.longitude + metres / (111320 * Math.cos(Math.toRadians(at.latitude)))));
		return b.x - a.x;
	}

	private static double mercatorY(double latitude) {
		double r = Math.toRadians(latitude);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFF2EFE9);
		for (Overlay overlay : map.getOverlays()) {
			overlay.options.draw(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			map.clickAt(event.getX(), event.getY());
		}
		return true;
	}
}
