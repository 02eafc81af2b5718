/* Part of the phone stand-in: the phone's geocoder service, as the console's session has it. It names the city
 * of the position that the console's `location` command gave (Phone.locate), and knows no other place. */
package com.oblara.phone;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PhoneGeocoder {
	private static Address place;

	static void place(double latitude, double longitude, String city) {
		place = new Address(Locale.SIMPLIFIED_CHINESE);
		place.setLatitude(latitude);
		place.setLongitude(longitude);
		place.setLocality(city);
		place.setAddressLine(0, city);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		if (place != null && place.getLatitude() == latitude && place.getLongitude() == longitude && maxResults > 0) found.add(place);
		return found;
	}
}
