/*
 * Robolectric tests of the seller screens: the seller list with filters and paging, seller
 * details, booking, tutor shows with media playback, subject, position and district pickers,
 * favourites and the viewed history. A local backend server answers the app, and its `Store` is
 * seeded or read directly. The helpers search only the current window's shown views by id name or
 * text, tap adapter rows, count list rows without pull-to-refresh extras, drag lists, advance the
 * main looper's clock and read saved picks from preferences. Results are checked through screen
 * titles with counts, row counts, stored preferences, server records and outgoing intents.
 */
package com.oblara.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oblara.common.Share;
import com.oblara.phone.Phone;
import com.oblara.server.Store;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Sellers: seller list, details, booking, shows, subjects, favourites, reviewed, pickers. */
@RunWith(RobolectricTestRunner.class)
public class SellersTest {
	private Phone phone;
	/**
	 * The server's `Store`, read for favourites and bookings and changed in place by some tests.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		store = phone.server.getStore();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/**
	 * Writes only the name and the MD5 of "123456", without the `logined` flag; every account here
	 * uses that password.
	 */
	private void login(String name) {
		Share.saveStringByKey(phone.app, "username", name);
		Share.saveStringByKey(phone.app, "password", Security.md5("123456"));
	}

	/**
	 * Extras alternate key and value. An odd count throws `ArrayIndexOutOfBoundsException` at the
	 * last key.
	 */
	private void open(Class<?> screen, String... extras) {
		Intent in = new Intent(phone.app, screen);
		for (int i = 0; i < extras.length; i += 2) in.putExtra(extras[i], extras[i + 1]);
		phone.start(in);
		phone.waitIdle();
	}

	private void openSeller(String code) {
		open(SellerDetailsActivity.class, "sellerCode", code);
	}

