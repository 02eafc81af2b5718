/*
 * Robolectric tests that drive the account screens through a Phone harness, which starts
 * activities, taps and types into views, and carries a server whose store of users, sessions,
 * files, messages and shows the tests both seed and inspect. setUp builds a fresh Phone for every
 * test, and tearDown shuts it down. Most tests begin either logged out through home(), which lands
 * on the personal tab, or with stored() credentials, which make the app log itself in. Assertions
 * combine what is on screen, values the app wrote through Share, and the server's records.
 */
package com.oblara.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblara.Activity.wxapi.WXEntryActivity;
import com.oblara.Fragment.PersonalFragment;
import com.oblara.common.Share;
import com.oblara.phone.Phone;
import com.oblara.server.Store;
import com.oblara.widget.SwitchView;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account jobs: login, register, personal tab, messages, web pages, location, WeChat binding, my shows. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	Phone phone;
	/**
	 * Set only by home(); my() reads fragments from it, so any test that uses my() must call
	 * home() first.
	 */
	HomeActivity home;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/** Home screen on the personal tab (the update offer declined). */
	void home() {
		home = (HomeActivity) phone.start(new Intent(phone.app, HomeActivity.class));
		phone.waitIdle();
		phone.tap("取消");
		phone.tap("rb_main_personal");
		phone.waitIdle();
	}

	void loginScreen() {
		home();
		phone.tap("login");
	}

	void typeLogin(String name, String password) {
		phone.type("username", name);
		phone.type("password", password);
		phone.tap("loginbutton");
		phone.waitIdle();
	}

	/** Credentials stored as a login stores them; the app logs in with them itself. */
	void stored(String name) {
		Share.saveStringByKey(phone.app, "username", name);
		// The password is kept as its MD5 hash, the same form the password login test finds stored
		// after typing 123456.
		Share.saveStringByKey(phone.app, "password", Security.md5("123456"));
		Share.saveBooleanByKey(phone.app, "logined", true);
	}

	Store.User user(String name) {
		return phone.server.findUser(name);
	}

	Store store() {
		return phone.server.getStore();
	}

	View my(int id) {
		// Searches the home activity's fragments instead of the current screen, so the personal
		// tab's views are found even while another activity is on top; it fails when no
		// PersonalFragment exists.
		for (Object f : home.getSupportFragmentManager().getFragments())
			if (f instanceof PersonalFragment) return ((PersonalFragment) f).getView().findViewById(id);
		throw new AssertionError("no personal tab");
	}

	View view(int id) {
		return phone.current().findViewById(id);
	}

	String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The last tip the current screen (or a tab of it) showed over itself; a tip hides itself after a while. */
	String tip() throws Exception {
		// Reads the platform's private list of window root views by reflection, because a tip is
		// its own window and is not inside the activity's view tree.
		Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = g.getClass().getDeclaredField("mViews");
		f.setAccessible(true);
		for (Object w : (List<?>) f.get(g)) {
			View b = ((View) w).findViewById(R.id.body);
			// Matching the window's context to the current activity skips tips left by screens
			// below it; a body with empty text counts as no tip.
			if (((View) w).getContext() == phone.current() && b instanceof TextView && text(b).length() > 0) return text(b);
		}
		return null;
	}

	/** The rows of a pull-to-refresh list, without its loading header and footer. */
	ListAdapter items(View list) {
		ListAdapter a = ((PullToRefreshListView) list).getRefreshableView().getAdapter();
		// The pull-to-refresh list wraps its adapter to add header and footer views; unwrapping
		// limits getCount and positions to the data rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Two drags upwards: the first scrolls to the end of the list, the second pulls up for the next page. */
	void loadMore() {
		for (int n = 0; n < 2; n++) {
			phone.pull("lListView", true);
			// Waiting after each pull lets the page request finish before the next pull or before
			// the row count is read.
			phone.waitIdle();
		}
	}

	/** What WeChat hands back to the app after the user agreed to sign in. */
	void weChatAnswers(String code) {
		// Fails unless the app's last WeChat request was an auth request, so an answer is injected
		// only after the app asked for one.
		assertTrue(WXAPIFactory.sentRequests.get(WXAPIFactory.sentRequests.size() - 1) instanceof SendAuth.Req);
		// Type 1 with a token is read by WXEntryActivity as a sign-in answer; the token serves as
		// the WeChat code the server matches to an account (ext-buyer logs in as buyer, ext-new
		// matches no one in these tests).
		phone.start(new Intent(phone.app, WXEntryActivity.class).putExtra("type", 1).putExtra("token", code));
		phone.waitIdle();
	}

	/** The picker outside the app answers the request it was handed with a file. */
	void pick(File f) throws Exception {
		phone.pick(f);
		phone.waitIdle();
	}

	File file(String name, byte[] bytes) throws Exception {
		File f = new File(phone.app.getCacheDir(), name);
		// Files.write creates or overwrites the file in the app's cache directory, so a name can
		// be reused.
		Files.write(f.toPath(), bytes);
		return f;
	}

	void grantStorage() {
		// The camera permission is granted with storage because the photo and show tests take both
		// the gallery and the camera routes.
		shadowOf(phone.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
	}

	// ---- login ----

	@Test
	public void logsInWithPasswordFromThePersonalTab() {
		home();
		assertTrue(my(R.id.login).isShown());
		assertTrue(my(R.id.register).isShown());
		phone.tap("login");
		// The agreement box must be ticked first; with it unticked the login screen shows a tip,
		// as a later test checks.
		phone.tap("checkboxAgree");
		typeLogin("buyer", "123456");
		assertSame(home, phone.current());
		// What is stored is the MD5 of the typed password, the same value stored() writes.
		assertEquals(Security.md5("123456"), Share.getStringByKey(phone.app, "password"));
		assertEquals("buyer", text(my(R.id.title)));
		assertEquals("家长", text(my(R.id.role)));
		assertFalse(my(R.id.login).isShown());
	}

	@Test
	public void backOnTheLoginOverHomeAsksAndExits() {
		home();
		// The from extra marks this login as opened over home; back then asks for confirmation,
		// and confirming leaves no activity at all.
		phone.start(new Intent(phone.app, LoginActivity.class).putExtra("from", "HomeActivity"));
		phone.back();
		phone.tap("确定");
		assertNull(phone.current());
	}

	@Test
	public void logsInWithAnSmsCode() {
		loginScreen();
		phone.type("username", "13800000001");
		phone.waitIdle();
		phone.tap("buttonGetVerificationCode");
		phone.waitIdle();
		// The code is read from the server rather than fixed, so the test types whatever code the
		// app's request produced.
		String code = phone.server.getSmsCode("13800000001");
		assertNotNull(code);
		phone.tap("checkboxAgree");
		typeLogin("13800000001", code);
		assertSame(home, phone.current());
		assertEquals("buyer", text(my(R.id.title)));
	}

	@Test
	public void logsInWithWeChat() {
		loginScreen();
		phone.tap("checkboxAgree");
		phone.tap("loginbywechat");
		weChatAnswers("ext-buyer");
		assertSame(home, phone.current());
		assertEquals("buyer", text(my(R.id.title)));
		// The session key the app saved must map, in the server's session table, to buyer's id,
		// which shows the app kept the session the WeChat login created.
		assertEquals(user("buyer").id, (int) store().sessions.get(Share.getStringByKey(phone.app, "sessionkey")));
	}

	@Test
	public void weChatWithoutAccountOffersRegistration() {
		loginScreen();
		phone.tap("checkboxAgree");
		phone.tap("loginbywechat");
		weChatAnswers("ext-new");
		assertNotNull(phone.find("该第三方账号尚未绑定本站账号，请先注册"));
		phone.tap("确定");
		// Confirming the offer opens the in-app browser on the register page.
		assertTrue(((WebWrapperActivity) phone.current()).mUrl.contains("/register"));
	}

	@Test
	public void loginRefusesAnUntickedAgreementAndEmptyFields() throws Exception {
		loginScreen();
		typeLogin("buyer", "123456");
		// An unticked box answers with a tip, which is why tip() is used here while the empty
		// password below is checked through lastToast.
		assertEquals(phone.app.getString(R.string.checkreadandagreeagreement), tip());
		phone.tap("checkboxAgree");
		typeLogin("buyer", "");
		// An empty password shows no toast and stays on the login screen.
		assertNull(phone.lastToast());
		assertTrue(phone.current() instanceof LoginActivity);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		loginScreen();
		phone.tap("checkboxAgree");
		typeLogin("buyer", "654321");
		assertEquals("用户名或密码错误", phone.lastToast());
		assertTrue(phone.current() instanceof LoginActivity);
	}

	@Test
	public void findPasswordAndTheAgreementOpen() {
		loginScreen();
		phone.tap("getpassword");
		// The find-password link leaves the app, so its URL is the first intent in phone.outside;
		// the agreement, by contrast, opens in the app's own browser with container=1.
		assertEquals(phone.server.getBaseUrl() + "/getpassword", phone.outside.get(0).getDataString());
		phone.tap("serviceagreement");
		phone.waitIdle();
		assertTrue(((WebWrapperActivity) phone.current()).mUrl.endsWith("/serviceagreement?container=1"));
	}

	// ---- register ----

	/** The register page's form sent as the in-app browser would send it; the answer page's script. */
	String registerOnThePage(String url, String form) throws Exception {
		// Posts the form straight to the URL the WebView loaded, because the shadowed WebView
		// loads no page of its own.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
		// The answer page calls registerSuccess with a JSON string literal, e.g.
		// registerSuccess("{\"id\":1}"); Gson decodes the quoted literal back to the text {"id":1}
		// that the bridge takes.
		Matcher m = Pattern.compile("registerSuccess\\((\".*\")\\)").matcher(page);
		assertTrue(page, m.find());
		return new com.google.gson.Gson().fromJson(m.group(1), String.class);
	}

	@Test
	public void registerPageLogsTheNewUserInThroughItsBridge() throws Exception {
		home();
		phone.tap("register");
		String url = shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
		// Both container=1 and LogoutFromApp=1 must be in the URL the register button loads.
		assertTrue(url, url.contains("/register?container=1") && url.contains("LogoutFromApp=1"));
		String json = registerOnThePage(url, "userName=newparent&mobile=13812345678&password=abc123&password2=abc123&userTypeId=1");
		// The page's JavaScript bridge is called by hand, as the page script would call it, with
		// the JSON the server answered.
		Object bridge = shadowOf((WebView) view(R.id.webView)).getJavascriptInterface("shareApp");
		((WebWrapperActivity.shareInterface) bridge).registerSuccess(json);
		phone.back();
		phone.waitIdle();
		assertEquals("newparent", text(my(R.id.title)));
		assertEquals("家长", text(my(R.id.role)));
	}

	@Test
	public void registerFormCreatesAnAccountThatLogsIn() throws Exception {
		home();
		phone.start(new Intent(phone.app, RegisterActivity.class).putExtras(new Bundle()));
		phone.type("username", "newparent");
		phone.type("email", "newparent@example.com");
		phone.type("password", "abc123");
		phone.tap("registerbutton");
		// A registration without a user type gets a tip; once a type is chosen it succeeds, and
		// the server records type 1.
		assertEquals(phone.app.getString(R.string.selectusertype), tip());
		phone.tap("我要请老师");
		phone.tap("registerbutton");
		phone.waitIdle();
		assertEquals(1, user("newparent").type);
		assertSame(home, phone.current());
		assertEquals("newparent", text(my(R.id.title)));
	}

	// ---- personal tab ----

	/** The menu rows of the personal tab: each row's title, with its badge when it shows one. */
	List<String> menu() {
		ListAdapter items = items(my(R.id.menulist));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			// Each row is built fresh with no convertView; the badge is taken as the second child
			// of the FrameLayout that holds the badge target.
			View row = items.getView(i, null, null), target = row.findViewById(R.id.badgetarget);
			View badge = target != null && target.getParent() instanceof FrameLayout
					? ((ViewGroup) target.getParent()).getChildAt(1) : null;
			// Example: a row whose badge shows 2 reads as its title, a space and 2; a hidden badge
			// adds nothing.
			rows.add(text(row.findViewById(R.id.itemname)) + (badge != null && badge.getVisibility() == View.VISIBLE ? " " + text(badge) : ""));
		}
		return rows;
	}

	void openMenuRow(int i) {
		((PullToRefreshListView) my(R.id.menulist)).getRefreshableView().performItemClick(null, i + 1, i + 1);
		phone.settle();
	}

	@Test
	public void personalTabLogsInFromStoredCredentialsAndShowsTheSellerMenu() {
		stored("seller");
		// Set before home() so the message badge is visible when the personal tab first draws.
		MyApplication.getInstance().setHasUnreadMessage(true);
		home();
		assertEquals("seller", text(my(R.id.title)));
		assertEquals("老师", text(my(R.id.role)));
		assertTrue(my(R.id.messagebadgetarget).isShown());
		assertTrue(my(R.id.photo).isShown());
		// Only the first two rows show a badge, with counts 2 and 1; every other row is its title
		// alone.
		assertEquals(Arrays.asList("待支付账单 2", "待确认试课 1", "账户充值", "设置我的位置", "修改简历", "我的收藏",
				"绑定微信", "移动管理后台", "推送设置"), menu());
	}

	@Test
	public void eachMenuEntryOpensItsScreen() {
		stored("seller");
		home();
		Class<?>[] screens = {MyPayActivity.class, MyTeachingActivity.class, PrepaidActivity.class, MyLocationActivity.class,
				WebWrapperActivity.class, FavoriteListActivity.class, BindThirdParty.class, null, WebWrapperActivity.class};
		for (int i = 0; i < screens.length; i++) {
			openMenuRow(i);
			if (screens[i] == null) {
				phone.waitIdle();
				// The query string is cut off before comparing, because the outgoing URL carries
				// extra parameters.
				assertEquals(phone.server.getBaseUrl() + "/my", phone.outside.get(0).getDataString().replaceAll("\\?.*", ""));
			} else {
				assertEquals(screens[i], phone.current().getClass());
				phone.waitIdle();
				// Going back returns to home before the next row, which the assertSame below
				// checks for every entry.
				phone.back();
			}
			assertSame(home, phone.current());
		}
	}

	@Test
	public void anEntryForEveryoneOpensAfterTheLoginItAskedFor() {
		home();
		// When logged out, the binding row opens the login first; after logging in, the app goes
		// on to the screen the row asked for.
		openMenuRow(menu().indexOf("绑定微信"));
		assertEquals(LoginActivity.class, phone.current().getClass());
		phone.tap("checkboxAgree");
		typeLogin("buyer", "123456");
		assertEquals(BindThirdParty.class, phone.current().getClass());
	}

	@Test
	public void logoutClearsTheLogin() {
		stored("buyer");
		home();
		phone.tap("logout");
		phone.tap("确定");
		phone.waitIdle();
		assertFalse(Share.getBooleanByKey(phone.app, "logined"));
		// After logout the password reads back empty, so the app can no longer log itself in.
		assertEquals("", Share.getStringByKey(phone.app, "password"));
		assertTrue(my(R.id.login).isShown());
		assertFalse(my(R.id.logout).isShown());
	}

	byte[] photoOf(String name) {
		return store().files.get(user(name).photo);
	}

	@Test
	public void sellerChangesThePhotoFromTheGallery() throws Exception {
		grantStorage();
		stored("seller");
		home();
		my(R.id.photo).performClick();
		phone.settle();
		phone.tap("从相册选择");
		assertEquals(Intent.ACTION_GET_CONTENT, phone.outside.get(0).getAction());
		// The server must store exactly the picked bytes, compared byte for byte.
		pick(file("me.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}));
		assertEquals("头像上传成功", tip());
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, photoOf("seller"));
	}

	@Test
	public void sellerChangesThePhotoWithTheCamera() throws Exception {
		grantStorage();
		stored("seller");
		home();
		my(R.id.photo).performClick();
		phone.settle();
		phone.tap("拍照");
		// The camera route hands an image-capture intent out of the app, and the picked file
		// stands for the photo it returns.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, phone.outside.get(0).getAction());
		pick(file("shot.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 9}));
		assertEquals("头像上传成功", tip());
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 9}, photoOf("seller"));
	}

	// ---- messages ----

	@Test
	public void messagesAreListedPageByPage() {
		// Adds three type-3 messages for buyer with ids 90 to 92; the title later shows 5, so
		// buyer already has two.
		for (int i = 0; i < 3; i++) {
			Store.Message m = new Store.Message();
			m.id = 90 + i;
			m.userId = user("buyer").id;
			m.typeId = 3;
			m.title = m.body = m.pushedOn = "提醒" + i;
			store().messages.add(m);
		}
		stored("buyer");
		MyApplication.getInstance().setHasUnreadMessage(true);
		home();
		assertTrue(my(R.id.messagebadgetarget).isShown());
		phone.tap("message");
		phone.waitIdle();
		assertEquals("消息(5)", text(view(R.id.title)));
		// The first page shows 4 rows, and the pull in loadMore brings in the fifth.
		assertEquals(4, items(view(R.id.lListView)).getCount());
		loadMore();
		assertEquals(5, items(view(R.id.lListView)).getCount());
		assertEquals("订单已确认", text(items(view(R.id.lListView)).getView(4, null, null).findViewById(R.id.tTitle)));
		phone.back();
		// Leaving the message list clears the unread flag, so the badge is hidden on return.
		assertFalse(my(R.id.messagebadgetarget).isShown());
	}

	// ---- web pages ----

	@Test
	public void webPageOfALoggedInUserCarriesItsSessionAndKeepsLinksInside() {
		stored("buyer");
		phone.start(new Intent(phone.app, WebWrapperActivity.class).putExtra("mUrl", phone.server.getBaseUrl() + "/discovery?container=1")
				.putExtra("openInnerBrowser", true));
		phone.waitIdle();
		WebView webView = (WebView) view(R.id.webView);
		org.robolectric.shadows.ShadowWebView web = shadowOf(webView);
		String page = web.getLastLoadedUrl();
		// The loaded URL must end with a session key followed by cityid=255, and that key must be
		// a live session of buyer on the server.
		Matcher m = Pattern.compile("[?&]sessionKey=(\\w+)&cityid=255$").matcher(page);
		assertTrue(page, m.find());
		assertEquals(user("buyer").id, (int) store().sessions.get(m.group(1)));
		// The shadowed WebView keeps no history of its own, so each load is pushed by hand to give
		// the back key a page to return to.
		web.pushEntryToHistory(page);
		String link = phone.server.getBaseUrl() + "/seller/S1001";
		// A link to the same site returns true and loads inside the WebView; a tel: link is handed
		// out of the app instead.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, link));
		assertEquals(link, web.getLastLoadedUrl());
		web.pushEntryToHistory(link);
		web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:01080001234");
		phone.settle();
		assertEquals("tel:01080001234", phone.outside.get(0).getDataString());
		// Back steps back one page inside the WebView instead of closing the screen, so the
		// original URL comes back.
		phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		phone.settle();
		assertTrue(phone.current() instanceof WebWrapperActivity);
		assertEquals(page, webView.getOriginalUrl());
	}

	// ---- my location ----

	@Test
	public void myLocationTakesTheSuggestedCityAndSavesIt() {
		stored("seller");
		Share.saveStringByKey(phone.app, "usercity", "北京");
		// The current city comes from usercity, while cityId 256 in SETTINGInfos gives the city
		// the screen offers as the replacement.
		phone.app.getSharedPreferences("SETTINGInfos", 0).edit().putString("cityId", "256").commit();
		phone.start(new Intent(phone.app, MyLocationActivity.class));
		phone.waitIdle();
		assertEquals("北京", text(view(R.id.tv_location)));
		assertEquals("上海", text(view(R.id.et_re_location)));
		phone.tap("btn_submit");
		phone.waitIdle();
		assertEquals("上海", text(view(R.id.tv_location)));
		assertEquals(256, user("seller").cityId);
		assertEquals("上海", Share.getStringByKey(phone.app, "usercity"));
	}

	@Test
	public void myLocationRefusesAnEmptyOrUnchangedCity() throws Exception {
		stored("seller");
		Share.saveStringByKey(phone.app, "usercity", "北京");
		phone.start(new Intent(phone.app, MyLocationActivity.class));
		phone.waitIdle();
		// The spaces are trimmed before comparing, so this input matches the current city and is
		// refused.
		phone.type("et_re_location", " 北京 ");
		phone.tap("btn_submit");
		assertEquals("更改的城市不能与当前所住城市相同", tip());
		phone.type("et_re_location", "");
		phone.tap("btn_submit");
		assertEquals("请输入更改所住地名", tip());
		phone.type("et_re_location", "火星");
		phone.tap("btn_submit");
		phone.waitIdle();
		assertEquals("没有找到这个城市", tip());
		// None of the refused inputs changed the seller's city, which is still 255.
		assertEquals(255, user("seller").cityId);
	}

	// ---- WeChat binding ----

	@Test
	public void weChatBindingShowsUnbindsAndBinds() {
		stored("buyer");
		phone.start(new Intent(phone.app, BindThirdParty.class));
		phone.waitIdle();
		// A tap flips the switch at once through performClick; the later checks read its state
		// after the app has handled the answer.
		SwitchView onoff = (SwitchView) view(R.id.switchviewwechat);
		assertEquals("王妈妈", text(view(R.id.nickname)));
		assertTrue(onoff.getSwitchStatus());
		phone.tap("switchviewwechat");
		phone.tap("确定");
		phone.waitIdle();
		assertEquals("", text(view(R.id.nickname)));
		assertFalse(onoff.getSwitchStatus());
		// Unbinding empties the user's ext code on the server; binding again stores the WeChat
		// code.
		assertEquals("", user("buyer").extCode);
		phone.tap("switchviewwechat");
		weChatAnswers("wx-1234");
		assertEquals("用户1234", text(view(R.id.nickname)));
		assertTrue(onoff.getSwitchStatus());
		assertEquals("wx-1234", user("buyer").extCode);
	}

	@Test
	public void weChatAccountOfAnotherUserIsNotBound() throws Exception {
		stored("seller");
		phone.start(new Intent(phone.app, BindThirdParty.class));
		phone.waitIdle();
		phone.tap("switchviewwechat");
		weChatAnswers("ext-buyer");
		// ext-buyer already belongs to buyer, so the seller's bind is refused and the switch ends
		// up off again.
		assertEquals("该第三方账号已绑定其他用户", tip());
		assertFalse(((SwitchView) view(R.id.switchviewwechat)).getSwitchStatus());
		assertEquals("", user("seller").extCode);
	}

	// ---- my shows ----

	View row(int i, int id) {
		// Builds a fresh row view from the unwrapped adapter, so the read reflects the adapter's
		// data and not what is on screen.
		return items(view(R.id.lListView)).getView(i, null, null).findViewById(id);
	}

	@Test
	public void sellerAddsAShowAndOpensItsShows() throws Exception {
		grantStorage();
		stored("seller");
		phone.start(new Intent(phone.app, MyShowListActivity.class));
		phone.waitIdle();
		assertEquals("服务展示(4)", text(view(R.id.title)));
		phone.tap("addshow");
		phone.tap("音频");
		// Choosing audio asks outside the app for any audio type; the upload becomes the fifth
		// show with medium 2 and is listed first, as under review.
		assertEquals("audio/*", phone.outside.get(0).getType());
		pick(file("lesson.wav", "RIFF....WAVE".getBytes()));
		assertEquals("上传成功，请等待审核", tip());
		assertEquals("服务展示(5)", text(view(R.id.title)));
		Store.Show added = store().shows.get(store().shows.size() - 1);
		assertEquals(2, added.medium);
		assertEquals("审核中", text(row(0, R.id.status)));
		loadMore();
		assertEquals("课堂板书", text(row(4, R.id.description)));
		row(0, R.id.photo).performClick();
		phone.waitIdle();
		assertTrue(phone.current() instanceof TutorShowActivity);
		assertEquals("音频展示", text(view(R.id.title)));
	}

	@Test
	public void sellerEditsAndDeletesAShow() throws Exception {
		stored("seller");
		phone.start(new Intent(phone.app, MyShowListActivity.class));
		phone.waitIdle();
		// The first row's gopay button opens an edit dialog; its focused EditText is found by
		// scanning every window, because a dialog is not in the activity's view tree.
		row(0, R.id.gopay).performClick();
		phone.settle();
		for (View w : phone.windows())
			if (w.findFocus() instanceof EditText) ((EditText) w.findFocus()).setText("板书特写");
		phone.tap("确定");
		phone.waitIdle();
		assertEquals("修改成功", tip());
		// Row 0 corresponds to store entry 3, which now holds the new description.
		assertEquals("板书特写", store().shows.get(3).description);
		phone.longTap("课堂板书");
		phone.tap("删除");
		phone.waitIdle();
		assertEquals("服务展示(3)", text(view(R.id.title)));
		assertNull(phone.find("课堂板书"));
	}

	@Test
	public void showLargerThanTheServersLimitIsNotSent() throws Exception {
		grantStorage();
		stored("seller");
		// A limit of 8 makes the 16-byte picture too large here even though the setting names
		// video; the tip shows the limit as 0M.
		store().config.maxShowVideoLength = 8;
		phone.start(new Intent(phone.app, MyShowListActivity.class));
		phone.waitIdle();
		phone.tap("addshow");
		phone.tap("从相册选择");
		pick(file("big.png", new byte[16]));
		assertEquals("文件大小不能超过0M", tip());
		// The seller still has only the four shows, so the oversized file was never sent.
		assertEquals(4, store().shows.stream().filter(x -> x.sellerId == user("seller").id).count());
	}
}
