/* Stand-in for the Baidu map SDK's BaiduMap (a renderer that can't be had here): keeps the status and overlays that
 * callers set, readable back (getMapStatus, getOverlays), and redraws its MapView. It draws no tiles, so the map type
 * changes nothing. */
package com.baidu.mapapi.map;

import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	// The SDK's default view: central Beijing at zoom 12, zoom levels 3 to 21.
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
	private float minZoom = 3, maxZoom = 21;
	private boolean myLocationEnabled;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView view, MapStatus initial) {
		this.view = view;
		if (initial != null) {
			status = status.merge(initial, minZoom, maxZoom);
		}
	}

	public void setMapType(int mapType) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoom = max;
		minZoom = min;
		setMapStatus(new MapStatusUpdate(status));
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = status.merge(update.status, minZoom, maxZoom);
		view.invalidate();
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay(this);
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		view.invalidate();
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Hands a tap at x,y to the listener if it hits the last-added marker there (within 24px of its point). */
	boolean clickAt(float x, float y) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof Marker && markerClickListener != null) {
				Marker marker = (Marker) overlays.get(i);
				PointF p = view.toScreen(marker.getPosition());
				if (Math.hypot(p.x - x, p.y - y) < 24 * view.getResources().getDisplayMetrics().density) {
					return markerClickListener.onMarkerClick(marker);
				}
			}
		}
		return false;
	}
}
