/*
 * Lists the user's charter orders, fetched from the server by the stored user name.
 * queryGroupOrders posts the name, moves the MultiStateView from loading to content, empty or
 * error, and hands the raw JSONArray to LineAdapter; tapping the error or empty view retries. Each
 * row shows order date, bus name, seat count, a status text and an icon loaded through the
 * app-wide imageLoader from the "face" path. Its detail button opens GroupOrdersDetailActivity
 * with the order id and car type id.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.MultiStateView;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupOrdersActivity extends BaseActivity implements
		View.OnClickListener {

	private Context context;

	private Button btn_back;

	private MultiStateView mMultiStateView;

	private ListView listView;

	/**
	 * The response is kept as raw JSON, and rows read their fields by key instead of mapping them
	 * to a model class.
	 */
	private JSONArray jsArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_grouporders);
		initView();
		initEvent();
		queryGroupOrders();
	}

	public void initView() {
		mMultiStateView = (MultiStateView) findViewById(R.id.multiStateView);
		mMultiStateView.getView(MultiStateView.ViewState.ERROR)
				.setOnClickListener(layoutClick);
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY)
				.setOnClickListener(layoutClick);

		btn_back = (Button) findViewById(R.id.btn_back);
		listView = (ListView) findViewById(R.id.listView);
	}

	public void initEvent() {
		btn_back.setOnClickListener(this);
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

	View.OnClickListener layoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			queryGroupOrders();
		}
	};

	/**
	 * 查询用户包车订单列表
	 */
	private void queryGroupOrders() {
		// The query is keyed by the "username" value from crm, not by a user id.
		AjaxParams params = new AjaxParams();
		params.put("userName", crm.loadData("username"));

		HttpUtils.getSington(context).post(ServerURL.url_getGrouporderOrder,
				params, new HttpUtils.ResultCallBack() {
					@Override
					public void onSuccess(Object obj) {
						System.out.println(obj.toString());
						try {
							// The body must be a JSON array; any other text throws, and the catch
							// shows EMPTY, just as for a truly empty list.
							jsArray = new JSONArray(obj.toString());

							if (jsArray.length() < 1) {
								mMultiStateView
										.setViewState(MultiStateView.ViewState.EMPTY);
							} else {
								mMultiStateView
										.setViewState(MultiStateView.ViewState.CONTENT);
								listView.setAdapter(new LineAdapter(context,
										jsArray));
							}
						} catch (Exception e) {
							e.printStackTrace();
							mMultiStateView
									.setViewState(MultiStateView.ViewState.EMPTY);
						}

					}

					@Override
					public void onStart() {
						mMultiStateView
								.setViewState(MultiStateView.ViewState.LOADING);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// Only network failures reach ERROR.
						mMultiStateView
								.setViewState(MultiStateView.ViewState.ERROR);
					}
				});
	}

	/**
	 * Adapter over the JSONArray; rows are recycled, with their child views cached in a ViewHolder
	 * stored as the row's tag.
	 */
	class LineAdapter extends BaseAdapter {

		private JSONArray jsArray;
		private LayoutInflater inflater;
		private Context context;

		public LineAdapter(Context context, JSONArray jsArray) {
			this.jsArray = jsArray;
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return jsArray.length();
		}

		@Override
		public Object getItem(int position) {
			// optJSONObject returns null when the element at that position is not a JSON object.
			return jsArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView tv_time;
			TextView tv_busName;
			TextView tv_busPc;
			TextView tv_status;
			Button btn_detail;
			ImageView img_icon;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated and its children looked up once; a recycled row reuses its
			// tagged holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_grouporders,
						null);
				holder = new ViewHolder();
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_busName = (TextView) convertView
						.findViewById(R.id.tv_busName);
				holder.tv_busPc = (TextView) convertView
						.findViewById(R.id.tv_busPc);
				holder.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);
				holder.btn_detail = (Button) convertView
						.findViewById(R.id.btn_detail);
				holder.img_icon = (ImageView) convertView
						.findViewById(R.id.img_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Declared final so the detail listener below captures the order shown by this bind.
			final JSONObject obj = jsArray.optJSONObject(position);

			// Attached again on each bind, so a recycled row opens the order it currently
			// displays.
			holder.btn_detail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("id", obj.optString("id"));
					bundle.putString("carTypeId", obj.optString("carTypeId"));
					openActivity(GroupOrdersDetailActivity.class, bundle);
				}
			});

			holder.tv_time.setText("订购日期:" + obj.optString("addTime"));
			holder.tv_busName.setText(obj.optString("busName"));
			// busPc is wrapped with a vehicle-spec prefix and a seat suffix, so "35" reads as a
			// 35-seat spec.
			holder.tv_busPc.setText("车型规格:" + obj.optString("busPc") + "座");
			// Codes 0, 1 and 2 map to not accepted, accepted and rejected; a missing status reads
			// as 0 because optInt defaults to 0, and any other value leaves the text the row
			// showed before.
			switch (obj.optInt("status")) {
			case 0:
				holder.tv_status.setText("未受理");
				break;
			case 1:
				holder.tv_status.setText("已经受理");
				break;
			case 2:
				holder.tv_status.setText("拒绝受理");
				break;
			default:
				break;
			}

			((AppContext) context.getApplicationContext()).imageLoader
					.displayImage("http://images.example:15510"
							+ obj.optString("face"), holder.img_icon);
			return convertView;
		}

	}

}
