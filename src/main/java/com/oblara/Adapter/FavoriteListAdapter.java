package com.oblara.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblara.Activity.R;
import com.oblara.Adapter.holder.FavoriteListViewHolder;

import java.util.List;
import java.util.Map;

/**
 * Rows of the favourite sellers (layout favoritelistitem) for a RecyclerView. A long press tells
 * the listener and then lets the context menu open.
 */
public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListViewHolder> {

	private Context mContext;
	private List<Map<String, Object>> mData;
	private OnItemClickLitener mOnItemClickLitener;

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	public FavoriteListAdapter(Context context) {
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
	public FavoriteListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.favoritelistitem, parent, false);
		return new FavoriteListViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final FavoriteListViewHolder holder, int position) {
		holder.setContext(mContext);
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
