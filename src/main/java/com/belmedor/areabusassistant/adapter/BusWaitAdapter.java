/*
 * Drives a ListView showing one row per station of a bus line in one direction: station number and
 * name, a connecting segment colored by road condition, detour labels, icons for buses at or near
 * each station, and an action bar on the selected station. The owning BusWaitActivity pushes data
 * through the setters (bus states, detour ranges, road condition, speaking flag), and each setter
 * calls notifyDataSetChanged so getView redraws every row from the shared fields. The selected
 * station is kept as a 1-based number that both getView and the activity callbacks use. Favorite
 * and get-on alarm states are read from and written to the FinalDb database, keyed by line name
 * and station name plus end station or direction.
 */
package com.belmedor.areabusassistant.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedor.areabusassistant.activity.AlarmInsertActivity;
import com.belmedor.areabusassistant.activity.BusDetailActivity;
import com.belmedor.areabusassistant.activity.BusWaitActivity;
import com.belmedor.areabusassistant.activity.StationDetailActivity;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.base.BaseDialog;
import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.info.AlarmGetonInfo;
import com.belmedor.areabusassistant.info.BusState;
import com.belmedor.areabusassistant.info.BusWaitInfo;
import com.belmedor.areabusassistant.info.LineStationInfo;
import com.belmedor.areabusassistant.info.RaoXing;
import com.belmedor.areabusassistant.info.SpecialLineInfo;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.service.AlarmGeton;
import com.belmedor.areabusassistant.util.ViewUtil;
import com.belmedor.areabusassistant.view.FocusedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BusWaitAdapter extends BaseAdapter {
    /**
     * The owning activity: rows call back into it to select a station, refresh the waiting message
     * and speak, and it is the context for starting activities and opening the database.
     */
    private BusWaitActivity context;
    private ArrayList<LineStationInfo> stationlist;
    /**
     * 1-based station number of the selected row, compared with position + 1 in getView; it is
     * unboxed there, so it must hold a value before the first bind.
     */
    private Integer selectPosition;
    /**
     * Each BusState's labelNo is a 1-based station number; getView matches it against position +
     * 1.
     */
    private List<BusState> busStateList = new ArrayList<BusState>();
    /**
     * Owned by the adapter: setRaoxingList copies into it instead of keeping the caller's list.
     */
    private List<RaoXing> raoxingzhandianList = new ArrayList<RaoXing>();
    private LayoutInflater inflater;
    private String lineName = "";
    private int isUpDown;
    private String lineNo;
    private boolean speaking = false;

    /**
     * Maps a 0-based row position to the color of the segment drawn below that station;
     * setRoadCondition overwrites entries and getView reads them by position.
     */
    private HashMap<Integer, Integer> lineColors = new HashMap<Integer, Integer>();
    /**
     * Holds only the last JSON object handled by setRoadCondition's loop.
     */
    private JSONObject roadCondition;

    public BusWaitAdapter(String linename, String lineNo, int isUpDown, ArrayList<LineStationInfo> stationlist, Integer selectPosition, BusWaitActivity context) {
        this.lineName = linename;
        this.lineNo = lineNo;
        this.isUpDown = isUpDown;
        this.context = context;
        this.selectPosition = selectPosition;
        // The list is stored first; the color loop then gives every initial position the theme
        // color so lineColors.get(position) has an entry for each row.
        setList(stationlist);
        final int size = stationlist.size();
        //全线默认主题色
        for (int i = 0; i < size; i++) {
            lineColors.put(i, BaseActivity.getAppColor(R.color.theme_color));
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list is replaced by an empty one so getCount and getView never meet null; a non-null
     * list is kept by reference, not copied.
     */
    public void setList(ArrayList<LineStationInfo> stationlist) {
        if (stationlist != null) {
            this.stationlist = stationlist;
        } else {
            this.stationlist = new ArrayList<LineStationInfo>();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stationlist.size();
    }

    @Override
    public Object getItem(int position) {
        return stationlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled, so every bind resets text, colors, visibility and listeners. The order
     * matters: plain name first, then detour labels and gray color, then the selected-row theme
     * color, then the bus icons.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_buswaitresult, null);
            holder = new ViewHolder();
            holder.stationName = (FocusedTextView) convertView.findViewById(R.id.station_name);
            holder.stationNo = (TextView) convertView.findViewById(R.id.station_no);
            holder.shixian = (ImageView) convertView.findViewById(R.id.shixian);
            holder.laba = (ImageView) convertView.findViewById(R.id.laba);
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linnerlayout);
            holder.linearlayout2 = convertView.findViewById(R.id.linearlayout2);
            holder.linner_onstation = (LinearLayout) convertView.findViewById(R.id.linner_onstation);
            holder.tv_geton = (TextView) convertView.findViewById(R.id.tv_geton);
            holder.tv_getoff = (TextView) convertView.findViewById(R.id.tv_getoff);
            holder.tv_collect = (TextView) convertView.findViewById(R.id.tv_collect);
            holder.tv_line = (TextView) convertView.findViewById(R.id.tv_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.shixian.setBackgroundColor(lineColors.get(position));
        //只需要隐藏末尾
        holder.shixian.setVisibility(stationlist.size() == position + 1 ? View.INVISIBLE : View.VISIBLE);
        holder.stationName.setText(stationlist.get(position).getStationName());
        holder.stationNo.setText((position + 1) + "");
        holder.stationNo.setBackgroundResource(stationlist.get(position).getStationNoBg());
        holder.stationName.setTextColor(Color.BLACK);
        // Selecting a station stores it 1-based, redraws so the action bar moves to this row, then
        // lets the activity refresh its waiting message and send the chosen station.
        holder.stationName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                context.setStationNum(position + 1);
                selectPosition = position + 1;
                notifyDataSetChanged();
                context.updateBuswaitingMsg();
                context.sendLineStation();

            }
        });

        // A detour covers stations start_label_no to end_label_no inclusive, both 1-based: a range
        // 3..5 matches positions 2, 3 and 4. An empty type or "A" marks a full detour, "B" or "C"
        // a partial one; any other type keeps the plain name but still grays it. If several ranges
        // cover a row, the last one in the list sets the label and dialog.
        for (final RaoXing raoXing : raoxingzhandianList) {
            if ((position + 1) >= raoXing.getStart_label_no()
                    && (position + 1) <= raoXing.getEnd_label_no()) {
                String offBusType = raoXing.getOff_bus_type();
                if (TextUtils.isEmpty(offBusType) || "A".equals(offBusType)) {
                    holder.stationName.setText(stationlist.get(position).getStationName() + " (全线绕行)");
                } else if ("B".equals(offBusType) || "C".equals(offBusType)) {
                    holder.stationName.setText(stationlist.get(position).getStationName() + " (部分绕行)");
                }
                holder.stationName.setTextColor(BaseActivity.getAppColor(R.color.dark_gray));
                // On a detoured station the name click shows the detour text in a dialog instead
                // of selecting the station.
                holder.stationName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BaseDialog.getDialog(context, "提示",
                                raoXing.getOff_line_string(), "关闭",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }

                                }).show();
                    }
                });
            }

        }

        // Only the selected row shows the action bar and speaker; its theme color is set after the
        // detour gray and so overrides it, while the detour click listener stays. One listener
        // serves all four buttons and dispatches on view id.
        if (selectPosition == (position + 1)) {
            LineStationInfo stationInfo = stationlist.get(position);
            setTvgetonState(holder.tv_geton, stationInfo);
            setTvCollectState(holder.tv_collect, stationInfo);
            holder.stationName.setTextColor(BaseActivity.getAppColor(R.color.theme_color));
            MyclickListener myclickListener = new MyclickListener(holder.tv_geton, holder.tv_collect, stationInfo);
            holder.tv_geton.setOnClickListener(myclickListener);
            holder.tv_getoff.setOnClickListener(myclickListener);
            holder.tv_collect.setOnClickListener(myclickListener);
            holder.tv_line.setOnClickListener(myclickListener);
            holder.linearlayout2.setVisibility(View.VISIBLE);
            holder.laba.setVisibility(View.VISIBLE);
            // The icon follows the flag set through setSpeakingType.
            holder.laba.setImageResource(speaking ? R.drawable.laba_light : R.drawable.icon_laba);
            holder.laba.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    context.speakMessage();
                }
            });
        } else {
            holder.linearlayout2.setVisibility(View.GONE);
            holder.laba.setVisibility(View.GONE);
        }
        // Both containers are emptied before adding, since a recycled row may still hold bus icons
        // of another station.
        holder.linner_onstation.removeAllViews();
        holder.linearLayout.removeAllViews();
        if (busStateList != null && busStateList.size() > 0) {
            for (final BusState bs : busStateList) {
                if ((bs.labelNo - 1) == position) {
                    View view = null;
                    // Icon precedence: a detouring bus (away 2) first, then a bus in the station
                    // (onStation 1); otherwise special lines, looked up by name with and without
                    // the 路 character, show a crowding icon and plain lines a generic one.
                    if (bs.away == 2) {// 绕行
                        view = ViewUtil.getView("", context,
                                R.drawable.bus_raoxing);
                    } else if (bs.onStation == 1) {// 进站
                        view = ViewUtil.getView("", context,
                                R.drawable.bus_jinzhan);
                    } else {
                        if (SpecialLineInfo.specialLine.contains(this.lineName.replace("路", ""))
                                || SpecialLineInfo.specialLine.contains(this.lineName)) {//特殊线路
                            // fullRate above 5 gives the comfortable icon, 3 to 5 the normal one,
                            // 1 to 2 the full one; 0 is shown as "5" with the normal icon. For
                            // example fullRate 4 shows "4" with bus_zhengchang.
                            if (bs.fullRate > 5) {// 舒适
                                view = ViewUtil.getView(bs.fullRate + "", context,
                                        R.drawable.bus_shushi);
                            } else if (bs.fullRate <= 5 && bs.fullRate > 2) {
                                // 正常
                                view = ViewUtil.getView(bs.fullRate + "", context,
                                        R.drawable.bus_zhengchang);
                            } else if (bs.fullRate <= 2 && bs.fullRate > 0) {
                                // 爆满
                                view = ViewUtil.getView(bs.fullRate + "", context,
                                        R.drawable.bus_baoman);
                            } else if (0 == bs.fullRate) {
                                view = ViewUtil.getView("5", context,
                                        R.drawable.bus_zhengchang);
                            }
                        } else { //普通线路
                            view = ViewUtil.getView("", context,
                                    R.drawable.bus_nor);
                        }
                    }

                    // Opens the bus detail screen with the line name, a direction text built as
                    // "first station＞last station", the bus number and every station name in
                    // order.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context,
                                    BusDetailActivity.class);
                            ArrayList<String> stations = new ArrayList<String>();
                            for (int i = 0; i < stationlist.size(); i++) {
                                stations.add(stationlist.get(i).getStationName());
                            }
                            intent.putExtra("lineName", lineName);
                            intent.putExtra("orientation", String.format("%s＞%s",
                                    stationlist.get(0).getStationName(),
                                    stationlist.get(stationlist.size() - 1)
                                            .getStationName()));
                            intent.putExtra("busNum", bs.busNo + "");
                            intent.putStringArrayListExtra("stations", stations);
                            context.startActivity(intent);
                        }
                    });
                    // The container is chosen by onStation alone, so a detouring bus with
                    // onStation 1 shows the detour icon in the in-station container.
                    if (bs.onStation == 1){
                        holder.linner_onstation.addView(view);
                    }else {
                        holder.linearLayout.addView(view);
                    }
                }

            }
        }
        return convertView;
    }

    /**
     * 添加状态
     */
    public void setBusStateList(List<BusState> stateList) {
        // Kept by reference; a null list is accepted because getView checks for null and empty
        // before drawing buses.
        this.busStateList = stateList;
        notifyDataSetChanged();
    }

    /**
     * The Boolean is unboxed into the field; the redraw swaps the speaker icon on the selected
     * row.
     */
    public void setSpeakingType(Boolean speaking) {
        this.speaking = speaking;
        notifyDataSetChanged();
    }

    /**
     * Caches the views found once per inflated row so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView stationNo;
        FocusedTextView stationName;
        ImageView shixian;
        LinearLayout linearLayout;
        View linearlayout2;
        LinearLayout linner_onstation;
        ImageView laba;
        TextView tv_geton;
        TextView tv_getoff;
        TextView tv_collect;
        TextView tv_line;
    }

    /**
     * Holds the selected station and its get-on and favorite views, so a toggle can change their
     * icons in place without redrawing the list.
     */
    class MyclickListener implements View.OnClickListener {
        private TextView tv_geton;
        LineStationInfo stationInfo;
        private TextView tv_collect;

        public MyclickListener(TextView tv_geton, TextView tv_collect, LineStationInfo stationInfo) {
            this.tv_geton = tv_geton;
            this.tv_collect = tv_collect;
            this.stationInfo = stationInfo;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_geton:
                    alarmAddOrRemove(tv_geton, stationInfo);
                    break;
                case R.id.tv_getoff:
                    // Opens the alarm insert screen through an anonymous Intent subclass whose
                    // initializer adds the extras: alarmflag 1 and the whole station list, which
                    // goes in as a Serializable ArrayList.
                    context.startActivity(new Intent(context, AlarmInsertActivity.class) {
                        {
                            putExtra("alarmflag", 1);
                            putExtra("stations", stationlist);
                        }
                    });
                    break;
                case R.id.tv_collect:
                    alarmCollectAddOrRemove(tv_collect, stationInfo);
                    break;
                // Opens the station detail screen for the selected station by id and name.
                case R.id.tv_line:
                    Intent intent = new Intent(context, StationDetailActivity.class);
                    intent.putExtra("stationid", stationInfo.getStationId());
                    intent.putExtra("stationname", stationInfo.getStationName());
                    context.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    public void setRaoxingList(List<RaoXing> raoxingList) {
        // Clearing first makes each call replace the earlier detour ranges instead of adding to
        // them.
        raoxingzhandianList.clear();
        for (final RaoXing raoXing : raoxingList) {
            raoxingzhandianList.add(raoXing);
        }
        notifyDataSetChanged();
    }

    /**
     * 设置实时路况信息
     *
     * @param condition
     */
    public void setRoadCondition(JSONArray condition) {
        // Each object names a station by label_no, used as a 0-based key into lineColors, and a
        // speed type. Only label_no below the array length is applied: with 10 objects, label_no 9
        // is recolored and label_no 10 skipped. Speed 1 gives red, 2 orange, 3 the theme color;
        // other values leave the color as it was. Colors persist across calls until overwritten.
        int count = condition.length();
        for (int i = 0; i < count; i++) {
            this.roadCondition = condition.optJSONObject(i);
            int label_no = roadCondition.optInt("label_no");
            if (label_no < count) {
                // A speed that is not an integer string, including a missing one read as "", makes
                // Integer.valueOf throw NumberFormatException.
                final Integer speed_type = Integer.valueOf(roadCondition.optString("speed"));
                //1.拥堵 2.缓行 3.畅通
                switch (speed_type) {
                    case 1:
                        //设置拥堵颜色
                        lineColors.put(label_no, BaseActivity.getAppColor(R.color.red));
                        break;
                    case 2:
                        //设置缓行颜色
                        lineColors.put(label_no, BaseActivity.getAppColor(R.color.orange));
                        break;
                    case 3:
                        //设置畅通颜色
                        lineColors.put(label_no, BaseActivity.getAppColor(R.color.theme_color));
                        break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the detour ranges so the next redraw shows plain names and the normal click on every
     * station.
     */
    public void clearRaoxingList() {
        raoxingzhandianList.clear();
        notifyDataSetChanged();
    }

    //底部按钮
    public void alarmCollectAddOrRemove(TextView alarmCollect, LineStationInfo stationInfo) {
        String lineNo = this.lineNo;
        String lineName = this.lineName;
        BusWaitInfo busWaitInfo = new BusWaitInfo();
        busWaitInfo.setStationName(stationInfo.getStationName());
        busWaitInfo.setStationNo(stationInfo.getStationId());
        busWaitInfo.setEndStationName(stationlist.get(stationlist.size() - 1).getStationName());
        // The station is taken from stationlist itself, so indexOf finds it and + 1 gives its
        // 1-based number.
        busWaitInfo.setStationNum(stationlist.indexOf(stationInfo) + 1);
        busWaitInfo.setLineNo(lineNo);
        busWaitInfo.setLinename(lineName);
        busWaitInfo.setIsUpDown(isUpDown);
        if (collectSaved(stationInfo)) {
            AppDBUtil.getAppDBUtil(context).getFinalDb().deleteByWhere(BusWaitInfo.class,
                    "linename ='" + escapeSql(busWaitInfo.getLinename()) + "' and stationName='" + escapeSql(busWaitInfo.getStationName()) + "' and endStationName='" + escapeSql(busWaitInfo.getEndStationName()) + "'");
            Drawable top = BaseActivity.getAppDrawable(context, R.drawable.bsw_b_collect_uncheck);
            top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
            alarmCollect.setCompoundDrawables(null, top, null, null);
        } else {
            FinalDb.create(context).save(busWaitInfo);
            Drawable top = BaseActivity.getAppDrawable(context, R.drawable.bsw_b_collect_checked);
            top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
            alarmCollect.setCompoundDrawables(null, top, null, null);
        }

    }

    //设置上车提醒
    public void alarmAddOrRemove(TextView alarmGeton, LineStationInfo stationInfo) {
        AlarmGetonInfo alarmGetonInfo = new AlarmGetonInfo();
        alarmGetonInfo.setStationName(stationInfo.getStationName()); //名称
        alarmGetonInfo.setStationCount(1);
        alarmGetonInfo.setIsUpDown(isUpDown);
        alarmGetonInfo.setLineNo(lineNo);
        alarmGetonInfo.setLineName(lineName);
        alarmGetonInfo.setStationNum(stationlist.indexOf(stationInfo) + 1);
        alarmGetonInfo.setOrientationInfo(stationlist.get(stationlist.size() - 1).getStationName());
        alarmGetonInfo.setStartTime("00:00");
        alarmGetonInfo.setEndTime("23:59");
        alarmGetonInfo.setAlarmSwitch(true);
        boolean isOn = isSavedGetOn(alarmGetonInfo.getLineName(), stationInfo, isUpDown);
        if (isOn) {
            AlarmGeton.getAlarmManager(context).removeAlarm(alarmGetonInfo.getStationName(), alarmGetonInfo.getLineName(), alarmGetonInfo.getIsUpDown());
            Drawable top = BaseActivity.getAppDrawable(context, R.drawable.bsw_b_geton_uncheck);
            top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
            alarmGeton.setCompoundDrawables(null, top, null, null);
        } else {
            AlarmGeton.getAlarmManager(context).addNewAlarm(alarmGetonInfo);
            Drawable top = BaseActivity.getAppDrawable(context, R.drawable.bsw_b_geton_checked);
            top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
            alarmGeton.setCompoundDrawables(null, top, null, null);
        }
    }

    //获取上次设置状态
    public void setTvgetonState(TextView alarmGeton, LineStationInfo stationInfo) {
        String linename = lineName;
        boolean saved = isSavedGetOn(linename, stationInfo, isUpDown);
        int drawableID = saved ? R.drawable.bsw_b_geton_checked : R.drawable.bsw_b_geton_uncheck;
        Drawable top = BaseActivity.getAppDrawable(context, drawableID);
        top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
        alarmGeton.setCompoundDrawables(null, top, null, null);
    }

    /**
     * Reads the saved favorite state without changing it and shows the matching icon, the
     * counterpart of setTvgetonState.
     */
    public void setTvCollectState(TextView alarmCollect, LineStationInfo stationInfo) {
        boolean saved = collectSaved(stationInfo);
        int drawableID = saved ? R.drawable.bsw_b_collect_checked : R.drawable.bsw_b_collect_uncheck;
        Drawable top = BaseActivity.getAppDrawable(context, drawableID);
        top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
        alarmCollect.setCompoundDrawables(null, top, null, null);
    }

    /**
     * Uses the same three conditions as the delete in alarmCollectAddOrRemove, so the check and
     * the delete address the same rows.
     */
    private boolean collectSaved(LineStationInfo stationInfo) {
        String linename = lineName; //路线信息
        String endStation = stationlist.get(stationlist.size() - 1).getStationName(); // 结束站点
        String stationName = stationInfo.getStationName();
        List<BusWaitInfo> list = AppDBUtil.getAppDBUtil(context).getFinalDb().findAllByWhere(BusWaitInfo.class, "linename ='" + escapeSql(linename) + "' and stationName='" + escapeSql(stationName) + "' and endStationName='" + escapeSql(endStation) + "'");
        return list.size() > 0;
    }

    /**
     * The direction goes into the clause as an unquoted number; a null result list counts as not
     * saved.
     */
    private boolean isSavedGetOn(String linename, LineStationInfo stationInfo, int direction) {
        FinalDb finalDb = AppDBUtil.getAppDBUtil(context).getFinalDb();
        String stationName = stationInfo.getStationName();
        List<AlarmGetonInfo> list = finalDb.findAllByWhere(AlarmGetonInfo.class, "lineName ='" + escapeSql(linename) + "' and stationName='" + escapeSql(stationName) + "' and isUpDown=" + direction);
        return list != null && list.size() > 0;
    }

    //转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
