/*
 * Supplies plain text rows to the list in SimpleListDialog, one listitem_dialog view per string,
 * with the row position used as its id.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedor.areabusassistant.luoyang.R;

import java.util.Arrays;
import java.util.List;

/**
 * 列表对话框的文字行
 */
public class SimpleListDialogAdapter extends BaseAdapter {

	private Context context;
	private List<String> items;

	public SimpleListDialogAdapter(Context context, String... items) {
		// Arrays.asList gives a fixed-size list backed by the array, so later writes to that array
		// show through.
		this(context, Arrays.asList(items));
	}

	public SimpleListDialogAdapter(Context context, List<String> items) {
		this.context = context;
		// The list is kept by reference rather than copied, so changes the caller makes appear
		// after the list is redrawn.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listitem_dialog, null);
		}
		((TextView) convertView.findViewById(R.id.text)).setText(items.get(position));
		return convertView;
	}
}
