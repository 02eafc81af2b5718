/*
 * Shows the device's network location with a timestamp, in a view built in code. onCreate stacks
 * two text views and calls position. position reads the last known network fix and opens the
 * location settings screen if both the GPS and network providers are off. It then registers for
 * network updates every 2 seconds or 1 meter. Each fix or provider change rewrites the lower text
 * view, and onDestroy removes the listener.
 */
package com.oblara.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestActivity extends Activity {
	private LinearLayout mainView = null;
	private TextView infoView = null;
	private TextView locationView = null;
	/**
	 * Set at the end of position and removed in onDestroy; the null check there covers an exit
	 * before registration.
	 */
	LocationListener locationListener;
	private LocationManager locationManager;
	private Location location;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		infoView = new TextView(this);
		mainView.addView(infoView);
		locationView = new TextView(this);
		mainView.addView(locationView);
		setContentView(mainView);
		position();
	}
	@Override
	protected void onDestroy() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}
	public void position()
	{
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_LOW);
		// The chosen provider name is not used; the requests below always use the network
		// provider.
		locationManager.getBestProvider(c, true);
		openGPS();
		// openGPS only starts the settings screen, so this second read happens before the user
		// returns from it.
		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		updateWithNewLocation(location);
		locationListener = new MyLocationListener();
		// Updates arrive at most every 2000 ms and only after a move of at least 1 meter.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 1, locationListener); 
	 }
	private void updateWithNewLocation(Location location) {   
			 // With a fix, the text holds the latitude and longitude on two lines; without one it
			 // is "empty".
			 String latLongString = "";   
			 if (location != null) {    
			   double lat = location.getLatitude();    
			   double lng = location.getLongitude();    
			   latLongString = ":"+lat+"\n"+lng;   
			 }  
			 else {    
			   latLongString = "empty";   
			 }   
			 setTip(""+ latLongString);  
			 }
	 /**
	  * Appends the current local time, so a missing fix shows as "empty_" followed by the date and
	  * time.
	  */
	 public void setTip(String msg)
	 {
		  SimpleDateFormat   formatter   =   new   SimpleDateFormat   ( "yyyy-MM-dd HH:mm:ss");  
		  Date   curDate   =   new   Date(System.currentTimeMillis());
		  String   str   =   formatter.format(curDate);
		  locationView.setText(msg+"_"+str);
	 }
	 private class MyLocationListener implements LocationListener  
	 {   
		  @Override   
	  public void onLocationChanged(Location location) {   
		   updateWithNewLocation(location);   
	  }   

	  @Override   
	  public void onProviderDisabled(String provider) {   
			  setTip("onProviderDisabled");
	  }   

	  @Override   
	  public void onProviderEnabled(String provider) {   
			  setTip("onProviderEnabled");
	  }   

	  @Override   
	  public void onStatusChanged(String provider, int status, Bundle extras) {  
	  }

	 }
		
		private void openGPS() {
		      // The settings screen opens only when neither provider is enabled; the result for
		      // request code 0 is not read.
		      if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
		          !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
		          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		          startActivityForResult(intent,0);
		      }
		  }
}
