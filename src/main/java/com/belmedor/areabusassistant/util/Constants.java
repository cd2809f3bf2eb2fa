/*
 * Holds app-wide static values: the dataset name used by DataUtil, broadcast action strings, the
 * screen size captured by getScreenWH, and a lookup map from category labels to symbol identifiers
 * of the form Name@Group. Every member is static, so the screen fields and the map are state
 * shared by all callers in the process. The static initializer fills the map once, when the class
 * is first loaded. screenwidth and screenhight stay 0 until getScreenWH has run.
 */
package com.belmedor.areabusassistant.util;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.belmedor.areabusassistant.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统常量
 */
public class Constants {
    public static final String CITYCODE = "";
    /** 地图上存储的要素名 */
    public static final String DATANAME="TrafficAnalystPOI:TM410300";
    /** 覆盖物 */
    public static final String COVERAGENAME = "";
    /**
     * 下载地址
     */
    public static final String DOWN_URL =   "http://cloud.example:15510/WifiMobileLbs/index/downloadApp/";
    
    /** 是否有定制的代理手机 */
    public static Boolean openCustom = true;
    
    /**
     * Full physical display height in pixels, including the areas taken by system bars; only
     * getScreenWH writes it.
     */
    public static int screenhight;
    public static int screenwidth;
    /**
     * Reads the display size three ways and prints each pair, but stores only the getRealSize
     * result; it needs an activity because the window manager supplies the Display.
     */
    public static void getScreenWH(BaseActivity activity)
    {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		// Height and width print with no separator, so 1920 and 1080 appear as 19201080.
		System.out.println("" + screenHeight + "" + screenWidth);
			DisplayMetrics mLcdSizeDM = new DisplayMetrics();	// the resolution 		
			DisplayMetrics mContentSizeDM = new DisplayMetrics(); // the app area		
			Display display = activity.getWindowManager().getDefaultDisplay();
			// getRealMetrics reports the whole panel, while getMetrics on the next line reports
			// only the area available to the app, which leaves out system decorations such as the
			// navigation bar.
			display.getRealMetrics(mLcdSizeDM);
			display.getMetrics(mContentSizeDM);
			int mLcdHeight = mLcdSizeDM.heightPixels;
			int mLcdWidth =mLcdSizeDM.widthPixels;
			int mAppHeight = mContentSizeDM.heightPixels;
			int mAppWidth = mContentSizeDM.widthPixels;
			System.out.println("" + mLcdHeight + "" + mLcdWidth);
			System.out.println("" + mAppHeight + "" + mAppWidth);
				Point mLcdSize = new Point();
				Point mAppSize = new Point();
				display.getRealSize(mLcdSize);
				display.getSize(mAppSize);
				int mLcdWidth2 = mLcdSize.x;
				int mLcdHeight2 =mLcdSize.y;
				System.out.println("" + mLcdHeight2 + "" + mLcdWidth2);
				System.out.println("" + mAppSize.y + "" + mAppSize.x);
				// Only these real-size values outlive the call; the metrics read earlier are used
				// only for printing.
				screenwidth = mLcdWidth2;
				screenhight = mLcdHeight2;
    }
    
    
    /**
	 * 公交车状态更新广播
	 */
    public static String busstateupdateBroadcast = "busstateupdate_broadcast";
    /**
	 * 定位成功更新广播
	 */
    public static String locationBroadcast = "broadcast_locationbroadcast";
    
    /**
	 * 常用地址更新广播
	 */
    public static String setCommonAddressBroadcast = "broadcast_setcommonaddress";
	
	/** 界面更新广播 */
	public static String updateBroadcast = "broadcast_update_broadcast";
	/**
	 * Looked up by category label to get a symbol identifier; it is a plain public HashMap, so any
	 * class can read or change its entries.
	 */
	public static Map<String, String> map = new HashMap<>() ;
	static
	{
		map.put("", "Food_China_pt@POI_Other");
		map.put("", "Food_Fast_pt@POI_Other");
		map.put("", "Food_West_pt@POI_Other");
		map.put("", "Bread_pt@POI_Other");
		map.put("", "Food_Bar_pt@POI_Other");
		map.put("", "Coffee_pt@POI_Other.2");
		map.put("", "");
		map.put("", "Park_A_pt@POI_Other");
		map.put("", "Square_pt@POI_Other");
		map.put("", "Stadium_A_pt@POI_Other");
		map.put("", "Museum_B_pt@POI_Other");
		map.put("", "Travel_pt@POI_Other");
		map.put("", "Garden_pt@POI_Other");
		map.put("", "");
		map.put("", "Sight_A_pt@POI_Other");
		map.put("", "Ticket_pt@POI_Other");
		map.put("", "Carstation_pt@POI_Other");
		map.put("", "TraStation_pt@POI_Other");
		map.put("", "LotteryStation_pt@POI_Other");
		map.put("", "Mobile_pt@POI_Other.1");
		map.put("", "Hospital_A_pt@POI_Other");
		map.put("", "Community_hospital_pt@POI_Other");
		map.put("", "Epidemic_pt@POI_Other");
		map.put("", "Paper_pt@POI_Other");
		map.put("", "Police_pt@POI_Other");
		map.put("", "School_pt@POI_Other.1");
		map.put("", "Hotel_A_pt@POI_Other");
		map.put("星级宾馆,公寓", "Hotel_B_pt@POI_Other");
		map.put("", "Hotel_C_pt@POI_Other");
		map.put("", "Pill_pt@POI_Other");
		map.put("", "Supermarket_pt@POI_Other");
		map.put("", "Convenience_pt@POI_Other");
		map.put("", "Retail_pt@POI_Other");
		map.put("", "Bank_pt@POI_Other.1");
		map.put("", "Baby_pt@POI_Other");
		map.put("", "Barber_pt@POI_Other");
		map.put("", "");
		map.put("", "");
	}
}
