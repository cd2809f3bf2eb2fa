/*
 * Fetches a list of custom-bus lines from the server and shows it inside a MultiStateView, which
 * switches between loading, content, empty and error states. Tapping the error or empty view sends
 * the request again. Three protected methods supply the title text, the request URL and the action
 * of a row's detail button, so a subclass can reuse the screen for another list of lines. Here
 * they give the recruiting title, its URL and a LineDetailActivity launch.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.LineOpenLineBean;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.MultiStateView;

import java.util.List;

/**
 * 招募线路：列出待招募的线路，点详情进入线路班次（status "0"，可见余座）
 */
public class LineRecruitActivity extends BaseActivity {

    private ListView listView;
    private MultiStateView mMultiStateView;
    /**
     * Holds this activity; the HTTP helper and the adapter both use it.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_linerecruit);
        ((TextView) findViewById(R.id.tv_title)).setText(getTitleText());
        mMultiStateView = (MultiStateView) findViewById(R.id.multiStateView);
        // Both the error view and the empty view rerun queryLines, so tapping the message retries.
        mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
        mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);
        ((TextView) mMultiStateView.getView(MultiStateView.ViewState.EMPTY).findViewById(R.id.textViewMessage)).setText("暂无" + getTitleText());
        listView = (ListView) findViewById(R.id.listView);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        queryLines();
    }

    /**
     * This is a field initializer, so it is already set when onCreate attaches it to the state
     * views.
     */
    View.OnClickListener layoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            queryLines();
        }
    };

    private void queryLines() {
        // Posts with no parameters. onStart shows the loading view, then onSuccess or onFailure
        // sets the final state.
        HttpUtils.getSington(context).post(getLinesUrl(), null, new HttpUtils.ResultCallBack() {

            @Override
            public void onSuccess(Object object) {
                try {
                    // The response text is parsed as a JSON array of LineOpenLineBean. A parse
                    // error, a null list from an empty body, or a null response all end in the
                    // catch, which shows the empty view rather than the error view.
                    List<LineOpenLineBean> list = new Gson().fromJson(object.toString(), new TypeToken<List<LineOpenLineBean>>() {
                    }.getType());
                    if (list.size() > 0) {
                        mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
                        // Every successful load sets a new adapter, which replaces the previous
                        // rows.
                        listView.setAdapter(new LineAdapter(context, list));
                    } else {
                        mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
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

    protected String getTitleText() {
        return "招募线路";
    }

    protected String getLinesUrl() {
        return ServerURL.url_getRecruitLines;
    }

    /** 点详情：进入线路班次 */
    protected void openLine(LineOpenLineBean line) {
        Bundle bundle = new Bundle();
        // lineId is passed as a string, so an id of 17 becomes "17".
        bundle.putString("lineId", line.getLineId() + "");
        bundle.putString("status", "0");
        openActivity(LineDetailActivity.class, bundle);
    }

    class LineAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<LineOpenLineBean> list;

        public LineAdapter(Context context, List<LineOpenLineBean> list) {
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_line_list, null);
            }
            // line is final, so the detail button opens the row it was bound with. The listener is
            // replaced on every bind, because convertView is reused across positions.
            final LineOpenLineBean line = list.get(position);
            ((TextView) convertView.findViewById(R.id.textView)).setText("发车时间" + line.getStartTime());
            ((TextView) convertView.findViewById(R.id.tv_startAddress)).setText(line.getStartAddress());
            ((TextView) convertView.findViewById(R.id.tv_endAddress)).setText(line.getEndAddress());
            convertView.findViewById(R.id.btn_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLine(line);
                }
            });
            return convertView;
        }
    }
}
