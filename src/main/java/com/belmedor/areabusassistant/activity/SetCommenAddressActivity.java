/*
 * Lets the user find a place by name and store it as the home or company address. Each non-empty
 * edit starts a worker thread that runs the geo query and returns the result on the main thread.
 * There, answers for text no longer in the box are dropped, and the rest fill likeStations, the
 * list that both the adapter and the click listener read. Picking a row saves it to history if
 * new, stores it as JSON under "home" or "company" according to commonaddress, broadcasts the
 * change and closes the screen 100 ms later.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.supermap.android.data.GetFeaturesResult;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.DataUtil;
import com.belmedor.areabusassistant.util.bdyuyin.RecordUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改公司，家得位置
 *
 */
public class SetCommenAddressActivity extends BaseActivity implements
        View.OnClickListener {
    private ListView lvChangeResult; // 搜索结果
    private EditText editText_place;
    private Button btnBack;
    private Button btnRefresh;
    private ProgressBar progressBar;
    private ImageButton btnVoice;
    /**
     * Set in onCreate before getViews and init, which depend on it.
     */
    private Context context;
     /**
      * 0 means home and 1 means company; any other value saves nothing, but the broadcast is still
      * sent.
      */
     int commonaddress;    //常用地址标志
    /**
     * 记录修改查询数据
     */
    List<TrafficInfo> likeStations = new ArrayList<TrafficInfo>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setcommenaddress);
        context = SetCommenAddressActivity.this;
        getViews();
        init();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops voice input that the voice button may have started.
        RecordUtil.getInstance(this).cancel();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void getViews() {
        editText_place = (EditText) this.findViewById(R.id.editText_place);
        lvChangeResult = (ListView) this.findViewById(R.id.listView);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnRefresh = (Button) findViewById(R.id.btn_refresh);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnVoice = (ImageButton) findViewById(R.id.btn_voice);
    }

    private void init() {
        btnVoice.setVisibility(View.VISIBLE);
        btnVoice.setOnClickListener(this);
        editText_place.addTextChangedListener(new TextChange());
        // A missing extra defaults to 0, the home address.
        commonaddress = getIntent().getIntExtra("commonaddress",0);
        btnBack.setOnClickListener(this);
        btnRefresh.setVisibility(View.GONE);
        btnRefresh.setOnClickListener(this);
        lvChangeResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                  @Override
                                                  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                      // The position indexes likeStations directly, since
                                                      // the adapter rows come from the same list.
                                                      if (likeStations != null && likeStations.size() > 0) {

                                                          // Saves each name to history once, then stores the
                                                          // pick as the common address whether or not it was
                                                          // new.
                                                          if (!historyIssaved(likeStations.get(position).getName()))
                                                              finalDb.save(likeStations.get(position));
                                                          exit(likeStations.get(position));
                                                      }
                                                  }
                                              }
        );
    }


    /**
     * True when a stored TrafficInfo has exactly this name; quotes are doubled, e.g. O'Neil
     * becomes 'O''Neil'.
     */
    private boolean historyIssaved(String name) {
        // 单引号转义，防止拼接进查询条件时出错
        List<TrafficInfo> infos = finalDb.findAllByWhere(TrafficInfo.class,
                "name = '" + String.valueOf(name).replace("'", "''") + "'");
        if (infos.size() > 0) {
            return true;
        } else
            return false;
    }

    /**
     * 显示查询的站点数据
     */
    public void showQueryResult(GetFeaturesResult queryResult) {
        // The network is checked again when a result arrives; if the device went offline, the
        // result is discarded.
        if(!AppUtil.isNetworkAvailable(context))
        {
            showShortToast(getString(R.string.net_error));
            // 没有网络连接
            return;
        }
        // The old rows are cleared only when new features exist; otherwise they stay visible under
        // the toast.
        if (queryResult != null && queryResult.features != null) {
            likeStations.clear();
            for (int index = 0; index < queryResult.features.length; index++) {
                // Values are read by position: 0 name, 2 longitude, 3 latitude.
                String[] fieldValues = queryResult.features[index].fieldValues;
                TrafficInfo trafficInfo = new TrafficInfo();
                trafficInfo.setName(fieldValues[0]);
                trafficInfo.setLng(fieldValues[2]);//lng
                trafficInfo.setLat(fieldValues[3]);//lat
                likeStations.add(trafficInfo);
            }
            // A fresh adapter over the refilled list replaces the previous one.
            lvChangeResult.setAdapter(new TrafficAdapter(context));
        } else {
            Toast.makeText(this, "查询结果为空!", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    private void exit( TrafficInfo info) {
        switch (commonaddress){
            case 0:
                // The whole TrafficInfo is stored as JSON under a fixed key, so each new pick
                // overwrites the previous address.
                crm.saveData("home", new Gson().toJson(info));
                break;
            case 1:
                crm.saveData("company", new Gson().toJson(info));
                break;
        }
       Intent intent = new Intent(Constants.setCommonAddressBroadcast);
        // Receivers learn which of the two addresses changed.
        intent.putExtra("commonaddress", commonaddress);
        context.sendBroadcast(intent);
        Handler handler = new Handler();
        // The screen closes 100 ms after the broadcast is sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refresh:
                // The refresh tap is ignored while the box is empty.
                if (TextUtils.isEmpty(editText_place.getText().toString())) {
                    showShortToast("输入框不可为空");
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                // Each tap starts its own worker thread.
                new Thread(new QueryRunnable(editText_place.getText()
                        .toString())).start();
                break;
            case R.id.btn_voice:
                RecordUtil.getInstance(context).bindEditText(editText_place,btnVoice);
                break;
        }
    }



    class TrafficAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public TrafficAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            // The count always equals likeStations.size(), zero included.
            if (likeStations.size() > 0) {
                return likeStations.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return likeStations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // A new row is inflated on each call.
            convertView = inflater.inflate(R.layout.adapter_traffic, null);

            ViewHolder holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.textView1);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.textView2);
            holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);

            convertView.setTag(holder);
            holder.icon.setImageResource(R.drawable.icon_search);
            holder.tvTitle.setText(likeStations.get(position)
                    .getName());
            // Only the name is shown; the second text line is hidden.
            holder.tvMessage.setVisibility(View.GONE);

            return convertView;
        }

        class ViewHolder {
                   TextView tvTitle, tvMessage;
            public ImageView icon, imagDelete;
        }
    }

    /**
     * Runs the geo query on a worker thread and always hides the progress bar on the UI thread. A
     * result for text no longer in the box is dropped; a null result shows the failure toast
     * instead of results.
     */
    class QueryRunnable implements Runnable {


        String keyword;

        public QueryRunnable(String keyword) {
            super();
            this.keyword = keyword;
        }

        @Override
        public void run() {
            // Runs on the worker thread. The result may be null, which the main-thread block
            // reports as a failure.
            final GetFeaturesResult queryResult = DataUtil
                    .excute_geoSQL(keyword);
            SetCommenAddressActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    // For example, a result for "火" arriving after the box reads "火车站" is dropped,
                    // but the progress bar above is still hidden.
                    if (!keyword.equals(editText_place.getText().toString())) {
                        return;
                    }
                    if (queryResult != null) {
                        showQueryResult(queryResult);
                    } else {
                        showShortToast("查询失败");
                    }
                }
            });
        }
    }

    /**
     * 输入框文字变化监听
     */
    class TextChange implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // An empty box starts no query and brings the voice button back.
            if (TextUtils.isEmpty(s.toString())) {
                btnRefresh.setVisibility(View.GONE);
                btnVoice.setVisibility(View.VISIBLE);
                return;
            }
            btnRefresh.setVisibility(View.VISIBLE);
            btnVoice.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Each edit starts its own thread with no delay; answers can return in any order, and
            // the check in QueryRunnable keeps only the one for the current text.
            new Thread(new QueryRunnable(s.toString())).start();
        }
    }
}
