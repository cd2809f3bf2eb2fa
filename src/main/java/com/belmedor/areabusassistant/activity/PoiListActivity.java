/*
 * Lists the places passed in the data extra, with a name and address on each row. Tapping a row
 * opens PoiMapSearchActivity with that PoiInfo.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.luoyang.R;

import java.util.ArrayList;

/**
 * 周边搜索的结果列表：点一行在地图上显示该地点
 */
public class PoiListActivity extends BaseActivity {

	private ArrayList<PoiInfo> poilist;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poilist);
		// This list is read once here. The adapter uses it directly, so the extra must hold a
		// non-null list of PoiInfo.
		poilist = (ArrayList<PoiInfo>) getIntent().getSerializableExtra("data");
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return poilist.size();
			}

			@Override
			public Object getItem(int position) {
				return poilist.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// When a recycled row view is given, it is reused and only its two text fields are
				// refreshed.
				if (convertView == null) {
					convertView = View.inflate(PoiListActivity.this, R.layout.adapter_poilist, null);
				}
				((TextView) convertView.findViewById(R.id.tv_name)).setText(poilist.get(position).name);
				((TextView) convertView.findViewById(R.id.tv_address)).setText(poilist.get(position).address);
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("poiinfo", poilist.get(position));
				// TYPE_POI goes with the poiinfo extra. The main menu's launch instead uses
				// TYPE_MAPSEARCH with searchtext.
				bundle.putInt("type", PoiMapSearchActivity.TYPE_POI);
				openActivity(PoiMapSearchActivity.class, bundle);
			}
		});
	}
}
