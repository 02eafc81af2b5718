/*
 * Runs the personal tab. On first display it reads the saved credentials, asks the server to log
 * in, and switches the screen between an initial, a visitor and a logged-in mode. A successful
 * reply fills MyApplication with the user type and pending counts. The visible menu is then
 * rebuilt from a master list, filtered by a user-type bit mask, and drawn by the inner adapter
 * with count badges and group separators. Tapping a row either opens a screen or goes through
 * LoginActivity first. Tapping the avatar offers the gallery or the camera, checks runtime
 * permissions and uploads the picture.
 */
package com.oblara.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;
import com.oblara.Activity.ActionSheet;
import com.oblara.Activity.AppointmentListToSellerActivity;
import com.oblara.Activity.BindThirdParty;
import com.oblara.Activity.BuyerHistory;
import com.oblara.Activity.FavoriteListActivity;
import com.oblara.Activity.LoginActivity;
import com.oblara.Activity.MessageListActivity;
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.MyLocationActivity;
import com.oblara.Activity.MyPayActivity;
import com.oblara.Activity.MyShowListActivity;
import com.oblara.Activity.MyTeachingActivity;
import com.oblara.Activity.PrepaidActivity;
import com.oblara.Activity.R;
import com.oblara.Activity.RegisterActivity;
import com.oblara.Activity.WebWrapperActivity;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.common.Share;
import com.oblara.common.UiCommon;
import com.oblara.common.UploadUtil;
import com.oblara.util.PermissionUtils;
import com.oblara.widget.SwitchView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the header buttons and as the ActionSheet listener for the
 * avatar picker. The base fragment supplies the root view, the host activity, the HTTP helpers and
 * the dialog hooks used throughout.
 */
