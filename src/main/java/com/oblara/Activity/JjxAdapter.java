/*
 * Fills list rows from jjxList, a public list of maps that starts empty and is filled by callers;
 * each row shows the map's description and loads its urlThumbnail through Picasso. Row views are
 * recycled through a ViewHolderPopularSeller stored in the view tag. openShow picks a photo, audio
 * or video screen for an attachment type and starts it with the attachment id.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.oblara.common.Define;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JjxAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	Context mContext;
	public List<Map<String, Object>> jjxList;

	public JjxAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		jjxList = new ArrayList<Map<String, Object>>();
	}

	@Override
	public int getCount() {
		return jjxList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public final class ViewHolderPopularSeller {
		public ImageView photo;
		public TextView description;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderPopularSeller holder = null;
		// Inflates and caches child views only for a new row; a recycled convertView reuses the
		// holder kept in its tag.
		if (convertView == null) {
			holder = new ViewHolderPopularSeller();
			convertView = mInflater.inflate(R.layout.jjx_item, null);
			// 注意了，这里findViewById是根据参数convertView中包含的子view
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.description = (TextView) convertView
					.findViewById(R.id.description);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderPopularSeller) convertView.getTag();
		}
		holder.description
				.setText((String) jjxList.get(position).get("description"));
		String urlThumbnail = (String) jjxList.get(position).get("urlThumbnail");
		// An empty urlThumbnail cancels any Picasso load still aimed at this recycled ImageView
		// and clears it, so the row does not keep a previous row's image.
		if (!"".equals(urlThumbnail)) {
			Picasso.with(mContext).load(urlThumbnail).into(holder.photo);
		} else {
			Picasso.with(mContext).cancelRequest(holder.photo);
			holder.photo.setImageDrawable(null);
		}
		
		holder.photo.setTag(position);

		return convertView;
	}

	private void openShow(String attachGuid, int attachType) {

		Intent intent = null;

		// The type code is compared against the Define.MeduimType codes; the started screen gets
		// the id and an empty action extra.
		if (Define.MeduimType.Photo.getCode() == attachType) {
			intent = new Intent(mContext, ShowPhotoActivity.class);
		} else if (Define.MeduimType.Audio.getCode() == attachType) {
			intent = new Intent(mContext, ShowAudioActivity.class);
		} else if (Define.MeduimType.Vidoe.getCode() == attachType) {
			intent = new Intent(mContext, ShowVideoActivity.class);
		}

		Bundle bundle = new Bundle();
		bundle.putString("id", attachGuid);
		bundle.putString("action", "");
		intent.putExtras(bundle);
		mContext.startActivity(intent);

	}


}
