/*
 * Hosts the main screen: three bottom tabs, each backed by a fragment, and a menu button that
 * opens a list dialog of named actions. Every fragment is added hidden to one container, and
 * selectTab shows one and hides the rest. Tabs and fragments are kept in two parallel lists by
 * index, and so are menu names and actions, so addTab and addMenu must always append in pairs. Two
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, pass search-history
 * and transfer-point updates on to the fragments. The update check sends the installed version
 * code to the server and, if the server has a newer one, starts UpdateService with the download
 * URL.
 */
package com.belmedor.areabusassistant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.belmedor.areabusassistant.activity.custombus.CustomBusSearchActivity;
import com.belmedor.areabusassistant.activity.custombus.GroupOrdersActivity;
import com.belmedor.areabusassistant.activity.custombus.LoginActivity;
import com.belmedor.areabusassistant.activity.custombus.ModifyPassWordActivity;
import com.belmedor.areabusassistant.activity.custombus.UserInfoActivity;
import com.belmedor.areabusassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.base.BaseDialog;
import com.belmedor.areabusassistant.dialog.SimpleListDialog;
import com.belmedor.areabusassistant.fragment.CustomBusFragment;
import com.belmedor.areabusassistant.fragment.SearchFragment;
import com.belmedor.areabusassistant.fragment.TransferFragment;
import com.belmedor.areabusassistant.info.PoiInfo;
import com.belmedor.areabusassistant.info.TrafficInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.service.UpdateService;
import com.belmedor.areabusassistant.util.Constants;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.LocationUtil;
import com.belmedor.areabusassistant.util.ServerURL;
import com.supermap.android.maps.Util;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：底部的查询、换乘、定制公交三个页签，右上角菜单打开其他功能
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Runs parallel to fragments: the tab view at index i selects the fragment at index i.
	 */
	private final List<View> tabs = new ArrayList<View>();
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Runs parallel to menuActions: a position in the menu dialog indexes both lists.
	 */
	private final List<String> menuNames = new ArrayList<String>();
	private final List<Runnable> menuActions = new ArrayList<Runnable>();
	private TransferFragment transferFragment;
	private SearchFragment searchFragment;

	/** 搜索记录有新增时刷新查询页的历史 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			searchFragment.upDate();
		}
	};

	/** 常用地址改动后刷新换乘页的家和公司；起终点选定后交给换乘页 */
	private final BroadcastReceiver transferReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A common-address broadcast carries commonaddress 0 for home and any other value for
			// company. The only other registered action is the start/end choice, where startorend
			// 0 means start and anything else means end.
			if (Constants.setCommonAddressBroadcast.equals(intent.getAction())) {
				if (intent.getIntExtra("commonaddress", 0) == 0) {
					transferFragment.setHome();
				} else {
					transferFragment.setCompany();
				}
			} else {
				TrafficInfo info = (TrafficInfo) intent.getSerializableExtra("trafficInfo");
				if (intent.getIntExtra("startorend", 0) == 0) {
					transferFragment.setStart(info);
				} else {
					transferFragment.setEnd(info);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The personal-info, password and orders entries check the stored uid when tapped, and
		// open the login screen instead when it is empty.
		addMenu("个人信息", new Runnable() {
			public void run() {
				openActivity(TextUtils.isEmpty(crm.loadData("uid")) ? LoginActivity.class : UserInfoActivity.class);
			}
		});
		addMenu("修改密码", new Runnable() {
			public void run() {
				openActivity(TextUtils.isEmpty(crm.loadData("uid")) ? LoginActivity.class : ModifyPassWordActivity.class);
			}
		});
		searchFragment = SearchFragment.newInstance("查询");
		addTab(R.id.tab_search, searchFragment);
		// updateReceiver calls into searchFragment, so it is registered only after that field has
		// been set.
		registerReceiver(updateReceiver, new IntentFilter(Constants.updateBroadcast));
		transferFragment = TransferFragment.newInstance("换乘");
		addTab(R.id.tab_transfer, transferFragment);
		addTab(R.id.tab_custombus, CustomBusFragment.newInstance("定制公交"));
		IntentFilter filter = new IntentFilter(Constants.setCommonAddressBroadcast);
		filter.addAction(TransferChooseActivity.chooseBroadcast);
		// One receiver takes both the common-address action and TransferChooseActivity's choice
		// broadcast. transferFragment is already set at this point.
		registerReceiver(transferReceiver, filter);
		View menu = findViewById(R.id.btn_menu);
		menu.setOnClickListener(this);
		addMenu("设置", new Runnable() {
			public void run() {
				openActivity(SettingActivity.class);
			}
		});
		addMenu("检查更新", new Runnable() {
			public void run() {
				checkUpdate();
			}
		});
		addMenu("定制线路查询", new Runnable() {
			public void run() {
				openActivity(CustomBusSearchActivity.class);
			}
		});
		addMenu("我的包车订单", new Runnable() {
			public void run() {
				openActivity(TextUtils.isEmpty(crm.loadData("uid")) ? LoginActivity.class : GroupOrdersActivity.class);
			}
		});
		addMenu("上车提醒", new Runnable() {
			public void run() {
				openActivity(AlarmGetonActivity.class);
			}
		});
		addMenu("下车提醒", new Runnable() {
			public void run() {
				openActivity(AlarmGetoffActivity.class);
			}
		});
		addMenu("周边站点", new Runnable() {
			public void run() {
				// 以当前位置为中心查询周边站点
				PoiInfo poiInfo = new PoiInfo();
				poiInfo.name = "我的位置";
				// Turns the current GCJ-02 longitude and latitude into Mercator coordinates for
				// the map screen.
				poiInfo.point2d = Util.lonLat2Mercator(LocationUtil.geoPointGCJ02.x, LocationUtil.geoPointGCJ02.y);
				Intent intent = new Intent(MainActivity.this, AroundStationMapActivity.class);
				intent.putExtra("poinfo", poiInfo);
				intent.putExtra("tag", AroundStationMapActivity.STATIONAROUND);
				startActivity(intent);
			}
		});
		addMenu("周边搜索", new Runnable() {
			public void run() {
				// 可选的类别：Constants.map 中名称不为空的项
				final List<String> names = new ArrayList<String>();
				for (String key : Constants.map.keySet()) {
					if (!TextUtils.isEmpty(key)) {
						names.add(key);
					}
				}
				SimpleListDialog dialog = new SimpleListDialog(MainActivity.this);
				dialog.setTitle("周边搜索");
				dialog.setAdapter(new SimpleListDialogAdapter(MainActivity.this, names));
				dialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
					@Override
					public void onItemClick(int position) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", PoiMapSearchActivity.TYPE_MAPSEARCH);
						bundle.putString("searchtext", names.get(position));
						openActivity(PoiMapSearchActivity.class, bundle);
					}
				});
				dialog.show();
			}
		});
		// The menu button is hidden when no actions were added. Selecting tab 0 leaves only the
		// first fragment shown at start.
		menu.setVisibility(menuNames.isEmpty() ? View.GONE : View.VISIBLE);
		if (!tabs.isEmpty()) {
			selectTab(0);
		}
	}

	@Override
	protected void onDestroy() {
		// These calls balance the two registerReceiver calls in onCreate.
		unregisterReceiver(transferReceiver);
		unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	/** 显示一个页签，其页面由它的 Fragment 提供 */
	private void addTab(int tabId, Fragment fragment) {
		View tab = findViewById(tabId);
		tab.setVisibility(View.VISIBLE);
		tab.setOnClickListener(this);
		tabs.add(tab);
		fragments.add(fragment);
		// Each fragment starts hidden; selectTab later decides which one is shown.
		getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).hide(fragment)
				.commit();
	}

	/** 菜单中的一项 */
	private void addMenu(String name, Runnable action) {
		menuNames.add(name);
		menuActions.add(action);
	}

	/** 检查更新：把已安装的版本发给服务器，服务器的版本更新时，确认后下载安装 */
	private void checkUpdate() {
		// If the package lookup fails, the check does nothing and shows no message.
		final int installed;
		try {
			installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("versionCode", String.valueOf(installed));
		HttpUtils.getSington(this).post(ServerURL.url_update, params, new HttpUtils.ResultCallBack() {
			@Override
			public void onSuccess(Object object) {
				try {
					JSONObject json = new JSONObject(String.valueOf(object));
					// A server versionCode equal to or below the installed one means there is
					// nothing to update. For example, installed 12 and server 12 shows the
					// up-to-date toast.
					if (json.getInt("versionCode") <= installed) {
						showShortToast("已是最新版本");
						return;
					}
					// A response without versionCode, apkUrl or versionName throws JSONException
					// and ends in the failure toast.
					final String apkUrl = json.getString("apkUrl");
					BaseDialog.getDialog(MainActivity.this, "发现新版本",
							"最新版本 " + json.getString("versionName") + "，是否下载更新？", "更新",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent(MainActivity.this, UpdateService.class);
									intent.putExtra("apkUrl", apkUrl);
									startService(intent);
								}
							}, "取消", null).show();
				} catch (JSONException e) {
					showShortToast("检查更新失败");
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				showShortToast("检查更新失败");
			}

			@Override
			public void onStart() {
			}
		});
	}

	/**
	 * Marks only the tab at index as selected, shows its fragment and hides the others, all in one
	 * transaction. An index of -1 hides every fragment.
	 */
	private void selectTab(int index) {
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setSelected(i == index);
			if (i == index) {
				transaction.show(fragments.get(i));
			} else {
				transaction.hide(fragments.get(i));
			}
		}
		transaction.commit();
	}

	private void showMenu() {
		SimpleListDialog dialog = new SimpleListDialog(this);
		dialog.setTitle("更多");
		dialog.setAdapter(new SimpleListDialogAdapter(this, menuNames));
		dialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int position) {
				menuActions.get(position).run();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_menu) {
			showMenu();
		} else {
			// Any other click comes from a tab view, and its position in tabs is the tab index.
			selectTab(tabs.indexOf(v));
		}
	}
}
