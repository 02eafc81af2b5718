/* Stand-in for the Baidu map SDK's Marker (a renderer that can't be had here): an icon overlay at a point. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	Marker(BaiduMap map, MarkerOptions options) {
		super(map, options);
	}

	public LatLng getPosition() {
		return ((MarkerOptions) options).position;
	}
}
