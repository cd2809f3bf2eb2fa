/*
 * Shows bus stations on a tiled map in one of two modes chosen by the "tag" extra: a lookup of one
 * station by id, or a search for nearby stations that runs again whenever the map centre drifts
 * more than 500 from the point of the last query. Each query result replaces stationInfoList,
 * which then becomes markers on defaultItemizedOverlay and a one-card gallery, and the PoiInfo
 * passed in the intent is highlighted on selectOverlay. A location broadcast receiver keeps the
 * own-position overlay current. Positions are held as GCJ-02 lon/lat, turned into Mercator for the
 * map, and converted to WGS before they are sent to the station service.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.supermap.android.maps.DefaultItemizedOverlay;
import com.supermap.android.maps.ItemizedOverlay;
import com.supermap.android.maps.LayerView;
import com.supermap.android.maps.MapView;
import com.supermap.android.maps.OverlayItem;
import com.supermap.android.maps.Point2D;
import com.supermap.android.maps.PointOverlay;
import com.supermap.android.maps.Util;
import com.supermap.android.trafficTransferAnalyst.TransferTactic;
import com.belmedor.areabusassistant.base.ActivityStackControlUtil;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.StationInfo;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.DetialGallery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

/**
 * 周边站点
 */
public class AroundStationMapActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Card gallery under the map; it stays hidden until addMarks or a marker tap shows it, and it
	 * is hidden again while a nearby query runs.
	 */
	private DetialGallery viewPaper;
	private TextView tv_title;
	private Button btnback;
	/** 地图控件 **/
	private MapView mapView;
	/** 默认icon **/
	private DefaultItemizedOverlay defaultItemizedOverlay;
	/** 选中icon **/
	private DefaultItemizedOverlay selectOverlay;
	/** 定位点icon **/
	private PointOverlay locationOverlay = new PointOverlay();
	private Button btnList;
	private ImageView img_center, img_progress;
	/** 该条记录的信息 **/
	private PoiInfo poinfo;
	/** 当前地图中心点 **/
	private Point2D tempCenterPoint;
	private ProgressDialog dialog;

	/**
	 * Shared result list: both query callbacks clear and refill this same instance, and the list
	 * button passes it on. It is never reassigned, so the adapter built from it in addMarks sees
	 * the same object.
	 */
	private ArrayList<StationInfo> stationInfoList = new ArrayList<StationInfo>();
	/** 站点查询 **/
	public static final int STATIONQUERY = 1;
	/** 周边站点 **/
	public static final int STATIONAROUND = 2;

	/**
	 * Mode from the "tag" extra. STATIONQUERY or STATIONAROUND pick a query path; any other value,
	 * such as the default 0, starts no query.
	 */
	private int tag;

	Intent intent;

	/**
	 * On each location broadcast the overlay's position and icon are updated at once, but the
	 * overlay is added and the map redrawn only 1.5 seconds later, and only if this activity is
	 * still the current one in ActivityStackControlUtil.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals(Constants.locationBroadcast)) {
				if (mapView == null)
					return;
				locationOverlay.setData(Util.lonLat2Mercator(
						LocationUtil.geoPointGCJ02.x,
						LocationUtil.geoPointGCJ02.y));
				locationOverlay.setBitmap(BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_geo));
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// Skips the redraw when another activity has become current during the
						// delay.
						if (ActivityStackControlUtil.getActivityStackControlUtil().currentActivity() != AroundStationMapActivity.this) {
							return;
						}

						if (mapView != null) {
							// The contains check keeps repeated broadcasts from stacking copies of
							// the same overlay.
							if (!mapView.getOverlays().contains(
									locationOverlay)) {
								mapView.getOverlays().add(locationOverlay);
							}
							mapView.invalidate();
						}
					}
				}, 1500);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aroundstation_map);
		// Kept in a field because initEvent reads the "tag" extra from it later.
		intent = getIntent();
		poinfo = (PoiInfo) intent.getSerializableExtra("poinfo");
		// getView must run before initEvent, which uses the views and overlays that getView
		// creates.
		getView();
		initEvent();
		LocationUtil.startLoction(getApplicationContext());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.locationBroadcast);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, intentFilter);
	}

	/** 初始化控件事件和地图 **/
	private void initEvent() {
		// Sets up the map layer, zoom and own-position overlay, then starts the query for the
		// current mode.
		viewPaper.setVisibility(View.GONE);
		btnList.setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		defaultItemizedOverlay
				.setOnClickListener(new ItemizedOverlay.OnClickListener() {
					@Override
					public void onClicked(ItemizedOverlay overlay, OverlayItem item) {
						// A tap on any station marker shows the gallery and moves the highlight to
						// that marker.
						viewPaper.setVisibility(View.VISIBLE);
						// The tapped station is the one highlighted.
						PoiInfo tapped = new PoiInfo();
						tapped.name = item.getTitle();
						tapped.point2d = item.getPoint();
						selectPoi(tapped);
					}
				});
		mapView.setClickable(true);
		LayerView layerView = new LayerView(this);
		layerView.setURL(ServerURL.url_map);
		layerView.setScales(new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0 });
		mapView.addLayer(layerView);
		mapView.setBuiltInZoomControls(false);
		mapView.setCacheSize(150);
		mapView.getController().setZoom(15);

		// Seeds the own-position overlay from the last known GCJ-02 fix, without waiting for the
		// first broadcast.
		locationOverlay.setData(Util.lonLat2Mercator(
				LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
		locationOverlay.setBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.icon_geo));
		if (!mapView.getOverlays().contains(locationOverlay)) {
			mapView.getOverlays().add(locationOverlay);
		}
		// tempCenterPoint stays in lon/lat, not Mercator; moveEnd measures distance from it and
		// converts it to Mercator only when centring the map.
		tempCenterPoint = new Point2D(LocationUtil.geoPointGCJ02.x,
				LocationUtil.geoPointGCJ02.y);
		// Centres the map on the fix after one second, unless another activity has become current
		// by then.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (ActivityStackControlUtil.getActivityStackControlUtil()
						.currentActivity() != AroundStationMapActivity.this) {
					return;
				}

				if (mapView != null) {
					mapView.getController().setCenter(
							Util.lonLat2Mercator(tempCenterPoint.x,
									tempCenterPoint.y));
				}
			}
		}, 1000);

		tag = intent.getIntExtra("tag", 0);
		switch (tag) {
		case STATIONQUERY:
			// Lookup mode hides the list button and the centre and progress images, since no
			// moving search happens here.
			btnList.setVisibility(View.GONE);
			img_progress.setVisibility(View.GONE);
			img_center.setVisibility(View.GONE);
			tv_title.setText("站点查询");
			queryStationById(poinfo.stationId);
			break;
		case STATIONAROUND:
			tv_title.setText("周边站点");
			// The service takes WGS coordinates, so the GCJ-02 centre is converted back before the
			// query.
			Map<String, Double> map = WGSTOGCJ02.gcj2wgs(tempCenterPoint.x,
					tempCenterPoint.y);
			/**查询附近的站点**/
			queryNearStation(new Point2D(map.get("lon"), map.get("lat")));
			// Only nearby mode listens for map moves; see moveEnd.
			mapView.addMapViewEventListener(new MapViewEventAdapter());
			break;
		}
	}

	private void getView() {
		img_progress = (ImageView) findViewById(R.id.img_progress);
		img_center = (ImageView) findViewById(R.id.img_center);
		// One dialog is reused for the id lookup and the transfer query; setCancelable lets the
		// user dismiss it with back.
		dialog = new ProgressDialog(context);
		dialog.setMessage("查询中,请稍后...");
		dialog.setCancelable(true);
		viewPaper = (DetialGallery) findViewById(R.id.vPager);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btnList = (Button) findViewById(R.id.btn_list);
		btnback = (Button) findViewById(R.id.btn_back);
		btnback.setOnClickListener(this);
		defaultItemizedOverlay = new DefaultItemizedOverlay(getAppDrawable(
				this, R.drawable.iconmarka));
		selectOverlay = new DefaultItemizedOverlay(getAppDrawable(this,
				R.drawable.travel_guide_marker));
		mapView = (MapView) findViewById(R.id.mapview);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The map is destroyed on a new thread after super.onDestroy.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mapView != null) {
					mapView.destroy();
				}
			}
		}).start();
		unregisterReceiver(receiver);
	}

	/** 添加选中状态的icon，站点查询时把中心点移动到选中的位置 **/
	protected void selectPoi(PoiInfo poiInfo) {
		// Builds the highlight marker from the PoiInfo's point and name, with an empty snippet.
		final OverlayItem overlayItem = new OverlayItem(poiInfo.point2d,
				poiInfo.name, "");
		overlayItem.setMarker(getAppDrawable(this,
				R.drawable.travel_guide_marker));
		// Clearing first keeps exactly one item in selectOverlay, so a new pick replaces the old
		// highlight.
		selectOverlay.clear();
		selectOverlay.addItem(overlayItem);
		if (!mapView.getOverlays().contains(selectOverlay)) {
			mapView.getOverlays().add(selectOverlay);
		}

		// Only lookup mode re-centres on the highlight, one second later and only if this activity
		// is still current; in nearby mode the map stays where the user moved it.
		if (tag == STATIONQUERY) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (ActivityStackControlUtil.getActivityStackControlUtil()
							.currentActivity() != AroundStationMapActivity.this) {
						return;
					}

					if (mapView != null) {
						mapView.getController().setCenter(
								overlayItem.getPoint());
					}
				}
			}, 1000);

		}
		mapView.invalidate();
		// Brings the gallery back to its first and only card.
		viewPaper.setSelection(0);
	}

	/**
	 * 添加图标
	 * 
	 * @param list
	 */
	protected void addMarks(List<StationInfo> list) {
		// Rebuilds the gallery adapter and replaces all markers with one per station in the given
		// list.
		viewPaper.setVisibility(View.VISIBLE);
		viewPaper.setAdapter(new MyAdapter(list));
		viewPaper.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Re-highlights the intent's PoiInfo; the chosen position is not used.
				selectPoi(poinfo);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Old markers are removed so markers from an earlier query don't remain after a re-query.
		defaultItemizedOverlay.clear();
		for (int i = 0; i < list.size(); i++) {
			StationInfo info = list.get(i);
			// 从wgs坐标系转换成gcj坐标系
			Point2D point2d = WGSTOGCJ02.transformaspoint2(info.getLng(),
					info.getLat());
			// The snippet holds the station's index as text, so the third station gets "2".
			OverlayItem item = new OverlayItem(point2d,
					info.getStationName(), i + "");
			item.setMarker(getAppDrawable(this, R.drawable.iconmarka));
			defaultItemizedOverlay.addItem(item);
		}
		// The overlay is added once; later calls only refill it.
		if (!mapView.getOverlays().contains(defaultItemizedOverlay)) {
			mapView.getOverlays().add(defaultItemizedOverlay);
		}
		mapView.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.location:
			// Centring on the own position is skipped while no fix exists.
			if (LocationUtil.geoPointGCJ02 != null) {
				mapView.getController().setCenter(
						Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x,
								LocationUtil.geoPointGCJ02.y));
			}
			break;
		case R.id.btn_zoomin:
			mapView.zoomIn();
			break;
		case R.id.btn_zoomout:
			mapView.zoomOut();
			break;
		case R.id.btn_list:
			// Nothing opens while no query has returned stations.
			if (stationInfoList == null || stationInfoList.size() < 1) {
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("stations", stationInfoList);
			openActivity(AroundStationListActivity.class, bundle);
			break;
		default:
			break;
		}
	}

	/**
	 * Gallery adapter that always reports a single card. That card shows the name of the first
	 * station and every line of every station in the list.
	 */
	public class MyAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<StationInfo> stationInfoList;

		private StringBuilder lineString = new StringBuilder();

		public MyAdapter(List<StationInfo> stationInfoList) {
			this.stationInfoList = stationInfoList;
			// 获取系统服务
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Builds the line text once, each entry followed by a comma; lines "1" and "2" give
			// "1,2,".
			for (StationInfo info : stationInfoList) {
				lineString.append(info.getLine() + ",");
			}
		}

		@Override
		public int getCount() {
			// With a count of 1, getView only ever reads stationInfoList.get(0).
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_station, null);
				holder = new ViewHolder();
				holder.btn_xiangqing = (Button) convertView
						.findViewById(R.id.btn_xiangqing);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
				holder.tvLeft = (TextView) convertView.findViewById(R.id.tvLeft);
				holder.tvRight = (TextView) convertView.findViewById(R.id.tvRight);
				holder.btn_change = (Button) convertView.findViewById(R.id.btn_change);
				convertView.setTag(holder);
			} else {
				holder = ((ViewHolder) convertView.getTag());
			}
			// Listeners are set on every getView call, so a reused view gets fresh handlers that
			// read the current poinfo.
			holder.btn_change.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (LocationUtil.geoPointGCJ02 == null) {
						showShortToast("定位失败");
						return;
					}
					// The start gets only the name "我的位置"; the end takes the name and GCJ-02 point
					// of the intent's PoiInfo.
					TrafficInfo startTraffic = new TrafficInfo();
					startTraffic.setName("我的位置");
					TrafficInfo endTraffic = new TrafficInfo();
					endTraffic.setName(poinfo.name);
					Point2D point2d = poinfo.point2d;
					endTraffic.setLng(point2d.x + "");
					endTraffic.setLat(point2d.y + "");
					startQuery(startTraffic, endTraffic);
				}
			});
			holder.btn_xiangqing.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							StationDetailActivity.class);
					intent.putExtra("stationid", poinfo.stationId);
					intent.putExtra("stationname", poinfo.name);
					startActivity(intent);
				}
			});
			String name = stationInfoList.get(position).getStationName();
			// An empty station name falls back to the intent's PoiInfo name.
			name = TextUtils.isEmpty(name) ? poinfo.name : name;
			holder.tvName.setText(name+"");
			// substring drops the last comma, so "1,2," becomes "1,2".
			holder.tvAddress.setText("经过线路:"
					+ lineString.toString().trim()
							.substring(0, lineString.length() - 1));
			return convertView;
		}

		class ViewHolder {
			private TextView tvName, tvAddress, tvLeft, tvRight;
			private Button btn_xiangqing, btn_change;
		}
	}

	/**
	 * Runs the least-time transfer analysis on a background thread, then moves to the UI thread to
	 * dismiss the dialog and act on the result.
	 */
	private void startQuery(final TrafficInfo startInfo, final TrafficInfo endInfo) {
		dialog.show();
		new Thread() {
			TrafficTransferUtil.SolutionsResult solutionsResult;

			public void run() {
				TransferTactic tr = TransferTactic.LESS_TIME;
				solutionsResult = TrafficTransferUtil.excuteTransferAnalyst(context,
						ServerURL.url_mapTraffic, tr, startInfo, endInfo, true);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
						// The network check comes first, so when there is no network the user sees
						// the network error, not "no transfer".
						if (!AppUtil.isNetworkAvailable(context)) {
							Toast.makeText(context,
									getString(R.string.net_error),
									Toast.LENGTH_SHORT).show();
						} else if (solutionsResult != null
								&& solutionsResult.suggestWalking) {
							TrafficTransferUtil
									.openWalkingMapActivity(context,
											startInfo,
											endInfo);
						} else if (solutionsResult == null) {
							Toast.makeText(context,
									context.getString(R.string.no_transfer),
									Toast.LENGTH_SHORT).show();
						} else if (solutionsResult != null
								&& solutionsResult.groupNames.size() >= 1
								&& solutionsResult.groupNames.size() == solutionsResult.pathsResults
										.size()) {
							Intent intent = new Intent(context,
									TransferSolutionsListActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("result", solutionsResult);
							bundle.putBoolean("subway", true);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							Toast.makeText(context, "未查询到相关数据",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			};

		}.start();
	}
	
	/**
	 * Only moveEnd and mapLoaded do anything; the other callbacks are empty.
	 */
	class MapViewEventAdapter implements MapView.MapViewEventListener{

		@Override
		public void zoomStart(MapView mapView) {
			
		}

		@Override
		public void zoomEnd(MapView mapView) {
			
		}

		@Override
		public void moveStart(MapView mapView) {
			
		}

		@Override
		public void move(MapView mapView) {
			
		}

		@Override
		public void moveEnd(MapView mapView) {
			// 移动地图停止请求
			Point2D centerPoint = mapView.getCenter();
			// The map centre comes back in Mercator, so it is turned into lon/lat before it is
			// compared with tempCenterPoint.
			Point2D newPoint = Util.Mercator2lonLat(centerPoint.x,
					centerPoint.y);
			double distance = LocationUtil.getDistance(tempCenterPoint.x,
					tempCenterPoint.y, newPoint.x, newPoint.y);
			System.out
					.println(tempCenterPoint.y + "," + tempCenterPoint.x + "----"
							+ newPoint.y + "," + newPoint.x + "移动距离:" + distance);
			// The reference point moves only when a query is sent, so drift adds up: two drags
			// that together carry the centre more than 500 from the last query point trigger a
			// query on the second drag.
			if (distance > 500) {
				// 移动距离超过500米才发送请求
				tempCenterPoint = new Point2D(newPoint.x,
						newPoint.y);
				Map<String, Double> map = WGSTOGCJ02.gcj2wgs(tempCenterPoint.x,tempCenterPoint.y);
				/**查询附近的站点**/
				Point2D point2d = new Point2D(map.get("lon"), map.get("lat"));
				queryNearStation(point2d);
			}
		}

		@Override
		public void touch(MapView mapView) {
			
		}

		@Override
		public void longTouch(MapView mapView) {
			
		}

		@Override
		public void mapLoaded(MapView mapView) {
			System.out.println("地图加载完成");
		}
		
	}
	
	/**
	 * Spins the progress image about its centre, one linear turn every 1200 ms, until
	 * stopAnimation.
	 */
	private void startAnimation() {
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1200);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		img_progress.setVisibility(View.VISIBLE);
		img_progress.startAnimation(rotateAnimation);
	}

	private void stopAnimation() {
		img_progress.clearAnimation();
		// INVISIBLE hides the image but keeps its layout space.
		img_progress.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 重新根据站点ID请求该站点
	 * @param stationId
	 */
	private void queryStationById(String stationId){
		// Posts the station id to the passing-lines service. The dialog shows in onStart and is
		// dismissed in both onSuccess and onFailure.
		AjaxParams params = new AjaxParams();
		params.put("stationId", stationId);
		HttpUtils.getSington(context).post(ServerURL.url_getpassLine, params, true, new HttpUtils.ResultCallBack() {
			
			@Override
			public void onSuccess(Object t) {
				dialog.dismiss();
				System.out.println(t.toString());
				// Any exception is caught here, including a null parse result failing at
				// list.size(), so each of these cases shows the same "no data" toast.
				try {
					ArrayList<StationInfo> list = new Gson().fromJson(t.toString(),new TypeToken<List<StationInfo>>() {}.getType());
					if(list.size() > 0){
						// On success the title becomes the station name and the intent's PoiInfo
						// is highlighted; in this mode selectPoi also centres the map on it.
						tv_title.setText(poinfo.name+"");
						stationInfoList.clear();
						stationInfoList.addAll(list);
						addMarks(stationInfoList);
						selectPoi(poinfo);
					}else{
						showShortToast("未查询到相关数据");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					showShortToast("未查询到相关数据");
				}
			}
			@Override
			public void onStart() {
				dialog.show();
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(context,context.getString(R.string.net_error),Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 根据中心点取附近的站点
	 * @param point2d
	 */
	private void queryNearStation(Point2D point2d){
		// Sends the WGS point, with length fixed at "800", to the nearby-station service. The
		// spinner runs from onStart until success or failure.
		AjaxParams params = new AjaxParams();
		params.put("lng", point2d.x + "");
		params.put("lat", point2d.y + "");
		params.put("length", "800");
		HttpUtils.getSington(context).post(ServerURL.url_getNearStation, params, true , new HttpUtils.ResultCallBack() {
			
			@Override
			public void onSuccess(Object t) {
				stopAnimation();
				String info = t.toString();
				try {
					ArrayList<StationInfo> list = new Gson().fromJson(info,new TypeToken<List<StationInfo>>() {}.getType());
					// An empty body parses to null and counts as no stations.
					if(list != null && list.size() > 0){
						// 更新界面
						stationInfoList.clear();
						stationInfoList.addAll(list);
						addMarks(stationInfoList);
						selectPoi(poinfo);
					}else{
						showShortToast("未查询到相关数据");
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					showShortToast("未查询到相关数据");
				}
			}
			@Override
			public void onStart() {
				// The old card is hidden while a new nearby query runs.
				viewPaper.setVisibility(View.GONE);
				startAnimation();
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				stopAnimation();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
