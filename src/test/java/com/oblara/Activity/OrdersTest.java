/*
 * Robolectric tests of the order screens (lists, details, applying, a seller's appointments, buyer
 * history and trial lessons), run against a local backend server whose `Store` the tests seed and
 * inspect. The helpers write login preferences as the app does and start screens with an optional
 * string extra. They also look up views in the current activity or in the visible fragment page,
 * and fire the pull-to-refresh listener directly. Assertions read screen titles with counts, list
 * row counts, outgoing intents and the server's orders and traces.
 */
package com.oblara.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.oblara.common.Share;
import com.oblara.phone.Phone;
import com.oblara.server.Store;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Orders: order lists, details and applying, a seller's appointments, buyer history, trial lessons. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	private Phone phone;
	/**
	 * The server's `Store`. Tests add orders to it and read or change traces in place; the app
	 * sees those changes on its next request.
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

	/** Stores the credentials as LoginActivity does (FragmentActivityBase.setLogined). */
	private void logIn(String user, String password, String type) {
		// Writes the keys the app reads for a login: name, MD5 of the password, the `logined` flag
		// and `usertype`. In these tests type 1 goes with buyer accounts, 2 with sellers and 4
		// with admin.
		Share.saveStringByKey(phone.app, "username", user);
		Share.saveStringByKey(phone.app, "password", Security.md5(password));
		Share.saveBooleanByKey(phone.app, "logined", true);
		Share.saveStringByKey(phone.app, "usertype", type);
	}

	/**
	 * A null `key` starts the screen with no extra.
	 */
	private void open(Class<?> screen, String key, String value) {
		Intent i = new Intent(phone.app, screen);
		if (key != null) i.putExtra(key, value);
		phone.start(i);
		phone.waitIdle();
	}

	/* Looked up in the current screen: Phone.find also sees the home page's views once it is under this screen. */
	private View view(int id) {
		return phone.current().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** A view of the (innermost) tab page shown now: pagers keep their neighbour pages too. */
	private View page(int id) {
		return page(((FragmentActivity) phone.current()).getSupportFragmentManager(), id);
	}

	/**
	 * Walks every fragment that is user-visible and has a view, searching its child fragments
	 * before its own view, so the innermost visible page wins. Returns `null` when no visible page
	 * holds the id.
	 */
	private View page(FragmentManager fm, int id) {
		for (Fragment f : fm.getFragments()) {
			if (!f.getUserVisibleHint() || f.getView() == null) continue;
			View v = page(f.getChildFragmentManager(), id);
			if (v == null) v = f.getView().findViewById(id);
			if (v != null) return v;
		}
		return null;
	}

	/**
	 * Clicks the view object itself rather than matching text. `settle` then lets the resulting
	 * layout and handler work run.
	 */
	private void click(View v) {
		v.performClick();
		phone.settle();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** Rows of the shown list, without the pull-to-refresh header and footer. */
	private int rows() {
		ListView l = (ListView) page(android.R.id.list);
		// The pull-to-refresh list adds a header and a footer, so for example a count of 6 with
		// one header and one footer gives 4 order rows.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** Starts the app as the launcher does, agrees and dismisses the update offer: the home page. */
	private void home() {
		phone.launch();
		phone.waitIdle();
		phone.tap("ok");
		phone.waitIdle();
		phone.tap("取消");
	}

	/** Taps a tab of the current screen's order tabs (its texts are not unique on the phone). */
	private void tapTab(int i) {
		// The indicator's first child holds the tab views; `i` is 0-based, so `tapTab(3)` taps the
		// fourth tab.
		ViewGroup bar = (ViewGroup) page(R.id.singleTab_scrollIndicatorView);
		((ViewGroup) bar.getChildAt(0)).getChildAt(i).performClick();
		phone.waitIdle();
	}

	/** Pulls the list down (refresh) or up (next page): the listener the screen gave its pull-to-refresh list. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void pull(boolean up) throws Exception {
		// The list may sit in a tab page or directly in the activity; the activity lookup is the
		// fallback.
		View found = page(R.id.lListView);
		PullToRefreshBase v = (PullToRefreshBase) (found != null ? found : view(R.id.lListView));
		// Reads the private `mOnRefreshListener2` field by reflection and calls the listener as a
		// finished drag would. This needs the library to keep that field name.
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		OnRefreshListener2 l = (OnRefreshListener2) f.get(v);
		if (up) l.onPullUpToRefresh(v);
		else l.onPullDownToRefresh(v);
		phone.waitIdle();
	}

	/**
	 * The code is "D" plus the id, so the row can be found by its text. The order is added while
	 * holding the store's lock.
	 */
	private void addOrder(int id, int buyer, int subject) {
		Store.Order o = new Store.Order();
		o.id = id;
		o.code = "D" + id;
		o.buyerId = buyer;
		o.subjectId = subject;
		o.blockId = 11;
		o.salary = "120元/小时";
		o.publishedOn = "2024-07-01 10:00";
		synchronized (store) {
			store.orders.add(o);
		}
	}

	private Store.Trace trace(int id) {
		// `get()` throws `NoSuchElementException` when no trace has that id.
		return store.traces.stream().filter(t -> t.id == id).findFirst().get();
	}

	private Intent lastOutside() {
		return phone.outside.get(phone.outside.size() - 1);
	}

	// ---- order lists ----

	@Test
	public void orderListShowsTheServersTabsPagesOnRefreshesAndOpensARow() throws Exception {
		open(OrderListActivity.class, null, null);
		// The seeded data holds four orders.
		assertEquals("需求单(4)", text(R.id.title));
		for (String tab : new String[] {"全部", "招聘中", "已安排", "我的"}) assertNotNull(phone.find(tab));
		assertEquals(4, rows());
		addOrder(901, 2, 101);
		addOrder(902, 2, 102);
		// After adding two orders, a pull down reloads the count: the banner reports 2 new out of
		// 6 and the title says 6. The list still shows only the first page of 4 rows until a pull
		// up loads the next page.
		pull(false);
		assertEquals("新增2条需求单，共6条", ((TextView) page(R.id.newordercount)).getText().toString());
		assertEquals("需求单(6)", text(R.id.title));
		assertEquals(4, rows());
		pull(true);
		assertEquals(6, rows());
		phone.tap("D240003");
		assertTrue(phone.current() instanceof OrderDetailsActivity);
		phone.waitIdle();
		assertEquals("高中数学", text(R.id.subjectName));
		// Logging in as a buyer with "only mine" stored, and flagging a recent city change, makes
		// the list reload on return; the title then counts the buyer's 4 orders.
		logIn("buyer", "123456", "1");
		Share.saveBooleanByKey(phone.app, "showonlymy", true);
		MyApplication.getInstance().setCityChanged(true);
		MyApplication.getInstance().setLastTimeCityChanged(new java.util.Date());
		phone.back(); // the reload for the new city asks for the stored "only mine"
		phone.waitIdle();
		assertEquals("需求单(4)", text(R.id.title));
	}

	@Test
	public void theOrderTabSendsALoggedOutUserOnAMineTabToLoginThenShowsTheirOrders() {
		// One added order brings the total on the home order tab to 5.
		addOrder(901, 2, 101);
		home();
		click(view(R.id.rb_main_order));
		phone.waitIdle();
		assertEquals("需求单(5)", ((TextView) page(R.id.title)).getText().toString());
		// The fourth tab ("mine") shows a full-screen login overlay while logged out.
		tapTab(3);
		assertTrue(page(R.id.fullscreen_login).isShown());
		click(page(R.id.login));
		assertTrue(phone.current() instanceof LoginActivity);
		type(R.id.username, "buyer");
		type(R.id.password, "123456");
		click(view(R.id.checkboxAgree));
		click(view(R.id.loginbutton));
		phone.waitIdle();
		// A successful login returns to `HomeActivity`. The overlay is hidden and the tab shows
		// the buyer's 4 orders; order 901 belongs to buyer 2 and is not among them.
		assertTrue(phone.current() instanceof HomeActivity);
		assertFalse(page(R.id.fullscreen_login).isShown());
		assertEquals(4, rows());
		assertEquals("需求单(4)", ((TextView) page(R.id.title)).getText().toString());
	}

	// ---- order details and applying ----

	@Test
	public void sellerCallsTextsSharesAndAppliesForAnOrder() {
		logIn("seller2", "123456", "2");
		open(OrderDetailsActivity.class, "orderCode", "D240003");
		assertEquals("王女士", text(R.id.contact));
		phone.tap("phone");
		// Calling and texting go out as intents with the order's contact numbers.
		assertEquals("tel:010-80001234", lastOutside().getDataString());
		phone.tap("msg");
		assertEquals("smsto:13000001234", lastOutside().getDataString());
		phone.tap("imageShare");
		assertNotNull(phone.find("GridViewShare"));
		phone.tap("cancel");
		phone.tap("reservation");
		assertTrue(phone.current() instanceof AppointmentOrderActivity);
		phone.type("message", "周末可以上课");
		phone.tap("submit");
		phone.waitIdle();
		assertNotNull(phone.find("应聘成功，请等待家长联系"));
		// The application is recorded on the server as a trace for order 3 by seller 12, carrying
		// the typed message.
		assertTrue(store.traces.stream().anyMatch(x -> x.orderId == 3 && x.sellerId == 12 && x.message.equals("周末可以上课")));
		phone.tap("确定");
		assertTrue(phone.current() instanceof OrderDetailsActivity);
	}

	@Test
	public void onlyALoggedInSellerMayApply() {
		// Logged out, applying asks to log in first, and confirming opens `LoginActivity`. Back on
		// the details screen, a buyer login is refused with a message and the details screen stays
		// current.
		open(OrderDetailsActivity.class, "orderCode", "D240001");
		phone.tap("reservation");
		assertNotNull(phone.find("该操作需要登录，现在登录吗？"));
		phone.tap("确定");
		assertTrue(phone.current() instanceof LoginActivity);
		phone.back();
		logIn("buyer", "123456", "1");
		phone.tap("reservation");
		assertNotNull(phone.find("只有老师才能预约需求单"));
		assertTrue(phone.current() instanceof OrderDetailsActivity);
	}

	@Test
	public void aSecondApplicationIsRefusedAndTheMessageIsKeptAsADraft() {
		// The seeded data already has this seller applying to D240001, so the server refuses a
		// second application. The screen stays open, and the typed message comes back when it is
		// reopened.
		logIn("seller", "123456", "2");
		open(OrderDetailsActivity.class, "orderCode", "D240001");
		phone.tap("reservation");
		phone.type("message", "我也可以周日上课");
		phone.tap("submit");
		phone.waitIdle();
		phone.tap("您已经应聘过这个订单");
		phone.tap("确定");
		assertTrue(phone.current() instanceof AppointmentOrderActivity);
		phone.back();
		phone.tap("reservation");
		assertEquals("我也可以周日上课", text(R.id.message));
	}

	// ---- a seller's appointments ----

	@Test
	public void adminSeesAppointmentRequestsInThreeTabsCallsMakesAnOrderAndViewsTheSeller() {
		logIn("admin", "admin123", "4");
		open(AppointmentListToSellerActivity.class, null, null);
		// Admin (type 4) sees the pending requests (2), handled ones (1) and all (3), each count
		// in the title.
		assertEquals("待处理(2)", text(R.id.title));
		assertNotNull(phone.find("找一位小学语文老师"));
		phone.tap("rb_apppintment_list_to_seller_already");
		phone.waitIdle();
		assertEquals("已处理(1)", text(R.id.title));
		phone.tap("rb_apppintment_list_to_seller_all");
		phone.waitIdle();
		assertEquals("全部(3)", text(R.id.title));
		phone.tap("rb_apppintment_list_to_seller_wait");
		// Tapping the phone number and tapping the request title each dial a different number.
		phone.tap("13800000001");
		assertEquals("tel:13800000001", lastOutside().getDataString());
		phone.tap("找一位小学语文老师");
		assertEquals("tel:13600000003", lastOutside().getDataString());
		phone.tap("makeorder");
		phone.waitIdle();
		// Making an order opens a server URL that carries the appointment id and a session key.
		assertTrue(lastOutside().getDataString().contains("/admin/order/makeorder?appointmentId=43&sessionKey="));
		phone.tap("viewseller");
		assertTrue(phone.current() instanceof SellerDetailsActivity);
		assertEquals("S1001", phone.current().getIntent().getStringExtra("sellerCode"));
	}

	// ---- buyer history ----

	@Test
	public void buyerCommentsOnASellersTraceAndSeesItOnReload() throws Exception {
		logIn("buyer", "123456", "1");
		open(BuyerHistory.class, null, null);
		assertEquals("我的需求单(4)", text(R.id.title));
		phone.tap("commentbutton");
		phone.type("edit", "备课认真，很有耐心");
		phone.tap("确定");
		phone.waitIdle();
		// The comment is stored on trace 34. A pull down reloads the history and shows it in the
		// list.
		assertEquals("备课认真，很有耐心", trace(34).comment);
		pull(false);
		assertNotNull(phone.find("备课认真，很有耐心"));
	}

	@Test
	public void anEmptyCommentIsRefusedWithTheServersText() {
		logIn("buyer", "123456", "1");
		open(BuyerHistory.class, null, null);
		phone.tap("commentbutton");
		phone.tap("确定");
		phone.waitIdle();
		// The refusal text comes from the server's answer, and the trace's comment stays empty.
		assertEquals("评论内容为空", phone.lastToast());
		assertEquals("", trace(34).comment);
	}

	@Test
	public void aLostLoginOnTheOrderHistorySendsTheBuyerToLogin() {
		// A wrong stored password makes the server refuse, so the screen sends the user to login
		// and clears `logined`.
		logIn("buyer", "wrong", "1");
		open(BuyerHistory.class, null, null);
		assertTrue(phone.current() instanceof LoginActivity);
		assertFalse(Share.getBooleanByKey(phone.app, "logined"));
	}

	// ---- trial lessons ----

	@Test
	public void sellerCallsATrialContactAndConfirmsATrial() {
		// Trace 31 is moved to status 5 and the app's trial count set to "2" before the list
		// opens.
		trace(31).statusId = 5;
		MyApplication.getInstance().setTryTeachingCount("2");
		logIn("seller", "123456", "2");
		open(MyTeachingActivity.class, null, null);
		assertEquals("试课列表(2)", text(R.id.title));
		assertNotNull(phone.find("王女士(D240001)"));
		phone.tap("call");
		// Calling asks for confirmation before the dial intent is sent.
		phone.tap("确定");
		assertEquals("tel:13800000001", lastOutside().getDataString());
		phone.tap("ok");
		assertNotNull(phone.find("确认试课成功吗？"));
		// Confirming sets trace 32 to status 11 and lowers both the title count and the app's
		// trial count from 2 to 1.
		phone.tap("确定");
		phone.waitIdle();
		assertEquals(11, trace(32).statusId);
		assertEquals("试课列表(1)", text(R.id.title));
		assertEquals("1", MyApplication.getInstance().getTryTeachingCount());
	}

	@Test
	public void anUnreviewedSellerIsToldAndKeepsTheLoginALostLoginIsCleared() {
		// An unreviewed seller is told so but stays logged in. A wrong password instead shows the
		// login prompt and clears `logined`.
		logIn("seller8", "123456", "2");
		open(MyTeachingActivity.class, null, null);
		assertNotNull(phone.find("您的资料尚未通过审核"));
		assertTrue(Share.getBooleanByKey(phone.app, "logined"));
		phone.back();
		logIn("seller", "wrong", "2");
		open(MyTeachingActivity.class, null, null);
		assertNotNull(phone.find("请先登录"));
		assertFalse(Share.getBooleanByKey(phone.app, "logined"));
	}
}
