/*
 * Binds one reviewed-item row by showing the map's "itemvalue" string in the itemname view, which
 * the constructor looks up once.
 */
package com.oblara.Adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblara.Activity.R;

import java.util.Map;

public class ReviewedListViewHolder extends RecyclerView.ViewHolder {
	
	public View root = null;
	public TextView name;
	
	public ReviewedListViewHolder(View itemView) {
		super(itemView);
		
		name = (TextView) itemView.findViewById(R.id.itemname);

	}
	
    public void setData(Map<String, Object> data) {
    	
    	name.setText((String)data.get("itemvalue"));
    }
}
