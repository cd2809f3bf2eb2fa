/*
 * Searches bus lines and places as the user types, shows the history list while the box is empty,
 * and opens the matching detail screen for a picked row. Each edit stores the upper-cased text and
 * schedules a delayed trigger on the handler. The trigger fetches all lines over HTTP, and the
 * reply is filtered and sorted on the main thread. A worker thread then runs the geo query and
 * posts its features back together with the line list, and the handler turns both into result
 * rows. The handler, searchText, searchThread and searchResultAdapter are shared by the text
 * watcher, the HTTP callbacks, the worker and the click listeners.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.supermap.android.data.GetFeaturesResult;
import com.supermap.android.maps.Point2D;
import com.belmedor.areabusassistant.adapter.HistorySearchInfoAdapter;
import com.belmedor.areabusassistant.adapter.SearchResultAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.SearchInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.DataUtil;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.bdyuyin.RecordUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared instance fetched in initEvent; it is bound to the box for voice input and cancelled
     * in onDestroy.
     */
    private RecordUtil recordUtil;

    private EditText editSearch;         //输入框
    private Button btnBack;        //返回按钮
    private ListView listview_result;          //搜索结果
    private Button btnRefresh;     //数据刷新
    private ProgressBar progressBar;
    private ImageButton btnVoice;
    /**
     * 搜索的关键字
     */
    private String searchText;
    
    /**
     * Rows of the latest result; null while the history list is shown, and the item click listener
     * acts only when this is set and not empty.
     */
    private SearchResultAdapter searchResultAdapter;


    /**
     * 查询线程
     */
    private QueryRunnable searchThread;

    /**
     * Built with the no-argument constructor in onCreate, so it runs on the main thread; every
     * HTTP reply and worker result reaches the views through it.
     */
    private Handler handler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Message codes used here: 1 carries the all-lines response body, 2 its failure, 3 is the
        // delayed trigger from typing, and 4 carries the geo query result plus the filtered line
        // list in its bundle.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A trigger or reply that arrives after the screen closed is dropped.
                if (isDestroyed()) return;
                switch (msg.what) {
                    case 1:
                        // The body was already turned into a String in onSuccess.
                        String data = msg.obj.toString();
                        ArrayList<SearchInfo> tempList = new ArrayList<SearchInfo>();
                        // A parse failure keeps whatever lines matched before it, and the finally
                        // block still starts the place query, so places can appear even when the
                        // lines body is unreadable.
                        try {
                            JSONArray  lines = new JSONArray(data);

                            for (int i = 0; i < lines.length(); i++) {
                                // The test is a case-sensitive substring match against the
                                // upper-cased text, so typing "k1" matches line names containing
                                // "K1". searchText is read now, so the reply is matched against
                                // the latest edit.
                                if(lines.getJSONObject(i).getString("line_name").contains(searchText)) {
                                    SearchInfo  info = new SearchInfo();
                                    info.setType(0);
                                    info.setName(lines.getJSONObject(i).getString("line_name"));
                                    tempList.add(info);
                                }
                            }
                            // Shorter names come first, e.g. "1" (length 1) before "10" and "101";
                            // names of equal length keep their order because Collections.sort is
                            // stable.
                            Collections.sort(tempList, new Comparator<SearchInfo>() {
                                @Override
                                public int compare(SearchInfo searchInfo, SearchInfo t1) {
                                    String name1 = searchInfo.getName();
                                    String name2 = t1.getName();
                                    return name1.length() - name2.length();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            // The worker checks its interrupt flag only after its query returns,
                            // so an older worker interrupted here posts nothing.
                            if (searchThread != null) {
                                searchThread.interrupt();
                            }
                            // This list is appended to in case 4 before it is shown.
                            searchThread = new QueryRunnable(searchText,tempList);
                            searchThread.start();
                        }
                        break;
                    case 2:
                        // 线路查询失败
                        progressBar.setVisibility(View.INVISIBLE);
                        showShortToast(getString(R.string.net_error));
                        break;
                    case 3:
                        queryAllLine(); //查询所有线路
                        break;
                    case 4:
                        progressBar.setVisibility(View.INVISIBLE);
                        // May be null, in which case only the line rows are shown.
                        GetFeaturesResult getFeaturesResult = (GetFeaturesResult)msg.obj;
                         ArrayList<SearchInfo> temp = (ArrayList<SearchInfo>) msg
                                .getData().getSerializable("data");
                        if (getFeaturesResult != null
                                && getFeaturesResult.features != null) {
                            for (int index = 0; index < getFeaturesResult.features.length; index++) {
                                // Values are read by position: 0 name, 1 address, 2 and 3 the two
                                // coordinates, 4 station id.
                                String[] fieldValues = getFeaturesResult.features[index].fieldValues;
                                PoiInfo poiInfo = new PoiInfo();
                                poiInfo.name = fieldValues[0];
                                poiInfo.stationId = fieldValues[4];
                                // An empty or null address is replaced by a fixed placeholder
                                // text.
                                if(TextUtils.isEmpty(fieldValues[1]))
                                    poiInfo.address = "未获取详细信息";
                                else
                                    poiInfo.address = fieldValues[1];
                                poiInfo.point2d = new Point2D(
                                        Double.parseDouble(fieldValues[2]),
                                        Double.parseDouble(fieldValues[3]));

                                SearchInfo si = new SearchInfo();
                                si.setType(1);

                                // Place rows carry the whole PoiInfo as JSON in the name; the
                                // click listener parses it back, and history stores this JSON
                                // string.
                                si.setName(new Gson().toJson(poiInfo));

                                temp.add(si);
                            }
                        }
                        // If the box was cleared while the queries ran, the history list set by
                        // the watcher stays in place.
                        if(TextUtils.isEmpty(editSearch.getText().toString())) return;
                         searchResultAdapter = new SearchResultAdapter(temp, context);
                        listview_result.setAdapter(searchResultAdapter);

                        // Runs after the adapter is set, so an empty list is shown together with
                        // the toast.
                        if(temp.size() < 1) {
                            showShortToast("未匹配出相关数据");
                        }
                        break;
                }
            }
        };

        // The handler exists before the layout, but messages only arrive after edits, so the views
        // are always looked up first.
        setContentView(R.layout.activity_search);
        getViews();
        initEvent();
    }


    private void initEvent() {
        btnBack.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        // Starting state for an empty box: refresh hidden and voice shown, the same pair the
        // watcher sets when text is cleared.
        btnRefresh.setVisibility(View.GONE);
        btnVoice.setVisibility(View.VISIBLE);
        btnVoice.setOnClickListener(this);
        recordUtil = RecordUtil.getInstance(context);
        editSearch.addTextChangedListener(textWatcher);
        editSearch.setOnEditorActionListener(mOnEditorActionListener);
        listview_result.setOnItemClickListener(mOnItemClickListener);
        // Until the first results arrive, searchResultAdapter stays null.
        listview_result.setAdapter(new HistorySearchInfoAdapter(context));  //先设置为历史记录

        // Posting to btnVoice defers voice input until the button's view has been attached.
        if(getIntent().getBooleanExtra("showvoice", false)){   //点击语音搜索
            btnVoice.post(new Runnable() {
                @Override
                public void run() {
                    recordUtil.bindEditText(editSearch, btnVoice);
                }
            });

        }
    }


    /**
     * True when a stored SearchInfo has exactly this name. Quotes are doubled, e.g. O'Neil becomes
     * 'O''Neil', and a null name is queried as the text "null".
     */
    public boolean hisrotyIssaved(String name) {
        // 单引号转义，防止拼接进查询条件时出错
        List<SearchInfo> pois = finalDb.findAllByWhere(SearchInfo.class,
                "name = '" + String.valueOf(name).replace("'", "''") +"'");
        if(pois.size() > 0) {
            return true;
        }else
        return false;
    }
    private void getViews() {
        listview_result = (ListView) findViewById(R.id.listView_result);
        btnBack = (Button) findViewById(R.id.btn_back);
        editSearch = (EditText) findViewById(R.id.et_inputLine);
        btnRefresh = (Button) findViewById(R.id.btn_refresh);
        btnVoice = (ImageButton) findViewById(R.id.btn_voice);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 查询所有线路
     */
    protected void queryAllLine() {
        // No parameters are sent. onStart shows the spinner, success posts message 1 with the
        // body, and failure posts message 2.
        HttpUtils.getSington(context).post(ServerURL.url_getAllLines, null, true,
                new HttpUtils.ResultCallBack() {
                    @Override
                    public void onSuccess(Object response) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = response.toString();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps a pending worker from posting after the screen is gone.
        if (searchThread != null) {
            searchThread.interrupt();
        }
        recordUtil.cancel();
    }

    /**
     * 在线程中执行几何查询
     */
    class QueryRunnable extends Thread {
        /**
         * Text the place query runs for, captured when the worker is created.
         */
        String keyword;
        /**
         * Line rows from the all-lines reply, sent back in the result bundle.
         */
        ArrayList<SearchInfo> tempData;

        public QueryRunnable(String keyword, ArrayList<SearchInfo> temp) {
            this.keyword = keyword;
            this.tempData = temp;
        }

        public void run() {
            // Runs off the main thread; the result may be null.
            GetFeaturesResult queryResult = DataUtil.excute_geoSQL(keyword);
            // interrupted() tests and clears this worker's own flag, which onDestroy and the next
            // reply may have set.
            if (!interrupted()) {
                Message msg = new Message();
                msg.what = 4;
                msg.obj = queryResult;
                Bundle bundle = new Bundle();
                // The line rows travel with the place result so the handler can merge both into
                // one list.
                bundle.putSerializable("data", tempData);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        editSearch.clearFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refresh:
                // With text present, the refetch reuses searchText from the last non-empty edit.
                if(TextUtils.isEmpty(editSearch.getText().toString())){
                    showShortToast("输入框不可为空");
                    break;
                }

                queryAllLine();
                break;
            case R.id.btn_voice:
                recordUtil.bindEditText(editSearch, btnVoice);
                break;
        }
    }


    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The Enter path passes null parent and view; neither is read here.
            if(searchResultAdapter != null && searchResultAdapter.getCount() > 0) {
                SearchInfo searchInfo = searchResultAdapter.getItem(position);

                // Each name is saved once; the broadcast is tagged so the search fragment can
                // refresh its history.
                if(!hisrotyIssaved(searchInfo.getName())) {
                    finalDb.save(searchInfo);

                    Intent intent1 = new Intent(Constants.updateBroadcast);
                    intent1.putExtra("fragmenttag", "searchFragment");
                    context.sendBroadcast(intent1);
                }
                    Intent intent = new Intent();
                    // Type 0 is a line and opens BusWaitActivity with an empty line number,
                    // isUpDown 0 and stationNum -1. Type 1 is a place.
                    switch (searchInfo.getType()){
                        case 0:
                            MobclickAgent.onEvent(context, "search", searchInfo.getName());
                            intent.putExtra("line_no", "");
                            intent.putExtra("name", searchInfo.getName());
                            intent.putExtra("isUpDown", 0);
                            intent.putExtra("stationNum",-1);
                            intent.setClass(context, BusWaitActivity.class);
                            break;
                        case 1:
                            PoiInfo poiInfo = new Gson().fromJson(searchInfo.getName(),PoiInfo.class);
                            MobclickAgent.onEvent(context, "search", poiInfo.name);
                            // Both half-width and full-width parentheses are accepted for the
                            // station suffix; stations go to the station map, and other places go
                            // to the place map.
                            if(poiInfo.name.endsWith("(公交站点)") || poiInfo.name.endsWith("（公交站点）")) {
                                intent.putExtra("poinfo", poiInfo);
                                intent.putExtra("tag",AroundStationMapActivity.STATIONQUERY);
                                intent.setClass(context, AroundStationMapActivity.class);
                            }else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("poiinfo", poiInfo);
                                bundle.putInt("type",PoiMapSearchActivity.TYPE_POI);
                                intent.putExtras(bundle);
                                intent.setClass(context, PoiMapSearchActivity.class);
                            }
                            break;
                    }

                startActivity(intent);
                // Closes the search screen once the target screen is started.
                finish();
            }
        }
    };
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Send from this box, Done, or an Enter key-down all pick the first row.
            if ((v.getId() == editSearch.getId() && actionId == EditorInfo.IME_ACTION_SEND)||actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && KeyEvent.KEYCODE_ENTER ==(event.getKeyCode()) && KeyEvent.ACTION_DOWN == event.getAction())) {
                // Returning false leaves the key to the default handling when the list is empty.
                if(listview_result.getAdapter() == null || listview_result.getCount() <= 0) return false;

                // Same as tapping row 0. While only history is shown, searchResultAdapter is null
                // and the call does nothing, but true is still returned.
                mOnItemClickListener.onItemClick(null, null, 0, 0);
                return true;
            }
            return false;
        }
    };

    /**
     * 输入框文字变化监听
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String temp = s.toString();

            // Offline edits change nothing else: no trigger is scheduled and the buttons and list
            // stay as they were.
            if (!AppUtil.isNetworkAvailable(context)) {
                // 没有网络连接
                showShortToast(getString(R.string.net_error));
                return;
            }

            if (!TextUtils.isEmpty(temp)) {
                searchText = temp.toUpperCase();
                // Debounce: each edit cancels the pending trigger and schedules a new one. Typing
                // "1", "10" and "101" less than 500 ms apart causes a single fetch, for "101".
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3,500);
                btnRefresh.setVisibility(View.GONE);
                btnVoice.setVisibility(View.GONE);
            } else {
                btnRefresh.setVisibility(View.GONE);
                btnVoice.setVisibility(View.VISIBLE);
                // Clearing the box goes back to the history list; the old results are dropped so
                // Enter does not open one of them.
                searchResultAdapter = null;
                listview_result.setAdapter(new HistorySearchInfoAdapter(context));
            }
        }
    };
}
