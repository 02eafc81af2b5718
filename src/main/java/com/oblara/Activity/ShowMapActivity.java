/*
 * Shows one location from the "bLatLon" extra, given as "longitude latitude", on a Baidu MapView
 * built in code and added to the R.id.map layout. The map opens centred on that point at zoom 15
 * with one marker, and tapping that marker shows blockName in a centred toast. When the Intent has
 * no extras, no map is created, and the lifecycle overrides skip the map through their null
 * checks.
 */
package com.oblara.Activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

public class ShowMapActivity extends FragmentActivityBase{
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	/**
	 * The marker icon is loaded when the activity instance is constructed, before onCreate runs.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
	String blockName = "";
	private Marker mMarkerA; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showmap);
		setCustomTitle(R.string.viewmap);
		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			String bLatLon = b.getString("bLatLon");
			blockName = b.getString("blockName");
			double lat = getLat(bLatLon);
			double lon = getLon(bLatLon);

			BaiduMapOptions bo = new BaiduMapOptions();
			LatLng llA = new LatLng(lat,lon);
			// The initial target is passed through BaiduMapOptions so that the map opens on the
			// point rather than moving there after it is created.
			bo.mapStatus(new MapStatus.Builder().target(llA).build());
			
			mMapView = new MapView(this, bo);
			LinearLayout mapbar = (LinearLayout)findViewById(R.id.map);
			mapbar.addView(mMapView, new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			mBaiduMap = mMapView.getMap();
			//缩放系数
			MapStatusUpdate msUpdate = MapStatusUpdateFactory.zoomTo(15.0f);
			// zoomTo changes only the zoom level and keeps the centre set in the options.
			mBaiduMap.setMapStatus(msUpdate);

			LatLng llDot = new LatLng(lat,lon);
			OverlayOptions ooA = new MarkerOptions().position(llDot).icon(bdA)
					.zIndex(9).draggable(true);
			mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));

			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				public boolean onMarkerClick(final Marker marker) {
					// Identity comparison picks out this marker, and returning true consumes
					// clicks on any marker.
					if (marker == mMarkerA) {
						showAddress();
					}
					return true;
				}
			});
		}
	}

	private void showAddress()   
	{   
		Toast toast = Toast.makeText(getApplicationContext(),
				blockName,
		   Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER,0, 0);

		toast.show();
	} 

	/**
	 * Splits on a single space and takes the second token as latitude: "116.4 39.9" gives 39.9.
	 * With fewer than two tokens it returns 0.0, and a null string throws.
	 */
	private double getLat(String bLatLon){
		String[] tmp = bLatLon.split(" ");
		if(tmp.length > 1){
			return Double.parseDouble(tmp[1]);
		}
		
		return 0.0;
	}

	/**
	 * Takes the first token as longitude, so "116.4 39.9" gives 116.4, with the same 0.0 fallback.
	 */
	private double getLon(String bLatLon){
		String[] tmp = bLatLon.split(" ");
		if(tmp.length > 1){
			return Double.parseDouble(tmp[0]);
		}
		
		return 0.0;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// mMapView stays null when onCreate received no extras.
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	@Override
	public void onDestroy() {
		// 销毁地图组件
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}
}
