/*
 * A search screen that queries the server as the keyword changes and lists suggestions under the
 * field. Tapping a suggestion sends the typed term to be stored, then opens the seller list,
 * seller details or order details screen, depending on the suggestion's type. The extras come from
 * the suggestion's JSON condition. A history list is loaded from the server at start. Tapping an
 * entry puts its term back in the field. A long press offers a delete that sends the entry's id
 * and redraws the list from the reply. The inner adapters read mAutoCompleteData and mHistoryData
 * directly, so those lists are the only store of row data.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivityBase {
    private EditText txtKey;
    private ListView listViewHisotory;

    /**
     * Log tag, used here only by onCityChanged.
     */
    private String TAG = "SearchActivity";
    AutoCompleteAdapter autoCompleteAdapter;
    HisotoryAdapter historyAdapter;

    /**
     * These values are compared with each suggestion's "type". A type matching none of them falls
     * through the switch, so the term is still sent to addSearchItem but no screen opens.
     */
    private final int MatchTypeSellerList = 1;
    private final int MatchTypeSellerDetails = 2;//外教详情
    private final int MatchTypeOrderDetails = 4;//订单详情
    /**
     * Index of the history row that was long-pressed, read by onContextItemSelected to pick the
     * entry to delete.
     */
    protected int longClickPosition = 0;

    ScrollView mScrollView;

    /**
     * Sent as ReturnNewFormat 1 or 0. Nothing in this class changes it, so every request sends 1.
     */
    private boolean mReturnNewFormat = true;

    @Override
    protected void onCityChanged() {
        Log.v(TAG, "city changed detected");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);

        // The field is looked up before initHistory and initSearch, because the listeners they
        // install read txtKey.
        txtKey = (EditText) findViewById(R.id.keyword);

        // Runs before getHistory, so mHistoryData and historyAdapter already exist when the
        // asynchronous reply reaches showHistory.
        initHistory();

        initSearch();

        initCancelClick();

        setCustomTitle(R.string.search);
        getHistory();
    }

    protected void initCancelClick() {
        TextView tv_cancel = (TextView) findViewById(R.id.cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    private void cancel() {
        finish();
    }

    /**
     * Suggestion rows, each a map of type (Integer), name, desc and cond (a JSON string). Filled
     * by showAutoCompleteData and read by position in AutoCompleteAdapter and the item click
     * handler.
     */
    private List<Map<String, Object>> mAutoCompleteData;
    private ListView listView;

    private void initSearch() {
        mAutoCompleteData = new ArrayList<Map<String, Object>>();

        autoCompleteAdapter = new AutoCompleteAdapter(this);

        listView = (ListView) findViewById(R.id.lstv_all);

        // Every text change starts a new autocomplete request, including one made by setText when
        // a history row is tapped.
        txtKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = txtKey.getText().toString();
                // A blank or whitespace-only key, such as "  ", detaches the adapter and hides the
                // suggestions instead of querying.
                if (null == key || "".equals(key.trim())) {
                    listView.setAdapter(null);
                    listView.setVisibility(View.GONE);
                    return;
                }
                autoComplete(key);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes mAutoCompleteData directly, because the adapter shows
                // rows in that list's order.
                int matchType = (Integer) mAutoCompleteData.get(position).get("type");
                String condition = (String) mAutoCompleteData.get(position).get("cond");
                JSONObject json;
                // Ids default to "0" and text fields to "". The branch chain below treats these
                // defaults as "not set".
                String strUniversity = "0";
                String strPostion = "0";
                String strSeller = "";
                String strMobile = "";
                String subjectId = "0";
                String countryId = "0";
                String cityId = "0";
                String districtId = "0";
                String blockId = "0";
                String orderCode = "";
                String sellerCode = "";
                String keywordName = (String) mAutoCompleteData.get(position).get("name");
                int DestinationLevelId = 0;
                int DestinationId = 0;
                // Keys are read in this fixed order. The first missing or wrongly typed key
                // throws, which leaves that variable and every later one at its default. For
                // example, a cond without "cityId" also leaves districtId, blockId, both
                // destination ids, universityId, positionId, sellerCode, orderCode, sellerName and
                // sellerMobile at their defaults, even if those keys are present.
                try {
                    json = new JSONObject(condition);
                    subjectId = json.getString("subjectId");
                    countryId = json.getString("countryId");
                    cityId = json.getString("cityId");
                    districtId = json.getString("districtId");
                    blockId = json.getString("blockId");
                    DestinationLevelId = json.getInt("destinationLevelId");
                    DestinationId = json.getInt("destinationId");
                    strUniversity = json.getString("universityId");
                    strPostion = json.getString("positionId");
                    sellerCode = json.getString("sellerCode");
                    orderCode = json.getString("orderCode");
                    strSeller = json.getString("sellerName");
                    strMobile = json.getString("sellerMobile");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The text from the field is what gets stored as history, not the suggestion's
                // name. It is sent before navigation.
                String term = txtKey.getText().toString();
                addSearchItem(term);

                Intent i;
                switch (matchType) {
                    case MatchTypeSellerList:
                        Bundle bundle = new Bundle();
                        bundle.putString("subjectId", subjectId);
                        bundle.putString("countryId", countryId);
                        bundle.putString("cityId", cityId);
                        bundle.putString("districtId", districtId);
                        bundle.putString("blockId", blockId);
                        bundle.putString("universityId", strUniversity);
                        bundle.putString("positionId", strPostion);
                        // The seller sex filter is always sent as "0".
                        bundle.putString("sellerSexId", "0");
                        bundle.putInt("destinationLevelId", DestinationLevelId);
                        bundle.putInt("destinationId", DestinationId);
                        // Only one name extra is added. It comes from the first non-default value
                        // in this order: subject, university, position, block, seller name, seller
                        // mobile, destination, otherwise keyword. For example, subjectId "5" with
                        // blockId "9" gives only subjectName = keywordName.
                        if (!subjectId.equals("0")) {
                            bundle.putString("subjectName", keywordName);
                        } else if (!strUniversity.equals("0")) {
                            bundle.putString("universityName", keywordName);
                        } else if (!strPostion.equals("0")) {
                            bundle.putString("positionName", keywordName);
                        } else if (!blockId.equals("0")) {
                            bundle.putString("blockName", keywordName);
                        } else if (!strSeller.equals("")) {
                            bundle.putString("sellerName", strSeller);
                        } else if (!strMobile.equals("")) {
                            bundle.putString("sellerMobile", strMobile);
                        } else if (DestinationId != 0) {
                            bundle.putString("destinationName", keywordName);
                        } else {
                            bundle.putString("keyword", keywordName);
                        }
                        i = new Intent(SearchActivity.this, SellerListActivity.class);
                        i.putExtras(bundle);
                        startActivity(i);
                        break;

                    case MatchTypeSellerDetails:
                        i = new Intent(SearchActivity.this, SellerDetailsActivity.class);
                        // sellerCode stays "" if cond lacked it or parsing stopped before it.
                        i.putExtra("sellerCode", sellerCode);
                        startActivity(i);
                        break;
                    case MatchTypeOrderDetails:
                        i = new Intent(SearchActivity.this, OrderDetailsActivity.class);
                        i.putExtra("orderCode", orderCode);
                        startActivity(i);
                        break;
                }
            }
        });
    }

    /**
     * History rows, each a map of name (the term) and id (the threadId). Filled by showHistory and
     * indexed by position.
     */
    private List<Map<String, Object>> mHistoryData;

    private void initHistory() {
        mHistoryData = new ArrayList<Map<String, Object>>();

        historyAdapter = new HisotoryAdapter(this);

        listViewHisotory = (ListView) findViewById(R.id.listviewhistory);

        listViewHisotory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = (String) mHistoryData.get(position).get("name");
                // Setting the text fires the TextWatcher, so tapping a history entry also runs
                // autocomplete for that term.
                txtKey.setText(key);
            }
        });

        listViewHisotory.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.operation);
                // Item id 1 is the value onContextItemSelected matches to run the delete.
                menu.add(0, 1, 0, R.string.delete);
            }
        });

        listViewHisotory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(
                    AdapterView<?> parent, View view, int position, long id) {
                listViewHisotory.showContextMenu();
                longClickPosition = position;
                // Returning true marks the long press as consumed.
                return true;
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The entry is looked up before the switch, so this lookup runs for every context item
        // selected in this activity.
        String threadId = (String) mHistoryData.get(longClickPosition).get("id");
        switch (item.getItemId()) {
            case 1:
                deleteSearchItem(threadId);
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void addSearchItem(String key) {
        String url;
        // The three history calls and autoComplete build the URL the same way: getHostIp plus a
        // path, passed through appendCommonUrlPara, with language added to the client and auth
        // fields to the params. The history calls differ only in the subcommand value and the
        // extra parameter.
        url = String.format("%s/http/my?command=1&subcommand=1", getHostIp());
        url = appendCommonUrlPara(url);

        AsyncHttpClient client = initAsyncHttpClient(this);
        addLanguageParameter(client);

        RequestParams params = new RequestParams();
        addAuthPara(params);
        params.put("keyword", key);

        // Both callbacks are empty, so the reply to this request is not used.
        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }

    private void deleteSearchItem(String threadId) {
        String url;
        url = String.format("%s/http/my?command=1&subcommand=2", getHostIp());
        url = appendCommonUrlPara(url);

        AsyncHttpClient client = initAsyncHttpClient(this);
        addLanguageParameter(client);

        RequestParams params = new RequestParams();
        addAuthPara(params);
        // The id is the threadId that showHistory stored for the row.
        params.put("id", threadId);

        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply to a delete goes to showHistory, so it is parsed in the same
                // resultId/list form as the getHistory reply.
                String condition = new String(responseBody);
                showHistory(condition);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }

    private void getHistory() {
        String url;
        // Only the auth parameters are sent. The reply replaces the whole history list.
        url = String.format("%s/http/my?command=1&subcommand=4", getHostIp());
        url = appendCommonUrlPara(url);

        AsyncHttpClient client = initAsyncHttpClient(this);
        addLanguageParameter(client);

        RequestParams params = new RequestParams();
        addAuthPara(params);

        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String condition = new String(responseBody);
                showHistory(condition);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void autoComplete(String key) {
        String url;
        url = String.format("%s/http/search", getHostIp());
        url = appendCommonUrlPara(url);

        AsyncHttpClient client = initAsyncHttpClient(this);
        addLanguageParameter(client);

        RequestParams params = new RequestParams();
        addAuthPara(params);

        params.put("keyword", key);
        params.put("ReturnNewFormat", mReturnNewFormat ? 1 : 0);

        client.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The field is checked again when the reply arrives. If the user cleared it
                // meanwhile, the TextWatcher has already hidden the list, and drawing this reply
                // would bring stale suggestions back.
                if ("".equals(txtKey.getText().toString().trim())) {
                    return;
                }
                String condition = new String(responseBody);
                showAutoCompleteData(condition);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Expects a JSON object with resultId plus either list (items with type, name, cond and desc)
     * or resultDesc.
     */
    private void showAutoCompleteData(String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);
            String resultId = json.getString("resultId");
            // resultId is compared as the string "0", ignoring case. Any other value clears the
            // suggestions and shows resultDesc as a tip.
            if (resultId.equalsIgnoreCase("0")) {
                JSONArray items = (JSONArray) json.get("list");
                int count = items.length();
                Integer type = 0;
                String name = "";
                String cond = "";
                String desc = "";

                // The list is cleared before the loop. If an item is missing a key, the throw
                // leaves the items added so far and drops the rest.
                mAutoCompleteData.clear();
                for (int i = 0; i < count; i++) {
                    JSONObject item = (JSONObject) items.opt(i);
                    type = item.getInt("type");
                    name = item.getString("name");
                    cond = item.getString("cond");
                    desc = item.getString("desc");

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type", type);
                    map.put("name", name);
                    map.put("desc", desc);
                    map.put("cond", cond);
                    mAutoCompleteData.add(map);
                }
            } else {
                mAutoCompleteData.clear();
                showTip(json.getString("resultDesc"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is set and the list shown on every path, including after a parse error.
        // Re-setting the adapter makes the ListView read getCount again.
        listView.setAdapter(autoCompleteAdapter);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Same shape as showAutoCompleteData, but each item's threadId becomes the row id and its term
     * becomes the row name.
     */
    private void showHistory(String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);
            String resultId = json.getString("resultId");
            if (resultId.equalsIgnoreCase("0")) {
                JSONArray items = (JSONArray) json.get("list");
                int count = items.length();
                String name = "";
                String id = "";
                mHistoryData.clear();
                for (int i = 0; i < count; i++) {
                    JSONObject item = (JSONObject) items.opt(i);
                    id = item.getString("threadId");
                    name = item.getString("term");

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("name", name);
                    map.put("id", id);
                    mHistoryData.add(map);
                }
            } else {
                mHistoryData.clear();
                showTip(json.getString("resultDesc"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // As with suggestions, the list is reattached and shown even if parsing failed, so it
        // shows whatever mHistoryData holds.
        listViewHisotory.setAdapter(historyAdapter);
        listViewHisotory.setVisibility(View.VISIBLE);
    }

    public static void main(String args[]) {
    }

    @Override
    public boolean onSearchRequested() {
        // Returns true without starting a search, so the platform search UI is not shown from this
        // screen.
        return true;
    }

    //自动补全adapter
    public class AutoCompleteAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public AutoCompleteAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count is read live from mAutoCompleteData and the adapter keeps no copy. Changes
            // show once the ListView re-queries, which happens when showAutoCompleteData calls
            // setAdapter.
            return mAutoCompleteData.size();    //返回数组的长度
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row map. The click handlers index the data
            // lists themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            ViewHolder holder = null;
            //convertView为null的时候初始化convertView。
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = mInflater.inflate(R.layout.autocompleteitem, null);
                holder.itemname = (TextView) contentView.findViewById(R.id.itemname);
                holder.itemdesc = (TextView) contentView.findViewById(R.id.itemdesc);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            holder.itemname.setText((String) mAutoCompleteData.get(position).get("name"));
            holder.itemdesc.setText((String) mAutoCompleteData.get(position).get("desc"));
            return contentView;
        }

    }

    //搜索历史adapter
    public class HisotoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public HisotoryAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Read live from mHistoryData, refreshed by showHistory calling setAdapter.
            return mHistoryData.size();    //返回数组的长度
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
        public View getView(int position, View contentView, ViewGroup parent) {
            ViewHolderHistory holder = null;
            //convertView为null的时候初始化convertView。
            if (contentView == null) {
                holder = new ViewHolderHistory();
                contentView = mInflater.inflate(R.layout.searchhistoryitem, null);
                holder.itemname = (TextView) contentView.findViewById(R.id.itemname);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolderHistory) contentView.getTag();
            }
            holder.itemname.setText((String) mHistoryData.get(position).get("name"));
            return contentView;
        }

    }

    /**
     * Caches a suggestion row's name and description views, stored as the row view's tag by
     * AutoCompleteAdapter.
     */
    public final class ViewHolder {
        public TextView itemname;
        public TextView itemdesc;
    }

    /**
     * Caches a history row's name view for HisotoryAdapter.
     */
    public final class ViewHolderHistory {
        public TextView itemname;
    }
}
