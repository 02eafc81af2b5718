/*
 * Shows one audio item: once the host activity exists and the page is visible, it requests the
 * item's details by id, fills in the seller code, publish date and description, and plays the
 * item's audio URL through a Player tied to a seek bar. Loading runs at most once, guarded by the
 * mActivityCreate, mIsVisibleToUser and mIsInitData flags, so setCodeAndId has to be called before
 * that point for the request to carry the id. The play button switches between starting, pausing
 * and resuming, and a MSG_PLAY_FINISHED message to mHandler restores the play icon. Leaving the
 * page, through onPause or a lost visibility hint, pauses playback and keeps a resume flag, and
 * onDestroy releases the Player.
 */
package com.oblara.Fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.oblara.Activity.FragmentActivityBase;
import com.oblara.Activity.R;
import com.oblara.Activity.SellerDetailsActivity;
import com.oblara.base.BaseFragment;
import com.oblara.common.Player;
import com.oblara.widget.IconButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioShowFragment extends BaseFragment {
	private String Tag="ShowAudioActivity";
	private TextView textViewSellerCode;
	private TextView textViewPublishedOn;
	private TextView textViewDescription;
	private SeekBar skbProgress;
	private IconButton btnPlayUrl;
	private String mUrl;
	private Player player;
	private String id;
	private int code;
	protected String backendHandler="";
	public static final int MSG_PLAY_FINISHED = 1;
	private boolean mActivityCreate;
	private boolean mIsInitData;
	private boolean mViewIsInit = false;
	/**
	 * Handed to the Player in initControls; only MSG_PLAY_FINISHED is acted on, switching the
	 * button back to the play icon, and other message codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PLAY_FINISHED) {
				Log.v(Tag, "finished");
				switchIcon(true);
			}
		}
	};
	
	public AudioShowFragment() {
		
	}
	/**
	 * The id goes into the details request URL, and getContent reads it only once, so it must be
	 * set before initData first gets past its guard.
	 */
	public void setCodeAndId(int code,String id){
		this.code=code;
		this.id=id;
	}
	@Override
	public View initView() {
		View view = mLayoutInflater.inflate(R.layout.showaudio, null);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivityCreate = true;
		initData();
	}
	@Override
	public void initData() {
		super.initData();
		// The body runs at most once, and only after the activity exists and the page is visible;
		// mIsInitData is set first, so a later call is turned away.
		if(mActivityCreate && mIsVisibleToUser && !mIsInitData ){
			mIsInitData = true;
		// Controls and the Player are created first so that taps and the seek bar work by the time
		// content arrives; the text views must be found before getContent, because its callback
		// fills them.
		initControls();
		textViewSellerCode=(TextView) mRootView.findViewById(R.id.sellercode);
		textViewPublishedOn = (TextView)mRootView.findViewById(R.id.publishedOn);
		textViewDescription = (TextView)mRootView.findViewById(R.id.description);

		getContent();
		}
	}

	private void initControls(){
		btnPlayUrl = (IconButton)mRootView.findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new ClickEvent());
		
		skbProgress = (SeekBar)mRootView.findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		player = new Player(skbProgress,mHandler);		
	}
	/**
	 * get the Audio content
	 */

	private void getContent()
	{
		Bundle bundle=getActivity().getIntent().getExtras();
		// With no extras, backendHandler keeps its empty default; an action of "u" in either case
		// selects ushowdetails, and any other action selects showdetails.
		if(bundle!=null)
			backendHandler=bundle.getString("action").equalsIgnoreCase("u")?"ushowdetails":"showdetails";
		// For action "U" and id "42" this builds <host>/http/ushowdetails?id=42, and the common
		// query parameters are appended after that.
		String url = String.format("%s/http/%s?id=%s",super.getHostIp(),backendHandler,id) ;
		url = super.appendCommonUrlPara(url);
		String languageEnv = super.getLanguageEnv();
		AsyncHttpClient client = super.initAsyncHttpClient(getContext());
		client.addHeader("Accept-Language", languageEnv);
		client.get(url,new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String jsonS = responseBody.toString();
                jsonS = new String(responseBody);
                // The views are filled before the loading indicator is hidden.
                showData(jsonS);
                hideIndicator();
			}
			
			@Override
			public void onRetry(int retryNo) {
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// Every failure, whatever its status code, switches to the retry view.
				showErrorWithRetry();
			}
		});
	}
	/**
	 * The body is made visible before parsing, so a malformed response still shows the empty
	 * layout; a missing showBody.url leaves mUrl unchanged and also skips showBasicInfo.
	 */
	private void showData(String json) {
		LinearLayout body = (LinearLayout)mRootView.findViewById(R.id.body);
		body.setVisibility(View.VISIBLE);
		try {
			JSONObject jObject = new JSONObject(json);
			JSONObject showBody =  (JSONObject)jObject.get("showBody");
			mUrl =showBody.getString("url");
			this.showBasicInfo(json);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	protected void play(String url){
		player.playUrl(url);
	}

	private void switchIcon(boolean isPlayIcon){
		int imgResId = 0;
		if(isPlayIcon){
			imgResId = R.drawable.bt_mv_play_nor;
		}else{
			imgResId = R.drawable.bt_mv_pause_press;
		}
		// setCompoundDrawables uses the bounds a drawable already has, so they are set to its
		// minimum size first; the icon sits on the button's left side.
		Drawable  drawable = getResources().getDrawable(imgResId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		btnPlayUrl.setCompoundDrawables(drawable,null,null,null);
	}	
	
	/**
	 * A tap on a playing player pauses it, sets the paused flag and shows the play icon; a tap
	 * while paused resumes from the current position; otherwise mUrl starts from the beginning.
	 * Both of the last two cases clear the paused flag and show the pause icon.
	 */
	class ClickEvent implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			boolean isPlayIcon = false;
			
			if(v==btnPlayUrl){
				if(player.mediaPlayer.isPlaying()){
					player.pause();
					player.setPaused(true);
					isPlayIcon = true;
				}else{
					if(player.isPaused()){
						player.play();
					}else{
						player.playUrl(mUrl);
					}
					player.setPaused(false);
				}
				switchIcon(isPlayIcon);
			}
		}
	}
	
	/**
	 * Holds the seek target in milliseconds between callbacks and seeks only when the drag ends;
	 * fromUser is ignored, so progress updates made in code also refresh the target. Multiplying
	 * before dividing keeps precision: 25 of max 100 on a 240000 ms track gives 25 * 240000 / 100
	 * = 60000 ms.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			this.progress = progress * player.mediaPlayer.getDuration()/ seekBar.getMax();
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			player.mediaPlayer.seekTo(progress);
		}
	}	
	
	@Override
	public void onPause() {
			super.onPause();
			// A paused flag is kept if audio was playing or already paused, so the next tap resumes;
			// otherwise it reloads from mUrl. The icon always resets to play.
			if(player != null && player.mediaPlayer != null)
			{
												
				if(player.mediaPlayer.isPlaying() || player.isPaused()){
					player.setPaused(true);
				}else{
					player.setPaused(false);
				}
				player.pause();
				switchIcon(true);								
			}		

	}
	@Override
	public void onDestroy() {
		// player stays null if initData never ran its body.
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

   @Override 
    public void setUserVisibleHint(boolean isVisibleToUser) { 
            super.setUserVisibleHint(isVisibleToUser); 
             
			// Repeats the onPause handling when the page is swiped out of view; the flag check
			// keeps it from touching a Player or button that initControls has not yet created.
			if(!isVisibleToUser){
				if (mActivityCreate && mIsInitData) {
					if(player != null && player.mediaPlayer != null)
					{
												
						if(player.mediaPlayer.isPlaying() || player.isPaused()){
							player.setPaused(true);
						}else{
							player.setPaused(false);
						}
						player.pause();
						switchIcon(true);						
						
					}
				}
          } 

   } 
	   protected void setShareInfo(String json){
		   
		   // Returns early when the fragment is detached and getActivity gives null. A missing key
		   // throws at that key, so share fields assigned before it stay set and later ones keep
		   // their old values.
		   FragmentActivityBase sa = ((FragmentActivityBase)getActivity());
		   if (sa == null) {
			   return;
		   }
			try {	
				JSONObject jObject = new JSONObject(json);			
				sa.mShareTitle = jObject.getString("shareTitle");
				sa.mShareContent =  jObject.getString("shareContent");
				sa.mShareLogoUrl = jObject.getString("shareLogoUrl");
				sa.mShareTargetUrl = jObject.getString("shareTargetUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}		   
	   }

	
	/**
	 * The seller code is read from the top level of the response, while description and publish
	 * date come from showBody; any missing key stops before the text views are set, and no seller
	 * click is attached.
	 */
	public void showBasicInfo(String json) {
		setShareInfo(json);
		   
        try {	
           JSONObject jObject = new JSONObject(json);
           JSONObject showBody = (JSONObject)jObject.get("showBody");
           final String sellerCode=jObject.getString("sellerCode");
           final String sDescript = showBody.getString("description");

           String sPublishedOn = showBody.getString("publishedOn");
		   
           textViewSellerCode.setText(sellerCode);
           textViewPublishedOn.setText(sPublishedOn);
           textViewDescription.setText(sDescript);
		   
		   initClick(sellerCode);
		  
        } catch (JSONException e) {
                e.printStackTrace();
        }
	}
	/**
	 * Tapping the seller line opens SellerDetailsActivity with the code as the sellerCode extra;
	 * each call replaces the line's previous listener.
	 */
	protected void initClick(final String sellerCode){
		LinearLayout sellercodeline=(LinearLayout) mRootView.findViewById(R.id.sellercodeline);
		sellercodeline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),SellerDetailsActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("sellerCode", sellerCode);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
}
