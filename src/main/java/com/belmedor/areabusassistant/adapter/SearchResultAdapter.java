/*
 * Shows search-history entries in one of two forms chosen by SearchInfo type. Type 0 is a line and
 * shows its stored name. Any other type is a place: its name field holds a PoiInfo as JSON, which
 * Gson parses on every bind to get the display name. The icon tells the two forms apart.
 */
package com.belmedor.areabusassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.SearchInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * 搜索结果：线路显示线路名，地点显示 JSON 中保存的地点名
 */
public class SearchResultAdapter extends BaseAdapter {

	private ArrayList<SearchInfo> list;
	private LayoutInflater inflater;

	public SearchResultAdapter(ArrayList<SearchInfo> list, Context context) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SearchInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_search_result, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.textView1);
		ImageView icon = (ImageView) convertView.findViewById(R.id.image_icon);
		SearchInfo info = list.get(position);
		if (info.getType() == 0) {
			name.setText(info.getName());
			icon.setImageResource(R.drawable.icon_hisline);
		} else {
			// A name that is not valid PoiInfo JSON makes Gson throw here, while the list is being
			// drawn.
			name.setText(new Gson().fromJson(info.getName(), PoiInfo.class).name);
			icon.setImageResource(R.drawable.icon_hisstation);
		}
		return convertView;
	}
}
