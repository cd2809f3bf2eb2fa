/*
 * Shows a map that either searches around the map centre for points of one layer or shows a single
 * point handed in by the caller, chosen by the "type" extra. In search mode, delayed runnables
 * centre the map on the GCJ02 location and then call distanceQuery. distanceQuery sends a 1000 m
 * query, MyQueryEventListener forwards the result to MyHander, and MyHander rebuilds poilist and
 * the marker overlay. Tapping a marker, or showing the handed-in point, goes through selectPoi,
 * which stores endInfo; the transfer button then runs a transfer analysis to endInfo on a
 * background thread. Location broadcasts move the location marker, and moveEnd reruns the search
 * once the centre moves more than 500 m.
 */
package com.belmedor.areabusassistant.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.supermap.android.commons.EventStatus;
import com.supermap.android.maps.DefaultItemizedOverlay;
import com.supermap.android.maps.ItemizedOverlay;
import com.supermap.android.maps.LayerView;
import com.supermap.android.maps.MapView;
import com.supermap.android.maps.OverlayItem;
import com.supermap.android.maps.Point2D;
import com.supermap.android.maps.PointOverlay;
import com.supermap.android.maps.Util;
import com.supermap.android.maps.query.FilterParameter;
import com.supermap.android.maps.query.QueryByDistanceParameters;
import com.supermap.android.maps.query.QueryByDistanceService;
import com.supermap.android.maps.query.QueryEventListener;
import com.supermap.android.maps.query.QueryResult;
import com.supermap.android.trafficTransferAnalyst.TransferTactic;
import com.supermap.services.components.commontypes.Feature;
import com.supermap.services.components.commontypes.Geometry;
import com.supermap.services.components.commontypes.GeometryType;
import com.belmedor.areabusassistant.base.ActivityStackControlUtil;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;

import java.util.ArrayList;

public class PoiMapSearchActivity extends BaseActivity implements View.OnClickListener {
	// 地图搜索页 poi搜索页
	public static final int TYPE_MAPSEARCH = 1;
	/**
	 * These are the values expected in the "type" extra: TYPE_MAPSEARCH runs the nearby search,
	 * and TYPE_POI shows one point taken from the "poiinfo" extra.
	 */
	public static final int TYPE_POI = 2;
	private MapView mapView;
	private Button btnback;
	/**
	 * A single location marker, created once and reused; initEvent and the receiver only move it
	 * and re-add it when it is missing.
	 */
	private PointOverlay locationOverlay = new PointOverlay();
	private TextView tv_title, tvName, tvAddress;
	/**
	 * defaultItemizedOverlay holds the search results or the single shown point, while
	 * selectOverlay holds only the selected marker and is cleared before each selection.
	 */
	private DefaultItemizedOverlay defaultItemizedOverlay, selectOverlay;
	private int type;
	private PoiInfo info;
	/**
	 * Set from Constants.map by the search text and sent as the filter name of each query.
	 */
	private String coverageName;// 需周边查询的图层
	private String searchText;
	ProgressDialog dialog;

	private ImageView img_progress, img_center;
	/**
	 * Kept in lon/lat, not Mercator: it is the centre of the last query, and moveEnd measures its
	 * distance from here.
	 */
	private Point2D tempCenterPoint;
	/**
	 * Each overlay item's snippet is its index in this list as a string, so the list and the
	 * overlay are replaced together in MyHander.
	 */
	ArrayList<PoiInfo> poilist = new ArrayList<PoiInfo>();

