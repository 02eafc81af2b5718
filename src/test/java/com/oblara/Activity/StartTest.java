/*
 * Robolectric tests of the app's start path: the splash screen and its agreement popup, the home
 * screen's tabs, the update offer and the order tab's badge. Each test gets a fresh Phone in setUp
 * and shuts it down in tearDown. Tests drive it by tapping views by id name or text and then
 * waiting for idle. Most tests first call sameBuildAsTheApp so that the server offers no update.
 * The update test skips that call so the update dialog appears.
 */
package com.oblara.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.oblara.common.Define;
import com.oblara.common.FileUtil;
import com.oblara.common.Share;
import com.oblara.phone.Phone;
import com.oblara.server.Store;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The start: splash and agreement, the home shell, the update check, the new-order badge. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/**
	 * Starts HomeActivity directly, without the splash, waits for idle and returns the foreground
	 * activity. Calling it a second time gives a new HomeActivity that reads what the first one
	 * saved.
	 */
	private Activity home() {
		phone.start(new Intent(phone.app, HomeActivity.class));
		phone.waitIdle();
		return phone.current();
	}

	/**
	 * Sets the server's build number to the app's own version code. The update check then finds
	 * nothing newer and opens no dialog over home.
	 */
	private void sameBuildAsTheApp() {
		phone.server.getStore().config.version.build = Define.getVerCode(phone.app);
	}

	// first run shows the version and the agreement popup; OK goes home and is remembered
	@Test
	public void firstRunAgreementOkGoesHomeAndIsRemembered() {
		sameBuildAsTheApp();
		phone.launch();
		phone.waitIdle();
		assertEquals("1.0", ((TextView) phone.find("version")).getText().toString());
		phone.tap("ok");
		phone.waitIdle();
		assertTrue(phone.current() instanceof HomeActivity);
		assertTrue(Share.getBooleanByKey(phone.app, "agreement"));
	}

	@Test
	public void laterStartGoesHomeWithoutThePopup() {
		// With the agreement already saved, the splash goes straight home and the popup never
		// opens.
		Share.saveBooleanByKey(phone.app, "agreement", true);
		sameBuildAsTheApp();
		phone.launch();
		phone.waitIdle();
		assertTrue(phone.current() instanceof HomeActivity);
		// Only HomeActivity is left, so the splash finished itself after handing over.
		assertEquals(1, phone.depth());
	}

	@Test
	public void leavingTheSplashInItsFirstSecondShowsNoAgreement() throws Exception {
		Activity splash = phone.launch();
		phone.back();
		phone.waitIdle();
		// WindowManagerGlobal keeps every attached window's root view in mViews. Reflection reads
		// that list, and none of its views may belong to the splash, so no popup window outlives
		// the early back press.
		Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = g.getClass().getDeclaredField("mViews");
		f.setAccessible(true);
		for (Object v : (List<?>) f.get(g)) assertNotSame(splash, ((View) v).getContext());
	}

	@Test
	public void agreementLinksOpenTheServiceAndPrivacyPages() {
		phone.launch();
		phone.waitIdle();
		phone.tap("serviceagreement");
		assertTrue(phone.current() instanceof WebWrapperActivity);
		String url = shadowOf((WebView) phone.find("webView")).getLastLoadedUrl();
		// The page path must be followed by a query string, which the test checks as "?" after the
		// path.
		assertTrue(url, url.startsWith(phone.server.getBaseUrl() + "/serviceagreement?"));
		phone.back();
		// Back returns to the splash, whose popup still offers the privacy link.
		assertTrue(phone.current() instanceof SplashActivity);
		phone.tap("privacyagreement");
		url = shadowOf((WebView) phone.find("webView")).getLastLoadedUrl();
		assertTrue(url, url.startsWith(phone.server.getBaseUrl() + "/privacy?"));
	}

	@Test
	public void agreementCancelEndsTheApp() {
		phone.launch();
		phone.waitIdle();
		phone.tap("cancel");
		// Cancel kills the process without saving the agreement and without leaving the splash.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(Share.getBooleanByKey(phone.app, "agreement"));
		assertTrue(phone.current() instanceof SplashActivity);
	}

	// the four tabs switch pages, the last one shown opens next time, back moves the app to the background
	@Test
	public void homeTabsSwitchPagesRememberTheLastAndBackMovesToBackground() {
		sameBuildAsTheApp();
		home();
		assertNotNull(phone.find("singleTab_scrollIndicatorView"));
		phone.tap("rb_main_personal");
		assertNotNull(phone.find("menulist"));
		phone.tap("rb_main_more");
		assertNotNull(phone.find("otherlist"));
		phone.tap("rb_main_order");
		phone.waitIdle();
		assertNotNull(phone.find("D240004"));
		// The order tab is page 2, so "firstscreenid" holds 2 once that tab was last shown.
		assertEquals(2, phone.app.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).getInt("firstscreenid", 0));

		Activity later = home();
		// The next HomeActivity opens on the remembered page and checks its radio button.
		assertEquals(2, ((ViewPager) later.findViewById(R.id.vp_home)).getCurrentItem());
		assertTrue(((RadioButton) later.findViewById(R.id.rb_main_order)).isChecked());
		phone.back();
		// Back on home moves the task to the background instead of finishing the activity.
		assertTrue(shadowOf(later).isTaskMovedToBack());
		assertFalse(later.isFinishing());
	}

	// a newer build offers the update; OK downloads the file the answer names from the stand-in
	@Test
	public void newerBuildOffersTheUpdateAndOkDownloadsIt() {
		home();
		// Two windows means the activity plus the update dialog.
		assertEquals(2, phone.windows().size());
		assertTrue(phone.screen().contains("发现新版本2.0.0 1. 新增在线预约老师"));
		phone.tap("确定");
		phone.waitIdle();
		assertEquals(1, phone.windows().size());
		// The downloaded file must be exactly 64 KiB, i.e. 65536 bytes.
		assertEquals(64 * 1024, FileUtil.updateFile.length());
		assertEquals(new File(phone.app.getFilesDir(), Define.APP_DIR), FileUtil.updateFile.getParentFile()); // the app's own files
		// The last intent sent out of the app must be the view intent that installs the package.
		Intent install = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void sameBuildOffersNoUpdate() {
		sameBuildAsTheApp();
		home();
		// With no newer build, only the activity's window is shown.
		assertEquals(1, phone.windows().size());
	}

	// the order tab's badge shows when the stand-in has orders newer than the last seen for the user
	@Test
	public void orderBadgeShowsOnlyForNewOrdersOfTheUser() {
		sameBuildAsTheApp();
		Share.saveStringByKey(phone.app, "username", "buyer");
		// The saved password is the MD5 of the plain one.
		Share.saveStringByKey(phone.app, "password", Security.md5("123456"));
		Share.saveBooleanByKey(phone.app, "logined", true);
		Share.saveStringByKey(phone.app, "usertype", "1");
		// MIN_ORDER_ID 6 is the newest order already seen. Order 7 belongs to another user and
		// leaves the badge hidden; order 8 belongs to "buyer" and shows it.
		phone.app.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).edit()
				.putString(Define.MIN_ORDER_ID, "6").commit();
		assertEquals(View.INVISIBLE, home().findViewById(R.id.badge_view).getVisibility());
		addOrder(7, "buyer2");
		assertEquals(View.INVISIBLE, home().findViewById(R.id.badge_view).getVisibility());
		addOrder(8, "buyer");
		assertEquals(View.VISIBLE, home().findViewById(R.id.badge_view).getVisibility());
	}

	/**
	 * Adds an order to the server's store. The id is pasted as a single character into the code
	 * and the day, so ids 1 to 9 keep both formats; for example, 8 gives code "D240008".
	 */
	private void addOrder(int id, String buyer) {
		Store.Order o = new Store.Order();
		o.id = id;
		o.code = "D24000" + id;
		o.buyerId = phone.server.findUser(buyer).id;
		o.subjectId = 201;
		o.blockId = 11;
		o.publishedOn = "2024-06-0" + id + " 10:00";
		phone.server.getStore().orders.add(o);
	}
}
