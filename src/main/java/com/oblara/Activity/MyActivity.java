/*
 * Builds the "My" screen: a pull-to-refresh list of personal menu entries whose content depends on
 * login state and user type. On creation it reads the stored credentials, builds the master menu
 * list in mAllMenuList and calls login(), which either sends an auto-login request or falls back
 * to visitor mode. A successful response stores counts and the user type in the shared application
 * object, filters the master list into mMyMenuList and rebinds MyAdapter, which renders rows
 * straight from that shared list. Taps on gated items open LoginActivity for a result when the
 * user is not logged in, and onActivityResult then resumes the requested screen. Tapping the
 * avatar lets the user pick a gallery image or take a photo, which is shown and then uploaded.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;
import com.oblara.Activity.ActionSheet.ActionSheetListener;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.common.Share;
import com.oblara.common.UploadUtil;
import com.oblara.widget.SwitchView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends FragmentActivityBase implements
		OnClickListener, ActionSheetListener {
	private String TAG = "MyActivity";
	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	/**
	 * True while the visitor menu is shown. The adapter then uses original titles and hides every
	 * badge.
	 */
	private boolean mShowSampleMenu = false;
	/**
	 * Stays true until the first successful login response. A network failure while it is still
	 * true switches the screen to visitor mode so the login and register buttons appear.
	 */
	private boolean init = true;
	MyAdapter mAdapter = null;
	private boolean mReceivePush = true;
	private Thread mThread;
	/**
	 * Filled from the login response and read by the adapter to add a status subtitle to the
	 * resume row.
	 */
	String resumeCompletedId = "";
	String resumeCompletedStatusName = "";
	private TextView mTextViewRole = null;
	private ViewGroup mRoleWrapper = null;
	private SwitchView switchViewPush;

	private BadgeView mMessageBadge = null;
	// 所有菜单项
	List<MyMenuItem> mAllMenuList = new ArrayList<MyMenuItem>();
	// 当前将要显示的菜单项
	List<MyMenuItem> mMyMenuList = new ArrayList<MyMenuItem>();
	private TextView register;
	private TextView logout;
	private TextView refresh;
	private TextView login;
	private ImageView mPhoto;
	private BadgeView mThumbnailBadge;
	private String username;
	private String password;
	private String sessionKey;
	/**
	 * Dismissed, when non-null, by the auto-login callbacks once a response or failure arrives.
	 */
	public ProgressView m_pPregressView;
	private int userId;
	/**
	 * Request codes passed to startActivityForResult and routed back through onActivityResult.
	 */
	protected static final int REQUEST_CODE_LOGIN = 1;
	protected static final int REQUEST_CODE_REGISTER = 2;
	protected static final int REQUEST_CODE_TAKE_PHOTO = 3;
	protected static final int REQUEST_CODE_FROM_GALLARY = 4;
	/**
	 * Item id of the options-menu logout entry, added only while logged in.
	 */
	protected static final int MENU_LOGOUT = 1;
	private MyApplication app;

	// 拍照文件
	private String mFilePath;

	// 是否已弹出的过登录提示
	private boolean mCanShowLoginTip = false;

	/**
	 * The views are looked up and the listeners, menu and adapter are set up before login() runs,
	 * because both the request callbacks and visitor mode use them. enterInitMode hides every auth
	 * button until the first result decides which mode applies.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my);
		app = MyApplication.getInstance();
		showLoding();

		mRoleWrapper = (ViewGroup) findViewById(R.id.roleWrapper);
		mTextViewRole = ((TextView) findViewById(R.id.role));
		logout = (TextView) findViewById(R.id.logout);
		refresh = (TextView) findViewById(R.id.refresh);
		register = (TextView) findViewById(R.id.register);
		login = (TextView) findViewById(R.id.login);
		refresh.setOnClickListener(this);
		register.setOnClickListener(this);
		login.setOnClickListener(this);
		logout.setOnClickListener(this);

		assingAuthInfo();

		initPullToRefresh();
		initMenu();
		initPhoto();
		initMessageIcon();
		enterInitMode();
		mCanShowLoginTip = false;
		login();
	}

	/**
	 * The unread flag lives in the application object and can change on other screens, so it is
	 * rechecked each time this screen returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showMessageBadge();
	}

	/**
	 * Values are trimmed so that whitespace-only stored entries count as empty in login().
	 */
	private void assingAuthInfo() {
		username = Share.getStringByKey(getApplicationContext(), "username");
		password = Share.getStringByKey(getApplicationContext(), "password");
		sessionKey = Share.getStringByKey(getApplicationContext(), "sessionkey");
		username = username.trim();
		password = password.trim();
		sessionKey = sessionKey.trim();
	}

	/**
	 * 显示消息提示图标
	 */
	private void showMessageBadge() {
		MyApplication app = MyApplication.getInstance();
		TextView messageIcon = (TextView) findViewById(R.id.messagebadgetarget);
		if (app.hasUnreadMessage()) {
			messageIcon.setVisibility(View.VISIBLE);
		} else {
			messageIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Called with the role description from the login response. Visitor mode hides both views
	 * again.
	 */
	public void setRole(String role) {
		mRoleWrapper.setVisibility(View.VISIBLE);
		mTextViewRole.setVisibility(View.VISIBLE);
		mTextViewRole.setText(role);
	}

	/**
	 * 初始化下拉刷新
	 */
	private void initPullToRefresh() {
		// Only PULL_FROM_START is enabled, so in practice only the pull-down callback fires. Both
		// callbacks re-run login(), which ends the refresh from its callbacks or through mHandler.
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.menulist);

		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
		mActualListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						login();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						login();
					}
				});

		mPullRefreshListView
				.setOnPullEventListener(new OnPullEventListener<ListView>() {

					@Override
					public void onPullEvent(
							PullToRefreshBase<ListView> refreshView, State state,
							Mode direction) {
						// Here we can use state and direction to set the label

						if (state == State.PULL_TO_REFRESH) {
							mPullRefreshListView
									.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											getReadbleLastUpdatedTime());
						}

						if (Mode.PULL_FROM_END == direction) {
							String tip = getResources().getString(
									R.string.pulluptorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);

						} else if (Mode.PULL_FROM_START == direction) {
							String tip = getResources().getString(
									R.string.pulldowntorefresh);
							mPullRefreshListView.getLoadingLayoutProxy()
									.setPullLabel(tip);

						}
					}
				});
	}

	/**
	 * 城市切换通知
	 */
	@Override
	protected void onCityChanged() {
		// A visitor's menu does not depend on the city, so only a logged-in user re-requests the
		// login data.
		Log.v(TAG, "city changed detected");
		if (app.isLogin()) {
			login();
		}
	}

	/**
	 * 刷新"我的"界面
	 */
	@Override
	protected void RefreshMy() {
		if (app.isLogin()) {
			login();
		}
	}

	/**
	 * After a successful login, the menu id sent by needLogin comes back in the extras. The item
	 * is opened only if it is visible for the user type now stored in the application object.
	 * Cancelled results fall through without any action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			switch (resultCode) {
			case RESULT_OK:
				mShowSampleMenu = false;
				int menuId = data.getExtras().getInt("menuId");
				if (canClickMenuItem(menuId)) {
					jumpOther(menuId);
				}
				break;
			}
			break;
		case REQUEST_CODE_REGISTER:
			break;
		// Camera and gallery results share one path, and onGetPhoto separates them by request
		// code.
		case REQUEST_CODE_TAKE_PHOTO:
		case REQUEST_CODE_FROM_GALLARY:
			switch (resultCode) {
			case RESULT_OK:
				onGetPhoto(requestCode, resultCode, data);
				break;
			}

			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Maps a menu id to its target screen once the login has succeeded, so it has no login checks.
	 * An id that matches no branch starts nothing.
	 */
	private void jumpOther(int menuId) {
		if (menuId == Define.MyMenuIndex.MyOrderList.getCode()) {
			Intent intent = new Intent(this, BuyerHistory.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.FavoriteSellerList.getCode()) {
			Intent intent = new Intent(this, FavoriteListActivity.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.BindThirdParty.getCode()) {
			Intent intent = new Intent(this, BindThirdParty.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.Message.getCode()) {
			Intent intent = new Intent(this, MessageListActivity.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.AppointmentListToSeller
				.getCode()) {
			Intent intent = new Intent(this, AppointmentListToSellerActivity.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.ToBePaidList.getCode()) {
			Intent intent = new Intent(this, MyPayActivity.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.TryList.getCode()) {
			Intent intent = new Intent(this, MyTeachingActivity.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.ServiceShow.getCode()) {
			Intent intent = new Intent(this, MyShowListActivity.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.DownloadMarketing.getCode()) {
			Intent intent = new Intent(this, MarketingActivity.class);
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.OtherFeature.getCode()) {
			// 其他应用
			Intent intent = new Intent(this, WebWrapperActivity.class);
			intent.putExtra("mUrl", Helper.getMyUrl(this));
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.Voucher.getCode()) {
			Intent intent = new Intent(this, WebWrapperActivity.class);
			intent.putExtra("mUrl", Helper.getVoucherUrl(this));
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.Push.getCode()) {
			Intent intent = new Intent(this, WebWrapperActivity.class);
			intent.putExtra("mUrl", Helper.getPushUrl(this));
			startActivity(intent);
		} else if (menuId == Define.MyMenuIndex.Discovery.getCode()) {
			Intent intent = new Intent(this, WebWrapperActivity.class);
			intent.putExtra("mUrl", Helper.getDiscoveryUrl(this));
			startActivity(intent);
		}

	}

	/**
	 * The menu id travels to LoginActivity in the bundle and is expected back in the result
	 * extras, so the flow can resume on the tapped item.
	 */
	private void needLogin(int menuId) {
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("menuId", menuId);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	/**
	 * Returns true when the id belongs to a master-list item visible to the current user type. The
	 * user type comes from the application object as a string and is parsed as an integer.
	 * Example: for user type 3, an item of type 2 gives 2&3=2, so it is allowed. An item of type 4
	 * gives 4&3=0, so it is rejected. Items of type 0 are always allowed.
	 */
	private boolean canClickMenuItem(int menuId) {
		boolean ret = false;
		int userTypeId = Integer.valueOf(app.getUserTypeId());
		for (int i = 0; i < mAllMenuList.size(); i++) {
			MyMenuItem item = mAllMenuList.get(i);
			// type为0的菜单项对所有用户可见
			if (((item.type & userTypeId) > 0 || item.type == 0)
					&& item.id == menuId) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * The master list is built before the adapter is created, and the adapter is bound only later
	 * by showSampleMenu or showMyMenu.
	 */
	private void initMenu() {

		buildAllMenu();
		mAdapter = new MyAdapter(this);
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 列表头部占用了第一个位置
				int menuId = mMyMenuList.get(arg2 - 1).id;

				// The gate uses the persisted "logined" flag, read fresh on each tap, not
				// app.isLogin().
				boolean logined = Share.getBooleanByKey(
						getApplicationContext(), "logined");
				// 免费使用券
				if (menuId == Define.MyMenuIndex.Voucher.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								WebWrapperActivity.class);
						intent.putExtra("mUrl", Helper.getVoucherUrl(MyActivity.this));
						startActivity(intent);
					}
					return;
				}
				// 参与中抢单列表
				else if (menuId == Define.MyMenuIndex.MyOrderList.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								BuyerHistory.class);
						startActivity(intent);
					}
					return;
				}
				// 关注列表
				else if (menuId == Define.MyMenuIndex.FavoriteSellerList
						.getCode()) {
					Intent intent = new Intent(MyActivity.this,
							FavoriteListActivity.class);
					startActivity(intent);
					return;
				}
				// 绑定第三方账号
				else if (menuId == Define.MyMenuIndex.BindThirdParty.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								BindThirdParty.class);
						startActivity(intent);
					}
					return;
				}
				// 发给卖家的约会列表
				else if (menuId == Define.MyMenuIndex.AppointmentListToSeller
						.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								AppointmentListToSellerActivity.class);
						startActivity(intent);
					}
					return;
				}
				// 消息
				else if (menuId == Define.MyMenuIndex.Message.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								MessageListActivity.class);
						startActivity(intent);
					}
					return;
				}
				// 待付款订单
				else if (menuId == Define.MyMenuIndex.ToBePaidList.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								MyPayActivity.class);
						startActivity(intent);
					}
					return;
				}
				// 待支付服务展示
				else if (menuId == Define.MyMenuIndex.TryList
						.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								MyTeachingActivity.class);
						startActivity(intent);
					}
					return;
				}
				// 服务展示
				else if (menuId == Define.MyMenuIndex.ServiceShow.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								MyShowListActivity.class);
						startActivity(intent);
					}
					return;
				}
				// 刷新简历
				else if (menuId == Define.MyMenuIndex.ModifyResume.getCode()) {
					Intent intent = new Intent(MyActivity.this,
							WebWrapperActivity.class);
					intent.putExtra("mUrl", Helper.getModifyResumeUrl(MyActivity.this));
					startActivity(intent);
					return;
				}
				// 推送设置
				else if (menuId == Define.MyMenuIndex.Push.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								WebWrapperActivity.class);
						intent.putExtra("mUrl", Helper.getPushUrl(MyActivity.this));
						startActivity(intent);
					}
					return;
				}
				// 我要上头条
				else if (menuId == Define.MyMenuIndex.Discovery.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								WebWrapperActivity.class);
						intent.putExtra("mUrl", Helper.getDiscoveryUrl(MyActivity.this));
						startActivity(intent);
					}
					return;
				}
				// 下载营销
				else if (menuId == Define.MyMenuIndex.DownloadMarketing
						.getCode()) {
					if (!logined) {
						needLogin(menuId);
					} else {
						Intent intent = new Intent(MyActivity.this,
								MarketingActivity.class);
						startActivity(intent);
					}
					return;
				}
				// 其他应用
				else if (menuId == Define.MyMenuIndex.OtherFeature.getCode()) {
					// 其他应用
					Intent intent = new Intent(MyActivity.this,
							WebWrapperActivity.class);
					intent.putExtra("mUrl", Helper.getMyUrl(MyActivity.this));
					startActivity(intent);
					return;
				} else {
					return;
				}

			}
		});
	}

	private boolean canShowLoginTip() {
		return mCanShowLoginTip;
	}

	/**
	 * Credentials are re-read on each call, so changes saved by the login screen are picked up.
	 * Auto-login runs when both username and password are stored, or when a session key alone is
	 * stored. Otherwise the screen enters visitor mode and ends any pull-refresh in progress.
	 */
	private void login() {
		assingAuthInfo();
		if ((!username.equals("") && !password.equals(""))
				|| (!sessionKey.equals(""))) {
			autoLogin();
		} else {
			// Ends the pull-refresh through mHandler, so onRefreshComplete runs after the current
			// refresh callback has returned rather than inside it.
			refreshCompleteByThread();
			enterVistorMode();
			if (canShowLoginTip()) {
				mCanShowLoginTip = true;
				super.showTipDialog(MyActivity.this, getResources().getString(
						R.string.pleaselogin));
			} else {
				mCanShowLoginTip = true;
			}
		}
	}

	/**
	 * The worker thread only posts message 0 to mHandler. The UI call itself runs on the thread
	 * that owns the handler.
	 */
	private void refreshCompleteByThread() {
		// 启动进程
		RefreshCompleteTask myThread = new RefreshCompleteTask();
		mThread = new Thread(myThread);
		mThread.start();
	}

	/**
	 * 重试
	 */
	@Override
	protected void retry() {
		autoLogin();
	}

	/**
	 * Sends the login command as a GET request. The base class adds the host, the common URL
	 * parameters, the language and the auth parameters. Success ends the refresh, reveals the body
	 * and hands the text to isSuccess. Failure ends the refresh and shows a network error, and it
	 * changes the mode only while init is still true, so a failed refresh keeps a logged-in screen
	 * as it was.
	 */
	private void autoLogin() {
		String url = "%s/http/my?command=login";
		url = String.format(url, getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);

		params.put("GetAllMediumType", 1);

		/**
		 * Make RESTful webservice call using AsyncHttpClient object
		 */
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// Decoded with the platform default charset before JSON parsing.
				String text = new String(response);
				mPullRefreshListView.onRefreshComplete();
				findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();
				}
				hideIndicator();
				isSuccess(text);
				// Cleared only after isSuccess has run, so later failures leave the current mode
				// unchanged.
				init = false;
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				mPullRefreshListView.onRefreshComplete();
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();
				}

				// 第一次打开时用户没登录，改变登录、注册按钮状态
				if (init) {
					enterVistorMode();
				}
				showErrorTipDialog(R.string.error_network_problem);
			}

		});

	}

	// 初始模式
	private void enterInitMode() {
		// Initial state before any response arrives. Only the login or visitor path brings the
		// buttons back.
		refresh.setEnabled(false);
		refresh.setVisibility(View.GONE);
		register.setVisibility(View.GONE);
		login.setVisibility(View.GONE);
		logout.setVisibility(View.GONE);
	}

	/**
	 * Shows the avatar header only when flag is true, which isSuccess sets for sellers. An empty
	 * path puts up the default picture with a red upload-photo badge. A non-empty path loads the
	 * image with Picasso and hides any earlier badge. When flag is false the path is not read.
	 */
	private void showHeaderLayout(boolean flag, String thumbnailDownloadPath) {
		LinearLayout layoutHeader = (LinearLayout) findViewById(R.id.header);
		layoutHeader.setVisibility(flag ? View.VISIBLE : View.GONE);
		if (flag) {
			if (!thumbnailDownloadPath.equals("")) {
				Picasso.with(this).load(thumbnailDownloadPath).into(mPhoto);
				if (mThumbnailBadge != null) {
					mThumbnailBadge.hide();
				}
			} else {
				mPhoto.setImageResource(R.drawable.defaultpicture_male);
				mThumbnailBadge = new BadgeView(this, mPhoto);
				mThumbnailBadge.setBadgeBackgroundColor(Color.RED);
				mThumbnailBadge.setTextColor(Color.WHITE);
				mThumbnailBadge.setText(R.string.uploadphoto);
				mThumbnailBadge.setBadgePosition(2);
				mThumbnailBadge.show();
			}
		}

	}

	// login后
	private void enterLoginedMode() {
		// Re-enables refresh, which a refresh tap disables until a successful response arrives.
		refresh.setEnabled(true);
		refresh.setVisibility(View.VISIBLE);
		register.setVisibility(View.GONE);
		login.setVisibility(View.GONE);
		logout.setVisibility(View.VISIBLE);
	}

	// 未login，用户未登录或登录失败
	private void enterVistorMode() {
		setCustomTitle(R.string.my);
		findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);

		refresh.setVisibility(View.GONE);
		register.setVisibility(View.VISIBLE);
		login.setVisibility(View.VISIBLE);
		logout.setVisibility(View.GONE);
		mRoleWrapper.setVisibility(View.GONE);
		mTextViewRole.setVisibility(View.GONE);
		showSampleMenu();
		showHeaderLayout(false, "");
	}

	/**
	 * Passes 3 as the user type, so the menu keeps items whose type shares bit 1 or bit 2 with it,
	 * plus type-0 items. Items flagged excludeFromSampleMenu are left out. Example: the
	 * appointments item of type 4 gives 4&3=0 and is hidden, and the service-show item of type 2
	 * passes the mask but is excluded by its flag.
	 */
	private void showSampleMenu() {
		mShowSampleMenu = true;
		int both = 3;
		buildSomeMenu(both);
		mPullRefreshListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebinding the adapter after rebuilding mMyMenuList makes the list redraw from the new
	 * contents.
	 */
	private void showMyMenu(int userTypeId, boolean discovery) {
		mShowSampleMenu = false;
		buildMyMenu(userTypeId, discovery);
		mPullRefreshListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 处理登录结果，成功则显示个人菜单，失败则进入游客模式并给出错误提示
	 * 
	 * @param string
	 *            服务器返回结果
	 */
	public void isSuccess(String string) {
		try {
			JSONObject json = new JSONObject(string);
			String resultId = json.getString("resultId");
			if ("0".equals(resultId)) {
				// An empty userTypeId stays 0, so only type-0 items pass the menu filter.
				int userTypeId = 0;
				if (!"".equals(json.getString("userTypeId"))) {
					userTypeId = Integer.valueOf(json.getString("userTypeId"));
				}

				boolean discovery = false;
				// Only a "1" value, in any letter case, adds the Discovery item to the menu.
				if ("1".equalsIgnoreCase(json.getString("recommend"))) {
					discovery = true;
				}
				// 当前角色
				String role = json.getString("userTypeDesc");
				setRole(role);
				userId = json.getInt("id");
				username = json.getString("userName");
				String unpaidCount = json.getString("unpaidCount");
				String tryTeachingCount = json.getString("tryTeachingCount");
				String countOfNewAppointmentToSeller = json
						.getString("countOfNewAppointmentToSeller");
				String showCount = json.getString("showCount");

				String urlThumbnail = json.getString("urlThumbnail");
				urlThumbnail = Helper.checkStringNull(urlThumbnail);

				resumeCompletedId = json.getString("resumeCompleted");
				resumeCompletedStatusName = json
						.getString("resumeCompletedStatusName");

				mReceivePush = json.getString("allowPush").equals("1");

				app.setLogin(true);
				// The counts must reach the application object before showMyMenu, because
				// buildMyMenu reads them from there to build the titles and badges.
				app.setUnpaidCount(unpaidCount);
				app.setTryTeachingCount(tryTeachingCount);
				app.setShowCount(showCount);
				app.setCountOfNewAppointmentToSeller(countOfNewAppointmentToSeller);
				app.setUsername(username);
				app.setUserTypeId(String.valueOf(userTypeId));
				// 显示个人信息菜单
				showMyMenu(userTypeId, discovery);

				setCustomTitle(username);

				// 登录
				enterLoginedMode();

				// 上传头像框
				showHeaderLayout(app.isSeller(userTypeId), urlThumbnail);

				jumpSubActivityWhenFromPush();
			} else {
				// 清除登录信息
				Share.saveBooleanByKey(getApplicationContext(), "logined",
						false);
				Share.saveStringByKey(getApplicationContext(), "password", "");
				app.setLogin(false);
				enterVistorMode();
				super.showTipDialog(MyActivity.this, json.getString("resultDesc"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 判断是否通过push启动，如果是，则跳转到请求的界面
	private void jumpSubActivityWhenFromPush() {
		MyApplication app = MyApplication.getInstance();
		Bundle bundlePush = app.getBundle();

		if (null != bundlePush) {
			app.doLog("jump in myactivity according to push");
			boolean fromPush = bundlePush.getBoolean("fromPush");
			if (true == fromPush) {
				app.doLog("true == fromPush");
				int businessType = bundlePush.getInt("businessType", 0);
				if (Define.PushBusinessType.Appointment.getCode() == businessType) {
					Intent intent = new Intent(this,
							AppointmentListToSellerActivity.class);
					startActivity(intent);
					app.setBundle(null);
				}
			}
		}
	}

	/**
	 * With no extras at all the screen counts as opened from home. With extras that lack the
	 * "fromHome" key, getBoolean returns false.
	 */
	private Boolean ifFromHome() {
		Boolean ifFromHome = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ifFromHome = bundle.getBoolean("fromHome");
		} else {
			ifFromHome = true;
		}
		return ifFromHome;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with a repeat count of 0, is considered. When the screen was
		// opened from home, the exit prompt uses tag 1 and super is skipped, so the default back
		// handling does not start here.
		if (event.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
			Boolean ifFromHome = ifFromHome();
			if (ifFromHome) {
				int tag = 1;// 从首页进入时才提示退出
				super.showAlertDialog(MyActivity.this, (String) getResources()
						.getText(R.string.confirmexit), tag);
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register: {
			register();
			break;
		}

		// Disabled to stop repeated taps while a request is in flight. enterLoginedMode re-enables
		// it after a successful response.
		case R.id.refresh: {
			refresh.setEnabled(false);
			autoLogin();
			break;
		}
		case R.id.logout: {
			// Tag 0 marks the logout confirmation. onPositiveButtonClicked treats every tag other
			// than 1 and 2 as a logout.
			int tag = 0;
			super.showAlertDialog(MyActivity.this, (String) getResources()
					.getText(R.string.logout_confirm), tag);
			break;
		}

		case R.id.login: {
			// Menu id 0 goes to the login screen, and onActivityResult checks it against the menu
			// like any other id.
			needLogin(0);
			break;

		}

		default:
			break;
		}
		;

	}

	private void register() {
		Intent intent = new Intent(this, RegisterActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_REGISTER);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The menu is rebuilt each time it is shown, so the logout entry follows the current login
	 * state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (app.isLogin()) {
			menu.clear();
			menu.add(0, MENU_LOGOUT, 0, R.string.logout);
		} else {
			menu.clear();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_LOGOUT:
			int tag = 0;
			super.showAlertDialog(MyActivity.this, (String) getResources()
					.getText(R.string.logout_confirm), tag);
			break;
		default:
			break;
		}

		return (true);
	}

	/**
	 * Tag 1 is the exit prompt and is passed to the base class. Tag 2 does nothing on confirm. Any
	 * other tag, such as 0, logs out.
	 */
	@Override
	protected void onPositiveButtonClicked(int tag) {
		// 确定退出
		if (1 == tag) {
			super.onPositiveButtonClicked(tag);
		} else if (2 == tag) {
		}
		// 注销
		else {
			logout();
		}
	}

	/**
	 * For tag 2, a cancel toggles the switch back to the state it had before the user changed it.
	 */
	@Override
	protected void onNegativeButtonClicked(int tag) {
		// 取消退出
		if (1 == tag) {
		}
		// 恢复推送开关状态
		else if (2 == tag) {

			switchViewPush.setSwitchStatus(switchViewPush.getSwitchStatus() ? false
					: true);
		}
	}

	/**
	 * Delegates to the base class. onLogoutDone then switches the screen to visitor mode.
	 */
	private void logout() {
		super.setLogout(false);
	}

	/**
	 * 退出登录成功，切换到游客模式
	 */
	@Override
	protected void onLogoutDone() {
		enterVistorMode();
	}

	// 根据用户类型ID，重新构建将显示的菜单
	private void buildSomeMenu(int userTypeId) {
		mMyMenuList.clear();
		for (int i = 0; i < mAllMenuList.size(); i++) {
			MyMenuItem item = mAllMenuList.get(i);
			if (((item.type & userTypeId) > 0 || item.type == 0)
					&& !item.excludeFromSampleMenu) {
				mMyMenuList.add(item);
			}
		}
	}

	// 根据用户类型ID，重新构建将显示的菜单
	private void buildMyMenu(int userTypeId, boolean discovery) {
		mMyMenuList.clear();
		for (int i = 0; i < mAllMenuList.size(); i++) {
			MyMenuItem item = mAllMenuList.get(i);
			if ((item.type & userTypeId) > 0 || item.type == 0) {
				if (item.id == Define.MyMenuIndex.Discovery.getCode()) {
					if (discovery) {
						mMyMenuList.add(item);
					}
				} else {
					mMyMenuList.add(item);
				}
			}
		}

		// 动态更新菜单标题
		String lastTitle;
		for (int i = 0; i < mMyMenuList.size(); i++) {
			MyMenuItem item = mMyMenuList.get(i);
			// 待支付订单
			if (item.id == Define.MyMenuIndex.ToBePaidList.getCode()) {
				// The format uses orignalTitle, not title, so repeated rebuilds do not stack
				// counts. Example: a base title "Pay" with an unpaid count of "2" gives "Pay(2)"
				// and a count of 2. Integer.valueOf requires the count string to be numeric.
				lastTitle = "%s(%s)";
				String count = app.getUnpaidCount();
				lastTitle = String.format(lastTitle, item.orignalTitle, count);
				item.title = lastTitle;
				item.count = Integer.valueOf(count);
			}
			// 待支付服务展示
			else if (item.id == Define.MyMenuIndex.TryList.getCode()) {
				lastTitle = "%s(%s)";
				String count = app.getTryTeachingCount();
				lastTitle = String.format(lastTitle, item.orignalTitle, count);
				item.title = lastTitle;
				item.count = Integer.valueOf(count);
			}
			// 服务展示
			else if (item.id == Define.MyMenuIndex.ServiceShow.getCode()) {
				lastTitle = "%s(%s)";
				String count = app.getShowCount();
				lastTitle = String.format(lastTitle, item.orignalTitle, count);
				item.title = lastTitle;
				item.count = Integer.valueOf(count);
			}
			// 新的约会数量
			else if (item.id == Define.MyMenuIndex.AppointmentListToSeller
					.getCode()) {
				lastTitle = "%s(%s)";
				String count = app.getCountOfNewAppointmentToSeller();
				lastTitle = String.format(lastTitle, item.orignalTitle, count);
				item.title = lastTitle;
				item.count = Integer.valueOf(count);
			}
			// 简历完整性
			else if (item.id == Define.MyMenuIndex.ModifyResume.getCode()) {
			}

		}
	}

	// type为可见用户类型的位掩码，0表示对所有用户可见
	private void buildAllMenu() {
		// 待支付订单
		MyMenuItem item = new MyMenuItem();
		String title = (String) getResources().getText(R.string.tobepaid);
		item.id = Define.MyMenuIndex.ToBePaidList.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 2;
		item.group = "T1";
		item.iconResId = R.drawable.pay;
		mAllMenuList.add(item);

		// 待支付服务展示
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.totryteaching);
		item.id = Define.MyMenuIndex.TryList.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 2;
		item.group = "T1";
		item.iconResId = R.drawable.tryservice;
		mAllMenuList.add(item);

		// 发给卖家的约会
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.appointmentsellerlist);
		item.id = Define.MyMenuIndex.AppointmentListToSeller.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 4;
		item.group = "A1";
		item.iconResId = R.drawable.unprocessed;
		mAllMenuList.add(item);

		// 下载市场材料
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.marktingfeature);
		item.id = Define.MyMenuIndex.DownloadMarketing.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 292;
		item.group = "A2";
		item.iconResId = R.drawable.marketing;
		mAllMenuList.add(item);

		// 服务展示
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.serviceshow);
		item.id = Define.MyMenuIndex.ServiceShow.getCode();
		item.title = title;
		item.orignalTitle = title;
		// excludeFromSampleMenu keeps this item out of the visitor menu, and showBadge=false makes
		// its count appear in the row title instead of a badge.
		item.excludeFromSampleMenu = true;
		item.type = 2;
		item.group = "T2";
		item.showBadge = false;
		item.iconResId = R.drawable.show;
		mAllMenuList.add(item);

		// 修改简历
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.modifyresume);
		item.id = Define.MyMenuIndex.ModifyResume.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.excludeFromSampleMenu = true;
		item.type = 2;
		item.group = "T2";
		item.iconResId = R.drawable.modifyresume;
		mAllMenuList.add(item);

		// 参与中抢单列表
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.myorderlist);
		item.id = Define.MyMenuIndex.MyOrderList.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 1;
		item.group = "S1";
		item.iconResId = R.drawable.historyinlist;
		mAllMenuList.add(item);

		// 免费体验券
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.voucher);
		item.id = Define.MyMenuIndex.Voucher.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 3;
		item.group = "A2";
		item.iconResId = R.drawable.marketing;
		mAllMenuList.add(item);

		// 关注的卖家
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.favoritelist);
		item.id = Define.MyMenuIndex.FavoriteSellerList.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 0;
		item.group = "C1";
		item.iconResId = R.drawable.favoriteinlist;
		mAllMenuList.add(item);

		// 是否安装微信
		boolean weChatInstalled = super.isWXAppInstalled();
		if (weChatInstalled) {
			// 绑定第三方账号入门
			item = new MyMenuItem();
			title = (String) getResources().getText(
					R.string.bindaccountlikewechat);
			item.id = Define.MyMenuIndex.BindThirdParty.getCode();
			item.title = title;
			item.orignalTitle = title;
			item.type = 0;
			item.group = "C1";
			item.iconResId = R.drawable.bind;
			mAllMenuList.add(item);
		}

		// 我要上头条
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.Discovery);
		item.id = Define.MyMenuIndex.Discovery.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 0;
		item.group = "C1";
		item.iconResId = R.drawable.discovery;
		item.excludeFromSampleMenu = true;
		mAllMenuList.add(item);

		// 其他应用
		item = new MyMenuItem();
		title = (String) getResources().getText(R.string.MobileBackend);
		item.id = Define.MyMenuIndex.OtherFeature.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 0;
		item.group = "C1";
		item.iconResId = R.drawable.mobileweb;
		mAllMenuList.add(item);

		//推送设置
		item = new MyMenuItem();
		title = (String)getResources().getText(R.string.pushsetting);
		item.id = Define.MyMenuIndex.Push.getCode();
		item.title = title;
		item.orignalTitle = title;
		item.type = 0;
		item.group = "C1";
		item.iconResId = R.drawable.push;
		mAllMenuList.add(item);
	}

	/**
	 * 消息图标初始化
	 */
	protected void initMessageIcon() {
		// Opens the message list without any login check.
		TextView view = (TextView) findViewById(R.id.message);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyActivity.this,
						MessageListActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 头像图片初始化
	 */
	protected void initPhoto() {
		// A tap on the avatar opens the gallery-or-camera sheet.
		mPhoto = (ImageView) findViewById(R.id.photo);
		mPhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showActionSheet();
				setTheme(R.style.ActionSheetStyleiOS7);
			}
		});
	}

	/**
	 * 显示ActionSheet
	 */
	protected void showActionSheet() {
		String fromGallary = getResources().getString(R.string.fromgallary);
		String photo = getResources().getString(R.string.takephoto);
		String cancel = getResources().getString(R.string.cancel);
		// The order of the other buttons sets the indexes seen by onOtherButtonClick: 0 is the
		// gallery and 1 is the camera.
		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle(cancel)
				.setOtherButtonTitles(fromGallary, photo)
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		if (index == 0) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_CODE_FROM_GALLARY);
		} else if (1 == index) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String filePath = getFileName();
			mFilePath = filePath;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					filePath)));
			startActivityForResult(intent, this.REQUEST_CODE_TAKE_PHOTO);
		}
	}

	/**
	 * 获取拍照后的图片
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	protected void onGetPhoto(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO: {
			if (RESULT_OK == resultCode) {
				String path = mFilePath;
				Bitmap bitmap = super.getLoacalBitmap(path);
				mPhoto.setImageBitmap(bitmap);
				if (mThumbnailBadge != null) {
					mThumbnailBadge.hide();
				}
				uploadPhoto(path);
			}
			break;
		}
		case REQUEST_CODE_FROM_GALLARY: {
			switch (resultCode) {
			case RESULT_OK:
				// 获取到获得的照片路径
				if (null != data) {
					Uri mImageCaptureUri = data.getData();
					if (null != mImageCaptureUri) {
						Bitmap image;
						try {
							image = MediaStore.Images.Media.getBitmap(
									this.getContentResolver(),
									mImageCaptureUri);
							if (image != null) {
								mPhoto.setImageBitmap(image);
								if (mThumbnailBadge != null) {
									mThumbnailBadge.hide();
								}
							}
							String picturePath = UploadUtil.getPath(this,
									mImageCaptureUri);
							uploadPhoto(picturePath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap image = extras.getParcelable("data");
							if (image != null) {
								mPhoto.setImageBitmap(image);
							}
						}
					}

				}

				break;
			default:
				break;
			}

			break;
		}
		default:
			break;
		}
	}

	// 上传头像图片
	private void uploadPhoto(String path) {
		String url = "%s/http/my?command=%s";
		url = String.format(url, getHostIp(), "uploadphoto");
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);

		File file = new File(path);
		if (file.exists() && file.length() > 0) {
			try {
				params.put("Filedata", file);

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		super.showProgress(getResources().getString(R.string.submitting));

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (mPrpgressView != null) {
					mPrpgressView.dismiss();
				}
				String text = new String(response);
				try {
					JSONObject result = new JSONObject(text);
					String resultId = result.getString("resultId");
					if ("0".equals(resultId)) {
						// getJSONObject throws if "item" is missing, so the success tip is shown
						// only when the response carries that object.
						result.getJSONObject("item");
						showTip(result.getString("resultDesc"));
					} else {
						String resultDesc = result.getString("resultDesc");
						String tip = resultDesc;
						Toast toast = Toast.makeText(getApplicationContext(),
								tip, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {

				if (mPrpgressView != null) {
					mPrpgressView.dismiss();
				}
				showErrorTipDialog(R.string.error_network_problem);
			}
		});

	}

	// 头像图片上传成功后通知服务器（当前未被调用）
	private void onPhotoUploaded(int photoId) {
		// The photo id is formatted into the query string with %d, next to the photo command of
		// the useller endpoint.
		String url = "%s/http/useller?command=%s&photoId=%d";
		url = String.format(url, getHostIp(), "photo", photoId);
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		super.showProgress(getResources().getString(R.string.submitting));

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (mPrpgressView != null) {
					mPrpgressView.dismiss();
				}
				String text = new String(response);
				try {
					JSONObject result = new JSONObject(text);
					String resultId = result.getString("resultId");
					if ("0".equals(resultId)) {
						showTip(result.getString("resultDesc"));
					} else {
						String resultDesc = result.getString("resultDesc");
						String tip = resultDesc;
						Toast toast = Toast.makeText(getApplicationContext(),
								tip, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {

				if (m_pPregressView != null) {
					m_pPregressView.dismiss();
				}
				showErrorTipDialog(R.string.error_network_problem);
			}
		});

	}

	/**
	 * 我的菜单项
	 */
	public class MyMenuItem {
		/**
		 * Number shown as a badge, or appended to the title when showBadge is false, and only when
		 * greater than 0.
		 */
		public int count = 0;
		public int id;
		public String title;
		public String orignalTitle;
		/**
		 * Bit mask of the user types that can see the item, matched with a bitwise AND.
		 */
		public int type;
		/**
		 * Rows whose group differs from the previous row get a separator bar.
		 */
		public String group;
		public boolean excludeFromSampleMenu = false;
		public boolean showBadge = true;
		/**
		 * 0 keeps the icon set in the layout.
		 */
		public int iconResId = 0;
	}

	/**
	 * Reads mMyMenuList directly, so callers rebuild that list and then call notifyDataSetChanged
	 * or reset the adapter. getItem and getItemId both return the position itself.
	 */
	public class MyAdapter extends BaseAdapter {
		// 上下文
		private Context mContext;
		// 界面布局装载器
		private LayoutInflater mInflater;

		// 构造器
		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		// 获取菜单项的个数
		public int getCount() {
			return mMyMenuList.size();
		}

		// 获取菜单项的位置
		public Object getItem(int position) {
			return position;
		}

		// 获取菜单项ID
		public long getItemId(int position) {
			return position;
		}

		// 获取单元格视图
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so its badge and subtitle are built fresh and
			// nothing carries over from a previous row.
			ViewHolder holder;
			int menuId = mMyMenuList.get(position).id;
			if (Define.MyMenuIndex.ModifyResume.getCode() == menuId) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mymenulistitem_modifyresume, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.itemname = (TextView) convertView
						.findViewById(R.id.itemname);
				holder.subitemname = (TextView) convertView
						.findViewById(R.id.subitemname);
				holder.bar = (LinearLayout) convertView.findViewById(R.id.sepbar);
				View viewBarBottom = convertView.findViewById(R.id.sepbarBottom);
				if (null != viewBarBottom ) {
					holder.barBottom = (LinearLayout) viewBarBottom;
				} else {
					holder.barBottom = null;
				}
				
				convertView.setTag(holder);
				
				int iconResId = mMyMenuList.get(position).iconResId;
				if (iconResId != 0) {
					holder.icon.setImageResource(iconResId);
				}
				String title;
				if (mShowSampleMenu) {
					title = mMyMenuList.get(position).orignalTitle;
				} else {
					title = mMyMenuList.get(position).title;
				}
				holder.itemname.setText(title);
				// Any resumeCompleted value other than "1" adds the status name in parentheses as
				// the subtitle.
				if (!resumeCompletedId.equals("1")) {
					holder.subitemname.setText("(" + resumeCompletedStatusName
							+ ")");
				}
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mymenulistitem, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.itemname = (TextView) convertView
						.findViewById(R.id.itemname);
				holder.bar = (LinearLayout) convertView.findViewById(R.id.sepbar);
				View viewBarBottom = convertView.findViewById(R.id.sepbarBottom);
				if (null != viewBarBottom ) {
					holder.barBottom = (LinearLayout) viewBarBottom;
				} else {
					holder.barBottom = null;
				}
				// 构建badge
				holder.badgeTarget = (TextView) convertView
						.findViewById(R.id.badgetarget);
				holder.badge = new BadgeView(mContext, holder.badgeTarget);
				holder.badge.setBadgeBackgroundColor(Color.RED);
				holder.badge.setTextColor(Color.WHITE);
				convertView.setTag(holder);
				boolean showBadge = mMyMenuList.get(position).showBadge;
				int iconResId = mMyMenuList.get(position).iconResId;
				if (iconResId != 0) {
					holder.icon.setImageResource(iconResId);
				}

				String title;
				if (mShowSampleMenu) {
					title = mMyMenuList.get(position).orignalTitle;
				} else {
					title = mMyMenuList.get(position).title;
				}
				// 所有菜单都显示原始名称
				String originalTitle = mMyMenuList.get(position).orignalTitle;
				holder.itemname.setText(originalTitle);
				int count = mMyMenuList.get(position).count;
				// In sample mode badges stay hidden whatever the count, since the counts belong to
				// a previous login.
				if (mShowSampleMenu) {
					// Badge初始化
					holder.badge.hide();
				} else {
					if (count > 0) {
						if (showBadge) {
							holder.badge.setText(String.valueOf(count));
							holder.badge
									.setBadgePosition(1);
							holder.badge.show();
						} else {
							holder.itemname.setText(title);
							holder.badge.hide();
						}
					} else {
						// Badge初始化
						holder.badge.hide();
					}
				}
			}
			// Position 0 is compared with "", so the first row always gets a bar. Example: groups
			// T1, T1, A1 give bars at rows 0 and 2 only.
			String currGroupName = mMyMenuList.get(position).group;
			String preGroupName = "";
			if (position > 0) {
				preGroupName = mMyMenuList.get(position - 1).group;
			}
			if (!currGroupName.equalsIgnoreCase(preGroupName)) {
				holder.bar.setVisibility(View.VISIBLE);
			} else {
				holder.bar.setVisibility(View.GONE);
			}

			//最后一个菜单项，它下面有突出显示的槽
			if (null != holder.barBottom ) {
				if (position == mMyMenuList.size () - 1) {
					holder.barBottom.setVisibility(View.VISIBLE);
				} else {
					holder.barBottom.setVisibility(View.GONE);
				}
			}
			return convertView;

		}

	}

	/**
	 * Holds the views of one inflated row and is attached to it with setTag.
	 */
	public final class ViewHolder {
		public BadgeView badge;
		public ImageView icon;
		public TextView itemname;
		public TextView subitemname;
		public TextView badgeTarget;
		public LinearLayout bar;
		public LinearLayout barBottom;
		public SwitchView switchViewPush;
	}

	/**
	 * Runs on a worker thread and only posts message 0 to mHandler.
	 */
	public class RefreshCompleteTask implements Runnable {

		public void run() {
			mHandler.obtainMessage(0, "").sendToTarget();
		}
	}

	/**
	 * Created in a field initializer while the activity is being built, so it is bound to that
	 * thread's looper. Message 0 ends the pull-refresh animation, and any other message is
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				mPullRefreshListView.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};
}
