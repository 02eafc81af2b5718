/*
 * Base class for the show screens. It picks the backend handler name from the "action" extra and
 * renders the fields common to every item. showBasicInfo parses the response JSON, stores the
 * share fields, fills in the seller code, publish date and description, and shows or hides the
 * share view by "canShare". It also makes the seller line open SellerDetailsActivity for that
 * seller.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblara.common.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowBaseActivity extends FragmentActivityBase {
	/**
	 * Stays empty when the intent has no extras; subclasses put it into the request path.
	 */
	protected String backendHandler = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initGesture();


		Bundle b = getIntent().getExtras();

		if (b != null) {
			String action = b.getString("action");

			// Action "u", in either case, selects "ushowdetails"; any other value selects
			// "showdetails".
			if (action.equalsIgnoreCase("u")) {
				backendHandler = "ushowdetails";
			} else {
				backendHandler = "showdetails";
			}
		}
	}

	protected void showBasicInfo(String sellerCode, String publishedOn,
			String description) {

		TextView tvSellerCode = (TextView) findViewById(R.id.sellercode);
		tvSellerCode.setText(sellerCode);

		TextView tvPublishedOn = (TextView) findViewById(R.id.publishedOn);
		tvPublishedOn.setText(publishedOn);

		TextView tvDescription = (TextView) findViewById(R.id.description);
		tvDescription.setText(description);

	}
	
	/**
	 * The four keys are read in order, so a missing key stops there and leaves the later share
	 * fields unchanged.
	 */
	protected void setShareInfo(String jsonData){
		try {
			JSONObject jsObj = new JSONObject(jsonData);

			
			mShareTitle = jsObj.getString("shareTitle");
			mShareContent = jsObj.getString("shareContent");
			mShareLogoUrl = jsObj.getString("shareLogoUrl");
			mShareTargetUrl = jsObj.getString("shareTargetUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subclasses call this with the raw response after their layout is set. "sellerCode" and
	 * "canShare" are top-level keys, while the description and date sit inside "showBody". A
	 * missing key skips every later step, including the click handler.
	 */
	protected void showBasicInfo(String jsonData) {
		setShareInfo(jsonData);
		
		try {
			JSONObject jsObj = new JSONObject(jsonData);
			JSONObject showBody = (JSONObject) jsObj.get("showBody");
			final String sellerCode = Helper.checkStringNull(jsObj.getString("sellerCode"));
			String description = Helper.checkStringNull(showBody.getString("description"));
			String publishedOn = Helper.checkStringNull(showBody.getString("publishedOn"));

			TextView tvSellerCode = (TextView) findViewById(R.id.sellercode);
			tvSellerCode.setText(sellerCode);

			TextView tvPublishedOn = (TextView) findViewById(R.id.publishedOn);
			tvPublishedOn.setText(publishedOn);

			TextView tvDescription = (TextView) findViewById(R.id.description);
			tvDescription.setText(description);
			
			boolean canShare = jsObj.getBoolean("canShare");
			TextView share = (TextView)findViewById(R.id.imageShare);
			share.setVisibility(
					canShare ? View.VISIBLE : View.GONE);

			initClick(sellerCode);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * sellerCode is captured as final, so the listener passes the value seen when the item loaded.
	 */
	protected void initClick(final String sellerCode) {
		LinearLayout sellercodeline = (LinearLayout) findViewById(R.id.sellercodeline);
		sellercodeline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowBaseActivity.this,SellerDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sellerCode", sellerCode);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

}
