/*
 * Builds the "more" tab: a list of menu rows, each a map with an icon, id, label and group, that
 * opens other screens, checks for an app update, toggles recommendations or closes the account.
 * initData builds the rows once the host activity exists and the tab is visible, and again after a
 * city change. The shared mData list feeds both MyAdapter and the click listener. The update runs
 * GetContent, getServerVerCode, doUpdate and then showAlertDialog. Closing the account goes from
 * closeAccount through the base dialog callback onPositiveButtonClicked to doCloseAccount.
 */
package com.oblara.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.Activity.AboutActivity;
import com.oblara.Activity.CityListActivity;
import com.oblara.Activity.ContactUsActivity;
import com.oblara.Activity.CustomDialog;
import com.oblara.Activity.FeedbackActivity;
import com.oblara.Activity.R;
import com.oblara.Activity.ReviewedListRecyclerActivity;
import com.oblara.Activity.ServerActivity;
import com.oblara.Activity.WebWrapperActivity;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define;
import com.oblara.common.Define.Command;
import com.oblara.common.Define.EnumMarketType;
import com.oblara.common.Define.OtherMenuIndex;
import com.oblara.common.DownLoadAPKUtils;
import com.oblara.common.Helper;
import com.oblara.common.Market;
import com.oblara.common.Share;
import com.oblara.util.PermissionUtils;
import com.oblara.widget.SwitchView;
import com.oblara.widget.SwitchView.OnSwitchChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends BaseFragment
{
	private String TAG = "MoreFragment";
	/**
	 * Menu rows from getData. The field is replaced on each full initData run, and both the
	 * adapter and the click listener read rows from it by position.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Last update dialog shown, kept so the permission callback can close it after storage access
	 * is granted.
	 */
	private CustomDialog customDialog;
	/**
	 * Download address from the last version response, read later by onRequestPermissionsResult,
	 * which gets no other copy of it.
	 */
	private String fileUrl;
	/**
	 * Set in onActivityCreated; until then initData returns without building the list.
	 */
	private boolean mActivityCreate;
	/**
	 * Set after the first full build, so later initData calls rebuild only when the city has
	 * changed.
	 */
	private boolean mIsInitData;


	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onCityChanged()
	{
		// Only logs here; the list itself is rebuilt by initData when ifCityChanged reports a
		// change.
		Log.v(TAG, "city changed detected");
	}

	@Override
	public View initView()
	{
		View view = mLayoutInflater.inflate(R.layout.otherlist, null);

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The flag must be set before calling initData, or its first guard would return at once.
		mActivityCreate = true;
		initData();
	}
	
	
	@Override
	public void initData()
	{
		super.initData();
		
		// Read before the early returns, so it is queried on every call, even when the build is
		// skipped.
		boolean ifCityChanged = super.ifCityChanged();
		if (!mActivityCreate)
		{
			return;
		}
		
		if (!this.mIsVisibleToUser)
		{
			return;
		}
		
		// Example: a second visible call with no city change returns here, while the same call
		// after a city switch falls through and rebuilds the rows and the adapter.
		if ((this.mIsInitData == true) && (ifCityChanged == false))
		{
			return;
		}
		this.mIsInitData = true;
		
		setCustomTitle(R.string.tab_main_more);

		this.loadSetting();

		final ListView mListview;
		mListview = (ListView) this.mRootView.findViewById(R.id.otherlist);

		// Each rebuild makes a new list and a new adapter; the listener below reads the field
		// mData, so it sees the rows now shown.
		mData = getData();
		MyAdapter MyAdt = new MyAdapter(mActivity);
		mListview.setAdapter(MyAdt);

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int pos, long mylng)
			{
				// Dispatch goes by the row's stored ItemId, not by its position, so rows can be
				// reordered or left out in getData without changing this code. A row with no
				// matching branch, such as the Recommend switch row, does nothing when tapped.
				int itemId = (Integer) mData.get(pos).get("ItemId");

				if (Define.OtherMenuIndex.ReviewHistory.getCode() == itemId)
				{
					Intent intent = new Intent(mActivity, ReviewedListRecyclerActivity.class);
					MoreFragment.this.startActivity(intent);
				} else if (Define.OtherMenuIndex.Setting.getCode() == itemId)
				{
					Intent intent = new Intent(mActivity, ServerActivity.class);
					MoreFragment.this.startActivity(intent);
				} else if (Define.OtherMenuIndex.SelectCity.getCode() == itemId)
				{
					Intent intent = new Intent(mActivity, CityListActivity.class);
					MoreFragment.this.startActivity(intent);
				} else if (Define.OtherMenuIndex.About.getCode() == itemId)
				{
					Intent intent = new Intent(mActivity, AboutActivity.class);
					MoreFragment.this.startActivity(intent);
				} else if (Define.OtherMenuIndex.ContactUs.getCode() == itemId)
				{
					Intent intent = new Intent(mActivity, ContactUsActivity.class);
					MoreFragment.this.startActivity(intent);
				} else if (Define.OtherMenuIndex.Update.getCode() == itemId)
				{
					GetContent();
				} else if (Define.OtherMenuIndex.Feedback.getCode() == itemId)
				{
					Intent intent = new Intent(mActivity, FeedbackActivity.class);
					MoreFragment.this.startActivity(intent);
				}
				else if (Define.OtherMenuIndex.Union.getCode() == itemId)
				{
					Intent intent = new Intent(mActivity, WebWrapperActivity.class);
					String url = Helper.getUnionUrl(mActivity);
					intent.putExtra("mUrl", url);
					MoreFragment.this.startActivity(intent);
				}
				else if (Define.OtherMenuIndex.Agreement.getCode() == itemId)
				{
					// Opens the same target as Union, but also sets openInnerBrowser to true.
					Intent intent = new Intent(mActivity, WebWrapperActivity.class);
					String url = Helper.getAgreementUrl(mActivity);
					intent.putExtra("mUrl", url);
					intent.putExtra("openInnerBrowser", true);
					MoreFragment.this.startActivity(intent);
				}
				else if (Define.OtherMenuIndex.CloseAccount.getCode() == itemId) {
					// This only shows a confirmation; the request itself is sent from
					// onPositiveButtonClicked.
					MoreFragment.this.closeAccount();
				}
			}
		});
	}

	private void GetContent()
	{
		// Version endpoint on the base class host, with the common query parameters appended; the
		// device language is sent in the Accept-Language header.
		String url = String.format("%s/http/version", super.getHostIp());

		url = Helper.appendCommonUrlPara(url, mActivity);
		final String local = Helper.getLanguageEnv();
		AsyncHttpClient client = super.initAsyncHttpClient(this.getContext());

		client.addHeader("Accept-Language", local);
		client.get(url, new AsyncHttpResponseHandler()
		{

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				// Decoded with the platform default charset before JSON parsing.
				String resjson = new String(response);

				getServerVerCode(resjson);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				showErrorTipDialog(R.string.error_network_problem);
			}
		});
	}

	private boolean getServerVerCode(String response)
	{
		JSONObject jsonObject;
		try
		{
			// Expects the keys build, version, upgradeContent and fileUrl. If one is missing or
			// the body is not JSON, the JSONException is only printed and no dialog appears. The
			// method returns true either way.
			jsonObject = new JSONObject(response);

			int underVersion = jsonObject.getInt("build");
			String version = jsonObject.getString("version");
			String upgradecontent = jsonObject.getString("upgradeContent");
			// Stored in the field before doUpdate so that a later permission grant can still start
			// this download.
			this.fileUrl = jsonObject.getString("fileUrl");

			this.doUpdate(underVersion, this.fileUrl, version, upgradecontent);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return true;
	}

	private void doUpdate(int underVersion, String fileUrl, String version, String upgradecontent)
	{
		// Compares the server build number with the installed version code. A build of 42 against
		// a local 41 offers the update; 41 against 41, or any lower build, reports the current
		// version name as the latest.
		if (underVersion > Define.getVerCode(mActivity))
		{
			String format = getResources().getString(R.string.newversionsumary);
			// Fills the format with the version name first, then the change text.
			String msg = String.format(format, version, upgradecontent);
			this.showAlertDialog(mActivity, msg, fileUrl);
		}
		else
		{
			String currVer = Define.getVerName(mActivity);
			String format = getResources().getString(R.string.belatestversion);
			String msg = String.format(format, currVer);
			super.showTipDialog(mActivity, msg);
		}
	}

	protected void showAlertDialog(Context context, String text, final String fileUrl)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(text);
		builder.setTitle(R.string.title_alert);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The checks run in order, network first and then storage permission; after either
				// early return the dialog stays open.
				if (!checkNetworkState())
				{
					Toast.makeText(mActivity, R.string.nonethint, Toast.LENGTH_SHORT).show();
					return;
				}

				if (!PermissionUtils.hasSelfPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
					// The request code lets onRequestPermissionsResult recognise this request and
					// start the download there.
					PermissionUtils.requestPermissionByFragment(MoreFragment.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PermissionUtils.moreDownLoadNewVersion);
					return;
				}

				dialog.dismiss();
				Toast.makeText(mActivity, R.string.startdownload, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(mActivity, DownLoadAPKUtils.class);
				intent.putExtra("path", fileUrl);
				mActivity.startService(intent);

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		CustomDialog dialog = builder.create();
		// Kept so onRequestPermissionsResult can dismiss it; each new dialog replaces the
		// reference.
		this.customDialog = dialog;
		dialog.show();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since only one permission was requested. On denial
		// nothing happens, and the dialog stays open if it is still showing.
		if (requestCode == PermissionUtils.moreDownLoadNewVersion && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (customDialog != null && customDialog.isShowing()) {
				customDialog.dismiss();
			}
			Toast.makeText(mActivity, R.string.startdownload, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(mActivity, DownLoadAPKUtils.class);
			// Uses the fileUrl field saved by getServerVerCode, because the dialog's own parameter
			// is out of reach here.
			intent.putExtra("path", fileUrl);
			mActivity.startService(intent);
		}
	}

	public boolean checkNetworkState()
	{
		// Returns false when there is no active network; otherwise it reports whether that network
		// is available.
		boolean flag = false;
		// 得到网络连接信息
		ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 去进行判断网络是否连接
		if (manager.getActiveNetworkInfo() != null)
		{
			flag = manager.getActiveNetworkInfo().isAvailable();
		}
		return flag;
	}

	private List<Map<String, Object>> getData()
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The adapter reads ItemId, Group, ItemText and ResId from each map. Rows of one group
		// must be adjacent, because the separator logic compares each row only with the one before
		// it.
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("ItemImage", R.drawable.reviewedhistory);
		CharSequence text = this.getResources().getText(R.string.reviewed_history);
		map.put("ItemId", OtherMenuIndex.ReviewHistory.getCode());
		map.put("ItemText", text);
		map.put("Group", "G1");
		map.put("ResId", R.drawable.reviewedhistory);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.contactus);
		map.put("ItemId", OtherMenuIndex.ContactUs.getCode());
		map.put("ItemText", this.getResources().getString(R.string.contactus_info));
		map.put("Group", "G2");
		map.put("ResId", R.drawable.contactus);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.grid_about);
		map.put("ItemId", OtherMenuIndex.About.getCode());
		map.put("ItemText", this.getResources().getString(R.string.about));
		map.put("Group", "G2");
		map.put("ResId", R.drawable.about);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.feedback);
		map.put("ItemId", OtherMenuIndex.Feedback.getCode());
		map.put("ItemText", this.getResources().getString(R.string.feedback));
		map.put("Group", "G3");
		map.put("ResId", R.drawable.commentapp);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.agreement);
		map.put("ItemId", OtherMenuIndex.Agreement.getCode());
		map.put("ItemText", this.getResources().getString(R.string.agreementall));
		map.put("Group", "G4");
		map.put("ResId", R.drawable.agreement);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.recommend);
		map.put("ItemId", OtherMenuIndex.Recommend.getCode());
		map.put("ItemText", this.getResources().getString(R.string.recommend));
		map.put("Group", "G5");
		map.put("ResId", R.drawable.recommend);
		list.add(map);

		// The close account row appears only for a logged-in user, and only when Market.MarketId
		// equals one of three market type codes.
		if(Share.getBooleanByKey(this.mActivity, "logined"))
		{
			if(EnumMarketType.Vivo.getCode() == Market.MarketId || EnumMarketType.HuaWei.getCode() == Market.MarketId || EnumMarketType.Oppo.getCode() == Market.MarketId)
			{
				map = new HashMap<String, Object>();
				map.put("ItemImage", R.drawable.closeaccount);
				map.put("ItemId", OtherMenuIndex.CloseAccount.getCode());
				map.put("ItemText", this.getResources().getString(R.string.closeaccount));
				// Shares group G5 with the Recommend row just before it, so no separator is drawn
				// between them.
				map.put("Group", "G5");
				map.put("ResId", R.drawable.closeaccount);
				list.add(map);
			}
		}

		return list;
	}

	private void closeAccount() {
		// Dialog id 5 is the link to onPositiveButtonClicked, so both places must use the same
		// number.
		super.showAlertDialog(this.getActivity(), (String) this.getResources().getText(R.string.closeaccount_confirm), 5);
	}

	@Override
	protected void onPositiveButtonClicked(int dialogId)
	{
		if (5 == dialogId)
		{
			this.doCloseAccount();
		}
	}

	protected void doCloseAccount()
	{
		// If the user is no longer logged in when the dialog is confirmed, no request is sent.
		if (Share.getBooleanByKey(mActivity, "logined"))
		{
			final String apiUrl = String.format("%s/http/my", getHostIp());

			// The common parameters come from the activity's appendCommonUrlPara here, while
			// GetContent uses the Helper version.
			String fullUrl = mActivity.appendCommonUrlPara(apiUrl);
			AsyncHttpClient client = super.initAsyncHttpClient(mActivity);

			super.addLanguageParameter(client);
			RequestParams params = new RequestParams();
			// The auth parameters and the command code are sent as query parameters of a GET
			// request to /http/my.
			super.addAuthPara(params);
			params.put("command", Command.CloseAccount.getCode());
			super.showProgress(getResources().getString(R.string.submitting));

			client.get(fullUrl, params, new AsyncHttpResponseHandler()
			{

				@Override
				public void onStart()
				{
				}

				@Override
				public void onRetry(int retryNo)
				{
				}

				@Override
				public void onSuccess(int statusCode, Header[] header, byte[] response)
				{
					dismissProgress();
					String resByte = new String(response);
					try
					{
						JSONObject jsonObject = new JSONObject(resByte);
						// A resultId of "0" means success: the server's message is shown and
						// onLogout runs. Any other id only shows the message. A body that is not
						// JSON is printed and nothing is shown, though the progress is already
						// dismissed.
						if ("0".equals(jsonObject.getString("resultId")))
						{
						    showTip(jsonObject.getString("resultDesc"));
							MoreFragment.this.onLogout();
						} else
						{
							showTip(jsonObject.getString("resultDesc"));
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] header, byte[] response, Throwable throwable)
				{
					dismissProgress();
					showErrorTipDialog(R.string.error_network_problem);
				}
			});

		}
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public final class ViewHolder
	{
		public TextView itemname;
		public SwitchView switchView;
		public ImageView arrow;
		public LinearLayout bar;
		public ImageView icon;
	}

	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the row map; callers that need row data read
			// mData directly, as the click listener does.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int pos, View convertview, ViewGroup parent)
		{
			int itemId;

			// Rows are recycled, so each branch below sets both the arrow and the switch
			// visibility; a view reused from the Recommend row does not keep its switch.
			itemId = (Integer) mData.get(pos).get("ItemId");

			ViewHolder holder = null;

			if (null == convertview)
			{
				holder = new ViewHolder();
				convertview = mInflater.inflate(R.layout.otherlistitem, null);
				holder.itemname = (TextView) convertview.findViewById(R.id.itemname);
				holder.icon = (ImageView) convertview.findViewById(R.id.icon);
				holder.bar = (LinearLayout) convertview.findViewById(R.id.sepbar);

				holder.switchView = (SwitchView) convertview.findViewById(R.id.switchviewwechat);
				holder.arrow = (ImageView) convertview.findViewById(R.id.imageViewArrow);
				convertview.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertview.getTag();
			}

			if (OtherMenuIndex.Recommend.getCode() == itemId)
			{
				holder.arrow.setVisibility(View.GONE);
				// Recommendation defaults to on until the user has set it
				Boolean checked = Boolean.TRUE;
				if (Share.getBooleanByKey(getActivity(), "RECOMMEND_SET_ALREADY"))
				{
					checked = Share.getBooleanByKey(getActivity(), "RECOMMEND");
				}

				holder.switchView.setVisibility(View.VISIBLE);
				holder.switchView.setSwitchStatus(checked);
				// A recycled switch gets a new listener, which replaces any earlier one. Saving
				// RECOMMEND_SET_ALREADY lets the stored choice override the default on later
				// builds.
				holder.switchView.setOnSwitchChangeListener(new OnSwitchChangeListener()
				{

					@Override
					public void onSwitchChanged(boolean status)
					{
						Share.saveBooleanByKey(getActivity(), "RECOMMEND", status);
						Share.saveBooleanByKey(getActivity(), "RECOMMEND_SET_ALREADY", true);
					}
				});
			} else
			{
				holder.arrow.setVisibility(View.VISIBLE);
				holder.switchView.setVisibility(View.GONE);
			}

			String curGroup = (String) mData.get(pos).get("Group");
			String preGroup;
			// Example: groups G1, G2, G2, G3 give bars on rows 0, 1 and 3. Row 0 is compared with
			// the empty string, so it gets a bar whenever its group is non-empty.
			if (pos > 0)
			{
				preGroup = (String) mData.get(pos - 1).get("Group");
			} else
			{
				preGroup = "";
			}
			// Show the separator bar at the start of each group
			if (!curGroup.equalsIgnoreCase(preGroup))
			{
				holder.bar.setVisibility(View.VISIBLE);
			} else
			{
				holder.bar.setVisibility(View.GONE);
			}

			holder.itemname.setText((String) mData.get(pos).get("ItemText"));

			int imgId = (Integer) mData.get(pos).get("ResId");
			if (imgId != 0)
			{
				holder.icon.setImageResource(imgId);
			}

			return convertview;
		}

	}

	/**
	 * Has an empty body; initData calls it before building the list.
	 */
	private void loadSetting()
	{
	}
}
