/*
 * Shows the signed-in user's own show items (photos, videos, audio) as a paged pull-to-refresh
 * list, and lets the user add, describe, open and delete them through the same server endpoint
 * with different command values. getContent requests one page, and showData parses it into mData
 * and tutorShowBeans, two parallel lists whose indexes must stay aligned because list rows, taps
 * and the detail screen all address items by position. The list mode, the page counter and the
 * title are all derived from each successful response. Adding goes from the action sheet through a
 * runtime permission check, a picker or camera activity and onActivityResult into uploadPhoto.
 * Upload and delete responses are parsed as a fresh first page.
 */
package com.oblara.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;
import com.oblara.Activity.ActionSheet.ActionSheetListener;
import com.oblara.common.Define;
import com.oblara.common.Define.LoadType;
import com.oblara.common.Helper;
import com.oblara.common.ProgressView;
import com.oblara.common.ProgressView.OnCancelListener;
import com.oblara.common.TutorShowBean;
import com.oblara.common.UiCommon;
import com.oblara.common.UploadUtil;
import com.oblara.util.PermissionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShowListActivity extends FragmentActivityBase implements OnClickListener,
		ActionSheetListener {
	/**
	 * Request codes for the picker and camera activities; onActivityResult uses them to tell its
	 * own results from any others and hands only these four to onGetPhoto.
	 */
	protected static final int REQUEST_CODE_TAKE_PHOTO = 3;
	protected static final int REQUEST_CODE_FROM_GALLARY = 4;
	protected static final int REQUEST_CODE_FROM_AUDIO = 5;
	protected static final int REQUEST_CODE_FROM_VIDEO = 6;
	/**
	 * Upload size limit in bytes, refreshed from each list response; zero or less means
	 * uploadPhoto skips the size check.
	 */
	protected int mMaxTutorShowVideoLength = 0;
	/**
	 * Path of the file the camera is asked to write, kept between doTakePhoto and the camera
	 * result so the same file can be uploaded.
	 */
	private String mFilePath;
	private String TAG = "MyTutorShowListActivity";
	MyAdapter adapter;
	/**
	 * One map per row with string values under fixed keys; the adapter, the click handlers and the
	 * context menu all index it by row position.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Holds the id and medium type of each row in the same order as mData, so a row position can
	 * be passed on as the detail screen's current item.
	 */
	private List<TutorShowBean> tutorShowBeans;
	private ListView mActualListView;
	private PullToRefreshListView mPullRefreshListView;
	
	/**
	 * Called from the retry UI shown after a failed initial load, and reloads from page one.
	 */
	@Override
	public void retry() {
		getContent(LoadType.Init);
	}
	
	/**
	 * initPullToRefresh has to run first because it sets mActualListView, which receives the
	 * adapter. mData must exist before getContent, since an Init load clears it at once.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.myshowlist);
		
		initPullToRefresh();

		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		mActualListView.setAdapter(adapter);
		
		getContent(LoadType.Init);
		
		initPhoto();
	}

	/**
	 * Set from the application bundle on each resume and cleared once the forced refresh has been
	 * started.
	 */
	private boolean mFromPush = false;

	
	/**
	 * Reads and then consumes the bundle the application holds, so a push marker triggers at most
	 * one refresh. It returns false when no bundle is present or the fromPush flag is missing.
	 */
	private boolean fromPush() {
		Bundle bundle = MyApplication.getInstance().getBundle();
		if (bundle != null) {
			MyApplication.getInstance().setBundle(null);
			if (true == bundle.getBoolean("fromPush")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * On a later appearance opened from a push, any refresh still running is stopped and a new
	 * pull-down refresh is started from code, which reloads page one.
	 */
	@Override
	public void onResume() {
		mFromPush = fromPush();
		if (mFirstAppear == false && mFromPush == true) {
			mFromPush = false;
			mPullRefreshListView.onRefreshComplete();
			mPullRefreshListView.setRefreshing(true);
		}
		super.onResume();
	}
	
	/**
	 * Mode.BOTH allows pulling up at the end to load the next page as well as pulling down to
	 * refresh.
	 */
	private void enablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.BOTH);
	}

	/**
	 * Only pull-down remains, used once every item the server reports has been loaded.
	 */
	private void disablePullFromEnd() {
		mPullRefreshListView.setMode(Mode.PULL_FROM_START);
	}

	
	/**
	 * Connects the pull gestures to getContent and keeps the loading labels in step with the pull
	 * direction.
	 */
	private void initPullToRefresh() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lListView);
		mActualListView = mPullRefreshListView.getRefreshableView();
		
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-up is turned back on at once because a refresh restarts from page one.
				// showData then sets the final mode from the counts in the response.
				getContent(Define.LoadType.PULL_TO_REFRESH);
				enablePullFromEnd();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getContent(Define.LoadType.PULL_TO_LOADMORE);
			}
		});
		
		mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					State state, Mode direction) {
				// The last-updated label is refreshed only while the user is still pulling, before
				// release.
				if (state == State.PULL_TO_REFRESH)
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
							getReadbleLastUpdatedTime());
				if (Mode.PULL_FROM_END == direction) {
					String label = getResources().getString(R.string.pulluptorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				} else if (Mode.PULL_FROM_START == direction) {
					String label = getResources().getString(R.string.pulldowntorefresh);
					mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(label);
				}
			}
		});
	}
	
	/**
	 * Builds and sends the list request for one page. Init and refresh ask for page 1, and
	 * load-more asks for the page counter's current value, which the success handler advances. For
	 * example, after an Init success the counter is 2, so the next pull-up asks for page 2 and
	 * leaves the counter at 3 when it succeeds.
	 */
	private void getContent(final Define.LoadType type) {
		
		// Init empties the list on screen before the request goes out, so the user sees an empty
		// list rather than stale rows while it loads.
		if (Define.LoadType.Init == type) {
			mData.clear();
			adapter.notifyDataSetChanged();
		}
		
		int pageIndex = 1;
		if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
			pageIndex = 1;
		}
		else if (Define.LoadType.PULL_TO_LOADMORE == type) {
			pageIndex = currPageIndex;
		}
		
		String requestUrl = String.format("%s/http/ushow?command=%s&page=%d", getHostIp(), "list", pageIndex);
		requestUrl = appendCommonUrlPara(requestUrl);
		AsyncHttpClient client = initAsyncHttpClient(this);
		addLanguageParameter(client);
		
		RequestParams params = new RequestParams();
		addAuthPara(params);
		// Flag sent with every list request asking the server for all medium types.
		params.put("GetAllMediumType", 1);

		client.get(requestUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int arg0, Header[] header,
					byte[] bytes) {
				String bodyString = new String(bytes);
				// Stops the pull spinner and makes the list wrapper visible before the body is
				// parsed.
				mPullRefreshListView.onRefreshComplete();
				findViewById(R.id.lListViewWrapper).setVisibility(View.VISIBLE);	
				hideIndicator();
				// The page counter only advances on success, so a failed load-more asks for the
				// same page again, and a failed refresh keeps the pages already loaded.
				// On refresh the old rows are dropped only now, so they stay visible if the
				// request fails. Init has already cleared them before sending.
				if (Define.LoadType.PULL_TO_REFRESH == type || Define.LoadType.Init == type) {
					currPageIndex = 1;
					mData.clear();
				}
				currPageIndex++;
				
				setLastUpdateTime();
				showData(bodyString, type);
			}

			@Override
			public void onRetry(int retryNo) {
				
			}
			
			// Refresh and load-more failures only show a dialog and keep the loaded rows, while a
			// failed Init shows the retry UI, which calls retry.
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] responseBody,
					Throwable error) {
				if (Define.LoadType.PULL_TO_REFRESH == type) {
					showErrorTipDialog(R.string.error_network_problem);	
				}
				else if (Define.LoadType.PULL_TO_LOADMORE == type) {
					showErrorTipDialog(R.string.error_network_problem);	
				}
				else {
					showErrorWithRetry();
				}
				
				// The spinner is stopped on failure as well, otherwise the list stays stuck in its
				// refreshing state.
				mPullRefreshListView.onRefreshComplete();

			}
		});

	}
	
	/**
	 * Parses one page of the list response, appends its rows to mData and tutorShowBeans, and then
	 * sets the scroll position, the title and the pull mode from the counts. The body must hold a
	 * list array plus totalCount and maxShowVideoLength as numeric strings. A JSONException stops
	 * parsing, but the rows added before it stay in both lists and the rest of the method still
	 * runs.
	 */
	protected void showData(String bodyString, Define.LoadType type) {

		JSONObject jsonObject = null;
		JSONArray jsonArray = null;
		JSONObject jsonObjectOrder = null;
		// Like mData, this list keeps the rows of earlier pages when more are loaded.
		if (Define.LoadType.PULL_TO_LOADMORE != type || tutorShowBeans == null)
			tutorShowBeans = new ArrayList<TutorShowBean>();
		
		int length = 0;
		int totalCount = 0;
		try {
			jsonObject = new JSONObject(bodyString);
			jsonArray = (JSONArray) jsonObject.get("list");
			totalCount = Integer.parseInt(jsonObject.getString("totalCount"));
			mMaxTutorShowVideoLength = Integer.parseInt(jsonObject.getString("maxShowVideoLength"));
			
			length = jsonArray.length();
			// Each array entry becomes one map in mData and one bean in tutorShowBeans, added in
			// the same order so the two lists keep the same indexes.
			for (int i = 0; i < length; ++i) {
				jsonObjectOrder = (JSONObject) jsonArray.opt(i);

				String id = Helper.checkStringNull(jsonObjectOrder.getString("id"));
				String mediumTypeId = Helper.checkStringNull(jsonObjectOrder.getString("mediumTypeId"));
				// Only the photo, audio and video type codes take a thumbnail URL. Any other code
				// leaves it empty, and getView then loads no image for that row.
				String urlThumbnail = ""; 
				int mediumType = Integer.parseInt(mediumTypeId);
				if (Define.MeduimType.Photo.getCode() == mediumType) {
					urlThumbnail = jsonObjectOrder.getString("urlThumbnail");
				}
				else if (Define.MeduimType.Audio.getCode() == mediumType) {
					urlThumbnail = jsonObjectOrder.getString("urlThumbnail");									
				}
				else if (Define.MeduimType.Vidoe.getCode() == mediumType) {
					urlThumbnail = jsonObjectOrder.getString("urlThumbnail");
				}
				
				String description = Helper.checkStringNull(jsonObjectOrder.getString("description"));
				String publishedOn = Helper.checkStringNull(jsonObjectOrder.getString("publishedOn"));
				String url = Helper.checkStringNull(jsonObjectOrder.getString("url"));
				String urlThumbnailWithoutPlay = Helper.checkStringNull(jsonObjectOrder.getString("urlThumbnailWithoutPlay"));
				String status = Helper.checkStringNull(jsonObjectOrder.getString("status"));
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("mediumTypeId", mediumTypeId);	
				map.put("description", description);
				map.put("publishedOn", publishedOn);
				map.put("urlThumbnail", urlThumbnail);
				map.put("urlThumbnailWithoutPlay", urlThumbnailWithoutPlay);
				map.put("status", status);
				map.put("url", url);
				
				// The same mediumTypeId string is parsed again for the bean, so a value that is
				// not numeric fails here too.
				tutorShowBeans.add(new TutorShowBean(id, Integer.parseInt(mediumTypeId)));
				mData.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListView listView = mActualListView;
		adapter.notifyDataSetChanged();
		// Scrolls to the first row of the page just added. For example, 20 rows already shown plus
		// a new page of 10 gives 30 - 10 = 20, the first new row. On Init with 10 rows it gives 0.
		int totalshown= mData.size();
		int currentpageshown = length;

		listView.setSelection(totalshown - currentpageshown);
		showTotalCount(totalCount, 0, currentpageshown, type);
		
		// Pull-up stays on only while the server reports more items than are shown, for example a
		// total of 25 with 20 shown. The no-more notice needs the counter above 2, which happens
		// only after at least one load-more has succeeded, so a complete first page shows no
		// notice.
		if (totalCount > 0) {
			if (totalCount > totalshown) {
				enablePullFromEnd();
			} else {
				disablePullFromEnd();
				if (currPageIndex > 2) {
					showNoMore();
				}
			}
		} else {
			disablePullFromEnd();
			if (currPageIndex > 2) {
				showNoMore();
			}
		}
		
		// The context menu offers a single delete entry with item id 2, which
		// onContextItemSelected matches.
		mActualListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.operation);
				menu.add(0, 2, 1, R.string.delete);
			}
		});
		
		mActualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				mActualListView.showContextMenu();
				// Subtracts one from the list position to get the index into mData that
				// onContextItemSelected reads when a menu item is picked.
				longClickPosition = position - 1;
				return true;
			}
		});

	}

	/**
	 * Row index saved by the last long click. The context menu handler reads it afterwards, since
	 * the menu item is chosen only after this has been set.
	 */
	protected int longClickPosition = 0;

	/**
	 * Looks the row up in mData by the saved index and sends a delete for id 2. The call to super
	 * happens whatever the item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		String id = (String) mData.get(longClickPosition).get("id");	

		if (item.getItemId() == 2) {
			deleteShow(id);
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * The title always ends up as the show label followed by the total count in parentheses, for
	 * example a total of 25 gives the label then (25). The pageNo and length arguments have no
	 * effect on it.
	 */
	private void showTotalCount(int totalCount, int pageNo, int length, LoadType type) {
		
		String temp;
		if (totalCount > 0 && Define.LoadType.PULL_TO_REFRESH != type) {
			temp = String.format(getResources().getString(R.string.orderordersearched),
					totalCount);
		}
		temp = getResources().getString(R.string.serviceshow)+
				String.format("(%d)", totalCount);
		setCustomTitle(temp);
	}
	

	/**
	 * Rows carry their position as a string tag on the photo and edit button, which this handler
	 * parses back into an mData index.
	 */
	@Override
	public void onClick(View v) {


		int viewId = v.getId();
		if (viewId == R.id.back) {
			finish();
		} else if (viewId == R.id.gopay) {
			// The edit button opens a dialog filled with the row's current description. The row id
			// must be numeric because it is parsed to the int itemId that comes back in
			// onEditPositiveButtonClicked.
			String position = (String) v.getTag();

			String id = (String) mData.get(Integer.parseInt(position)).get("id");
			String desc = (String) mData.get(Integer.parseInt(position)).get("description");
			int itemId = Integer.parseInt(id);
			String title = (String) getResources().getText(R.string.inputdescription);
			showEditDialog(this, title, desc, 100, itemId);

		} else if (viewId == R.id.photo) {
			String positon = (String) v.getTag();
			int tt = Integer.parseInt(positon);
			
			// The photo opens the detail screen with the whole bean list and the tapped position
			// as the current item, which relies on tutorShowBeans and mData sharing indexes.
			Intent intent = new Intent(this, TutorShowActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("tutorShowBeans",
					(Serializable) tutorShowBeans);
			bundle.putString("action", "u");

			intent.putExtras(bundle);
			intent.putExtra("currentItem", tt);
			startActivity(intent);
		}
	}

	/**
	 * Receives the text confirmed in the edit dialog together with the row id set when the dialog
	 * was opened.
	 */
	@Override
	protected void onEditPositiveButtonClicked(int itemId, String str) {
		modifyDesc(itemId, str);
	}	
	

	private void openPhoto(String url) {
		Intent intent = new Intent(this, PhotoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);

		startActivity(intent);

	}	

	/**
	 * Row adapter backed directly by the activity's mData, so notifyDataSetChanged must follow any
	 * change to that list.
	 */
	public class MyAdapter extends BaseAdapter {

		Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row data; callers look rows up in mData.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through the ViewHolder stored in its tag, and only inflates and
		 * looks up child views for a new row. The clickable views are tagged again on every bind
		 * because a recycled row may now show a different position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.myshowlistitem, null);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.publishedOn = (TextView) convertView.findViewById(R.id.publishedOn);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				holder.buttonGoPay = (Button) convertView.findViewById(R.id.gopay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String id = (String) mData.get(position).get("id");
		
			holder.description.setText((String) mData.get(position).get("description"));
			holder.publishedOn.setText((String) mData.get(position).get("publishedOn"));
			holder.status.setText((String) mData.get(position).get("status"));
			holder.photo.setTag(String.valueOf(position));
			holder.photo.setOnClickListener(MyShowListActivity.this);
			
			String urlThumbnail = "";
			Map<String, Object> mapData = mData.get(position);
			String mediumTypeId = Helper.checkStringNull((String)mapData.get("mediumTypeId"));
			int mediumType = Integer.parseInt(mediumTypeId);
			if (Define.MeduimType.Photo.getCode() == mediumType) {
				urlThumbnail = (String)mapData.get("urlThumbnail");
			}
			else if (Define.MeduimType.Audio.getCode() == mediumType) {
				urlThumbnail = (String)mapData.get("urlThumbnail");									
			}
			else if (Define.MeduimType.Vidoe.getCode() == mediumType) {
				urlThumbnail = (String)mapData.get("urlThumbnail");
			}
			
			// Rows with an empty thumbnail URL skip Picasso, so a recycled row keeps whatever
			// image its ImageView already held.
			if (!urlThumbnail.equals("")) {
				Picasso.with(mContext).load(urlThumbnail).into(holder.photo);
			}
			
			holder.buttonGoPay.setTag(String.valueOf(position));
			holder.buttonGoPay.setOnClickListener(MyShowListActivity.this);

			return convertView;

		}

	}

	/**
	 * Caches the child views of one row so getView does not repeat the findViewById lookups on
	 * reuse.
	 */
	public final class ViewHolder {
		public TextView description;
		public TextView publishedOn;
		public TextView status;
		public ImageView photo;
		public Button buttonGoPay;
	}
	
	/**
	 * Sends the new description for one item. A resultId of "0" shows the server's message as a
	 * tip, and any other value shows it as a toast at the top. The list is not reloaded
	 * afterwards, so the row keeps its old text until the next load.
	 */
	private void modifyDesc(int itemId, String str) {
		String requestUrl = String.format("%s/http/ushow?command=%s", getHostIp(), "update");
		requestUrl = appendCommonUrlPara(requestUrl);
		AsyncHttpClient client = initAsyncHttpClient(this);
		addLanguageParameter(client);
		
		RequestParams params = new RequestParams();
		addAuthPara(params);
		params.put("id", String.valueOf(itemId));
		params.put("description", str);


		showProgress(getResources().getString(R.string.submitting));
		client.post(requestUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int arg0, Header[] header,
					byte[] bytes) {
				// The progress view created by showProgress is dismissed first in every outcome,
				// including failure.
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();					
				}
				String bodyString = new String(bytes);
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(bodyString);
					String resultId = jsonObject.getString("resultId");
					if ("0".equals(resultId)) {
						String resultDesc = jsonObject.getString("resultDesc");
						showTip(resultDesc);
					}
					else {
						String resultDesc = jsonObject.getString("resultDesc");
						Toast toast = Toast.makeText(getApplicationContext(), resultDesc, Toast.LENGTH_SHORT);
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
			public void onFailure(int arg0, Header[] arg1, byte[] responseBody,
					Throwable error) {
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();	
				}
				
				showErrorTipDialog(R.string.error_network_problem);	
			}
		});

	}	
	
	/**
	 * Current progress view; showProgress replaces it on each call, and the response handlers
	 * dismiss whichever one is stored at that time.
	 */
	public ProgressView m_pPregressView;
	/**
	 * Sends a delete for one item id. On success the response body itself is parsed as a new first
	 * page, so the server is expected to answer in the same list format showData reads.
	 */
	private void deleteShow(String id) {
		String requestUrl = String.format("%s/http/ushow?command=%s", getHostIp(), "delete");
		requestUrl = appendCommonUrlPara(requestUrl);
		AsyncHttpClient client = initAsyncHttpClient(this);
		addLanguageParameter(client);
		
		RequestParams params = new RequestParams();
		addAuthPara(params);
		params.put("id", id);


		showProgress(getResources().getString(R.string.submitting));
		client.post(requestUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int arg0, Header[] header,
					byte[] bytes) {
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();					
				}
				String bodyString = new String(bytes);
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(bodyString);
					String resultId = jsonObject.getString("resultId");
					if ("0".equals(resultId)) {
						String resultDesc = jsonObject.getString("resultDesc");
						showTip(resultDesc);
						// The old rows are dropped before showData appends, otherwise the returned
						// list would be added below them.
						mData.clear();		
						showData(bodyString, LoadType.Init);
					}
					else {
						String resultDesc = jsonObject.getString("resultDesc");
						Toast toast = Toast.makeText(getApplicationContext(), resultDesc, Toast.LENGTH_SHORT);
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
			public void onFailure(int arg0, Header[] arg1, byte[] responseBody,
					Throwable error) {
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();	
				}
				
				showErrorTipDialog(R.string.error_network_problem);	
			}
		});

	}	
	
	/**
	 * Creates and shows a new progress view for a submit request. Cancelling it only logs; the
	 * request is not stopped.
	 */
	protected void showProgress(String string) {
		m_pPregressView = new ProgressView(this, string);
		m_pPregressView
				.setOnCancelListener(new OnCancelListener() {
					public void onCancel(ProgressView dialog) {
						Log.i("progress", "cancel");
					}
				});
		m_pPregressView.show();

	}
	
	/**
	 * The add button opens the action sheet of media sources.
	 */
	protected void initPhoto() {
		ImageView imageViewAddShow = (ImageView)findViewById(R.id.addshow);
		imageViewAddShow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showActionSheet();
				setTheme(R.style.ActionSheetStyleiOS7);
			}
		});
	}

	private void doTakePhoto() {
		mFilePath = Helper.getFileName();
		UiCommon.doTakePhoto(this, REQUEST_CODE_TAKE_PHOTO, mFilePath);
	}

	/**
	 * Button order sets the indexes onOtherButtonClick receives: 0 gallery image, 1 video, 2
	 * audio.
	 */
	protected void showActionSheet() {
		String getphotofromgallary = getResources().getString(
				R.string.fromgallary);

		String video = getResources().getString(R.string.video);
		String audio = getResources().getString(R.string.audio);
		String cancel = getResources().getString(R.string.cancel);

		ActionSheet.createBuilder(this, getSupportFragmentManager())
		.setCancelButtonTitle(cancel).setOtherButtonTitles(
				getphotofromgallary, video, audio).setCancelableOnTouchOutside(true).setListener(this).show();
	}
	
	/**
	 * Saved so onRequestPermissionsResult can open the same picker once storage permission is
	 * granted.
	 */
	private int mActionSheetSelectIndex;
	
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	}

	/**
	 * please set Others button from 0
	 */
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Indexes 0 to 2 open a content picker for the matching MIME type after storage permission
		// is checked. Index 3 starts the camera and also needs camera permission. When permission
		// is missing the choice is only saved, and the permission callback continues from it.
		mActionSheetSelectIndex = index;
		if (0 == mActionSheetSelectIndex || 1 == mActionSheetSelectIndex
				|| 2 == mActionSheetSelectIndex) {
			if (!PermissionUtils.hasSelfPermission(MyShowListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				PermissionUtils.requestPermission(MyShowListActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtils.myShowListStorgeRequestCode);
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				int request_code = 0;
				if (0 == mActionSheetSelectIndex) {
					intent.setType("image/*");
					request_code = REQUEST_CODE_FROM_GALLARY;
				} else if (1 == mActionSheetSelectIndex) {
					intent.setType("video/*");
					request_code = REQUEST_CODE_FROM_VIDEO;
				} else if (2 == mActionSheetSelectIndex) {
					intent.setType("audio/*");
					request_code = REQUEST_CODE_FROM_AUDIO;
				}
				startActivityForResult(intent, request_code);
			}
		} else if (3 == mActionSheetSelectIndex) {
			if (!PermissionUtils.hasSelfPermission(MyShowListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !PermissionUtils.hasSelfPermission(MyShowListActivity.this, Manifest.permission.CAMERA)) {
				PermissionUtils.requestPermission(MyShowListActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PermissionUtils.myShowListCarcmeRequestCode);
			} else {
				doTakePhoto();
			}
		}
	}

	/**
	 * Finishes the action that was waiting on permission. Storage grants are checked only on the
	 * first result entry, while the camera path needs both entries granted. A denial shows one of
	 * two toasts depending on whether the system would still show a rationale for both
	 * permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PermissionUtils.myShowListStorgeRequestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				int request_code = 0;
				if (0 == mActionSheetSelectIndex) {
					intent.setType("image/*");
					request_code = REQUEST_CODE_FROM_GALLARY;
				} else if (1 == mActionSheetSelectIndex) {
					intent.setType("video/*");
					request_code = REQUEST_CODE_FROM_VIDEO;
				} else if (2 == mActionSheetSelectIndex) {
					intent.setType("audio/*");
					request_code = REQUEST_CODE_FROM_AUDIO;
				}
				startActivityForResult(intent, request_code);

			}else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_EXTERNAL_STORAGE)&& ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(this, getString(R.string.refuse_space_permission_tips),Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this,getString(R.string.space_permission_tips),Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == PermissionUtils.myShowListCarcmeRequestCode) {
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				doTakePhoto();
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)&& ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.CAMERA)) {
					Toast.makeText(this, getString(R.string.refuse_space_carame_permission_tips),Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this,getString(R.string.space_carame_permission_tips),Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Only the four media request codes with RESULT_OK go on to onGetPhoto. A cancelled pick for
	 * those codes is dropped, and all other codes go to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_TAKE_PHOTO ||requestCode == REQUEST_CODE_FROM_GALLARY || requestCode == REQUEST_CODE_FROM_AUDIO || requestCode == REQUEST_CODE_FROM_VIDEO) {
			if (resultCode == RESULT_OK) {
				onGetPhoto(requestCode, resultCode, data);
			}
		}
		else {			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The camera result uploads the file at mFilePath. A picked item is read as a bitmap and then
	 * uploaded from the file path resolved for its URI, and any exception while reading it skips
	 * the upload. When the result has no URI, only the extras are read and nothing is uploaded.
	 */
	protected void onGetPhoto(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
			if (RESULT_OK == resultCode) {
				uploadPhoto(mFilePath);
			}
		} else if (requestCode == REQUEST_CODE_FROM_GALLARY || requestCode == REQUEST_CODE_FROM_AUDIO || requestCode == REQUEST_CODE_FROM_VIDEO) {
			if (resultCode == RESULT_OK && null != data) {
				Uri selectedimage = data.getData();
				if (selectedimage != null) {
					Bitmap bitmap = null;
					try {
						bitmap = MediaStore.Images.Media
								.getBitmap(getContentResolver(), selectedimage);
						
						uploadPhoto(UploadUtil.getPath(this, selectedimage));
					} catch (Exception e) {
						e.printStackTrace();
					}		
				} else {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap bitmap = extras.getParcelable("data");
					}
				}

			}
		} 
	}
	
	/**
	 * Flags the application so another screen reloads its data, then reloads this list from page
	 * one.
	 */
	private void onShowDeleted() {
		MyApplication.getInstance().setNeedRefreshMy(true);
		getContent(Define.LoadType.Init);		
	}
	
	/**
	 * Posts the chosen file under the Filedata field. A file above the size limit is refused with
	 * a tip giving the limit in whole megabytes, for example 10485760 bytes shows 10. A missing or
	 * empty file adds no file field, but the request is still sent. On success, as with delete,
	 * the response is shown as a fresh first page.
	 */
	private void uploadPhoto(String imgPath) {
		String requestUrl = String.format("%s/http/ushow?command=%s", getHostIp(), "add");
		requestUrl = appendCommonUrlPara(requestUrl);
		AsyncHttpClient client = initAsyncHttpClient(this);
		addLanguageParameter(client);
		
		RequestParams params = new RequestParams();
		addAuthPara(params);

		File file = new File(imgPath);
		if (file.exists() && file.length() > 0) {
			if (mMaxTutorShowVideoLength > 0 && file.length() > mMaxTutorShowVideoLength) {
				showTip(String.format(getString(R.string.filesizecannotgreatthen), mMaxTutorShowVideoLength/1024/1024));				
				return;
			}
			try {
				// Stops without sending and without showing progress if the file cannot be opened
				// when it is attached.
				params.put("Filedata", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}

		showProgress(getResources().getString(R.string.submitting));
		client.post(requestUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int arg0, Header[] header,
					byte[] bytes) {
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();					
				}
				String bodyString = new String(bytes);
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(bodyString);
					String resultId = jsonObject.getString("resultId");
					if ("0".equals(resultId)) {
						String resultDesc = jsonObject.getString("resultDesc");
						showTip(resultDesc);

						mData.clear();
						showData(bodyString, LoadType.Init);

					}
					else {
						String resultDesc = jsonObject.getString("resultDesc");
						Toast toast = Toast.makeText(getApplicationContext(), resultDesc, Toast.LENGTH_SHORT);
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
			public void onFailure(int arg0, Header[] arg1, byte[] responseBody,
					Throwable error) {
				if (m_pPregressView != null) {
					m_pPregressView.dismiss();	
				}
				
				showErrorTipDialog(R.string.error_network_problem);	
			}
		});
	}	
	
	public static void main(String[] args) {
		
	}

}
