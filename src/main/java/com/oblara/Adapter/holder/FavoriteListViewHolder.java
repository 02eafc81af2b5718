/*
 * Binds one favorite-seller row: the constructor finds its three text views and its thumbnail, and
 * setData fills them from a map, loading "urlThumbnail" with Picasso.
 */
package com.oblara.Adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.oblara.Activity.R;

import java.util.Map;

public class FavoriteListViewHolder extends RecyclerView.ViewHolder {
	
	public TextView sellerCode;
	public TextView sellerName;
	public TextView createdOn;
	public ImageView imgThumbnail;
	public Context contextHolder = null;
	public FavoriteListViewHolder(View itemView) {
		super(itemView);
		
		sellerCode = (TextView) itemView.findViewById(R.id.sellercode);
		sellerName = (TextView) itemView.findViewById(R.id.sellername);
		createdOn = (TextView) itemView.findViewById(R.id.createdon);
		imgThumbnail = (ImageView) itemView.findViewById(R.id.imgThumbnail);
		
	}
	
	/**
	 * Call this before setData, which passes this context to Picasso.with.
	 */
	public void setContext(Context context){
		contextHolder = context;
	}
	
    /**
     * Each map value is cast to String, so every key read here must hold a String.
     */
    public void setData(Map<String, Object> data) {
    	sellerCode.setText((String)data.get("sellerCode"));
    	sellerName.setText((String)data.get("sellerName"));
    	createdOn.setText((String)data.get("createdOn"));
		Picasso.with(contextHolder)
			.load((String)data.get("urlThumbnail"))
			.into(imgThumbnail);
    }
}
