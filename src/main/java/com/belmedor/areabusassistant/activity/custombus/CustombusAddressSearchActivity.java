/*
 * Lets the user pick a station by first choosing a street, and returns the chosen station name to
 * the caller. It posts to the street-list URL, parses the reply as a JSON object mapping street
 * names to lists of station names, and lists the street names. Tapping a street opens a dialog of
 * that street's stations. Choosing one returns it as the "name" extra with RESULT_OK and closes
 * the activity. MultiStateView shows loading, content, empty or error, and tapping the error or
 * empty view requests the list again.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmedor.areabusassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.dialog.SimpleListDialog;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.MultiStateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 选择地址控制类
 * 
 */
public class CustombusAddressSearchActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;
	private Button btnBack;
	/**
	 * Street names in the map's key order; row positions index into this list, and those names
	 * look up the map.
	 */
	List<String> list = new ArrayList<String>();
	private Context context;

	private MultiStateView mMultiStateView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custombusaddresssearch);
		// getViews must run before init and queryStations, because both use the views it finds.
		context = this;
		getViews();
		init();
		queryStations();// 查询站点列表
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 多视图异常点击
	 */
	View.OnClickListener layoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			queryStations();// 查询站点列表
		}
	};

	/**
	 * 获取控件
	 */
	private void getViews() {
		listView = (ListView) findViewById(R.id.listView);
		btnBack = (Button) findViewById(R.id.btn_back);
		mMultiStateView = (MultiStateView) findViewById(R.id.multiStateView);// 多视图切换
		// The getView calls need the MultiStateView to already hold its error and empty views.
		mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);// 数据为空，点击刷新
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);
	}

	private void init() {
		btnBack.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the clicked row, which gives the street whose station names fill the
				// dialog.
				final List<String> stationList = map.get(list.get(position));
				SimpleListDialog dialog = new SimpleListDialog(context);
				dialog.setTitle("选择街道途经站点");
				dialog.setTitleLineVisibility(View.GONE);
				dialog.setAdapter(new SimpleListDialogAdapter(context, stationList));
				dialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
					@Override
					public void onItemClick(final int position) {
						// An anonymous Intent subclass whose initializer adds the chosen station
						// under "name".
						setResult(RESULT_OK, new Intent(){
							{
								// This position is the dialog row; it shadows the street row
								// position of the outer listener.
								putExtra("name", stationList.get(position));
							}
						});
						finish();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * 获取全部站点列表
	 */
	protected void queryStations() {
		HttpUtils.getSington(context).post(ServerURL.url_listStreet, null, false, new HttpUtils.ResultCallBack() {

			@Override
			public void onSuccess(Object t) {
				// Clears the same list object the current adapter holds, so old rows are not kept
				// after a new reply.
				list.clear();
				try {
					System.out.println("全部线路" + t.toString());
					// HashMap iteration order is unspecified, so streets appear in hash order
					// rather than reply order.
					map = new Gson().fromJson(t.toString(), new TypeToken<HashMap<String, List<String>>>() {}.getType());
					Iterator iter = map.keySet().iterator();
					while (iter.hasNext()) {
						String streetName = (String) iter.next();
						list.add(streetName);
					}
					// A JSON object with no keys still reaches CONTENT, but with no rows; a reply
					// that Gson turns into null throws at keySet and ends in EMPTY.
					mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
					listView.setAdapter(new StationAdapter(context, list));
				} catch (Exception e) {
					e.printStackTrace();
					mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
			}

			@Override
		    public void onStart() {
				// Shown before the request, then replaced by CONTENT, EMPTY or ERROR.
				mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Written by onSuccess and read by the row click listener; it stays null until the first
	 * successful parse.
	 */
	private HashMap<String, List<String>> map;

	/**
	 * 适配器类
	 * 
	 */
	class StationAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<String> list;

		public StationAdapter(Context context, List<String> list) {
			this.list = list;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (list.size() > 0) {
				return list.size();
			}
			return 0;
		}

		@Override
		public String getItem(int location) {
			return list.get(location);
		}

		@Override
		public long getItemId(int location) {
			return location;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so rows are never
			// reused.
			View view = inflater.inflate(R.layout.adapter_traffic, null);
			ViewHolder holder = new ViewHolder();
			holder.tvTitle = (TextView) view.findViewById(R.id.textView1);
			holder.tvMessage = (TextView) view.findViewById(R.id.textView2);
			holder.icon = (ImageView) view.findViewById(R.id.image_icon);
			view.setTag(holder);

			holder.icon.setImageResource(R.drawable.icon_search);
			holder.tvTitle.setText(list.get(position));
			// Only the street name is shown, beside a search icon.
			holder.tvMessage.setVisibility(View.GONE);

			return view;
		}

		class ViewHolder {
			public ImageView icon, imagDelete;
			TextView tvTitle, tvMessage;
		}

	}

}
