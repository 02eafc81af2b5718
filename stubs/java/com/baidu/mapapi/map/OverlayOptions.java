/* Stand-in for the Baidu map SDK's OverlayOptions (a renderer that can't be had here): what an overlay shows;
 * each kind makes its overlay and draws itself on the MapView. */
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class OverlayOptions {
	abstract Overlay newOverlay(BaiduMap map);

	abstract void draw(Canvas canvas, MapView view);
}
