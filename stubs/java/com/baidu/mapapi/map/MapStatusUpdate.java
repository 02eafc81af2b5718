/* Stand-in for the Baidu map SDK's MapStatusUpdate (a renderer that can't be had here): the parts of a status to set. */
package com.baidu.mapapi.map;

public class MapStatusUpdate {
	final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}
}
