/*
 * Lets the user pick a start and an end place, run a transit transfer query on a worker thread,
 * and open the found solutions in another screen. onAttach must run before onCreateView, because
 * the views it finds and the header it builds read the context, database and CollectRms set there.
 * The chosen places live in startInfo and endInfo. The place pickers, the swap button, history
 * rows and the home and company shortcuts all change them, and every query goes through
 * startQuery. A successful query saves one history row per start and end name pair, posts the
 * query to the server, and opens the solutions list. Home and company addresses are kept as
 * TrafficInfo JSON under the CollectRms keys "home" and "company".
 */
package com.belmedor.areabusassistant.fragment;

import java.util.List;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.supermap.android.maps.Point2D;
import com.supermap.android.trafficTransferAnalyst.TransferTactic;
import com.belmedor.areabusassistant.activity.SetCommenAddressActivity;
import com.belmedor.areabusassistant.activity.TransferChooseActivity;
import com.belmedor.areabusassistant.activity.TransferSolutionsListActivity;
import com.belmedor.areabusassistant.adapter.HistoryTransferAdapter;
import com.belmedor.areabusassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.dialog.SimpleListDialog;
import com.belmedor.areabusassistant.info.Historytransfer;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.AppUtil;
import com.belmedor.areabusassistant.util.CollectRms;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.TrafficTransferUtil;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the list header's home and company controls itself; the swap and query buttons
 * use the inner ClickListener instead.
 */
