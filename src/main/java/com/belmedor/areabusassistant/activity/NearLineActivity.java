/*
 * Lists the bus lines near the current position. init converts the stored GCJ-02 location to
 * WGS-84, and queryNearLine posts it with a length of 800. The callback moves the MultiStateView
 * through loading, content, empty and error. Tapping the error or empty view repeats the same
 * query, and tapping a line opens BusWaitActivity for it. nearLineInfoList is shared by the
 * response handler, the item click and the "more" footer.
 */
package com.belmedor.areabusassistant.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.supermap.android.maps.Point2D;
import com.belmedor.areabusassistant.adapter.NearLineAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.NearLineInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.WGSTOGCJ02;
import com.belmedor.areabusassistant.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

public class NearLineActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private NearLineAdapter busWaitNearAdapter;
	private ListView listview_result;
	Button btnBack;
	private MultiStateView mMultiStateView;
	/**
	 * Starts empty and is replaced by each parsed response; list rows index into it.
	 */
	private List<NearLineInfo> nearLineInfoList =new ArrayList<NearLineInfo>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_near_line);
		getViews();
		init();
	}

	private void init() {
		btnBack.setOnClickListener(this);
		mMultiStateView = (MultiStateView)findViewById(R.id.multiStateView);
		mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);

		listview_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				 // The adapter shows this list in order (or its first ten entries), so the row
				 // position is the list index.
				 NearLineInfo lineInfo = nearLineInfoList.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("name", lineInfo.getLineName());
				bundle.putInt("isUpDown", lineInfo.getIsUpDown());
				// Passes the line name and direction flag; stationNum is fixed at -1 here.
				bundle.putInt("stationNum",-1);
				openActivity(BusWaitActivity.class,bundle);
			}
		});
		// The current location is held in GCJ-02; gcj2wgs returns a map with "lon" and "lat" keys,
		// which become the point's x and y.
		Map<String, Double> gps = WGSTOGCJ02.gcj2wgs(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
		Point2D point = new Point2D(gps.get("lon"),gps.get("lat"));
		queryNearLine(point);
	}

	private void getViews() {
		listview_result = (ListView) findViewById(R.id.listView_result);
		btnBack=(Button) findViewById(R.id.btn_back);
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
	 * Bound to the error and empty views so that a tap re-runs the query from the current
	 * location.
	 */
	View.OnClickListener layoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Map<String, Double> gps = WGSTOGCJ02.gcj2wgs(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
			Point2D point = new Point2D(gps.get("lon"),gps.get("lat"));
			queryNearLine(point);
		}
	};

	protected void queryNearLine(Point2D geoPoint) {
		AjaxParams params = new AjaxParams();
		// All parameters are sent as strings: the longitude, the latitude and a fixed length of
		// 800.
		params.put("lng",geoPoint.x+"");
		params.put("lat",geoPoint.y+"");
		params.put("length","800");
		HttpUtils.getSington(context).post(ServerURL.url_getNearLine, params, new HttpUtils.ResultCallBack() {
			@Override
			public void onSuccess(Object t) {
				String jsonStr = t.toString();
				try {
					Gson gson=new Gson();
					// If parsing throws, the error state is shown. If Gson returns null, as it
					// does for empty input, the check below shows the empty state.
					nearLineInfoList = gson.fromJson(jsonStr, new TypeToken<List<NearLineInfo>>() {}.getType());
				} catch (Exception e) {
					e.printStackTrace();
					mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
					return;
				}
				if(nearLineInfoList !=null && nearLineInfoList.size()>=1){
					mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
					// Long results are paged. With 15 lines, the first 10 are shown plus a footer;
					// tapping the footer removes it and rebinds the list to all 15.
					if(nearLineInfoList.size()>10){
						final View footerView = View.inflate(context, R.layout.more_view, null);
						listview_result.addFooterView(footerView);
						footerView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								listview_result.removeFooterView(footerView);
								busWaitNearAdapter = new NearLineAdapter(context, nearLineInfoList);
								listview_result.setAdapter(busWaitNearAdapter);
							}
						});
						// subList is a view of the list, so the first adapter shows elements 0 to
						// 9 without a copy.
						busWaitNearAdapter = new NearLineAdapter(context, nearLineInfoList.subList(0,10));
					}else{
						busWaitNearAdapter = new NearLineAdapter(context, nearLineInfoList);
					}
					listview_result.setAdapter(busWaitNearAdapter);
				}else {
					mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
				}
			}

			@Override
			public void onFailure(Throwable t,int errorNo, String strMsg) {
				mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
			}

			@Override
			public void onStart() {
				// The loading state is shown when the request starts; a failure and a parse error
				// both end in the error state.
				mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
			}
		});
	}


	@Override
	public void onClick(View v) {
		// The back button only closes this screen.
		if(v.getId() == R.id.btn_back){
			finish();
		}
	}
}
