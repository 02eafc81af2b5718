/*
 * Lets the user pick a city from a server-provided list and saves the choice to the "SETTINGInfos"
 * preferences. onCreate titles the screen from the saved city, loads the recent-city history from
 * the DbHelper cache and requests the full list; showData fills mAllCityList and binds
 * ListAdapter, whose first four rows are fixed rows (search, located city, recent, hot) followed
 * by the cities. A letter side bar uses alphaIndexer and sections, which ListAdapter builds, to
 * jump to a row and flash a floating overlay. Typing or tapping search swaps the main list for an
 * autocomplete list. Every pick path ends in selectCity then closeSelf, which updates the history,
 * flags the change on MyApplication and finishes with RESULT_OK.
 */
package com.oblara.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.Activity.util.NetWorkUtils;
import com.oblara.common.Define;
import com.oblara.common.StringUtil;
import com.oblara.db.DbHelper;
import com.oblara.widget.ExpandableEditText;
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

/**
 * Shows the city picker. Picks from buttons, rows, search results or the auto-close timer all go
 * through selectCity and then closeSelf.
 */
public class CityListActivity extends FragmentActivityBase {
    private String TAG = "CityListActivity";

    /**
     * Main list bound to ListAdapter. showData assigns it again with the same view.
     */
    private ListViewNested personList;
    private ListViewNested searchList;

    /**
     * Search input. Each text change either runs searchCity or restores the main list.
     */
    private ExpandableEditText eetSearch;
    private TextView tvSearch;

    /**
     * Rows for ListAdapter. Indexes 0 to 3 are empty placeholder City objects with letter "-", one
     * for each fixed row, and server cities start at index 4. Row positions and list indexes
     * therefore match one to one.
     */
    private ArrayList<City> mAllCityList;
    private ArrayList<City> mHotCitylist;
    private ArrayList<City> mSearchCitylist;
    /**
     * History parsed from the "RecentCityList" cache at start. closeSelf only writes the cache, so
     * this list keeps its startup contents while the screen is open.
     */
    private ArrayList<City> mRecentCitylist;
    private BaseAdapter adapter;
    private BaseAdapter searchAdapter;
    /**
     * Maps a side-bar letter to the first row with that letter. It is rebuilt by the ListAdapter
     * constructor.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Floating letter bubble added straight to the WindowManager in initOverlay, outside the
     * layout. onDestroy must remove it.
     */
    private TextView overlay;

    private MyLetterListView letterListView;
    private OverlayThread overlayThread; // handler要执行的线程
    private Handler handler;
    /**
     * One slot per row of mAllCityList. A slot holds a label only where a new letter or fixed row
     * starts; the other slots stay null.
     */
    private String[] sections;// 存放存在的汉语拼音首字母

