/*
 * Robolectric tests for the admin's marketing downloads into the phone's contacts, the radius and
 * marker maps, the old home, personal and more screens, the call screen's timed dial, the video
 * page and the WeChat callbacks, each on a fresh Phone harness. The helpers look up views by
 * resource name on the current activity only, poll every window for a tip while running the main
 * looper, and query the contacts provider to see what a download wrote. Location is faked by
 * giving the geocoder inside the app's location client a fixed answer and pushing a fix through
 * the shadowed LocationManager. Timed behaviour is driven either by advancing the main looper's
 * clock or by real sleeps.
 */
package com.oblara.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.oblara.Activity.wxapi.WXEntryActivity;
import com.oblara.common.Share;
import com.oblara.phone.Phone;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/** The admin's marketing download, the radius map, the old home, personal and more screens, dialling, the video page and the WeChat callback. */
@RunWith(RobolectricTestRunner.class)
public class AdminAndOlderScreensTest {
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	private Activity open(Class<?> screen) {
		return phone.start(new Intent(phone.app, screen));
	}

	/** Stores the credentials as LoginActivity does: the app sends them with each call. */
	private void credentials(String user, String password) {
		Share.saveStringByKey(phone.app, "username", user);
		Share.saveStringByKey(phone.app, "password", Security.md5(password));
		Share.saveBooleanByKey(phone.app, "logined", true);
	}

	/** The old personal page, which logs in by itself with the stored credentials. */
	private Activity myPage(String user, String password) {
		credentials(user, password);
		Activity a = open(MyActivity.class);
		phone.waitIdle();
		return a;
	}

	/** A view of the current screen itself (the phone's find also searches the screens under it, e.g. the personal tab). */
	private View view(String id) {
		// getIdentifier turns the id name into its R.id value at run time, so tests can name views
		// as strings.
		return phone.current().findViewById(phone.app.getResources().getIdentifier(id, "id", phone.app.getPackageName()));
	}

