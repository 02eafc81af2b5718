/* Stand-in for the Baidu location SDK's BDLocation (the SDK is not served and needs native code): the city and
 * address the platform's Geocoder gave for a fix of the platform's LocationManager (null when it gave none). */
package com.baidu.location;

public class BDLocation {
	private final String city;
	private final String addrStr;

	BDLocation(String city, String addrStr) {
		this.city = city;
		this.addrStr = addrStr;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
