/* Stand-in for xUtils 2's BitmapUtils (not served): display() loads the image at the URI with Picasso, decoded with
 * the configured Bitmap.Config, and hands it to the callback (which shows it); an empty URI or a failed load goes to
 * onLoadFailed. The images are cached in memory in one cache for all BitmapUtils, which clearCache() empties. */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

public class BitmapUtils {
	private static LruCache cache;
	private static Picasso picasso;

	private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
	// Picasso holds a Target weakly (and callers drop their BitmapUtils), so each pending one is kept here, by
	// view, until it is answered.
	private static final Map<View, Target> pending = new HashMap<View, Target>();

	public BitmapUtils(Context context) {
		if (picasso == null) {
			cache = new LruCache(context);
			picasso = new Picasso.Builder(context).memoryCache(cache).build();
		}
	}

	public void configDefaultBitmapConfig(Bitmap.Config config) {
		displayConfig.setBitmapConfig(config);
	}

	public void clearCache() {
		cache.clear();
	}

	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		if (TextUtils.isEmpty(uri)) {
			callBack.onLoadFailed(container, uri, null);
			return;
		}
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				pending.remove(container);
				callBack.onLoadCompleted(container, uri, bitmap, displayConfig, BitmapLoadFrom.values()[from.ordinal()]);
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				pending.remove(container);
				callBack.onLoadFailed(container, uri, errorDrawable);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
		pending.put(container, target);
		picasso.load(uri).config(displayConfig.getBitmapConfig()).into(target);
	}
}
