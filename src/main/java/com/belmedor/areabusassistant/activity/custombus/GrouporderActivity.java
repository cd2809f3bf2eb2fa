/*
 * Collects and submits a team-custom bus order for one car type. The car type id arrives as the
 * "id" extra, and busname, brand and buspc arrive as extras shown read-only. The id drives the
 * image slider request and is sent with the order. At start a user lookup pre-fills the contact
 * name and phone. Dates are chosen in a picker dialog that clears a pick that breaks the date
 * rules. Submit checks the required fields and the phone format before posting, and closes the
 * screen when the server reports success.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.User;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.StringUtils;
import com.belmedor.areabusassistant.view.AbSlidingPlayView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 团队定制订单提交
public class GrouporderActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_back, btn_submit;
    private TextView tv_startDate, tv_endDate, tv_busname, tv_brand, tv_buspc;
    private Context context;
    private EditText ed_comName, ed_linkMan, ed_linkTel, ed_otherNeed;
    /**
     * carTypeId is read from the "id" extra here, while the detail screen reads it from
     * "carTypeId".
     */
    private String carTypeId,busname,brand,buspc;
    /**
     * One pattern both writes the picked dates and is the pattern compare_date parses with, so the
     * text in the date fields round-trips through the comparison.
     */
    private SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd");
    private AbSlidingPlayView mSlidingPlayView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        Intent intent = getIntent();
        carTypeId = intent.getStringExtra("id");
        busname=intent.getStringExtra("busname");
        brand=intent.getStringExtra("brand");
        buspc=intent.getStringExtra("buspc");
        setContentView(R.layout.activity_group);
        initView();
        // The slider request builds its URL from carTypeId, so the extras must be read first.
        initSlidingPlayView();
        initEvent();
        // getUserInfo writes into the contact EditTexts, so it must run after initView.
        getUserInfo();
    }

    public void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        tv_startDate = (TextView) findViewById(R.id.tv_startDate);
        tv_endDate = (TextView) findViewById(R.id.tv_endDate);
        ed_comName = (EditText) findViewById(R.id.ed_comName);
        ed_linkMan = (EditText) findViewById(R.id.ed_linkMan);
        ed_linkTel = (EditText) findViewById(R.id.ed_linkTel);
        tv_busname = (TextView) findViewById(R.id.tv_busname);
        tv_brand = (TextView) findViewById(R.id.tv_brand);
        ed_otherNeed = (EditText) findViewById(R.id.ed_otherNeed);
        tv_buspc=(TextView) findViewById(R.id.tv_buspc);

        // The descriptive extras are copied into the views once. A missing extra is null, and
        // TextView shows null as empty text.
        tv_busname.setText(busname);
        tv_brand.setText(brand);
        tv_buspc.setText(buspc);

    }

    public void initEvent() {
        btn_back.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        // The two date TextViews are filled only through showDateDialog, never by typing.
        tv_endDate.setOnClickListener(this);
        tv_startDate.setOnClickListener(this);

    }

    /**
     * 多图滚动广告栏
     */
    private void initSlidingPlayView() {
        // 图片容器
        LinearLayout slidingPlayViewLayout = (LinearLayout) findViewById(R.id.slidingPlayViewLayout);
        // 实例化组件
        mSlidingPlayView = new AbSlidingPlayView(context);
        // 图片地址
        HttpUtils httpUtils =  HttpUtils.getSington(context);
        httpUtils.post(ServerURL.url_getImgPathById + "?id=" + carTypeId, null, new HttpUtils.ResultCallBack() {

            @Override
            public void onSuccess(Object t) {
                try {
                    JSONArray array = new JSONArray(t.toString());
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            String url = "http://cloud.example:15510" + array.optString(i);
                            ImageView iv = new ImageView(context, null);
                            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                            ((AppContext) context.getApplicationContext()).imageLoader.displayImage(url, iv);
                            mSlidingPlayView.addView(iv);
                        }

                        mSlidingPlayView.startPlay();
                        int windowsWidth = getWindowManager().getDefaultDisplay().getWidth();
                        // 添加轮滑组件
                        slidingPlayViewLayout.addView(mSlidingPlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, windowsWidth / 2 - 10));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo,
                                  String strMsg) {
            }

            @Override
            public void onStart() {
            }

        });

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_startDate:
                showDateDialog(tv_startDate);
                break;
            case R.id.tv_endDate:
                showDateDialog(tv_endDate);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_submit:
                addGrouporder();
                break;
            default:
                break;
        }
    }

    /**
     * Inflates a DatePicker into an AlertDialog. On OK it writes the chosen date into tv, then
     * re-checks the start and end fields against each other and clears tv if a rule fails.
     */
    private void showDateDialog(final TextView tv) {
        View bookingDialog = View.inflate(
                getApplicationContext(),
                R.layout.date_time_picker, null);

        final DatePicker datePicker = (DatePicker) bookingDialog
                .findViewById(R.id.new_act_date_picker);
        // Blocking descendant focus keeps the picker's inner text fields from taking focus, so the
        // date is changed through the spinners.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(bookingDialog);
        builder.setTitle("日期选择");
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar calendar = Calendar.getInstance();
                        // DatePicker.getMonth is zero-based, like Calendar's month argument, so it
                        // passes through unchanged: picker month 0 formats as "01". The time of
                        // day is left as now but is dropped by the date-only format.
                        calendar.set(datePicker.getYear(),
                                datePicker.getMonth(), datePicker.getDayOfMonth());

                        String str=formate.format(calendar.getTime());
                        tv.setText(str);
                        // 开始日期早于今天时清空所选日期
                        if(!TextUtils.isEmpty(tv_startDate.getText().toString())){
                            // compare_date(today, start) returns -1 only when today is later than
                            // the start date. A start date of today gives 0 and is accepted.
                            if(compare_date(formate.format(new Date()),tv_startDate.getText().toString())==-1){
                                showShortToast("开始日期不能超过当前日期");
                                tv.setText(null);
                            }
                        }
                        // 结束日期早于开始日期时清空所选日期
                        if(!TextUtils.isEmpty(tv_startDate.getText().toString())&&!TextUtils.isEmpty(tv_endDate.getText().toString())){
                            // This check runs after the first one. If the first check already
                            // cleared a picked start date, the start field is empty and this check
                            // is skipped.
                            if(compare_date(tv_startDate.getText().toString(),tv_endDate.getText().toString())==-1){
                                showShortToast("结束日期不能超过开始日期");
                                tv.setText(null);
                            }
                        }


                    }
                });
        builder.show();

    }

    /**
     * Returns 1 when date1 is before date2, -1 when it is after, and 0 when they are equal. For
     * example, date1 one day before date2 gives 1, the opposite sign of compareTo. Because a parse
     * failure also returns 0, unparsable input never triggers the callers' -1 checks.
     */
    public static int compare_date(String date1, String date2) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt1 = df.parse(date1);
            Date dt2 = df.parse(date2);
            if (dt1.getTime() < dt2.getTime()) {
                System.out.println("dt1 在dt2前");
                return 1;
            } else if (dt1.getTime() > dt2.getTime()) {
                System.out.println("dt1在dt2后");
                return -1;
            } else {
                return 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    protected void addGrouporder() {
        // Every field except otherNeed is required, so otherNeed may be sent as an empty string.
        if(TextUtils.isEmpty(tv_startDate.getText().toString())||TextUtils.isEmpty(tv_endDate.getText().toString())
                ||TextUtils.isEmpty(ed_comName.getText().toString())||TextUtils.isEmpty(ed_linkMan.getText().toString())
                ||TextUtils.isEmpty(ed_linkTel.getText().toString())){
            showShortToast("选项不可为空");
            return;
        }
        // The phone format is checked only after the empty checks, so an empty phone gets the
        // 选项不可为空 message instead.
        if (!StringUtils.isPhoneNO(ed_linkTel.getText().toString())) {
            showShortToast("请输入正确的联系方式!");
            return;
        }
        AjaxParams params = new AjaxParams();
        params.put("carTypeId", carTypeId);
        // userName is taken from crm's stored "username" rather than from any field on this
        // screen.
        params.put("userName", crm.loadData("username"));
        params.put("comName",ed_comName.getText().toString());
        params.put("linkMan", ed_linkMan.getText().toString());
        params.put("linkTel", ed_linkTel.getText().toString());
        params.put("startDate", tv_startDate.getText().toString());
        params.put("endDate", tv_endDate.getText().toString());
        params.put("otherNeed", ed_otherNeed.getText().toString());

        HttpUtils httpUtils= HttpUtils.getSington(context);
        httpUtils.post(ServerURL.url_addGrouporder, params,new HttpUtils.ResultCallBack() {
            // progressDialog is assigned only in onStart, so the dismiss calls in onSuccess and
            // onFailure depend on onStart having run first.
            private ProgressDialog progressDialog;

            @Override
            public void onSuccess(Object t) {
                System.out.println("查询结果" + t.toString());
                progressDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(t.toString());
                    // getString throws JSONException if state or message is missing, which ends in
                    // the 提交失败 toast. It also coerces a JSON boolean to text, so both true and
                    // "true" match the check below.
                    String state = object.getString("state");
                    // The server message is shown before the state check, so both acceptance and
                    // rejection display the server's text.
                    showShortToast(object.getString("message"));
                    if (state.equals("true")) {
                        // For any other state the screen stays open, so the user can correct the
                        // form and submit again.
                        finish();
                    }
                } catch (JSONException e) {
                    showShortToast("提交失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo,
                                  String strMsg) {
                progressDialog.dismiss();
                showShortToast(getResources().getString(R.string.net_error));
            }

            @Override
            public void onStart() {
                progressDialog = showProgressDialog(null, "加载中,请稍后", null);
            }

        });

    }

    /**
     * Posts crm's stored "uid" as id, maps the response onto User with Gson, and copies realName
     * and telphone into the contact fields.
     */
    private void getUserInfo() {
        AjaxParams params = new AjaxParams();
        params.put("id", crm.loadData("uid"));
        HttpUtils httpUtils= HttpUtils.getSington(context);
        httpUtils.post(ServerURL.url_getUserByUserInfo, params, new HttpUtils.ResultCallBack() {

            @Override
            public void onSuccess(Object t) {
                try {
                    Gson gson = new Gson();
                    User user = gson.fromJson(t.toString(), User.class);

                    // This overwrites whatever the user has already typed if the response arrives
                    // after editing has started.
                    ed_linkMan.setText(user.realName);
                    ed_linkTel.setText(user.telphone);

                } catch (Exception e) {
                    // Broad catch: a malformed body or a null User from an empty response is only
                    // logged, and the contact fields are left unchanged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo,
                                  String strMsg) {

                // A failed lookup only shows a toast, and the contact fields stay editable for
                // manual entry.
                showShortToast(context.getResources().getString(R.string.net_error));

            }

            @Override
            public void onStart() {


            }

        });
    }
}
