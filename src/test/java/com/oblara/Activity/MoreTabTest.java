/*
 * Robolectric tests that drive the More tab and the screens it opens through a `Phone` helper.
 * `Phone` starts activities, taps views by id name or shown text, runs queued work until idle, and
 * records intents sent to other apps in `outside`. A local backend server answers the app, and its
 * `Store` config and feedback list are read or changed directly. `setUp` builds a new `Phone`
 * before every test and `tearDown` shuts it down after it. Tests check which screen is current,
 * the stored preferences, server records, outgoing intents, toasts and dialogs.
 */
package com.oblara.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.oblara.common.CommonProgressDialog;
import com.oblara.common.Define;
import com.oblara.common.Share;
import com.oblara.phone.Phone;
import com.oblara.server.BackendServer;
import com.oblara.server.Store;
import com.oblara.widget.SwitchView;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The More tab and the screens it opens: about and server setting, contact us, feedback, manual update. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	/**
	 * One `Phone` per test, created in `setUp`. It carries the app context (`app`), the backend
	 * `server` and the recorded outside intents.
	 */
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
	 * Waits until idle after starting, so loads the screen posts on creation have finished before
	 * any assertion reads its views.
	 */
	private Activity open(Class<? extends Activity> screen) {
		Activity a = phone.start(new Intent(phone.app, screen));
		phone.waitIdle();
		return a;
	}

	/**
	 * The home screen shows a dialog first; its cancel button is tapped before the `rb_main_more`
	 * radio button. Without that tap, the tab tap would go to the dialog's window.
	 */
	private void openMoreTab() {
		open(HomeActivity.class);
		phone.tap(s(R.string.cancel));
		phone.tap("rb_main_more");
		phone.waitIdle();
	}

	/**
	 * Throws a `NullPointerException` if no view has that id name, and a `ClassCastException` if
	 * the view is not a `TextView`.
	 */
	private String text(String idName) {
		return ((TextView) phone.find(idName)).getText().toString();
	}

	/**
	 * Resolves the string resource through the app, so assertions compare against the same text
	 * the screens show.
	 */
	private String s(int id) {
		return phone.app.getString(id);
	}

	/** Lets time pass until that is shown: an answer that comes after retries or a download may take longer. */
	private View waitFor(String what) {
		// At most six idle rounds, stopping early once the view appears. It returns `null` if the
		// view is still missing, which is why callers wrap it in `assertNotNull`.
		for (int i = 0; i < 6 && phone.find(what) == null; i++) phone.waitIdle();
		return phone.find(what);
	}

	@Test
	public void moreTabOpensEachEntryAndSavesTheRecommendSwitch() {
		openMoreTab();
		// With no login stored, the menu has no close-account entry.
		assertNull(phone.find(s(R.string.closeaccount)));
		// Each row pairs a string resource name (the entry's label) with the simple class name of
		// the screen that entry must open.
		String[][] rows = {{"reviewed_history", "ReviewedListRecyclerActivity"}, {"contactus_info", "ContactUsActivity"},
				{"about", "AboutActivity"}, {"feedback", "FeedbackActivity"}, {"agreementall", "WebWrapperActivity"}};
		for (String[] row : rows) {
			// `getIdentifier` turns the resource name into an id at run time. An unknown name
			// yields 0, and `getString(0)` then throws `Resources.NotFoundException`.
			phone.tap(phone.app.getString(phone.app.getResources().getIdentifier(row[0], "string", phone.app.getPackageName())));
			assertEquals(row[1], phone.current().getClass().getSimpleName());
			if (row[1].equals("WebWrapperActivity")) {
				// The agreement entry opens a web wrapper whose `mUrl` extra is built from the
				// server's base URL, so it follows whatever server the app is set to.
				assertEquals(phone.server.getBaseUrl() + "/agreementindex?container=1", phone.current().getIntent().getStringExtra("mUrl"));
			}
			// Back returns to the More tab, so the next row's label can be tapped there.
			phone.back();
		}
		SwitchView recommend = (SwitchView) phone.find("switchviewwechat");
		// The switch starts on. One tap stores false under `RECOMMEND` and also sets
		// `RECOMMEND_SET_ALREADY`.
		assertTrue(recommend.getSwitchStatus());
		phone.tap("switchviewwechat");
		assertFalse(Share.getBooleanByKey(phone.app, "RECOMMEND"));
		assertTrue(Share.getBooleanByKey(phone.app, "RECOMMEND_SET_ALREADY"));
	}

	@Test
	public void closingTheAccountRemovesItAndLogsOut() {
		// Credentials are stored the way the app keeps them: the password as its MD5 hash, plus
		// the `logined` flag.
		Share.saveStringByKey(phone.app, "username", "buyer");
		Share.saveStringByKey(phone.app, "password", Security.md5("123456"));
		Share.saveBooleanByKey(phone.app, "logined", true);
		openMoreTab();
		ListView menu = (ListView) phone.find("otherlist");
		// The close-account entry is the list's last row. Selecting the last position and settling
		// brings it into the laid-out rows, so its text can be found.
		menu.setSelection(menu.getCount() - 1);
		phone.settle();
		phone.tap(s(R.string.closeaccount));
		// Nothing is sent before the confirmation dialog is accepted.
		assertNotNull(phone.find(s(R.string.closeaccount_confirm)));
		phone.tap(s(R.string.ok));
		phone.waitIdle();
		// The server marks the user closed, and the app clears its `logined` flag.
		assertTrue(phone.server.findUser("buyer").closed);
		assertFalse(Share.getBooleanByKey(phone.app, "logined"));

		// Logging in again with the same credentials is refused: `logined` stays false and
		// `LoginActivity` remains current.
		open(LoginActivity.class);
		phone.type("username", "buyer");
		phone.type("password", "123456");
		phone.tap("checkboxAgree");
		phone.tap("loginbutton");
		phone.waitIdle();
		assertFalse(Share.getBooleanByKey(phone.app, "logined"));
		assertEquals(LoginActivity.class, phone.current().getClass());
	}

	@Test
	public void aboutShowsTheStandInsTextAndALongPressOpensTheServerSetting() {
		open(AboutActivity.class);
		// The summary shows the `about` text from the server's config.
		assertEquals(phone.server.getStore().config.about, text("summary"));
		phone.tap("homepage");
		// The last recorded outside intent is the one the homepage tap sent.
		Intent browser = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(phone.server.getBaseUrl() + "/", browser.getDataString());

		// A long press on the version title opens the server setting screen.
		phone.longTap("versiontitle");
		assertEquals(ServerActivity.class, phone.current().getClass());
		assertEquals("127.0.0.1:" + phone.server.getPort(), text("ip"));
		assertTrue(((SwitchView) phone.find("switchviewIsCustomServer")).getSwitchStatus());
	}

	@Test
	public void theAppTalksToTheServerSavedInTheSetting() throws Exception {
		// A second server, stopped in `finally` even when an assertion fails. Its distinct `about`
		// text shows which server the About screen asked.
		BackendServer other = BackendServer.start(0);
		try {
			other.getStore().config.about = "另一台服务器";
			open(ServerActivity.class);
			phone.type("ip", "127.0.0.1:" + other.getPort());
			phone.tap("save");
			assertEquals(s(R.string.successfullysaved), phone.lastToast());
			phone.back();
			open(AboutActivity.class);
			assertEquals("另一台服务器", text("summary"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void anEmptyServerIsRefusedWhileTheCustomSwitchIsOn() {
		open(ServerActivity.class);
		// With the custom switch on, an empty address is refused with a toast. The saved `Server`
		// preference keeps the previous address.
		phone.type("ip", "");
		phone.tap("save");
		assertEquals(s(R.string.pleaseinputip), phone.lastToast());
		assertEquals("127.0.0.1:" + phone.server.getPort(),
				phone.app.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).getString("Server", ""));
	}

	@Test
	public void contactUsShowsTheStandInsContactsAndATapDials() {
		open(ContactUsActivity.class);
		Map<String, Object> c = phone.server.getStore().config.contact;
		// Each pair is a view id name and the key of the server contact map whose value that view
		// must show.
		String[][] fields = {{"contactname", "contactName"}, {"mobile", "mobile"}, {"email", "email"}, {"wechat", "weChat"}, {"qq", "qq"}};
		for (String[] f : fields) {
			assertEquals(c.get(f[1]), text(f[0]));
		}
		// No WhatsApp row is shown.
		assertNull(phone.find("whatsappwrapper"));
		// Every bank entry of the contact config must show both its name and its account as texts.
		for (Object bank : (List<?>) c.get("banks")) {
			assertNotNull(phone.find((String) ((Map<?, ?>) bank).get("bankName")));
			assertNotNull(phone.find((String) ((Map<?, ?>) bank).get("account")));
		}
		// The contact's `phone` value holds several numbers separated by spaces; the second one
		// (index 1) is tapped. A value with one number would throw
		// `ArrayIndexOutOfBoundsException`.
		String second = ((String) c.get("phone")).split(" ")[1];
		phone.tap(second);
		Intent dial = phone.outside.get(phone.outside.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The tap hands the number to the dialer (`ACTION_DIAL`, `tel:` URI) rather than placing a
		// call.
		assertEquals("tel:" + second, dial.getDataString());
	}

	@Test
	public void feedbackReachesTheStandIn() {
		open(FeedbackActivity.class);
		phone.type("feedback", "希望增加周末的课程");
		phone.tap("save");
		phone.waitIdle();
		// The newest feedback is the last in the server's list.
		Store.Feedback sent = phone.server.getFeedbacks().get(phone.server.getFeedbacks().size() - 1);
		assertEquals("希望增加周末的课程", sent.content);
		assertNotNull(phone.find("感谢您的反馈，我们会尽快处理"));
		phone.tap(s(R.string.ok));
		// Accepting the thank-you dialog closes the feedback screen.
		assertFalse(phone.current() instanceof FeedbackActivity);
	}

	@Test
	public void anEmptyFeedbackIsRefused() {
		open(FeedbackActivity.class);
		int before = phone.server.getFeedbacks().size();
		phone.tap("save");
		phone.waitIdle();
		assertEquals(s(R.string.pleaseinputcontent), phone.lastToast());
		// The empty text is refused in the app before any request: the server's feedback count is
		// unchanged.
		assertEquals(before, phone.server.getFeedbacks().size());
	}

	@Test
	public void theFeedbackDraftIsKeptWhenSendingFails() {
		// The `Server` preference is set to port 1 of the local host before the screen opens, so
		// the send is expected to fail there.
		phone.app.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).edit().putString("Server", "127.0.0.1:1").commit();
		open(FeedbackActivity.class);
		phone.type("feedback", "老师讲得很好");
		phone.tap("save");
		assertNotNull(waitFor(s(R.string.feedbackfailure)));
		phone.tap(s(R.string.ok));
		// After the failure dialog and back, reopening the screen shows the typed text, so the
		// draft outlives the screen.
		phone.back();
		open(FeedbackActivity.class);
		assertEquals("老师讲得很好", text("feedback"));
	}

	@Test
	public void updateSaysTheAppIsTheLatest() {
		// With the server reporting build 1, the app counts as up to date, and the message is
		// formatted with version "1.0".
		phone.server.getStore().config.version.build = 1;
		open(UpdateActivity.class);
		assertNotNull(phone.find(String.format(s(R.string.belatestversion), "1.0")));
		phone.tap(s(R.string.ok));
		assertFalse(phone.current() instanceof UpdateActivity);
	}

	@Test
	public void updateDownloadsTheNewerBuildWithProgress() {
		Store.Version v = phone.server.getStore().config.version;
		open(UpdateActivity.class);
		// The server's default version is newer, so the offer is formatted with its version name
		// and upgrade notes.
		assertNotNull(phone.find(String.format(s(R.string.newversionsumary), v.version, v.upgradeContent)));
		phone.tap(s(R.string.ok));
		// Up to six idle rounds until an outside intent (the install request) is recorded, since
		// the download runs after OK.
		for (int i = 0; i < 6 && phone.outside.isEmpty(); i++) phone.waitIdle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof CommonProgressDialog);
		// The progress dialog's maximum equals the file length, 64 * 1024 = 65536 bytes, and the
		// dialog is closed once the download ends.
		assertEquals(64 * 1024, ((CommonProgressDialog) progress).getMax());
		assertFalse(progress.isShowing());
		assertEquals(64 * 1024, new File(phone.app.getFilesDir(), "IxnoZo.apk").length()); // the app's own files
		Intent install = phone.outside.get(phone.outside.size() - 1);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Installation is requested with the APK MIME type and a `content:` URI, not a `file:`
		// one.
		assertEquals("content", install.getData().getScheme());
	}
}
