/*
 * Shows the app's about panel (summary, logo, homepage link and the installed version) using a
 * response from the server's about endpoint, and falls back to the last stored copy. onCreate sets
 * the layout, starts getContent and attaches a gesture detector to the version title. getContent
 * sends the request with the device language. A body that passes checkAboutBody is shown and
 * stored under "About". A failed request or a body missing a field goes to the same failure path,
 * which shows the stored copy if there is one and the retry view otherwise; retry repeats the
 * request. A long press on the version title opens ServerActivity.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.oblara.common.Define;
import com.oblara.db.DbHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**关于*/
public class AboutActivity extends FragmentActivityBase implements View.OnTouchListener,GestureDetector.OnGestureListener{

	/**手势识别*/
	GestureDetector mGestureDetector;

	public static void main(String[] args){
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content, so
		// this call must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.about);
		super.initGesture();
		setCustomTitle(R.string.about);
		
		getContent();
				
		// The activity is its own gesture listener, and only onLongPress does anything, so the
		// detector is used only for long presses.
		mGestureDetector = new GestureDetector(this);
		TextView textviewVersionTitle = (TextView)findViewById(R.id.versiontitle);
		textviewVersionTitle.setOnTouchListener(this);
		// onDown returns false, so the detector does not consume ACTION_DOWN. Making the text view
		// long-clickable lets the view's own touch handling consume it, so the later events of the
		// gesture still reach onTouch and the long press can be detected.
		textviewVersionTitle.setLongClickable(true);
	}

	/**获取数据*/
	private void getContent() {
		// The request URL is the host followed by "/http/about", with the app's common query
		// parameters added by the base class.
		String url = super.appendCommonUrlPara(String.format("%s/http/about", super.getHostIp()));
		
		String lang = getLanguageEnv();
		
		AsyncHttpClient client =  super.initAsyncHttpClient(this);
		// The server chooses the language of the text from this header, so the stored copy is in
		// whatever language was current when it was fetched.
		client.addHeader("Accept-Language", lang);
		
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
	        public void onStart() {
	        }
			
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	String res = new String(response);
		    	try {
		    		checkAboutBody(res);
		    	} catch (JSONException e) {
		    		// An incomplete body is handled like a network failure, so the screen shows
		    		// the stored copy instead of half-filled views.
		    		onFailure(statusCode, headers, response, e);
		    		return;
		    	}
		    	
		    	showData(res);
				
				findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
				hideIndicator();
				
				// The cache is written only after a body has passed the check and been shown, so a
				// failed or incomplete response never replaces a good stored copy.
				DbHelper.addCache(AboutActivity.this, "About",res);
		    }
		    
		    @Override
	        public void onRetry(int retryNo) {
	        
	        }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers,
		                    byte[] response, Throwable e) {
		    	// The stored body passed checkAboutBody when it was saved. If there is none
		    	// (null), the only remaining option is the retry view.
		    	String res = DbHelper.getCache(AboutActivity.this, "About");
		    	if(res != null)
		    	{
	                findViewById(R.id.aboutdata).setVisibility(View.VISIBLE);
	                hideIndicator();
	                
	                showData(res);
	
		    	}else
		    	{
		    		showErrorWithRetry();
		    	}
		    }
		});	
	}

	/**
	 * Parses the body again and fills each view. A JSONException is only logged, which leaves any
	 * views filled before the bad field as they are.
	 */
	private void showData(String response) {
		LinearLayout aboutdata = (LinearLayout)findViewById(R.id.aboutdata);
        aboutdata.setVisibility(View.VISIBLE);
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response);
			
			String summary = jsonObj.getString("summary");
            TextView textview = (TextView)findViewById(R.id.summary);
            textview.setText(summary);
            
            String logo = jsonObj.getString("urlLogo");
            ImageView imglogo = (ImageView)findViewById(R.id.imglogo);
            // Picasso loads the logo from the URL in the background and puts it into the view when
            // it arrives.
            Picasso.with(this).load(logo).into(imglogo);
            
            // The version comes from the installed app, not from the server, so it is correct even
            // when the stored copy is shown.
            String version = Define.getVerName(this);
            TextView textversion = (TextView)findViewById(R.id.version);
            textversion.setText(version);
            
            
            final String homepage = jsonObj.getString("homepage");
            TextView texthomepage = (TextView)findViewById(R.id.homepage);
            
            // The homepage string is wrapped in <u> tags and read as HTML so it appears underlined
            // like a link.
            texthomepage.setText(Html.fromHtml("<u>"+homepage+"</u>"));
            texthomepage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent= new Intent(); 
					        intent.setAction("android.intent.action.VIEW"); 
					        // The click opens the homepage with a standard VIEW intent, so
					        // whichever installed app handles the URL opens it.
					        Uri content_url = Uri.parse(homepage); 
					        intent.setData(content_url); 
					        startActivity(intent);
				}
			});
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Throws unless the body holds every field the about panel shows. Only such a body is shown
	 * and cached under "About", which VideoActivity shares.
	 */
	static void checkAboutBody(String body) throws JSONException {
		JSONObject about = new JSONObject(body);
		about.getString("summary");
		about.getString("urlLogo");
		about.getString("homepage");
	}

	@Override
	public void retry() {
		getContent();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		goSettingServer();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// Every touch on the version title goes to the detector, and its result decides whether
		// the event counts as consumed.
		return mGestureDetector.onTouchEvent(event);
	}
	
	
	private void goSettingServer() {
		Intent i = new Intent(AboutActivity.this, ServerActivity.class);
  	    startActivity(i);
		
	}

}
