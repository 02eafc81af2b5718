/*
 * Robolectric tests of the helpers that every request uses. They cover picking the server host,
 * adding the common URL parameters, turning "null" texts into empty ones, building the seller list
 * URL from a filter, and reading Alipay's result status. Each test reads and writes the app's
 * SETTING_INFOS preferences directly.
 */
package com.oblara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules every call rests on: which server, the common parameters, the seller filter, Alipay's answer. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
	private final Context c = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = c.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE);

	@Test
	public void hostIsTheCustomServerOnlyWhileItsSwitchIsOn() {
		assertEquals(Define.HOST, Helper.getHostIp(c));
		settings.edit().putString("Server", "127.0.0.1:8080").putBoolean("IsCustomServer", true).commit();
		assertEquals("http://127.0.0.1:8080", Helper.getHostIp(c));
		settings.edit().putString("Server", "https://api.test").commit();
		// A host that already has a scheme is used as it is.
		assertEquals("https://api.test", Helper.getHostIp(c));
		settings.edit().putBoolean("IsCustomServer", false).commit();
		// Turning the switch off brings back Define.HOST, even though "Server" still holds a
		// value.
		assertEquals(Define.HOST, Helper.getHostIp(c));
	}

	@Test
	public void commonParametersJoinWithQuestionMarkOrAmpersand() {
		settings.edit().putString("cityId", "255").commit();
		Uri plain = Uri.parse(Helper.appendCommonUrlPara("http://h/http/home", c));
		assertEquals("255", plain.getQueryParameter("cityId"));
		// The URL already has a query, so the common parameters must be joined with "&" and
		// "command" must survive.
		Uri withQuery = Uri.parse(Helper.appendCommonUrlPara("http://h/http/my?command=login", c));
		assertEquals("login", withQuery.getQueryParameter("command"));
		assertEquals("255", withQuery.getQueryParameter("cityId"));
	}

	@Test
	public void nullTextsBecomeEmpty() {
		assertEquals("", Helper.checkStringNull(null));
		// The literal text "null" counts as null too.
		assertEquals("", Helper.checkStringNull("null"));
		assertEquals("张", Helper.checkStringNull("张"));
	}

	@Test
	public void sellerFilterSendsOnlyTheConditionsSetAndSurvivesTheHistory() throws Exception {
		Bundle b = new Bundle();
		b.putString("subjectId", "12");
		b.putString("subjectName", "初中数学");
		b.putString("sellerSexId", "2");
		SellerFilterStruct f = new SellerFilterStruct();
		f.init(c, b);
		f.currPageIndex = 3;
		Uri u = Uri.parse(f.toUrlString());
		assertEquals("/http/sellerlist", u.getPath());
		assertEquals("12", u.getQueryParameter("subjectId"));
		// The filter sends sellerSexId under the name sexId, and page carries currPageIndex.
		assertEquals("2", u.getQueryParameter("sexId"));
		assertEquals("3", u.getQueryParameter("page"));
		// Conditions that were never set are left out of the URL.
		assertFalse(u.getQueryParameterNames().contains("universityId"));
		assertEquals("初中数学", f.getTitle());

		// The filter goes through a JSON round trip to prove it can be stored and restored.
		SellerFilterStruct back = JsonSerializationUtil.parseObject(JsonSerializationUtil.toJSON(f), SellerFilterStruct.class);
		assertEquals("初中数学", back.getTitle());
		assertEquals("12", Uri.parse(back.toUrlString()).getQueryParameter("subjectId"));
		// After the round trip the title and subject survive, but the page falls back to 1.
		assertEquals("1", Uri.parse(back.toUrlString()).getQueryParameter("page"));
	}

	@Test
	public void alipayAnswerIsPaidOnlyWith9000() {
		assertEquals("9000", new PayResult("resultStatus={9000};result={ok};memo={}").getResultStatus());
		assertEquals("6001", new PayResult("resultStatus={6001};result={};memo={用户中途取消}").getResultStatus());
		// A null answer gives an empty status, not null.
		assertTrue(new PayResult(null).getResultStatus().isEmpty());
	}
}
