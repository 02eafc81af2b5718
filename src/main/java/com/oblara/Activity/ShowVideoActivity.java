/*
 * Video counterpart of the audio screen: it fetches one item's details, then plays its url on a
 * SurfaceView through VideoPlayer. Here the layout, title and request are redone in onResume, so
 * every return to the screen reloads the content and builds new controls. The play button, seek
 * bar and finish message work as in the audio screen, switching between pause, resume and first
 * load by the player's paused flag.
 */
package com.oblara.Activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.oblara.common.VideoPlayer;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowVideoActivity extends ShowBaseActivity {
	private String Tag = "ShowVideoActivity";

	public static final int MSG_PLAY_FINISHED = 1;

	private SurfaceView surfaceView;
	/**
	 * Null until the first successful response; onPause checks for this.
	 */
	private VideoPlayer player;
	private SeekBar skbProgress;
	private Button btnPlayUrl;

	private String mUrl;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showvideo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting the layout again gives a fresh view tree on each resume, which showData then
		// binds.
		setContentView(R.layout.showvideo);
		setCustomTitle(R.string.playvideo);
		// Cleared on each resume, so the button has no url until the new response arrives.
		mUrl = "";
		getContent();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both branches clear the paused flag, so after the screen returns the next tap takes the
		// playUrl path rather than resume.
		if (null != player) {
			if (player.mediaPlayer.isPlaying()) {
				player.setPaused(false);
			} else {
				player.setPaused(false);
			}
			player.pause();
			switchIcon(true);
		}
	}

	@Override
	public void retry() {
		getContent();
	}

	private void initControls() {
		btnPlayUrl = (Button) findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new ClickEvent());

		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		surfaceView = (SurfaceView) findViewById(R.id.videoView1);
		// Ties the player to the surface, the seek bar and mHandler, whose finish message resets
		// the icon.
		player = new VideoPlayer(surfaceView, skbProgress, mHandler);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY_FINISHED: {
				Log.v(Tag, "finished");
				switchIcon(true);
				break;
			}
			default: {
				break;
			}
			}
		}
	};

	private void getContent() {
		Bundle b = getIntent().getExtras();

		String id = "0";
		// Without extras the request asks for id "0".
		if (b != null) {
			id = b.getString("id");
		}

		// Builds the same url shape as the audio screen: host, "/http/", the handler name and
		// "?id=" followed by the id.
		String url = String.format("%s/http/%s?id=%s", getHostIp(),
				backendHandler, id);
		url = appendCommonUrlPara(url);
		
		String lang = getLanguageEnv();

		AsyncHttpClient client = initAsyncHttpClient(this);

		client.addHeader("Accept-Language", lang);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] arg2) {

				String result = new String(arg2);
				
				showData(result);
				hideIndicator();
			}

			@Override
			public void onFailure(int i, Header[] headers,
					byte[] b, Throwable throwable) {
				showErrorWithRetry();
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onStart() {
			}
		});
	}

	private void showData(String result) {
		initControls();
		// The shared fields are filled before the body is shown. A JSON error below still leaves
		// the body visible, with mUrl empty.
		super.showBasicInfo(result);
		LinearLayout ll = (LinearLayout) findViewById(R.id.body);
		ll.setVisibility(View.VISIBLE);

		try {
			JSONObject jsObj = new JSONObject(result);

			JSONObject showBody = (JSONObject) jsObj.get("showBody");

			mUrl = showBody.getString("url");


		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	protected void play(String url) {
		player.playUrl(url);
	}

	private void switchIcon(boolean isPlay) {
		int iconId = isPlay ? R.drawable.bt_mv_play_nor
				: R.drawable.bt_mv_pause_press;
		Drawable drawable = getResources().getDrawable(iconId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		btnPlayUrl.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Same three cases as the audio screen: pause and mark paused, resume a paused player, or load
	 * mUrl from the start.
	 */
	class ClickEvent implements View.OnClickListener {
		public void onClick(View v) {
			if (v == btnPlayUrl) {
				boolean isPause = false;
				if (player.mediaPlayer.isPlaying()) {
					player.pause();
					player.setPaused(true);
					isPause = true;
				} else {
					if (player.isPaused()) {
						player.play();
					} else {
						player.playUrl(mUrl);
					}
					player.setPaused(false);
				}
				switchIcon(isPause);
			}
		}
	}

	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Converts the bar position to milliseconds. For example, progress 50 of max 100 on a
			// 60000 ms video gives 30000.
			this.progress = progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only when the drag ends, using the last computed position.
			player.mediaPlayer.seekTo(progress);
		}
	}
}
