/*
 * Builds a three-column destination picker whose columns are filled level by level from HTTP
 * requests, and reports the final choice to the caller's Handler. The caller must call makeView
 * before getFilterCondition, because the top-level response writes into primaryAdapter, which only
 * getViewFromXml creates. Picking a first-column item requests the second column, and picking a
 * second-column item requests the third. Every request goes through doGetContent, whose callback
 * picks the list to fill from the shared fields mLevelId and mNextListView. One click listener
 * serves all three columns; an itemCode of 0 in the first two columns, or any pick in the third,
 * sends a Message with what 7 and a DestinationInfo in obj.
 */
package com.oblara.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.oblara.Activity.MyApplication;
import com.oblara.Activity.R;
import com.oblara.common.Define;
import com.oblara.common.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationFilterView
{
    /**
     * These two values are written into the outgoing Message's arg fields by the click listener;
     * neither is read anywhere else in this class.
     */
    public static final int BLOCK_SETTED = 16; // 已给出筛选条件

    public static final int BLOCK_NOT_SETTED = 17; // 未给出筛选条件

    private Context mContext;

    private Handler mHandler;

    /**
     * Turns true when the first top-level response arrives. After that, getFilterCondition sends
     * nothing, and later top-level responses are dropped until setDataGetted(false) is called.
     */
    private boolean isDataGetted = false;

    private View districtionView;

    private ListView primaryList;

    private ListView secondaryList;

    private ListView thirdList;

    private List<DestinationInfo> primaryData = new ArrayList<DestinationInfo>();

    private List<DestinationInfo> secondaryData = new ArrayList<DestinationInfo>();

    private List<DestinationInfo> thirdData = new ArrayList<DestinationInfo>();

    /**
     * Names the column that the next non-top response fills. getSecondList and getProvinceList set
     * it just before their request, and onSuccess compares it by identity.
     */
    private ListView mNextListView;

    /**
     * Stays at -1 until the first request. It then holds the level id of the latest request, which
     * onSuccess compares with the top code to route the response.
     */
    private int mLevelId = -1;

    private DistrictionAdapter primaryAdapter;

    private DistrictionAdapter secondaryAdapter;

    private DistrictionAdapter thirdAdapter;

    public DestinationFilterView(Context context, Handler handler)
    {
        mContext = context;
        mHandler = handler;
    }

    public boolean isDataGetted()
    {
        return isDataGetted;
    }

    public void setDataGetted(boolean isDataGetted)
    {
        this.isDataGetted = isDataGetted;
    }

    /**
     * Inflates only on the first call, so later listHeight values are ignored. Each column gets
     * three fifths of listHeight by integer math: 1000 gives 600, and 7 gives 21/5 = 4.
     */
    public View makeView(int listHeight)
    {
        if (districtionView == null)
        {

            getViewFromXml(listHeight * 3 / 5);

        }
        return districtionView;
    }

    /**
     * Calls made before the first response arrives each send a request, but onSuccess keeps only
     * the first top-level result because of the isDataGetted check.
     */
    public void getFilterCondition()
    {
        if (isDataGetted)
        {
            return;
        }
        
        getTopList();
    }

    /**
     * Only the first column gets an adapter here. The second and third adapters are built when
     * their first response arrives, so they stay null until then.
     */
    private void getViewFromXml(int itemHeight)
    {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        districtionView = inflater.inflate(
                R.layout.seller_destination_filter_view, null);

        primaryList = (ListView) districtionView
                .findViewById(R.id.primary_filter_list);
        secondaryList = (ListView) districtionView
                .findViewById(R.id.secondary_filter_list);
        thirdList = (ListView) districtionView
                .findViewById(R.id.third_filter_list);

        primaryList.getLayoutParams().height = itemHeight;
        secondaryList.getLayoutParams().height = itemHeight;
        thirdList.getLayoutParams().height = itemHeight;

        primaryAdapter = new DistrictionAdapter(primaryData);
        primaryList.setAdapter(primaryAdapter);

        primaryList.setOnItemClickListener(itemClickListener);
        secondaryList.setOnItemClickListener(itemClickListener);
        thirdList.setOnItemClickListener(itemClickListener);
    }

    /**
     * The three columns are told apart by the parent view's id, so the ids in the layout must
     * match these case labels.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index,
                long id)
        {
            int listId = parent.getId();
            DestinationInfo info;
            Message msg;
            String noPreference = mContext.getResources().getString(
                    R.string.nopreference);
            switch (listId)
            {
                case R.id.primary_filter_list:
                    info = (DestinationInfo) primaryAdapter.getItem(index);
                    // An itemCode of 0 ends the selection at this column. It is sent at once with
                    // BLOCK_NOT_SETTED in arg1, and no further column is requested.
                    if (info.itemCode == 0)
                    {
                        // 第一项选择了“不限地区”
                        msg = new Message();
                        msg.obj = info;
                        msg.what = 7;
                        msg.arg1 = BLOCK_NOT_SETTED;

                        mHandler.sendMessage(msg);
                    }
                    else
                    {
                        // The highlight is recorded before the request, so the first column shows
                        // the pick while the next list loads.
                        primaryAdapter.setSelectedPosition(index);
                        getSecondList(info);
                    }

                    break;
                case R.id.secondary_filter_list:
                    info = (DestinationInfo) secondaryAdapter.getItem(index);
                    if (info.itemCode == 0)
                    {
                        // 第一项选择了“不限地区”
                        msg = new Message();
                        msg.obj = info;
                        msg.what = 7;
                        msg.arg1 = BLOCK_NOT_SETTED;

                        mHandler.sendMessage(msg);
                    }
                    else
                    {
                        // secondaryAdapter never calls becomeParentAdapter, so no highlight is
                        // drawn here. The stored position is what getSelectedData returns when the
                        // third column's no-preference row is picked.
                        secondaryAdapter.setSelectedPosition(index);
                        getProvinceList(info);
                    }

                    break;
                case R.id.third_filter_list:
                    info = (DestinationInfo) thirdAdapter.getItem(index);
                    msg = new Message();
                    // This row is matched by its text against the nopreference string, not by
                    // itemCode. On a match, the handler receives the second-column entry picked
                    // earlier instead of this row.
                    if (info.itemDescriptor.equals(noPreference))
                    {
                        // 第一项选择了“不限地”
                        info = secondaryAdapter.getSelectedData();
                        msg.arg1 = BLOCK_NOT_SETTED;

                    }
                    else
                    {
                        // 指定了二级地区
                        msg.arg2 = BLOCK_SETTED;
                    }

                    msg.obj = info;
                    msg.what = 7;

                    mHandler.sendMessage(msg);

                    break;
            }
        }
    };

    private void getTopList()
    {
        // The top request asks the server to insert a no-preference entry. mNextListView is not
        // touched here, since onSuccess routes top-level responses by mLevelId alone.
        mLevelId = Define.DestinationLevelId.Top.getCode();

        String url = String
                .format("%s/http/destination?DestinationLevelId=%d&InsertNoPreference=1",
                        Helper.getHostIp(MyApplication.getInstance()),
                        mLevelId);
        url = Helper.appendCommonUrlPara(url, mContext);

        doGetContent(url);
    }

    private void getSecondList(DestinationInfo info)
    {
        // The clicked item's own levelId and itemCode become DestinationLevelId and DestinationId,
        // so the server returns that item's children.
        mLevelId = info.levelId;
        int id = info.itemCode;

        String url = String.format(
                "%s/http/destination?DestinationLevelId=%d&DestinationId=%d",
                Helper.getHostIp(MyApplication.getInstance()), mLevelId,
                id);
        url = Helper.appendCommonUrlPara(url, mContext);

        // Both lower columns are emptied, so a third column from an earlier pick is not left under
        // a new second-level list. Adapters that do not exist yet are skipped.
        secondaryData.clear();
        thirdData.clear();

        if (secondaryAdapter != null)
        {
            secondaryAdapter.notifyDataSetChanged();
        }

        if (thirdAdapter != null)
        {
            thirdAdapter.notifyDataSetChanged();
        }

        mNextListView = secondaryList;
        doGetContent(url);
    }

    private void getProvinceList(DestinationInfo info)
    {
        mLevelId = info.levelId;
        int id = info.itemCode;

        // Only the third column is cleared here, and this request adds InsertAll=1, unlike the
        // second-level one.
        String url = String
                .format("%s/http/destination?DestinationLevelId=%d&DestinationId=%d&InsertAll=1",
                        Helper.getHostIp(MyApplication.getInstance()),
                        mLevelId, id);
        url = Helper.appendCommonUrlPara(url, mContext);

        thirdData.clear();

        if (thirdAdapter != null)
        {
            thirdAdapter.notifyDataSetChanged();
        }

        mNextListView = thirdList;
        doGetContent(url);
    }

    protected void doGetContent(String url)
    {
        String lanuage = Helper.getLanguageEnv();

        // A new client with a persistent cookie store is built for each request, and it sends the
        // language from Helper.getLanguageEnv as Accept-Language.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.addHeader("Accept-Language", lanuage);

        client.get(url, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody)
            {
                // new String(byte[]) decodes with the platform default charset.
                String obj = new String(responseBody);
                if (mLevelId == Define.DestinationLevelId.Top.getCode())
                {
                    if (!isDataGetted)
                    {
                        // The flag is set before parsing, so a top-level response that fails to
                        // parse still counts as loaded, and getFilterCondition will not ask again.
                        isDataGetted = true;

                        // Clearing here lets a reload after setDataGetted(false) replace the first
                        // column rather than append to it.
                        primaryData.clear();
                        showTopLevelDestination(obj);
                    }
                }
                else
                {
                    // A non-top response fills whichever column mNextListView points to when the
                    // response arrives.
                    if (mNextListView == secondaryList)
                    {
                        showSecondLevelDestiontionList(obj);
                    }
                    else if (mNextListView == thirdList)
                    {
                        showThirdLevelDestiontionList(obj);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error)
            {
                // A failure only shows a toast. For the top level, isDataGetted stays false, so a
                // later getFilterCondition call requests again.
                Toast.makeText(mContext, R.string.get_data_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects an object whose "list" array holds entries with levelId, id and name. On a
     * JSONException, the entries added before the bad one stay and the adapter is still refreshed.
     */
    private void showTopLevelDestination(String result)
    {
        JSONArray verticalInfo = null;
        try
        {
            JSONObject jsonObj = new JSONObject(result);
            verticalInfo = (JSONArray) jsonObj.get("list");

            for (int i = 0; i < verticalInfo.length(); i++)
            {
                JSONObject sonOj = (JSONObject) verticalInfo.opt(i);
                int levelId = sonOj.getInt("levelId");
                int id = sonOj.getInt("id");
                String name = sonOj.getString("name");

                DestinationInfo dist = new DestinationInfo();
                dist.levelId = levelId;
                dist.itemCode = id;
                dist.itemDescriptor = name;
                primaryData.add(dist);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        primaryAdapter.notifyDataSetChanged();
        // Marks the first column as a parent, so its rows get the parent backgrounds and the
        // selected row is drawn checked.
        primaryAdapter.becomeParentAdapter();
    }

    /**
     * Parsing is the same as for the top level, but entries are appended to secondaryData, which
     * getSecondList has already emptied.
     */
    private void showSecondLevelDestiontionList(String result)
    {
        JSONArray verticalInfo = null;
        try
        {
            JSONObject jsonObj = new JSONObject(result);
            verticalInfo = (JSONArray) jsonObj.get("list");

            for (int i = 0; i < verticalInfo.length(); i++)
            {
                JSONObject sonOj = (JSONObject) verticalInfo.opt(i);
                int levelId = sonOj.getInt("levelId");
                int id = sonOj.getInt("id");
                String name = sonOj.getString("name");

                DestinationInfo dist = new DestinationInfo();
                dist.levelId = levelId;
                dist.itemCode = id;
                dist.itemDescriptor = name;
                secondaryData.add(dist);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (secondaryAdapter == null)
        {
            // The adapter wraps the same secondaryData list object. Later clear and add calls on
            // that list show through after notifyDataSetChanged.
            secondaryAdapter = new DistrictionAdapter(secondaryData);
            secondaryList.setAdapter(secondaryAdapter);
        }

        secondaryAdapter.notifyDataSetChanged();
    }

    private void showThirdLevelDestiontionList(String result)
    {
        JSONArray verticalInfo = null;
        try
        {
            JSONObject jsonObj = new JSONObject(result);
            verticalInfo = (JSONArray) jsonObj.get("list");

            for (int i = 0; i < verticalInfo.length(); i++)
            {
                JSONObject sonOj = (JSONObject) verticalInfo.opt(i);
                int levelId = sonOj.getInt("levelId");
                int id = sonOj.getInt("id");
                String name = sonOj.getString("name");

                DestinationInfo dist = new DestinationInfo();
                dist.levelId = levelId;
                dist.itemCode = id;
                dist.itemDescriptor = name;
                thirdData.add(dist);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (thirdAdapter == null)
        {
            // Like the second column, this adapter never becomes a parent, so its rows always have
            // a transparent background.
            thirdAdapter = new DistrictionAdapter(thirdData);
            thirdList.setAdapter(thirdAdapter);
        }

        thirdAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the owner's list directly. The enclosing class changes that list and then calls
     * notifyDataSetChanged.
     */
    private class DistrictionAdapter extends BaseAdapter
    {
        private List<DestinationInfo> mData;

        /**
         * -1 means nothing is picked. getSelectedData needs setSelectedPosition to have been
         * called with a valid index first, because List.get(-1) throws.
         */
        private int selectedPosition = -1;

        private boolean isParentAdapter = false;

        public DistrictionAdapter(List<DestinationInfo> data)
        {
            mData = data;
        }

        public void becomeParentAdapter()
        {
            isParentAdapter = true;
        }

        public DestinationInfo getSelectedData()
        {
            return mData.get(selectedPosition);
        }

        /**
         * notifyDataSetChanged redraws the rows, so the old selection loses its checked
         * background.
         */
        public void setSelectedPosition(int position)
        {
            this.selectedPosition = position;
            notifyDataSetChanged();

        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int positioin)
        {
            // The row id is simply the position.
            return positioin;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.filter_item, null);
            }

            // With isParentAdapter true and selectedPosition 2, row 2 gets the checked drawable
            // and the others get the normal one. A non-parent adapter makes every row transparent.
            // Every branch sets a background, so recycled rows never keep an old one.
            if (selectedPosition == position && isParentAdapter)
            {
                convertView
                        .setBackgroundResource(R.drawable.parent_list_item_check);
            }
            else
            {
                if (isParentAdapter)
                {
                    convertView
                            .setBackgroundResource(R.drawable.parent_list_item_normal);
                }
                else
                {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            // The tag holds the itemCode, autoboxed to an Integer.
            convertView.setTag(mData.get(position).itemCode);

            TextView textView = (TextView) convertView
                    .findViewById(R.id.filter_item_txt);
            textView.setText(mData.get(position).itemDescriptor);

            return convertView;
        }
    }

    /**
     * A non-static inner class, so instances can only be created through an enclosing
     * DestinationFilterView. The levelId and itemCode from the server feed the next request's
     * parameters.
     */
    public class DestinationInfo
    {
        public int itemCode;

        public String itemDescriptor;

        public int levelId;
    }

}
