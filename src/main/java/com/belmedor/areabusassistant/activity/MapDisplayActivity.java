/*
 * Draws one bus line on a tiled map: the route line and station markers from the launching Intent,
 * plus a bus icon for each vehicle. The map opens at zoom 15, centred on the current station.
 * Coordinates arrive as longitude and latitude and go through WGSTOGCJ02 before they are plotted.
 * Bus positions come first from the busstatelist extra, then are redrawn each time the bus-state
 * broadcast arrives, until onDestroy unregisters the receiver.
 */
package com.belmedor.areabusassistant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LonLatInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.supermap.android.maps.DefaultItemizedOverlay;
import com.supermap.android.maps.ItemizedOverlay;
import com.supermap.android.maps.LayerView;
import com.supermap.android.maps.LineOverlay;
import com.supermap.android.maps.MapView;
import com.supermap.android.maps.OverlayItem;
import com.supermap.android.maps.Point2D;
import com.supermap.android.maps.PointOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 线路地图：走向、站点（当前站居中）和候车界面显示的车辆，车辆随候车界面的刷新广播移动
 */
public class MapDisplayActivity extends BaseActivity implements View.OnClickListener {

	private MapView mapView;
	private Bitmap busBitmap;
	/**
	 * Holds exactly the bus markers now on the map, so showBuses can remove them before it draws
	 * the new set.
	 */
	private List<PointOverlay> busOverlays = new ArrayList<PointOverlay>();

	private final BroadcastReceiver busReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showBuses(intent.getStringExtra("busstatelist"));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_display);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_top)).setText(intent.getStringExtra("line"));
		findViewById(R.id.btn_back).setOnClickListener(this);
		mapView = (MapView) findViewById(R.id.mapview);
		LayerView baseLayerView = new LayerView(this);
		baseLayerView.setURL(ServerURL.url_map);
		mapView.addLayer(baseLayerView);
		mapView.setBuiltInZoomControls(false);

		// 线路走向
		List<Point2D> route = new ArrayList<Point2D>();
		// The latlon and latlon_station extras must be present, because the loops below read these
		// lists directly.
		ArrayList<LonLatInfo> points = intent.getParcelableArrayListExtra("latlon");
		for (LonLatInfo p : points) {
			route.add(WGSTOGCJ02.transformaspoint2(p.lng, p.lat));
		}
		LineOverlay lineOverlay = new LineOverlay();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getAppColor(R.color.theme_color));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		lineOverlay.setLinePaint(paint);
		lineOverlay.setShowPoints(false);
		lineOverlay.setData(route);
		mapView.getOverlays().add(lineOverlay);

		// 站点，点一下显示站名
		ArrayList<String> names = intent.getStringArrayListExtra("station");
		ArrayList<LonLatInfo> stations = intent.getParcelableArrayListExtra("latlon_station");
		DefaultItemizedOverlay stationOverlay = new DefaultItemizedOverlay(getAppDrawable(this, R.drawable.station_poi));
		// names is read at the same index as stations, so the station-name list must be at least
		// as long as the coordinate list. Each marker's title is the name shown in a toast when
		// the marker is tapped.
		for (int i = 0; i < stations.size(); i++) {
			stationOverlay.addItem(new OverlayItem(
					WGSTOGCJ02.transformaspoint2(stations.get(i).lng, stations.get(i).lat), names.get(i), ""));
		}
		stationOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {
			@Override
			public void onClicked(ItemizedOverlay overlay, OverlayItem item) {
				showShortToast(item.getTitle());
			}
		});
		mapView.getOverlays().add(stationOverlay);

		mapView.getController().setZoom(15);
		// currentstationnum counts from 1, so 3 centres the map on stations.get(2). A value
		// outside 1..size leaves the map at its default centre.
		int current = intent.getIntExtra("currentstationnum", 1);
		if (current >= 1 && current <= stations.size()) {
			LonLatInfo station = stations.get(current - 1);
			mapView.getController().setCenter(WGSTOGCJ02.transformaspoint2(station.lng, station.lat));
		}

		busBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bus);
		showBuses(intent.getStringExtra("busstatelist"));
		registerReceiver(busReceiver, new IntentFilter(Constants.busstateupdateBroadcast));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(busReceiver);
		super.onDestroy();
	}

	/** 按车辆位置（WGS-84）重画车辆 */
	private void showBuses(String json) {
		// The old markers are removed first, so a refresh replaces the buses rather than drawing
		// them twice.
		mapView.getOverlays().removeAll(busOverlays);
		busOverlays.clear();
		// An empty or null JSON string draws no buses. Each bus's lng and lat are strings parsed
		// as doubles, so a non-numeric value throws NumberFormatException.
		List<BusState> buses = TextUtils.isEmpty(json) ? null
				: new Gson().<List<BusState>>fromJson(json, new TypeToken<List<BusState>>() {
				}.getType());
		if (buses != null) {
			for (BusState bus : buses) {
				PointOverlay overlay = new PointOverlay();
				overlay.setData(WGSTOGCJ02.transformaspoint2(Double.parseDouble(bus.lng), Double.parseDouble(bus.lat)));
				overlay.setBitmap(busBitmap);
				busOverlays.add(overlay);
			}
		}
		mapView.getOverlays().addAll(busOverlays);
		mapView.invalidate();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
