/*
 * Exercises two device-facing pieces under Robolectric. The first is the key/value cache in
 * DbHelper, where a second write to a key replaces the first and an unknown key reads back null.
 * The second is TestActivity, which must show the last known network location and then follow a
 * simulated location update once the main looper runs.
 */
package com.oblara.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.oblara.db.DbHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline cache every screen falls back on, and the location test screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndCacheTest {
	@Test
	public void cacheKeepsTheLastValueOfAKey() {
		Context c = RuntimeEnvironment.getApplication();
		DbHelper.addCache(c, "home", "{\"a\":1}");
		DbHelper.addCache(c, "home", "{\"a\":2}");
		assertEquals("{\"a\":2}", DbHelper.getCache(c, "home"));
		assertNull(DbHelper.getCache(c, "nothing"));
	}

	@Test
	public void testScreenShowsTheLocationThePlatformGives() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled and given a last known fix before the activity is built,
		// so the screen's first text can come from that fix.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(31.5);
		l.setLongitude(121.25);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The text is found by position, as the second child of the layout root under
		// android.R.id.content, so reordering that layout breaks this lookup.
		TextView shown = (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		// The check uses startsWith because more text follows the "_"; the actual text is passed
		// as the failure message.
		assertTrue(shown.getText().toString(), shown.getText().toString().startsWith(":31.5\n121.25_"));
		Location moved = new Location(LocationManager.NETWORK_PROVIDER);
		moved.setLatitude(30.0);
		moved.setLongitude(120.0);
		shadowOf(lm).simulateLocation(moved);
		// The simulated update reaches the screen through the main looper, so the looper is idled
		// before the text is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.getText().toString().startsWith(":30.0\n120.0_"));
	}
}
