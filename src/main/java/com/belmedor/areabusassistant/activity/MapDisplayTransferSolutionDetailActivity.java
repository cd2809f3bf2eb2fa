/*
 * Shows the step-by-step detail of one transit transfer plan, both as a list and as map overlays,
 * with a swipeable pager for switching between all plans passed in through the Intent. The Intent
 * supplies a SolutionsResult plus a starting index. Each plan switch follows the same order: stop
 * the bus pollers, rebuild the step list with addPaths, then redraw the route with
 * drawtransitOnMap. Every bus segment starts a BuswaitThread that polls for approaching buses
 * every 15 seconds, and also starts a one-off stationQueryThread lookup of the stops in between.
 * Pollers are tracked in busWaitThreadList so they can be stopped before each rebuild and in
 * onDestroy, and a broadcast receiver keeps the current-location marker up to date.
 */
package com.belmedor.areabusassistant.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.supermap.android.maps.DefaultItemizedOverlay;
import com.supermap.android.maps.ItemizedOverlay;
import com.supermap.android.maps.LayerView;
import com.supermap.android.maps.LineOverlay;
import com.supermap.android.maps.MapView;
import com.supermap.android.maps.OverlayItem;
import com.supermap.android.maps.PointOverlay;
import com.supermap.android.maps.Util;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LineInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.HttpUtils.ResultCallBack;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.StringUtils;
import com.belmedor.areabusassistant.util.TrafficTransferUtil.PathsResult;
import com.belmedor.areabusassistant.util.TrafficTransferUtil.SinglePath;
import com.belmedor.areabusassistant.util.TrafficTransferUtil.SolutionsResult;
import com.belmedor.areabusassistant.util.ViewUtil;
import com.belmedor.areabusassistant.view.AbSlidingPlayView;
import com.belmedor.areabusassistant.view.AbSlidingPlayView.AbOnChangeListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * 显示换乘方案详细信息
 */
public class MapDisplayTransferSolutionDetailActivity extends BaseActivity implements OnClickListener {

    private MapView mapView = null;
    private LayerView baseLayerView;
    /**
     * Created once for the activity's lifetime; because drawtransitOnMap clears every overlay, the
     * receiver re-adds this marker on the next location broadcast.
     */
    private PointOverlay locationOverlay = new PointOverlay();
    /**
     * Holds one marker per segment plus the start and end bubbles; it is emptied and refilled on
     * every redraw, so markers from a previous plan never linger.
     */
    private DefaultItemizedOverlay defaultItemizedOverlay;
    private Button btnBack;
    private Intent intent;
    private AbSlidingPlayView mSlidingPlayView;
    /**
     * Segments of the plan currently shown; onChange replaces it, and the delayed draw posted in
     * initEvent reads whatever it holds when that draw runs.
     */
    private ArrayList<SinglePath> paths;
    private LinearLayout view_layout;
    private LinearLayout lv_changeResult;
    /**
     * Index into solutionsResult.groupNames, which is also the pager page index, because pages are
     * added in groupNames order.
     */
    private int selectPosition;
    /**
     * groupNames gives the order of the plans, and pathsResults maps each group name to its
     * segments, so a plan is always looked up as pathsResults.get(groupNames.get(index)).
     */
    private SolutionsResult solutionsResult;

