/*
 * Plays a fixed clip streamed from the server host and shows about information fetched from the
 * server: a summary, the installed version name and a homepage link. A reply that passes
 * AboutActivity.checkAboutBody is shown and cached under About. A failed or invalid reply falls
 * back to that cached copy and shows the retry view only when no copy exists.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.oblara.common.Define;
import com.oblara.db.DbHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends FragmentActivityBase {

	@Override
	public void retry() {
		getContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video);
		super.initGesture();
		super.setCustomTitle(R.string.about);
		play();
		getContent();
	}

	private void play() {
		// The clip path is fixed and joined to the host from getHostIp; the MediaController
		// supplies play, pause and seek controls.
		String url = String.format("%s/data/ugc/show/134.mp4",
				super.getHostIp());
		Uri uri = Uri.parse(url);

		VideoView videoView = (VideoView) findViewById(R.id.videoView1);
		videoView.setMediaController(new MediaController(this));

		videoView.setVideoURI(uri);
		videoView.start();

		videoView.requestFocus();
	}

	private void getContent() {
		String url = String.format("%s/http/about", super.getHostIp());
		url = super.appendCommonUrlPara(url);

		String lag = super.getLanguageEnv();
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		// The language goes in the Accept-Language header so the server can return localized about
		// text.
		client.addHeader("Accept-Language", lag);

		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String strResult = new String(responseBody);
				try {
					// An invalid body is handed to onFailure, so it takes the same cache fallback
					// as a network error and is neither shown nor cached.
					AboutActivity.checkAboutBody(strResult);
				} catch (JSONException e) {
					onFailure(statusCode, headers, responseBody, e);
					return;
				}
				showData(strResult);
				((LinearLayout) findViewById(R.id.aboutdata))
						.setVisibility(View.VISIBLE);
				hideIndicator();

				// The cache is written only after the body passed the check, so a rejected reply
				// is never stored.
				DbHelper.addCache(VideoActivity.this, "About", strResult);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				String strResult = DbHelper.getCache(VideoActivity.this,
						"About");

				if (strResult != null) {
					((LinearLayout) findViewById(R.id.aboutdata))
							.setVisibility(View.VISIBLE);
					hideIndicator();
					showData(strResult);
				} else {
					showErrorWithRetry();
				}
			}
		});

	}

	private void showData(final String result) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.aboutdata);
		ll.setVisibility(View.VISIBLE);

		try {
			// A missing key stops at the first failing getString, fields set before it keep their
			// new text, and the exception is only logged.
			JSONObject json = new JSONObject(result);

			String summary = json.getString("summary");
			TextView txtSummary = (TextView) findViewById(R.id.summary);
			txtSummary.setText(summary);

			// The version shown is the installed one, not a value from the server.
			String version = Define.getVerName(this);
			TextView txtVersion = (TextView) findViewById(R.id.version);
			txtVersion.setText(version);

			final String homepage = json.getString("homepage");
			TextView txtHomepage = (TextView) findViewById(R.id.homepage);
			txtHomepage.setText(Html.fromHtml("<u>" + homepage + "</u>"));
			// Tapping the underlined homepage sends a view intent for that URI to whatever app
			// handles it.
			txtHomepage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent myintent = new Intent(Intent.ACTION_VIEW);
					myintent.setData(Uri.parse(homepage));
					startActivity(myintent);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
	}

}
