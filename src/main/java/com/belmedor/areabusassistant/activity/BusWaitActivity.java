/*
 * Shows a live wait screen for one bus line: it loads the line's directions and stations, picks
 * the user's station, lists the stations through BusWaitAdapter and fills three countdown slots
 * with the nearest approaching vehicles. Control starts in onCreate with queryLine, whose reply
 * posts handler message 2; that runs getNearStation and updateList, which builds the adapter and
 * calls getBusState, getAwayStations and sendLineStation. Each successful getBusState reply
 * schedules message 0 five seconds later, and message 0 calls getBusState again, so polling
 * continues while replies keep succeeding. updateBuswaitingMsg turns each reply into slot text and
 * an announcement string, which a strong shake speaks through the shared speech synthesizer.
 * isShowwaitMsg and getRecLenTime post messages 100 and 101 to show a service-hours notice and a
 * seconds-since-last-fix counter.
 */
package com.belmedor.areabusassistant.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.supermap.android.maps.Point2D;
import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.adapter.BusWaitAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.LineInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.info.LonLatInfo;
import com.belmedor.areabusassistant.info.RaoXing;
import com.belmedor.areabusassistant.info.SpecialLineInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.CollectRms;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.StringUtils;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.MultiStateView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyHander is a non-static inner Handler and so holds a reference to the activity; this annotation
 * silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class BusWaitActivity extends BaseActivity implements View.OnClickListener, SensorEventListener, SpeechSynthesizerListener {


    /**
     * Holds one entry per direction from the last queryLine reply, in reply order. updateList and
     * getNearStation index it by isUpDown, so 0 and 1 must both be valid indexes before the
     * direction is switched.
     */
    private List<LineInfo> lineInfos = new ArrayList<>();
    /**
     * Station name passed in by the caller; when set, updateList matches it by name to choose the
     * station number, overriding the nearest-station guess.
     */
    String stationName = null;
    /**
     * 界面控件
     */
    private Button btnBack, btnRefresh, btnMap;
    private ImageButton  btnChange;
    private ListView listView_result;
    private TextView tv_lineInfo,tv_start,tv_top, tv_count, tv_waitmsg, tv_time;
    private MultiStateView mMultiStateView;//加载动画控件
    private ProgressBar progressBar;
    private String lineName, lineNo;
    /**
     * 0 or 1. Used both as the index into lineInfos and as the direction sent to the server, and
     * flipped by the direction button.
     */
    private int isUpDown;//上下行标记
    private BusWaitAdapter busWaitAdapter;

    /**
     * The direction currently shown. It stays null until the first updateList, which is why the
     * click handlers and message 0 check it before use.
     */
    private LineInfo lineInfo;
    /**
     * Service window as returned by the server and compared as text against an "HH:mm" clock in
     * message 100. While both are still empty the window test fails, so the notice shows.
     */
    private String beginTime = "", endTime = "";
    /**
     * Slot i shows the i-th entry of busStates; slot 0's tag carries its BusState for the seconds
     * counter.
     */
    private TextView[] tv_busnum = new TextView[3];
    /**
     * Text size in sp restored on slot 0 on every update, because the same view also shows the
     * next-departure time.
     */
    private float busnum0Size = 20;
    private TextView[] tv_busdis = new TextView[3];
    private RelativeLayout[] tv_bg = new RelativeLayout[3];

    /**
     * 语音播报
     */
    private SpeechSynthesizer mTts;// 语音播报对象
    /**
     * Guards getBusState against overlapping requests. It is set in the request's onStart callback
     * and cleared on success or failure.
     */
    boolean flag = false;//是否正在刷新公交车辆信息
    /**
     * Lets the list scroll to the user's station only on the first load, so later reloads keep the
     * user's scroll position.
     */
    boolean firstTag = true;//是否第一次进入自动定位
    private MyHander handler = null;
    /**
     * Set and cleared by the speech callbacks; while true, the 5 s poll defers instead of
     * fetching, so the text being spoken is not rebuilt mid-sentence.
     */
    boolean isspeaking = false;//是否正在播报中

    //摇一摇
    SensorManager sensorManager = null;
    Vibrator vibrator = null;// 震动

    /**
     * Announcement text spoken on a shake; updateBuswaitingMsg rebuilds it after each successful
     * poll.
     */
    private String message = "暂无车辆信息";// 车辆播报内容
    /**
     * At most three approaching vehicles, closest first. They fill the slots and are also
     * broadcast and sent to the map screen.
     */
    private ArrayList<BusState> busStates = new ArrayList<BusState>();


    /* 计时 */
    boolean isstop = false;
    /**
     * Seconds since slot 0's vehicle reported its position; set by getRecLenTime and counted up
     * once a second by message 101.
     */
    private int recLen = 0;// 计时


    /**
     * The order here matters: the handler must exist before initEvent passes it to the
     * special-line query and before queryLine's reply posts message 2; getViews must run before
     * initEvent attaches listeners; and initEvent sets lineName, which queryLine needs.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new MyHander();
        // The synthesizer is a shared application-wide object; setting the listener routes its
        // callbacks to this screen.
        mTts = AppContext.mSpeechSynthesizer;
        mTts.setSpeechSynthesizerListener(this);
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);// 获得传感器管理器
        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);// 获得震动
        setContentView(R.layout.activity_buswait);
        getViews();
        initEvent();
        queryLine(lineName);
        AppUtil.isOpenNotification(context);

    }

    @Override
    protected void onStart() {
        // onStop clears mTts, so the shared synthesizer is fetched again here before the screen
        // becomes visible.
        mTts = AppContext.mSpeechSynthesizer;
        super.onStart();
    }

    @Override
    public void onResume() {
        // The accelerometer is registered only when the saved "voice" setting is on, so shaking
        // does nothing when the setting is off. onPause reads the same setting to decide whether
        // to unregister.
        boolean speak = new CollectRms(context).loadConfigData("voice", false);
        if (speak) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        boolean speak = new CollectRms(context).loadConfigData("voice", false);
        if (speak) {
            sensorManager.unregisterListener(this);
        }
        // Stops any speech so an announcement does not carry on after the screen leaves the
        // foreground.
        mTts.stop();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mTts.stop();// 停止播报
        // updateBuswaitingMsg checks mTts for null, so polls that arrive after onStop skip
        // stopping speech.
        mTts = null;
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Every queued message (the 5 s poll, the seconds ticker) is cancelled here; the handler
        // drops what replies still in flight send later.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Resets the first-load flag so initselection runs again if this flow restarts.
        firstTag = true;
    }

    /**
     * 查找并初始化控件
     */
    private void getViews() {
        // The three slot arrays below are filled in the same order, so index i of tv_busnum,
        // tv_busdis and tv_bg belong to the same vehicle.
        listView_result = (ListView) findViewById(R.id.listView_result);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnRefresh = (Button) findViewById(R.id.btn_refresh);
        btnChange = (ImageButton) findViewById(R.id.btn_change);
        btnMap = (Button) findViewById(R.id.btn_map);
        tv_lineInfo = (TextView) findViewById(R.id.textView2);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_top = (TextView) findViewById(R.id.tv_top);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_waitmsg = (TextView) findViewById(R.id.tv_waitmsg);
        tv_time = (TextView) findViewById(R.id.tv_time);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tv_busnum[0] = (TextView) findViewById(R.id.tv_busnum1);
        tv_busnum[1] = (TextView) findViewById(R.id.tv_busnum2);
        tv_busnum[2] = (TextView) findViewById(R.id.tv_busnum3);
        tv_busdis[0] = (TextView) findViewById(R.id.tv_busdis1);
        tv_busdis[1] = (TextView) findViewById(R.id.tv_busdis2);
        tv_busdis[2] = (TextView) findViewById(R.id.tv_busdis3);
        tv_bg[0] = (RelativeLayout) findViewById(R.id.tv_bg1);
        tv_bg[1] = (RelativeLayout) findViewById(R.id.tv_bg2);
        tv_bg[2] = (RelativeLayout) findViewById(R.id.tv_bg3);
    }

    /**
     * 初始化监听器和页面数据
     */
    private void initEvent() {
        mMultiStateView = (MultiStateView) this.findViewById(R.id.multiStateView);
        // Tapping the error or empty view retries the whole line query.
        mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
        mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);

        Intent intent = getIntent();
        lineName = intent.getStringExtra("name");//线路名称
        // When the line name is not in the lookup map, the code is derived from the name: "12路"
        // without a map entry becomes "12", and a name without that trailing character is used as
        // is.
        lineNo = AllLineInfo.alllines.get(lineName);//线路编码
        if (TextUtils.isEmpty(lineNo)) {
            if (lineName.endsWith("路")) {
                lineNo = lineName.substring(0, lineName.length() - 1);
            } else {
                lineNo = lineName;
            }
        }
        // May be null, in which case updateList keeps the station number that getNearStation
        // computed.
        stationName = getIntent().getStringExtra("stationName");
        // Defaults to 0 when the extra is missing.
        isUpDown = intent.getIntExtra("isUpDown", 0);//是上行还是下行 上行为0 下行为1
        tv_top.setText(lineName);

        // The marker shows when the bare name, the full name or the mapped line code is in the
        // special-line set; setTvbg and handler message 1 repeat the same three-way test.
        if (SpecialLineInfo.specialLine.contains(lineName.replace("路", "")) ||
                SpecialLineInfo.specialLine.contains(lineName) ||
                SpecialLineInfo.specialLine.contains(AllLineInfo.alllines.get(lineName))) {
            findViewById(R.id.line_point).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.line_point).setVisibility(View.GONE);
        }
        btnBack.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnMap.setOnClickListener(this);
        btnChange.setOnClickListener(this);

        // The special-line set is fetched only while it is empty. The handler is passed along, and
        // handler message 1 re-runs the marker test above.
        if (SpecialLineInfo.specialLine.size() == 0) {//限流数据查询
            SpecialLineInfo.getSpecialLine(context, handler);
        }
    }

    /******************************************* 公交车辆信息************************************** ***************************************/

    /**
     * 获取公交车辆信息
     */
    public void getBusState() {

        // Returns at once while a request is in flight. Because flag is set only in the onStart
        // callback, a second call made before that callback runs is not blocked.
        if (flag) return;
        AjaxParams p = new AjaxParams();
        p.put("lineNo", lineNo);
        p.put("isUpDown", isUpDown + "");
        HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, p, new HttpUtils.ResultCallBack() {

            @Override
            public void onSuccess(Object result) {
                // Cleared first so the next scheduled poll is not refused.
                flag = false;
                progressBar.setVisibility(View.INVISIBLE);
                // An empty reply returns before the reschedule below, so polling stops until
                // refresh or a direction change calls getBusState again.
                if (StringUtils.isEmpty(result.toString())) {
                    return;
                }

                // Road conditions are taken from the same reply before the vehicle data is parsed.
                updateRoadCondition(result.toString());

                try {

                    JSONObject jsonObj = new JSONObject(result.toString());
                    if (jsonObj.has("beginTime")) {
                        beginTime = jsonObj.getString("beginTime");
                    }
                    if (jsonObj.has("endTime")) {
                        endTime = jsonObj.getString("endTime");
                    }
                    Gson gson = new Gson();
                    // A missing "bus" field gives an empty string, which Gson turns into null;
                    // updateBuswaitingMsg then resets the slots without filling them.
                    busStatesTemp = gson.fromJson(jsonObj.optString("bus"), new TypeToken<List<BusState>>() {
                    }.getType());//车辆信息
                    // optString returns "" for a missing field, so the trim never sees null.
                    nextTime = jsonObj.optString("nextTime").trim();//下班车时间

                    // The next-departure time is remembered per direction, so a reply that lacks
                    // it falls back to the last time seen for the same direction.
                    if (!TextUtils.isEmpty(nextTime)) {
                        if (isUpDown == 0) //上行
                            upTime = nextTime;//上行下班车
                        else
                            downTime = nextTime;//下行下班车
                    } else {//无下班车，获取对应上下行的下班车信息
                        if (isUpDown == 0 && !TextUtils.isEmpty(upTime))
                            nextTime = upTime;
                        else if (isUpDown == 1 && !TextUtils.isEmpty(downTime))
                            nextTime = downTime;
                    }
                    // "HH:mm" strings are zero-padded, so text comparison orders them by time. At
                    // current "14:05" against next "13:50" the comparison is positive, so that
                    // departure is treated as past and cleared.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String currentTime = format.format(new Date());
                    if (!TextUtils.isEmpty(nextTime))
                        if (currentTime.compareTo(nextTime) > 0) {
                            nextTime = "";
                        }
                    // Runs only when parsing succeeded; a parse error skips the display update but
                    // still reaches the reschedule below.
                    updateBuswaitingMsg();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Removing any pending message 0 before re-posting keeps at most one poll queued,
                // so the poll stays at one request every 5 s.
                if (handler == null) handler = new MyHander();
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 5000);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A failed request does not reschedule message 0, so polling stops until refresh
                // or a direction change.
                progressBar.setVisibility(View.INVISIBLE);
                flag = false;
            }

            @Override
            public void onStart() {
                flag = true;
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * 拥堵状态数据
     */
    JSONArray roadConditionArr;

    /**
     * The "road" array is applied only when its length equals the adapter's station count, one
     * entry per station; any other length leaves the old road state in place. Nothing happens
     * until updateList has created a non-empty adapter.
     */
    private void updateRoadCondition(String result) {
        if (StringUtils.isEmpty(result)) return;
        if (busWaitAdapter != null && busWaitAdapter.getCount() > 0) {
            try {
                JSONObject jsonObj = new JSONObject(result.toString());
                roadConditionArr = jsonObj.optJSONArray("road");
                if (roadConditionArr != null && busWaitAdapter.getCount() == roadConditionArr.length())
                    busWaitAdapter.setRoadCondition(roadConditionArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * All vehicles from the latest reply, sorted in place by updateBuswaitingMsg and handed whole
     * to the adapter.
     */
    private ArrayList<BusState> busStatesTemp;
    /**
     * Cleared once it is earlier than the current clock time, so a departure that has already
     * passed is not shown.
     */
    private String nextTime;//最近一趟班车时间
    private String upTime;//上行最近一趟班车时间
    private String downTime;//下行最近一趟班车时间

    /**
     * 站电子显示
     */
    public void updateBuswaitingMsg() {
        // Every update starts from placeholders and green backgrounds. Clearing slot 0's tag means
        // the seconds counter stops unless a vehicle fills slot 0 again, and isShowwaitMsg treats
        // three placeholders as "no vehicles".
        tv_busnum[0].setText("——");
        tv_busnum[0].setTag(null);
        tv_busnum[1].setText("——");
        tv_busnum[2].setText("——");
        tv_busdis[0].setText("");
        tv_busdis[1].setText("");
        tv_busdis[2].setText("");
        tv_bg[0].setBackgroundResource(R.drawable.btn_green);
        tv_bg[1].setBackgroundResource(R.drawable.btn_green);
        tv_bg[2].setBackgroundResource(R.drawable.btn_green);
        // Slots are filled only when the station list is loaded and the reply held a vehicle
        // array.
        if (busWaitAdapter.getCount() > 0 && busStatesTemp != null) {

            // Speech is stopped because the announcement text is about to be replaced.
            if (mTts != null) {
                mTts.stop();
                busWaitAdapter.setSpeakingType(false);
            }
            //按站序降序排列，同站序时未进站在前
            Collections.sort(busStatesTemp, new Comparator<BusState>() {

                @Override
                public int compare(BusState lhs, BusState rhs) {
                    // Example: vehicles at (label 5, in station), (label 8, in station) and (label
                    // 8, not in station) sort to (8, not), (8, in), (5, in). A higher label means
                    // farther along the line.
                    int code = rhs.labelNo - lhs.labelNo;
                    if (code == 0) {
                        return lhs.onStation - rhs.onStation;
                    }
                    return code;
                }
            });
            // The slot list and announcement are rebuilt from scratch.
            busStates.clear();
            message = "";
            for (BusState busState : busStatesTemp) {
                // Keeps vehicles at labels 1 to stationNum-1 (still before the user's station),
                // plus one standing in the user's station. With stationNum 6, labels 5 and 3 are
                // kept, label 6 only when onStation is 1, and 7 is dropped. Because of the sort,
                // the first three kept are the closest.
                if ((busState.labelNo < lineInfo.getStationNum() && busState.labelNo > 0) ||
                        (busState.labelNo == lineInfo.getStationNum() && busState.onStation == 1)) {

                    if (busStates.size() < 3)
                        busStates.add(busState);
                }
            }


            // With no vehicle approaching, slot 0 shows the next departure time if one is known,
            // with no tag, so the seconds counter does not run.
            if (busStates.size() < 1) {
                if (!TextUtils.isEmpty(nextTime)) {
                    tv_time.setVisibility(View.VISIBLE);
                    tv_busdis[0].setVisibility(View.GONE);
                    tv_busnum[0].setText(nextTime);
                    tv_busnum[0].setTextSize(TypedValue.COMPLEX_UNIT_SP, busnum0Size);
                    tv_busnum[0].setTag(null);
                    message = "下班车发车时间" + nextTime;

                } else {
                    tv_time.setVisibility(View.GONE);
                }
            } else {
                tv_busnum[0].setTextSize(TypedValue.COMPLEX_UNIT_SP, busnum0Size);
                tv_time.setVisibility(View.GONE);
                tv_busdis[0].setVisibility(View.VISIBLE);
                for (int i = 0; i < busStates.size(); i++) {
                    // A vehicle in the user's station shows an "arrived" text and gets no
                    // distance; the others show how many stations remain.
                    if (busStates.get(i).labelNo == lineInfo.getStationNum() && busStates.get(i).onStation == 1) {
                        message += "第" + (i + 1) + "班车已进站;";
                        tv_busnum[i].setText("进站");
                        tv_busnum[i].setTag(busStates.get(i));
                    } else {

                        // Text is the number of stations left plus a space and one character; the
                        // number gets 23 sp and the last two characters get 16 sp. With stationNum
                        // 6 and label 3 the text is "3 站" and only "3" is large.
                        SpannableString spannableString = new SpannableString(lineInfo.getStationNum() - busStates.get(i).labelNo + " 站");
                        AbsoluteSizeSpan numSpan = new AbsoluteSizeSpan(AppUtil.sp2px(context, 23));
                        spannableString.setSpan(numSpan, 0, spannableString.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        AbsoluteSizeSpan stationSpan = new AbsoluteSizeSpan(AppUtil.sp2px(context, 16));
                        spannableString.setSpan(stationSpan, spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        tv_busnum[i].setText(spannableString);
                        tv_busnum[i].setTag(busStates.get(i));
                        message += "第" + (i + 1) + "班车距离当前站点还有" + (lineInfo.getStationNum() - busStates.get(i).labelNo) + "站;";
                        tv_busdis[i].setText(getBusDistance(busStates.get(i), lineInfo.getStations()));
                    }
                    // The background reflects in-station and load state; see setTvbg.
                    setTvbg(tv_bg[i], busStates.get(i));
                }
            }
            if (TextUtils.isEmpty(message))
                message = "暂无车辆信息";
            // The adapter gets every vehicle in the reply, not only the three shown in the slots.
            busWaitAdapter.setBusStateList(busStatesTemp);//通知站点列表车辆信息更新了

            // Other screens listening for this action receive the up-to-three vehicle list as
            // JSON.
            Intent intent = new Intent(Constants.busstateupdateBroadcast);
            intent.putExtra("busstatelist", new Gson().toJson(busStates));//实时车辆位置信息发生变化
            sendBroadcast(intent);



        }

        // Runs on every update, including when the reply had no vehicle array.
        isShowwaitMsg();

    }

    /**
     * Distance along the line: a straight line from the vehicle to the station at list index
     * labelNo, then each stop-to-stop segment up to index stationNum-1, which is the user's
     * station. With stationNum 6 and label 3 that is vehicle to index 3, then 3→4 and 4→5. When
     * label is stationNum-1, only the first leg counts. Metres become km rounded half-up to 2
     * places, so 1234.5 m gives "1.23km".
     */
    private String getBusDistance(BusState busState, ArrayList<LineStationInfo> list) {

        double disdance = LocationUtil.getDistance(Double.parseDouble(busState.lng), Double.parseDouble(busState.lat), list.get(busState.labelNo).getLng(), list.get(busState.labelNo).getLat());
        if (lineInfo.getStationNum() > busState.labelNo + 1) {
            for (int i = busState.labelNo; i < lineInfo.getStationNum() - 1; i++) {
                double disdance2 = LocationUtil.getDistance(list.get(i).getLng(), list.get(i).getLat(), list.get(i + 1).getLng(), list.get(i + 1).getLat());
                disdance += disdance2;
            }
        }
        BigDecimal bg = new BigDecimal(disdance * 0.001);
        disdance = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return disdance + "km";
    }


    /**
     * 设置站点电子显示背景色
     *
     * @param tv_bg
     * @param busState
     */
    private void setTvbg(RelativeLayout tv_bg, BusState busState) {
        // A vehicle in the station is blue. A vehicle on the road is green on ordinary lines; on
        // special lines its colour follows fullRate: 0 is yellow, above 5 green, above 2 up to 5
        // yellow, and 2 or below red.
        if (busState.onStation == 0) {
            if (SpecialLineInfo.specialLine.contains(lineName.replace("路", "")) ||
                    SpecialLineInfo.specialLine.contains(lineName) ||
                    SpecialLineInfo.specialLine.contains(AllLineInfo.alllines.get(lineName))) {
                if (busState.fullRate == 0)
                    tv_bg.setBackgroundResource(R.drawable.btn_yellow);
                else if (busState.fullRate > 5)
                    tv_bg.setBackgroundResource(R.drawable.btn_green);
                else if (busState.fullRate <= 5 && busState.fullRate > 2)
                    tv_bg.setBackgroundResource(R.drawable.btn_yellow);
                else if (busState.fullRate <= 2)
                    tv_bg.setBackgroundResource(R.drawable.btn_red);
            } else {
                tv_bg.setBackgroundResource(R.drawable.btn_green);
            }
        } else {
            tv_bg.setBackgroundResource(R.drawable.btn_blue);
        }
    }

    /**
     * 获取绕行信息
     */
    public void getAwayStations(final int isUpDown) {
        // The parameter shadows the field of the same name. Detour stations reach the adapter,
        // with a hint toast, only when the list is non-empty and the station list is already
        // shown; any parse error, including a null list, is swallowed by the catch, and failures
        // are ignored.
        AjaxParams p = new AjaxParams();
        p.put("lineName", lineName);
        p.put("isUpDown", isUpDown + "");
        HttpUtils.getSington(context).post(ServerURL.url_getAway, p,
                new HttpUtils.ResultCallBack() {

                    @Override
                    public void onSuccess(Object result) {
                        try {
                            Gson gson = new Gson();
                            List<RaoXing> lists = gson.fromJson(result.toString(),
                                    new TypeToken<List<RaoXing>>() {
                                    }.getType());
                            if (lists.size() > 0) {
                                if (busWaitAdapter.getCount() > 0) {
                                    showShortToast("点击绕行站点查看绕行原因");
                                    busWaitAdapter.setRaoxingList(lists);// 通知adapter绕行信息更新了
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {

                    }
                });
    }

    /*******************************************//********************************* 初始化数据************************************** ***************************************/
    private void queryLine(final String lineName) {
        // Each array element becomes one LineInfo, with direction, description, stations and route
        // points; fields missing from an element are left unset.
        AjaxParams p = new AjaxParams();
        p.put("lineName", lineName.trim());
        HttpUtils.getSington(context).post(ServerURL.url_getLineAll, p, true,
                new HttpUtils.ResultCallBack() {

                    @Override
                    public void onSuccess(Object result) {
                        try {
                            System.out.println("线路查询url_getLineAll:" + result.toString());
                            // Cleared first because a retry from the error or empty view reuses
                            // the same list.
                            lineInfos.clear();
                            JSONArray jsonarray = new JSONArray(result.toString());
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonObject = jsonarray.getJSONObject(i);
                                LineInfo lineInfo = new LineInfo();
                                if (jsonObject.has("isUpDown")) {
                                    lineInfo.setIsUpDown(jsonObject.getInt("isUpDown"));
                                }
                                if (jsonObject.has("lineInfo")) {
                                    lineInfo.setLineInfo(jsonObject.getString("lineInfo"));
                                }
                                if (jsonObject.has("stations")) {
                                    if (!"".equals(jsonObject.get("stations"))) {
                                        Gson gson = new Gson();
                                        List<LineStationInfo> lists = gson.fromJson(
                                                jsonObject.get("stations").toString(),
                                                new TypeToken<List<LineStationInfo>>() {
                                                }.getType());
                                        lineInfo.setStations((ArrayList<LineStationInfo>) lists);
                                    } else {
                                        // An empty station string marks the view empty, yet the
                                        // entry is still added to the list.
                                        mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
                                    }
                                }
                                if (jsonObject.has("points")) {
                                    if (!"".equals(jsonObject.get("points"))) {
                                        Gson gson = new Gson();
                                        List<LonLatInfo> lists = gson.fromJson(
                                                jsonObject.get("points").toString(),
                                                new TypeToken<List<LonLatInfo>>() {
                                                }.getType());
                                        lineInfo.setPoints((ArrayList<LonLatInfo>) lists);
                                    }
                                }
                                lineInfos.add(lineInfo);
                            }
                            if (lineInfos.size() > 0) {
                                mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
                                // The direction switch is offered only when exactly two
                                // directions came back, because `updateList` indexes `lineInfos`
                                // by `isUpDown`.
                                btnChange.setVisibility(lineInfos.size() == 2 ? View.VISIBLE : View.INVISIBLE);
                                // Station selection and list drawing run through handler message
                                // 2.
                                handler.sendEmptyMessage(2);

                            } else {
                                mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse or cast failure shows the empty view, from which a tap
                            // retries.
                            mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
                        }

                    }

                    @Override
                    public void onStart() {
                        mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
                    }
                });
    }

    /**
     * 绘制公交车站点
     */
    protected void updateList(int isUpDown) {

        // Selects the direction by index. lineInfo is assigned before the station check below, so
        // it may point to a direction with no stations.
        if (lineInfos == null || lineInfos.size() < 1) {
            return;
        }

        lineInfo = lineInfos.get(isUpDown);

        tv_lineInfo.setText(lineInfo.getLineInfo());
//		*******************************获取用户当前站点******************************//*
        if (lineInfo.getStations() == null || lineInfo.getStations().size() == 0) {
            return;
        }

        // resultIndex is the 1-based position of the first station whose name matches; with no
        // match it ends at the station count, which is the last station. For stations A, B, C: "B"
        // gives 2 and "X" gives 3.
        if (!TextUtils.isEmpty(stationName)) {//获取用户点击进入的站点
            int resultIndex = 0;
            for (LineStationInfo stationInfo : lineInfo.getStations()) {
                resultIndex++;
                if (stationInfo.getStationName().equals(stationName)) {
                    break;
                }

            }
            lineInfo.setStationNum(resultIndex);
        }
        tv_start.setText(lineInfo.getStations().get(0).getStationName() + "→" + lineInfo.getStations().get(lineInfo.getStations().size() - 1).getStationName());
        // A new adapter replaces the old one, dropping its road and detour state; the vehicle
        // poll, the detour query and the station report that follow refill it.
        busWaitAdapter = new BusWaitAdapter(lineName, lineNo, isUpDown, lineInfo.getStations(), lineInfo.getStationNum(), this);
        listView_result.setAdapter(busWaitAdapter);

        // 获取车辆位置信息
        getBusState();

        // 获取绕行站
        getAwayStations(isUpDown);

        // The station number is 1-based here, as every user of getStationNum in this screen
        // assumes.
        Log.i("MSG", "选择的站点Activity  " + lineInfo.getStationNum());

        /**
         * 发送当前站
         */
        sendLineStation();

    }

    /**
     * 发送当前站
     */
    public void sendLineStation() {
        // The stored location is converted back from GCJ-02 coordinates before sending, so the
        // server receives GPS coordinates.
        Point2D p = WGSTOGCJ02.huoXing2GPS(LocationUtil.geoPointGCJ02);

        // stationNum is 1-based, so the chosen station is at index stationNum-1; a value below 1
        // has no station.
        LineStationInfo info = lineInfo.getStations().get(lineInfo.getStationNum() - 1);

        AjaxParams params = new AjaxParams();
        params.put("lng", p.x + "");//经度
        params.put("lat", p.y+ "");//纬度
        params.put("districtName", LocationUtil.districtName);//行政区域
        params.put("lineName", lineName.trim());//线路名称
        params.put("lineNo", lineNo);//线路编码

        params.put("stationName", info.getStationName());//站点名称
        params.put("stationNo", info.getStationId());// 站点ID

        params.put("isUpDown", isUpDown + "");// 上、下行
        params.put("stationNum", lineInfo.getStationNum() + "");// 站点序号
        // Always reports the user as not yet at the station.
        params.put("type", "0");// 是否到站 0 未到站 1 已到站


        Log.i("MSG", "params.getParamString()  " + params.getParamString());
        HttpUtils.getSington(context).post(ServerURL.url_sendLineStation, params,
                new HttpUtils.ResultCallBack() {

                    @Override
                    public void onSuccess(Object result) {
                        try {

                            Log.i("MSG", "result  " + result.toString());

                            JSONObject jsonObj = new JSONObject(result.toString());
                            // The reply is only parsed; nothing on screen depends on it.
                            jsonObj.getInt("resultCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        Log.i("MSG", "result " + t.toString() + " errorNo " + errorNo + " strMsg " + strMsg);

                    }

                    @Override
                    public void onStart() {
                    }
                });

    }


    /**
     * For each direction, picks the station with the smallest straight-line distance to the
     * current location, which is first converted from GCJ-02 to WGS-84, and stores its 1-based
     * number. A spacing of 0 means no station has been measured yet.
     */
    void getNearStation(List<LineInfo> lineInfos) {
        //距离定位位置最近的站
        for (LineInfo lineinfo : lineInfos) {
            double spacing = 0;
            int index = 0;
            Map<String, Double> map = WGSTOGCJ02.gcj2wgs(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
            Point2D p = new Point2D(map.get("lon"), map.get("lat"));
            for (LineStationInfo stationinfo : lineinfo.getStations()) {
                double distance = LocationUtil.getDistance(stationinfo.getLng(), stationinfo.getLat(), p.x, p.y);
                if (spacing == 0 || distance < spacing) {
                    spacing = distance;
                    index = lineinfo.getStations().indexOf(stationinfo);
                }
            }
            lineinfo.setStationNum(index + 1);
        }
        // A "stationNum" extra of -1 keeps the computed nearest station; any other value,
        // including the default 0, replaces it for the displayed direction only. updateList's name
        // match runs afterwards and can override both.
        int num = getIntent().getIntExtra("stationNum", 0);
        if (num != -1) lineInfos.get(isUpDown).setStationNum(num);


    }

    //默认指向站点位置前两个
    protected void initselection() {
        if (lineInfo == null) return;

        // The initial value is overwritten on both branches below.
        int stationNum = lineInfo.getStationNum();
        // Scrolls so the user's station is the third visible row when possible. stationNum 10
        // selects row 7 (stations 8, 9, 10 on top); stationNum 3 or less selects the station's own
        // row.
        if (lineInfo.getStationNum() - 1 > 2)
            stationNum = lineInfo.getStationNum() - 3;
        else
            stationNum = lineInfo.getStationNum() - 1;
        listView_result.setSelection(stationNum);
    }

    public void setStationNum(int stationNum) {
        // Needs lineInfo to be set; it changes only the displayed direction's station.
        lineInfo.setStationNum(stationNum);
    }

    /****************************************** View Listener************************************** *************************************/
    View.OnClickListener layoutClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Retries the whole line load.
            queryLine(lineName);
        }
    };

    /**
     * 0 or 1, recording which way the direction arrow currently points, so each tap rotates it
     * 180° forward or back.
     */
    int btntag = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refresh:
                // Refresh scrolls back to the user's station and polls; getBusState ignores the
                // tap while a request is in flight.
                if (lineInfo != null) {
                    initselection();
                    getBusState();
                }

                break;
            case R.id.btn_map:
                if (lineInfo == null) return;
                List<String> listName = new ArrayList<>();
                List<LonLatInfo> listPoints = new ArrayList<LonLatInfo>();
                List<LonLatInfo> listPoints_station = new ArrayList<LonLatInfo>();

                // Route points with a missing coordinate are left out; stations are sent as
                // parallel lists of names and coordinates, in line order.
                for (LonLatInfo lonLatInfo : lineInfo.getPoints()) {
                    if (lonLatInfo != null && lonLatInfo.lat != null && lonLatInfo.lng != null)
                        listPoints.add(lonLatInfo);
                }

                for (int index = 0; index < lineInfo.getStations().size(); index++) {
                    listName.add(lineInfo.getStations().get(index).getStationName());
                    listPoints_station.add(new LonLatInfo(lineInfo.getStations().get(index).getLng(), lineInfo.getStations().get(index).getLat()));
                }
                // The map screen is opened only when at least one usable route point remains.
                if (listPoints == null || listPoints.size() < 1) {
                    showShortToast("线路数据为空");
                    return;
                }

                Intent intent = new Intent(context, MapDisplayActivity.class);
                intent.putExtra("line", lineName);
                intent.putExtra("currentstationnum", lineInfo.getStationNum());
                intent.putParcelableArrayListExtra("latlon", (ArrayList<? extends Parcelable>) listPoints);
                intent.putStringArrayListExtra("station", (ArrayList<String>) listName);
                intent.putParcelableArrayListExtra("latlon_station", (ArrayList<? extends Parcelable>) listPoints_station);
                // Sends the same up-to-three vehicle list that the slots show.
                intent.putExtra("busstatelist", new Gson().toJson(busStates == null ? null : busStates));//车辆状态信息
                intent.putExtra("flag", 0);
                startActivity(intent);

                break;
            case R.id.btn_change:
                startLoadingAnimation();

                // Flips the direction and rebuilds everything for it, including a fresh poll and
                // detour query.
                isUpDown = isUpDown == 0 ? 1 : 0;
                updateList(isUpDown);
                initselection();
                break;
        }
    }

    private void startLoadingAnimation() {
        RotateAnimation anim;
        // Rotates about the button's centre between 0° and 180°; fillAfter keeps the end angle.
        // btntag flips only when the 500 ms animation ends, so a tap made during the animation
        // starts from the old angle.
        anim = new RotateAnimation(btntag == 0 ? 0.0f : 180.0f, btntag == 0 ? 180.0f : 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btntag = btntag == 0 ? 1 : 0;
            }
        });
        btnChange.startAnimation(anim);
    }

    /** MyHander */
    class MyHander extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is destroyed are ignored.
            if (isDestroyed()) return;
            switch (msg.what) {
                case 0:
                    // While the app is in the background or speaking, the poll only defers itself
                    // by 5 s; otherwise it fetches, and the reply schedules the next poll.
                    if (AppUtil.isApplicationBroughtToBackground(context) || isspeaking) {
                        sendEmptyMessageDelayed(0, 5000);
                        return;
                    }
                    if (lineInfo != null)
                        getBusState();
                    break;
                case 1:
                    if (SpecialLineInfo.specialLine.contains(lineName.replace("路", "")) ||
                            SpecialLineInfo.specialLine.contains(lineName) ||
                            SpecialLineInfo.specialLine.contains(AllLineInfo.alllines.get(lineName))) {
                        // Re-runs the special-line marker test, for use after the special-line set
                        // has been filled.
                        findViewById(R.id.line_point).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.line_point).setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // Chooses stations for both directions, then draws the current one.
                    getNearStation(lineInfos);
                    updateList(isUpDown);
                    if (firstTag) {
                        initselection();
                        firstTag = false;
                    }
                    break;
                case 50://语音播报
                    boolean speaktag = (Boolean) msg.obj;
                    // Speech callbacks post here so the adapter's speaking indicator is changed on
                    // the handler's thread.
                    busWaitAdapter.setSpeakingType(speaktag);
                    break;

                /****************************** 公交车信息 ******************************/
                case 100: {
                    String cTime = msg.obj.toString();
                    // Text comparison of "HH:mm" values: with begin "06:00", end "21:30" and clock
                    // "22:10", the clock is past the end, so the notice shows and the counter
                    // hides.
                    if (beginTime.compareTo(cTime) <= 0 && endTime.compareTo(cTime) >= 0) {
                        tv_waitmsg.setVisibility(View.GONE);

                    } else {
                        tv_waitmsg.setVisibility(View.VISIBLE);
                        tv_count.setVisibility(View.GONE);

                    }
                }
                break;
                case 101: {
                    // Slot 0's tag is the vehicle the counter tracks; a null tag hides the counter
                    // and ends the chain.
                    BusState bs = (BusState) tv_busnum[0].getTag();
                    if (bs == null) {
                        tv_count.setVisibility(View.GONE);
                        return;
                    }
                    // Below 500 seconds the counter adds one and re-posts itself every 1000 ms;
                    // from 500 on it stops ticking and shows the vehicle's reported time instead.
                    // isstop ends the chain early.
                    if (recLen < 500) {
                        if (isstop) {
                            tv_count.setVisibility(View.INVISIBLE);
                            handler.removeMessages(101);
                        } else {
                            tv_count.setVisibility(View.VISIBLE);
                            recLen = recLen + 1;
                            tv_count.setText("最近车辆定位于" + recLen + " 秒前");
                            handler.sendEmptyMessageDelayed(101, 1000);
                        }
                        return;
                    }

                    tv_count.setVisibility(View.VISIBLE);
                    tv_count.setText("最新一次更新时间:" + bs.getSiteTime());

                }
                break;
            }
        }

    }

    /**
     * 摇一摇
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Fires when any axis exceeds 18.5 m/s², about twice gravity, so ordinary handling
            // does not trigger it; it vibrates for 500 ms and speaks the current announcement.
            if ((Math.abs(values[0]) > 18.5f || Math.abs(values[1]) > 18.5f || Math.abs(values[2]) > 18.5f)
                    && !TextUtils.isEmpty(message)) {
                Log.d("sensor x ", "============ values[0] = " + values[0]);
                Log.d("sensor y ", "============ values[1] = " + values[1]);
                Log.d("sensor z ", "============ values[2] = " + values[2]);

                vibrator.vibrate(500);// 震动
                speakMessage();
            }
        }
    }

    public void speakMessage() {// 语音播报
        // Stops current speech so a new shake restarts the announcement instead of queuing behind
        // it.
        if (isspeaking) {
            mTts.stop();
            isspeaking = false;
        }
        // Removes the literal two-character sequences "/r" and "/n" from the text.
        message = message.replace("/r", "").replace("/n", "");
        mTts.speak(message);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // 语音播报 回调
    @Override
    public void onSpeechStart(String utteranceId) {
        // Marks speech as active, which pauses polling, and turns on the adapter's speaking
        // indicator through message 50.
        isspeaking = true;
        Message message = handler.obtainMessage();
        message.what = 50;
        message.obj = true;
        handler.sendMessage(message);

    }

    // 语音播报 回调
    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {

    }

    // 语音播报 回调
    @Override
    public void onSpeechFinish(String utteranceId) {
        // Clears the speaking state so polling resumes, and turns the indicator off through
        // message 50.
        isspeaking = false;
        Message message = handler.obtainMessage();
        message.what = 50;
        message.obj = false;
        handler.sendMessage(message);

    }

    // 语音播报 回调
    @Override
    public void onError(String utteranceId, SpeechError error) {
        // Clears the speaking state without posting message 50, so the adapter's indicator keeps
        // its last value.
        isspeaking = false;
        if (error != null && error != null) {
            Toast.makeText(context, "播放出错", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSynthesizeStart(String utteranceId) {

    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {

    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {

    }


    /**
     * 统计最新一趟车切换倒计时
     */
    private void getRecLenTime() {
        // Counting needs a vehicle in slot 0; without one, isstop makes an already running ticker
        // stop at its next step.
        final BusState bs = (BusState) tv_busnum[0].getTag();
        if (bs == null) {
            isstop = true;
            return;
        }
        isstop = false;

        // Fetches a time in epoch milliseconds; subtracting the vehicle's "yyyy-MM-dd HH:mm:ss"
        // report time, parsed in the device time zone, gives whole seconds. A report at 10:00:00
        // against a fetched time of 10:00:42 gives 42. Any ticker already queued is removed before
        // the new one starts.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpUtils.getSington(BusWaitActivity.this).getBaiduDatetime(null,
                        new HttpUtils.ResultCallBack() {
                            @Override
                            public void onSuccess(Object result) {
                                try {
                                    long time = (Long) result;
                                    SimpleDateFormat format = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss");
                                    Date date = format.parse(bs.siteTime);

                                    recLen = (int) ((time - date.getTime()) / 1000);
                                    handler.removeMessages(101);
                                    handler.sendEmptyMessage(101);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                            }

                            @Override
                            public void onStart() {
                            }
                        });
            }
        }).start();
    }

    /********* 如果运营未开始或已结束，显示"暂无公交车辆信息" ********
     */
    private void isShowwaitMsg() {
        // All three slots still showing placeholders means no vehicle and no next departure was
        // shown; only then is the current "HH:mm" fetched and handed to message 100 to decide on
        // the out-of-service notice.
        boolean tag = false;
        tag = ("——".equals(tv_busnum[0].getText().toString()) && "——".equals(tv_busnum[1].getText().toString()) && "——".equals(tv_busnum[2].getText().toString()));
        if (tag) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    HttpUtils.getSington(BusWaitActivity.this).getBaiduDatetime("HH:mm",
                            new HttpUtils.ResultCallBack() {
                                @Override
                                public void onSuccess(Object result) {
                                    Message m = new Message();
                                    m.what = 100;
                                    m.obj = result;
                                    if (handler == null) handler = new MyHander();
                                    handler.sendMessage(m);
                                }

                                @Override
                                public void onFailure(Throwable t, int errorNo, String strMsg) {
                                }

                                @Override
                                public void onStart() {
                                }
                            });
                }
            }).start();
        } else {
            tv_waitmsg.setVisibility(View.GONE);
        }
        // Runs whether or not the notice check ran, so the seconds counter restarts after every
        // update.
        getRecLenTime();
    }

}
