/*
 * Shows a transit route made of walk, bus and metro segments on a tiled map and, when launched
 * with the auto-transfer flag, guides the user through it one segment at a time. The segment list
 * comes from the launching intent: initEvent builds one swipe card per segment, then a delayed
 * handler message 3 draws the lines and markers. In auto mode, a geofence at the end of each ride
 * segment feeds mGeoFenceReceiver, which posts GEOFENCE_INTO to myhander; that shows the arrival
 * prompt and advances currIndexInTransferPaths through detailPathRemind after 10 s. Walk segments
 * hand off to a walking navigation activity, whose result code 11 resumes the chain. Bus segments
 * poll a waiting-info endpoint every 8 s while the wait dialog is showing.
 */
package com.belmedor.areabusassistant.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.navi.model.NaviLatLng;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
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
import com.supermap.android.maps.Util;
import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.base.ActivityStackControlUtil;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.base.BaseDialog;
import com.belmedor.areabusassistant.gaode.GaoDeBasicWalkNaviActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.view.AbSlidingPlayView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

public class MapDisplayFromTransferSolutionDetailActivity extends BaseActivity implements View.OnClickListener,SpeechSynthesizerListener{
	private Button btnBack;
	private TextView tvTitle;
	/**
	 * Stays null until getViews; myhander and the location receiver check it before touching the
	 * map.
	 */
	private MapView mapView = null;
	private LayerView baseLayerView;
	private Intent intent;
	/**
	 * A single overlay instance, moved on each location broadcast; the contains check before
	 * adding keeps it on the map only once.
	 */
	private PointOverlay locationOverlay = new PointOverlay();
	
	private ImageView iv_remind_get_off_sep,iv_remind_get_off_icon;
	private LinearLayout view_layout,ll_remind_get_off;
	private TextView tv_remind_get_off;
	/**
	 * Decides whether prompts are spoken or shown as toasts.
	 */
	private boolean isOpenSpeech = true;//是否开启语音播报
	/**
	 * Indexed by currIndexInTransferPaths and by the swipe card index. Segment points are Mercator
	 * and are converted to lon/lat only for navigation and geofences.
	 */
	private ArrayList<TrafficTransferUtil.SinglePath> paths;//换乘路线
	private DefaultItemizedOverlay defaultItemizedOverlay;
	private SpeechSynthesizer mTts;//语音播报
	private AbSlidingPlayView mSlidingPlayView;//换乘路线滑动查看
	/**
	 * 8000 ms between bus-waiting polls.
	 */
	private static final long ridingBusTipDelayMillis = 1000*8;//乘车提示间隔
	private BaseDialog ridingBusWaitTipDialog;//乘车等待提示对话框
	private BaseDialog ridingBusArrivedTipDialog;//乘车到达提示对话框
	/**
	 * The last bus request and its callback are kept so busWaiting can resend exactly the same
	 * query; each bus segment replaces both.
	 */
	private AjaxParams params;
	private HttpUtils.ResultCallBack resultCallBack;
	
	//地理围栏
	private AMapLocationClient mLocationClient;
	/**
	 * One broadcast PendingIntent shared by every geofence alert, so all fences deliver the same
	 * action.
	 */
	private PendingIntent mPendingIntent;
	public static final String GEOFENCE_BROADCAST_ACTION = "com.location.apis.geofencedemo.broadcast";
	/**
	 * Handler message codes, chosen apart from message 3, which draws the route.
	 */
	private final int GEOFENCE_INTO = 1111;
	private final int GEOFENCE_LEAVE = 2222;
	
