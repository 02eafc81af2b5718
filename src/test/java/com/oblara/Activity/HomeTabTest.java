/*
 * Drives the home tab through Phone, a harness that starts HomeActivity against a server reachable
 * as phone.server and lets tests tap, type, long-tap and go back. setUp waits until the tab strip
 * shows "全部老师", and tearDown shuts the harness down, so each test starts from a loaded home
 * screen. Views are found by id name or shown text through the helpers at the end: page picks the
 * visible child page of MainFragment, codes reads a seller page's codes, pick drives a filter
 * panel, and pull calls the pull-to-refresh listeners directly. await repeatedly settles the phone
 * until a condition holds, and some tests also check the server's store and the DbHelper cache.
 */
package com.oblara.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oblara.Activity.wxapi.WXEntryActivity;
import com.oblara.Fragment.HomeFragment;
import com.oblara.Fragment.MainFragment;
import com.oblara.common.Share;
import com.oblara.db.DbHelper;
import com.oblara.phone.Phone;
import com.oblara.server.Store;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The home tab: tab strip, dashboard, seller list pages, search, city picker and share. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
	/**
	 * A new harness is built for each test in setUp and shut down in tearDown, so no test sees
	 * another's screens.
	 */
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		phone.start(new Intent(phone.app, HomeActivity.class));
		// Waiting for this tab confirms the home answer has arrived and the strip is built;
		// without it every test would race the first load.
		await(() -> phone.find("全部老师") != null);
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	// ---- the tab strip ----

	@Test
	public void tabStripIsBuiltFromHomeAndATabShowsItsPage() {
		assertEquals("北京", text(phone.find("currentCityName")));
		// texts collects shown, non-blank texts depth first, so this list follows the order of the
		// tabs on screen.
		assertEquals(List.of("首页", "全部老师", "初中数学", "高中英语", "英语口语", "北京大学", "清华大学", "外籍老师"),
				texts(phone.find("singleTab_scrollIndicatorView")));
		phone.tap("北京大学");
		// The tab's page loads asynchronously, so the test waits for two codes before comparing,
		// rather than reading an empty or partial list.
		await(() -> codes(page()).size() == 2);
		assertEquals(List.of("S1001", "S1004"), codes(page()));
		phone.tap("llSearchView");
		assertTrue(phone.current() instanceof SearchActivity);
	}

	// ---- the dashboard ----

	@Test
	public void dashboardShowsHomeAndOpensWhatItOffers() {
		Fragment home = page();
		assertTrue(home instanceof HomeFragment);
		assertEquals("5+", text(in(home, "sellercount")));
		assertEquals(2, ((android.support.v4.view.ViewPager) in(home, "page_banner_view")).getAdapter().getCount());
		assertTrue(texts(in(home, "announcement")).contains("暑期一对一辅导报名中"));
		assertEquals(List.of("讲解清楚，孩子进步明显"), texts(in(home, "comment")));
		// Five seconds of main-looper time lets the comment strip make its first turn; the same
		// single comment afterwards shows that a one-item strip keeps showing it.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the strip's first turn
		assertEquals(List.of("讲解清楚，孩子进步明显"), texts(in(home, "comment")));
		assertEquals(List.of("王老师", "张老师", "李老师", "汤老师", "赵老师"), texts(in(home, "ll_popular_seller")));
		tap(in(home, "GridViewSubjectCategory"), "初中");
		assertEquals(SubjectListActivity.class, phone.current().getClass());
		assertEquals("2", phone.current().getIntent().getStringExtra("typeId"));
		phone.back();
		tap(in(home, "GridViewHotSubject"), "英语口语");
		assertEquals("401", phone.current().getIntent().getStringExtra("subjectId"));
		phone.back();
		tap(in(home, "ll_popular_seller"), "王老师");
		assertEquals(SellerDetailsActivity.class, phone.current().getClass());
		assertEquals("S1003", phone.current().getIntent().getStringExtra("sellerCode"));
		// The seller screen's request must be answered while that screen is still open, so the
		// test waits for idle before leaving it.
		phone.waitIdle(); // its answer, which needs the screen still there
		phone.back();
		tap(in(home, "GridViewjjx"), "数学解题视频");
		assertEquals(TutorShowActivity.class, phone.current().getClass());
		assertEquals(1, phone.current().getIntent().getIntExtra("currentItem", -1));
		phone.back();
		tap(home.getView(), "nearby");
		assertEquals(5, phone.current().getIntent().getIntExtra("orderBy", 0));
		phone.back();
		tap(home.getView(), "customerphone");
		phone.tap("010-80005678");
		// The dial intent leaves the app, so the harness records it in outside instead of starting
		// a screen.
		assertEquals("tel:010-80005678", phone.outside.get(0).getDataString());
	}

	@Test
	public void bannerTapOpensItsLinkAndTheQrCodeIsSavedOnALongPress() throws Exception {
		Fragment home = page();
		ViewGroup banner = (ViewGroup) in(home, "page_banner_view");
		banner.getChildAt(0).performClick();
		banner.getChildAt(1).performClick();
		phone.settle();
		List<String> opened = new ArrayList<String>();
		for (Intent i : phone.outside) opened.add(i.getAction() + " " + i.getDataString());
		String base = phone.server.getBaseUrl();
		// containsAll accepts the two banner links in any order and ignores any other intent sent
		// outside.
		assertTrue(opened.toString(), opened.containsAll(List.of(Intent.ACTION_VIEW + " " + base + "/discovery?container=1",
				Intent.ACTION_VIEW + " " + base + "/register?container=1")));
		// Saving to external storage needs this permission granted before the long press; without
		// it the toast awaited below never appears.
		Shadows.shadowOf(phone.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		phone.longTap("ewmIv");
		phone.tap("保存到相册");
		await(() -> "图片已保存到相册".equals(phone.lastToast()));
		File saved = new File(android.os.Environment.getExternalStorageDirectory(), "mingyuan/mingyuan.png");
		// The saved file must match the server's image byte for byte.
		try (InputStream qr = new URL(phone.server.getBaseUrl() + "/data/zero/qrcode.png").openStream()) {
			assertArrayEquals(qr.readAllBytes(), Files.readAllBytes(saved.toPath()));
		}
	}

	@Test
	public void pullToRefreshReloadsAndAFailedLoadFallsBackToTheCachedAnswer() throws Exception {
		HomeFragment home = (HomeFragment) page();
		TextView count = (TextView) in(home, "sellercount");
		// The page already shows "5+", so clearing it first makes the await prove that the refresh
		// wrote it again.
		count.setText("");
		pull(in(home, "pull_refresh_scrollview"), false);
		await(() -> count.getText().toString().equals("5+"));
		// With the server stopped, retry can only refill the count from the answer cached by the
		// earlier load.
		phone.server.stop();
		count.setText("");
		home.retry();
		await(() -> count.getText().toString().equals("5+"));
		assertFalse(in(home, "retry").isShown());
		// A single child in each strip after two loads shows that each load replaced the strip's
		// views rather than adding to them.
		assertEquals(1, ((ViewGroup) in(home, "announcement")).getChildCount()); // each load replaced the strips
		assertEquals(1, ((ViewGroup) in(home, "comment")).getChildCount());
	}

	// ---- the seller list pages ----

	@Test
	public void sellerPagePagesFiltersAndOpensASeller() throws Exception {
		phone.tap("全部老师");
		Fragment f = page();
		await(() -> codes(f).size() == 4);
		// Pulling up asks for the next page, so the list grows from 4 to 5 codes; then the toast
		// says there is no more and the mode is limited to pull-from-start.
		pull(in(f, "lListView"), true);
		await(() -> codes(f).size() == 5);
		assertEquals("没有更多了", phone.lastToast());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ((PullToRefreshBase<?>) in(f, "lListView")).getMode());
		pick(f, "test_subject_containter", "初中", "初中数学");
		await(() -> codes(f).size() == 2);
		assertEquals(List.of("S1001", "S1004"), codes(f));
		assertEquals("初中数学", text(in(f, "test_subject_selector")));
		ListView list = (ListView) ((PullToRefreshBase<?>) in(f, "lListView")).getRefreshableView();
		// Item positions include the header rows, so header count + 1 is the second seller row,
		// which after the filter is S1004.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		phone.settle();
		assertEquals(SellerDetailsActivity.class, phone.current().getClass());
		assertEquals("S1004", phone.current().getIntent().getStringExtra("sellerCode"));
	}

	@Test
	public void blockFilterNarrowsToTheBlockAndNoPreferenceClearsIt() {
		phone.tap("全部老师");
		Fragment f = page();
		await(() -> codes(f).size() == 4);
		pick(f, "test_location_containter", "海淀区", "中关村");
		await(() -> codes(f).size() == 2);
		assertEquals(List.of("S1005", "S1001"), codes(f));
		assertEquals("中关村", text(in(f, "test_location_selector")));
		// "不限" under 朝阳区 must leave exactly S1004 and S1003, so the block narrowing from 中关村 no
		// longer applies.
		pick(f, "test_location_containter", "朝阳区", "不限");
		await(() -> codes(f).equals(List.of("S1004", "S1003")));
	}

	@Test
	public void recentSearchesAreKeptRestoredAndDeleted() {
		phone.tap("全部老师");
		Fragment f = page();
		await(() -> codes(f).size() == 4);
		pick(f, "test_gender_containter", null, "女");
		await(() -> codes(f).size() == 2);
		pick(f, "test_identity_containter", null, "大学生");
		// Waiting for idle between picks lets each filtered query finish before the next pick
		// changes the conditions.
		phone.waitIdle();
		pick(f, "test_identity_containter", null, "不限");
		phone.waitIdle();
		pick(f, "test_gender_containter", null, "不限");
		await(() -> codes(f).size() == 4);
		tap(f.getView(), "nearby");
		View history = phone.find("historylist");
		// Each history entry is followed by its own "删除" text.
		assertEquals(List.of("女", "删除", "女 大学生", "删除"), texts(history));
		tap(history, "女");
		await(() -> codes(f).size() == 2);
		assertEquals("女", text(in(f, "test_gender_selector")));
		tap(f.getView(), "nearby");
		// tap takes the first "删除" found depth first, which belongs to the "女" row; the cache
		// check confirms that entry's stored JSON is gone.
		tap(phone.find("historylist"), "删除");
		assertEquals(List.of("女 大学生", "删除"), texts(phone.find("historylist")));
		assertFalse(DbHelper.getCache(phone.app, "RecentCondtionList").contains("\"sexName\":\"女\",\"positionId\":\"0\""));
	}

	// ---- search ----

	@Test
	public void searchSuggestsAsYouTypeAndASuggestionOpensTheSellerList() {
		// Writing the saved credentials first makes the search screen load this user's history,
		// "数学", from the server.
		logIn();
		phone.tap("llSearchView");
		await(() -> !texts(phone.find("listviewhistory")).isEmpty());
		assertEquals(List.of("数学"), texts(phone.find("listviewhistory")));
		phone.type("keyword", "外籍");
		await(() -> phone.find("lstv_all") != null && phone.find("外籍教师") != null);
		assertEquals(List.of("外籍教师", "身份", "外籍", "关键词"), texts(phone.find("lstv_all")));
		phone.tap("外籍教师");
		assertEquals(SellerListActivity.class, phone.current().getClass());
		assertEquals("外籍教师", phone.current().getIntent().getStringExtra("positionName"));
		await(() -> phone.find("S1005") != null);
		assertEquals("外籍教师", text(phone.current().findViewById(R.id.test_identity_selector)));
		// terms lists the user's stored terms newest first, so the new search "外籍" comes ahead of
		// the earlier "数学".
		assertEquals(List.of("外籍", "数学"), terms());
	}

	@Test
	public void sellerAndOrderSuggestionsOpenTheirScreens() {
		phone.tap("llSearchView");
		phone.type("keyword", "张明");
		await(() -> phone.find("老师") != null);
		tap(phone.find("lstv_all"), "老师");
		assertEquals(SellerDetailsActivity.class, phone.current().getClass());
		assertEquals("S1001", phone.current().getIntent().getStringExtra("sellerCode"));
		phone.waitIdle();
		phone.back();
		phone.type("keyword", "D240001");
		// The list may still hold the previous keyword's rows, so the wait is for the order row
		// itself.
		await(() -> texts(phone.find("lstv_all")).contains("订单"));
		tap(phone.find("lstv_all"), "订单");
		assertEquals(OrderDetailsActivity.class, phone.current().getClass());
		assertEquals("D240001", phone.current().getIntent().getStringExtra("orderCode"));
	}

	@Test
	public void anEmptySearchHidesTheSuggestions() {
		phone.tap("llSearchView");
		phone.type("keyword", "数学");
		await(() -> phone.find("lstv_all") != null);
		// A keyword of only spaces must hide the suggestions at once, so no await comes before the
		// check.
		phone.type("keyword", "  ");
		assertNull(phone.find("lstv_all"));
	}

	@Test
	public void aSearchTermIsDeletedFromTheHistory() {
		logIn();
		phone.tap("llSearchView");
		await(() -> phone.find("数学") != null);
		phone.longTap("数学");
		phone.tap("删除");
		await(() -> texts(phone.find("listviewhistory")).isEmpty());
		// The server's store must also have lost the term, not just the list on screen.
		assertTrue(terms().isEmpty());
	}

	// ---- the city picker ----

	@Test
	public void cityPickerSavesTheCityAndTheHomeTabReloadsForIt() {
		phone.tap("currentCityName");
		await(() -> phone.find("定位城市") != null);
		// Rows 1 and 3 must be on screen, since row maps an adapter position to a child view by
		// subtracting the first visible position.
		assertEquals(List.of("定位城市", "北京"), texts(row("citylist", 1)));
		assertEquals(List.of("热门城市", "北京", "上海"), texts(row("citylist", 3)));
		MyLetterListView letters = (MyLetterListView) phone.find("MyLetterListView01");
		long t = SystemClock.uptimeMillis();
		// The y value, height × 21.5 / 29, is the middle of slot 21 if the bar's height is split
		// into 29 equal slots; the list selection must then be 上海.
		letters.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 21.5f / 29, 0));
		ListView cities = (ListView) phone.find("citylist");
		assertEquals("上海", ((City) cities.getItemAtPosition(cities.getSelectedItemPosition())).name);
		phone.type("et_search", "shang");
		await(() -> phone.find("lvn_city") != null);
		phone.tap("上海");
		assertTrue(phone.current() instanceof HomeActivity);
		assertEquals("256", phone.app.getSharedPreferences("SETTINGInfos", 0).getString("cityId", ""));
		assertEquals("上海站", phone.app.getSharedPreferences("SETTINGInfos", 0).getString("siteName", ""));
		await(() -> phone.find("复旦大学") != null);
		assertNull(phone.find("北京大学"));
		assertEquals("上海", text(phone.find("currentCityName")));
		// The recent city cache holds "id,name" pairs separated by spaces, newest first: 上海 (256)
		// ahead of the earlier 北京 (255).
		assertEquals("256,上海 255,北京", DbHelper.getCache(phone.app, "RecentCityList"));
	}

	@Test
	public void aCitySearchWithoutMatchSaysSo() {
		phone.tap("currentCityName");
		await(() -> phone.find("定位城市") != null);
		phone.type("et_search", "xyz");
		await(() -> phone.find("无搜索结果") != null);
		// With no match the city list is still found and shown.
		assertNotNull(phone.find("citylist"));
	}

	// ---- share ----

	@Test
	public void sharePanelHandsEachShareToItsServiceAndShowsTheResult() {
		WXAPIFactory.sentRequests.clear();
		// Both SDK stubs keep static records across tests, so they are cleared so that index 0 is
		// this test's share.
		Tencent.shares.clear();
		phone.tap("imageShare");
		assertEquals(List.of("朋友圈", "微信", "QQ", "QQ空间", "复制链接"), texts(phone.find("GridViewShare")));
		phone.tap("QQ空间");
		assertEquals("示例家教", Tencent.shares.get(0).getString("title"));
		assertEquals(1, Tencent.shares.get(0).getInt("cflag"));
		assertNotNull(phone.find("分享成功"));
		phone.tap("imageShare");
		phone.tap("复制链接");
		ClipboardManager cm = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("找好老师，上示例家教 " + phone.server.getBaseUrl() + "/", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertNotNull(phone.find("链接已复制"));
		phone.tap("imageShare");
		phone.tap("朋友圈");
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// Two seconds of looper time let the earlier "分享成功" notice go away, so the final check
		// proves that a new one appears.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(phone.find("分享成功"));
		// WeChat hands its answer to the callback screen, which ends in onCreate, and the app comes back.
		phone.top().pause().stop();
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("type", 2)).create().destroy();
		// The app is paused and stopped before the callback screen runs and is restarted after it,
		// as when it comes back from another app.
		phone.top().restart().resume();
		phone.settle();
		assertNotNull(phone.find("分享成功"));
	}

	// ---- helpers ----

	private void logIn() {
		Share.saveStringByKey(phone.app, "username", "buyer");
		Share.saveStringByKey(phone.app, "password", Security.md5("123456"));
	}

	private List<String> terms() {
		List<String> l = new ArrayList<String>();
		// Only user 1's terms are kept; inserting each at index 0 reverses the store's order,
		// giving the newest first.
		for (Store.Term t : phone.server.getStore().terms) if (t.userId == 1) l.add(0, t.term);
		return l;
	}

	/** Settles the screen until the condition holds (the network answers come in meanwhile). */
	private void await(BooleanSupplier condition) {
		// The 20-second deadline uses wall-clock time, and the short sleeps give background
		// network threads time to deliver their answers.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			phone.settle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the loop early, but the final check below still runs.
				break;
			}
		}
		// One last settle and check lets a condition met just at the deadline still pass.
		phone.settle();
		assertTrue("timed out waiting", condition.getAsBoolean());
	}

	/** The page of the home tab strip now shown. */
	private Fragment page() {
		// This only works while a HomeActivity is on top and its first fragment is a MainFragment;
		// otherwise the casts throw.
		MainFragment main = (MainFragment) ((HomeActivity) phone.current()).getSupportFragmentManager().getFragments().get(0);
		for (Fragment f : main.getChildFragmentManager().getFragments())
			if (f != null && f.getUserVisibleHint()) return f;
		return null;
	}

	private View in(Fragment f, String idName) {
		return f.getView().findViewById(phone.app.getResources().getIdentifier(idName, "id", phone.app.getPackageName()));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The shown texts under a view, in order. */
	private static List<String> texts(View v) {
		List<String> l = new ArrayList<String>();
		// A hidden view adds nothing, nor does anything under it, so texts only reports what is on
		// screen.
		if (v == null || !v.isShown()) return l;
		if (v instanceof TextView && text(v).trim().length() > 0) l.add(text(v).trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	private View row(String listId, int position) {
		ListView l = (ListView) phone.find(listId);
		// getChildAt takes an index among the laid-out rows, not an adapter position.
		return l.getChildAt(position - l.getFirstVisiblePosition());
	}

	/** The seller codes a seller list page holds, in order. */
	private List<String> codes(Fragment f) {
		List<String> l = new ArrayList<String>();
		ListView list = (ListView) ((PullToRefreshBase<?>) in(f, "lListView")).getRefreshableView();
		// A hidden list reads as empty, so an await on a code count waits out a page that is not
		// shown yet.
		if (!in(f, "lListView").isShown()) return l;
		// Only rows between the headers and the footers count; each is built through getView with
		// no view to reuse, so codes come from the adapter data, not from rows on screen.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			l.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.sellercode)));
		return l;
	}

	/** Taps, inside a view, what has that id name or text: its row in a list, or the nearest clickable view. */
	private void tap(View scope, String what) {
		View v = find(scope, what);
		assertNotNull("nothing shown is called " + what, v);
		// The loop climbs from the match toward the root, with c the child of p on that path, so a
		// list can turn c into its item position.
		for (View c = v, p = v; p != null; c = p, p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			// The check p != v makes a list that itself matches get a plain click rather than an
			// item click.
			if (p instanceof AdapterView && p != v) {
				AdapterView<?> a = (AdapterView<?>) p;
				int pos = a.getPositionForView(c);
				a.performItemClick(c, pos, a.getItemIdAtPosition(pos));
				break;
			}
			if (p.isClickable() || p.hasOnClickListeners()) {
				p.performClick();
				break;
			}
		}
		phone.settle();
	}

	private View find(View v, String what) {
		if (!v.isShown()) return null;
		// An id name is checked before the text, and a hidden view hides everything under it.
		if (what.equals(phone.idName(v)) || v instanceof TextView && what.equals(text(v))) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), what);
				if (r != null) return r;
			}
		return null;
	}

	/** Opens a filter of a seller list page and picks a row (after a row of the left list, when given). */
	private void pick(Fragment f, String filter, String left, String row) {
		// The filter container is tapped by its own id name to open its panel.
		tap(in(f, filter), filter);
		View panel = ((ViewFlipper) in(f, "filter_popup_window")).getCurrentView();
		if (left != null) {
			await(() -> find(panel, left) != null);
			tap(panel.findViewById(R.id.primary_filter_list), left);
		}
		// A filter picked in one step uses the single list, and a two-step filter uses the
		// secondary list that the left pick filled.
		View list = panel.findViewById(left == null ? R.id.filter_list : R.id.secondary_filter_list);
		await(() -> find(list, row) != null);
		tap(list, row);
	}

	/** Pulls a pull-to-refresh view down (refresh) or up (next page), as the user's drag would end. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void pull(View ptr, boolean up) throws Exception {
		// The listener fields are private, so reflection reads them and calls the refresh callback
		// that a finished drag would trigger. Pulling up needs an OnRefreshListener2 and pulling
		// down an OnRefreshListener; if the wrong kind is set, the cast throws.
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField(up ? "mOnRefreshListener2" : "mOnRefreshListener");
		f.setAccessible(true);
		Object l = f.get(ptr);
		if (up) ((PullToRefreshBase.OnRefreshListener2) l).onPullUpToRefresh((PullToRefreshBase) ptr);
		else ((PullToRefreshBase.OnRefreshListener) l).onRefresh((PullToRefreshBase) ptr);
	}
}
