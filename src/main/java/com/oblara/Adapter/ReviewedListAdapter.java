/*
 * Inflates searchhistoryitem rows into ReviewedListViewHolder objects. SellerRowsAdapter owns the
 * list and the tap and long-press wiring, and bind passes each holder only its row's map, with no
 * context.
 */
package com.oblara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblara.Activity.R;
import com.oblara.Adapter.holder.ReviewedListViewHolder;

import java.util.Map;

/**
 * Rows of the sellers viewed lately (layout searchhistoryitem, one name each) for a RecyclerView.
 */
public class ReviewedListAdapter extends SellerRowsAdapter<ReviewedListViewHolder> {

	public ReviewedListAdapter(Context context) {
		super(context);
	}

	@Override
	public ReviewedListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row to the parent itself.
		View view = LayoutInflater.from(mContext).inflate(R.layout.searchhistoryitem, parent, false);
		return new ReviewedListViewHolder(view);
	}

	@Override
	protected void bind(ReviewedListViewHolder holder, Map<String, Object> data) {
		holder.setData(data);
	}
}