public class TransferFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set by casting the host in onAttach, so attaching to an activity that is not a BaseActivity
	 * throws ClassCastException.
	 */
	private BaseActivity context;

	private TextView etInputStart, etInputEnd;

	private ImageButton btnchange;

	private Button btnChangeQuery;

	private CheckBox checkBox;

	/**
	 * endInfo stays null until an end is chosen, and a swap before that makes startInfo null.
	 */
	private TrafficInfo startInfo, endInfo;

	private ListView listView_result;

	/**
	 * Holds saved history rows; its item indexes are one less than list positions because the
	 * header takes position 0.
	 */
	private HistoryTransferAdapter adapater;

	private Gson gson;

	private ClickListener listener;

	private FinalDb finalDb;

	private ProgressDialog progressDialog;

	private CollectRms collectRms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Prepares the database handle, Gson and CollectRms before any view exists, since initTopview
	 * reads CollectRms through setHome and setCompany.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(getClass().getName(), "onAttach");
		context = (BaseActivity) activity;
		finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
		gson = new Gson();
		collectRms = new CollectRms(context);
	}

	/**
	 * Stores msg under "hello"; nothing in this class reads that argument.
	 */
	public static TransferFragment newInstance(String msg) {
		TransferFragment f = new TransferFragment();
		Bundle bundle = new Bundle();
		bundle.putString("hello", msg);
		f.setArguments(bundle);
		return f;
	}

	private View rootView;

	/**
	 * getViews runs before initEvent because initEvent attaches listeners and the adapter to the
	 * views getViews finds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_transfer, container,
				false);
		getViews();
		initEvent();
		return rootView;
	}

	private void getViews() {
		etInputStart = (TextView) rootView.findViewById(R.id.et_inputStart);
		etInputEnd = (TextView) rootView.findViewById(R.id.et_inputEnd);
		btnChangeQuery = (Button) rootView.findViewById(R.id.btn_query);
		btnchange = (ImageButton) rootView.findViewById(R.id.button_change);

		btnchange = (ImageButton) rootView.findViewById(R.id.button_change);

		checkBox = (CheckBox) rootView.findViewById(R.id.checkBox);
		listView_result = (ListView) rootView.findViewById(R.id.listView_result);
		initTopview();
	}

	private ImageButton imgHome;

	private ImageButton imgCompany;

	private TextView tvHome;

	private TextView tvCompany;

	/**
	 * Builds the header with home and company shortcuts. Tapping a row queries to the stored
	 * address, and tapping its icon opens the delete or edit dialog.
	 */
	private void initTopview() {
		View view = View.inflate(context, R.layout.transfer_topview, null);
		imgHome = (ImageButton) view.findViewById(R.id.image_homeset);
		imgCompany = (ImageButton) view.findViewById(R.id.image_companyset);
		tvHome = (TextView) view.findViewById(R.id.tv_home);
		tvCompany = (TextView) view.findViewById(R.id.tv_company);
		view.findViewById(R.id.layout_home).setOnClickListener(this);
		view.findViewById(R.id.layout_company).setOnClickListener(this);
		imgHome.setOnClickListener(this);
		imgCompany.setOnClickListener(this);
		// Added before initEvent calls setAdapter, because older ListView versions reject headers
		// added after an adapter is set.
		listView_result.addHeaderView(view);
		setHome();
		setCompany();
	}

	/**
	 * The start defaults to the "我的位置" label with no coordinates, which startQuery treats as the
	 * device location.
	 */
	private void initEvent() {
		startInfo = new TrafficInfo();
		startInfo.setName("我的位置");
		etInputStart.setText(startInfo.getName());

		listener = new ClickListener();
		btnChangeQuery.setOnClickListener(listener);
		btnchange.setOnClickListener(listener);

		// Opens the place chooser with startorend 0 for the start field, or 1 for the end field
		// below. It returns false, so normal touch handling of the field still runs.
		etInputStart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent();
				intent.putExtra("startorend", 0);
				intent.setClass(context, TransferChooseActivity.class);
				startActivity(intent);
				return false;
			}
		});

		etInputEnd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Intent intent = new Intent();
				intent.putExtra("startorend", 1);
				intent.setClass(context, TransferChooseActivity.class);
				startActivity(intent);
				return false;
			}
		});

		adapater = new HistoryTransferAdapter(context);
		listView_result.setAdapter(adapater);
		listView_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header. For example, tapping the first history row gives
				// position 1, which maps to adapter item 0.
				if (position <= 0)
					return;
				Historytransfer historyTransfer = (Historytransfer) adapater
						.getItem(position - 1);
				// History rows store each full TrafficInfo as JSON, so coordinates come back along
				// with the names.
				startInfo = gson.fromJson(
						historyTransfer.getStartStation(), TrafficInfo.class);
				endInfo = gson.fromJson(
						historyTransfer.getEndStation(), TrafficInfo.class);

				etInputStart.setText(startInfo.getName());
				etInputEnd.setText(endInfo.getName());

				startQuery(startInfo, endInfo);
			}
		});
		// Created once and reused by every query; startQuery shows it and the UI callback
		// dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("正在查询，请稍后...");
	}

	/**
	 * Only records the start. setEnd also calls verification, so choosing an end starts a query at
	 * once.
	 */
	public void setStart(TrafficInfo stationInfo) {
		startInfo = stationInfo;
		etInputStart.setText(startInfo.getName());
	}

	public void setEnd(TrafficInfo stationInfo) {
		endInfo = stationInfo;
		etInputEnd.setText(endInfo.getName());
		verification();
	}

	/**
	 * Checks the displayed text, not the TrafficInfo objects, after removing spaces: " A B "
	 * becomes "AB". Equal names are rejected unless both are the "地图选点" label.
	 */
	private void verification() {
		String startStr = etInputStart.getText().toString().replaceAll(" ", "");
		String endStr = etInputEnd.getText().toString().replaceAll(" ", "");

		if ("".equals(startStr) || "".equals(endStr)) {
			Toast.makeText(getActivity(), "输入的站点不能为空", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (startStr.equals(endStr) && !startStr.equals("地图选点")) {
			Toast.makeText(getActivity(), "起始站点不能相同", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		startQuery(startInfo, endInfo);
	}

	/**
	 * Refuses to run while either endpoint uses the current-location label and
	 * LocationUtil.isLocation is still false. The query button stays unclickable and the progress
	 * dialog stays up until the UI callback runs.
	 */
	private void startQuery(final TrafficInfo startInfo,
			final TrafficInfo endInfo) {

		if ((startInfo.getName().equals("我的位置") || endInfo.getName().equals(
				"我的位置"))
				&& !LocationUtil.isLocation) {
			Toast.makeText(context, "定位中,请稍后操作", Toast.LENGTH_SHORT).show();
			return;
		}

		btnChangeQuery.setClickable(false);
		progressDialog.show();
		System.out.println("起始点" + startInfo.getLng() + "," + startInfo.getLat());
		System.out.println("结束点" + endInfo.getLng() + "," + endInfo.getLat());
		new Thread() {
			// Lets the worker thread hand its result to the Runnable it posts to the UI thread.
			TrafficTransferUtil.SolutionsResult solutionsResult;

			public void run() {
				// Always asks for the least-time plan; the checkbox state is passed as the subway
				// option.
				TransferTactic tactic = TransferTactic.LESS_TIME;
				solutionsResult = TrafficTransferUtil.excuteTransferAnalyst(
						context, ServerURL.url_mapTraffic, tactic, startInfo,
						endInfo, checkBox.isChecked());

				// Views, toasts and starting activities must happen on the main thread, so the
				// result is handled there.
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The user may have left the screen while the query ran; nothing is shown then.
						if (!isAdded()) {
							return;
						}
						// Done before the network and result checks, so every path past isAdded
						// restores the button and closes the dialog.
						progressDialog.dismiss();
						btnChangeQuery.setClickable(true);
						// Checked after the query, so a failure with no network shows the network
						// error rather than the no-transfer message.
						if (!AppUtil.isNetworkAvailable(context)) {
							Toast.makeText(context, getString(R.string.net_error),
									Toast.LENGTH_SHORT).show();
							return;
						}
						// A walking suggestion takes precedence. Otherwise there must be at least
						// one group, with as many names as paths: 3 names and 3 paths pass, while
						// 3 names and 2 paths fall through to the no-transfer toast.
						if (solutionsResult != null
								&& solutionsResult.suggestWalking) {
							TrafficTransferUtil.openWalkingMapActivity(context,
									startInfo, endInfo);
						} else if (solutionsResult != null
								&& solutionsResult.groupNames.size() >= 1
								&& solutionsResult.groupNames.size() == solutionsResult.pathsResults
										.size()) {

							// Rows are unique by start and end name pair, so repeating a query
							// does not add a second row.
							if (!hisrotyIssaved(startInfo, endInfo)) {
								Historytransfer historyTransfer = new Historytransfer();
								historyTransfer.setStartStationName(startInfo.name);
								historyTransfer.setEndStationName(endInfo.name);
								historyTransfer.setStartStation((new Gson())
										.toJson(startInfo));
								historyTransfer.setEndStation((new Gson())
										.toJson(endInfo));
								finalDb.save(historyTransfer);
								adapater.update();
							}

							// Runs alongside opening the solutions list; its response does not
							// affect navigation.
							sendTransfer(startInfo, endInfo);

							Intent intent = new Intent(context,
									TransferSolutionsListActivity.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean("subway", checkBox.isChecked());
							bundle.putSerializable("result", solutionsResult);
							intent.putExtras(bundle);
							startActivity(intent);

						} else {
							Toast.makeText(
									context,
									context.getString(R.string.no_transfer),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

			}

		}.start();

	}

	/**
	 * Reports the query and the user's position to the server. It passes
	 * LocationUtil.geoPointGCJ02 through WGSTOGCJ02.huoXing2GPS and sends x as lng and y as lat.
	 * Both place types are fixed at 1 and type at "0".
	 */
	private void sendTransfer(TrafficInfo startInfo, TrafficInfo endInfo) {
		// 换乘查询上传客户信息
		Point2D myLocation = WGSTOGCJ02.huoXing2GPS(LocationUtil.geoPointGCJ02);
		AjaxParams params = new AjaxParams();
		params.put("lng", myLocation.x + "");
		params.put("lat", myLocation.y + "");
		params.put("districtName", LocationUtil.districtName);
		params.put("startLng", startInfo.getLng());
		params.put("startLat", startInfo.getLat());
		params.put("startName", startInfo.getName());
		params.put("startType", 1 + "");
		params.put("endLng", endInfo.getLng());
		params.put("endLat", endInfo.getLat());
		params.put("endName", endInfo.getName());
		params.put("endType", 1 + "");
		params.put("type", "0");
		Log.i("MSG", "params.getParamString()  " + params.getParamString());
		Log.i("MSG", "districtName  " + LocationUtil.districtName);
		Log.i("MSG", "startInfo.getName()  " + startInfo.getName());
		Log.i("MSG", "startInfo.getLng()  " + startInfo.getLng());
		Log.i("MSG", "startInfo.getLat()  " + startInfo.getLat());
		Log.i("MSG", "endInfo.getName()  " + endInfo.getName());
		Log.i("MSG", "endInfo.getLng()  " + endInfo.getLng());
		Log.i("MSG", "endInfo.getLat()  " + endInfo.getLat());
		HttpUtils.getSington(context).post(ServerURL.url_sendTransfer, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object result) {
						// The response is only logged and parsed; a malformed body prints a stack
						// trace and changes nothing.
						try {
							Log.i("MSG", "result  " + result.toString());
							JSONObject jsonObject = new JSONObject(
									result.toString());
							int resultCode = jsonObject.getInt("resultCode");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Log.i("MSG", "result " + (t.toString()) + " errorNo "
								+ errorNo + " strMsg " + strMsg);
					}

					@Override
					public void onStart() {
					}
				});
	}

	/**
	 * Looks up history by name pair through a hand-built where clause. String.valueOf turns a null
	 * name into "null".
	 */
	public boolean hisrotyIssaved(TrafficInfo startInfo, TrafficInfo endInfo) {
		String startStation, endStation;
		// escape single quotes for the SQL literal
		startStation = String.valueOf(startInfo.getName()).replace("'", "''");
		endStation = String.valueOf(endInfo.getName()).replace("'", "''");
		List<Historytransfer> list = finalDb.findAllByWhere(
				Historytransfer.class, "startStationName = '" + startStation
						+ "' and endStationName= '" + endStation + "'");
		if (list.size() > 0)
			return true;
		else
			return false;

	}

	/**
	 * Swaps the TrafficInfo objects, not just the text, so the next query uses the swapped
	 * coordinates. A null side shows an empty field.
	 */
	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_change:
				TrafficInfo stationName = startInfo;
				startInfo = endInfo;
				endInfo = stationName;
				if (startInfo != null)
					etInputStart.setText(startInfo.getName());
				else
					etInputStart.setText(null);

				if (endInfo != null)
					etInputEnd.setText(endInfo.getName());
				else
					etInputEnd.setText(null);
				break;
			case R.id.btn_query:
				// 查询操作
				verification();

				break;
			}
		}
	}

	/**
	 * A home or company row with nothing stored opens the address editor with commonaddress 0 or
	 * 1. With a stored address, it resets the start to the current-location label, even if the
	 * user had picked another start, and queries at once.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.layout_home:
			String home = collectRms.loadData("home");
			if (TextUtils.isEmpty(home)) {
				Intent intent = new Intent(context,
						SetCommenAddressActivity.class);
				intent.putExtra("commonaddress", 0);
				startActivity(intent);
			} else {
				endInfo = new Gson().fromJson(home, TrafficInfo.class);
				startInfo = new TrafficInfo();
				startInfo.setName("我的位置");
				etInputStart.setText(startInfo.getName());
				etInputEnd.setText(endInfo.getName());
				startQuery(startInfo, endInfo);
			}

			break;
		case R.id.layout_company:

			String company = collectRms.loadData("company");
			if (TextUtils.isEmpty(company)) {
				Intent intent = new Intent(context,
						SetCommenAddressActivity.class);
				intent.putExtra("commonaddress", 1);
				startActivity(intent);
			} else {
				endInfo = new Gson().fromJson(company, TrafficInfo.class);
				startInfo = new TrafficInfo();
				startInfo.setName("我的位置");
				etInputStart.setText(startInfo.getName());
				etInputEnd.setText(endInfo.getName());
				startQuery(startInfo, endInfo);
			}

			break;

		// These icons are visible only when an address is stored, because setHome and setCompany
		// hide them otherwise.
		case R.id.image_homeset:
			showDialog(0);
			break;
		case R.id.image_companyset:
			showDialog(1);
			break;
		}

	}

	/**
	 * address is 0 for home or 1 for company. Item 0 deletes the stored address and refreshes the
	 * header. Item 1 opens the editor for the same address.
	 */
	void showDialog(final int address) {

		SimpleListDialog simpleListDialog = new SimpleListDialog(context);
		simpleListDialog.setTitle("您要选择的操作是");
		simpleListDialog.setTitleLineVisibility(View.GONE);

		simpleListDialog.setAdapter(new SimpleListDialogAdapter(context, "删除",
				"编辑"));
		simpleListDialog
				.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {

					@Override
					public void onItemClick(int position) {
						switch (position) {
						case 0:
							collectRms.removeData(address == 0 ? "home"
									: "company");
							if (address == 0)
								setHome();
							else
								setCompany();
							break;
						case 1:
							Intent intent = new Intent(context,
									SetCommenAddressActivity.class);
							intent.putExtra("commonaddress", address);
							startActivity(intent);
							break;
						}
					}
				});
		simpleListDialog.show();
	}

	/**
	 * Shows the stored name and its icon when home data exists. Otherwise it clears the label and
	 * hides the icon with INVISIBLE, which keeps its layout space.
	 */
	public void setHome() {
		String homeData = collectRms.loadData("home");
		if (!TextUtils.isEmpty(homeData)) {
			TrafficInfo trafficInfo = new Gson().fromJson(homeData,
					TrafficInfo.class);
			tvHome.setText(trafficInfo.getName());
			imgHome.setVisibility(View.VISIBLE);
		} else {
			tvHome.setText(null);
			imgHome.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same as setHome, but for the address stored under "company".
	 */
	public void setCompany() {
		String companyData = collectRms.loadData("company");
		if (!TextUtils.isEmpty(companyData)) {
			TrafficInfo trafficInfo = new Gson().fromJson(companyData,
					TrafficInfo.class);
			tvCompany.setText(trafficInfo.getName());
			imgCompany.setVisibility(View.VISIBLE);
		} else {
			tvCompany.setText(null);
			imgCompany.setVisibility(View.INVISIBLE);
		}
	}

}
