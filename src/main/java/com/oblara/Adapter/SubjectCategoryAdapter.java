/*
 * Lists subject categories as rows that each show a name and an icon taken from a HashMap in the
 * public subjectCategoryList. Rows are recycled through a holder kept in the view tag, and each
 * icon is either loaded from a URL through Picasso or taken from a built-in drawable.
 */
package com.oblara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.oblara.Activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SubjectCategoryAdapter extends BaseAdapter {
	/**
	 * Has to be set before the adapter is used, because getCount reads its size directly.
	 */
	public ArrayList<HashMap<String, Object>> subjectCategoryList;
	
	Context mContext = null;
	
    private LayoutInflater mInflater;
    
	public SubjectCategoryAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		
		return subjectCategoryList.size();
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
		ViewHolderPopularSeller holder;

        if (convertView == null) {
            holder = new ViewHolderPopularSeller();
            convertView = mInflater.inflate(R.layout.subjectcategoryitem, null);

            holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
            holder.photo = (ImageView) convertView.findViewById(R.id.ItemImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderPopularSeller) convertView.getTag();
        }
        
        holder.itemname.setText((String) subjectCategoryList.get(position).get("ItemText"));
        
        String urlPhoto = (String)(subjectCategoryList.get(position).get("urlIcon"));
    	// Every map needs a String under "urlIcon": an empty string shows the subject_category_1
    	// drawable, and any other value is loaded as an image URL into the row's ImageView.
    	if(urlPhoto.equals("")){
    		holder.photo.setImageResource(R.drawable.subject_category_1);
    	}else{
			Picasso.with(mContext)
			.load(urlPhoto)
			.into(holder.photo);
    	}
        return convertView;
	}
	
public final class ViewHolderPopularSeller {  
        
        public TextView itemname;
        public ImageView photo;
    }

}
