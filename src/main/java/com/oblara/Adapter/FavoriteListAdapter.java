/*
 * Inflates favoritelistitem rows into FavoriteListViewHolder objects. SellerRowsAdapter owns the
 * list and the tap and long-press wiring, and bind gives each holder the context before its row's
 * map.
 */
package com.oblara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblara.Activity.R;
import com.oblara.Adapter.holder.FavoriteListViewHolder;

import java.util.Map;

/**
 * Rows of the favourite sellers (layout favoritelistitem) for a RecyclerView.
 */
public class FavoriteListAdapter extends SellerRowsAdapter<FavoriteListViewHolder> {

	public FavoriteListAdapter(Context context) {
		super(context);
	}

	@Override
	public FavoriteListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row to the parent itself.
		View view = LayoutInflater.from(mContext).inflate(R.layout.favoritelistitem, parent, false);
		return new FavoriteListViewHolder(view);
	}

	@Override
	protected void bind(FavoriteListViewHolder holder, Map<String, Object> data) {
		holder.setContext(mContext);
		holder.setData(data);
	}
}
