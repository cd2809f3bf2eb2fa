/*
 * Lists the bus-wait entries saved in the local database, and each row shows an optional bracketed
 * tag, the line, its terminal and the station. Tapping a row opens BusWaitActivity with that
 * entry's line name, station name, direction flag and station number. A row's delete view removes
 * its entry from the database and reloads the list. Because load() runs in every onResume, changes
 * made on other screens appear when the user returns.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.BusWaitInfo;
import com.belmedor.areabusassistant.luoyang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 候车关注：保存的候车站点，点一个打开该线路、方向、站点的候车界面，也可删除
 */
public class BuswaitCollectActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * load() replaces this list as a whole rather than editing it. The adapter reads the field on
	 * every call, so it always sees the newest list.
	 */
	private List<BusWaitInfo> infos = new ArrayList<BusWaitInfo>();
	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buswait_collect);
		findViewById(R.id.btn_back).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.listView_result);
		listView.setEmptyView(findViewById(R.id.tv_empty));
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return infos.size();
			}

			@Override
			public Object getItem(int position) {
				return infos.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(BuswaitCollectActivity.this, R.layout.adapter_buswait_collect, null);
				}
				final BusWaitInfo info = infos.get(position);
				// An empty or null tag gives no prefix, while a tag of "A" puts "[A] " before the
				// line name.
				String tag = TextUtils.isEmpty(info.getTag()) ? "" : "[" + info.getTag() + "] ";
				((TextView) convertView.findViewById(R.id.tv_line)).setText(tag + info.getLinename() + "  开往:" + info.getEndStationName());
				((TextView) convertView.findViewById(R.id.tv_station)).setText(info.getStationName());
				convertView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// info is the entry bound to this row when it was drawn. The list is
						// queried again right after the delete so row positions stay in step with
						// the database.
						finalDb.delete(info);
						load();
					}
				});
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BusWaitInfo info = infos.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("name", info.getLinename());
				bundle.putString("stationName", info.getStationName());
				bundle.putInt("isUpDown", info.getIsUpDown());
				bundle.putInt("stationNum", info.getStationNum());
				openActivity(BusWaitActivity.class, bundle);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// 候车界面里可能加了或取消了关注
		load();
	}

	/**
	 * Reads every saved entry again and tells the adapter to redraw. The adapter takes its size
	 * and rows from infos.
	 */
	private void load() {
		infos = finalDb.findAll(BusWaitInfo.class);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
