/*
 * Lets the user choose an order-taking radius on a Baidu map centred on a location from the
 * "latlon" extra, which is given as "longitude latitude". Radio buttons for unlimited, 5 km and 10
 * km, or a custom seek bar, set the kilometre field radius. Each seek-bar change re-zooms the map
 * and replaces the single circle overlay. Save sends the radius in metres as a SetRadius GET
 * request to "/http/my" and shows the returned resultDesc as a tip.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.oblara.common.Define;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：设置接单半径
 * 
 */
public class OrdersRadiusActivity extends FragmentActivityBase implements
		OnSeekBarChangeListener, OnClickListener {

	private LinearLayout mLl_select_options; // 选择项
	private LinearLayout mLl_seek_bar;
	private SeekBar mSb_distance; // 距离
	private TextView mTv_seek_bar_diatance; // seekbar 进度
	private double mLatitude;
	private double mLongitude;
	/**
	 * Previous radius in metres, read from the "radius" extra; 0 when absent.
	 */
	private int mOldRadius;
	/**
	 * Whole kilometres from integer division: 5500 becomes 5, and 800 becomes 0, which is then
	 * handled as having no previous radius.
	 */
	private int mOldRadiusByKm; // 当前公里
	private BaiduMap mBaiduMap;
	/**
	 * The circle most recently drawn by onProgressChanged or initView; onProgressChanged removes
	 * it before drawing the next one.
	 */
	private Overlay overlay;
	private MapView main_map_view;
	/**
	 * Radius in kilometres, with 0 meaning unlimited; submitRadius multiplies it by 1000.
	 */
	private int radius = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_radius);
		Button btnSave = (Button) findViewById(R.id.save);
		btnSave.setOnClickListener(this);
		initIntent();
		initView();
		addMyLocaltionIcon();
	}

	private void initIntent() {
		Intent intent = getIntent();
		String latLon = intent.getStringExtra("latlon");
		// The first space-separated token is longitude and the second is latitude. A missing extra
		// or a string with fewer than two tokens throws here.
		String[] tmp = latLon.split(" ");
		String sLon = tmp[0];
		String sLat = tmp[1];

		mLatitude = Double.parseDouble(sLat);
		mLongitude = Double.parseDouble(sLon);
		Log.e("TAG", "mLatitude:mLongitude==" + mLatitude + mLongitude);
		mOldRadius = intent.getIntExtra("radius", 0);

		mOldRadiusByKm = mOldRadius / 1000;

	}

	private void initView() {
		setCustomTitle(R.string.title_orders_radius);
		mLl_select_options = (LinearLayout) findViewById(R.id.ll_select_options);

		mLl_seek_bar = (LinearLayout) findViewById(R.id.ll_seek_bar);

		mSb_distance = (SeekBar) findViewById(R.id.sb_distance);

		mTv_seek_bar_diatance = (TextView) findViewById(R.id.tv_seek_bar_diatance);
		main_map_view = (MapView) findViewById(R.id.main_map_view);
		mSb_distance.setOnSeekBarChangeListener(this);
		// 获取百度地图的Map
		mBaiduMap = main_map_view.getMap();  
		// 普通地图
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// 定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// Zoom is bounded to levels 8 through 15, and the levels that setCenterShow uses (9
		// through 15) fall inside that range.
		mBaiduMap.setMaxAndMinZoomLevel(8f, 15f);

		addMyLocaltionIcon();

		// The listener is registered before this setProgress, so moving from 0 to the old value
		// runs onProgressChanged, which zooms, draws the circle and sets radius. With no previous
		// radius, the map shows the default 1 km view instead.
		if (mOldRadiusByKm > 0) {
			mSb_distance.setProgress(mOldRadiusByKm);
			initRadioGroup();

		} else {
			setCenterShow(15);
			drawCircle(1000);
		}

	}

	/**
	 * Maps the previous kilometre value to a radio button: 5 and 10 pick their presets, and any
	 * other positive value picks custom.
	 */
	private void initRadioGroup() {
		if (mOldRadiusByKm == 0) {
			((RadioButton) findViewById(R.id.btn_unlimited)).setChecked(true);
		} else if (5 == mOldRadiusByKm) {
			((RadioButton) findViewById(R.id.btn_five_km)).setChecked(true);
		} else if (10 == mOldRadiusByKm) {

			((RadioButton) findViewById(R.id.btn_ten_km)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.btn_custom)).setChecked(true);
		}

	}

	/**
	 * Each preset sets the seek-bar progress first, which runs onProgressChanged and sets radius
	 * to the progress. The explicit assignment that follows then overrides it. For unlimited,
	 * progress 1 briefly sets radius to 1, then the assignment sets it to 0, so 0 is submitted
	 * while a 1 km circle is shown.
	 */
	public void myClick(View v) {

		switch (v.getId()) {
		case R.id.btn_unlimited:
			mLl_seek_bar.setVisibility(View.GONE);
			mSb_distance.setProgress(1);
			radius = 0;
			break;
		case R.id.btn_five_km:

			// 选中后，隐藏距离选项
			mLl_seek_bar.setVisibility(View.GONE);
			// seekbar进度设置
			mSb_distance.setProgress(5);
			radius = 5;
			break;
		case R.id.btn_ten_km:
			// 选中后，隐藏距离选项
			mLl_seek_bar.setVisibility(View.GONE);
			// seekbar进度设置
			mSb_distance.setProgress(10);
			radius = 10;
			break;

		case R.id.btn_custom:

			// Custom only reveals the seek bar, and radius keeps the current progress until the
			// bar moves.
			mLl_seek_bar.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Zoom by kilometres: 1 gives 15, 2–5 give 13, 6–20 give 12, 21–50 give 11, 51–60 give 10
		// and 61–100 give 9. Progress 0 or above 100 leaves the zoom unchanged.
		if (progress == 1) {
			setCenterShow(15);
		} else if (progress > 1 && progress <= 5) {
			setCenterShow(13);
		} else if (progress > 5 && progress <= 10) {
			setCenterShow(12);
		} else if (progress > 10 && progress <= 20) {
			setCenterShow(12);
		} else if (progress > 20 && progress <= 50) {
			setCenterShow(11);
		} else if (progress > 50 && progress <= 60) {
			setCenterShow(10);
		} else if (progress > 60 && progress <= 100) {
			setCenterShow(9);
		}

		// Removing the previous circle first keeps exactly one radius circle on the map.
		if (overlay != null) {
			overlay.remove();
		}
		// Progress 0 still draws a 1 km circle but records radius 0, the unlimited value.
		if (progress == 0) {
			mTv_seek_bar_diatance.setText("1KM");
			drawCircle(1000);
			radius = 0;

		} else {
			mTv_seek_bar_diatance.setText(progress + "KM");
			drawCircle(progress * 1000);
			radius = progress;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onResume() {
		super.onResume();
		main_map_view.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		main_map_view.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		main_map_view.onDestroy();
	}

	private void setCenterShow(int zoomLevel) {
		// Every call recentres on the stored location, so the view snaps back even if the user has
		// panned.
		LatLng llA = new LatLng(mLatitude, mLongitude);
		// 缩放系数
		MapStatusUpdate msUpdate = MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().target(llA)
						.zoom(zoomLevel).build());
		mBaiduMap.setMapStatus(msUpdate);

	}

	private void addMyLocaltionIcon() {

		LatLng ll = new LatLng(mLatitude, mLongitude);
		// 构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.localtion);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().position(ll)
				.icon(bitmap);
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
	}

	/**
	 * The parameter is in metres. The returned Overlay is kept so that a later progress change can
	 * remove this circle.
	 */
	private void drawCircle(int radius) {
		LatLng point = new LatLng(mLatitude, mLongitude); // 定义圆心
		// 构建绘制圆形的Option对象
		OverlayOptions polygonOption = new CircleOptions()
				.fillColor(Color.parseColor("#201296db"))
				.center(point)
				.stroke(new Stroke(5, Color.parseColor("#1296db")))
				.radius(radius);
		// 在地图上添加圆形Option，用于显示
		overlay = mBaiduMap.addOverlay(polygonOption);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.save:
			submitRadius();
			break;

		default:
			break;
		}

	}

	private void submitRadius() {
		// The host comes from the base activity; common URL parameters, language and auth values
		// are then added by its helpers.
		String url = String.format("%s/http/my", super.getHostIp());
		url = super.appendCommonUrlPara(url);
		AsyncHttpClient client = super.initAsyncHttpClient(this);
		super.addLanguageParameter(client);

		RequestParams params = new RequestParams();
		params.put("command", Define.Command.SetRadius.getCode());

		// Kilometres are converted to metres, so 5 is sent as 5000 and unlimited as 0.
		params.put("Radius", radius * 1000);
		super.addAuthPara(params);
		client.get(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(int httpCode, Header[] headers, byte[] rspData) {
				// The bytes are decoded with the platform default charset.
				String response = new String(rspData);

				try {
					JSONObject obj = new JSONObject(response);
					// The value is discarded, but a missing "resultId" still throws JSONException,
					// so no tip is shown.
					obj.getString("resultId");
					String resultDesc = obj.getString("resultDesc");

					showTip(resultDesc);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void onFailure(int httpCode, Header[] headers,
					byte[] errorData, Throwable error) {
				// Any transport failure or non-success status shows the same network-problem
				// dialog.
				showErrorTipDialog(R.string.error_network_problem);
			}

			@Override
			public void onRetry(int retryNo) {

			}

		});
	}

}
