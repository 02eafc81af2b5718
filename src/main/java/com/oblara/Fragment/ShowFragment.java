/*
 * Shows entries from a JSON string as list rows with a description, a date and a thumbnail. The
 * caller stores the JSON with setmString and then calls showData with the activity whose layout
 * holds the list. showData builds mData from the listShow array and attaches a new MyAdapter. Each
 * row's image reports clicks to the activity, which must therefore implement View.OnClickListener.
 */
package com.oblara.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;
import com.oblara.Activity.R;
import com.oblara.common.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragment extends Fragment {

    /**
     * The raw JSON that showData parses. showData does nothing while this is null, so setmString
     * must be called first.
     */
    private String mString;
    private Activity mActivity;
    
    private List<Map<String, Object>> mData;

    public String getmString() {
		return mString;
	}

	public void setmString(String mString) {
		this.mString = mString;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sellerdetailsshow, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {      
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override 
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so getView can route image clicks to the host. showData overwrites it with the
        // activity it is given.
        this.mActivity = activity;      
    }
	
	public void showData(Activity activity) {
		this.mActivity = activity;
		if (mString != null)
	    {
		    // The list is found through the activity, not through this fragment's own view, so it
		    // must already be in the activity's view hierarchy when showData runs.
		    PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) activity.findViewById(R.id.lListView);
		    ListView mActualListView = mPullRefreshListView.getRefreshableView();
		    MyAdapter adapter = new MyAdapter(mActivity);
			mData = new ArrayList<Map<String, Object>>();
			// Each call makes a new mData and adapter, so repeated calls replace the rows instead
			// of appending to them.
			mActualListView.setAdapter(adapter);
			// A missing listShow key, or a missing field in an item, throws JSONException and
			// stops parsing. Rows already added stay, and the adapter is still notified below.
			try {
				JSONObject result = new JSONObject(mString);
				JSONArray items = (JSONArray) result.get("listShow");
				int currItemCount = items.length();
				for (int i = 0; i < currItemCount; i++) {
					JSONObject item = (JSONObject) items.opt(i);	
					
					String id = item.getString("id");
					id = Helper.checkStringNull(id);
					
					String description = item.getString("description");
					description = Helper.checkStringNull(description);
					
					String publishedOn = item.getString("publishedOn");
					publishedOn = Helper.checkStringNull(publishedOn);
					
					String thumbPath = item.getString("thumbPath");
					thumbPath = Helper.checkStringNull(thumbPath);
					
					String url = item.getString("url");
					url = Helper.checkStringNull(url);
									
					Map<String, Object> map = new HashMap<String, Object>();
		    		map.put("id", id);
		    		map.put("description", description);
            		map.put("publishedOn", publishedOn); 
            		map.put("thumbPath", thumbPath);
		    		map.put("url", url);
		    		mData.add(map);
		    		
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The adapter was attached before parsing filled mData, so this call is what makes the
			// list show the new rows.
			adapter.notifyDataSetChanged();	    
	    }
	}
	
	public final class ViewHolder {
		public TextView description;
		public TextView publishedOn;
		public TextView status;
	    public ImageView photo;
	    public Button buttonGoPay;
	}
	
	public class MyAdapter extends BaseAdapter {
		Context mContext;
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			mContext = context;
			this.mInflater = LayoutInflater.from(context);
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

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.sellerdeailsshowlistitem, null);

				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.publishedOn = (TextView) convertView.findViewById(R.id.publishedOn);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				holder.buttonGoPay = (Button) convertView.findViewById(R.id.gopay);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
            String id = (String) ((Map) mData.get(position)).get("id");
			
			holder.description.setText((String) ((Map) mData.get(position)).get("description"));
			holder.publishedOn.setText((String) ((Map) mData.get(position)).get("publishedOn"));
			 
			// the full-size url rides on the tag for the activity's click handler
			String url = (String) ((Map) mData.get(position)).get("url");
			holder.photo.setTag(url);
	        // The cast throws ClassCastException unless the activity implements
	        // View.OnClickListener.
	        holder.photo.setOnClickListener((View.OnClickListener) mActivity);
	            
			String thumbPath = (String) ((Map) mData.get(position)).get("thumbPath");
			// Picasso loads the thumbnail asynchronously. Calling it on every bind points a
			// recycled image view at the current row's thumbnail.
			Picasso.with(mContext).load(thumbPath).into(holder.photo);
			return convertView;
		}
	}
}
