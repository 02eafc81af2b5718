/*
 * Hosts four main tabs (home, personal, order, more) in a ViewPager kept in step with a bottom
 * RadioGroup, and checks the server for a newer build. onCreate reads the last shown tab from
 * preferences and builds the views and fragments. It then starts the version request, whose
 * response flows through getServerVerCode and doUpdate into an upgrade dialog; that dialog starts
 * a download service once storage permission is held. Each onResume asks the server for a new
 * order count and may show a badge over the order tab, which OrderListRefreshEvent can hide. The
 * pager position, the radio selection and mCurrentShowFragmentIndex are shared state that the two
 * listeners keep equal.
 */
package com.oblara.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.Adapter.MainVpAdapter;
import com.oblara.Fragment.MainFragment;
import com.oblara.Fragment.MoreFragment;
import com.oblara.Fragment.OrderFragment;
import com.oblara.Fragment.PersonalFragment;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define;
import com.oblara.common.DownLoadAPKUtils;
import com.oblara.common.Helper;
import com.oblara.common.Share;
import com.oblara.event.OrderListRefreshEvent;
import com.oblara.util.PermissionUtils;
import com.oblara.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends FragmentActivityBase implements
		ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	private MainFragment mHomeFragment;
	private PersonalFragment mPersonalFragment;
	private OrderFragment mOrderFragment;
	private MoreFragment moreFragment;

	private ViewPager mVp_home;
	private RadioGroup mRg_main_tab;
	/**
	 * Tab index to open at start, read from the firstscreenid preference; 0 to 3 map to home,
	 * personal, order and more, and any other value leaves no tab checked.
	 */
	private int mItemCode;

	private MyApplication app;

	/**
	 * Order matters: list index equals the pager position used by the listeners, the badge math
	 * and the refresh event handling.
	 */
	private List<BaseFragment> mainFragments = new ArrayList<>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Above Gingerbread, replaces the main thread's StrictMode policy with one that permits
		// every operation, so blocking calls made there are not flagged.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		SharedPreferences sp = this.getSharedPreferences("SETTINGInfos",
				MODE_PRIVATE);

		// Defaults to 0 (home) on first run; onCheckedChanged writes it back each time a tab is
		// chosen.
		mItemCode = sp.getInt("firstscreenid", 0);

		app = MyApplication.getInstance();

		// initView must run first: initFragments uses the pager and radio group it finds, and
		// checking a radio button there fires onCheckedChanged, which moves the pager.
		initView();

		initFragments();

		GetContent();// 检查版本升级信息
		initUI();

	}

	/**
	 * Requests the server's version record with the device language as Accept-Language; a failed
	 * request is ignored, so no upgrade prompt appears.
	 */
	private void GetContent() {
		String versionUrl = Helper.appendCommonUrlPara(
				String.format("%s/http/version", super.getHostIp()), this);

		String language = Helper.getLanguageEnv();
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		client.addHeader("Accept-Language", language);
		client.get(versionUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String str = new String(responseBody);
				getServerVerCode(str);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

			}

		});
	}

	private int newVerCode = 0;
	private String newVerName = "";
	private String newVerSummary = "";
	private String url = "";

	/**
	 * Stores build, version, upgradeContent and fileUrl in the fields above, then calls doUpdate.
	 * If any key is missing or the body is not JSON, the exception is printed, fields parsed so
	 * far stay set and no dialog is shown. It returns true in every case.
	 */
	private boolean getServerVerCode(String json) {
		try {
			JSONObject objects = new JSONObject(json);
			newVerCode = objects.getInt("build");
			newVerName = objects.getString("version");
			newVerSummary = objects.getString("upgradeContent");

			url = objects.getString("fileUrl");
			doUpdate();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	private void doUpdate() {
		int vercode = Define.getVerCode(this);
		// Only a strictly higher server build prompts: server build 42 against local 41 shows the
		// dialog, while 41 against 41 does nothing.
		if (newVerCode > vercode) {
			String template = getResources().getString(
					R.string.newversionsumary);
			showAlertDialog(this,
					String.format(template, newVerName, newVerSummary));
		}
	}

	private CustomDialog mNewVersionHintDialog;

	/**
	 * Keeps the dialog in mNewVersionHintDialog so the permission callback can dismiss it after
	 * the download starts.
	 */
	protected void showAlertDialog(Context context, String msg) {

		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(msg);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// -- 判断当前网络状态--
						if (!checkNetworkState()) {
							Toast.makeText(HomeActivity.this, R.string.nonethint,
									Toast.LENGTH_SHORT).show();
						} else {
							// 检查权限
							if (!PermissionUtils.hasSelfPermission(HomeActivity.this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								PermissionUtils.requestPermission(HomeActivity.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										PermissionUtils.mHomeDownLoadApkRequestCode);
								return;
							}
							mNewVersionHintDialog.dismiss();

							Toast.makeText(HomeActivity.this, R.string.startdownload,
									Toast.LENGTH_SHORT).show();

							Intent updateintent = new Intent().setClass(
									HomeActivity.this, DownLoadAPKUtils.class);
							// The download service receives the fileUrl from the version response
							// as its path extra.
							updateintent.putExtra("path", url);

							startService(updateintent);

						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		mNewVersionHintDialog = builder.create();
		mNewVersionHintDialog.show();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Repeats the OK button's download steps when the request raised from the dialog is
		// granted. On denial, the toast depends on shouldShowRequestPermissionRationale, which
		// usually returns false once the user has blocked further prompts.
		if (requestCode == PermissionUtils.mHomeDownLoadApkRequestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mNewVersionHintDialog.dismiss();

				Toast.makeText(HomeActivity.this, R.string.startdownload,
						Toast.LENGTH_SHORT).show();

				Intent updateintent = new Intent().setClass(
						HomeActivity.this, DownLoadAPKUtils.class);
				updateintent.putExtra("path", url);

				startService(updateintent);
			}else {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.refuse_space_permission_tips), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}



	/**
	 * Builds the four fragments in pager order and attaches them through MainVpAdapter. It then
	 * checks the radio button for mItemCode, which selects the starting page through
	 * onCheckedChanged.
	 */
	private void initFragments() {
		mHomeFragment = new MainFragment();
		mPersonalFragment = new PersonalFragment();
		mOrderFragment = new OrderFragment();
		moreFragment = new MoreFragment();

		mainFragments.add(mHomeFragment);
		mainFragments.add(mPersonalFragment);
		mainFragments.add(mOrderFragment);
		mainFragments.add(moreFragment);

		mainVpAdapter = new MainVpAdapter(this.getSupportFragmentManager(),
				mainFragments);

		mVp_home.setAdapter(mainVpAdapter);
		if (mItemCode == 0) {
			mRg_main_tab.check(R.id.rb_main_home);
		} else if (mItemCode == 1) {
			mRg_main_tab.check(R.id.rb_main_personal);
		} else if (mItemCode == 2) {
			mRg_main_tab.check(R.id.rb_main_order);
		} else if (mItemCode == 3) {
			mRg_main_tab.check(R.id.rb_main_more);
		}
	}

	private MainVpAdapter mainVpAdapter;

	private void initView() {
		mVp_home = (ViewPager) findViewById(R.id.vp_home);
		mRg_main_tab = (RadioGroup) findViewById(R.id.rg_main_tab);

		mVp_home.setOnPageChangeListener(this);
		mRg_main_tab.setOnCheckedChangeListener(this);

		// The badge view and the scale-in animation are looked up once here; showBadgeView and
		// onCheckedChanged rely on them being set.
		mNewRecordBadge = findViewById(R.id.badge_view);
		mScaleInAnimation = AnimationUtils
				.loadAnimation(this, R.anim.scale_in);
	}

	/**
	 * Registers this activity with the application object, and starts push only when the stored
	 * logined flag is true.
	 */
	private void initUI() {
		app.setHome(this);

		boolean islogin = Share.getBooleanByKey(getApplicationContext(),
				"logined");

		if (islogin) {
			startPush();
		}

	}

	public void startPush() {
		Helper.startPush(HomeActivity.this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}


	@Override
	public void onPageSelected(int position) {
		// A swipe checks the matching radio button, which triggers onCheckedChanged; that sets the
		// pager to the same item and saves the tab, so swiping also updates firstscreenid.
		switch (position) {
		case 0:
			mRg_main_tab.check(R.id.rb_main_home);
			break;
		case 1:
			mRg_main_tab.check(R.id.rb_main_personal);
			break;
		case 2:
			mRg_main_tab.check(R.id.rb_main_order);
			break;
		case 3:
			mRg_main_tab.check(R.id.rb_main_more);
		default:
			break;
		}
		mCurrentShowFragmentIndex = position;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Maps each radio id to its pager position without smooth scrolling. It then saves that
		// index as firstscreenid, so the next launch opens this tab, and replays the scale-in
		// animation on the pager. An unknown id leaves the index unchanged but still saves and
		// animates.
		switch (checkedId) {
		case R.id.rb_main_home:
			mVp_home.setCurrentItem(0, false);
			mCurrentShowFragmentIndex = 0;
			break;
		case R.id.rb_main_personal:
			mVp_home.setCurrentItem(1, false);
			mCurrentShowFragmentIndex = 1;
			break;
		case R.id.rb_main_more:
			mVp_home.setCurrentItem(3, false);
			mCurrentShowFragmentIndex = 3;
			break;
		case R.id.rb_main_order:
			mVp_home.setCurrentItem(2, false);
			mCurrentShowFragmentIndex = 2;
			break;
		default:
			break;
		}

		SharedPreferences sp = this.getSharedPreferences("SETTINGInfos",
				MODE_PRIVATE);

		sp.edit().putInt("firstscreenid", mCurrentShowFragmentIndex).commit();

		mVp_home.startAnimation(mScaleInAnimation);


	}

	/**
	 * A first back press (repeat count 0) sends the task to the background instead of finishing
	 * this activity; held-key repeats and other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-queries the new order count on every return to the foreground, which also turns the
		// red dot flag back on.
		getNewRecordCount(Define.LoadType.Init);
	}

	private int mCurrentShowFragmentIndex = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the current tab under the key posstion, the same key onRestoreInstanceState
		// reads.
		outState.putInt("posstion", mCurrentShowFragmentIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restores the saved tab and moves the pager there without animation.
		mCurrentShowFragmentIndex = state.getInt("posstion");
		mVp_home.setCurrentItem(mCurrentShowFragmentIndex, false);
		super.onRestoreInstanceState(state);
	}

	/**
	 * Builds the newordercount query with orderby fixed at 3 and showonlymy at 1. minId comes from
	 * Helper.getMinOrderId, except when loading more, where it becomes 0. Init and pull-to-refresh
	 * reset currPageIndex to 1 and ask for page 1, while load-more asks for the current
	 * currPageIndex.
	 */
	private void getNewRecordCount(final Define.LoadType type) {
		// Setting the flag first lets a type 1 OrderListRefreshEvent that arrives before the
		// response clear it and keep the badge hidden.
		MyApplication.getInstance().setShowRedDot(true);
		String minOrderId = Helper.getMinOrderId(this);
		int page = 1;
		if (Define.LoadType.PULL_TO_LOADMORE == type) {
			minOrderId = "0";
		}
		int orderby = 3;
		boolean showOnlyMy = true;

		if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
			page = currPageIndex = 1;
		} else if (Define.LoadType.PULL_TO_LOADMORE == type) {
			page = currPageIndex;
		}
		String url = String
				.format("%s/http/orderlist?command=newordercount&orderby=%d&page=%d&minId=%s&showonlymy=%s",
						super.getHostIp(), orderby, page, minOrderId,
						showOnlyMy ? "1" : "0");
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(HomeActivity.this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String rawString = new String(responseBody);
				try {
					JSONObject jobj = new JSONObject(rawString);
					// newRecordCount is read as a string and parsed. A count above zero shows the
					// badge over index 2, the order tab, unless a hide event has cleared the flag
					// in the meantime.
					String countSTring = jobj.getString("newRecordCount");
					int count = Integer.parseInt(countSTring);
					if (MyApplication.getInstance().isShowRedDot() && count > 0) {
						showBadgeView(2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

			}

		});
	}

	/**
	 * 底部红点
	 */
	private View mNewRecordBadge;

	/**
	 * Centres the badge over a tab by splitting the screen width into eight equal slices, where
	 * tab i's centre is slice 2i+1. For index 2 on a 1080 px screen, (3*2-1)*(1080/8) = 5*135 =
	 * 675, plus UiUtils.d2p(this, 15). The bottom margin is UiUtils.d2p(this, 35).
	 */
	public void showBadgeView(int index) {
		mNewRecordBadge.setVisibility(View.VISIBLE);

		int leftMargin = ((index + 1) * 2 - 1)
				* (getResources().getDisplayMetrics().widthPixels / 8)
				+ UiUtils.d2p(this, 15);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNewRecordBadge
				.getLayoutParams();
		params.setMargins(leftMargin, 0, 0, UiUtils.d2p(this, 35));
		mNewRecordBadge.setLayoutParams(params);
	}

	public void hideBadgeView() {
		// INVISIBLE keeps the badge's layout space, so the tab bar layout does not shift.
		mNewRecordBadge.setVisibility(View.INVISIBLE);
	}

	private Animation mScaleInAnimation;

	/**
	 * 处理订单列表刷新事件：1 隐藏红点，2 刷新当前显示的页面
	 */
	public void onEventMainThread(OrderListRefreshEvent event) {
		// Clearing the app-wide flag on type 1 stops a pending count response from showing the
		// badge again. Type 2 marks only the fragment at mCurrentShowFragmentIndex as in front
		// before refreshing it, and other types are ignored.
		int type = event.getType();
		if (type == 1) {
			hideBadgeView();
			MyApplication.getInstance().setShowRedDot(false);
		} else if (type == 2) {

			for (int i = 0; i < mainFragments.size(); i++) {

				BaseFragment fragment = mainFragments.get(i);

				if (i == mCurrentShowFragmentIndex) {
					fragment.mIsFragmentFront = true;
				} else {
					fragment.mIsFragmentFront = false;
				}

			}

			mainFragments.get(mCurrentShowFragmentIndex)
					.onResumeAndUserVisibleHint();
		}
	}

	/**
	 * 我的页面在 PersonalFragment 里，把刷新交给它
	 */
	@Override
	protected void RefreshMy() {
		// Refreshes only when the personal fragment is attached; needRefreshMy is set before the
		// call so the fragment treats the refresh as required.
		if (mPersonalFragment.isAdded()) {
			MyApplication.getInstance().setNeedRefreshMy(true);
			mPersonalFragment.onResumeAndUserVisibleHint();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
