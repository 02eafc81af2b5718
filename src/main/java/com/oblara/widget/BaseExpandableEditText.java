/*
 * Abstract edit text with a tap-to-clear icon on the right and an optional suggestion popup. A
 * TextWatcher keeps the left icon and adds the delete icon whenever the text is non-empty, then
 * calls the subclass hook inputChanged. When isShowSearch allows it, each change sends an
 * asynchronous GET to getSearchUrl with the text as q. Each reply is a JSON array of objects whose
 * name fields fill a non-modal ListPopupWindow under the field. Picking an item writes it into the
 * field and sets isChooseSearchItem, so that write does not start another search.
 */
package com.oblara.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.oblara.Activity.R;
import com.oblara.common.Helper;
import com.oblara.common.StringUtil;
import com.oblara.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExpandableEditText
 */
public abstract class BaseExpandableEditText extends AppCompatEditText {
    /**
     * 右侧的图片
     */
    private Drawable rightDrawable;
    private Rect rect;
    /**
     * Holds the latest non-empty suggestion list; the popup adapter and the item click handler
     * both read it.
     */
    private List<String> mSearchItems;

    /**
     * Set just before an item click writes into the field; the next afterTextChanged clears it and
     * returns early, so a chosen suggestion triggers no new request.
     */
    private boolean isChooseSearchItem = false;
    /**
     * Subclasses set this, usually from inputChanged, to switch searching on or off for the
     * current text.
     */
    protected boolean mIsShowSearch = false;

    /**
     * Created lazily on the first non-empty reply, then reused for later ones.
     */
    private ListPopupWindow listPopupWindow;
    protected Context mContext;

    public BaseExpandableEditText(Context context) {
        super(context);
        mContext = context;
        // 绑定事件
        changeEvent(context, null);
    }

    public BaseExpandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // 绑定事件
        changeEvent(context, attrs);
    }

    public BaseExpandableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        // 绑定事件
        changeEvent(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (rightDrawable != null) {
                    rect = rightDrawable.getBounds();
                    // 点击的x坐标要大于控件的宽度-还有size的右边距离，这样才是点击在删除按钮的位置上
                    int x = (int) event.getX();
                    // A release counts as a tap on the delete icon when it lands in the icon's
                    // width plus a 10-pixel margin at the right edge, e.g. width 600 and icon 48
                    // clears for x above 542.
                    if (x > this.getWidth() - rect.width() - 10) {
                        this.setText("");
                        event.setAction(MotionEvent.ACTION_CANCEL);// 设置事件为取消，这样没有点击事件的效果。
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A null right drawable leaves rightDrawable unchanged, so it keeps the last icon set.
        // setCompoundDrawablesWithIntrinsicBounds ends in this method, which is how the watcher's
        // delete icon is captured.
        if (right != null) {
            rightDrawable = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void finalize() throws Throwable {
        // 回收工作
        rightDrawable = null;
        rect = null;
        super.finalize();
    }

    /**
     * Called on every text change, before isShowSearch is checked, so a subclass can update
     * mIsShowSearch for the current text.
     */
    abstract void inputChanged(String input);

    protected boolean isShowSearch(){
     return mIsShowSearch;
    }

    /**
     * 绑定事件 根据输入状态来改变右侧的图标。
     *
     * @param context context
     * @param attrs attrs
     */
    private void changeEvent(Context context, AttributeSet attrs) {
        // The attributes are recycled at once and none are read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExpandableEditText);
        array.recycle();

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Index 0 is the left drawable; keeping it means only the right icon toggles
                // between none and the delete icon.
                Drawable drawable = getCompoundDrawables()[0];
                String input = getText().toString();
                if (StringUtil.isEmpty(input)) {
                    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                            getResources().getDrawable(R.drawable.delete_icon_normal), null);
                }

                inputChanged(s.toString());

                // With searching off, the function returns here. Any open popup stays as it is.
                if (!isShowSearch()){ return;}
                if (isChooseSearchItem) {
                    isChooseSearchItem = false;
                    return;
                }
                // 处理自动补全，搜索
                if (!TextUtils.isEmpty(s)) {
                    if (isShowSearch()){
                        search(s.toString());
                    }else {
                        if (listPopupWindow != null && listPopupWindow.isShowing()){
                            listPopupWindow.dismiss();
                        }
                    }
                } else {
                    // Clearing the text closes an open popup instead of sending a request with an
                    // empty keyword.
                    if (listPopupWindow != null && listPopupWindow.isShowing()) {
                        listPopupWindow.dismiss();
                    }
                }
            }
        });
    }

    /**
     * 展示搜索匹配窗口
     */
    private void showMatchWindow() {
        // When the popup is already open, only its adapter is swapped, so the list refreshes in
        // place without building a new window.
        if (listPopupWindow != null && listPopupWindow.isShowing()) {
            listPopupWindow.setAdapter(new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_list_item_1, mSearchItems));
            listPopupWindow.show();
            return;
        }

        listPopupWindow = new ListPopupWindow(getContext());
        listPopupWindow.setAdapter(new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_1, mSearchItems));
        listPopupWindow.setAnchorView(BaseExpandableEditText.this);
        listPopupWindow.setVerticalOffset(UiUtils.d2p(getContext(), 4));
        // A non-modal popup lets touches outside it go through, so the user can keep editing the
        // field while suggestions show.
        listPopupWindow.setModal(false);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag has to be set before setText, because setText fires afterTextChanged
                // synchronously.
                isChooseSearchItem = true;
                BaseExpandableEditText.this.setText(mSearchItems.get(position));
                BaseExpandableEditText.this.setSelection(mSearchItems.get(position).length());
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.show();
    }

    private void search(final String keyword) {
        // Each keystroke sends its own request. A response whose keyword no longer matches the
        // current text is ignored.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Every request gets a fresh client, but cookies persist across requests through a store
        // built on the widget's context.
        httpClient.setCookieStore(new PersistentCookieStore(mContext));
        String url = getSearchUrl();
        RequestParams params = new RequestParams();
        params.put("q", keyword);
        httpClient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!keyword.equals(getText().toString())) {
                    return;
                }
                String json = new String(responseBody);
                List<String> searchItems = new ArrayList<>();
                try {
                    // Each element must be an object. A missing name yields an empty string, and a
                    // parse error keeps the items read before it, e.g. two good objects then a bad
                    // one give two items.
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        searchItems.add(item.optString("name"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty result closes the popup rather than showing an empty list.
                if (searchItems.size() == 0) {
                    if (listPopupWindow != null) {
                        listPopupWindow.dismiss();
                    }
                    return;
                }

                mSearchItems = searchItems;
                // The popup appears 300 ms after the reply. postDelayed runs the Runnable on the
                // view's UI thread.
                BaseExpandableEditText.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMatchWindow();
                    }
                }, 300);
            }

            // Failed requests are ignored, leaving any open popup with its previous items.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { }
        });
    }

    /**
     * The default endpoint is the emailprovider path on the host that Helper.getHostIp returns;
     * subclasses may override it.
     */
    protected String getSearchUrl(){
        return String.format("%s/http/emailprovider", Helper.getHostIp(getContext()));
    }
}
