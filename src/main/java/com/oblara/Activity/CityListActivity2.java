/*
 * Lets the user pick a city and saves the choice to the "SETTINGInfos" preferences before the
 * screen closes. On create it loads the saved city and the cached recent cities, registers a
 * broadcast receiver, then starts location. The location broadcast triggers getContent, whose HTTP
 * JSON reply showData turns into the hot-city list and the all-city list. A ListAdapter shows that
 * list with four special rows on top, and a letter bar jumps to letter groups. Any selection,
 * whether a row tap, a city chip or the optional 3-second auto-close, runs selectCity and then
 * closeSelf, which updates the recent-city cache and finishes with RESULT_OK.
 */
package com.oblara.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Helper;
import com.oblara.db.DbHelper;
import com.oblara.widget.ListViewNested;
import com.oblara.widget.MyGridView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityListActivity2 extends ActivityBase
{
	/**
	 * getView reassigns topViewHolder for every located-city row it binds, so it holds the holder
	 * bound most recently.
	 */
	ListAdapter.HotCityViewHolder cityViewHolder;
	ListAdapter.TopViewHolder topViewHolder;
	private String TAG = "CityListActivity2";
	private String lngCityName = "...";
	/**
	 * m_OldCityId is the city saved before this screen opened; cityChanged compares the new
	 * selection against it.
	 */
	private String m_OldCityId, m_Selected;
	private String m_OldCityName = "";
	/**
	 * The auto-recognized fields are filled in showData. Row 1 clicks and autoClose both use them.
	 * The site name and register URL stay "" when the recognized id is not in mAllCityList.
	 */
	private String m_AutoRecognizedCityId = "";
	private String m_AutoRecognizedCityName = "";
	private String m_AutoRecognizedSiteName = "";	
	private String m_AutoRecognizedRegisterUrl = "";
	/**
	 * The share fields come from the server reply and are only passed on into preferences by
	 * selectCity.
	 */
	private String m_ShareContent = "";
	private String m_ShareLogo = "";
	private String m_ShareTitle = "";
	private String m_DefaultDomain = "";
	private String m_ShareTargetUrl= "";
	
	private ListViewNested personList;
	private MyLetterListView letterListView;

	private Handler handler;
	private OverlayThread overlayThread;
	/**
	 * Maps a section key to the list position where that section starts. The ListAdapter
	 * constructor replaces this map, so before data arrives it is empty and letter touches do
	 * nothing.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private BaseAdapter adapter;
	private TextView overlay;
	/**
	 * Indexed by list position and sized to mAllCityList; only positions that start a section hold
	 * text, the rest are null.
	 */
	private String[] sections;
	/**
	 * Entries 0 to 3 are placeholder cities standing for the search, located, recent and hot rows,
	 * so real cities start at position 4.
	 */
	private ArrayList<City> mAllCityList;
	private ArrayList<City> mHotCitylist;
	/**
	 * Loaded once from the "RecentCityList" cache when the screen is created; closeSelf writes the
	 * cache but does not update this list.
	 */
	private ArrayList<City> mRecentCitylist;
	
	private HotCityAdapter hotCityAdapter;
	/**
	 * Held so closeSelf and onDestroy can cancel a pending auto-close.
	 */
	private ScheduledFuture<?> mAutoCloseTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to run before setContentView, otherwise it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.citylist2);
		
		// The action name is built from TAG and is used both for the receiver filter and for
		// startLocate, so this screen only reacts to the broadcast it asked for.
		mLocationBroadcastName = TAG + "LocateReceiver";
		loadSetting();
		personList = (ListViewNested) findViewById(R.id.citylist);
		mAllCityList = new ArrayList<City>();
		mHotCitylist = new ArrayList<City>();
		mRecentCitylist= new ArrayList<City>();
		
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		// The overlay must exist before any letter touch, because the listener shows and hides it.
		initOverlay();
		
		// The recent list must be filled before showData builds the adapter, since the recent row
		// draws its chips from it.
		initRecentCityList();
		
		// The receiver is registered before location starts, so a result broadcast sent at once is
		// still caught.
		initBroadcast();
		startLocation();
	}

	private void initBroadcast()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(mLocationBroadcastName);
		// Unregistered in onDestroy; the broadcast leads to getContent.
		registerReceiver(boradcastReceiver, filter);
	}
	
	private String mGpsCityName = "";
	private String mAddressString = "";
	
	protected void startLocation()
	{
		MyApplication.getInstance().startLocate(this.mLocationBroadcastName);
	}
	
	
	private BroadcastReceiver boradcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String s = intent.getAction();
			if (mLocationBroadcastName.equals(s))
			{
				// The fix is read from the application singleton, and the location client is
				// stopped once this broadcast arrives. The city name and address are kept as GPS
				// parameters for the city-list request.
				BDLocation bdLocation  = MyApplication.getInstance().mBDLocation;
				MyApplication.getInstance().mLocationClient.stop();
				mGpsCityName  = bdLocation.getCity();
				mAddressString = bdLocation.getAddrStr();
				getContent();
			}
		}
	};
	
	
	/**
	 * Stores at most three entries, new city first, as "id,name" pairs joined by spaces. Example:
	 * recent [A, B, C], selecting B saves "B,nb A,na C,nc"; selecting D saves "D,nd A,na B,nb" and
	 * drops C.
	 */
	private void insertOneRecentCity(String cityId, String cityName)
	{
		String lastResult = "";
		String oneCityTemplate = "%s,%s";
		String newCity = String.format(oneCityTemplate, cityId, cityName);
		lastResult += newCity;
		
		// maxCount limits how many older entries follow the new one, so the new one plus these
		// gives three.
		int maxCount = 2;
		int added = 0;
		for (int i = 0; i < mRecentCitylist.size(); i++)
		{
			if (added >= maxCount)
			{
				break;
			}
			City city = mRecentCitylist.get(i);
			// Skipping the same id keeps a re-selected city from appearing twice.
			if (cityId.equals(city.id))
				continue;
			else
			{
				String oneCity = String.format(oneCityTemplate, city.id, city.name);
				lastResult += " " + oneCity;
				added++;
			}
		}

		// Only the cache is written here; mRecentCitylist keeps its old contents until the next
		// opening.
		DbHelper.addCache(this, "RecentCityList", lastResult);
		
	}
	
	/**
	 * Parses the space and comma format written by insertOneRecentCity; an empty or missing cache
	 * leaves the list empty.
	 */
	private void initRecentCityList()
	{
		String cityList = DbHelper.getCache(this, "RecentCityList");
		if(cityList==null || cityList =="")
			return;
		else
		{
			String[] strArray = cityList.split(" ");
			for(int i=0; i<strArray.length; i++)
			{
				String pair = strArray[i];
				String[] strSubArray = pair.split(",");
				// Pieces with no comma are skipped instead of failing.
				if(strSubArray.length < 2)
					continue;
				// Recent cities get letter "-" and empty site name, register URL and hot flag,
				// because the cache stores only id and name.
				City city = new City(strSubArray[0],strSubArray[1],"-","","","");
				mRecentCitylist.add(city);
			}
		}
	}
	
	/**
	 * Runs after each location broadcast and on retry. The request carries the GPS city and
	 * address so the server can choose autoRecognizedCity.
	 */
	protected void getContent()
	{
		String url = "%s/http/citylist";
		url = String.format(url, Helper.getHostIp(this));
		url = super.appendCommonUrlPara(url);

		AsyncHttpClient client = new AsyncHttpClient();
		super.addLanguageParameter(client);
		
		RequestParams params = new RequestParams();
		
		params.put("GPSCityName", mGpsCityName);
		params.put("GpsAddressString", mAddressString);
		
		client.get(url, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				// The response bytes are decoded with the platform default charset.
				String text = new String(response);
				
				findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
				
				hideIndicator();
				// The raw JSON is cached under "CityList" before parsing.
				DbHelper.addCache(CityListActivity2.this, "CityList", text);
				showData(text);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
			{
				// showErrorWithRetry lets the user trigger retry, which repeats this request.
				showErrorWithRetry();
			}
		});
	}


	/**
	 * Expects the keys hotList, list, autoRecognizedCity, autoRecognizedCityName and the four
	 * share keys. On any JSONException it returns before the adapter and click listener are
	 * installed, keeping whatever was added to the lists.
	 */
	private void showData(String json)
	{
		JSONObject jsonObj = null;
		try
		{
			jsonObj = new JSONObject(json);
			JSONArray arr = (JSONArray) jsonObj.get("hotList");
			// Four placeholders with letter "-" fill positions 0 to 3, which getItemViewType turns
			// into the special rows.
			City c = new City("","","-","","","");
			mAllCityList.add(c);
			c = new City("","","-","","","");
			mAllCityList.add(c);
			c = new City("","","-","","","");
			mAllCityList.add(c);
			c = new City("","","-","","","");
			mAllCityList.add(c);
			
			// Hot cities go only to mHotCitylist, for the hot row's chips, and not into the
			// lettered list.
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject obj = (JSONObject) arr.opt(i);
				String cityId = obj.getString("cityId");
				String cityName = obj.getString("cityName");
				String siteName = obj.getString("siteName");
				String registerUrl = obj.getString("registerUrl");
				String firstLetter = obj.getString("firstLetter");
				String isHot = obj.getString("isHot");
				c = new City(cityId, cityName, firstLetter, siteName, registerUrl, isHot);
				mHotCitylist.add(c);
			}
			
			// The lettered list is appended after the placeholders, so server order decides
			// section grouping.
			arr = (JSONArray) jsonObj.get("list");
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject obj = (JSONObject) arr.opt(i);
				String cityId = obj.getString("cityId");
				String cityName = obj.getString("cityName");
				String siteName = obj.getString("siteName");
				String registerUrl = obj.getString("registerUrl");
				String firstLetter = obj.getString("firstLetter");
				String isHot = obj.getString("isHot");
				c = new City(cityId, cityName, firstLetter, siteName, registerUrl, isHot);
				mAllCityList.add(c);
			}
			
			// The adapter indexes sections from mAllCityList when it is built, so it is created
			// only after both arrays are parsed.
			adapter = new ListAdapter(this);
			// getString throws if these keys are missing, which ends parsing through the catch
			// below.
			m_AutoRecognizedCityId = jsonObj.getString("autoRecognizedCity");
			m_AutoRecognizedCityName = jsonObj.getString("autoRecognizedCityName");
			// The automatic choice saves the located city's site name and register URL, as a tap on its row does.
			City located = getCityById(m_AutoRecognizedCityId);
			if (located != null)
			{
				m_AutoRecognizedSiteName = located.siteName;
				m_AutoRecognizedRegisterUrl = located.registerUrl;
			}
			// The share values are held until selectCity copies them into preferences.
			m_ShareContent = jsonObj.getString("shareContent");
			m_ShareLogo= jsonObj.getString("shareLogoUrl");
			m_ShareTitle = jsonObj.getString("shareTitle");
			m_ShareTargetUrl = jsonObj.getString("shareTargetUrl");
		} catch (JSONException e)
		{
			// A parse failure only logs, so the list stays empty and no auto-close is scheduled.
			e.printStackTrace();
			return;
		}

		ListViewNested listView = (ListViewNested) findViewById(R.id.citylist);
		listView.setAdapter(adapter);
		
		
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Position 1 is the located-city row. Any other position is a real city at that
				// index of mAllCityList.
				long index = arg2;
				// Position 0 is the hidden search row, positions 2 and 3 are the recent and hot cities
				// rows. The cities in those rows handle their own clicks.
				if(index==0)
					return;
				if(2==index)
					return;
				if(3==index)
					return;

				City c = null;
				String cityId="";
				String cityName = "";
				String siteName = "";
				String registerUrl = "";
				
				if(1!=index)
				{
					c = mAllCityList.get((int)index);	
				}
				else //lng postion selected
				{
					// The located row maps back to a full City so its site name and register URL
					// are saved too.
					c = getCityById(m_AutoRecognizedCityId);
				}
				
				if(c!=null)
				{
					cityId = c.id;
					cityName = c.name;
					siteName = c.siteName;
					registerUrl = c.registerUrl;
				}
				else
				{
					// If the recognized id is not in the list, only id and name are known, and
					// site name and register URL are saved as "".
					cityId = m_AutoRecognizedCityId;
					cityName = m_AutoRecognizedCityName;
				}
				//set result
				selectCity(cityId, cityName, siteName, registerUrl);
				// selectCity writes preferences first. closeSelf then compares the new id with
				// m_OldCityId, which still holds the value loaded at creation.
				closeSelf(cityId, cityName);				
			}
		});
		
        // With the "ifInit" extra set, the title changes and the recognized city is picked after
        // 3000 ms unless the user picks first.
        if (ifInit())
        {
        	resetTitle(getResources().getString(R.string.selectcityautomatically));
			autoClose(3000);
        }
	}

		
	/**
	 * Linear search returning the first city with that id, or null. The placeholders have id "",
	 * so an empty id matches position 0.
	 */
	private City getCityById(String id)
	{
		City c = null;
		for(int i=0; i<mAllCityList.size(); i++)
		{
			if(mAllCityList.get(i).id.equals(id))
			{
				{
					c = mAllCityList.get(i); 
					break;
				}
			}
		}
		return c;
	}
	
	private void resetTitle(String str)
	{
		super.setCustomTitle(str);
	}
	
	/**
	 * 
	 * 方法描述：载入设置信息
	 */
	private void loadSetting()
	{
		// Reads cityId with default "255" and cityName with default ""; an empty name selects the
		// plain "select city" title.
		SharedPreferences settings = this.getSharedPreferences("SETTINGInfos",Context.MODE_PRIVATE);
		String itemCode = settings.getString("cityId", "255");
		m_OldCityName = settings.getString("cityName", "");
		m_OldCityId = itemCode;
		m_Selected = m_OldCityId;
		if(m_OldCityName.equals(""))
		{
			super.setCustomTitle(R.string.select_city);
		}
		else
		{
			super.setCustomTitle(this.getResources().getText(R.string.current_city) + "-" + m_OldCityName);
		}
	}	

	public void hotCityInit()
	{
	}
	
	/**
	 * The overlay is added straight to the window manager as a non-focusable, non-touchable
	 * translucent view. It does not block the list, and onDestroy must remove it.
	 */
	private void initOverlay()
	{
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.citylist2_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				,PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener
	{
		@Override
		public void onTouchingLetterChanged(final String s)
		{
			// Letters with no section entry are ignored.
			if (alphaIndexer.get(s) != null)
			{
				int position = alphaIndexer.get(s);
				personList.setSelection(position);
				// The overlay shows the section text at the target position, e.g. the hot-city
				// label for "#" at 3.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Removing the pending hide first restarts the 1.5 s delay on each new letter.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}
	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable
	{
		@Override
		public void run()
		{
			// GONE, unlike the INVISIBLE set at creation, also gives up layout space, though the
			// overlay sits in its own window.
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter over mAllCityList with five row types. Positions 0 to 3 are the special rows and the
	 * rest are city rows with a letter header at each group start.
	 */
	public class ListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<City> list;

		/**
		 * Must be greater than the highest type getItemViewType returns, 4, so that types 0 to 4
		 * are valid.
		 */
		final int VIEW_TYPE = 5;

		public ListAdapter(Context context)
		{
			mContext = context;
			inflater = LayoutInflater.from(context);
			// The adapter shares the activity's list instead of copying it.
			this.list = mAllCityList;
			alphaIndexer = new HashMap<String, Integer>();
			// Writing sections[1..3] below requires at least four entries, which the placeholders
			// in showData provide.
			sections = new String[list.size()];

			// These fixed keys point the letter bar's "*", "0" and "#" at the located, recent and
			// hot rows.
			alphaIndexer.put("*", 1);
			alphaIndexer.put("0", 2);
			alphaIndexer.put("#", 3);

			sections[1] = getResources().getString(R.string.locatingcity);
			sections[2] = getResources().getString(R.string.recent);
			sections[3] = getResources().getString(R.string.hotcity);
			
			// A letter is recorded where it first differs from the letter before it. The
			// placeholders give "-" at 0, and e.g. a first city with "A" gives "A" at 4. A letter
			// that appears again later after a different one is overwritten with the later
			// position.
			for (int i = 0; i < list.size(); i++)
			{
				// 当前汉语拼音首字母
				String currentStr = list.get(i).pinyiFirstLetter;
				String previewStr = (i - 1) >= 0 ? list.get(i - 1).pinyiFirstLetter : " ";
				if (!previewStr.equals(currentStr))
				{
					String name = list.get(i).pinyiFirstLetter;
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Position 0 is type 2 (search), 1 is type 1 (located), 2 is type 3 (recent), 3 is type 4
		 * (hot), and every other position is type 0 (city).
		 */
		@Override
		public int getItemViewType(int position)
		{
			int type = 0;
			if(position==0)
			{
				type = 2;
			}
			else if(position==1)
			{
				type = 1;
			}
			else if(position==2)
			{
				type = 3;
			}
			else if(position==3)
			{
				type = 4;
			}
			else
			{
				type = 0;
			}
				
			return type;
		}

		@Override
		public int getViewTypeCount()
		{
			return VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int type = getItemViewType(position);

			if(type==1)
			{
				// The holder is stored as the view tag so a recycled located row skips the
				// lookups.
				if(convertView==null)
				{
					topViewHolder = new TopViewHolder();
					convertView = inflater.inflate(R.layout.frist_list_item, null);
					topViewHolder.alpha = (TextView) convertView.findViewById(R.id.alpha);
					topViewHolder.name = (TextView) convertView.findViewById(R.id.lng_city);				
					convertView.setTag(topViewHolder);					
				}
				else
				{
					topViewHolder = (TopViewHolder) convertView.getTag();
				}			
				
				// The recognized name is rebound each time, so a recycled row shows the current
				// value.
				topViewHolder.name.setText(m_AutoRecognizedCityName);
				topViewHolder.alpha.setVisibility(View.VISIBLE);
				topViewHolder.alpha.setText(R.string.locatingcity);
			}
			else if (type==3)//最近访问过的城市
			{
				// Recent chips are built only when the view is inflated; a recycled view keeps the
				// chips it already has.
				if(convertView==null)
				{
					convertView = inflater.inflate(R.layout.city_hotlist, null);
					TextView textView = (TextView) convertView.findViewById(R.id.alpha);
					textView.setText(R.string.cityvisitedrecently);
					textView.setVisibility(View.VISIBLE);					
					CitiesLayout container = (CitiesLayout) convertView.findViewById(R.id.city_container);
					int len = mRecentCitylist.size();
					for (int i = 0; i < len; i++)
					{
						final City city = mRecentCitylist.get(i);
						TextView cityName = createTextView(city);
						container.addView(cityName);
					}
				}				
			}
			else if(type==4)//热门城市
			{
				if(convertView==null)
				{
					convertView = inflater.inflate(R.layout.city_hotlist, null);
					TextView textView = (TextView) convertView.findViewById(R.id.alpha);
					textView.setText(R.string.hotcity);
					textView.setVisibility(View.VISIBLE);
					
					CitiesLayout container = (CitiesLayout) convertView.findViewById(R.id.city_container);
					int len = mHotCitylist.size();
					for (int i = 0; i < len; i++)
					{
						final City city = mHotCitylist.get(i);
						TextView cityName = createTextView(city);
						container.addView(cityName);
					}
				}
			}
			else if(type == 2) //"search type"
			{
				ShViewHolder shViewHolder;
				if (convertView == null)
				{
					shViewHolder = new ShViewHolder();
					convertView = inflater.inflate(R.layout.citylist2_search_item, null);
					shViewHolder.editText = (EditText) convertView.findViewById(R.id.sh);
					convertView.setTag(shViewHolder);
					// The search row is hidden both on creation and on reuse, so it is never
					// shown.
					convertView.setVisibility(View.GONE);
				}
				else
				{
					shViewHolder = (ShViewHolder) convertView.getTag();
				}
				convertView.setVisibility(View.GONE);
				shViewHolder.editText.setVisibility(View.GONE);
			}
			else
			{
				ViewHolder holder;
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.citylist2_item, null);
					holder = new ViewHolder();
					holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
					holder.name = (TextView) convertView.findViewById(R.id.name);					
					holder.name.setTag(position);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				if (position >= 1)
				{
					holder.name.setText(list.get(position).getName());
					
					String currentStr = list.get(position).pinyiFirstLetter;					
					String previewStr;
					if ((position - 1) >= 0)
					{
						previewStr = list.get(position - 1).pinyiFirstLetter;
					}
					else
						previewStr = " ";

					// A header shows only on the first city of a letter group. "#" is shown as the
					// hot-city label, and later cities with the same letter hide it.
					if (!previewStr.equals(currentStr))
					{
						holder.alpha.setVisibility(View.VISIBLE);
						if (currentStr.equals("#"))
						{
							currentStr = getResources().getString(R.string.hotcity);
						}
						holder.alpha.setText(currentStr);
					}
					else
					{
						holder.alpha.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}

		private Context mContext;

		/**
		 * Builds one city chip with the city id as tag. Its click runs the same select-and-close
		 * path as a list row, including site name and register URL.
		 */
		private TextView createTextView(final City city)
		{
			TextView cityName = new TextView(mContext);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			cityName.setLayoutParams(params);
			cityName.setBackgroundResource(R.drawable.bg_city_selector);
			cityName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			cityName.setGravity(Gravity.CENTER);
			cityName.setText(city.name);
			cityName.setTag(city.id);
			cityName.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					//set result
					String cityId = city.id;
					String cityName = city.name;
					String siteName = city.siteName;
					String registerUrl = city.registerUrl;
					selectCity(cityId, cityName, siteName, registerUrl);					
					closeSelf(cityId, cityName);
				}
			});
			return cityName;
		}
		
		private class ViewHolder
		{
			TextView alpha;
			TextView name;
		}

		private class ShViewHolder
		{
			EditText editText;
		}

		private class TopViewHolder
		{
			TextView alpha;
			TextView name;
		}

		private class HotCityViewHolder
		{
			TextView alpha;
			MyGridView gridview;
		}
	}

	/**
	 * Returns false when the intent has no extras or no "ifInit" value.
	 */
	private Boolean ifInit()
	{
		Boolean ifInit = false;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			ifInit = bundle.getBoolean("ifInit");
		return ifInit;
	}

	/**
	 * The task runs on the executor's own thread after time milliseconds and selects the
	 * recognized city.
	 */
	public void autoClose(long time)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				selectCity(m_AutoRecognizedCityId, m_AutoRecognizedCityName, m_AutoRecognizedSiteName, m_AutoRecognizedRegisterUrl);
				closeSelf(m_AutoRecognizedCityId, m_AutoRecognizedCityName);
			}
		};
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		mAutoCloseTask = service.schedule(runnable, time, TimeUnit.MILLISECONDS);
		// shutdown accepts no new tasks but still runs the task already scheduled, and the thread
		// ends afterwards.
		service.shutdown();
	}

	@Override
	protected void onDestroy()
	{
		// cancel(false) stops a pending auto-close but does not interrupt one that is already
		// running.
		if(mAutoCloseTask != null)
			mAutoCloseTask.cancel(false);
		// Matches the registration in initBroadcast and the addView in initOverlay.
		unregisterReceiver(boradcastReceiver);
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		super.onDestroy();
	}

	@Override
	public void retry()
	{
		getContent();
	}
	
	/**
	 * Each of the nine keys is written with its own edit and commit, so each write is saved
	 * synchronously before the next one starts.
	 */
	private void selectCity(String cityId, String cityName, String siteName, String registerUrl)
	{
		SharedPreferences settings = this.getSharedPreferences("SETTINGInfos", Context.MODE_PRIVATE);
		settings.edit().putString("cityId", cityId).commit();
		settings.edit().putString("cityName", cityName).commit();
		settings.edit().putString("siteName", siteName).commit();
		settings.edit().putString("registerUrl", registerUrl).commit();
		settings.edit().putString("shareContent", m_ShareContent).commit();
		settings.edit().putString("shareLogo", m_ShareLogo).commit();
		settings.edit().putString("shareTitle", m_ShareTitle).commit();
		settings.edit().putString("shareTargetUrl", m_ShareTargetUrl).commit();
		settings.edit().putString("defaultDomain", m_DefaultDomain).commit();
	}
	
	protected Boolean cityChanged(String targetCityId)
	{
		Boolean cityChanged = false;
		// A saved id of "0" always counts as a change; otherwise any id other than the saved one,
		// default "255", counts as a change.
		if (m_OldCityId.equals("0"))
		{
			cityChanged = true;
		}
		else
		{
			cityChanged = !m_OldCityId.equals(targetCityId);
		}
		return cityChanged;
	}
	
	public final class ViewHolderHotCity
	{
		public TextView itemname;
	}
	
	/**
	 * Grid adapter over mHotCitylist showing one city name per cell. getItem returns the position,
	 * not the City.
	 */
	public class HotCityAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public HotCityAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		/*
		 * 生成每行item所显示的view的方法
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolderHotCity holder = null;
			if (convertView == null)
			{
				holder = new ViewHolderHotCity();
				convertView = mInflater.inflate(R.layout.hotcityitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.HotCityItemText);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderHotCity) convertView.getTag();
			}
			holder.itemname.setText(mHotCitylist.get(position).name);
			return convertView;
		}

		/*
		 * item的总数
		 */
		@Override
		public int getCount()
		{

			return mHotCitylist.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
	}
	
	/**
	 * The auto-close is cancelled first so a manual pick and the timer do not both finish the
	 * screen.
	 */
	private void closeSelf(String newCityId, String cityName)
	{
		if(mAutoCloseTask != null)
			mAutoCloseTask.cancel(false);
		Boolean cityChanged = cityChanged(newCityId);
		if(cityChanged)
		{
			 insertOneRecentCity(newCityId, cityName);
		}
		else
		{
			// An unchanged city is still written when no recent entries exist, so the recent row
			// has at least the current city next time.
			if (mRecentCitylist.size() == 0)
			{
				insertOneRecentCity(newCityId, cityName);
			}
		}
		MyApplication app = MyApplication.getInstance();
		// The change flag and the time are stored on the application for other screens. The result
		// intent carries no data, so callers read the choice from preferences.
		app.setCityChanged(cityChanged);
		app.setLastTimeCityChanged(new Date());
		Intent intent = new Intent();
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}	
	
}
