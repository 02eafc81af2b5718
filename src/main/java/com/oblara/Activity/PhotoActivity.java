package com.oblara.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import com.oblara.widget.TouchImageView;
import com.squareup.picasso.Picasso;

/**
 * Shows the large photo at the extra "url" on a black screen; it zooms with two fingers.
 */
public class PhotoActivity extends FragmentActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		TouchImageView photo = new TouchImageView(this);
		photo.setBackgroundColor(Color.BLACK);
		setContentView(photo);

		Picasso.with(this).load(getIntent().getStringExtra("url")).into(photo);
	}
}
