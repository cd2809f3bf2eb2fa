/*
 * Keeps boarding reminders both in memory and in the database, and polls bus positions on the main
 * thread to notify the user. A main-looper Handler runs check every ALARM_GETON_TIME while any
 * reminder is switched on. check queries only the reminders whose HH:mm window contains the
 * current time. queryBus resolves the line number and posts it with the direction; its callback
 * picks the bus nearest before the reminder's stop. The add, remove, resume and stop calls change
 * both the list and the database, and add and resume also restart polling.
 */
package com.belmedor.areabusassistant.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.info.AlarmGetonInfo;
import com.belmedor.areabusassistant.info.AllLineInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.NotificationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上车提醒管理：提醒存在数据库里；有开启且在提醒时间段内的提醒时，定时查询其线路的车辆，
 * 有车到了提醒站点前 stationCount 站以内（或已进站）就发通知，同一辆车只提醒一次
 */
public class AlarmGeton {

	/** 上车提醒查询间隔时间 */
	private final static long ALARM_GETON_TIME = 1000 * 10;

	private static AlarmGeton manager;

	private final Context context;
	private final FinalDb finalDb;
	private final List<AlarmGetonInfo> alarmGetonInfos;
	/** 提醒 id → 最近提醒过的车辆编号 */
	private final Map<Integer, Integer> notified = new HashMap<Integer, Integer>();
	private final Handler handler;

	private AlarmGeton(Context context) {
		// The application context is kept, so the singleton does not hold on to an Activity.
		this.context = context.getApplicationContext();
		finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
		// Every saved reminder is loaded once here. After that, this class's methods keep the list
		// and the database in step.
		alarmGetonInfos = finalDb.findAll(AlarmGetonInfo.class);
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				check();
			}
		};
		// Polling begins as soon as the manager is first obtained, provided a saved reminder is
		// switched on.
		start();
	}

	public static synchronized AlarmGeton getAlarmManager(Context context) {
		// A new manager is built when the caller's application context differs from the one held.
		if (manager == null || manager.context != context.getApplicationContext()) {
			manager = new AlarmGeton(context);
		}
		return manager;
	}

	/** 全部上车提醒（增删都在这个列表上） */
	public List<AlarmGetonInfo> getAlarmGetonInfos() {
		return alarmGetonInfos;
	}

	public void addNewAlarm(AlarmGetonInfo info) {
		finalDb.save(info);
		// The reminder goes into the live list, so the next check sees it without reloading from
		// the database.
		alarmGetonInfos.add(info);
		start();
	}

	public void removeAlarm(AlarmGetonInfo info) {
		finalDb.delete(info);
		// A query already in flight for this reminder is dropped by the contains check in
		// onSuccess.
		alarmGetonInfos.remove(info);
	}

	/** 删除这条线路这个方向上这一站的提醒 */
	public void removeAlarm(String stationName, String lineName, int isUpDown) {
		// Looping over a copy lets removeAlarm shrink alarmGetonInfos without a
		// ConcurrentModificationException.
		for (AlarmGetonInfo info : new ArrayList<AlarmGetonInfo>(alarmGetonInfos)) {
			if (info.getStationName().equals(stationName) && info.getLineName().equals(lineName)
					&& info.getIsUpDown() == isUpDown) {
				removeAlarm(info);
			}
		}
	}

	public void resumeAlarm(AlarmGetonInfo info) {
		info.setAlarmSwitch(true);
		finalDb.update(info);
		// start is needed because check stops rescheduling once no reminder is on.
		start();
	}

	public void stopAlarm(AlarmGetonInfo info) {
		info.setAlarmSwitch(false);
		// Nothing is restarted here. The next check skips this reminder, and ends the loop if this
		// was the last one switched on.
		finalDb.update(info);
	}

	/** 有开启的提醒时立即查询一次，之后定时查询 */
	private void start() {
		// Pending what=0 messages are removed first, so repeated starts do not run several polling
		// loops at once.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

	private void check() {
		// Times are compared as zero-padded HH:mm strings, which sort the same way as clock times.
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		boolean on = false;
		for (AlarmGetonInfo info : alarmGetonInfos) {
			if (info.getAlarmSwitch()) {
				on = true;
				// Both ends are inclusive. A 07:00-09:00 reminder is still queried at exactly
				// 07:00 and at exactly 09:00.
				if (info.getStartTime().compareTo(now) <= 0 && info.getEndTime().compareTo(now) >= 0) {
					queryBus(info);
				}
			}
		}
		if (on) {
			// The loop reschedules while at least one reminder is on, even if none of them is
			// inside its time window right now.
			handler.sendEmptyMessageDelayed(0, ALARM_GETON_TIME);
		}
	}

	private void queryBus(final AlarmGetonInfo info) {
		// The line number comes from the reminder first, then from the shared line table by name,
		// then from the name with 路 removed. For example, 12路 with no table entry gives 12.
		String lineNo = info.getLineNo();
		if (TextUtils.isEmpty(lineNo)) {
			lineNo = AllLineInfo.alllines.get(info.getLineName());
		}
		if (TextUtils.isEmpty(lineNo)) {
			lineNo = info.getLineName().replace("路", "");
		}
		AjaxParams p = new AjaxParams();
		p.put("lineNo", lineNo);
		p.put("isUpDown", info.getIsUpDown() + "");
		HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, p, new HttpUtils.ResultCallBack() {

			@Override
			public void onSuccess(Object result) {
				// 查询期间提醒被关闭或删除的，不再提醒
				if (!info.getAlarmSwitch() || !alarmGetonInfos.contains(info)) {
					return;
				}
				try {
					List<BusState> buses = new Gson().fromJson(new JSONObject(result.toString()).optString("bus"),
							new TypeToken<List<BusState>>() {
							}.getType());
					if (buses == null) {
						return;
					}
					// 离提醒站点最近的一辆（还没过站的）
					BusState nearest = null;
					for (BusState bus : buses) {
						// A bus counts if it is between stop 1 and the stop before the reminder's
						// stop, or if it is standing at that stop. A bus with labelNo 0 or less,
						// or one already past the stop, is ignored.
						if ((bus.labelNo > 0 && bus.labelNo < info.getStationNum())
								|| (bus.labelNo == info.getStationNum() && bus.onStation == 1)) {
							// The largest qualifying labelNo is the bus closest to the stop.
							if (nearest == null || bus.labelNo > nearest.labelNo) {
								nearest = bus;
							}
						}
					}
					// Example: with the stop at 8 and stationCount 3, a nearest bus at 5 gives 3
					// and notifies; a bus at 4 gives 4 and waits.
					if (nearest == null || info.getStationNum() - nearest.labelNo > info.getStationCount()) {
						return;
					}
					Integer last = notified.get(info.getId());
					// Each bus is announced once per reminder. A different busNo, or a newly built
					// manager with an empty map, allows a new notice.
					if (last != null && last == nearest.busNo) {
						return;
					}
					notified.put(info.getId(), nearest.busNo);
					// count is 0 only when the bus stands at the stop, so the text says it has
					// arrived. Otherwise the text gives the number of stops left.
					int count = info.getStationNum() - nearest.labelNo;
					NotificationUtil.addNotificaction(context, "上车提醒", info.getLineName()
							+ (count == 0 ? "已到达" : "还有" + count + "站到达") + info.getStationName());
				} catch (Exception e) {
					// A parse or notification failure is only logged; polling continues on the
					// next tick.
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
}
