/*
 * A title-less dialog that lists strings from a SimpleListDialogAdapter. A tap dismisses the
 * dialog first and then reports the tapped position to the listener, if one is set. The listener
 * is read at click time, so it can be set or replaced at any point before the tap.
 */
package com.belmedor.areabusassistant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.areabusassistant.luoyang.R;

/**
 * 列表选择对话框，选中一项后关闭
 */
public class SimpleListDialog extends Dialog {

	public interface onSimpleListItemClickListener {
		void onItemClick(int position);
	}

	private TextView titleView;
	private View titleLine;
	private ListView listView;
	private onSimpleListItemClickListener listener;

	public SimpleListDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_simplelist);
		titleView = (TextView) findViewById(R.id.dialog_simplelist_title);
		titleLine = findViewById(R.id.dialog_simplelist_line);
		listView = (ListView) findViewById(R.id.dialog_simplelist_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// With no listener set, a tap only closes the dialog.
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE for the divider under the title.
	 */
	public void setTitleLineVisibility(int visibility) {
		titleLine.setVisibility(visibility);
	}

	public void setAdapter(SimpleListDialogAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void setOnSimpleListItemClickListener(onSimpleListItemClickListener listener) {
		this.listener = listener;
	}
}
