/*
 * Shows the rows of a time axis from a list of maps passed in through updateDatas, each row with a
 * subject, a block, a match time and an optional comment. getView recycles row views through a
 * ViewHolder kept in the view tag, and uses the lastTime field to hide a time that equals the time
 * of the row bound just before.
 */
package com.oblara.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblara.Activity.R;
import com.oblara.common.StringUtil;

import java.util.List;
import java.util.Map;

public class SellerDetailAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String,Object>> mData;
	private LayoutInflater mInflater;
	/**
	 * Holds the matchTime of the row last bound in getView, so it follows the order in which rows
	 * are bound, not their positions.
	 */
	private String lastTime = "";
	
	public SellerDetailAdapter(Context context) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		
		// Until updateDatas is called, the list reports no rows.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		
		
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	/**
	 * Replaces the list reference and asks the attached list to redraw.
	 */
	public void updateDatas(List<Map<String,Object>> list){
		this.mData = list;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.view_item_time_axis, null);

            holder.subjectName = (TextView) convertView.findViewById(R.id.subjectName);
            holder.blockName = (TextView) convertView.findViewById(R.id.blockName);
            holder.matchTime = (TextView) convertView.findViewById(R.id.matchTime);
            holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		if(mData != null && mData.get(position) != null){

			Map<String,Object> item = mData.get(position);
            holder.subjectName.setText((String)item.get("subjectName"));
            holder.blockName.setText((String)item.get("blockName"));
            
            String matchTime = (String)(item.get("matchTime"));
            // Example: times "10:00", "10:00", "11:00" bound in that order show, hide, show.
            // INVISIBLE keeps the label's space, so the rows stay aligned.
            if(lastTime.equals(matchTime)){
            	holder.matchTime.setVisibility(View.INVISIBLE);
            	holder.matchTime.setText(matchTime);
            }else{
            	holder.matchTime.setVisibility(View.VISIBLE);
            	holder.matchTime.setText(matchTime);
            }
            lastTime = matchTime;
            
            String comment = (String)(item.get("comment"));
            // GONE removes the comment's space, and the text is cleared so a recycled row shows no
            // old comment.
            if(StringUtil.isEmpty(comment)){
            	holder.tvComment.setVisibility(View.GONE);
            	holder.tvComment.setText("");
            }else{
            	holder.tvComment.setVisibility(View.VISIBLE);
            	holder.tvComment.setText(comment);
            }
		}		
        return convertView;
	}
	
public final class ViewHolder {
        
        public TextView subjectName;
        public TextView blockName;
        public TextView matchTime;
        public TextView tvComment;
    }
}
