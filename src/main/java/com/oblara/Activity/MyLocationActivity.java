/*
 * Lets the user view and change the city stored under the preference key usercity. When the screen
 * is created, and whenever the location row is tapped, it asks the city-list endpoint for an
 * automatically recognized city and fills the edit box with it. Submitting sends the edited city
 * to the profile endpoint. Only a resultId of "0" saves the city locally and updates the label.
 */
package com.oblara.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define;
import com.oblara.common.Share;
import com.oblara.common.StringUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLocationActivity extends FragmentActivityBase {
	private LinearLayout llLocation;
	private TextView tvLocation;
	private EditText etLocation;
	private Button btnSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_location);
		initView();
	}

	private void initView() {
		setCustomTitle(R.string.set_location_title_name);
		tvLocation = (TextView) findViewById(R.id.tv_location);
		etLocation = (EditText) findViewById(R.id.et_re_location);
		llLocation = (LinearLayout) findViewById(R.id.ll_location);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		// With no stored city the label shows fixed placeholder text, and the submit check later
		// compares against it like any other city name.
		String city = Share.getStringByKey(getApplicationContext(), "usercity");
		if (StringUtil.isEmpty(city)) {
			tvLocation.setText("暂无设置");
		}
		else {
			tvLocation.setText(city);
		}

		startLocation();

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String editCity = etLocation.getText().toString().trim();
				String currentCity = tvLocation.getText().toString().trim();
				
				// Two checks run before any request: the edited name must be non-empty after
				// trimming, and it must differ from the label's current text.
				if (StringUtil.isEmpty(editCity)) {
					showTip("请输入更改所住地名");
					return;
				}
				
				if (currentCity.equals(editCity)) {
					showTip("更改的城市不能与当前所住城市相同");
					return;
				}
				submitData();

			}
		});

		// Tapping the location row repeats the recognition request and overwrites whatever the
		// user has typed.
		llLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLocation();
			}
		});
	}

	/**
	 * Nothing in this class assigns this field, so the recognition request always sends an empty
	 * gpsCityName.
	 */
	private String mGpsCityName = "";
	
	protected void startLocation() {
		getContent();
	}

	protected void getContent() {
		String url = super.appendCommonUrlPara(String.format(
				"%s/http/citylist", super.getHostIp()));
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		params.put("command", "gps");
		params.put("gpsCityName", mGpsCityName);

		client.get(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

						String json = new String(responseBody);
						try {
							JSONObject obj = new JSONObject(json);
							String cityName = obj.getString("autoRecognizedCityName");
							etLocation.setText(cityName);
							// Puts the cursor after the recognized name. If the reply lacks the
							// field, the exception is only logged and the box keeps its current
							// text.
							etLocation.setSelection(cityName.length());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] content, Throwable error) {
						showErrorWithRetry();
					}
				});
	}

	protected void submitData() {
		// The command comes from the Location menu code and is placed in the query string before
		// the shared URL parameters are appended.
		String url = super
				.appendCommonUrlPara(String
						.format("%s/http/my?command="
								+ Define.MyMenuIndex.Location.getCode(),
								super.getHostIp()));
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);
		RequestParams params = new RequestParams();
		super.addAuthPara(params);
		// The city is read once and captured by the handler, so edits made while the request runs
		// do not change what is saved.
		final String city = etLocation.getText().toString().trim();
		params.put("gpsCityName", city);

		client.get(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

						String json = new String(responseBody);
						try {
							JSONObject obj = new JSONObject(json);
							String resultId = obj.getString("resultId");
							String resultDesc = obj.getString("resultDesc");
							// The city is saved and shown only when resultId is "0"; other results
							// only show the server's description.
							if ("0".equals(resultId)) {
								saveCity(city);
								tvLocation.setText(city);
								showTip(resultDesc);
							} else {
								showTip(resultDesc);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not valid JSON, or lacks resultId or resultDesc, is
							// reported as a network problem.
							showErrorTipDialog(R.string.error_network_problem);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] content, Throwable error) {
						showErrorWithRetry();
					}
				});
	}
	
	private void saveCity(final String cityName) {
		// Writes the same key that initView reads, so the new city shows the next time the screen
		// opens.
		Share.saveStringByKey(getApplicationContext(), "usercity", cityName);
	}
	
	private void initBroadcast() {
	}
}