	/** A text of the current screen (earlier screens stay among the phone's windows). */
	private String text(int id) {
		return ((TextView) phone.current().findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first over shown views only: a hidden view and its whole subtree are skipped. It
	 * matches either the view's id name or a `TextView` whose full text equals `what`, and returns
	 * the first match in child order.
	 */
	private View in(View v, String what) {
		if (!v.isShown()) return null;
		if (what.equals(phone.idName(v)) || v instanceof TextView && ((TextView) v).getText().toString().equals(what)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = in(((ViewGroup) v).getChildAt(i), what);
			if (r != null) return r;
		}
		return null;
	}

	/**
	 * Limited to the current activity's decor view, so matches in earlier windows still open
	 * underneath are ignored.
	 */
	private View here(String what) {
		return in(phone.current().getWindow().getDecorView(), what);
	}

	private void click(View v) {
		v.performClick();
		phone.settle();
		phone.waitIdle();
	}

	/** Taps the row of the list (or grid) with that id that shows that text. */
	private void tapRow(String listId, String text) {
		// Only rows laid out as children are searched, so a row scrolled out of view is not found.
		// The adapter position comes from `getPositionForView`, so header rows are accounted for;
		// an `AssertionError` is thrown if no row matches.
		AdapterView<?> list = (AdapterView<?>) phone.find(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (in(list.getChildAt(i), text) != null) {
				int pos = list.getPositionForView(list.getChildAt(i));
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				phone.settle();
				phone.waitIdle();
				return;
			}
		}
		throw new AssertionError(text + " is not in " + listId);
	}

	/**
	 * A `RecyclerView` counts its adapter's items. A list inside pull-to-refresh is wrapped in a
	 * `HeaderViewListAdapter`, and the wrapped adapter's count leaves out the header and footer.
	 */
	private int rows(String ptrId) {
		View v = ((PullToRefreshBase<?>) phone.find(ptrId)).getRefreshableView();
		if (v instanceof RecyclerView) return ((RecyclerView) v).getAdapter().getItemCount();
		return ((HeaderViewListAdapter) ((AdapterView<?>) v).getAdapter()).getWrappedAdapter().getCount();
	}

	/** A finger dragged over the list with that id, up or down. */
	private void swipe(String ptrId, boolean up) {
		phone.pull(ptrId, up);
		phone.waitIdle();
	}

	/** Drags the list with that id up until the list changes, as a finger does at its end. */
	private void pullUp(String ptrId) {
		// At most four upward drags, stopping as soon as the row count changes. If it never
		// changes, the loop ends quietly and the caller's assertion fails.
		int before = rows(ptrId);
		for (int i = 0; i < 4 && rows(ptrId) == before; i++) swipe(ptrId, true);
	}

	private void letTimePass(int seconds) {
		// `idleFor` moves the main looper's clock forward and runs tasks delayed within that span,
		// such as playback progress updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String pref(String key) {
		return phone.app.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE).getString(key, null);
	}

	private Store.Favorite favourite(int userId, int sellerId) {
		// Returns the first favourite matching both ids, or `null`.
		for (Store.Favorite f : store.favorites) if (f.userId == userId && f.sellerId == sellerId) return f;
		return null;
	}

	private int icon(String button) {
		// Index 0 is the left compound drawable. `getCreatedFromResId` gives the resource it was
		// inflated from, which tells the play icon from the pause icon.
		return shadowOf(((TextView) phone.find(button)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	// ---- seller list ----

	@Test
	public void sellerListShowsTheSellersOfItsConditionAndOpensOne() {
		// Subject 201 has two sellers; choosing a district and then "不限" for its sub-area leaves
		// one.
		open(SellerListActivity.class, "subjectId", "201", "subjectName", "初中数学");
		assertEquals("共2位老师", text(R.id.title));
		assertEquals("初中数学", text(R.id.test_subject_selector));
		assertEquals(2, rows("lListView"));
		phone.tap("test_location_containter");
		phone.waitIdle();
		tapRow("primary_filter_list", "朝阳区");
		phone.waitIdle();
		tapRow("secondary_filter_list", "不限");
		assertEquals("共1位老师", text(R.id.title));
		assertEquals("朝阳区", text(R.id.test_location_selector));
		phone.tap("S1004");
		phone.waitIdle();
		assertTrue(phone.current() instanceof SellerDetailsActivity);
		assertEquals("S1004(赵雪)", text(R.id.title));
	}

	@Test
	public void pullingUpLoadsTheNextPageUntilAllSellersAreShown() {
		// With no conditions there are 5 sellers and a first page of 4. Once the second page
		// brings all 5, only pulling from the start (refresh) remains.
		open(SellerListActivity.class);
		assertEquals("共5位老师", text(R.id.title));
		assertEquals(4, rows("lListView"));
		pullUp("lListView");
		assertEquals(5, rows("lListView"));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ((PullToRefreshBase<?>) phone.find("lListView")).getMode());
	}

	@Test
	public void pullingDownReloadsTheList() {
		open(SellerListActivity.class);
		// `here` ignores earlier windows. The row text appears only after the server's user
		// changes and the list is reloaded by a downward drag.
		assertNull(here("周老师 · 小学数学、小学语文"));
		phone.server.findUser("seller2").name = "周静";
		swipe("lListView", false);
		assertNotNull(here("周老师 · 小学数学、小学语文"));
	}

	@Test
	public void filterNarrowsTheListAndARecentSearchRestoresIt() {
		open(SellerListActivity.class, "subjectId", "201", "subjectName", "初中数学");
		phone.tap("test_gender_containter");
		phone.waitIdle();
		// The gender filter cuts the two sellers to one. Tapping the first history entry restores
		// the subject-only search: 2 sellers, with the gender selector reset to its label.
		tapRow("filter_list", "女");
		assertEquals("共1位老师", text(R.id.title));
		assertEquals("女", text(R.id.test_gender_selector));
		phone.tap("nearby");
		tapRow("historylist", "初中数学");
		assertEquals("共2位老师", text(R.id.title));
		assertEquals("性别", text(R.id.test_gender_selector));
		phone.tap("nearby");
		// The history now holds two searches. The delete icon (`imageShare`) in the second row
		// removes the one with both conditions, leaving one.
		AdapterView<?> history = (AdapterView<?>) phone.find("historylist");
		assertEquals(2, history.getCount());
		click(in(history.getChildAt(1), "imageShare"));
		assertEquals(1, history.getCount());
		assertNull(phone.find("初中数学 女"));
	}

	// ---- seller details ----

	@Test
	public void detailsShowProfileCommentsShowsAndTheLargePhoto() {
		openSeller("S1001");
		assertEquals("S1001(张明)", text(R.id.title));
		assertEquals("200元/小时", text(R.id.salary));
		// The second tab shows comments and the third shows shows; the first tab returns to the
		// profile, where the photo is.
		phone.tap("btn_two");
		phone.waitIdle();
		assertNotNull(phone.find("讲解清楚，孩子进步明显"));
		phone.tap("btn_three");
		phone.waitIdle();
		assertNotNull(phone.find("数学解题视频"));
		phone.tap("btn_one");
		phone.waitIdle();
		phone.tap("photo");
		assertTrue(phone.current() instanceof PhotoActivity);
		// The large photo's URL is the server base URL followed by the seller's stored photo path.
		assertEquals(phone.server.getBaseUrl() + phone.server.findUser("seller").photo,
				phone.current().getIntent().getStringExtra("url"));
	}

	@Test
	public void favouriteOnAndOffChangesTheFavourites() {
		login("buyer");
		openSeller("S1001");
		assertEquals("收藏", text(R.id.favorite));
		phone.tap("favorite");
		phone.waitIdle();
		assertEquals("已收藏", text(R.id.favorite));
		// Favouriting buyer 1 to seller 11 adds the record, and a second tap removes it, with the
		// button text following.
		assertNotNull(favourite(1, 11));
		phone.tap("favorite");
		phone.waitIdle();
		assertEquals("收藏", text(R.id.favorite));
		assertNull(favourite(1, 11));
	}

	@Test
	public void aVisitorCannotFavourite() {
		openSeller("S1001");
		phone.tap("favorite");
		phone.waitIdle();
		// Without a login the server is not changed: a toast asks to log in and the button keeps
		// its text.
		assertEquals("请先登录", phone.lastToast());
		assertEquals("收藏", text(R.id.favorite));
	}

	@Test
	public void callAndSmsHandTheServiceNumbersToThePhone() {
		openSeller("S1001");
		phone.tap("phone");
		phone.tap("msg");
		// Intents are recorded in order: the dial first, then the SMS.
		assertEquals(Intent.ACTION_DIAL, phone.outside.get(0).getAction());
		assertEquals("tel:010-80001234", phone.outside.get(0).getDataString());
		assertEquals(Intent.ACTION_SENDTO, phone.outside.get(1).getAction());
		assertEquals("smsto:13000001234", phone.outside.get(1).getDataString());
	}

	@Test
	public void sharingSendsThisSellersPage() {
		openSeller("S1001");
		// The SDK's recorded requests are cleared first, so index 0 is this share.
		WXAPIFactory.sentRequests.clear();
		phone.tap("imageShare");
		phone.tap("微信");
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.sentRequests.get(0);
		assertTrue(((WXWebpageObject) sent.message.mediaObject).webpageUrl.endsWith("sellercode=S1001"));
	}

	// ---- booking ----

	@Test
	public void bookingReachesTheSellersAppointmentList() {
		login("buyer");
		openSeller("S1001");
		phone.tap("reservation");
		assertEquals("S1001", phone.current().getIntent().getStringExtra("sellerCode"));
		phone.type("message", "周末想请老师上数学课");
		phone.tap("submit");
		phone.waitIdle();
		// The newest booking is last in the store: seller 11 with the typed message.
		Store.Booking b = store.bookings.get(store.bookings.size() - 1);
		assertEquals(11, b.sellerId);
		assertEquals("周末想请老师上数学课", b.message);
		phone.tap("确定");
		assertTrue(phone.current() instanceof SellerDetailsActivity);
		// Switching to the seller only rewrites the stored name and password, after which the
		// seller's appointment list shows the booking.
		login("seller");
		open(AppointmentListToSellerActivity.class);
		assertNotNull(here("周末想请老师上数学课"));
	}

	@Test
	public void anEmptyBookingMessageIsRefused() {
		login("buyer");
		int before = store.bookings.size();
		open(AppointmentSellerActivity.class, "sellerCode", "S1001");
		phone.tap("submit");
		phone.waitIdle();
		// An empty message is refused in a dialog, the screen stays, and no booking is added.
		assertNotNull(phone.find("请输入预约留言"));
		phone.tap("确定");
		assertTrue(phone.current() instanceof AppointmentSellerActivity);
		assertEquals(before, store.bookings.size());
	}

	@Test
	public void theBookingDraftIsKept() {
		login("buyer");
		open(AppointmentSellerActivity.class, "sellerCode", "S1001");
		phone.type("message", "周三下午有空");
		phone.back();
		// The draft is kept even for a different seller code, so it is not tied to one seller.
		open(AppointmentSellerActivity.class, "sellerCode", "S1002");
		assertEquals("周三下午有空", text(R.id.message));
	}

	// ---- shows ----

	@Test
	public void tutorShowSwipesThroughTheShowsWithTheirTitles() {
		openSeller("S1001");
		phone.tap("btn_three");
		phone.waitIdle();
		click(in(phone.find("ll_seller_details_show"), "photo"));
		assertTrue(phone.current() instanceof TutorShowActivity);
		assertEquals("视频展示", text(R.id.title));
		assertNotNull(phone.find("数学解题视频"));
		// a swipe ends in the pager's page change (Robolectric draws nothing, so a dragged page never settles)
		ViewPager pager = (ViewPager) here("vp_tutor_show");
		// Each page change sets the title to that page's kind of show.
		pager.setCurrentItem(1);
		phone.waitIdle();
		assertEquals("音频展示", text(R.id.title));
		assertNotNull(here("英语朗读示范"));
		pager.setCurrentItem(2);
		phone.waitIdle();
		assertEquals("照片展示", text(R.id.title));
		assertNotNull(here("课堂板书"));
	}

	@Test
	public void audioShowPlaysPausesAndEnds() {
		// Every media source reports a 5000 ms duration with no preparation delay. Playing 2 s and
		// pausing freezes progress for the next 5 s; resuming for 5 s covers the remaining 3 s, so
		// progress reaches its maximum and the play icon returns.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		open(ShowAudioActivity.class, "id", "52", "action", "");
		assertEquals("英语朗读示范", text(R.id.description));
		SeekBar progress = (SeekBar) phone.find("skbProgress");
		phone.tap("btnPlayUrl");
		assertEquals(R.drawable.bt_mv_pause_press, icon("btnPlayUrl"));
		letTimePass(2);
		phone.tap("btnPlayUrl");
		assertEquals(R.drawable.bt_mv_play_nor, icon("btnPlayUrl"));
		int paused = progress.getProgress();
		letTimePass(5);
		assertEquals(paused, progress.getProgress());
		phone.tap("btnPlayUrl");
		letTimePass(5);
		assertEquals(progress.getMax(), progress.getProgress());
		assertEquals(R.drawable.bt_mv_play_nor, icon("btnPlayUrl"));
	}

	@Test
	public void videoShowPlaysToItsEnd() {
		// A 3000 ms video played for 5 s ends, with progress at its maximum and the play icon
		// back.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		open(ShowVideoActivity.class, "id", "53", "action", "");
		assertEquals("数学解题视频", text(R.id.description));
		phone.tap("btnPlayUrl");
		assertEquals(R.drawable.bt_mv_pause_press, icon("btnPlayUrl"));
		letTimePass(5);
		SeekBar progress = (SeekBar) phone.find("skbProgress");
		assertEquals(progress.getMax(), progress.getProgress());
		assertEquals(R.drawable.bt_mv_play_nor, icon("btnPlayUrl"));
	}

	@Test
	public void photoShowShowsOneShowAndItsSeller() throws InterruptedException {
		open(ShowPhotoActivity.class, "id", "51", "action", "");
		assertEquals("课堂板书", text(R.id.description));
		assertEquals("S1001", text(R.id.sellercode));
		// Tapping the seller code line opens that seller's details.
		phone.tap("sellercodeline");
		phone.waitIdle();
		assertEquals("S1001(张明)", text(R.id.title));
		// a show not yet approved: its reason is tipped while it shows
		phone.start(new Intent(phone.app, ShowPhotoActivity.class).putExtra("id", "54").putExtra("action", ""));
		// Polls for up to 250 rounds of 20 ms (about 5 s of real time), running the main looper
		// each round, because the answer is produced on the server's own thread.
		for (int i = 0; i < 250 && phone.find("没有找到这个展示") == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(phone.find("没有找到这个展示"));
	}

	// ---- subjects ----

	@Test
	public void aCategoryPickShowsItsSubjectsAndThePickIsSaved() {
		open(SubjectCategoryListActivity.class);
		// Picking a category saves its id and opens its subjects. Picking a subject saves its id
		// and name and closes both screens, leaving no screen.
		tapRow("subjectcategorylist", "初中");
		assertEquals("2", pref("subjectcategoryId"));
		assertTrue(phone.current() instanceof SubjectListActivity);
		tapRow("subjectlist", "初中物理");
		assertEquals("202", pref("subjectId"));
		assertEquals("初中物理", pref("subjectName"));
		assertEquals(0, phone.depth());
	}

	@Test
	public void aSubjectPickedFromHomeOpensItsSellers() {
		// With `fromActivity` 1, a subject pick opens the seller list for that subject instead of
		// saving it.
		Intent in = new Intent(phone.app, SubjectListActivity.class).putExtra("typeId", "2").putExtra("typeText", "初中")
				.putExtra("fromActivity", 1);
		phone.start(in);
		phone.waitIdle();
		assertEquals("初中", text(R.id.title));
		tapRow("subjectlist", "初中物理");
		assertTrue(phone.current() instanceof SellerListActivity);
		assertEquals("共1位老师", text(R.id.title));
		assertNotNull(here("S1004"));
	}

	// ---- favourites ----

	@Test
	public void favouritesArePagedAndOpenTheSeller() {
		login("buyer");
		// Three more favourites for buyer 1 (ids 94, 95 and 91) join the seeded ones for 5. The
		// first page shows 4, and pulling up loads the fifth.
		for (int seller : new int[] {14, 15, 11}) {
			Store.Favorite f = new Store.Favorite();
			f.id = 80 + seller;
			f.userId = 1;
			f.sellerId = seller;
			f.createdOn = "2024-06-03 10:00";
			store.favorites.add(f);
		}
		open(FavoriteListActivity.class);
		assertEquals("我的收藏(5)", text(R.id.title));
		assertEquals(4, rows("lListView"));
		pullUp("lListView");
		assertEquals(5, rows("lListView"));
		phone.tap("S1002");
		phone.waitIdle();
		assertEquals("S1002(李静)", text(R.id.title));
	}

	@Test
	public void removingAFavouriteReloadsTheList() {
		login("buyer");
		open(FavoriteListRecyclerActivity.class);
		assertEquals("我的收藏(2)", text(R.id.title));
		// A long press offers removal, and the list reloads with one fewer: 2 to 1, then 1 to 0.
		// The dialog shown after the first removal is dismissed with "确定".
		phone.longTap("王磊");
		phone.tap("取消收藏");
		phone.waitIdle();
		assertNull(favourite(1, 13));
		assertEquals("我的收藏(1)", text(R.id.title));
		assertEquals(1, rows("lListView"));
		assertNull(here("王磊"));
		phone.tap("确定");
		phone.longTap("李静");
		phone.tap("取消收藏");
		phone.waitIdle();
		assertEquals("我的收藏(0)", text(R.id.title));
		assertNull(here("李静"));
	}

	// ---- reviewed ----

	@Test
	public void reviewedListShowsTheViewedSellersNewestFirst() throws InterruptedException {
		openSeller("S1002");
		phone.back();
		Thread.sleep(1100); // the history keeps the wall-clock time to the second
		// The seller viewed second is newer, so it is listed first.
		openSeller("S1001");
		phone.back();
		open(ReviewedListRecyclerActivity.class);
		RecyclerView list = (RecyclerView) phone.find("reviewedlist");
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("中关村张明S1001", ((TextView) in(list.getChildAt(0), "itemname")).getText().toString());
		assertEquals("五道口李静S1002", ((TextView) in(list.getChildAt(1), "itemname")).getText().toString());
		phone.tap("五道口李静S1002");
		phone.waitIdle();
		assertEquals("S1002(李静)", text(R.id.title));
	}

	// ---- pickers ----

	@Test
	public void positionAndDistrictPicksAreSaved() {
		open(PositionListActivity.class);
		// Each pick saves its id and name to preferences and closes the picker, so no screen is
		// left.
		tapRow("positionlist", "外籍教师");
		assertEquals("16", pref("positionId"));
		assertEquals("外籍教师", pref("positionName"));
		open(DistrictListActivity.class);
		tapRow("districtlist", "朝阳区");
		assertEquals("2", pref("districtId"));
		assertEquals("朝阳区", pref("districtName"));
		assertEquals(0, phone.depth());
	}

}
