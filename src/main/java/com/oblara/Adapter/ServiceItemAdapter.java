/*
 * Lists service items as plain text rows: each HashMap in the public serviceItemList supplies its
 * "ItemText" string, and getView recycles row views through a ViewHolderServiceItem stored as the
 * view tag.
 */
package com.oblara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblara.Activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceItemAdapter extends BaseAdapter {
	/**
	 * Must be assigned before the list view asks for a count, because getCount reads its size
	 * without a null check.
	 */
	public ArrayList<HashMap<String, Object>> serviceItemList;
	
	Context mContext = null;
	
    private LayoutInflater mInflater;
    
	public ServiceItemAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		
		return serviceItemList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderServiceItem holder;

        // Inflates the row and looks up the TextView only for a new row; a recycled row reuses the
        // holder saved in its tag.
        if (convertView == null) {
            holder = new ViewHolderServiceItem();
            convertView = mInflater.inflate(R.layout.serviceitemitem, null);

            holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderServiceItem) convertView.getTag();
        }
        
        holder.itemname.setText((String) serviceItemList.get(position).get("ItemText"));  

        return convertView;
	}
	
public final class ViewHolderServiceItem {  
        
        public TextView itemname;
    }
}
