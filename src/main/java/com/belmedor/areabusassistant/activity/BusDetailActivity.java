/*
 * Shows one bus's details, all taken from the launching Intent. The bus number, line name and
 * direction are shown as text, and the line's station names fill a plain list. Nothing is fetched
 * or stored; the back button closes the screen.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;

import java.util.ArrayList;

/**
 * 车辆详情：车辆编号、所在线路与方向、线路的站点
 */
public class BusDetailActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_detail);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_busnum)).setText("车辆编号:" + intent.getStringExtra("busNum"));
		((TextView) findViewById(R.id.tv_line)).setText(intent.getStringExtra("lineName"));
		((TextView) findViewById(R.id.tv_orientation)).setText(intent.getStringExtra("orientation"));
		ArrayList<String> stations = intent.getStringArrayListExtra("stations");
		// A missing stations extra becomes an empty list, so the ArrayAdapter still gets a
		// non-null list and simply shows no rows.
		if (stations == null) {
			stations = new ArrayList<String>();
		}
		((ListView) findViewById(R.id.lv_stations)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, stations));
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
