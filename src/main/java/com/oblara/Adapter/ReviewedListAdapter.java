package com.oblara.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblara.Activity.R;
import com.oblara.Adapter.holder.ReviewedListViewHolder;

import java.util.List;
import java.util.Map;

/**
 * Rows of the sellers viewed lately (layout searchhistoryitem, one name each) for a RecyclerView.
 * A long press tells the listener and then lets the context menu open.
 */
public class ReviewedListAdapter extends RecyclerView.Adapter<ReviewedListViewHolder> {

	private Context mContext;
	private List<Map<String, Object>> mData;
	private OnItemClickLitener mOnItemClickLitener;

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	public ReviewedListAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<Map<String, Object>> data) {
		mData = data;
	}

	public void setOnItemClickLitener(OnItemClickLitener listener) {
		mOnItemClickLitener = listener;
	}

	@Override
	public int getItemCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public ReviewedListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.searchhistoryitem, parent, false);
		return new ReviewedListViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ReviewedListViewHolder holder, int position) {
		holder.setData(mData.get(position));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickLitener != null)
					mOnItemClickLitener.onItemClick(v, holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mOnItemClickLitener != null)
					mOnItemClickLitener.onItemLongClick(v, holder.getAdapterPosition());
				return false;
			}
		});
	}
}
