/*
 * Binds a list of string-keyed maps to rows of the sellerdeailsshowlistitem layout, one map per
 * row. Inflated rows are reused through a ViewHolder kept in each row's tag. getView reads the
 * description, publishedOn and urlThumbnail strings from each map and loads the thumbnail with
 * Picasso.
 */
package com.oblara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.oblara.Activity.R;

import java.util.List;
import java.util.Map;

public class ShowAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	Context mContext;
	/**
	 * The constructor does not set this list, so callers must assign it before the list asks for
	 * getCount. Each map's values for the keys read in getView must be Strings or null, or the
	 * casts fail.
	 */
	public List<Map<String, Object>> mData;
	
	public ShowAdapter(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A row is inflated and its child views are looked up only once; a recycled row takes its
		// holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.sellerdeailsshowlistitem, null);
			holder.description = (TextView) convertView
					.findViewById(R.id.description);
			holder.publishedOn = (TextView) convertView
					.findViewById(R.id.publishedOn);
			holder.status = (TextView) convertView
					.findViewById(R.id.status);
			holder.photo = (ImageView) convertView
					.findViewById(R.id.photo);
			holder.buttonGoPay = (Button) convertView.findViewById(R.id.gopay);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String question_id = (String) mData.get(position).get("id");
		holder.description.setText((String) mData.get(position).get("description"));
		holder.publishedOn.setText((String) mData.get(position).get("publishedOn"));

		String url = (String) mData.get(position).get("url");
		holder.photo.setTag(position);
		String urlThumbnail = (String) mData.get(position).get("urlThumbnail");
		// An empty thumbnail string cancels any load still pending for this recycled ImageView and
		// clears it, so the row neither keeps nor later receives the previous row's picture.
		if (!"".equals(urlThumbnail)) {
			Picasso.with(mContext).load(urlThumbnail).into(holder.photo);
		} else {
			Picasso.with(mContext).cancelRequest(holder.photo);
			holder.photo.setImageDrawable(null);
		}
		
		return convertView;
	}
	
	public final class ViewHolder {
		public TextView description;
		public TextView publishedOn;
		public TextView status;
		public ImageView photo;
		public Button buttonGoPay;
	}
}
