/*
 * Loads the signed-in user's orders from the server and shows them as a list with one row per
 * order. onCreate builds the views and at once calls queryOrders. That call posts the stored uid
 * and moves the MultiStateView through loading, content, empty or error, and tapping the error or
 * empty view runs it again. The parsed list goes to LineAdapter, whose detail button opens
 * EticketActivity while a tap on the row body opens WebActivity on an order-detail page.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.V_Pay;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.MultiStateView;

import java.util.List;

import net.tsz.afinal.http.AjaxParams;

public class EticketListActivity extends BaseActivity implements
		View.OnClickListener {

	private Context context;

	private Button btn_back;

	private MultiStateView mMultiStateView;

	private ListView listView;

	/**
	 * Replaced on each successful query; the adapter built from it holds a reference to the same
	 * list.
	 */
	private List<V_Pay> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_eticketlist);
		initView();
		initEvent();
		queryOrders();
	}

	public void initView() {
		// The error and empty views share one listener, so tapping either one retries the query.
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

	/**
	 * Retry handler for the error and empty states; it simply reissues queryOrders.
	 */
	View.OnClickListener layoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			queryOrders();
		}
	};

	/**
	 * 查询用户订单列表
	 */
	private void queryOrders() {
		// The user id comes from crm, a field supplied by BaseActivity, read under the "uid" key.
		AjaxParams params = new AjaxParams();
		params.put("id", crm.loadData("uid"));

		HttpUtils.getSington(context).post(ServerURL.url_queryOrders, params,
				new HttpUtils.ResultCallBack() {
					@Override
					public void onSuccess(Object obj) {

						try {
							// The response text is parsed as a JSON array of V_Pay; a parse
							// failure falls into the catch below and shows EMPTY rather than
							// ERROR.
							list = new Gson().fromJson(obj.toString(),
									new TypeToken<List<V_Pay>>() {
									}.getType());

							// A JSON null body makes Gson return null, so size() throws and the
							// catch also shows EMPTY; a zero-length array shows EMPTY without
							// setting an adapter.
							if (list.size() > 0) {
								mMultiStateView
										.setViewState(MultiStateView.ViewState.CONTENT);
								listView.setAdapter(new LineAdapter(context,
										list));
							} else {
								mMultiStateView
										.setViewState(MultiStateView.ViewState.EMPTY);
							}

						} catch (Exception e) {
							e.printStackTrace();
							mMultiStateView
									.setViewState(MultiStateView.ViewState.EMPTY);
						}

					}

					@Override
					public void onStart() {
						// onStart shows the loading view before any response arrives.
						mMultiStateView
								.setViewState(MultiStateView.ViewState.LOADING);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// Only a network failure reaches ERROR; bad or empty data ends in EMPTY
						// instead.
						mMultiStateView
								.setViewState(MultiStateView.ViewState.ERROR);
					}
				});
	}

	/**
	 * Adapter over the V_Pay list; rows are recycled, with each row's child views cached in a
	 * ViewHolder stored as the row's tag.
	 */
	class LineAdapter extends BaseAdapter {

		private List<V_Pay> list;
		private LayoutInflater inflater;
		private Context context;

		public LineAdapter(Context context, List<V_Pay> list) {
			this.list = list;
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// The position doubles as the row id, because nothing else here identifies an order
			// numerically.
			return position;
		}

		class ViewHolder {
			TextView textView;
			TextView tv_startAddress;
			TextView tv_endAddress;
			Button btn_detail;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Only a fresh row is inflated and has its children looked up; a recycled row reuses
			// the holder saved in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_orders_list,
						null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView);
				holder.tv_startAddress = (TextView) convertView
						.findViewById(R.id.tv_startAddress);
				holder.tv_endAddress = (TextView) convertView
						.findViewById(R.id.tv_endAddress);
				holder.btn_detail = (Button) convertView
						.findViewById(R.id.btn_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final V_Pay line = list.get(position);
			holder.textView.setText("订单编号:" + line.getCorderNo() + "\n下单时间:"
					+ line.getCorderTime() + "\n乘车人:" + line.getPersonName()
					+ "\n车号:" + line.getBusNum() + "  车牌号:" + line.getBusNo()
					+ "\n发车时间:" + line.getStartTime());
			// The line name is split on hyphens, with element 0 filling the start label and
			// element 1 the end label: "A-B" shows A and B, and any text after a second hyphen is
			// not shown.
			String[] ss = line.getLineName().split("-");
			holder.tv_startAddress.setText(ss[0]);
			holder.tv_endAddress.setText(ss[1]);

			// Listeners are attached again on every bind, so a recycled row acts on the order it
			// now shows and not the one it was first built for.
			holder.btn_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("corderNo", line.getCorderNo());
					openActivity(EticketActivity.class, bundle);
				}
			});
			// A tap on the row body opens a web page for the same order, built from the
			// order-detail URL with the order number as the corderNo query parameter.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("url",
							ServerURL.url_queryOrderByCorderNo + "?corderNo="
									+ line.getCorderNo());
					bundle.putString("title", "订单详情");
					openActivity(WebActivity.class, bundle);
				}
			});
			return convertView;
		}

	}

}