	private boolean isAutoTransfer = false;//是否自动换乘导航
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutInflater().inflate(R.layout.activity_map_display_from_transfer_solution_detail,null));
		getViews();
		mTts = AppContext.mSpeechSynthesizer;//获取语音合成单例
		if (!AppUtil.isNetworkAvailable(context)) {
			Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
		}
		
		isAutoTransfer = getIntent().getBooleanExtra("isAutoTransfer", false);
		// The two prompt dialogs exist only in auto mode. They are built once, hidden, and reused
		// later with new titles and messages.
		if(isAutoTransfer){
			ridingBusWaitTipDialog = BaseDialog.getDialog(this, "", "", "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ridingBusWaitTipDialog.dismiss();
				}
			});
			// Not cancelable, so only its button closes it; closing it stops the bus polling,
			// which re-arms only while this dialog is showing.
			ridingBusWaitTipDialog.setCancelable(false);
			ridingBusWaitTipDialog.setCanceledOnTouchOutside(false);
			ridingBusWaitTipDialog.dismiss();
			
			ridingBusArrivedTipDialog = BaseDialog.getDialog(this, "", "", "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ridingBusArrivedTipDialog.dismiss();
				}
			});
			ridingBusArrivedTipDialog.setCancelable(false);
			ridingBusArrivedTipDialog.setCanceledOnTouchOutside(false);
			ridingBusArrivedTipDialog.dismiss();
		}
		
		initEvent();
	}
	
	/**
	 * Pairs with onResume; the geofence receiver is unregistered only in auto mode, matching the
	 * branch that registered it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(isAutoTransfer){
			unregisterReceiver(mGeoFenceReceiver);
		}
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(isAutoTransfer){
			// The filter also matches connectivity changes, but mGeoFenceReceiver acts only on
			// GEOFENCE_BROADCAST_ACTION.
			IntentFilter geoFenceFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);// 网络变化广播
			geoFenceFilter.addAction(GEOFENCE_BROADCAST_ACTION);
			registerReceiver(mGeoFenceReceiver, geoFenceFilter);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.busstateupdateBroadcast);
		filter.addAction(Constants.locationBroadcast);
		registerReceiver(receiver, filter);
	}
	@Override
	protected void onStop() {
		// Pending polls, segment advances and the initial reminder are dropped once stopped.
		// Messages already queued are still filtered by the handler's current-activity check.
		myhander.removeCallbacks(busWaiting);
		myhander.removeCallbacks(detailPathRemindRun);
		myhander.removeCallbacks(fullAutoTransferRemindRun);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The map view is torn down on a separate thread rather than on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mapView != null) {
					mapView.destroy();
				}
			}
		}).start();
		//销毁地理围栏
		if(mLocationClient != null && mPendingIntent != null){
			mLocationClient.removeGeoFenceAlert(mPendingIntent);
		}
		if (mTts != null) {
			mTts.stop();
		}
	}

	/**
	 * In auto mode, Back asks for confirmation and returns true so the default finish does not
	 * run; otherwise the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(isAutoTransfer){//自动换乘导航按返回按退出导航
				BaseDialog.getDialog(this, "导航", "确定退出自动导航?", "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				return true;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void getViews() {
		btnBack = (Button) findViewById(R.id.btn_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		// Default marker for the item overlay; each item added in drawtransitOnMap sets its own
		// marker over it.
		Drawable bubble = MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(this, R.drawable.station_poi);
		defaultItemizedOverlay = new DefaultItemizedOverlay(bubble);
		mapView = (MapView) findViewById(R.id.mapview);
		view_layout=(LinearLayout)findViewById(R.id.view_layout);
	}

	@SuppressLint("NewApi")
	private void initEvent() {
		defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {
			@Override
			public void onClicked(ItemizedOverlay overlay, OverlayItem item) {
				if(!TextUtils.isEmpty(item.getTitle())){
					showShortToast(item.getTitle());
				}
			}
		});
		intent = getIntent();
		mapView.setClickable(true);
		baseLayerView = new LayerView(this);
		baseLayerView.setURL(ServerURL.url_map);
		baseLayerView.setScales(new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0 });
		mapView.addLayer(baseLayerView);
		mapView.setBuiltInZoomControls(false);
		mapView.setCacheSize(150);
		
		//添加位置图层
		locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x,LocationUtil.geoPointGCJ02.y));
		locationOverlay.setBitmap(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_geo));
		if (!mapView.getOverlays().contains(locationOverlay)) {
			mapView.getOverlays().add(locationOverlay);
		}
		
		btnBack.setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		
		initIsSpeech();
		tvTitle.setText("导航");
		// The launching intent must supply this list; the card loop below and the drawing code
		// index it directly.
		paths = (ArrayList<TrafficTransferUtil.SinglePath>) intent.getSerializableExtra("paths");
		mapView.getController().setZoom(15);
		
		mSlidingPlayView = new AbSlidingPlayView(context);
		// Card index equals path index because one card is added per path in order, so swiping
		// recenters the map on that segment's start at zoom 15.
		mSlidingPlayView.setOnPageChangeListener(new AbSlidingPlayView.AbOnChangeListener() {			
			@Override
			public void onChange(int index) {
				mapView.getController().setZoom(15);
				mapView.getController().animateTo(paths.get(index).startPoint);
			}
		});
		// A throwaway card is measured with UNSPECIFIED specs to learn its natural height, which
		// then fixes the swipe view's height.
		View pageView = View.inflate(context, R.layout.play_view_item_road, null);
		pageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
		int slidingPlayViewHeight = pageView.getMeasuredHeight();
		
		for (int i = 0;i < paths.size();i++) {
			View view = View.inflate(context, R.layout.play_view_item_road, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			TrafficTransferUtil.SinglePath path = paths.get(i);
			// The first card always gets the start icon and the last the end icon, whatever their
			// type. Middle cards get walk, bus (lineType 0) or metro. Example: walk, bus, walk
			// gives start, bus, end; a single segment gets start.
			if(i == 0){
				imageView.setImageResource(R.drawable.bus_navi_start_icon);
			}else if(i == paths.size()-1){
				imageView.setImageResource(R.drawable.bus_navi_end_icon);
			}else if(path.isWalk){
				imageView.setImageResource(R.drawable.bus_navi_walk_icon);
			}else{
				imageView.setImageResource(path.lineType == 0 ? R.drawable.bus_navi_bus_icon : R.drawable.bus_navi_metro_icon);
			}
			textView.setText(path.path);
			mSlidingPlayView.addView(view);
		}
		view_layout.addView(mSlidingPlayView,LinearLayout.LayoutParams.MATCH_PARENT,slidingPlayViewHeight);
		
		// Drawing waits 500 ms and runs through the handler, which skips it if this activity is no
		// longer current or the map is gone.
		myhander.sendEmptyMessageDelayed(3,500);
		
		// Fences are registered before the first reminder fires 3 s later, so arrival at the first
		// ride segment can be detected.
		if(isAutoTransfer){
			//添加乘车地理围栏
			addRidingBusGeoFence();
			myhander.postDelayed(fullAutoTransferRemindRun, 3000);//全自动换乘导航
		}
	}
	
	/**
	 * Binds the speech toggle, shows it only in auto mode, and styles it to match isOpenSpeech
	 * with the same resources as the onClick toggle.
	 */
	private void initIsSpeech(){
		ll_remind_get_off = (LinearLayout) findViewById(R.id.ll_remind_get_off);
		tv_remind_get_off = (TextView) findViewById(R.id.tv_remind_get_off);
		iv_remind_get_off_sep = (ImageView) findViewById(R.id.iv_remind_get_off_sep);
		iv_remind_get_off_icon = (ImageView) findViewById(R.id.iv_remind_get_off_icon);
		
		if(!isAutoTransfer){
			ll_remind_get_off.setVisibility(View.GONE);
		}else{
			ll_remind_get_off.setVisibility(View.VISIBLE);
			ll_remind_get_off.setOnClickListener(this);
			if(!isOpenSpeech){
				ll_remind_get_off.setBackgroundDrawable(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(MapDisplayFromTransferSolutionDetailActivity.this, R.drawable.busnavi_get_off_remind_close_root_view_bg));
				tv_remind_get_off.setText("语音播报已关闭");
				tv_remind_get_off.setTextColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(R.color.gray));
				iv_remind_get_off_sep.setBackgroundColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(R.color.gray));
				iv_remind_get_off_icon.setImageDrawable(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(MapDisplayFromTransferSolutionDetailActivity.this, R.drawable.busnavi_get_off_remind_close_icon));
			}else{
				ll_remind_get_off.setBackgroundDrawable(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(MapDisplayFromTransferSolutionDetailActivity.this, R.drawable.busnavi_get_off_remind_open_root_view_bg));
				tv_remind_get_off.setText("语音播报已开启");
				tv_remind_get_off.setTextColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(R.color.white));
				iv_remind_get_off_sep.setBackgroundColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(R.color.white));
				iv_remind_get_off_icon.setImageDrawable(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(MapDisplayFromTransferSolutionDetailActivity.this, R.drawable.busnavi_get_off_remind_open_icon));
			}
		}
	}
	
	/**
	 * Entry point of auto guidance: a null or empty route gets a spoken or toasted notice;
	 * otherwise guidance starts at segment 0.
	 */
	private void fullAutoTransferRemind(ArrayList<TrafficTransferUtil.SinglePath> paths) {
		if(null == paths || paths.size() <= 0){
			if (isOpenSpeech) {
				mTts.speak("无换乘线路信息，请重试！");
			}else{
				showShortToast("无换乘线路信息，请重试！");
			}
		}else{
			detailPathRemind(paths, 0);
		}
	}
	
	private void addRidingBusGeoFence() {
		// The location client and the PendingIntent are created lazily, once each, and reused by
		// all fences.
		if(mLocationClient == null){
			//初始化定位
			mLocationClient = LocationUtil.getLocationClient();
		}
		if(mPendingIntent == null){
			Intent intent = new Intent(GEOFENCE_BROADCAST_ACTION);
			mPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		}
		
		// One fence per non-walk segment, centred on its end stop, with radius argument 100 and
		// expiration -1. Mercator2lonLat yields x as longitude and y as latitude, so y goes first
		// as the latitude argument. Two segments with the same lineName share the same fence id.
		for(int i = 0;i < paths.size();i++){
			TrafficTransferUtil.SinglePath path = paths.get(i);
			if(path.isWalk) continue;
			Point2D geoPoint = Util.Mercator2lonLat(path.endPoint.x, path.endPoint.y);
			mLocationClient.addGeoFenceAlert("fenceId"+path.lineName, geoPoint.y, geoPoint.x, 100, -1, mPendingIntent);
			Log.i("MSG", "添加"+path.lineName+"公交线路"+path.endStopName+"的地理围栏。");
		}
	}
	
	public int currIndexInTransferPaths = -1;//当前换乘索引，从零开始
	/**
	 * Runs segment currIndex: dismisses any arrival prompt, pages the swipe view to that card,
	 * then branches on the segment type. A null list falls back to the field, which is how
	 * detailPathRemindRun calls it.
	 */
	public void detailPathRemind(ArrayList<TrafficTransferUtil.SinglePath> paths,int currIndex) {
		if (paths == null)paths = this.paths;
		ridingBusArrivedTipDialog.dismiss();
		// Past the last segment: only the end notice is given, and currIndexInTransferPaths keeps
		// its old value.
		if(currIndex >= paths.size()){
			if (isOpenSpeech) {
				mTts.speak("到达终点目的地，自动导航结束！");
			}else{
				showShortToast("到达终点目的地，自动导航结束！");
			}
			return;
		}
		currIndexInTransferPaths = currIndex;
		mSlidingPlayView.getViewPager().setCurrentItem(currIndex, true);
		
		TrafficTransferUtil.SinglePath path = paths.get(currIndex);
		
		// Walk segment: start and end are converted to lat/lon and handed to the walk navigation
		// screen under request code 11; onActivityResult continues from there.
		if(path.isWalk){
			Point2D startPoint = Util.Mercator2lonLat(path.startPoint.x,path.startPoint.y);
			Point2D endPoint = Util.Mercator2lonLat(path.endPoint.x,path.endPoint.y);
			
			NaviLatLng mStartLatlng = new NaviLatLng(startPoint.y,startPoint.x);
			NaviLatLng mEndLatlng =  new NaviLatLng(endPoint.y,endPoint.x);
			Intent intent = new Intent(MapDisplayFromTransferSolutionDetailActivity.this, GaoDeBasicWalkNaviActivity.class);
			intent.putExtra("mStartLatlng", mStartLatlng);
			intent.putExtra("mEndLatlng", mEndLatlng);
			startActivityForResult(intent, 11);
		}else if(path.lineType != 0){
			//地铁提示
			if (isOpenSpeech) {
				mTts.speak("请乘坐地铁");
			}
			ridingBusWaitTipDialog.setTitle("候车提醒");
			ridingBusWaitTipDialog.setMessage("请乘坐地铁");
			ridingBusWaitTipDialog.show();
		}else{
			ridingBusWaitTipDialog.setTitle("候车提醒");
			ridingBusWaitTipDialog.setMessage("请乘坐公交");
			ridingBusWaitTipDialog.show();
			//获取候车信息
			params = new AjaxParams();
			params.put("lineNo", AllLineInfo.alllines.get(path.lineName));
			params.put("isUpDown", path.isUpDown + "");
			HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, params, resultCallBack = new HttpUtils.ResultCallBack() {
				@Override
				public void onSuccess(Object t) {
					// An empty response returns without speaking or updating the dialog; polling
					// goes on while the dialog is showing.
					if(t == null || TextUtils.isEmpty(t.toString().trim())){
						if(ridingBusWaitTipDialog.isShowing())myhander.postDelayed(busWaiting, ridingBusTipDelayMillis);
						return;
					}
					System.out.println("候车信息:" + path.lineName + t.toString());
					String speechContent = "暂无车辆信息";
					try {
						JSONObject root = new JSONObject(t.toString());
						// The "bus" field is parsed as a BusState list; any parse or JSON failure
						// falls to the catch and reports an error message.
						String result = root.optString("bus");
						List<BusState> busStates = new Gson().fromJson(result, new TypeToken<List<BusState>>(){}.getType());
						
						if(busStates != null && busStates.size() > 0){
							// Sorts by labelNo descending, then onStation ascending, so the first
							// bus that matches below is the closest one not yet past the waiting
							// stop.
							Collections.sort(busStates,new Comparator<BusState>(){
								@Override public int compare(BusState o1,BusState o2) {
									int r = o2.labelNo - o1.labelNo;
									if(r == 0){
										return o1.onStation - o2.onStation;
									}
									return r;
								}});
							
							// A bus qualifies if it is between the first stop and the waiting
							// stop, or stands at the waiting stop. Example: with waitingIndex 5
							// and buses at 6, 4 and 2, sorting gives 6, 4, 2; 6 is skipped and 4
							// yields 1 stop away. A bus at 5 with onStation 1 gives the arrived
							// message.
							for(BusState bs : busStates){
								if ((bs.labelNo < path.waitingIndex && bs.labelNo > 0)
										|| (bs.labelNo == path.waitingIndex && bs.onStation == 1)) {
									if (bs.labelNo == path.waitingIndex
											&& bs.onStation == 1)
										speechContent = "车辆已进站,请做好乘车准备";
									else
										speechContent = "最近车辆距离当前站点还有"
												+ (path.waitingIndex - bs.labelNo)
												+ "站,请做好乘车准备";
									break;
								}
							}
						}else{
							speechContent = "暂无车辆信息";
						}
					} catch (Exception e) {
						speechContent = "候车信息错误";
						e.printStackTrace();
					}
					if(isOpenSpeech){
						mTts.speak(speechContent);
					}
					
					// Polling repeats every 8 s only while the wait dialog is showing. Dismissing
					// it, by its button or on fence entry, ends the chain. When no bus matches,
					// speechContent keeps its "暂无车辆信息" and the chain goes on.
					if(ridingBusWaitTipDialog.isShowing()){
						ridingBusWaitTipDialog.setTitle("候车提醒");
						ridingBusWaitTipDialog.setMessage(speechContent);
						myhander.postDelayed(busWaiting, ridingBusTipDelayMillis);
					}
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					if(isOpenSpeech){
						mTts.speak("获取候车信息失败");
					}
					if(ridingBusWaitTipDialog.isShowing()){
						ridingBusWaitTipDialog.setTitle("候车提醒");
						ridingBusWaitTipDialog.setMessage("获取候车信息失败");
						myhander.postDelayed(busWaiting, ridingBusTipDelayMillis);
					}
				}
				@Override
				public void onStart() {}
			});
		}
	}
	
	/**
	 * Every message is ignored unless this activity is on top of the stack and the map still
	 * exists.
	 */
	Handler myhander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(ActivityStackControlUtil.getActivityStackControlUtil().currentActivity() != MapDisplayFromTransferSolutionDetailActivity.this 
					|| MapDisplayFromTransferSolutionDetailActivity.this.mapView == null){
				return;
			}
			
			switch (msg.what) {
			case 3:
				drawtransitOnMap(MapDisplayFromTransferSolutionDetailActivity.this.paths);
				break;
			case GEOFENCE_INTO:
				//进入地理围栏
				TrafficTransferUtil.SinglePath path = paths.get(currIndexInTransferPaths);
				String content = path.lineName+"即将到达"+path.endStopName+"请做好下车准备";
				
				if (isOpenSpeech) {
					mTts.speak(content);
				}
				// Arrival advances to the next segment on its own after 10 s, spoken or not.
				myhander.postDelayed(detailPathRemindRun, 10*1000);//10秒后自动进行下一段换乘导航
				// Dismissing the wait dialog also ends the bus polling chain.
				ridingBusWaitTipDialog.dismiss();
				ridingBusArrivedTipDialog.show();
				ridingBusArrivedTipDialog.setTitle("到站提醒");
				ridingBusArrivedTipDialog.setMessage(content);
				
				break;
			// Leaving a fence triggers nothing.
			case GEOFENCE_LEAVE:
				//离开地理围栏
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Resends the last bus request with the same callback, so it only makes sense after the bus
	 * branch of detailPathRemind has set params.
	 */
	Runnable busWaiting = new Runnable() {
		@Override
		public void run() {
			HttpUtils.getSington(BaseActivity.context).post(ServerURL.url_getBusWaiting, params, resultCallBack);
		}
	};
	
	Runnable fullAutoTransferRemindRun = new Runnable() {
		@Override
		public void run() {
			fullAutoTransferRemind(paths);
		}
	};
	
	/**
	 * Pre-increments the shared index, then runs that segment; for example, index 1 becomes 2 and
	 * segment 2 starts.
	 */
	Runnable detailPathRemindRun = new Runnable() {
		@Override
		public void run() {
			detailPathRemind(null, (++MapDisplayFromTransferSolutionDetailActivity.this.currIndexInTransferPaths));
		}
	};
	
	/**
	 * Only result code 11 on request 11 resumes guidance, after a 2 s delay; any other result
	 * leaves the chain stopped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == 11 && resultCode == 11) {
			Log.i("MSG", "onActivityResult()方法执行/currIndexInTransferPaths "+currIndexInTransferPaths);
			myhander.postDelayed(detailPathRemindRun, 2000);
			return;
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Same confirmation flow as the Back key.
			if(isAutoTransfer){//自动换乘导航按返回按退出导航
				BaseDialog.getDialog(this, "导航", "确定退出自动导航?", "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}else{
				finish();
			}
			break;
		case R.id.btn_zoomin:
			mapView.zoomIn();
			break;
		case R.id.btn_zoomout:
			mapView.zoomOut();
			break;
		// Flips isOpenSpeech and restyles the toggle. Later prompts read the flag when they run,
		// so the change applies to the next announcement.
		case R.id.ll_remind_get_off:
			if(!isOpenSpeech){
				ll_remind_get_off.setBackgroundDrawable(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(MapDisplayFromTransferSolutionDetailActivity.this, R.drawable.busnavi_get_off_remind_open_root_view_bg));
				tv_remind_get_off.setText("语音播报已开启");
				isOpenSpeech = true;
				tv_remind_get_off.setTextColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(R.color.white));
				iv_remind_get_off_sep.setBackgroundColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(R.color.white));
				iv_remind_get_off_icon.setImageDrawable(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(MapDisplayFromTransferSolutionDetailActivity.this, R.drawable.busnavi_get_off_remind_open_icon));
			}else{
				ll_remind_get_off.setBackgroundDrawable(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(MapDisplayFromTransferSolutionDetailActivity.this, R.drawable.busnavi_get_off_remind_close_root_view_bg));
				tv_remind_get_off.setText("语音播报已关闭");
				isOpenSpeech = false;
				tv_remind_get_off.setTextColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(R.color.gray));
				iv_remind_get_off_sep.setBackgroundColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(R.color.gray));
				iv_remind_get_off_icon.setImageDrawable(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(MapDisplayFromTransferSolutionDetailActivity.this, R.drawable.busnavi_get_off_remind_close_icon));
			}
			break;
		case R.id.location:
			// Recenters only if a location is already known; the zoom level is left unchanged.
			if(LocationUtil.geoPointGCJ02 != null)
				mapView.getController().setCenter(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 绘制换乘的路线
	 * 
	 * @param paths
	 *            换乘的线路列表
	 */
	private void drawtransitOnMap(
			final ArrayList<TrafficTransferUtil.SinglePath> paths) {
		// Tapping a marker shows its title as a toast; untitled markers do nothing.
		defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {
			@Override public void onClicked(ItemizedOverlay overlay, OverlayItem item) {
				if(!TextUtils.isEmpty(item.getTitle())){
					showShortToast(item.getTitle());
				}
			}
		});
		// Clears earlier markers from the item overlay before the segments are added again.
		defaultItemizedOverlay.clear();

		for (int i = 0; i < paths.size(); i++) {
			TrafficTransferUtil.SinglePath path = paths.get(i);
			LineOverlay lineoverlay = new LineOverlay();
			// 13 px anti-aliased stroke: green for walks, line_color for rides.
			Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			myPaint.setStyle(Paint.Style.STROKE);
			myPaint.setStrokeWidth(13);
			myPaint.setAntiAlias(true); 
			myPaint.setColor(MapDisplayFromTransferSolutionDetailActivity.this.getAppColor(path.isWalk ? R.color.green : R.color.line_color));// 走路用绿色
			
			lineoverlay.setLinePaint(myPaint);
			lineoverlay.setShowPoints(false);
			lineoverlay.setData(path.points);
			mapView.getOverlays().add(lineoverlay);

			// One marker per segment at its start, titled with the segment text. The bus or metro
			// marker, chosen by lineType, is replaced by the step marker for walks.
			OverlayItem item = new OverlayItem(
					path.startPoint,path.path, "");
			
			item.setMarker(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(this, path.lineType == 0 ? R.drawable.bus : R.drawable.metro));
			if (path.isWalk) {
				item.setMarker(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(this, R.drawable.step));
			}

			defaultItemizedOverlay.addItem(item);

			// The first segment gets an extra start bubble at the same point, and the last gets an
			// end bubble at its endPoint; a single segment gets both.
			if(i == 0){
				//添加起点
				item = new OverlayItem(path.startPoint,path.path, "");
				item.setMarker(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(this, R.drawable.bubble_start));
				defaultItemizedOverlay.addItem(item);
			}
			if (i == paths.size() - 1) {
				item = new OverlayItem(path.endPoint,"到达终点", "");
				item.setMarker(MapDisplayFromTransferSolutionDetailActivity.this.getAppDrawable(this, R.drawable.bubble_end));
				defaultItemizedOverlay.addItem(item);
			}
		}
		if (!mapView.getOverlays().contains(defaultItemizedOverlay))
			mapView.getOverlays().add(defaultItemizedOverlay);

		// Centres on the first segment's start, so the list must not be empty.
		mapView.getController().animateTo(paths.get(0).startPoint);
		mapView.invalidate();
	}

	/**
	 * Converts fence events into handler messages: event 1 means enter and event 2 means leave;
	 * other values are ignored.
	 */
	private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(GEOFENCE_BROADCAST_ACTION)) {
				Bundle bundle = intent.getExtras();
				//根据广播的event来确定是进围栏还是出围栏（1：进入，2：离开）
				int status = bundle.getInt("event");
				//获取该广播对应围栏的customId
				String customId = bundle.getString("fenceid");
				if (status == 1) {
					myhander.sendEmptyMessage(GEOFENCE_INTO);
				} else if (status == 2) {
					myhander.sendEmptyMessage(GEOFENCE_LEAVE);
				}
			}
		}
	};
	
	/**
	 * A location broadcast moves the marker to the latest GCJ-02 point and redraws; bus state
	 * updates are only logged.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constants.locationBroadcast) && mapView != null) {
				Log.i("MSG", "MapDisplayFromTransferSolutionDetailActivity 更新地图位置");
				locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x,LocationUtil.geoPointGCJ02.y));
				locationOverlay.setBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_geo));
				if (!mapView.getOverlays().contains(locationOverlay)) {
					mapView.getOverlays().add(locationOverlay);
				}
				mapView.invalidate();
			}else{
				Log.i("MSG", "MapDisplayFromTransferSolutionDetailActivity 更新车辆位置");
			}
		}
	};
	
	// 百度语音
	@Override
	public void onError(String utteranceId, SpeechError error) {
	}

	/**
	 * The speech synthesizer callbacks have empty bodies, so speech progress and completion do not
	 * affect the guidance flow.
	 */
	@Override
	public void onSpeechFinish(String utteranceId) {
	}

	@Override
	public void onSpeechProgressChanged(String utteranceId, int progress) {
	}

	@Override
	public void onSpeechStart(String utteranceId) {
	}

	@Override
	public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
	}

	@Override
	public void onSynthesizeFinish(String utteranceId) {
	}

	@Override
	public void onSynthesizeStart(String utteranceId) {
	}
}
