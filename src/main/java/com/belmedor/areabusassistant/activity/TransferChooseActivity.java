/*
 * Lets the user pick a transfer start or end point in three ways: the my-location entry, a place
 * found by typing its name, or the centre of a map. Typing runs a feature query on a worker
 * thread, and the results fill two parallel lists that back the result list. Every way ends in
 * choose(), which broadcasts the point and closes the screen. The map is set up only on first use
 * and sits in an overlay layout, which the back button hides before it will close the screen.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.DataUtil;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.supermap.android.data.GetFeaturesResult;
import com.supermap.android.maps.LayerView;
import com.supermap.android.maps.MapView;
import com.supermap.android.maps.Point2D;
import com.supermap.android.maps.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择换乘的起点或终点（extra startorend：0 起点，1 终点）：我的位置、按名称查找的地点或地图选点。
 * 选中后广播 chooseBroadcast（extra startorend 与 trafficInfo），由主界面交给换乘页。
 */
public class TransferChooseActivity extends BaseActivity implements View.OnClickListener {

	/** 起终点选定广播 */
	public static final String chooseBroadcast = "broadcast_transferchoose";

	private int startorend;
	private EditText editText;
	private ProgressBar progressBar;
	private View layoutMap;
	private MapView mapView;
	/**
	 * places and names stay aligned by index, so a row position in the list picks the matching
	 * TrafficInfo from places.
	 */
	private final List<TrafficInfo> places = new ArrayList<TrafficInfo>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transferchoose);
		startorend = getIntent().getIntExtra("startorend", 0);
		((TextView) findViewById(R.id.tv_title)).setText(startorend == 0 ? "选择起点" : "选择终点");
		editText = (EditText) findViewById(R.id.editText_place);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		layoutMap = findViewById(R.id.layout_map);
		mapView = (MapView) findViewById(R.id.mapview);
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(places.get(position));
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_mylocation).setOnClickListener(this);
		findViewById(R.id.tv_mappoint).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only input starts no query and leaves the previous results
				// on screen.
				if (TextUtils.isEmpty(s.toString().trim())) {
					return;
				}
				progressBar.setVisibility(View.VISIBLE);
				// Every text change starts its own query. query() drops any reply whose keyword no
				// longer matches the box.
				query(s.toString().trim());
			}
		});
	}

	/** 按名称查找地点（工作线程），只显示与输入框当前文字一致的那次结果 */
	private void query(final String keyword) {
		new Thread() {
			public void run() {
				final GetFeaturesResult result = DataUtil.excute_geoSQL(keyword);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Old replies are thrown away. For example, typing "ab" then "abc" starts
						// two queries; when the "ab" reply arrives the box reads "abc", so it is
						// ignored and the spinner stays until the matching reply lands.
						if (!keyword.equals(editText.getText().toString().trim())) {
							return;
						}
						progressBar.setVisibility(View.INVISIBLE);
						if (result == null) {
							showShortToast("查询失败");
							return;
						}
						places.clear();
						names.clear();
						// In each feature, the first field is the name and the third and fourth
						// are longitude and latitude, all kept as strings. A null features array
						// gives an empty list and the empty-result toast.
						for (int i = 0; result.features != null && i < result.features.length; i++) {
							String[] fieldValues = result.features[i].fieldValues;
							TrafficInfo info = new TrafficInfo();
							info.setName(fieldValues[0]);
							info.setLng(fieldValues[2]);
							info.setLat(fieldValues[3]);
							places.add(info);
							names.add(info.getName());
						}
						adapter.notifyDataSetChanged();
						if (places.isEmpty()) {
							showShortToast("查询结果为空!");
						}
					}
				});
			}
		}.start();
	}

	/** 地图选点：地图以当前位置为中心，中心点即所选位置 */
	private void showMap() {
		// A map with no children has not been set up yet, so the layer, zoom and centre are set
		// only the first time. Later opens keep the map where the user left it.
		if (mapView.getChildCount() == 0) {
			LayerView layerView = new LayerView(this);
			layerView.setURL(ServerURL.url_map);
			mapView.addLayer(layerView);
			mapView.setBuiltInZoomControls(false);
			mapView.getController().setZoom(15);
			mapView.getController().setCenter(
					Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
		}
		layoutMap.setVisibility(View.VISIBLE);
	}

	private void choose(TrafficInfo info) {
		Intent intent = new Intent(chooseBroadcast);
		intent.putExtra("startorend", startorend);
		intent.putExtra("trafficInfo", info);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back first closes the map overlay if it is open; a second back leaves the screen.
			if (layoutMap.getVisibility() == View.VISIBLE) {
				layoutMap.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;
		case R.id.tv_mylocation:
			// Only the name is set, so whoever receives the broadcast gets no coordinates for this
			// choice.
			TrafficInfo myLocation = new TrafficInfo();
			myLocation.setName("我的位置");
			choose(myLocation);
			break;
		case R.id.tv_mappoint:
			showMap();
			break;
		case R.id.btn_confirm:
			// The centre's x and y are sent as the lng and lat strings in the map's own
			// coordinates, the same system the centre was set in through lonLat2Mercator.
			Point2D center = mapView.getCenter();
			TrafficInfo mapPoint = new TrafficInfo();
			mapPoint.setName("地图选点");
			mapPoint.setLng(center.x + "");
			mapPoint.setLat(center.y + "");
			choose(mapPoint);
			break;
		}
	}
}
