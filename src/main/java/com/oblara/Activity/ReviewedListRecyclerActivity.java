/*
 * Lists the sellers stored in the local reviewed-history table and lets the user open or delete
 * them. getData copies each cursor row into a map holding the seller code and name. initData then
 * puts that list into a new adapter on the recycler view. A tap opens SellerDetailsActivity for
 * that row's code. A long press records the row position, which the context menu handler reads for
 * View or Delete. Delete removes the code through the database helper and rebuilds the whole list.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.oblara.Adapter.ReviewedListAdapter;
import com.oblara.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewedListRecyclerActivity extends FragmentActivityBase{	
	protected static final int MENU_VIEW = 1;
	protected static final int MENU_REMOVE = 2;
	protected static final int MENU_DELETE = 3;
	private RecyclerView myListView;
	/**
	 * Created on first use in getData and reused by later reloads and by the delete action.
	 */
	private DbHelper db;
	protected static final String TAG = "ReviewedListActivity";
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reviewedlistrecycler);
		super.setCustomTitle(R.string.reviewed_history);
		super.initGesture();
		initData();
	}
	
	private List<Map<String, Object>> getData() {
		 List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		 myListView = (RecyclerView)findViewById(R.id.reviewedlist);
		 if (db == null) db = new DbHelper(ReviewedListRecyclerActivity.this);
		 Cursor cursor = db.selectReviewedHistory();
		 int cursorSize = cursor.getCount();
	     // The loop runs getCount times, and moveToNext steps from before the first row, so each
	     // row is read once.
	     for(int i=0;i<cursorSize;i++){
	       cursor.moveToNext();
	       Map<String, Object> map = new HashMap<String, Object>();
	       // Column 2 holds the display name and column 1 the code, in the column order the
	       // history query returns.
	       String sellerName = cursor.getString(2);
	       String sellerCode = cursor.getString(1);
	       map.put("itemvalue", sellerName);
		   map.put("itemcode", sellerCode);
		   list.add(map);
	     }
	     // The cursor is closed once every row has been copied into maps, so the list no longer
	     // depends on it.
	     cursor.close();
 	    return list;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reads the position stored by the latest long press; before any long press it is 0, the
		// first row.
		String code = (String) mData.get(longClickPosition).get("itemcode");
		switch (item.getItemId()) {
			case MENU_VIEW:
				Intent intent = new Intent(ReviewedListRecyclerActivity.this,SellerDetailsActivity.class);
				intent.putExtra("sellerCode", code);
				startActivity(intent);
				// Returning true consumes the selection, so only the remove path also calls the
				// superclass.
				return true;
			case MENU_REMOVE:
				db.delete(code);
				// After the delete, the list is rebuilt from the table and a new adapter replaces
				// the old one.
				initData();
				break;
			default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Rows currently shown; indexes match adapter positions because this same list is handed to
	 * the adapter.
	 */
	private List<Map<String,Object>> mData ;
	
	private void initData(){
		mData = getData();
		myListView = (RecyclerView) findViewById(R.id.reviewedlist);
		myListView.setLayoutManager(new LinearLayoutManager(this));
		// A fresh adapter is made on each reload, so listeners are attached again every time.
		ReviewedListAdapter adapter = new ReviewedListAdapter(this);
		adapter.setData(mData);
		myListView.setItemAnimator(new DefaultItemAnimator());
		myListView.setAdapter(adapter);
		adapter.setOnItemClickLitener(new ReviewedListAdapter.OnItemClickLitener() {
			
			@Override
			public void onItemLongClick(View view, int position) {
				// The position is only stored here; the context menu that follows a long press
				// uses it.
				longClickPosition = position;
			}
			
			@Override
			public void onItemClick(View view, int position) {
				String id = (String) mData.get(position).get("itemcode");
				Intent intent = new Intent(ReviewedListRecyclerActivity.this,SellerDetailsActivity.class);
				intent.putExtra("sellerCode", id);
				startActivity(intent);
			}
		});
		
		myListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				 menu.setHeaderTitle(R.string.operation);
		           //add()方法的四个参数，依次是：
		           //1、组别，如果不分组的话就写Menu.NONE,
		           //2、Id，这个很重要，Android根据这个Id来确定不同的菜单
		           //3、顺序，那个菜单现在在前面由这个参数的大小决定
		           //4、文本，菜单的显示文本
		           menu.add(0, MENU_VIEW, 0, R.string.view);
		           // The item ids MENU_VIEW and MENU_REMOVE are the ones onContextItemSelected
		           // switches on.
		           menu.add(0, MENU_REMOVE, 1, R.string.delete);
			}
		});
	}
	
	/**
	 * Shared between the long-click callback and the menu handler.
	 */
	protected int longClickPosition = 0;
	
}