    /**
     * City id saved before this screen opened, or "255" if none was saved. cityChanged compares
     * picks against it.
     */
    private String m_OldCityId;
    private String m_OldCityName = "";
    /**
     * Server-detected city, filled by showData and getSearchContent. It is shown in row 1 and used
     * by the auto-close timer.
     */
    private String m_AutoRecognizedCityId = "";
    private String m_AutoRecognizedCityName = "";
    private String m_AutoRecognizedSiteName = "";
    private String m_AutoRecognizedRegisterUrl = "";
    private String m_ShareContent = "";
    private String m_ShareLogo = "";
    private String m_ShareTitle = "";
    private String m_DefaultDomain = "";
    private String m_ShareTargetUrl = "";
    /**
     * City name sent as GPSCityName by getSearchContent.
     */
    private String mGpsCityName = "";
    /**
     * Pending auto-close from autoClose. closeSelf cancels it so a manual pick wins.
     */
    private ScheduledFuture<?> mAutoCloseTask;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.citylist);
        // Name built from TAG and stored in a field declared outside this class.
        mLocationBroadcastName = TAG + "LocateReceiver";

        // Runs before the views are looked up so the title and m_OldCityId are ready first.
        loadSetting();

        personList = (ListViewNested) findViewById(R.id.citylist);
        searchList = (ListViewNested) findViewById(R.id.lvn_city);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        eetSearch = (ExpandableEditText) findViewById(R.id.et_search);
        mAllCityList = new ArrayList<City>();
        mHotCitylist = new ArrayList<City>();
        mSearchCitylist = new ArrayList<City>();
        mRecentCitylist = new ArrayList<City>();
        letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        alphaIndexer = new HashMap<String, Integer>();
        handler = new Handler();
        overlayThread = new OverlayThread();

        tvSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchCity();
            }
        });

        // Blank text, including whitespace only, shows the full list again. Any other change
        // starts a new autocomplete request, one per keystroke.
        eetSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = eetSearch.getText().toString();
                if (key == null || "".equals(key.trim())) {
                    findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_list).setVisibility(View.GONE);
                } else {
                    searchCity();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The overlay must exist before the letter listener can fire. The history is loaded before
        // getContent so that rows 2 and 3 have data when the adapter binds them.
        this.initOverlay();
        this.initRecentCityList();
        getContent();
    }

    /**
     * Requests autocomplete matches for the trimmed keyword. An empty keyword or no network shows
     * a tip and sends no request.
     */
    private void searchCity() {
        String cityName = eetSearch.getText().toString().trim();
        if (StringUtil.isEmpty(cityName)) {
            showTip("请输入搜索关键字");
            return;
        }
        if (!NetWorkUtils.isNetConnected(this)) {
            showTip("网络无连接，请检查");
            return;
        }

        // Builds a GET to <host>/http/citylist with command=autocomplete and CityName=<keyword>,
        // on top of the common URL parameters and the language parameter from the base class.
        String url = CityListActivity.super.appendCommonUrlPara(String.format("%s/http/citylist", getHostIp()));
        AsyncHttpClient client = this.initAsyncHttpClient(this);
        this.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        params.put("command", "autocomplete");
        params.put("CityName", cityName);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String response = new String(arg2);
                // Clears and refreshes the old results before parsing, so stale rows disappear
                // even when the reply is empty or fails to parse.
                mSearchCitylist.clear();
                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
                try {
                    JSONObject jsonRes = new JSONObject(response);
                    JSONArray list = (JSONArray) jsonRes.get("list");
                    // An empty "list" only shows a tip and leaves whichever view was visible.
                    // Results swap citywrapper for rl_list.
                    if (list.length() == 0) {
                        showTip("无搜索结果");
                    } else {
                        findViewById(R.id.citywrapper).setVisibility(View.GONE);
                        findViewById(R.id.rl_list).setVisibility(View.VISIBLE);
                        City tempCity = new City("", "", "-", "", "", "");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject node = (JSONObject) list.opt(i);
                            String id = node.getString("cityId");
                            String name = node.getString("cityName");
                            String siteName = node.getString("siteName");
                            String registerUrl = node.getString("registerUrl");
                            String pinyiFirstLetter = node.getString("firstLetter");
                            String isHot = node.getString("isHot");

                            City item = new City(id, name, pinyiFirstLetter, siteName, registerUrl, isHot);
                            mSearchCitylist.add(item);
                        }
                        // A new adapter and click listener are installed on each successful
                        // search. Both read mSearchCitylist directly.
                        searchAdapter = new SearchCityAdapter(CityListActivity.this);
                        searchList.setAdapter(searchAdapter);
                        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Search picks store the city's id, name, siteName and
                                // registerUrl together with the share keys, as the other
                                // picks do.
                                City temp = mSearchCitylist.get(position);
                                selectCity(temp.id, temp.name, temp.siteName, temp.registerUrl);
                                closeSelf(temp.id, temp.name);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // Network failure goes to the base class's retry UI, whose retry reloads the full
                // list through getContent.
                showErrorWithRetry();
            }
        });

    }

    /**
     * Rewrites the cached history as space-separated "id,name" pairs with the new city first.
     * Older entries follow in order, entries with the same id are skipped, and at most
     * Define.MAX_COUNT_CITY_HISTORY - 1 older entries are kept. Example: history "2,B 5,E" plus
     * pick (5,E) saves "5,E 2,B".
     */
    private void insertOneRecentCity(String cityId, String cityName) {
        String content = "";
        content += String.format("%s,%s", cityId, cityName);
        int count = 0;
        // The count limit applies only to entries actually copied, so skipped duplicates do not
        // use up slots.
        for (int i = 0; (i < mRecentCitylist.size()) && (count < Define.MAX_COUNT_CITY_HISTORY - 1); i++) {
            City c = mRecentCitylist.get(i);

            if (!cityId.equals(c.id)) {
                content += " " + String.format("%s,%s", new Object[] { c.id, c.name });

                count++;
            }
        }
        DbHelper.addCache(this, "RecentCityList", content);
    }

    /**
     * Parses the cached history written by insertOneRecentCity. Pieces split on spaces are then
     * split on commas, and pieces with fewer than two values are dropped.
     */
    private void initRecentCityList() {
        String content = DbHelper.getCache(this, "RecentCityList");
        if ((content != null) && ("" != content)) {
            String[] cities = content.split(" ");
            for (int i = 0; i < cities.length; i++) {
                String[] values = cities[i].split(",");
                if (values.length >= 2) {
                    City city = new City(values[0], values[1], "-", "", "", "");
                    mRecentCitylist.add(city);
                }
            }
        }
    }

    /**
     * Loads the full city list with no extra parameters. On success the raw reply is cached under
     * "CityList" and parsed by showData. retry also calls this.
     */
    protected void getContent() {
        String url = CityListActivity.super.appendCommonUrlPara(String.format("%s/http/citylist", getHostIp()));
        AsyncHttpClient client = this.initAsyncHttpClient(this);
        this.addLanguageParameter(client);
        client.get(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String response = new String(arg2);
                // Shows the list container and hides the loading indicator before parsing, so they
                // change even if the parse fails.
                findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
                hideIndicator();
                DbHelper.addCache(CityListActivity.this, "CityList", response);
                showData(response);
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                showErrorWithRetry();
            }
        });
    }

    /**
     * Asks the server to resolve mGpsCityName (command=gps) to a city id and name. It stores the
     * result and saves only cityId and cityName. It calls notifyDataSetChanged on adapter, so
     * showData must have run first.
     */
    protected void getSearchContent() {
        String url = CityListActivity.super.appendCommonUrlPara(String.format("%s/http/citylist", getHostIp()));
        AsyncHttpClient client = this.initAsyncHttpClient(this);
        this.addLanguageParameter(client);
        RequestParams params = new RequestParams();
        params.put("command", "gps");
        params.put("GPSCityName", mGpsCityName);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                String response = new String(arg2);
                try {
                    JSONObject jsonRes = new JSONObject(response);
                    m_AutoRecognizedCityId = jsonRes.getString("autoRecognizedCity");
                    m_AutoRecognizedCityName = jsonRes.getString("autoRecognizedCityName");
                    // Row 1 reads m_AutoRecognizedCityName each time it binds, so this refresh
                    // shows the new name.
                    adapter.notifyDataSetChanged();
                    selectCity(m_AutoRecognizedCityId, m_AutoRecognizedCityName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                showErrorWithRetry();
            }
        });
    }

    /**
     * Parses the full list reply: four placeholders, then hotList into mHotCitylist, then list
     * into mAllCityList, then builds ListAdapter and reads the located-city and share fields. Any
     * JSONException returns before the list is bound or the auto-close timer starts.
     */
    private void showData(String response) {
        try {
            JSONObject jsonRes = new JSONObject(response);
            JSONArray hotCitylist = (JSONArray) jsonRes.get("hotList");
            // The four placeholders must come first. ListAdapter writes labels into sections[1..3]
            // and maps positions 0 to 3 to the fixed row types.
            City resetCity = new City("", "", "-", "", "", "");
            mAllCityList.add(resetCity); // SearchCity item;
            City resetCity1 = new City("", "", "-", "", "", "");
            mAllCityList.add(resetCity1); // locatingCity item;
            City resetCity2 = new City("", "", "-", "", "", "");
            mAllCityList.add(resetCity2); // recentCity item;
            City resetCity3 = new City("", "", "-", "", "", "");
            mAllCityList.add(resetCity3); // hotCity item;
            for (int i = 0; i < hotCitylist.length(); i++) {
                JSONObject node = (JSONObject) hotCitylist.opt(i);
                String id = node.getString("cityId");
                String name = node.getString("cityName");
                String siteName = node.getString("siteName");
                String registerUrl = node.getString("registerUrl");
                String pinyiFirstLetter = node.getString("firstLetter");
                String isHot = node.getString("isHot");

                City item = new City(id, name, pinyiFirstLetter, siteName, registerUrl, isHot);
                mHotCitylist.add(item);
            }

            JSONArray list = (JSONArray) jsonRes.get("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject node = (JSONObject) list.opt(i);
                String id = node.getString("cityId");
                String name = node.getString("cityName");
                String siteName = node.getString("siteName");
                String registerUrl = node.getString("registerUrl");
                String pinyiFirstLetter = node.getString("firstLetter");
                String isHot = node.getString("isHot");

                City item = new City(id, name, pinyiFirstLetter, siteName, registerUrl, isHot);
                mAllCityList.add(item);
            }
            // The adapter is created before the auto-recognized fields are read. Row 1 reads those
            // fields only at bind time, so it still shows them.
            adapter = new ListAdapter(CityListActivity.this);

            m_AutoRecognizedCityId = jsonRes.getString("autoRecognizedCity");
            m_AutoRecognizedCityName = jsonRes.getString("autoRecognizedCityName");
            m_ShareContent = jsonRes.getString("shareContent");
            m_ShareLogo = jsonRes.getString("shareLogoUrl");
            m_ShareTitle = jsonRes.getString("shareTitle");
            m_ShareTargetUrl = jsonRes.getString("shareTargetUrl");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Rows 0, 2 and 3 are ignored here. Row 1 uses the located city, and other rows use
        // mAllCityList at the same index.
        personList = (ListViewNested) findViewById(R.id.citylist);
        personList.setAdapter(adapter);
        personList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the hidden search row. Rows 2 and 3 are the recent-cities and hot-city
                // rows, whose city buttons handle their own clicks.
                if ((position == 0) || (2 == position) || (3 == position)) {
                    return;
                }
                City temp = null;
                String cityId = "",cityName="",siteName="",registerUrl="";
                if (1 != position) {
                    temp = mAllCityList.get(position);
                }else{
                    // Looks up the located city's full record. If it is not found, its id and name
                    // are used with empty siteName and registerUrl.
                    temp = CityListActivity.this.getCityById(m_AutoRecognizedCityId);
                }
                if (temp != null) {
                    cityId = temp.id;
                    cityName = temp.name;
                    siteName = temp.siteName;
                    registerUrl = temp.registerUrl;
                } else {
                    cityId = m_AutoRecognizedCityId;
                    cityName = m_AutoRecognizedCityName;
                }
                CityListActivity.this.selectCity(cityId, cityName,siteName,registerUrl);
                closeSelf(cityId, cityName);
            }
        });
        // With the boolean extra "ifInit", the title says the city is being picked automatically.
        // After 3000 ms the located city is chosen unless the user picks first.
        if (ifInit().booleanValue()) {
            resetTitle(getResources().getString(R.string.selectcityautomatically));
            autoClose(3000L);
        }
    }

    /**
     * Returns the first row whose id equals cityId, or null. An empty id matches placeholder row
     * 0, whose fields are all empty.
     */
    private City getCityById(String cityId) {
        for (int i=0;i<mAllCityList.size();i++) {
            if(mAllCityList.get(i).id.equals(cityId)){
                return mAllCityList.get(i);
            }
        }
        return null;
    }

    private void resetTitle(String text) {
        CityListActivity.super.setCustomTitle(text);
    }

    private void loadSetting() {
        String cityId = "";
        String cityName = "";
        SharedPreferences preferencesSet = this.getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
        // Missing keys fall back to id "255" and an empty name. An empty name gives the plain
        // "select city" title; otherwise the title reads "<current city>-<name>".
        cityId = preferencesSet.getString("cityId", "255");
        cityName = preferencesSet.getString("cityName", "");
        m_OldCityId = cityId;
        m_OldCityName = cityName;
        if (m_OldCityName.equals(""))
            this.setCustomTitle(R.string.select_city);
        else {
            this.setCustomTitle(getResources().getText(R.string.current_city) + "-" + m_OldCityName);
        }
    }

    /**
     * The overlay is not focusable and not touchable, so touches pass through to the list below.
     * It starts invisible until a letter is touched.
     */
    private void initOverlay() {
        LayoutInflater inflater = LayoutInflater.from(this);
        overlay = (TextView) inflater.inflate(R.layout.citylist_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    protected void startLocation() {
    }

    /**
     * Removes the overlay added in initOverlay before the activity goes away, so the window does
     * not outlive it.
     */
    @Override
    protected void onDestroy() {
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
        super.onDestroy();
    }

    /**
     * Reads the boolean extra "ifInit". It returns false when there are no extras or the key is
     * absent.
     */
    private Boolean ifInit() {
        Boolean r = Boolean.valueOf(false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            r = Boolean.valueOf(extras.getBoolean("ifInit"));
        }
        return r;
    }

    /**
     * Runs the located-city pick after delay milliseconds on a single-thread scheduler. The
     * runnable runs on that scheduler's thread, not the main thread.
     */
    public void autoClose(long delay) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                selectCity(m_AutoRecognizedCityId, m_AutoRecognizedCityName, m_AutoRecognizedSiteName,
                        m_AutoRecognizedRegisterUrl);
                closeSelf(m_AutoRecognizedCityId, m_AutoRecognizedCityName);
            }
        };

        // shutdown right after schedule still lets the already-delayed task run under the default
        // policy. The thread then ends, and no more tasks can be added.
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        mAutoCloseTask = service.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        service.shutdown();
    }

    /**
     * Called by the base class's error UI. It reloads the full list.
     */
    @Override
    public void retry() {
        getContent();
    }

    /**
     * Saves the picked city's id, name, siteName and registerUrl with the share fields and
     * m_DefaultDomain from the last list reply. Each key is committed on its own, one synchronous
     * write per key.
     */
    private void selectCity(String id, String name, String siteName, String registerUrl) {
        SharedPreferences preferencesSet = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
        preferencesSet.edit().putString("cityId", id).commit();
        preferencesSet.edit().putString("cityName", name).commit();
        preferencesSet.edit().putString("siteName", siteName).commit();
        preferencesSet.edit().putString("registerUrl", registerUrl).commit();
        preferencesSet.edit().putString("shareContent", m_ShareContent).commit();
        preferencesSet.edit().putString("shareLogo", m_ShareLogo).commit();
        preferencesSet.edit().putString("shareTitle", m_ShareTitle).commit();
        preferencesSet.edit().putString("shareTargetUrl", m_ShareTargetUrl).commit();
        preferencesSet.edit().putString("defaultDomain", m_DefaultDomain).commit();
    }
    /**
     * Saves only cityId and cityName. The other saved keys keep their earlier values.
     */
    private void selectCity(String id, String name) {
        SharedPreferences preferencesSet = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
        preferencesSet.edit().putString("cityId", id).commit();
        preferencesSet.edit().putString("cityName", name).commit();
    }

    /**
     * A saved id of "0" always counts as a change. Otherwise the pick counts as a change when its
     * id differs from the saved one, including when nothing was saved and the default "255"
     * applies.
     */
    protected Boolean cityChanged(String newCityId) {
        Boolean r = Boolean.valueOf(false);
        if (m_OldCityId.equals("0")) {
            r = Boolean.valueOf(true);
        } else {
            r = Boolean.valueOf(!m_OldCityId.equals(newCityId));
        }
        return r;
    }

    /**
     * Shared exit for every pick. It cancels a pending auto-close without interrupting one already
     * running, updates the history, records the change on MyApplication and returns RESULT_OK.
     */
    private void closeSelf(String cityId, String cityName) {
        if (mAutoCloseTask != null) {
            mAutoCloseTask.cancel(false);
        }
        // The history is rewritten on a real change, or on the first pick when the history is
        // empty.
        Boolean changed = cityChanged(cityId);
        if (changed.booleanValue()) {
            insertOneRecentCity(cityId, cityName);
        } else {
            if (mRecentCitylist.size() == 0) {
                insertOneRecentCity(cityId, cityName);
            }
        }

        MyApplication context = MyApplication.getInstance();
        context.setCityChanged(changed);
        context.setLastTimeCityChanged(new Date());
        Intent it = new Intent();
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while search results are shown returns to the full list. Otherwise the screen
        // finishes without setResult, so the caller gets RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById(R.id.rl_list).isShown()) {
                findViewById(R.id.citywrapper).setVisibility(View.VISIBLE);
                findViewById(R.id.rl_list).setVisibility(View.GONE);
            } else {
                this.finish();
            }
            return true;

        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the row text of a search result view, stored as the row's tag.
     */
    public final class ViewHolderSearchCity {
        public TextView itemname;

    }

    /**
     * Binds mAllCityList with five view types, one for each fixed row plus one for city rows. Its
     * constructor also rebuilds the activity's alphaIndexer and sections.
     */
    @SuppressLint("UseSparseArrays")
    public class ListAdapter extends BaseAdapter {
        private Context mContext;

        private LayoutInflater inflater;

        private List<City> list;

        /**
         * Must match the types 0 to 4 returned by getItemViewType.
         */
        final int VIEW_TYPE = 5;

        public ListAdapter(Context context) {
            super();
            mContext = context;
            inflater = LayoutInflater.from(context);
            // This is the activity's list itself, so later changes to mAllCityList show on the
            // next refresh.
            this.list = mAllCityList;
            alphaIndexer = new HashMap<String, Integer>();
            sections = new String[this.list.size()];
            // The side-bar keys "*", "0" and "#" jump to the located, recent and hot rows. Index 1
            // to 3 needs at least four rows, which showData always adds.
            alphaIndexer.put("*", 1);
            alphaIndexer.put("0", 2);
            alphaIndexer.put("#", 3);
            sections[1] = getResources().getString(R.string.locatingcity);
            sections[2] = getResources().getString(R.string.recent);
            sections[3] = getResources().getString(R.string.hotcity);

            // Records where each run of equal letters starts. Example: letters
            // "-","-","-","-","A","A","B" give "-"→0, "A"→4, "B"→6, with sections[4]="A" and
            // sections[6]="B". A later run of a letter already seen overwrites the earlier
            // position.
            for (int i = 0; i < this.list.size(); i++) {
                // 当前汉语拼音首字母
                String currentStr = this.list.get(i).pinyiFirstLetter;
                // 上一个汉语拼音首字母，如果不存在为“ ”
                String previewStr = (i - 1) >= 0 ? this.list.get(i - 1).pinyiFirstLetter : " ";
                if (!previewStr.equals(currentStr)) {
                    String name = this.list.get(i).pinyiFirstLetter;
                    alphaIndexer.put(name, i);
                    sections[i] = name;
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView alpha;

            TextView name;

        }

        /**
         * Builds one city button for the recent or hot rows. A tap saves that city with all four
         * fields and closes the screen.
         */
        private TextView createTextView(final City city) {
            TextView textView = new TextView(mContext);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setBackgroundResource(R.drawable.bg_city_selector);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setGravity(Gravity.CENTER);
            textView.setText(city.name);
            textView.setTag(city.id);
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String id = city.id;
                    String name = city.name;
                    String siteName = city.siteName;
                    String registerUrl = city.registerUrl;
                    CityListActivity.this.selectCity(id, name, siteName, registerUrl);
                    closeSelf(id, name);
                }
            });

            return textView;
        }

        private class HotCityViewHolder {
            TextView alpha;

            MyGridView gridview;

        }

        private class ShViewHolder {
            EditText editText;

        }

        private class TopViewHolder {
            TextView alpha;

            TextView name;

        }


        /**
         * Scratch holders kept on the adapter and reassigned on every bind.
         */
        TopViewHolder topViewHolder;
        HotCityViewHolder cityViewHolder;
        ShViewHolder shViewHolder;

        /**
         * Picks the row layout from getItemViewType. Types 3 and 4 build their buttons only when a
         * new view is inflated, and a recycled view is returned unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int t = this.getItemViewType(position);
            if (t == 1) {
                if (convertView == null) {
                    // 获取list_view的每个Item,动态加载
                    topViewHolder = new TopViewHolder();
                    convertView = inflater.inflate(R.layout.frist_list_item, null);
                    topViewHolder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                    topViewHolder.name = (TextView) convertView.findViewById(R.id.lng_city);
                    convertView.setTag(topViewHolder);
                }
                else {
                    topViewHolder = (TopViewHolder) convertView.getTag();
                }
                topViewHolder.name.setText(m_AutoRecognizedCityName);
                topViewHolder.alpha.setVisibility(View.VISIBLE);
                topViewHolder.alpha.setText(R.string.locatingcity);
            } else if (t == 3) {
                // Recent row: one button for each history entry loaded at startup.
                if (convertView == null) {
                    // ListItem视图
                    convertView = inflater.inflate(R.layout.city_hotlist, null);
                    TextView textView = (TextView) convertView.findViewById(R.id.alpha);
                    textView.setText(R.string.cityvisitedrecently);
                    textView.setVisibility(View.VISIBLE);
                    CitiesLayout citiesLayout = (CitiesLayout) convertView.findViewById(R.id.city_container);
                    int size = mRecentCitylist.size();
                    for (int i = 0; i < size; i++) {
                        citiesLayout.addView(createTextView(mRecentCitylist.get(i)));
                    }
                }
            } else if (t == 4) { // Hot City View
                // Hot row: one button for each entry of hotList.
                if (convertView == null) {
                    // ListItem视图
                    convertView = inflater.inflate(R.layout.city_hotlist, null);
                    TextView textView = (TextView) convertView.findViewById(R.id.alpha);
                    textView.setText(R.string.hotcity);
                    textView.setVisibility(View.VISIBLE);
                    CitiesLayout citiesLayout = (CitiesLayout) convertView.findViewById(R.id.city_container);
                    int size = mHotCitylist.size();
                    for (int i = 0; i < size; i++) {
                        citiesLayout.addView(createTextView(mHotCitylist.get(i)));
                    }
                }
            } else if (t == 2) { // Search area
                // Row 0 is kept in the list but always hidden. The main search box is eetSearch,
                // outside the list.
                if (convertView == null) {
                    // ListItem视图
                    shViewHolder = new ShViewHolder();
                    convertView = inflater.inflate(R.layout.citylist_search_item, null);
                    shViewHolder.editText = (EditText) convertView.findViewById(R.id.sh);
                    convertView.setTag(shViewHolder);
                    convertView.setVisibility(View.GONE);
                } else {
                    shViewHolder = (ShViewHolder) convertView.getTag();
                }
                convertView.setVisibility(View.GONE);
                shViewHolder.editText.setVisibility(View.GONE);
            } else {
                // City row. A letter header shows only when this row's letter differs from the
                // previous row's, and "#" is shown as the hot-city label.
                ViewHolder holder;
                if (convertView == null) {
                    // 获取list_view的每个Item,动态加载
                    convertView = inflater.inflate(R.layout.citylist_item, null);
                    holder = new ViewHolder();
                    holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.name.setTag(Integer.valueOf(position));
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (position >= 1) {
                    holder.name.setText(list.get(position).getName());

                    String currentStr = list.get(position).pinyiFirstLetter;// 当前汉语拼音首字母

                    // 上一个汉语拼音首字母，如果不存在为“ ”
                    String previewStr = (position - 1) >= 0 ? list.get(position - 1).pinyiFirstLetter : " ";

                    if (!previewStr.equals(currentStr)) {
                        holder.alpha.setVisibility(View.VISIBLE);
                        String name = currentStr;
                        if (name.equals("#")) {
                            name = getResources().getString(R.string.hotcity);
                        }
                        holder.alpha.setText(name);
                    } else {
                        holder.alpha.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

        /**
         * The number of distinct types getItemViewType can return, needed for view recycling.
         */
        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        /**
         * Positions 0→2 (search), 1→1 (located), 2→3 (recent), 3→4 (hot); every later position is
         * type 0.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            if (position == 0) {
                type = 2;
            } else if (position == 1) {
                type = 1;
            } else if (position == 2) {
                type = 3;
            } else if (position == 3) {
                type = 4;
            }
            return type;
        }

    }

    /**
     * Lists mSearchCitylist as plain name rows. It reads the list on each call, so clearing it and
     * calling notifyDataSetChanged empties the view.
     */
    public class SearchCityAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public SearchCityAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mSearchCitylist.size();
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
            ViewHolderSearchCity holder = null;
            if (convertView == null) {
                holder = new ViewHolderSearchCity();
                convertView = mInflater.inflate(R.layout.search_city_item, null);
                holder.itemname = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderSearchCity) convertView.getTag();
            }
            holder.itemname.setText(mSearchCitylist.get(position).name);
            return convertView;
        }
    }

    /**
     * Scrolls the main list to the touched letter's first row and shows its label in the overlay.
     * Letters without an entry are ignored. Each touch cancels the pending hide and restarts the
     * 1500 ms timer, so the bubble stays up while the finger moves.
     */
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s) {
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                personList.setSelection(position);
                // For "*", "0" and "#" the label is the fixed row title set in ListAdapter, not
                // the letter.
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                handler.removeCallbacks(overlayThread);
                // 延迟1.5秒后执行，让overlay为不可见
                handler.postDelayed(overlayThread, 1500);
            }
        }

    }

    /**
     * Hides the overlay. It is posted through handler, which was created in onCreate, so it runs
     * on the main thread.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }

    }

}
