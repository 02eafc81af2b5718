/* Stand-in for the Baidu location SDK's LocationClient (a device: the SDK is not served and needs native code).
 * start() takes the last known location of any enabled provider of the platform's LocationManager, or else asks each
 * enabled provider for a single update and takes the first; the platform's Geocoder (Simplified Chinese) gives the
 * city and address. The listeners are told once, on the caller's thread or, for an update, the main thread.
 * stop() cancels a pending request. Needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION granted. The Geocoder is
 * the field geocoder, whose answer a test gives through Robolectric's shadow of it. */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final LocationManager manager;
	final Geocoder geocoder;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean pending;

	private final LocationListener update = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			manager.removeUpdates(this);
			// Every enabled provider was asked, and the passive one hears the others' fixes too: the first answer counts.
			if (pending) {
				pending = false;
				deliver(location);
			}
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context, Locale.SIMPLIFIED_CHINESE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		List<String> providers = manager.getProviders(true);
		for (String provider : providers) {
			Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				deliver(last);
				return;
			}
		}
		pending = !providers.isEmpty();
		for (String provider : providers) {
			manager.requestSingleUpdate(provider, update, Looper.getMainLooper());
		}
	}

	public void stop() {
		pending = false;
		manager.removeUpdates(update);
	}

	private void deliver(Location location) {
		String city = null;
		String address = null;
		try {
			List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				city = found.get(0).getLocality();
				address = found.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			// No geocoding service: the fix is still handed on, without city and address.
		}
		BDLocation bdLocation = new BDLocation(city, address);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
