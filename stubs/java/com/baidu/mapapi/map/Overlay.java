/* Stand-in for the Baidu map SDK's Overlay (a renderer that can't be had here): a shape added to a BaiduMap;
 * remove() takes it off that map. getOptions() lets tests read what it shows. */
package com.baidu.mapapi.map;

public class Overlay {
	final BaiduMap map;
	final OverlayOptions options;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public OverlayOptions getOptions() {
		return options;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
