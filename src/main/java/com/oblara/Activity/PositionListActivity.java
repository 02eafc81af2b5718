/*
 * Shows the seller positions listed by the server and saves the tapped one as the user's chosen
 * position. onCreate first reads the saved "positionId" from the "SETTINGInfos" preferences, then
 * requests /http/positionlist through the base class. doShowData parses the response text into
 * mData and wires the list to MyAdapter, which highlights the row whose id matches the saved one.
 * A tap writes that row's id and name back to the same preferences and closes the screen.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblara.common.Define;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionListActivity extends FragmentActivityBase {

    /**
     * Each row is a map with "itemcode" holding the position id and "itemvalue" holding its name;
     * the adapter and the click handler both read it by position.
     */
    private List<Map<String, Object>> mData;
    MyAdapter adapter;
    /**
     * Saved position id, "0" when none is stored; MyAdapter compares it to each row's "itemcode".
     */
    private String m_Selected;
    public static void main(String[] args) {

    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.positionlist);
        loadSetting();

        setTitle(R.string.selectsellerposition);

        adapter = new MyAdapter(this);
        // mData must exist before any response arrives, because doShowData only appends to it.
        mData = new ArrayList<Map<String, Object>>();
        getContent();
    }

    private void loadSetting() {
        SharedPreferences sp = this.getSharedPreferences("SETTINGInfos",
                Context.MODE_PRIVATE);

        m_Selected = sp.getString("positionId", "0");
    }

    @Override
    public void retry() {
        // Requests the list again through the same path as onCreate.
        getContent();
    }

    private void getContent() {
        String strUrl=getHostIp()+"/http/positionlist";
        strUrl = appendCommonUrlPara(strUrl);
        super.doGetContent(this, strUrl, R.id.positionlist, "PositionList");
    }

    @Override
    protected void doShowData(String response) {
        try {

            // Expects an object whose "list" array holds objects with "positionId" and
            // "positionName". A JSONException stops parsing but keeps the rows added so far, and
            // the list is still wired up below.
            JSONObject jsonObject1 = new JSONObject(response);

            JSONArray sub1Array = (JSONArray) jsonObject1.get("list");

            for (int i = 0; i < sub1Array.length(); i++) {
                JSONObject jsonObject = (JSONObject) sub1Array.opt(i);

                String positionId = jsonObject.getString("positionId");
                String positionName = jsonObject.getString("positionName");

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("itemcode", positionId);
                map.put("itemvalue", positionName);

                mData.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ListView list = (ListView)findViewById(R.id.positionlist);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View view, int position,
                                    long id) {
                String code = (String) mData.get(position).get("itemcode");
                String value = (String) mData.get(position).get("itemvalue");

                SharedPreferences settings = getSharedPreferences("SETTINGInfos", MODE_PRIVATE);
                // Each value is written with its own synchronous commit, so both are stored before
                // the screen finishes.
                settings.edit().putString("positionId", code).commit();
                settings.edit().putString("positionName", value).commit();

                PositionListActivity.this.finish();
            }

        });
    }

    /**
     * Holds the row's name view, cached on the recycled row through its tag.
     */
    public final class ViewHolder {

        public TextView itemname;

    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.positionitem, null);
                holder.itemname = (TextView) convertView
                        .findViewById(R.id.itemname);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            holder.itemname.setText((String) mData.get(position).get(
                    "itemvalue"));

            String itemname = (String) mData.get(position).get("itemcode");
            // Highlights the saved position and paints every other row white; both branches set a
            // colour because a recycled row keeps whatever colour it had before.
            if (m_Selected.equals(itemname)) {
                convertView.setBackgroundColor(Define.SELECTED_ITEM_COLOR);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }

    }

}
