/* Stand-in for xUtils 2's BitmapLoadFrom (not served): where an image came from, in the order of Picasso's
 * LoadedFrom (memory, disk, network). */
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	MEMORY_CACHE, DISK_CACHE, URI
}