public class PersonalFragment extends BaseFragment implements View.OnClickListener,
		ActionSheet.ActionSheetListener {

	/**
	 * Options-menu item id checked in onOptionsItemSelected. It has the same value as
	 * REQUEST_CODE_LOGIN, but the two are compared in unrelated places.
	 */
	protected static final int MENU_LOGOUT = 1;

	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, and the
	 * two photo codes share one branch that hands off to onGetPhoto.
	 */
	protected static final int REQUEST_CODE_LOGIN = 1;
	protected static final int REQUEST_CODE_REGISTER = 2;

	protected static final int REQUEST_CODE_TAKE_PHOTO = 3;
	protected static final int REQUEST_CODE_FROM_GALLARY = 4;

	private String TAG = "MyActivity";

	private String username;
	private String password;
	private String sessionKey;
	private MyApplication app;
	private TextView logout;
	private TextView refresh;
	private TextView register;
	private TextView login;
	private int userId;
	/**
	 * True while the visitor sample menu is shown. The adapter then draws bare titles without
	 * counts or badges.
	 */
	private boolean mShowSampleMenu = false;
	/**
	 * Starts true and is not cleared anywhere in this class, so autoLogin's failure callback
	 * always falls back to visitor mode.
	 */
	private boolean init = true;

	private ImageView mPhoto;
	/**
	 * Where the camera is asked to write its picture. doTakePhoto sets it before the launch and
	 * onGetPhoto reads it back.
	 */
	private String mFilePath;

	private Thread mThread;

	MyAdapter mAdapter = null;

	/**
	 * Created lazily the first time the header has no thumbnail, then reused. Only one badge is
	 * ever attached to mPhoto by this fragment.
	 */
	private BadgeView mThumbnailBadge;

	private boolean mReceivePush = true;

	private SwitchView switchViewPush;

	/**
	 * Resume status from the last successful login reply. The ModifyResume row shows the status
	 * name in brackets unless the id is "1".
	 */
	String resumeCompletedId = "";
	String resumeCompletedStatusName = "";

	private TextView mTextViewRole = null;
	private ViewGroup mRoleWrapper = null;

	private BadgeView mMessageBadge = null;

	/**
	 * Master list of every possible menu entry, built by buildAllMenu. The adapter never reads it
	 * directly.
	 */
	List<MyMenuItem> mAllMenuList = new ArrayList<MyMenuItem>();

	/**
	 * The rows actually drawn and clicked, rebuilt from mAllMenuList by buildSomeMenu or
	 * buildMyMenu. It holds the same objects as the master list, so titles and counts written
	 * through it persist there.
	 */
	List<MyMenuItem> mMyMenuList = new ArrayList<MyMenuItem>();

	/**
	 * Keeps the please-login tip from showing on the first visitor pass after initData. login()
	 * sets it to true, so later visitor passes do show the tip.
	 */
	private boolean mCanShowLoginTip = false;

	// process bar
	public ProgressView m_pPregressView;

	private PullToRefreshListView mPullRefreshListView;
	private ListView mActualListView;
	/**
	 * mActivityCreate and mIsInitData, with the base class visibility flag, gate initData. Its
	 * body runs only after onActivityCreated, and only while the tab is visible.
	 */
	private boolean mActivityCreate;
	private boolean mIsInitData;

	/**
	 * One menu entry. type is a user-type bit mask where 0 matches every user, and group decides
	 * the separator bars. title may carry a count suffix while orignalTitle keeps the bare text.
	 * count drives the red badge, and an iconResId of 0 leaves the row icon as the layout has it.
	 */
	public class MyMenuItem {
		public String title;
		public String orignalTitle;
		public int id;
		public int type;
		public String group;
		public int count = 0;
		public boolean excludeFromSampleMenu = false;
		public boolean showBadge = true;
		public int iconResId = 0;
	}

	// when click photo
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// FROM ALLARY
		if (index == 0) {
			// SD card Permission
			if (!PermissionUtils.hasSelfPermission(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				// The gallery needs storage access first. The answer arrives in
				// onRequestPermissionsResult under this request code, which opens the picker if
				// access is granted.
				PermissionUtils.requestPermissionByFragment(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtils.mChangePhotoStorgeRequestCode);
			} else {
				// Access is already granted, so any app able to return an image is opened. Its
				// answer comes back as REQUEST_CODE_FROM_GALLARY.
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_CODE_FROM_GALLARY);
			}
		} else if (1 == index) {
			// The camera path needs both storage permission, for the output file, and camera
			// permission. Missing either one asks for both at once.
			if (PermissionUtils.hasSelfPermission(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)&& PermissionUtils.hasSelfPermission(mActivity,Manifest.permission.CAMERA)) {
				doTakePhoto();
			} else {
				PermissionUtils.requestPermissionByFragment(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, PermissionUtils.mChangePhotoCarameRequestCode);
			}
		}
	}

	/**
	 * Continues the avatar flow after a permission prompt. The gallery case reads only the first
	 * result. The camera case needs both results granted, in the requested order: storage, then
	 * camera.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PermissionUtils.mChangePhotoStorgeRequestCode:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, REQUEST_CODE_FROM_GALLARY);
				} else {
					// The refuse message is used only when the system would show a rationale for
					// every permission checked here. If any check returns false, the other message
					// is shown instead.
					if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.READ_EXTERNAL_STORAGE)
							&& ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Toast.makeText(mActivity, getString(R.string.refuse_space_permission_tips), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mActivity, getString(R.string.space_permission_tips), Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case PermissionUtils.mChangePhotoCarameRequestCode:
				// The length check guards both indices. An empty result array, which the platform
				// delivers when the prompt is interrupted, falls into the denied branch.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					doTakePhoto();
				} else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.READ_EXTERNAL_STORAGE)
							&& ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)
							&& ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.CAMERA)) {
						Toast.makeText(mActivity, getString(R.string.refuse_space_carame_permission_tips), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mActivity, getString(R.string.space_carame_permission_tips), Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}


	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	@Override
	public View initView() {
		View v = mLayoutInflater.inflate(R.layout.my, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sets the flag that initData checks, then tries it. If the tab is not visible yet, this
		// call does nothing.
		mActivityCreate = true;
		initData();
	}

	@Override
	public void initData() {
		super.initData();
		// mIsInitData is set first and never cleared here, so views are bound and the first login
		// is sent at most once per fragment instance.
		if (mActivityCreate && mIsVisibleToUser && !mIsInitData) {
			mIsInitData = true;
			app =  MyApplication.getInstance();

			showLoding();

			// Personal Information
			mRoleWrapper = (ViewGroup) mRootView.findViewById(R.id.roleWrapper);
			mTextViewRole = (TextView) mRootView.findViewById(R.id.role);

			logout = (TextView) mRootView.findViewById(R.id.logout);
			refresh = (TextView) mRootView.findViewById(R.id.refresh);
			register = (TextView) mRootView.findViewById(R.id.register);
			login = (TextView) mRootView.findViewById(R.id.login);

			refresh.setOnClickListener(this);
			register.setOnClickListener(this);
			login.setOnClickListener(this);
			logout.setOnClickListener(this);

			// Loads the stored credentials before any mode is chosen. login() reads them again
			// anyway.
			assingAuthInfo();

			// Order matters here. The pull list must be found before initMenu attaches its row
			// click handler, and before enterVistorMode or showMyMenu set the adapter on it.
			initPullToRefresh();

			initMenu();

			initPhoto();
			initMessageIcon();

			// Hides every header button until the login outcome picks visitor or logged-in mode.
			enterInitMode();
			// Cleared so that a visitor pass from the login() just below stays silent. See
			// login().
			mCanShowLoginTip = false;
			login();

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the badge follows whatever MyApplication reports each time the
		// tab comes back.
		showMessageBadge();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reads the three stored credential strings and trims them, so whitespace-only values count as
	 * empty in login().
	 */
	private void assingAuthInfo() {
		username = Share.getStringByKey(mActivity, "username");
		password = Share.getStringByKey(mActivity, "password");
		sessionKey = Share.getStringByKey(mActivity, "sessionkey");
		username = username.trim();
		password = password.trim();
		sessionKey = sessionKey.trim();
	}

	private void showMessageBadge() {
		MyApplication app = MyApplication.getInstance();
		// we don't use badge library here, because when enter the message list,
		// all message will be
		// read as once, So we don't need to record unread message status.

		TextView target = (TextView) mRootView
				.findViewById(R.id.messagebadgetarget);
		if (app.hasUnreadMessage()) {
			target.setVisibility(View.VISIBLE);
		} else {
			target.setVisibility(View.GONE);
		}
	}

	public void setRole(String role) {
		// Shows the role row, which enterVistorMode hides again. isSuccess calls this with
		// userTypeDesc from the login reply.
		mRoleWrapper.setVisibility(View.VISIBLE);
		mTextViewRole.setVisibility(View.VISIBLE);
		mTextViewRole.setText(role);
	}

	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.menulist);
		// Only pulling down from the top is enabled. Both refresh callbacks repeat login(), and
		// the animation ends when the reply or refreshCompleteByThread calls onRefreshComplete.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mActualListView = mPullRefreshListView.getRefreshableView();

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Do work to refresh the list here.
						login();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Do work to refresh the list here.
						login();
					}
				});
		mPullRefreshListView
				.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
					// 这里修改下拉刷新时的文字
					@Override
					public void onPullEvent(PullToRefreshBase<ListView> refreshView,
							PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
						ILoadingLayout startLabels = mPullRefreshListView
								.getLoadingLayoutProxy();

						// The last-updated label is refreshed at the start of each pull, using the
						// base class formatter.
						if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
							startLabels.setLastUpdatedLabel(getReadbleLastUpdatedTime());// 最后更新时间
						}

						// The pull label text follows the pull direction. With PULL_FROM_START set
						// above, the pull-down text is the one normally shown.
						if (PullToRefreshBase.Mode.PULL_FROM_END == direction) {
							String label = getResources().getString(
									R.string.pulluptorefresh);
							startLabels.setPullLabel(label);// 刚下拉时，显示的提示
						} else if (PullToRefreshBase.Mode.PULL_FROM_START == direction) {
							String label = getResources().getString(
									R.string.pulldowntorefresh);
							startLabels.setPullLabel(label);// 刚下拉时，显示的提示
						}
					}
				});
	}

	@Override
	protected void onCityChanged() {
		Log.v(TAG, "city changed detected");
		// Visitors have nothing to reload. A logged-in user gets a new login request, and its
		// reply rebuilds the menu and the counts.
		if (MyApplication.getInstance().isLogin()) {
			login();
		}
	}

	// 刷新
	@Override
	protected void RefreshMy() {
		// app is assigned in initData, so this hook depends on initData having run first.
		if(app.isLogin()){
			login();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			// LoginActivity hands back the menuId it received from needLogin. The entry opens only
			// if canClickMenuItem accepts it for the new user type. A successful result must carry
			// data with extras.
			if (resultCode == Activity.RESULT_OK) {
				mShowSampleMenu = false;
				Bundle b = data.getExtras();
				int menuId = b.getInt("menuId");

				if (canClickMenuItem(menuId)) {
					jumpOther(menuId);
				}
			}
			break;

		case REQUEST_CODE_REGISTER:
			break;

		case REQUEST_CODE_FROM_GALLARY:
		case REQUEST_CODE_TAKE_PHOTO:
			// Cancelled picks stop here, so onGetPhoto only ever receives RESULT_OK from this
			// path.
			if (resultCode == Activity.RESULT_OK) {
				onGetPhoto(requestCode, resultCode, data);
			}
			break;

		default:
			// Any other request code goes to the base class.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * After-login counterpart of the row click handler: it maps a menu id to the screen it opens.
	 * Ids without a branch here, such as Voucher, Push, Discovery or ModifyResume, open nothing.
	 */
	private void jumpOther(int index) {
		if (index == Define.MyMenuIndex.MyOrderList.getCode()) {
			Intent intent = new Intent(mActivity, BuyerHistory.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.FavoriteSellerList.getCode()) {
			Intent intent = new Intent(mActivity, FavoriteListActivity.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.BindThirdParty.getCode()) {
			Intent intent = new Intent(mActivity, BindThirdParty.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.Message.getCode()) {
			Intent intent = new Intent(mActivity, MessageListActivity.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.AppointmentListToSeller.getCode()) {
			Intent intent = new Intent(mActivity,
					AppointmentListToSellerActivity.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.ToBePaidList.getCode()) {
			Intent intent = new Intent(mActivity, MyPayActivity.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.TryList.getCode()) {
			Intent intent = new Intent(mActivity, MyTeachingActivity.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.ServiceShow.getCode()) {
			Intent intent = new Intent(mActivity, MyShowListActivity.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.Location.getCode()) {
			Intent intent = new Intent(this.getActivity(),
					MyLocationActivity.class);
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.OtherFeature.getCode()) {
			Intent intent = new Intent(mActivity, WebWrapperActivity.class);
			intent.putExtra("mUrl", Helper.getMyUrl(mActivity));
			startActivity(intent);
		} else if (index == Define.MyMenuIndex.Prepaid.getCode()) {
			Intent intent = new Intent(this.getActivity(),
					PrepaidActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Starts LoginActivity with the tapped menu id in its extras. onActivityResult can then open
	 * that entry once the login succeeds.
	 */
	private void needLogin(int menuId) {
		Intent intent = new Intent(mActivity, LoginActivity.class);
		Bundle b = new Bundle();
		b.putInt("menuId", menuId);
		intent.putExtras(b);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	/**
	 * Scans the master list for the id, using the current user type from MyApplication and the
	 * same mask test as the menu builders. Example: an entry of type 2 with user type 3 gives 2 &
	 * 3 = 2, a match. With user type 1 it gives 2 & 1 = 0, no match.
	 */
	private boolean canClickMenuItem(int menuId) {
		boolean clickable = false;

		// isSuccess stores the type as text ("" + type). Integer.valueOf parses it back and throws
		// NumberFormatException if the text is not a whole number.
		int userTypeId = Integer.valueOf(app.getUserTypeId());
		for (int j = 0; j < mAllMenuList.size(); j++) {
			MyMenuItem m = mAllMenuList.get(j);
			// As in the menu builders, a type 0 entry always matches. A login started from the
			// login button with menuId 0 does not jump on to anything afterwards.
			if ((m.type == 0) || (m.type & userTypeId) > 0) {
				if (m.id == menuId) {
					clickable = true;
					break;
				}
			}
		}

		return clickable;
	}

	/**
	 * Builds the master list before anything reads it. Then it creates the single adapter that
	 * both menu builders reuse and installs the row click handler.
	 */
	private void initMenu() {
		buildAllMenu();

		mAdapter = new MyAdapter(mActivity);

		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position counts the pull list's leading header row, so row n of
						// mMyMenuList arrives here as n + 1.
						int menuId = mMyMenuList.get(position - 1).id;
						// The stored logined flag, not MyApplication.isLogin, decides whether a
						// row must go through LoginActivity first. isSuccess sets this flag to
						// false when a login is rejected.
						boolean logined = Share.getBooleanByKey(mActivity,
								"logined");

						// Most branches follow one pattern: with no stored login the id goes to
						// needLogin, otherwise the screen opens. FavoriteSellerList, ModifyResume
						// and OtherFeature open without that check.
						if (menuId == Define.MyMenuIndex.Voucher.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										WebWrapperActivity.class);
								intent.putExtra("mUrl",
										Helper.getVoucherUrl(mActivity));
								intent.putExtra("openInnerBrowser", true);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.MyOrderList
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										BuyerHistory.class);
								startActivity(intent);
							}
						} else if(menuId == Define.MyMenuIndex.FavoriteSellerList.getCode()){
							Intent intent =new Intent(mActivity,FavoriteListActivity.class);
							startActivity(intent);
						}else if (menuId == Define.MyMenuIndex.BindThirdParty
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										BindThirdParty.class);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.AppointmentListToSeller
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										AppointmentListToSellerActivity.class);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.Message
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										MessageListActivity.class);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.ToBePaidList
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										MyPayActivity.class);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.TryList
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										MyTeachingActivity.class);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.ServiceShow
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										MyShowListActivity.class);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.Location
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								// 设置地址
								Intent intent = new Intent(
										PersonalFragment.this.getActivity(),
										MyLocationActivity.class);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.ModifyResume
								.getCode()) {
							Intent intent = new Intent(mActivity,
									WebWrapperActivity.class);
							intent.putExtra("mUrl",
									Helper.getModifyResumeUrl(mActivity));
							intent.putExtra("openInnerBrowser", true);
							startActivity(intent);
						} else if (menuId == Define.MyMenuIndex.Push.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										WebWrapperActivity.class);
								intent.putExtra("mUrl",
										Helper.getPushUrl(mActivity));
								intent.putExtra("openInnerBrowser", true);
								startActivity(intent);
							}
						} else if (menuId == Define.MyMenuIndex.Discovery
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(mActivity,
										WebWrapperActivity.class);
								intent.putExtra("mUrl",
										Helper.getDiscoveryUrl(mActivity));
								intent.putExtra("openInnerBrowser", true);
								startActivity(intent);
							}
						}  else if (menuId == Define.MyMenuIndex.OtherFeature
								.getCode()) {
							Intent intent = new Intent(mActivity,
									WebWrapperActivity.class);
							intent.putExtra("mUrl", Helper.getMyUrl(mActivity));
							intent.putExtra("openInnerBrowser", false);
							startActivity(intent);
						} else if (menuId == Define.MyMenuIndex.Prepaid
								.getCode()) {
							if (!logined) {
								needLogin(menuId);
							} else {
								Intent intent = new Intent(
										PersonalFragment.this.getActivity(),
										PrepaidActivity.class);
								startActivity(intent);
							}
						}
					}
				});
	}

	// 是否显示登录小提示框
	private boolean canShowLoginTip() {
		return mCanShowLoginTip;
	}

	/**
	 * Chooses between a server login and visitor mode based on the stored credentials. A non-empty
	 * username and password pair, or a non-empty session key alone, is enough to call autoLogin.
	 */
	private void login() {
		assingAuthInfo();
		if ((!username.equals("") && !password.equals(""))
				|| !sessionKey.equals("")) {
			autoLogin();
		} else {
			// The visitor path sends no request, so the pull-to-refresh animation has to be ended
			// here.
			refreshCompleteByThread();
			enterVistorMode();
			// Trace: initData sets the flag to false, so the first visitor pass only turns it to
			// true and stays silent. Every later visitor pass, for example a pull-down with no
			// stored login, shows the please-login tip.
			if (canShowLoginTip()) {
				mCanShowLoginTip = true;
				super.showTipDialog(mActivity, getResources().getString(R.string.pleaselogin));
			} else {
				mCanShowLoginTip = true;
			}
		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment. Message 0 ends the
	 * pull-to-refresh animation on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// process incoming messages here
			switch (msg.what) {
			case 0:
				mPullRefreshListView.onRefreshComplete();
				break;
			}
		}
	};

	/**
	 * A short-lived thread only posts message 0. onRefreshComplete then runs later through
	 * mHandler, rather than inside the current pull callback.
	 */
	private void refreshCompleteByThread() {
		RefreshCompleteTask runable = new RefreshCompleteTask();
		mThread = new Thread(runable);
		mThread.start();
	}

	public class RefreshCompleteTask implements Runnable {
		@Override
		public void run() {
			// The empty-string obj is never read by handleMessage.
			Message m = mHandler.obtainMessage(0, "");
			m.sendToTarget();
		}
	}

	@Override
	protected void retry() {
		// Base-class retry hook. It sends the login request directly, skipping the credential
		// check in login().
		autoLogin();
	}

	/**
	 * Sends the login command as a GET. The URL is built from the host and the base class common
	 * parameters, plus the language setting, the auth parameters and GetAllMediumType=1. The reply
	 * text goes to isSuccess, which picks logged-in or visitor mode.
	 */
	private void autoLogin() {
		String url = String.format("%s/http/my?command=login", getHostIp());
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(getContext());
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		params.put("GetAllMediumType", 1);

		client.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// called before request is started
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				// Decoded with the platform default charset.
				String strResponse = new String(response);
				// The list is looked up again if the field is still null, so the reply can end the
				// refresh even if it lands before initPullToRefresh has run.
				if (mPullRefreshListView == null) {
					mPullRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.menulist);
				}
				mPullRefreshListView.onRefreshComplete();
				// bodyWrapper is shown for any server reply, success or rejection. enterVistorMode
				// shows it too.
				mRootView.findViewById(R.id.bodyWrapper).setVisibility(
						View.VISIBLE);
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();
				}
				hideIndicator();
				isSuccess(strResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				mPullRefreshListView.onRefreshComplete();
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();
				}

				// A network failure therefore leaves visitor mode on screen, not the initial mode
				// with every header button hidden.
				if (init) {
					enterVistorMode();
				}


				showErrorTipDialog(R.string.error_network_problem);

			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}
		});
	}

	/**
	 * 初始模式：隐藏所有按钮，刷新不可用
	 */
	private void enterInitMode() {
		// Disabling refresh as well as hiding it blocks taps until enterLoginedMode enables it
		// again.
		refresh.setEnabled(false);
		refresh.setVisibility(View.GONE);
		register.setVisibility(View.GONE);
		login.setVisibility(View.GONE);
		logout.setVisibility(View.GONE);
	}

	/**
	 * Shows the avatar header only when show is true. A non-empty thumbnailUrl is loaded by
	 * Picasso into mPhoto; an empty one shows the default picture with the upload badge.
	 * thumbnailUrl must not be null when show is true, which is why isSuccess passes it through
	 * Helper.checkStringNull first.
	 */
	private void showHeaderLayout(boolean show, String thumbnailUrl) {
		LinearLayout header = (LinearLayout) mRootView
				.findViewById(R.id.header);
		header.setVisibility((show) ? View.VISIBLE : View.GONE);
		if (show) {
			// AVATAR
			if (!thumbnailUrl.equals("")) {
				Picasso.with(mActivity).load(thumbnailUrl).into(mPhoto);
				if (mThumbnailBadge != null) {
					mThumbnailBadge.hide();
				}
			} else {
				// With no thumbnail, a red upload-photo badge is attached to the avatar once and
				// shown again on later runs.
				mPhoto.setImageResource(R.drawable.defaultpicture_male);// 头像
				if (mThumbnailBadge == null) {
					mThumbnailBadge = new BadgeView(mActivity, mPhoto);
				}
				mThumbnailBadge.setBadgeBackgroundColor(Color.RED);
				mThumbnailBadge.setTextColor(Color.WHITE);
				mThumbnailBadge.setText(R.string.uploadphoto);
				mThumbnailBadge.setBadgePosition(2);
				mThumbnailBadge.show();
			}
		}
	}

	/**
	 * 登录后模式：显示刷新和退出，隐藏注册和登录
	 */
	private void enterLoginedMode() {
		// Re-enables refresh, which onClick disabled while its request was in flight.
		refresh.setEnabled(true);
		refresh.setVisibility(View.VISIBLE);
		register.setVisibility(View.GONE);
		login.setVisibility(View.GONE);
		logout.setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes what a login set up: the title, buttons, role row, header and menu. It runs when no
	 * credentials are stored, after a rejected or failed login, and from onLogoutDone.
	 */
	private void enterVistorMode() {
		setCustomTitle(R.string.my);
		mRootView.findViewById(R.id.bodyWrapper).setVisibility(View.VISIBLE);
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
	 * Sample rows use mask 3, which matches types 0, 1 and 2 but not 4, and they drop entries
	 * flagged excludeFromSampleMenu. With the list from buildAllMenu this leaves ToBePaidList,
	 * TryList, MyOrderList, FavoriteSellerList, BindThirdParty when it exists, OtherFeature and
	 * Push.
	 */
	private void showSampleMenu() {
		mShowSampleMenu = true;
		buildSomeMenu(3);
		// The adapter is set again on each switch, so the list redraws from the rebuilt
		// mMyMenuList.
		mPullRefreshListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the sample flag before building, so the adapter shows counts and badges for the
	 * logged-in user.
	 */
	private void showMyMenu(int userType, boolean canShowDiscovery) {
		mShowSampleMenu = false;
		buildMyMenu(userType, canShowDiscovery);
		mPullRefreshListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Parses the login reply, where resultId "0" means success. On success the user fields go into
	 * MyApplication, the menu is rebuilt for the user type, and the header is shown. Any other
	 * resultId clears the stored login flag and password and shows the server's resultDesc. A JSON
	 * or number error is printed, and the steps after it are skipped.
	 */
	public void isSuccess(String result) {
		try {
			JSONObject jsonobj;
			jsonobj = new JSONObject(result);

			boolean isSuccess = "0".equals(jsonobj.getString("resultId"));

			if (isSuccess) {
				int type = 0;
				// An empty userTypeId gives type 0, which matches only entries of type 0 in the
				// menu builders.
				if (!"".equals(jsonobj.getString("userTypeId"))) {
					type = Integer.valueOf(jsonobj.getString("userTypeId"));
				}
				boolean canShowDiscovery = "1".equalsIgnoreCase(jsonobj.getString("recommend"));
				setRole(jsonobj.getString("userTypeDesc"));

				userId = jsonobj.getInt("id");
				username = jsonobj.getString("userName");
				String unpaidCount = jsonobj.getString("unpaidCount");
				String tryTeachingCount = jsonobj.getString("tryTeachingCount");
				String countOfNewAppointmentToSeller = jsonobj
						.getString("countOfNewAppointmentToSeller");
				String showCount = jsonobj.getString("showCount");
				String thumbnailUrl = jsonobj.getString("urlThumbnail");
				thumbnailUrl = Helper.checkStringNull(thumbnailUrl);
				resumeCompletedId = jsonobj.getString("resumeCompleted");
				resumeCompletedStatusName = jsonobj
						.getString("resumeCompletedStatusName");

				mReceivePush = jsonobj.getString("allowPush").equals("1");

				// MyApplication must hold the counts before showMyMenu, because buildMyMenu reads
				// them back from there.
				app.setLogin(true);
				app.setUnpaidCount(unpaidCount);
				app.setTryTeachingCount(tryTeachingCount);
				app.setShowCount(showCount);
				app.setCountOfNewAppointmentToSeller(countOfNewAppointmentToSeller);
				app.setUsername(username);
				// Stored as text; canClickMenuItem parses it again when a login result returns a
				// menu id.
				app.setUserTypeId("" + type);

				showMyMenu(type, canShowDiscovery);

				setCustomTitle(username);
				enterLoginedMode();
				// The avatar header is shown only for types that app.isSeller accepts. For every
				// other type it is hidden.
				showHeaderLayout(app.isSeller(type), thumbnailUrl);
				// Runs only on a successful login, so a pending push can open its screen only for
				// a logged-in user.
				jumpSubActivityWhenFromPush();
			} else {

				// The stored username stays. Only the logined flag and the password are reset, so
				// the next login() tries a stored session key, if one exists, instead of the pair.
				Share.saveBooleanByKey(mActivity, "logined", false);
				Share.saveStringByKey(mActivity, "password", "");

				app.setLogin(false);
				enterVistorMode();

				super.showTipDialog(mActivity, jsonobj.getString("resultDesc"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumes a bundle that a push left in MyApplication. When fromPush is true and businessType
	 * equals the Appointment code, it opens the seller appointment list and clears the bundle, so
	 * the next login does not open it again. Any other business type leaves the bundle in place.
	 */
	private void jumpSubActivityWhenFromPush() {
		// get Appointment detail
		MyApplication app = MyApplication.getInstance();
		Bundle b = app.getBundle();
		if (b != null) {
			boolean isFromPush = b.getBoolean("fromPush");
			if (true == isFromPush) {
				int businessType = b.getInt("businessType", 0);
				if (Define.PushBusinessType.Appointment.getCode() == businessType) {
					Intent intent = new Intent(mActivity,
							AppointmentListToSellerActivity.class);
					startActivity(intent);
					app.setBundle(null);
				}
			}
		}
	}

	/**
	 * Returns the fromHome extra from the host activity's intent, or false if that key is absent.
	 * It returns true when the intent carries no extras at all.
	 */
	private Boolean ifFromHome() {
		Boolean result = false;
		Bundle bundle = mActivity.getIntent().getExtras();

		if (bundle != null) {
			result = bundle.getBoolean("fromHome");
		} else {
			result = true;
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logout:
			// Asks for confirmation with dialog id 0, which onPositiveButtonClicked treats as a
			// logout.
			super.showAlertDialog(mActivity,
					(String) getResources().getText(R.string.logout_confirm),
					0);
			break;
		case R.id.refresh:
			// Stays disabled until the reply: enterLoginedMode enables it on success, and
			// enterVistorMode hides it otherwise.
			refresh.setEnabled(false);
			autoLogin();
			break;
		case R.id.register:
			register();
			break;
		case R.id.login:
			needLogin(0);
			break;
		default:
			break;
		}

	}

	/**
	 * Registration runs as a web page inside WebWrapperActivity, and no result is expected back.
	 */
	private void register() {
		Intent intent = new Intent(mActivity,WebWrapperActivity.class);
		intent.putExtra("mUrl",Helper.getRegisterUrl(mActivity));
		intent.putExtra("openInnerBrowser", true);
		startActivity(intent);
	}

	/**
	 * Opens the native registration screen. Its result returns as REQUEST_CODE_REGISTER, which
	 * onActivityResult accepts without doing anything.
	 */
	private void register0() {
		Intent intent = new Intent(mActivity,RegisterActivity.class);
		Bundle b = new Bundle();
		intent.putExtras(b);
		startActivityForResult(intent, REQUEST_CODE_REGISTER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Lets the base class handle the item first, then always returns true, so every item
		// counts as consumed here.
		super.onOptionsItemSelected(item);

		int itemId = item.getItemId();

		if (itemId == MENU_LOGOUT) {
			super.showAlertDialog(mActivity,
					(String) getResources().getText(R.string.logout_confirm),
					0);
		}
		return true;
	}

	@Override
	protected void onPositiveButtonClicked(int which) {
		// which is the dialog id given to showAlertDialog. Id 1 goes to the base class and id 2
		// does nothing. Every other id, including the 0 used by the logout dialogs, logs out.
		if (1 == which) {
			super.onPositiveButtonClicked(which);
		} else if (2 == which) {

		} else {
			logout();
		}
	}

	@Override
	protected void onNegativeButtonClicked(int which) {
		if (1 == which) {

		} else if (2 == which) {
			// Declining dialog 2 flips the push switch to the opposite of its current state.
			SwitchView switchView = this.switchViewPush;
			switchView.setSwitchStatus(!switchView.getSwitchStatus());
		}

	}

	private void logout() {
		// The base class carries out the logout. onLogoutDone, overridden below, switches this
		// screen to visitor mode.
		super.setLogout(false);

	}

	@Override
	protected void onLogoutDone() {
		enterVistorMode();
	}

	/**
	 * Holds the views of one menu row and is attached as the row's tag. badgeTarget anchors the
	 * count badge, and barBottom is null when the inflated layout has no bottom separator.
	 */
	public final class ViewHolder {
		public TextView badgeTarget;
		public SwitchView switchViewPush;
		public TextView itemname;
		public TextView subitemname;
		public ImageView icon;
		public LinearLayout bar;
		public LinearLayout barBottom;
		public BadgeView badge;
	}

	/**
	 * Draws mMyMenuList. getItem and getItemId both return the position, so the click handler
	 * resolves rows through mMyMenuList, not through the adapter.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mMyMenuList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row with a fresh holder instead of reusing convertView, so
			// no badge text or visibility can carry over from an earlier row.
			ViewHolder holder = null;

			int menuId = mMyMenuList.get(position).id;

			// ModifyResume has its own layout, with a second text view for the resume status and
			// no badge.
			if (Define.MyMenuIndex.ModifyResume.getCode() == menuId) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.mymenulistitem_modifyresume, null);
				holder.icon = (ImageView) convertView
						.findViewById(android.support.v4.R.id.icon);
				holder.itemname = (TextView) convertView
						.findViewById(R.id.itemname);
				holder.subitemname = (TextView) convertView
						.findViewById(R.id.subitemname);
				holder.bar = (LinearLayout) convertView
						.findViewById(R.id.sepbar);
				View barBottom = (View) convertView
						.findViewById(R.id.sepbarBottom);
				if (barBottom != null) {
					holder.barBottom = (LinearLayout) barBottom;
				} else {
					holder.barBottom = null;
				}
				convertView.setTag(holder);

				int iconResId = mMyMenuList.get(position).iconResId;
				if (iconResId != 0) {
					holder.icon.setImageResource(iconResId);
				}

				String title = (mShowSampleMenu) ? mMyMenuList.get(position).orignalTitle
						: mMyMenuList.get(position).title;
				holder.itemname.setText(title);
				// Any resumeCompletedId other than "1" adds the status name: a status name S is
				// shown as (S) next to the title.
				if (!resumeCompletedId.equals("1")) {
					holder.subitemname.setText("(" + resumeCompletedStatusName
							+ ")");
				}
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mymenulistitem, null);
				holder.icon = (ImageView) convertView
						.findViewById(android.support.v4.R.id.icon);
				holder.itemname = (TextView) convertView
						.findViewById(R.id.itemname);
				holder.bar = (LinearLayout) convertView
						.findViewById(R.id.sepbar);
				View barBottom = (View) convertView
						.findViewById(R.id.sepbarBottom);
				if (barBottom != null) {
					holder.barBottom = (LinearLayout) barBottom;
				} else {
					holder.barBottom = null;
				}
				holder.badgeTarget = (TextView) convertView.findViewById(R.id.badgetarget);
				// A new BadgeView wraps badgeTarget each time this row is built.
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

				String orignalTitle = mMyMenuList.get(position).orignalTitle;
				// The bare title is the default. The title with its count suffix replaces it only
				// when the row has a count but badges are off.
				holder.itemname.setText(orignalTitle);
				int count = mMyMenuList.get(position).count;
				if (!mShowSampleMenu) {
					// Example: a logged-in ToBePaidList row with count 2 and showBadge true shows
					// its bare title plus a red badge reading 2. With showBadge false it would
					// show a title such as T(2) and no badge. Count 0 hides the badge.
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
						holder.badge.hide();
					}
				} else {
					holder.badge.hide();
				}
			}

			// A separator bar opens each new group. Row 0 is compared with "", so it always gets a
			// bar. For the groups T1, T1, T1, A1, bars appear on rows 0 and 3.
			String currentGroup = mMyMenuList.get(position).group;
			String previousGroup = (position > 0) ? mMyMenuList
					.get(position - 1).group : "";
			if (!currentGroup.equalsIgnoreCase(previousGroup)) {
				holder.bar.setVisibility(View.VISIBLE);
			} else {
				holder.bar.setVisibility(View.GONE);
			}

			if (holder.barBottom != null) {
				// The bottom separator appears only on the last row, and only where the layout has
				// one.
				if (position == mMyMenuList.size() - 1) {
					holder.barBottom.setVisibility(View.VISIBLE);
				} else {
					holder.barBottom.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Rebuilds mMyMenuList in master-list order. It keeps the entries whose type is 0 or shares a
	 * bit with userType, skipping those flagged excludeFromSampleMenu.
	 */
	private void buildSomeMenu(int userType) {
		mMyMenuList.clear();
		for (int i = 0; i < mAllMenuList.size(); i++) {
			MyMenuItem m = mAllMenuList.get(i);
			if ((m.type == 0) || (m.type & userType) > 0) {
				if (!m.excludeFromSampleMenu) {
					mMyMenuList.add(m);
				}
			}
		}
	}

	/**
	 * Applies the same mask filter without the sample exclusions, keeping Discovery only when the
	 * server allows it. A second pass then writes the counts from MyApplication into the four
	 * counted entries.
	 */
	private void buildMyMenu(int userType, boolean canShowDiscovery) {
		mMyMenuList.clear();
		for (int i = 0; i < mAllMenuList.size(); i++) {
			MyMenuItem m = mAllMenuList.get(i);
			if ((m.type == 0) || (m.type & userType) > 0) {
				if (m.id == Define.MyMenuIndex.Discovery.getCode()) {
					// 发现菜单有点特殊，能不能显示由服务器返回的结果来决定。
					if (canShowDiscovery) {
						mMyMenuList.add(m);
					}
				} else {
					mMyMenuList.add(m);
				}
			}
		}
		for (int i = 0; i < mMyMenuList.size(); i++) {
			MyMenuItem m = mMyMenuList.get(i);
			
			if (m.id == Define.MyMenuIndex.ToBePaidList.getCode()) {
				String count = app.getUnpaidCount();
				// Example: orignalTitle T with an unpaid count of "3" gives title T(3) and count
				// 3. Integer.valueOf throws on a count that is not numeric; isSuccess's catch ends
				// the login steps at that point.
				m.title = String.format("%s(%s)", m.orignalTitle, count);
				m.count = Integer.valueOf(count);
			} else if (m.id == Define.MyMenuIndex.TryList.getCode()) {
				String count = app.getTryTeachingCount();
				m.title = String.format("%s(%s)", m.orignalTitle, count);// 老师－申请试用
				m.count = Integer.valueOf(count);
			} else if (m.id == Define.MyMenuIndex.ServiceShow.getCode()) {
				String count = app.getShowCount();
				m.title = String.format("%s(%s)", m.orignalTitle, count);
				m.count = Integer.valueOf(count);
			} else if (m.id == Define.MyMenuIndex.AppointmentListToSeller
					.getCode()) {
				String count = app.getCountOfNewAppointmentToSeller();
				m.title = String.format("%s(%s)", m.orignalTitle, count);
				m.count = Integer.valueOf(count);
			} else if (m.id == Define.MyMenuIndex.ModifyResume.getCode()) {
				// do nothing
			}
		}
	}

	// type is a user type bit mask; 0 means the item is shown to everyone
	private void buildAllMenu() {
		// Each call appends to mAllMenuList, so it has to run once. initMenu calls it from the
		// one-time initData body. The order of the appends and the group letters set the row order
		// and where separators fall.
		MyMenuItem menuItem;

		menuItem = new MyMenuItem();
		String paid = (String) getResources().getText(R.string.tobepaid);
		menuItem.id = Define.MyMenuIndex.ToBePaidList.getCode();
		menuItem.title = paid;// 待支付
		menuItem.orignalTitle = paid;
		menuItem.type = 2;
		menuItem.group = "T1";
		menuItem.iconResId = R.drawable.pay;
		mAllMenuList.add(menuItem);

		menuItem = new MyMenuItem();
		String tryTeaching = (String) getResources().getText(
				R.string.totryteaching);
		menuItem.id = Define.MyMenuIndex.TryList.getCode();
		menuItem.title = tryTeaching;// 申请试用
		menuItem.orignalTitle = tryTeaching;
		menuItem.type = 2;
		menuItem.group = "T1";
		menuItem.iconResId = R.drawable.tryservice;
		mAllMenuList.add(menuItem);

		menuItem = new MyMenuItem();
		String prepaid = (String) getResources().getText(
				R.string.prepaid);
		menuItem.id = Define.MyMenuIndex.Prepaid.getCode();
		menuItem.title = prepaid;
		menuItem.orignalTitle = prepaid;
		menuItem.excludeFromSampleMenu = true;
		menuItem.type = 0;
		menuItem.group = "T1";
		menuItem.iconResId = R.drawable.prepaid;
		mAllMenuList.add(menuItem);

		menuItem = new MyMenuItem();
		String appoitmentListToSeller = (String) getResources().getText(
				R.string.appointmentsellerlist);
		menuItem.id = Define.MyMenuIndex.AppointmentListToSeller.getCode();
		menuItem.title = appoitmentListToSeller;// 待处理
		menuItem.orignalTitle = appoitmentListToSeller;
		// Type 4 is the only bit that the sample mask 3 leaves out, so visitors never see this
		// entry.
		menuItem.type = 4;
		menuItem.group = "A1";
		menuItem.iconResId = R.drawable.unprocessed;
		mAllMenuList.add(menuItem);
		
		menuItem = new MyMenuItem();
		String location = (String) getResources().getText(
				R.string.set_location);
		menuItem.id = Define.MyMenuIndex.Location.getCode();
		menuItem.title = location;// 我的地址
		menuItem.orignalTitle = location;
		menuItem.excludeFromSampleMenu = true;
		menuItem.type = 2;
		menuItem.group = "T2";
		// With showBadge false, a count on this row would show as a title suffix instead of a
		// badge. buildMyMenu writes no count for it, so the count stays 0.
		menuItem.showBadge = false;
		menuItem.iconResId = R.drawable.setcity;
		mAllMenuList.add(menuItem);

		menuItem = new MyMenuItem();
		String modifyResume = (String) getResources().getText(
				R.string.modifyresume);
		menuItem.id = Define.MyMenuIndex.ModifyResume.getCode();
		menuItem.title = modifyResume;// 修改简历
		menuItem.orignalTitle = modifyResume;
		menuItem.excludeFromSampleMenu = true;
		menuItem.type = 2;
		menuItem.group = "T2";
		menuItem.iconResId = R.drawable.modifyresume;
		mAllMenuList.add(menuItem);

		menuItem = new MyMenuItem();
		String myorderText = (String) getResources().getText(R.string.myorderlist);
		menuItem.id = Define.MyMenuIndex.MyOrderList.getCode();
		menuItem.title = myorderText;
		menuItem.orignalTitle = myorderText;
		menuItem.type = 1;
		menuItem.group = "S1";
		menuItem.iconResId = R.drawable.historyinlist;
		mAllMenuList.add(menuItem);
		
		menuItem = new MyMenuItem();
		String favoriteText = (String) getResources().getText(R.string.favoritelist);
		menuItem.id = Define.MyMenuIndex.FavoriteSellerList.getCode();
		menuItem.title = favoriteText;
		menuItem.orignalTitle = favoriteText;
		menuItem.type = 0;
		menuItem.group = "C1";
		menuItem.iconResId = R.drawable.favoriteinlist;
		mAllMenuList.add(menuItem);

		// The bind entry exists only when isWXAppInstalled returns true. The check is made once,
		// when the master list is built.
		if (super.isWXAppInstalled()) {
			menuItem = new MyMenuItem();
			String wechat = (String) getResources().getText(
					R.string.bindaccountlikewechat);
			menuItem.id = Define.MyMenuIndex.BindThirdParty.getCode();
			menuItem.title = wechat;
			menuItem.orignalTitle = wechat;
			menuItem.type = 0;
			menuItem.group = "C1";
			menuItem.iconResId = R.drawable.bind;
			mAllMenuList.add(menuItem);
		}

		menuItem = new MyMenuItem();
		String discovery = (String) getResources().getText(
				R.string.Discovery);
		menuItem.id = Define.MyMenuIndex.Discovery.getCode();
		menuItem.title = discovery;
		menuItem.orignalTitle = discovery;
		menuItem.type = 0;
		menuItem.group = "C1";
		menuItem.iconResId = R.drawable.discovery;
		// Hidden from visitors by this flag. buildMyMenu also requires the server's recommend flag
		// before showing it.
		menuItem.excludeFromSampleMenu=true;
		mAllMenuList.add(menuItem);
		
		menuItem = new MyMenuItem();
		String otherFeature = (String) getResources().getText(
				R.string.MobileBackend);
		menuItem.id = Define.MyMenuIndex.OtherFeature.getCode();
		menuItem.title = otherFeature;
		menuItem.orignalTitle = otherFeature;
		menuItem.type = 0;
		menuItem.group = "C1";
		menuItem.iconResId = R.drawable.mobileweb;
		mAllMenuList.add(menuItem);

		menuItem = new MyMenuItem();
		String push = (String) getResources()
				.getText(R.string.pushsetting);
		menuItem.id = Define.MyMenuIndex.Push.getCode();
		menuItem.title = push;
		menuItem.orignalTitle = push;
		menuItem.type = 0;
		menuItem.group = "C1";
		menuItem.iconResId = R.drawable.push;
		mAllMenuList.add(menuItem);
	}

	protected void initMessageIcon() {
		TextView messageIcon = (TextView) mRootView
				.findViewById(R.id.message);

		// The message icon opens the message list directly, with no login check, unlike the
		// Message row handler.
		messageIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(mActivity,
						MessageListActivity.class);

				startActivity(myIntent);
			}

		});
	}

	protected void initPhoto() {
		mPhoto = (ImageView) mRootView.findViewById(R.id.photo);

		// Tapping the avatar opens the gallery-or-camera picker. Its choice comes back through
		// onOtherButtonClick.
		mPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionSheet();
			}

		});
	}

	/**
	 * The gallery entry arrives as index 0 in onOtherButtonClick, the camera entry as index 1.
	 */
	protected void showActionSheet() {
		String fromAllary = getResources().getString(R.string.fromgallary);
		String photo = getResources().getString(R.string.takephoto);
		String cancel = getResources().getString(R.string.cancel);

		// This fragment is the listener, so a pick returns to onOtherButtonClick and a dismissal
		// returns to onDismiss.
		ActionSheet.createBuilder(mActivity, getFragmentManager())
				.setCancelButtonTitle(cancel)
				.setOtherButtonTitles(fromAllary, photo)
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}

	/**
	 * Shows the captured or picked picture in mPhoto at once and hides the upload badge, then
	 * uploads the file. The server's answer is shown later as a tip or a toast.
	 */
	protected void onGetPhoto(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO:
			if (Activity.RESULT_OK == resultCode) {
				// Reads the path chosen in doTakePhoto, where the camera app was told to write the
				// picture. The result intent is not consulted.
				String path = mFilePath;
				Bitmap bitmap = super.getLoacalBitmap(path);
				mPhoto.setImageBitmap(bitmap);

				if (mThumbnailBadge != null) {
					mThumbnailBadge.hide();
				}
				uploadPhoto(path);
			}
			break;

		case REQUEST_CODE_FROM_GALLARY:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// ICON
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					try {
						// Decodes the full picture from its content Uri for display. The upload
						// uses a file path that UploadUtil derives from the same Uri.
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								mActivity.getContentResolver(), selectedImage);
						if (bitmap != null) {
							mPhoto.setImageBitmap(bitmap);
							if (mThumbnailBadge != null) {
								mThumbnailBadge.hide();
							}
						}
						String path = UploadUtil.getPath(mActivity,
								selectedImage);
						uploadPhoto(path);
					} catch (Exception e) {
						// A failure while decoding, looking up the path or starting the upload is
						// printed and ends this branch.
						e.printStackTrace();
					}
				} else {
					// With no Uri, a bitmap in the "data" extra is shown if one is present. This
					// branch uploads nothing.
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap bmIcon = extras.getParcelable("data");
						if (bmIcon != null) {
							mPhoto.setImageBitmap(bmIcon);
						}
					}
				}
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Posts the picture as the multipart field Filedata, along with the auth parameters. A missing
	 * or empty file is left out, and the request is still sent without it.
	 */
	private void uploadPhoto(String path) {
		String url = String.format("%s/http/my?command=%s", getHostIp(),
				"uploadphoto");
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(getContext());
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);

		File file = new File(path);
		if (file.exists() && file.length() > 0) {
			try {
				params.put("Filedata", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// The progress view opened here is dismissed in both reply callbacks.
		super.showProgress(getResources().getString(R.string.submitting));

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// called before request is started
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (mPrpgressView != null) {
					mPrpgressView.dismiss();
				}

				String result = new String(response);
				try {
					JSONObject jsonobj = new JSONObject(result);
					boolean isSuccess = "0".equals(jsonobj.getString("resultId"));
					if (isSuccess) {
						// On success the server's resultDesc is shown as a tip. A rejection
						// appears as a short toast at the top of the screen.
						showTip(jsonobj.getString("resultDesc"));
					} else {
						String desc = jsonobj.getString("resultDesc");
						Toast toast = Toast.makeText(mActivity, desc,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (mPrpgressView != null) {
					mPrpgressView.dismiss();
				}
				showErrorTipDialog(R.string.error_network_problem);
			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}
		});
	}

	/**
	 * Posts a photo id to the photo command and reports the reply the same way uploadPhoto does.
	 * The %d in the URL is filled from the id argument.
	 */
	@SuppressWarnings("unused")
	private void onPhotoUploaded(int id) {
		String url = String.format("%s/http/useller?command=%s&photoId=%d",
				getHostIp(), "photo", id);
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = super.initAsyncHttpClient(getContext());
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		super.addAuthPara(params);

		super.showProgress(getResources().getString(R.string.submitting));

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// called before request is started
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				if (mPrpgressView != null) {
					mPrpgressView.dismiss();
				}

				String result = new String(response);
				try {
					JSONObject jsonobj = new JSONObject(result);
					boolean isSuccess = "0".equals(jsonobj
							.getString("resultId"));
					if (isSuccess) {
						showTip(jsonobj.getString("resultDesc"));
					} else {
						String desc = jsonobj.getString("resultDesc");
						Toast toast = Toast.makeText(mActivity, desc,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();
				}
				showErrorTipDialog(R.string.error_network_problem);
			}

			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
			}
		});
	}

	/**
	 * The output path is stored in mFilePath before the camera starts, because onGetPhoto finds
	 * the picture through that path. UiCommon.doTakePhoto launches the capture under
	 * REQUEST_CODE_TAKE_PHOTO.
	 */
	private void doTakePhoto() {
		String path = Helper.getFileName();
		mFilePath = path;
		UiCommon.doTakePhoto(this, REQUEST_CODE_TAKE_PHOTO, mFilePath);
	}

	private void doTakePhoto0() {
		String path = getFileName();
		mFilePath = path;
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(path);
			String AUTHORITY = getActivity().getApplicationContext()
					.getPackageName() + ".fileprovider";
			Uri uri = FileProvider.getUriForFile(getActivity(), AUTHORITY, file);
			takePictureIntent.putExtra("orientation", 0);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
		} else {
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(path)));
			startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
		}
	}

}
