/*
 * Lets the user choose a start and an end time on two 24-hour TimePickers. setValues loads "HH:mm"
 * strings into the pickers. OK formats both pickers back as zero-padded "HH:mm", dismisses, and
 * then passes the two strings to the listener; cancel only dismisses.
 */
package com.belmedor.areabusassistant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belmedor.areabusassistant.luoyang.R;

/**
 * 时间段选择对话框：开始、结束两个时间（"HH:mm"），确定时交给监听并关闭
 */
public class TimeRangeDialog extends Dialog {

	public interface OnConfirmListener {
		void onnConfirmClick(String startTime, String endTime);
	}

	private TextView titleView;
	private TimePicker startPicker;
	private TimePicker endPicker;
	private OnConfirmListener listener;

	public TimeRangeDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_timerange);
		titleView = (TextView) findViewById(R.id.dialog_timerange_title);
		startPicker = (TimePicker) findViewById(R.id.dialog_timerange_start);
		endPicker = (TimePicker) findViewById(R.id.dialog_timerange_end);
		// Both pickers are set to 24-hour mode here, so they show hours 0–23, matching the HH part
		// of the strings.
		startPicker.setIs24HourView(true);
		endPicker.setIs24HourView(true);
		findViewById(R.id.dialog_timerange_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onnConfirmClick(getValue(startPicker), getValue(endPicker));
				}
			}
		});
		findViewById(R.id.dialog_timerange_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	/** 开始、结束时间，"HH:mm" */
	public void setValues(String start, String end) {
		setValue(startPicker, start);
		setValue(endPicker, end);
	}

	public void setOnConfirmListener(OnConfirmListener listener) {
		this.listener = listener;
	}

	private static void setValue(TimePicker picker, String time) {
		// The string must contain a colon with digits on both sides, for example "7:05" sets hour
		// 7 and minute 5. Without a colon, hm[1] is out of range; non-digit parts throw
		// NumberFormatException.
		String[] hm = time.split(":");
		picker.setCurrentHour(Integer.parseInt(hm[0]));
		picker.setCurrentMinute(Integer.parseInt(hm[1]));
	}

	private static String getValue(TimePicker picker) {
		// The Integer hour and minute are zero-padded, so hour 7 and minute 5 give "07:05".
		return String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
	}
}