    /**
     * Shared by initEvent, the pager listener, addPaths and onDestroy; each entry re-posts its own
     * poll, so any entry that is dropped without stop() keeps polling.
     */
    List<BuswaitThread> busWaitThreadList = new ArrayList<BuswaitThread>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_display_transfer_solution_detail);
        // Must run before initEvent, which uses the overlay and views created here.
        getViews();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.busstateupdateBroadcast);
        filter.addAction(Constants.locationBroadcast);
        // Paired with unregisterReceiver in onDestroy; from this point on, location broadcasts can
        // reach the receiver.
        registerReceiver(receiver, filter);
        initEvent();
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is torn down on a separate thread, while the pollers and the receiver are shut
        // down synchronously on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mapView != null) {
                    mapView.destroy();
                }
            }
        }).start();
        // Without stop(), each poller's Handler would keep re-posting its 15-second request after
        // the activity is gone.
        for (BuswaitThread item : busWaitThreadList) {
            item.stop();
        }
        unregisterReceiver(receiver);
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
        Drawable navImg = getAppDrawable(this, R.drawable.station_poi);
        defaultItemizedOverlay = new DefaultItemizedOverlay(navImg);
        mapView = (MapView) findViewById(R.id.mapview);
        view_layout = (LinearLayout) findViewById(R.id.view_layout);
        lv_changeResult = (LinearLayout) findViewById(R.id.lv_changeResult);
    }

    /**
     * The order matters: the Intent extras must be read before the pager is built, the pager
     * before the step list, and the map draw is deferred until after both.
     */
    @SuppressLint("NewApi")
    private void initEvent() {
        // drawtransitOnMap installs an identical listener again, so tapping any marker that has a
        // title shows that title as a toast.
        defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {

            @Override
            public void onClicked(ItemizedOverlay itemizedOverlay, OverlayItem overlayItem) {
                if (!TextUtils.isEmpty(overlayItem.getTitle())) {
                    showShortToast(overlayItem.getTitle());
                }
            }
        });
        intent = getIntent();
        mapView.setClickable(true);
        baseLayerView = new LayerView(this);
        baseLayerView.setURL(ServerURL.url_map);
        baseLayerView.setScales(new double[]{0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        mapView.addLayer(baseLayerView);

        mapView.setBuiltInZoomControls(false); // 隐藏掉自带的缩放按钮
        mapView.setCacheSize(150);

        // Takes the last fix held by LocationUtil in GCJ-02 longitude/latitude and converts it to
        // Mercator coordinates for the map.
        locationOverlay.setData(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
        locationOverlay
                .setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_geo));
        // The contains check keeps the location marker from being added twice.
        if (!mapView.getOverlays().contains(locationOverlay)) {
            mapView.getOverlays().add(locationOverlay);
        }
        btnBack.setOnClickListener(this);

        findViewById(R.id.btn_zoomin).setOnClickListener(this);
        findViewById(R.id.btn_zoomout).setOnClickListener(this);
        findViewById(R.id.location).setOnClickListener(this);

        // A missing "position" extra falls back to the first plan.
        selectPosition = intent.getIntExtra("position", 0);
        solutionsResult = (SolutionsResult) intent.getSerializableExtra("solutionsResult");
        mapView.getController().setZoom(10);
        // Resolves the selected plan by its group name, for example index 1 gives
        // groupNames.get(1), which is then used as the key into pathsResults.
        paths = solutionsResult.pathsResults
                .get(solutionsResult.groupNames.get(selectPosition)).paths;
        // The pager jumps to selectPosition while it is being built, which can fire onChange
        // before the rows below are built.
        setmSlidingPlayView();
        // Opening on a later plan has already built its rows in onChange; their pollers stop here.
        for (BuswaitThread thread : busWaitThreadList) {
            thread.stop();
        }
        // addPaths clears the list of pollers it is handed and refills it with new pollers for
        // this plan's bus segments.
        addPaths(paths, lv_changeResult, busWaitThreadList);
        // The first draw waits 1500 ms. Because it reads the paths field when it runs, a swipe
        // made within that window gets the newer plan drawn.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawtransitOnMap(paths);
            }
        }, 1500);
    }

    /**
     * Builds one page per plan, carrying its title, its group name and a navigation button, and
     * wires page changes to rebuild both the list and the map for that plan.
     */
    private void setmSlidingPlayView() {
        mSlidingPlayView = new AbSlidingPlayView(context);
        mSlidingPlayView.setOnPageChangeListener(new AbOnChangeListener() {
            @Override
            public void onChange(int position) {
                // The pollers are stopped before addPaths clears the list, because after the clear
                // their references are gone and they could no longer be stopped.
                for (BuswaitThread thread : busWaitThreadList) {
                    thread.stop();
                }
                PathsResult pathsResult = solutionsResult.pathsResults
                        .get(solutionsResult.groupNames.get(position));
                paths = pathsResult.paths;
                addPaths(paths, lv_changeResult, busWaitThreadList);
                drawtransitOnMap(paths);
            }
        });

        View playView = View.inflate(context, R.layout.play_view_item, null);
        playView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // An empty groupNames list yields a pager with no pages.
        for (int i = 0; i < solutionsResult.groupNames.size(); i++) {
            View view = View.inflate(context, R.layout.play_view_item, null);
            TextView textView1 = (TextView) view.findViewById(R.id.textView1);
            TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            TextView iv_navigator = (TextView) view.findViewById(R.id.iv_navigator);
            String groupName = solutionsResult.groupNames.get(i);
            // Titles are one-based, so index 0 is shown as "乘车方案1".
            textView1.setText("乘车方案" + (i + 1));
            textView2.setText(groupName);
            // 每页导航使用该页对应方案的路径
            iv_navigator.setOnClickListener(new FullNavigatorOnClickListener(
                    solutionsResult.pathsResults.get(groupName).paths));
            mSlidingPlayView.addView(view);
        }
        view_layout.addView(mSlidingPlayView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Selecting the page last, after every view has been added, lets the requested plan index
        // exist in the pager.
        mSlidingPlayView.setCurrentItem(selectPosition);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_zoomin:
                mapView.zoomIn();
                break;
            case R.id.btn_zoomout:
                mapView.zoomOut();
                break;
            case R.id.location:
                // Centering is skipped when no location fix is available yet.
                if (LocationUtil.geoPointGCJ02 != null)
                    mapView.getController().setCenter(Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
                break;

            default:
                break;
        }
    }

    /**
     * Replaces every overlay with this plan's route. It adds one line per segment, then a single
     * marker overlay holding a marker per segment plus start and end bubbles, and pans the map to
     * the first segment's start.
     */
    private void drawtransitOnMap(ArrayList<SinglePath> paths) {
        // This also removes the location marker; it comes back with the next location broadcast.
        mapView.getOverlays().clear();
        defaultItemizedOverlay.setOnClickListener(new ItemizedOverlay.OnClickListener() {

            @Override
            public void onClicked(ItemizedOverlay itemizedOverlay, OverlayItem overlayItem) {
                if (!TextUtils.isEmpty(overlayItem.getTitle())) {
                    showShortToast(overlayItem.getTitle());
                }
            }
        });
        defaultItemizedOverlay.clear();
        for (int i = 0; i < paths.size(); i++) {
            SinglePath tpath = paths.get(i);
            LineOverlay lineOverlay = new LineOverlay();
            final Paint p_new = new Paint(Paint.ANTI_ALIAS_FLAG);
            p_new.setStyle(Paint.Style.STROKE);
            p_new.setStrokeWidth(13);
            p_new.setAntiAlias(true);
            // Walking segments are drawn green and riding segments in the line colour, all as
            // 13-pixel anti-aliased strokes.
            p_new.setColor(tpath.isWalk ? getAppColor(R.color.green) : getAppColor(R.color.line_color));
            lineOverlay.setLinePaint(p_new);
            lineOverlay.setShowPoints(false);
            lineOverlay.setData(tpath.points);
            mapView.getOverlays().add(lineOverlay);

            OverlayItem navItem = new OverlayItem(tpath.startPoint, tpath.path, "");
            // lineType 0 gets the bus icon and any other value gets the metro icon; a walking
            // segment then overrides either one with the step icon.
            navItem.setMarker(getAppDrawable(this, (tpath.lineType == 0) ? R.drawable.bus
                    : R.drawable.metro));
            if (tpath.isWalk) {
                navItem.setMarker(getAppDrawable(this, R.drawable.step));
            }
            defaultItemizedOverlay.addItem(navItem);
            // Only the first segment gets the start bubble and the camera move, and both are
            // skipped when it has no start point.
            if (i == 0) {
                if (tpath.startPoint != null && mapView.getController() != null) {
                    OverlayItem startPoItem = new OverlayItem(tpath.startPoint, tpath.path, "");
                    startPoItem.setMarker(getAppDrawable(this, R.drawable.bubble_start));
                    defaultItemizedOverlay.addItem(startPoItem);
                    mapView.getController().animateTo(tpath.startPoint);
                }
            }

            // The last segment's end point gets the end bubble, so a one-segment plan gets both
            // bubbles from the same segment; an empty plan gets neither.
            if (i == paths.size() - 1) {
                OverlayItem endPoItem = new OverlayItem(tpath.endPoint, "到达终点", "");
                endPoItem.setMarker(getAppDrawable(this, R.drawable.bubble_end));
                defaultItemizedOverlay.addItem(endPoItem);
            }

        }
        // The marker overlay is added after all the line overlays, which places it later in the
        // overlay list.
        if (!mapView.getOverlays().contains(defaultItemizedOverlay)) {
            mapView.getOverlays().add(defaultItemizedOverlay);
        }
        mapView.invalidate();
    }

    /**
     * Rebuilds the step list as a start row, one row per segment and an end row. Walking rows show
     * their distance text; riding rows show the line, the stops and a stop count, and bus rows
     * also get a live bus poller and an intermediate-stop lookup.
     */
    private void addPaths(List<SinglePath> paths, LinearLayout lv_changeResult,
                          List<BuswaitThread> busWaitThreadList) {
        lv_changeResult.removeAllViews();
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater
                .inflate(R.layout.adapter_transfer_solution_detail, null);
        ((ImageView) view.findViewById(R.id.imageView_type))
                .setImageResource(R.drawable.fromto_bus_detail_start_icon);
        ((TextView) view.findViewById(R.id.textView1)).setText(solutionsResult.startInfo
                .getName());
        ((ImageView) view.findViewById(R.id.iv_navigator)).setVisibility(View.GONE);
        lv_changeResult.addView(view);
        // Only the references are dropped here; callers stop the old pollers first.
        busWaitThreadList.clear();
        for (int i = 0; i < paths.size(); i++) {
            final SinglePath tpath = paths.get(i);
            if (tpath.isWalk) {
                View view1 = layoutInflater.inflate(
                        R.layout.adapter_transfer_solution_detail, null);
                TextView tv_name1 = (TextView) view1.findViewById(R.id.textView1);
                ImageView imageView_type = (ImageView) view1
                        .findViewById(R.id.imageView_type);
                ImageView iv_navigator = (ImageView) view1.findViewById(R.id.iv_navigator);
                imageView_type
                        .setImageResource(R.drawable.default_path_pathinfo_foot_normal);
                tv_name1.setText(tpath.path);
                // The distance comes from the label with its walking and metre words stripped, for
                // example "步行350米" gives 350; any other text left in the label throws
                // NumberFormatException.
                int dis = Integer.parseInt(tpath.path.replace("步行", "").replace("米", ""));
                // Both branches hide the navigation icon, so walking rows never offer navigation
                // whatever the distance.
                if (dis <= 80) {
                    iv_navigator.setVisibility(View.GONE);
                } else {
                    iv_navigator.setVisibility(View.GONE);
                    iv_navigator.setOnClickListener(null);
                }
                lv_changeResult.addView(view1);
            } else {
                View view1 = layoutInflater.inflate(
                        R.layout.adapter_transfer_solution_detail2, null);
                TextView tv_linename = (TextView) view1.findViewById(R.id.tv_linename);
                TextView tv_start = (TextView) view1.findViewById(R.id.tv_start);
                TextView tvLineinfo = (TextView) view1.findViewById(R.id.tv_lineinfo);
                TextView tv_end = (TextView) view1.findViewById(R.id.tv_end);
                final TextView tv_pass = (TextView) view1.findViewById(R.id.tv_pass);
                TextView tv_endstation = (TextView) view1.findViewById(R.id.tv_endstation);
                CheckBox cb_num = (CheckBox) view1.findViewById(R.id.cb_num);
                LinearLayout layout_bus = (LinearLayout) view1.findViewById(R.id.layout_bus);
                // Only lineType 0 segments poll for buses and look up intermediate stops; other
                // line types show a static row with no expand icon.
                if (tpath.lineType == 0) {
                    busWaitThreadList.add(new BuswaitThread(tpath, layout_bus));
                    // The object is not stored anywhere; its constructor sends the request, and
                    // its callback fills tv_pass and tvLineinfo.
                    new stationQueryThread(tpath, tv_pass, tvLineinfo);
                    // When passStopCount is 2 the checkbox loses its icon and no toggle listener
                    // is set; otherwise checking the box shows the intermediate-stop text and
                    // unchecking hides it.
                    if (tpath.passStopCount != 2) {
                        cb_num.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                tv_pass.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            }
                        });
                    } else {
                        cb_num.setCompoundDrawables(null, null, null, null);
                    }
                } else {
                    cb_num.setCompoundDrawables(null, null, null, null);
                }
                // The label shows passStopCount minus one, for example a passStopCount of 5 is
                // shown as "4站".
                cb_num.setText((tpath.passStopCount - 1) + "站");
                tv_linename.setText(tpath.lineName);
                tv_start.setText(tpath.startStopName);
                tv_end.setText(tpath.endStopName);
                tv_endstation.setText(tpath.endStation);
                lv_changeResult.addView(view1);
            }

        }
        View view2 = layoutInflater
                .inflate(R.layout.adapter_transfer_solution_detail, null);
        ((ImageView) view2.findViewById(R.id.imageView_type))
                .setImageResource(R.drawable.fromto_bus_detail_end_icon);
        TextView tv_name1 = (TextView) view2.findViewById(R.id.textView1);
        ((ImageView) view2.findViewById(R.id.iv_navigator)).setVisibility(View.GONE);
        tv_name1.setText(solutionsResult.endInfo.getName());
        lv_changeResult.addView(view2);
    }

    /**
     * 带有换乘参数的导航跳转
     *
     */
    private class FullNavigatorOnClickListener implements OnClickListener {

        /**
         * The segment list of one plan, fixed when the page is built.
         */
        private List<SinglePath> paths;

        public FullNavigatorOnClickListener(List<SinglePath> paths) {
            this.paths = paths;
        }

        @Override
        public void onClick(View v) {
            // A null or empty plan only shows an error toast.
            if (paths != null && paths.size() > 0) {
                // 判断当前有没有打开GPS,如果没有打开则提示
                if (!AppUtil.isGPSAGPSOpen(MapDisplayTransferSolutionDetailActivity.this)) {
                    showLongToast("请开启手机GPS和AGPS");
                    // 跳转GPS设置步骤
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    return;
                }
                Bundle bundle = new Bundle();
                // The list is cast to Serializable for the Bundle and sent with isAutoTransfer set
                // to true.
                bundle.putSerializable("paths", (Serializable) paths);
                bundle.putBoolean("isAutoTransfer", true);
                openActivity(MapDisplayFromTransferSolutionDetailActivity.class, bundle);
            } else {
                showShortToast("换乘方案有误，请确认！");
            }
        }
    }

    /**
     * Despite its name, no thread is created; a Handler loop on the constructing thread's Looper
     * repeats the waiting-bus request every 15 seconds until stop() is called.
     */
    class BuswaitThread {
        SinglePath singlePath;
        LinearLayout layout;
        Handler handler;

        public BuswaitThread(SinglePath singlePath, LinearLayout layout) {
            this.singlePath = singlePath;
            this.layout = layout;
            // A no-argument Handler binds to the Looper of the thread that constructs it, so
            // getBusState and the layout updates run on that thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    getBusState();
                }
            };
            // Polling starts as soon as the object is constructed.
            handler.sendEmptyMessage(0);
        }

        /**
         * Setting handler to null is what stops the loop; both HTTP callbacks check for null, so a
         * reply that arrives after stop() schedules no further poll.
         */
        public void stop() {
            if (handler != null) {
                handler.removeMessages(0);
                handler = null;
            }
        }

        public void getBusState() {
            AjaxParams params = new AjaxParams();
            // The server expects a line number, which is looked up in the global AllLineInfo map
            // by the segment's line name.
            String lineNo = AllLineInfo.alllines.get(singlePath.lineName);
            params.put("lineNo", lineNo);
            params.put("isUpDown", "" + singlePath.isUpDown);
            HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting,
                    params, new ResultCallBack() {

                        @Override
                        public void onSuccess(Object result) {
                            try {
                                if (StringUtils.isEmptyString(result.toString()))
                                    return;
                                // An empty reply returns before this line and leaves the previous
                                // bus views in place, whereas a reply with an empty bus list
                                // clears the layout and adds no placeholder.
                                layout.removeAllViews();
                                Gson gson = new Gson();
                                JSONObject jsonObject = new JSONObject(result.toString());
                                List<BusState> buses = gson.fromJson(jsonObject.optString("bus"),
                                        new TypeToken<List<BusState>>() {
                                        }.getType());
                                if (buses == null || buses.size() <= 0)
                                    return;
                                // Sorts by labelNo in descending order and breaks ties by
                                // onStation in ascending order, so the buses closest to the
                                // waiting stop come first.
                                Collections.sort(buses, new Comparator<BusState>() {
                                    @Override
                                    public int compare(BusState lhs, BusState rhs) {
                                        int r = rhs.labelNo - lhs.labelNo;
                                        if (r == 0) {
                                            return lhs.onStation - rhs.onStation;
                                        }
                                        return r;
                                    }
                                });
                                int count = 0;
                                for (BusState busState : buses) {
                                    // Keeps buses with 0 < labelNo < waitingIndex, plus a bus at
                                    // waitingIndex that has onStation == 1. For example, with
                                    // waitingIndex 8 and labelNos 9, 8 (onStation 0), 7 and 3, the
                                    // result is "1站" for the bus at 7 and "5站" for the bus at 3.
                                    if ((busState.labelNo < singlePath.waitingIndex && busState.labelNo > 0)
                                            || (busState.labelNo == singlePath.waitingIndex && busState.onStation == 1)) {
                                        int stationCount = singlePath.waitingIndex - busState.labelNo;
                                        if (stationCount >= 0) {
                                            // A positive distance shows the number of stops left;
                                            // a distance of 0 can only come from a bus at the
                                            // waiting stop with onStation 1, and it is shown as
                                            // "进站".
                                            View view = stationCount > 0 ? ViewUtil
                                                    .getView2(
                                                            (singlePath.waitingIndex - busState.labelNo)
                                                                    + "站", context,
                                                            R.drawable.bus_nor) : ViewUtil
                                                    .getView2("进站", context,
                                                            R.drawable.bus_jinzhan);
                                            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                    LayoutParams.WRAP_CONTENT);
                                            layout.addView(view, params);
                                        }
                                        count++;
                                        // At most three buses are shown.
                                        if (count == 3)
                                            break;
                                    }
                                }
                                // When buses came back but none passed the filter, a green
                                // placeholder text is shown instead.
                                if (count == 0) {
                                    TextView textView = new TextView(context);
                                    textView.setTextColor(BaseActivity.getAppColor(R.color.green));
                                    textView.setTextSize(13);
                                    textView.setText("暂无车辆数据");
                                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
                                    layout.addView(textView, params);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (handler != null) {
                                    handler.removeMessages(0);
                                    // Clearing before re-posting keeps at most one pending poll.
                                    // This finally block also runs after the early returns for an
                                    // empty reply or bus list, so polling continues.
                                    handler.sendEmptyMessageDelayed(0, 15000);
                                }
                            }

                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            // A failed request is retried after the same 15-second delay.
                            if (handler != null) {
                                handler.removeMessages(0);
                                handler.sendEmptyMessageDelayed(0, 15000);
                            }
                        }

                        @Override
                        public void onStart() {

                        }
                    });
        }

    }

    /**
     * Also not a thread: the constructor sends one line query, and the callback fills the
     * intermediate-stop text and the line summary.
     */
    class stationQueryThread {
        SinglePath singlePath;
        TextView tv_pass;
        private LineInfo lineInfo;
        TextView tvLineinfo;

        public stationQueryThread(SinglePath singlePath, TextView tv_pass, TextView tvLineinfo) {
            this.singlePath = singlePath;
            this.tv_pass = tv_pass;
            this.tvLineinfo = tvLineinfo;
            queryLine(singlePath.lineName, singlePath.isUpDown);

        }

        private void queryLine(String lineName, int isUpDown) {
            AjaxParams params = new AjaxParams();
            // The line name is trimmed before it is sent, so stray spaces in the segment's name do
            // not reach the server.
            params.put("lineName", lineName.trim());
            params.put("isUpDown", "" + isUpDown);

            HttpUtils.getSington(context).post(ServerURL.url_getLine,
                    params, true, new ResultCallBack() {

                        @Override
                        public void onSuccess(Object result) {
                            try {
                                Gson gson = new Gson();
                                lineInfo = gson.fromJson(result.toString(),
                                        LineInfo.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // When parsing fails, nothing is changed and tv_pass keeps its
                                // layout defaults.
                                return;
                            }
                            try {
                                if (lineInfo != null) {
                                    StringBuffer sb = new StringBuffer();
                                    // Lists the stops strictly between startIndex and endIndex,
                                    // with a blank line between names. For example, startIndex 2
                                    // and endIndex 5 give the names of stops 3 and 4 as
                                    // "A\n\nB\n". An out-of-range index throws, and the catch
                                    // below then hides tv_pass.
                                    for (int i = singlePath.startIndex + 1; i < singlePath.endIndex; i++) {
                                        sb.append(lineInfo.getStations().get(i).getStationName() + "\n");
                                        if (i != singlePath.endIndex - 1) {
                                            sb.append("\n");
                                        }
                                    }
                                    tv_pass.setText(sb.toString());
                                    // The summary shows only the part of the server's line info
                                    // that comes before the first semicolon, as returned by
                                    // getExtra.
                                    tvLineinfo.setText(getExtra(lineInfo.getLineInfo()));
                                } else {
                                    tv_pass.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                // Any failure while building the text hides the intermediate-stop
                                // view.
                                tv_pass.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            tv_pass.setVisibility(View.GONE);
                        }

                        @Override
                        public void onStart() {

                        }
                    });
        }

        /**
         * Returns the text before the first semicolon when the split gives two or more parts, for
         * example "A;B" gives "A". Because split drops trailing empty strings, "A;" splits to a
         * single part and is returned unchanged as "A;".
         */
        private String getExtra(String lineInfo) {
            String[] split = lineInfo.split(";");
            if (split.length > 1) {
                return split[0];
            }
            return lineInfo;
        }

    }

    /**
     * Updates the location marker on location broadcasts; bus-state broadcasts are only logged.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The mapView check guards against a broadcast arriving before the map view has been
            // bound.
            if (intent.getAction().equals(Constants.locationBroadcast) && mapView != null) {
                Log.i("MSG", "MapDisplayTransferSolutionDetailActivity 更新地图位置");
                locationOverlay.setData(Util.lonLat2Mercator(
                        LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y));
                locationOverlay.setBitmap(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.icon_geo));
                // The marker is re-added here because drawtransitOnMap clears every overlay,
                // including this one.
                if (!mapView.getOverlays().contains(locationOverlay))
                    mapView.getOverlays().add(locationOverlay);
                mapView.invalidate();
            } else {
                Log.i("MSG", "MapDisplayTransferSolutionDetailActivity 更新车辆位置");
            }
        }
    };
}
