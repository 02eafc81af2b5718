package com.oblara.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.alipay.sdk.app.PaidAnswer;
import com.oblara.common.Share;
import com.oblara.phone.Phone;
import com.oblara.server.Store;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Unpaid bills paid with Alipay; balance, recharge and paying by Alipay, WeChat or the balance. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	private Phone phone;
	private Store.User seller;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		// logged in as the app keeps it: seller (balance 200) with bills 34 (D240004, 150) and 33 (D240002, 100)
		Share.saveStringByKey(phone.app, "username", "seller");
		Share.saveStringByKey(phone.app, "password", Security.md5("123456"));
		Share.saveBooleanByKey(phone.app, "logined", true);
		seller = phone.server.findUser("seller");
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	private Store.Trace bill(int id) {
		return phone.server.getStore().traces.stream().filter(t -> t.id == id).findFirst().get();
	}

	private Store.Recharge lastRecharge() {
		java.util.List<Store.Recharge> all = phone.server.getStore().recharges;
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private void open(Class<?> screen) {
		phone.start(new Intent(phone.app, screen));
		phone.waitIdle();
	}

	/** PaymentActivity for a bill, as a bill would start it (nothing in the app starts this mode today). */
	private void openBillPayment(int id, double amount) {
		phone.start(new Intent(phone.app, PaymentActivity.class).putExtra("taskId", id).putExtra("payTypeId", 1)
				.putExtra("salary", amount).putExtra("salaryDesc", (int) amount + "元"));
		phone.waitIdle();
	}

	private void rechargeToPayment(String amount) {
		open(PrepaidActivity.class);
		phone.type("amount", amount);
		phone.tap("submit");
		phone.waitIdle();
	}

	@Test
	public void unpaidBillsAreListedAndAlipayAnswersUnpaid() {
		open(MyPayActivity.class);
		assertNotNull(phone.find("待支付(2)"));
		assertNotNull(phone.find("D240004"));
		assertNotNull(phone.find("100.00元"));
		phone.tap("gopay");
		phone.waitIdle();
		assertNotNull(phone.find("支付失败"));
		assertFalse(bill(34).paid);
		assertNotNull(phone.find("D240004"));
	}

	@Test
	public void paidAnswerWithTheProvidersNoticeReloadsTheListWithoutTheBill() throws Exception {
		open(MyPayActivity.class);
		PaidAnswer.next();
		phone.find("gopay").performClick(); // the first row: bill 34
		// run the app's main thread only up to the order string's answer, which starts PayTask
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (phone.find("正在提交…") != null && System.currentTimeMillis() < end) {
			if (main.isIdle()) Thread.sleep(10);
			else main.runOneTask();
		}
		while (!PaidAnswer.taken() && System.currentTimeMillis() < end) Thread.sleep(10);
		// Alipay tells the stand-in before the app hears the paid answer
		HttpURLConnection c = (HttpURLConnection) new URL(phone.server.getBaseUrl()
				+ "/http/paynotify?out_trade_no=B34&trade_status=TRADE_SUCCESS").openConnection();
		assertEquals(200, c.getResponseCode());
		phone.waitIdle();
		assertTrue(bill(34).paid);
		assertNotNull(phone.find("支付成功"));
		assertNotNull(phone.find("待支付(1)"));
		assertNull(phone.find("D240004"));
		assertNotNull(phone.find("D240002"));
	}

	@Test
	public void rechargeShowsTheBalanceAndAlipayAnswersUnpaid() {
		open(PrepaidActivity.class);
		assertNotNull(phone.find("可用余额 200.00 元"));
		phone.type("amount", "50");
		phone.tap("submit");
		phone.waitIdle();
		assertTrue(phone.current() instanceof PaymentActivity);
		assertNotNull(phone.find("50元"));
		assertEquals(50, lastRecharge().amount, 0);
		phone.tap("ali");
		phone.tap("play");
		phone.waitIdle();
		assertNotNull(phone.find("支付失败"));
		assertFalse(lastRecharge().paid);
		assertEquals(200, seller.balance, 0);
	}

	@Test
	public void weChatPayRunsUpToTheSdkWhichReportsWeChatMissing() {
		rechargeToPayment("80");
		phone.tap("wechat");
		phone.tap("play");
		phone.waitIdle();
		PaymentActivity pay = (PaymentActivity) phone.current();
		assertNotNull(pay.api);
		assertFalse(pay.api.isWXAppInstalled());
		assertNull(phone.find("提示")); // the prepay answer was good: no tip
		assertNull(phone.lastToast());
		assertFalse(lastRecharge().paid);
	}

	@Test
	public void billIsPaidFromTheBalance() {
		openBillPayment(34, 150);
		assertNotNull(phone.find("账户余额(可用余额 200.00 元)"));
		phone.tap("play"); // the balance is the stand-in's default when it covers the bill
		phone.waitIdle();
		assertNotNull(phone.find("支付成功，余额 50.00 元"));
		assertTrue(bill(34).paid);
		assertEquals(50, seller.balance, 0);
		phone.tap("确定");
		assertNull(phone.current());
		assertTrue(shadowOf(phone.app).getReceiversForIntent(new Intent("WeChatPayResult")).isEmpty()); // none left behind
	}

	@Test
	public void balancePaymentPastTheBalanceIsRefused() {
		openBillPayment(33, 100); // balance preselected: 200 covers 100
		openBillPayment(34, 150); // a second screen over it spends 150 of it
		phone.current().findViewById(R.id.play).performClick(); // the play of the screen on top (find sees both)
		phone.waitIdle();
		phone.tap("确定");
		assertEquals(50, seller.balance, 0);
		phone.tap("play"); // the first screen still offers the balance: 100 is past the 50 left
		phone.waitIdle();
		assertFalse(bill(33).paid);
		assertEquals(50, seller.balance, 0);
		phone.tap("确定"); // the server's refusal, "余额不足，请先充值"
		assertTrue(phone.current() instanceof PaymentActivity);
	}

	@Test
	public void balanceIsOffWhenItDoesNotCoverTheBill() {
		seller.balance = 100;
		openBillPayment(34, 150);
		assertFalse(phone.find("balance").isEnabled());
		phone.tap("balance");
		phone.tap("play"); // Alipay stays the method
		phone.waitIdle();
		assertNotNull(phone.find("支付失败"));
		assertEquals(100, seller.balance, 0);
	}

	@Test
	public void payingWithoutChoosingAMethodIsRefused() {
		rechargeToPayment("50");
		phone.tap("play");
		phone.waitIdle();
		assertNotNull(phone.find("请选择一种支付方式"));
		assertNull(phone.find("支付失败"));
	}

	@Test
	public void rechargeNeedsAnAmount() {
		open(PrepaidActivity.class);
		phone.tap("submit");
		phone.waitIdle();
		assertTrue(phone.current() instanceof PrepaidActivity);
		phone.type("amount", "0");
		phone.tap("submit");
		phone.waitIdle();
		assertEquals("请输入正确的充值金额", phone.lastToast());
		assertTrue(phone.current() instanceof PrepaidActivity);
		assertNull(lastRecharge());
	}
}