	private String shown(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void press(String id) {
		view(id).performClick();
		// settle runs whatever the click posted before the test goes on.
		phone.settle();
	}

	/** The tip a screen shows over itself for a while (FragmentActivityBase.showTip), once the answer it follows is in. */
	private String tip() throws InterruptedException {
		// Polls up to 500 times, 20 ms apart (about 10 s), running the main looper between checks
		// so the answer behind the tip can arrive; returns null if no tip shows.
		for (int i = 0; i < 500; i++) {
			for (View w : phone.windows()) {
				View body = w.findViewById(R.id.body);
				// Only a shown body counts, so a tip that has already hidden itself is never
				// returned.
				if (body instanceof TextView && body.isShown()) return ((TextView) body).getText().toString();
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return null;
	}

	private String rawContact(String mobile) {
		// Finds the raw contact that owns a phone data row with this number; for phone rows, data1
		// holds the number.
		return field("mimetype = ? AND data1 = ?", "raw_contact_id", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, mobile);
	}

	private String field(String where, String column, String... args) {
		try (Cursor c = phone.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { column }, where, args, null)) {
			// Only the first matching row is read, and null comes back when nothing matches; the
			// try block closes the cursor.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private String contactName(String mobile) {
		// data2 of a structured-name row is the given name, where the download puts the text the
		// test checks, e.g. a seller's name followed by its code.
		return field("raw_contact_id = ? AND mimetype = ?", "data2", rawContact(mobile),
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
	}

	private boolean logged(String line) {
		// Scans the log lines written under the marketing screen's tag, where each added or
		// updated contact is reported.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MarketingActivity")) {
			if (item.msg.contains(line)) return true;
		}
		return false;
	}

	/** Lets the platform give a fix at a place the geocoder names. */
	private void locateIn(String city) throws Exception {
		LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		// Reaches the Geocoder inside the app's LocationClient by reflection, so that its shadow
		// can return a fixed address for any coordinates.
		Field f = LocationClient.class.getDeclaredField("geocoder");
		f.setAccessible(true);
		Address a = new Address(Locale.SIMPLIFIED_CHINESE);
		a.setLocality(city);
		a.setAddressLine(0, city + "人民广场");
		// The locality becomes the city the screens show, as the later checks of the current city
		// name confirm.
		shadowOf((Geocoder) f.get(MyApplication.getInstance().mLocationClient)).setFromLocation(Arrays.asList(a));
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(31.23);
		l.setLongitude(121.47);
		// The fix comes through the network provider that allowLocation enables; the coordinates
		// only have to be valid, because the geocoder's answer is fixed.
		shadowOf(lm).simulateLocation(l);
		phone.waitIdle();
	}

	private void allowLocation() {
		shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Grants fine location and enables the network provider that locateIn's fix uses.
		shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private Overlay circle(BaiduMap map) {
		for (Overlay o : map.getOverlays()) {
			// Returns the first circle overlay, or null; the radius test reads its options for the
			// radius and the centre.
			if (o.getOptions() instanceof CircleOptions) return o;
		}
		return null;
	}

	@Test
	public void marketingDownloadsSellersIntoContacts() throws Exception {
		shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		myPage("admin", "admin123");
		phone.tap("营销功能");
		// The partner id and security code are saved through the security screen first, because
		// the downloads refuse to run without them.
		phone.tap("imageSecurity");
		phone.type("partnerid", "P100");
		phone.type("securitycode", "key100");
		phone.tap("save");
		phone.back();
		phone.tap("downloadseller");
		phone.waitIdle();
		// The end of the status line carries how many sellers were added or updated, 8 here; the
		// status is the assertion message, so a failure shows it.
		assertTrue(shown("download_status"), shown("download_status").endsWith("完毕,[8]项老师已更新或增加。"));
		assertTrue(logged("张明,13900000001已被添加到手机联系人中"));
		assertEquals("张明S1001", contactName("13900000001"));
		byte[] photo = new URL(phone.server.getBaseUrl() + "/data/photo/S1001.png").openStream().readAllBytes();
		// Compares SQL length() of data15, the photo blob column, with the byte count the server
		// serves for S1001.
		assertEquals(String.valueOf(photo.length), field("raw_contact_id = ? AND mimetype = ?", "length(data15)", rawContact("13900000001"),
				ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE));

		// Renaming the seller on the server makes the second download update the same contact
		// rather than add another.
		phone.server.findUser("seller").name = "张明明";
		phone.tap("downloadseller");
		phone.waitIdle();
		assertTrue(logged("张明明,13900000001已更新"));
		assertEquals("张明明S1001", contactName("13900000001"));
	}

	@Test
	public void marketingDownloadsCustomersAndParentsIntoContacts() {
		shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Writes the partner id and code straight into SETTINGInfos, the same preferences the
		// security screen saves to.
		phone.app.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE).edit().putString("PARTNER_ID", "P100")
				.putString("SECURITY_CODE", "key100").commit();
		myPage("admin", "admin123");
		phone.tap("营销功能");
		phone.tap("downloadorder");
		phone.waitIdle();
		assertTrue(shown("download_status"), shown("download_status").endsWith("完毕,[6]项客户已更新或增加。"));
		// Only the start of the customer's contact name is fixed, up to the underscore.
		assertTrue(contactName("13800000001"), contactName("13800000001").startsWith("王女士_"));
		phone.tap("downloadmarketing");
		phone.waitIdle();
		assertTrue(shown("download_status"), shown("download_status").endsWith("完毕,[3]项营销数据已更新或增加。"));
		assertEquals("qian_dad", contactName("13500000012"));
	}

	@Test
	public void securityRefusesAnEmptyPartnerId() {
		open(SecurityActivity.class);
		phone.type("securitycode", "key100");
		phone.tap("save");
		assertEquals("请输入合作伙伴编号", phone.lastToast());
		// With the partner id empty, the security code is not saved either.
		assertEquals("", phone.app.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE).getString("SECURITY_CODE", ""));
	}

	@Test
	public void marketingAsksForTheSecuritySettingFirst() throws Exception {
		shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		myPage("admin", "admin123");
		phone.tap("营销功能");
		phone.tap("downloadorder");
		assertEquals("请先进行安全设置", tip());
		// The status stays empty, because no download started.
		assertEquals("", shown("download_status"));
	}

	@Test
	public void radiusIsDrawnOnTheMapAndSaved() throws Exception {
		credentials("seller", "123456");
		// latlon is longitude then latitude, separated by a space: 116.404 39.915 gives a centre
		// at latitude 39.915, as checked below.
		phone.start(new Intent(phone.app, OrdersRadiusActivity.class).putExtra("latlon", "116.404 39.915").putExtra("radius", 5000));
		BaiduMap map = ((MapView) phone.find("main_map_view")).getMap();
		assertEquals(5000, ((CircleOptions) circle(map).getOptions()).getRadius());
		assertEquals(39.915, ((CircleOptions) circle(map).getOptions()).getCenter().latitude, 1e-9);
		phone.tap("btn_ten_km");
		// The ten-km button redraws the circle at 10000 m, and save sends that radius to the
		// server.
		assertEquals(10000, ((CircleOptions) circle(map).getOptions()).getRadius());
		phone.tap("save");
		assertEquals("接单范围已保存", tip());
		assertEquals(10000, phone.server.findUser("seller").radius);
	}

	@Test
	public void mapShowsThePlaceWithAMarker() {
		phone.start(new Intent(phone.app, ShowMapActivity.class).putExtra("bLatLon", "121.47 31.23").putExtra("blockName", "人民广场"));
		MapView view = (MapView) ((ViewGroup) phone.find("map")).getChildAt(0);
		Marker marker = (Marker) view.getMap().getOverlays().get(0);
		assertEquals(31.23, marker.getPosition().latitude, 1e-9);
		assertEquals(121.47, view.getMap().getMapStatus().target.longitude, 1e-9);
		// A touch released at the map's centre makes the screen toast the block name it was given.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		assertEquals("人民广场", phone.lastToast());
	}

	@Test
	public void oldHomeLoadsTheLocatedCityAndItsPickerChangesIt() throws Exception {
		allowLocation();
		open(MainActivity.class);
		locateIn("上海");
		assertEquals("上海", shown("currentCityName"));
		assertEquals("2+", shown("sellercount"));
		assertEquals(1, ((ViewGroup) view("announcement")).getChildCount()); // one fix, one load
		phone.tap("nearby");
		assertEquals(SellerListActivity.class, phone.current().getClass());
		// The nearby entry opens the seller list with orderBy 5.
		assertEquals(5, phone.current().getIntent().getIntExtra("orderBy", 0));
		phone.back();
		phone.tap("currentCityName");
		phone.waitIdle();
		assertEquals("上海", shown("lng_city"));
		phone.tap("北京");
		phone.waitIdle();
		assertEquals(MainActivity.class, phone.current().getClass());
		assertEquals("北京", shown("currentCityName"));
		assertEquals("5+", shown("sellercount"));
		assertEquals(1, ((ViewGroup) view("announcement")).getChildCount()); // the reload replaced the strips
		assertEquals(1, ((ViewGroup) view("comment")).getChildCount());
		phone.tap("王老师");
		assertEquals(SellerDetailsActivity.class, phone.current().getClass());
		assertEquals("S1003", phone.current().getIntent().getStringExtra("sellerCode"));
		phone.back();
		// Finishing the old home has to unregister its locate receiver; the check looks for any
		// receiver still registered for that action.
		phone.current().finish();
		phone.settle();
		assertTrue(shadowOf(phone.app).getReceiversForIntent(new Intent("MainActivityLocateReceiver")).isEmpty());
	}

	@Test
	public void oldPersonalPageShowsTheRoleMenuUploadsTheAvatarAndLogsOutAndIn() throws Exception {
		open(HomeActivity.class);
		myPage("seller", "123456");
		assertEquals("老师", shown("role"));
		assertTrue(phone.find("服务展示(4)").isShown());
		press("photo");
		phone.tap("从相册选择");
		assertEquals(Intent.ACTION_GET_CONTENT, phone.outside.get(phone.outside.size() - 1).getAction());
		File png = File.createTempFile("avatar", ".png");
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		phone.pick(png);
		assertEquals("头像上传成功", tip());
		// Only the path prefix is fixed, because the server picks the file name itself.
		assertTrue(phone.server.findUser("seller").photo.startsWith("/data/ugc/photo/"));

		press("logout");
		phone.tap("确定");
		phone.waitIdle();
		assertTrue(view("login").isShown());
		press("register");
		assertEquals(RegisterActivity.class, phone.current().getClass());
		phone.back();
		press("login");
		((CheckBox) view("checkboxAgree")).setChecked(true);
		phone.type("username", "buyer");
		phone.type("password", "123456");
		phone.tap("loginbutton");
		phone.waitIdle();
		assertEquals(MyActivity.class, phone.current().getClass());
		assertEquals("家长", shown("role"));
	}

	@Test
	public void oldMoreMenuOpensEachScreen() {
		open(OtherActivity.class);
		// Entries and screens are paired by index; each screen is finished before the next tap so
		// the more menu is on top again.
		String[] entries = { "浏览历史", "设置", "联系我们", "关于我们", "意见反馈", "选择城市", "检查更新" };
		Class<?>[] screens = { ReviewedListRecyclerActivity.class, ServerActivity.class, ContactUsActivity.class, AboutActivity.class,
				FeedbackActivity.class, CityListActivity2.class, UpdateActivity.class };
		for (int i = 0; i < entries.length; i++) {
			phone.tap(entries[i]);
			assertEquals(entries[i], screens[i], phone.current().getClass());
			phone.current().finish();
			phone.settle();
		}
	}

	@Test
	public void cityPickerOpenedToChooseByItselfTakesTheLocatedCityAfterThreeSecondsUnlessLeft() throws Exception {
		allowLocation();
		SharedPreferences settings = phone.app.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		phone.start(new Intent(phone.app, CityListActivity2.class).putExtra("ifInit", true));
		locateIn("上海");
		// Leaving before the delay cancels it: nothing is saved and the receiver is gone.
		phone.back();
		// A real 3.5 s sleep covers the three-second delay, and settle then runs what the delay
		// posted.
		Thread.sleep(3500);
		phone.settle();
		assertEquals("", settings.getString("cityName", ""));
		assertTrue(shadowOf(phone.app).getReceiversForIntent(new Intent("CityListActivity2LocateReceiver")).isEmpty());
		phone.start(new Intent(phone.app, CityListActivity2.class).putExtra("ifInit", true));
		locateIn("上海");
		Thread.sleep(3500);
		phone.settle();
		assertEquals("上海", settings.getString("cityName", ""));
		// The site name is the city name with the character 站 added.
		assertEquals("上海站", settings.getString("siteName", ""));
	}

	@Test
	public void callDialsItsNumberAfterThreeSeconds() {
		shadowOf(phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		phone.start(new Intent(phone.app, CallActivity.class).putExtra("phone", "4008001234"));
		assertEquals("4008001234", shown("phonedesc"));
		assertEquals("3秒后自动拨号", shown("loginbutton"));
		// After 2900 ms nothing has been dialled; 200 ms more, 3100 ms in all, crosses the three
		// seconds, the dial intent goes out and the call screen closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		phone.settle();
		assertTrue(phone.outside.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		phone.settle();
		assertEquals(Intent.ACTION_DIAL, phone.outside.get(0).getAction());
		assertEquals("tel:4008001234", phone.outside.get(0).getDataString());
		assertEquals(null, phone.current());
	}

	@Test
	public void leavingBeforeThreeSecondsDialsNothing() {
		shadowOf(phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity under = open(ContactUsActivity.class);
		phone.start(new Intent(phone.app, CallActivity.class).putExtra("phone", "4008001234"));
		phone.back();
		assertSame(under, phone.current());
		// Four seconds after leaving, still nothing has been dialled, so leaving cancels the
		// timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		phone.settle();
		assertTrue(phone.outside.isEmpty());
	}

	@Test
	public void callButtonDialsAtOnceAndTheTimerNotAgain() {
		shadowOf(phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		phone.start(new Intent(phone.app, CallActivity.class).putExtra("phone", "4008001234"));
		press("loginbutton");
		// Pressing the button dials at once, and four more seconds must not add a second intent.
		assertEquals(1, phone.outside.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		phone.settle();
		assertEquals(1, phone.outside.size());
	}

	@Test
	public void videoPagePlaysItsVideoAndShowsTheAboutText() {
		open(VideoActivity.class);
		VideoView video = (VideoView) phone.find("videoView1");
		assertEquals(phone.server.getBaseUrl() + "/data/ugc/show/134.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		phone.waitIdle();
		// The summary shows the about text from the server's config.
		assertEquals(phone.server.getStore().config.about, shown("summary"));
	}

	@Test
	public void weChatLoginAnswerLogsInThroughLoginActivity() {
		open(HomeActivity.class);
		open(MyActivity.class);
		phone.waitIdle();
		press("login");
		((CheckBox) view("checkboxAgree")).setChecked(true);
		phone.tap("loginbywechat");
		assertTrue(WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1) instanceof SendAuth.Req);
		phone.start(new Intent(phone.app, WXEntryActivity.class).putExtra("type", 1).putExtra("token", "ext-buyer"));
		// The WeChat code is saved to preferences as soon as the callback screen starts, before
		// the login request has finished.
		assertEquals("ext-buyer", Share.getStringByKey(phone.app, "wechatcode"));
		phone.waitIdle();
		assertEquals(MyActivity.class, phone.current().getClass());
		assertEquals("家长", shown("role"));
	}

	@Test
	public void weChatShareAnswersShowOnTheNextScreen() {
		open(SecurityActivity.class);
		// Type 2 is a share answer: with no errCode it counts as success, and with ERR_USER_CANCEL
		// as cancelled.
		phone.start(new Intent(phone.app, WXEntryActivity.class).putExtra("type", 2));
		assertEquals("分享成功", phone.lastToast());
		phone.start(new Intent(phone.app, WXEntryActivity.class).putExtra("type", 2).putExtra("errCode", BaseResp.ErrCode.ERR_USER_CANCEL));
		assertEquals("已取消分享", phone.lastToast());
	}
}
