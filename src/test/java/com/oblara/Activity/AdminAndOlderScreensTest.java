package com.oblara.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/** J39–J47: the admin's marketing download, the radius map, the old home, personal and more screens, dialling, the video page and the WeChat callback. */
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
		Share.saveStringByKey(phone.app, "password", password);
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
		return phone.current().findViewById(phone.app.getResources().getIdentifier(id, "id", phone.app.getPackageName()));
	}

	private String shown(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void press(String id) {
		view(id).performClick();
		phone.settle();
	}

	/** The tip a screen shows over itself for a while (FragmentActivityBase.showTip), once the answer it follows is in. */
	private String tip() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			for (View w : phone.windows()) {
				View body = w.findViewById(R.id.body);
				if (body instanceof TextView && body.isShown()) return ((TextView) body).getText().toString();
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return null;
	}

	@Test
	public void videoPagePlaysItsVideoAndShowsTheAboutText() {
		open(VideoActivity.class);
		VideoView video = (VideoView) phone.find("videoView1");
		assertEquals(phone.server.getBaseUrl() + "/data/ugc/show/134.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		phone.waitIdle();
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
		assertEquals("ext-buyer", Share.getStringByKey(phone.app, "wechatcode"));
		phone.waitIdle();
		assertEquals(MyActivity.class, phone.current().getClass());
		assertEquals("家长", shown("role"));
	}

	@Test
	public void weChatShareAnswersShowOnTheNextScreen() {
		open(SecurityActivity.class);
		phone.start(new Intent(phone.app, WXEntryActivity.class).putExtra("type", 2));
		assertEquals("分享成功", phone.lastToast());
		phone.start(new Intent(phone.app, WXEntryActivity.class).putExtra("type", 2).putExtra("errCode", BaseResp.ErrCode.ERR_USER_CANCEL));
		assertEquals("已取消分享", phone.lastToast());
	}
}
