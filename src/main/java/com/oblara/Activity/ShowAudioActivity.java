/*
 * Shows one audio item fetched from the backend and plays it. onCreate requests the item's details
 * over HTTP. On success, showData builds the Player, seek bar and play button, stores the audio
 * url from "showBody" and fills the shared header fields; on failure, a retry prompt calls
 * getContent again. The play button switches between pause, resume and first load using the
 * player's paused flag, and mHandler resets the icon when playback finishes.
 */
package com.oblara.Activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.oblara.common.Player;
import com.oblara.widget.IconButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowAudioActivity extends ShowBaseActivity {
	private String Tag = "ShowAudioActivity";

	public static final int MSG_PLAY_FINISHED = 1;

	/**
	 * Created only in initControls after a successful response, so it stays null until then;
	 * onPause and onDestroy check for that.
	 */
	private Player player;
	private SeekBar skbProgress;
	private IconButton btnPlayUrl;

	/**
	 * Set to empty in onCreate and filled by showData from the response's "showBody".
	 */
	private String mUrl;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showaudio);
		setCustomTitle(R.string.playaudio);

		mUrl = "";
		getContent();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records whether audio was playing or already paused, so the next tap resumes with
		// play() instead of reloading the URL.
		if (null != player) {
			// The paused flag stays true if playback was running or was already paused.
			if (player.mediaPlayer.isPlaying() || player.isPaused()) {
				player.setPaused(true);
			} else {
				player.setPaused(false);
			}
			player.pause();
			switchIcon(true);
		}
	}

	@Override
	protected void onDestroy() {
		if (null != player) {
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public void retry() {
		getContent();
	}

	private void initControls() {
		btnPlayUrl = (IconButton) findViewById(R.id.btnPlayUrl);
		btnPlayUrl.setOnClickListener(new ClickEvent());

		skbProgress = (SeekBar) findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		player = new Player(skbProgress, mHandler);
	}

	/**
	 * Passed to Player in initControls; on MSG_PLAY_FINISHED it shows the play icon again so the
	 * next tap starts over.
	 */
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

		// Without extras the request asks for id "0".
		String id = "0";
		if (b != null) {
			id = b.getString("id");
		}

		// For example, host "h", handler "showdetails" and id "7" give "h/http/showdetails?id=7"
		// before appendCommonUrlPara adds its parameters; backendHandler is chosen in
		// ShowBaseActivity.onCreate.
		String url = String.format("%s/http/%s?id=%s", super.getHostIp(),
				backendHandler, id);
		url = appendCommonUrlPara(url);

		String lang = super.getLanguageEnv();

		AsyncHttpClient client = super.initAsyncHttpClient(this);

		client.addHeader("Accept-Language", lang);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] arg2) {
				
				// Decodes the body with the platform's default charset.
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
		// Controls are built on every successful load, so a retry creates a new Player as well.
		initControls();
		LinearLayout ll = (LinearLayout) findViewById(R.id.body);
		ll.setVisibility(View.VISIBLE);

		try {
			JSONObject jsObj = new JSONObject(result);

			JSONObject showBody = (JSONObject) jsObj.get("showBody");

			mUrl = showBody.getString("url");

			super.showBasicInfo(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected void play(String url) {
		player.playUrl(url);
	}

	/**
	 * true shows the play icon and false the pause icon. The bounds must be set because
	 * setCompoundDrawables draws nothing without them.
	 */
	private void switchIcon(boolean isPlay) {
		int iconId = isPlay ? R.drawable.bt_mv_play_nor
				: R.drawable.bt_mv_pause_press;
		Drawable drawable = getResources().getDrawable(iconId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		btnPlayUrl.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * There are three cases. While playing, it pauses and marks the player paused. When stopped
	 * but marked paused, it resumes. Otherwise it loads mUrl from the start. The icon ends as play
	 * only in the first case.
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
			// Converts the bar position to milliseconds. With max 100, progress 25 and duration
			// 200000, this stores 50000.
			this.progress = progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek happens only on release, using the last value computed during the drag.
			player.mediaPlayer.seekTo(progress);
		}
	}

	private void showShareButton(boolean b)
	{
	}
}
