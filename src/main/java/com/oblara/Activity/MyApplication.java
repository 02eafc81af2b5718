/*
 * Process-wide application object that keeps shared session and screen state in plain fields
 * behind getters and setters. This state covers the login flag, user fields, unread-message and
 * red-dot flags, counters and a pending bundle, and activities exchange these values through
 * getInstance. onCreate publishes the instance and the application context for static access.
 * startLocate creates one location client on first use and turns each location fix into a
 * broadcast carrying the most recently requested action. No field access is synchronized.
 */
package com.oblara.Activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.oblara.common.Helper;
import com.tencent.open.utils.Global;

import java.util.Date;

public class MyApplication extends Application {
	/**
	 * Assigned only in onCreate, so getInstance returns null to any code that runs before the
	 * application object has been created.
	 */
	private static MyApplication instance;
	/**
	 * The application context is held statically for helpers that have no activity at hand; the
	 * same object is handed to Global.setContext.
	 */
	public static Context mContext;

	/**
	 * Public and also exposed through accessors, so it can be changed either way.
	 */
	public Bundle bundle = null;

	private int retryLocateCount = 0;
	public boolean running = false;

	private String shareResultDesc = "";
	private String weChatCode = "";
	private String sessionKey = "";
	/**
	 * The message list sets this to false when it opens.
	 */
	private boolean _hasUnreadMessage = false;
	private boolean tabSelected = false;
	private boolean isShowRedDot = true;
	private boolean pushBound = false;

	public boolean cityChanged = false;
	public Date lastTimeCityChanged = null;

	public boolean needRefreshMy = false;
	private String userTypeId;
	private String username;
	private String tryTeachingCount;
	private String unpaidCount;
	private String countOfNewAppointmentToSeller;
	private boolean isLogin;
	private HomeActivity home;
	private String WeChatOpenAppId = "YOUR_WECHAT_APP_ID";

	public int getThirdPartyAction() {
		return thirdPartyAction;
	}

	public void setThirdPartyAction(int thirdPartyAction) {
		this.thirdPartyAction = thirdPartyAction;
	}

	public String getShowCount() {
		return showCount;
	}

	public void setShowCount(String showCount) {
		this.showCount = showCount;
	}

	private int thirdPartyAction;
	private String showCount;

	protected String mLocationBroadcastName = "";
	public BDLocation mBDLocation;
	public LocationClient mLocationClient;

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public int getRetryLocateCount() {
		return retryLocateCount;
	}

	public void setRetryLocateCount(int retryLocateCount) {
		this.retryLocateCount = retryLocateCount;
	}

	public String getShareResultDesc() {
		return shareResultDesc;
	}

	public void setShareResultDesc(String shareResultDesc) {
		this.shareResultDesc = shareResultDesc;
	}

	public String getWeChatCode() {
		return weChatCode;
	}

	public void setWeChatCode(String weChatCode) {
		this.weChatCode = weChatCode;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean hasUnreadMessage() {
		return _hasUnreadMessage;
	}

	public void setHasUnreadMessage(boolean _hasUnreadMessage) {
		this._hasUnreadMessage = _hasUnreadMessage;
	}

	public boolean isTabSelected() {
		return tabSelected;
	}

	public boolean isShowRedDot() {
		return isShowRedDot;
	}

	public void setShowRedDot(boolean isShowRedDot) {
		this.isShowRedDot = isShowRedDot;
	}

	public void setTabSelected(boolean tabSelected) {
		this.tabSelected = tabSelected;
	}

	public boolean isPushBound() {
		return pushBound;
	}

	public void setPushBound(boolean pushBound) {
		this.pushBound = pushBound;
	}

	public boolean isCityChanged() {
		return cityChanged;
	}

	public void setCityChanged(boolean cityChanged) {
		this.cityChanged = cityChanged;
	}

	public Date getLastTimeCityChanged() {
		return lastTimeCityChanged;
	}

	public void setLastTimeCityChanged(Date lastTimeCityChanged) {
		this.lastTimeCityChanged = lastTimeCityChanged;
	}

	public boolean isNeedRefreshMy() {
		return needRefreshMy;
	}

	public void setNeedRefreshMy(boolean needRefreshMy) {
		this.needRefreshMy = needRefreshMy;
	}

	public String getUserTypeId() {
		return userTypeId;
	}

	public void setUserTypeId(String userTypeId) {
		this.userTypeId = userTypeId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTryTeachingCount() {
		return tryTeachingCount;
	}

	public void setTryTeachingCount(String tryTeachingCount) {
		this.tryTeachingCount = tryTeachingCount;
	}

	public String getUnpaidCount() {
		return unpaidCount;
	}

	public void setUnpaidCount(String unpaidCount) {
		this.unpaidCount = unpaidCount;
	}

	public String getCountOfNewAppointmentToSeller() {
		return countOfNewAppointmentToSeller;
	}

	public void setCountOfNewAppointmentToSeller(
			String countOfNewAppointmentToSeller) {
		this.countOfNewAppointmentToSeller = countOfNewAppointmentToSeller;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public HomeActivity getHome() {
		return home;
	}

	public void setHome(HomeActivity home) {
		this.home = home;
	}

	public String getWeChatOpenAppId() {
		return WeChatOpenAppId;
	}

	public void setWeChatOpenAppId(String weChatOpenAppId) {
		WeChatOpenAppId = weChatOpenAppId;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is stored before any activity starts, because activities such as the
		// message list call getInstance in their own onCreate.
		instance = this;
		mContext = getApplicationContext();
		Global.setContext(mContext);
	}

	/**
	 * Starts locating; once mBDLocation is set, broadcasts the given action.
	 */
	public void startLocate(String action) {
		// The action is kept in a field that the listener reads on each fix, so a later call with
		// another action redirects every following broadcast, including fixes from an earlier
		// request.
		mLocationBroadcastName = action;
		// The client and its listener are created only on the first call; later calls only start
		// it again, so the listener is registered once.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this);
			mLocationClient.registerLocationListener(new BDLocationListener() {
				public void onReceiveLocation(BDLocation location) {
					// The fix is stored before the broadcast goes out, so receivers can read
					// mBDLocation when it arrives.
					mBDLocation = location;
					sendBroadcast(new Intent(mLocationBroadcastName));
				}
			});
		}
		mLocationClient.start();
	}

	public void doLog(String msg) {
		Log.d("MyApplication", msg);
	}

	private boolean isSimulator() {
		// A device whose serial reads "unknown" counts as an emulator.
		boolean result = Build.SERIAL.equals("unknown");
		return result;
	}

	@Override
	public void onTerminate() {
		// Push is stopped before the framework teardown. Android calls onTerminate only in
		// emulated processes, not on production devices.
		Helper.stopPush(this);
		super.onTerminate();
	}

	public boolean isSeller(int thisManType) {
		// Tests the bit with value 2 in the type mask: 2, 3 and 6 are sellers, while 1 and 4 are
		// not.
		boolean result = (thisManType & 2) == 2;
		return result;
	}
}
