/*
 * Binds the stored get-off alarms to list rows and keeps the database and the AlarmGetoff service
 * in step with user edits. Each row's switch writes the new on/off state through FinalDb. Each
 * delete removes the record from the database and from the shared list. Both paths then call
 * updateService, which starts the service if any alarm in the list is on and stops it otherwise.
 * Deletes modify the list passed in, so the caller's list shrinks too.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.info.AlarmGetoffInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.service.AlarmGetoff;
import com.belmedor.areabusassistant.view.SwitchButton;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 下车提醒列表：站名、提醒距离、开关和删除；有开启的提醒时下车提醒服务运行，都关了就停止
 */
public class AlarmGetoffAdapter extends BaseAdapter {

	private List<AlarmGetoffInfo> list;
	private Context context;
	private LayoutInflater inflater;
	private FinalDb finalDb;

	public AlarmGetoffAdapter(List<AlarmGetoffInfo> list, Context context) {
		this.list = list;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AlarmGetoffInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_alarmgetoff, null);
		}
		// info is final so this row's listeners act on the item bound at this position; a recycled
		// row gets new listeners on each bind.
		final AlarmGetoffInfo info = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_option)).setText(info.getStationName());
		((TextView) convertView.findViewById(R.id.tv_distance)).setText("提醒距离:" + info.getDistance() + "米");
		SwitchButton btnSwitch = (SwitchButton) convertView.findViewById(R.id.btn_switch);
		btnSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击监听先于开关切换，此时 isChecked() 还是点击前的状态
				info.setAlarmSwitch(!((SwitchButton) v).isChecked());
				finalDb.update(info);
				updateService();
			}
		});
		// The switch is set from the stored value on every bind, so a recycled row does not keep
		// the state of the item it showed before.
		btnSwitch.setChecked(info.getAlarmSwitch());
		convertView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finalDb.delete(info);
				// AlarmGetoffInfo does not override equals, so this removes this exact object from
				// the list.
				list.remove(info);
				notifyDataSetChanged();
				updateService();
			}
		});
		return convertView;
	}

	/** 有开启的提醒就（重新）启动服务，让它重新读取开启的提醒；没有就停止服务 */
	private void updateService() {
		// Example: switches [off, on, off] start the service at the second item and return; [off,
		// off] or an empty list reach the stop call.
		for (AlarmGetoffInfo info : list) {
			if (info.getAlarmSwitch()) {
				context.startService(new Intent(context, AlarmGetoff.class));
				return;
			}
		}
		AlarmGetoff.stop(context);
	}
}
