package com.oblara.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * What the seller rows of the favourites and of the viewed sellers share: the data, and the
 * listener told of a tap or a long press (after which the context menu may open).
 */
public abstract class SellerRowsAdapter<H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<H> {

	protected Context mContext;
	private List<Map<String, Object>> mData;
	private OnItemClickLitener mOnItemClickLitener;

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	public SellerRowsAdapter(Context context) {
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

	protected abstract void bind(H holder, Map<String, Object> data);

	@Override
	public void onBindViewHolder(final H holder, int position) {
		bind(holder, mData.get(position));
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
