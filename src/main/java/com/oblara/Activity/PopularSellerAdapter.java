/*
 * Turns a list of seller maps into cells, each showing the entry's "shortTitle" and a thumbnail
 * that Picasso loads from "urlThumbnail". The caller assigns popularSellerList directly, and every
 * adapter call reads that list as it stands.
 */
package com.oblara.Activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class PopularSellerAdapter extends BaseAdapter {
    /**
     * Must be set before the adapter is attached, since getCount reads it directly; each map needs
     * String values under "shortTitle" and "urlThumbnail".
     */
    public ArrayList<HashMap<String, Object>> popularSellerList;
    private LayoutInflater mInflater;

    Context mContext;
    public PopularSellerAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    public int getCount() {
        return popularSellerList.size();
    }

    /**
     * Returns the position itself, not the map stored there.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderPopularSeller holder;
        // A new cell gets its two views cached in a holder stored as its tag, and recycled cells
        // reuse that holder instead of searching again.
        if (convertView == null) {
            holder = new ViewHolderPopularSeller();
            convertView = mInflater.inflate(R.layout.popularselleritem, null);
            // The item layout clicks itself; here the grid's item click takes the tap.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
            holder.itemname = (TextView) convertView.findViewById(R.id.ItemText);
            holder.photo = (ImageView) convertView.findViewById(R.id.ItemImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderPopularSeller) convertView.getTag();
        }

        holder.itemname.setText((String)popularSellerList.get(position).get("shortTitle"));
        String url = (String)popularSellerList.get(position).get("urlThumbnail");
        // An empty URL shows the bundled default picture instead of starting a network load.
        if (url.equals("")) {
            holder.photo.setImageResource(R.drawable.defaultpicture_male);
        }
        else {
            Picasso.with(mContext).load(url).into(holder.photo);
        }

        return convertView;
    }

    public final class ViewHolderPopularSeller {
        public ImageView photo;
        public TextView itemname;
    }
}
