/* Stand-in for the Baidu map SDK's MapStatus (a renderer that can't be had here): the map's centre and zoom.
 * A Builder leaves unset parts null/NaN; applying such a status keeps the map's current value there. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/** This status with the parts set in {@code update}, the zoom kept within min..max. */
	MapStatus merge(MapStatus update, float min, float max) {
		float z = Float.isNaN(update.zoom) ? zoom : update.zoom;
		return new MapStatus(update.target != null ? update.target : target, Math.max(min, Math.min(max, z)));
	}

	public static class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom);
		}
	}
}