	private MyHander myHander;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poisearch);

		// Created on the UI thread, so query results posted to it are handled on that thread.
		myHander = new MyHander();

		LocationUtil.startLoction(getApplicationContext());

		// Must be read before initEvent, because initEvent branches on it.
		type = getIntent().getExtras().getInt("type");

		// getView must run first, since initEvent uses the mapView and overlays that it creates.
		getView();
		initEvent();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.locationBroadcast);
		// Unregistered in onDestroy.
		registerReceiver(receiver, filter);
		if (!AppUtil.isNetworkAvailable(context)) {
			Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void initEvent() {
		findViewById(R.id.linearLayout).setVisibility(View.GONE);

		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		findViewById(R.id.btn_list).setOnClickListener(this);
		// In search mode the snippet is parsed back to a poilist index; in TYPE_POI mode the one
		// item has an empty snippet, so info is used instead.
		defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {

			@Override
			public void onClicked(ItemizedOverlay overlay, OverlayItem item) {
				if (!TextUtils.isEmpty(item.getTitle())) {
					switch (type) {
					case TYPE_MAPSEARCH:
						selectPoi(poilist.get(Integer.parseInt(item.getSnippet())));// 拿到点的下标
						break;
					case TYPE_POI:
						selectPoi(info);
						break;
					}
				}
			}
		});

		mapView.setClickable(true);

		LayerView view = new LayerView(this);
		view.setURL(ServerURL.url_map);
		view.setScales(new double[] { .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0, .0 });
		mapView.addLayer(view);
		mapView.setBuiltInZoomControls(false);
		mapView.setCacheSize(150);
		mapView.getController().setZoom(13);
		// Map positions are Mercator, so the GCJ02 lon/lat is converted here, the same way as for
		// centring.
		locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
		locationOverlay.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_geo));

		if (!mapView.getOverlays().contains(locationOverlay)) {
			mapView.getOverlays().add(locationOverlay);
		}

		tempCenterPoint = new Point2D(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);

		switch (type) {
		case TYPE_MAPSEARCH:// 类型为周边查询
			// The 1000 ms centring runs before the 1500 ms query, so the query reads the already
			// centred map. Each runnable returns early if another activity is on top of the stack.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (ActivityStackControlUtil.getActivityStackControlUtil().currentActivity() != PoiMapSearchActivity.this) {
						return;
					}

					if (mapView != null) {
						mapView.getController().setCenter(Util.lonLat2Mercator(tempCenterPoint.x, tempCenterPoint.y));// 设置地图中心为当前位置
					}
				}
			}, 1000);

			searchText = getIntent().getStringExtra("searchtext");
			coverageName = Constants.map.get(searchText);// 设置查询图层的名称
			tv_title.setText(searchText);

			// Only search mode listens for moves, so moveEnd requeries only there.
			mapView.addMapViewEventListener(new MapViewEventAdapter()); // 地图事件监听

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (ActivityStackControlUtil.getActivityStackControlUtil().currentActivity() != PoiMapSearchActivity.this) {
						return;
					}
					if (mapView != null) {
						distanceQuery(coverageName);// 周边查询
					}
				}
			}, 1500);
			break;
		case TYPE_POI:// 类型为poi详情查询
			findViewById(R.id.btn_list).setVisibility(View.GONE);

			img_progress.setVisibility(View.GONE);
			img_center.setVisibility(View.GONE);

			// info.point2d is used as a map coordinate with no conversion, just as the points
			// built from query results are.
			info = (PoiInfo) getIntent().getExtras().getSerializable("poiinfo");
			tv_title.setText(info.name);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (ActivityStackControlUtil.getActivityStackControlUtil().currentActivity() != PoiMapSearchActivity.this) {
						return;
					}
					if (mapView != null) {
						mapView.getController().setCenter(info.point2d);// 设置地图中心为poi位置

						// The empty snippet is fine, because the click listener's TYPE_POI branch
						// ignores it.
						OverlayItem overlayItem = new OverlayItem(info.point2d, info.name, "");

						defaultItemizedOverlay.addItem(overlayItem);

						if (!mapView.getOverlays().contains(defaultItemizedOverlay)) {
							mapView.getOverlays().add(defaultItemizedOverlay);
						}
						mapView.invalidate();

						selectPoi(info);// 自动弹出对话框，显示导航信息

					}
				}
			}, 1000);

			break;
		}

	}

	private void getView() {
		img_progress = (ImageView) findViewById(R.id.img_progress);
		img_center = (ImageView) findViewById(R.id.img_center);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvAddress = (TextView) findViewById(R.id.tv_address);

		btnback = (Button) findViewById(R.id.btn_back);

		findViewById(R.id.image_transfer).setOnClickListener(this);
		btnback.setOnClickListener(this);
		defaultItemizedOverlay = new DefaultItemizedOverlay(getAppDrawable(this, R.drawable.iconmarka));
		selectOverlay = new DefaultItemizedOverlay(getAppDrawable(this, R.drawable.travel_guide_marker));
		mapView = (MapView) findViewById(R.id.mapview);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mapView.destroy runs on a separate thread after super.onDestroy.
		new Thread(new Runnable() {
			public void run() {
				if (mapView != null) {
					mapView.destroy();
				}
			}
		}).start();

		unregisterReceiver(receiver);
	}

	/**
	 * 选择一个poi，在地图上标记并显示其信息
	 * 
	 * @param info
	 */
	protected void selectPoi(PoiInfo info) {
		// endInfo is the destination for the transfer button; lng and lat are stored as the string
		// forms of point2d's coordinates.
		endInfo = new TrafficInfo();
		endInfo.setName(info.name);
		endInfo.setLng(info.point2d.x + "");
		endInfo.setLat(info.point2d.y + "");
		OverlayItem overlayItem = new OverlayItem(info.point2d, null, null);
		overlayItem.setMarker(getAppDrawable(this, R.drawable.travel_guide_marker));
		// Cleared first so that only one selected marker is ever shown.
		selectOverlay.clear();
		selectOverlay.addItem(overlayItem);
		if (!mapView.getOverlays().contains(selectOverlay)) {
			mapView.getOverlays().add(selectOverlay);
		}
		mapView.invalidate();

		findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
		tvName.setText(info.name);
		// Fallback text shown when the point has no address.
		String address = "未获取到详细信息";
		if (!TextUtils.isEmpty(info.address)) {
			address = info.address;
		}
		tvAddress.setText("地址:" + address);
	}

	private TrafficInfo endInfo;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_list:// 跳转列表
			// The list button does nothing until a query has returned at least one point.
			if (poilist.size() < 1) {
				return;
			}
			Intent intent = new Intent(context, PoiListActivity.class);
			intent.putExtra("data", poilist);
			startActivity(intent);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_zoomout:
			mapView.zoomOut();
			break;
		case R.id.btn_zoomin:
			mapView.zoomIn();
			break;
		case R.id.image_transfer:
			// The transfer button does nothing before any point has been selected.
			if (endInfo == null) {
				break;
			}

			// Only the name is set on the start; no coordinates are given here.
			TrafficInfo start = new TrafficInfo();
			start.setName("我的位置");
			startQuery(start, endInfo);

			break;
		case R.id.location:
			if (LocationUtil.geoPointGCJ02 != null) {
				mapView.getController().setCenter(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
			}
			break;

		default:
			break;
		}

	}

	private void startQuery(final TrafficInfo start, final TrafficInfo end) {
		// The dialog is dismissed on the UI thread before any outcome is handled.
		dialog = showProgressDialog(null, "正在查询，请稍后...", null);
		new Thread() {
			TrafficTransferUtil.SolutionsResult solutionsResult;

			@Override
			public void run() {
				TransferTactic transferTactic = TransferTactic.LESS_TIME;

				// This blocking call runs off the UI thread; its result is kept in the thread's
				// field for the runOnUiThread runnable to read.
				solutionsResult = TrafficTransferUtil.excuteTransferAnalyst(context, ServerURL.url_mapTraffic, transferTactic, start, end, true);

				runOnUiThread(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (!AppUtil.isNetworkAvailable(context)) {
							Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
							return;
						}
						// A walking suggestion wins first. The list opens only when there is at
						// least one group name and as many names as path results: 2 names with 2
						// paths opens the list, while 2 names with 1 path shows the no-transfer
						// toast.
						if (solutionsResult != null && solutionsResult.suggestWalking) {
							TrafficTransferUtil.openWalkingMapActivity(context, start, end);
						} else if (solutionsResult != null && solutionsResult.groupNames.size() >= 1 && solutionsResult.groupNames.size() == solutionsResult.pathsResults.size()) {
							Intent intent = new Intent(context, TransferSolutionsListActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("result", solutionsResult);
							bundle.putBoolean("subway", true);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							Toast.makeText(context, context.getString(R.string.no_transfer), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly instead of going through the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The new position is read from LocationUtil.geoPointGCJ02, not from the intent.
			if (intent.getAction().equals(Constants.locationBroadcast) && mapView != null) {
				locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
				locationOverlay.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_geo));

				// The overlay is re-added and redrawn after 1500 ms, and this is skipped if the
				// activity is no longer on top.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (ActivityStackControlUtil.getActivityStackControlUtil().currentActivity() != PoiMapSearchActivity.this) {
							return;
						}

						if (mapView != null) {
							if (!mapView.getOverlays().contains(locationOverlay)) {
								mapView.getOverlays().add(locationOverlay);
							}
							mapView.invalidate();
						}
					}
				}, 1500);
			}
		}
	};

	/**
	 * 周边查询
	 * 
	 * @param coverageName
	 */
	public void distanceQuery(String coverageName) {

		// With no location fix, only a toast is shown and no query is sent.
		if (LocationUtil.geoPointGCJ02 == null) {
			showShortToast("定位失败");
			return;
		}

		if (findViewById(R.id.linearLayout).isShown()) {
			findViewById(R.id.linearLayout).setVisibility(View.GONE);
		}
		startLoadingAnimation();

		QueryByDistanceParameters queryByDistanceParameters = new QueryByDistanceParameters();

		// The radius in metres; it matches the 1000 m named in MyHander's empty-result toast.
		queryByDistanceParameters.distance = 1000.0;// 距离为1000米
		Geometry geometry = new Geometry();
		geometry.type = GeometryType.POINT;

		if (mapView == null) {
			return;
		}

		// The centre comes back in map coordinates and is sent unchanged as a single point.
		Point2D p = mapView.getCenter();
		geometry.points = new com.supermap.services.components.commontypes.Point2D[1];
		geometry.points[0] = new com.supermap.services.components.commontypes.Point2D(p.x, p.y);
		// One part made of one point.
		geometry.parts = new int[1];
		geometry.parts[0] = 1;
		queryByDistanceParameters.geometry = geometry;

		FilterParameter filterParameter = new FilterParameter();
		filterParameter.name = coverageName;
		// The order matters: MyHander reads fieldValues[0] as the name and fieldValues[1] as the
		// address.
		filterParameter.fields = new String[] { "NAME", "ADDRESS" };

		queryByDistanceParameters.filterParameters = new FilterParameter[] { filterParameter };

		QueryByDistanceService geoQueryByDistanceService = new QueryByDistanceService(ServerURL.url_poisearch);

		QueryEventListener listener = new MyQueryEventListener();
		geoQueryByDistanceService.process(queryByDistanceParameters, listener);

	}

	// 查询服务回调
	class MyQueryEventListener extends QueryEventListener {
		@Override
		public void onQueryStatusChanged(Object sourceObject, EventStatus status) {
			// what is always 0. obj stays null unless the source is a QueryResult with
			// PROCESS_COMPLETE, and a null obj ends as the no-results toast.
			Message msg = new Message();
			msg.what = 0;

			if (sourceObject instanceof QueryResult && status.equals(EventStatus.PROCESS_COMPLETE)) {
				QueryResult result = (QueryResult) sourceObject;

				System.out.println("QueryResult totalCount:" + result.quertyResultInfo.totalCount + ",currentCount:" + result.quertyResultInfo.currentCount);

				msg.obj = result;

			} else {
				msg.obj = null;
			}

			// Passing the result to myHander moves the handling onto the thread that created the
			// handler.
			myHander.sendMessage(msg);
		}

	}

	// uihander
	class MyHander extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 处理数据
				QueryResult queryResult = (QueryResult) msg.obj;
				// Points are gathered from every recordset, and features with fewer than two field
				// values are skipped.
				ArrayList<PoiInfo> dataList = new ArrayList<PoiInfo>();
				if (queryResult != null) {
					Feature[] features;
					for (int i = 0; i < queryResult.quertyResultInfo.recordsets.length; i++) {
						features = queryResult.quertyResultInfo.recordsets[i].features;
						if (features != null) {
							for (int j = 0; j < features.length; j++) {
								Feature feature = features[j];
								com.supermap.services.components.commontypes.Point2D point2d = feature.geometry.points[0];
								if (feature != null && feature.fieldValues.length > 1) {
									PoiInfo info = new PoiInfo();
									info.name = feature.fieldValues[0];
									info.address = feature.fieldValues[1];
									if (TextUtils.isEmpty(info.address)) {
										info.address = "未获取详细信息";
									}
									info.point2d = new Point2D(point2d.x, point2d.y);
									dataList.add(info);
								}
							}
						}
					}

				}
				// On an empty result, the earlier markers and poilist are left unchanged.
				if (dataList.size() < 1) {
					showShortToast("周边1000米内未查询到相关资源");
				} else {
					// 加载到地图上
					defaultItemizedOverlay.clear();
					if (mapView.getOverlays().contains(selectOverlay)) {
						mapView.getOverlays().remove(selectOverlay);
					}
					poilist.clear();
					poilist.addAll(dataList);
					for (int i = 0; i < poilist.size(); i++) {
						PoiInfo poiInfo = poilist.get(i);
						// The snippet holds the point's index, so the third point gets "2" and a
						// tap on it calls poilist.get(2).
						OverlayItem overlayItem = new OverlayItem(new Point2D(poiInfo.point2d.x, poiInfo.point2d.y), poiInfo.name, poilist.indexOf(poiInfo) + "");
						defaultItemizedOverlay.addItem(overlayItem);// 拿到下标，赋值给overalyItem的一个变量
					}

					if (!mapView.getOverlays().contains(defaultItemizedOverlay)) {
						mapView.getOverlays().add(defaultItemizedOverlay);
					}
					mapView.invalidate();
				}
				// Runs for both empty and non-empty results, stopping the spinner started in
				// distanceQuery.
				stopAnimation();
				break;
			}
		}
	}

	class MapViewEventAdapter implements MapView.MapViewEventListener {

		@Override
		public void longTouch(MapView view) {
		}

		@Override
		public void mapLoaded(MapView view) {
		}

		@Override
		public void move(MapView view) {
		}

		@Override
		public void moveEnd(MapView view) {
			// The centre is converted to lon/lat so it can be compared with tempCenterPoint.
			Point2D p = view.getCenter();
			Point2D p2 = Util.Mercator2lonLat(p.x, p.y);
			double distance = LocationUtil.getDistance(tempCenterPoint.x, tempCenterPoint.y, p2.x, p2.y);

			// A 600 m pan requeries and moves tempCenterPoint, while a 400 m pan does not. Two 300
			// m pans in the same direction trigger on the second one, because distance is measured
			// from the last query point.
			if (distance > 500) {
				// 大于500米，重新查询
				tempCenterPoint = new Point2D(p2.x, p2.y);

				distanceQuery(coverageName);
			}

		}

		@Override
		public void moveStart(MapView view) {
		}

		@Override
		public void touch(MapView view) {
		}

		@Override
		public void zoomEnd(MapView view) {
		}

		@Override
		public void zoomStart(MapView view) {
		}

	}

	/**
	 * 开始转换动画
	 */
	private void startLoadingAnimation() {
		// Spins around its own centre, one linear turn every 1200 ms, repeating until
		// stopAnimation.
		RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1200);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);// 不停顿
		img_progress.setVisibility(View.VISIBLE);
		img_progress.startAnimation(animation);
	}

	/**
	 * 停止动画
	 */
	private void stopAnimation() {
		img_progress.clearAnimation();
		// INVISIBLE rather than GONE keeps the view's layout space.
		img_progress.setVisibility(View.INVISIBLE);
	}
}
