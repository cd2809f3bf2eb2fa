/*
 * Lists candidate stations for a new get-off alarm and handles the pick. Tapping a row counts the
 * saved alarms and refuses when the count is five. Otherwise it saves that row's AlarmGetoffInfo,
 * starts the AlarmGetoff service, shows a toast, and finishes the hosting Activity after a short
 * delay.
 */
package com.belmedor.areabusassistant.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.info.AlarmGetoffInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.service.AlarmGetoff;

import java.util.ArrayList;

/**
 * 下车提醒的候选站点；点一个就保存、开启下车提醒服务并关闭界面
 */
public class AlarmGetoffInsertAdapter extends BaseAdapter {
	private ArrayList<AlarmGetoffInfo> list;
	LayoutInflater inflater;
	Activity context;

	public AlarmGetoffInsertAdapter(ArrayList<AlarmGetoffInfo> list, Activity context) {
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_alarm_insert, null);
		}
		((TextView) convertView.findViewById(R.id.textView1)).setText(list.get(position).getStationName());
		// The whole row is clickable, and position is final so each row saves its own item.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every saved get-off alarm is loaded on each tap just to count them. When the
				// count equals five, the toast is shown and nothing is saved.
				if (AppDBUtil.getAppDBUtil(context).getFinalDb().findAll(AlarmGetoffInfo.class).size() == 5) {
					Toast.makeText(context, "下车提醒不能超过五个", Toast.LENGTH_SHORT).show();
					return;
				}
				AppDBUtil.getAppDBUtil(context).getFinalDb().save(list.get(position));
				// startService is called even if the service is already running, so it is asked to
				// pick up the newly saved alarm.
				context.startService(new Intent(context, AlarmGetoff.class));
				Toast.makeText(context, "添加下车提醒成功,可在下车提醒中查看", Toast.LENGTH_SHORT).show();
				// The click runs on the main thread, so this Handler posts to the main looper. The
				// Activity finishes 100 ms later instead of at once.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						context.finish();
					}
				}, 100);
			}
		});
		return convertView;
	}
}
