/*
 * Requests one show item by id and fills the photo screen from the reply. onCreate sets the layout
 * and the title and starts the request, and retry() repeats the same request. The address is made
 * from the inherited host and backendHandler plus the common parameters. A resultId of "0" passes
 * the whole reply to showBasicInfo and loads showBody.url into the zoomable photo view. Any other
 * reply hands its resultDesc to showTip.
 */
package com.oblara.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.oblara.widget.TouchImageView;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one photo item (zoomable) with its seller, date and description, fetched by the show
 * details request like the audio and video screens.
 */
public class ShowPhotoActivity extends ShowBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showphoto);
		setCustomTitle(R.string.show_photo);
		getContent();
	}

	@Override
	public void retry() {
		getContent();
	}

	private void getContent() {
		Bundle b = getIntent().getExtras();

		String id = "0";
		if (b != null) {
			// Extras without an "id" leave id null, and the address then carries "id=null".
			id = b.getString("id");
		}

		String url = String.format("%s/http/%s?id=%s", getHostIp(), backendHandler, id);
		url = appendCommonUrlPara(url);

		AsyncHttpClient client = initAsyncHttpClient(this);
		client.addHeader("Accept-Language", getLanguageEnv());
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] arg2) {
				String result = new String(arg2);
				try {
					// Only a resultId of "0" carries a show; any other answer tips its reason.
					JSONObject json = new JSONObject(result);
					if ("0".equals(json.getString("resultId"))) {
						showData(result);
					} else {
						showTip(json.getString("resultDesc"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorWithRetry();
					return;
				}
				// Runs after either branch once the reply has parsed; a JSON error returns early
				// and shows the retry state instead.
				hideIndicator();
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] b, Throwable throwable) {
				showErrorWithRetry();
			}
		});
	}

	private void showData(String result) {
		super.showBasicInfo(result);
		findViewById(R.id.photodata).setVisibility(View.VISIBLE);

		try {
			JSONObject showBody = (JSONObject) new JSONObject(result).get("showBody");
			TouchImageView photo = (TouchImageView) findViewById(R.id.photo);
			Picasso.with(this).load(showBody.getString("url")).into(photo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
