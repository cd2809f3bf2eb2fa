/*
 * Shows the details of one team-custom bus order. onCreate reads the carTypeId and id extras,
 * binds the views, then sends two independent asynchronous posts: one fetches image paths for the
 * car type into a sliding image strip, and the other fetches the order by id and fills the
 * TextViews. Both callbacks write into views bound by initView, so initView must run before either
 * request is sent. Only the back button has a listener, and it closes the screen.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedor.areabusassistant.AppContext;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.AbSlidingPlayView;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 团队定制服务--我的团队定制订单
* */
public class GroupOrdersDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds this activity. It is used to get the HttpUtils instance, to build the slider's
     * ImageViews, and to reach the image loader on AppContext.
     */
    private Context context;
    private Button btn_back;
    private TextView tv_startDate, tv_endDate, tv_comName, tv_linkMan, tv_linkTel, tv_otherNeed, tv_busname, tv_brand, tv_status, tv_buspc, tv_acceptance;
    /**
     * carTypeId selects which images to load and id selects which order to load. Both come from
     * intent extras and are null if the caller omits them.
     */
    private String carTypeId, id;
    private AbSlidingPlayView mSlidingPlayView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        Intent intent = getIntent();
        carTypeId = intent.getStringExtra("carTypeId");
        id = intent.getStringExtra("id");
        // The layout must be set before initView, because findViewById only finds views in the
        // content view that is already set.
        setContentView(R.layout.activity_groupordersdetail);
        initView();
        initSlidingPlayView();
        initEvent();
        // The order request runs last because its callback writes into the TextViews bound above.
        getGrouporderOrderInfo();
    }

    public void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        tv_startDate = (TextView) findViewById(R.id.tv_startDate);
        tv_endDate = (TextView) findViewById(R.id.tv_endDate);
        tv_comName = (TextView) findViewById(R.id.tv_comName);
        tv_linkMan = (TextView) findViewById(R.id.tv_linkMan);
        tv_linkTel = (TextView) findViewById(R.id.tv_linkTel);
        tv_busname = (TextView) findViewById(R.id.tv_busname);
        tv_brand = (TextView) findViewById(R.id.tv_brand);
        tv_buspc = (TextView) findViewById(R.id.tv_buspc);
        tv_otherNeed = (TextView) findViewById(R.id.tv_otherNeed);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_acceptance = (TextView) findViewById(R.id.tv_acceptance);

    }

    public void initEvent() {
        btn_back.setOnClickListener(this);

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
        HttpUtils httpUtils = HttpUtils.getSington(context);
        // carTypeId goes in the query string rather than as a post parameter, so the params
        // argument is null.
        httpUtils.post(ServerURL.url_getImgPathById + "?id=" + carTypeId, null, new HttpUtils.ResultCallBack() {

            @Override
            public void onSuccess(Object t) {
                try {
                    JSONArray array = new JSONArray(t.toString());
                    // An empty array adds nothing to the layout and never starts the slider, so
                    // the image area stays empty.
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // Each array entry is treated as a path on the fixed image host, and
                            // the URL is built by prefixing that host to it.
                            String url = "http://cloud.example:15510" + array.optString(i);
                            ImageView iv = new ImageView(context, null);
                            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                            ((AppContext) context.getApplicationContext()).imageLoader.displayImage(url, iv);
                            mSlidingPlayView.addView(iv);
                        }

                        mSlidingPlayView.startPlay();
                        // The strip is about half as tall as the screen is wide. For example, a
                        // width of 1080 px gives 1080 / 2 - 10 = 530 px.
                        int windowsWidth = getWindowManager().getDefaultDisplay().getWidth();
                        // 添加轮滑组件
                        slidingPlayViewLayout.addView(mSlidingPlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, windowsWidth / 2 - 10));

                    }

                } catch (JSONException e) {
                    // A response that is not a JSON array fails in the JSONArray constructor,
                    // before any image is added, so the strip stays empty.
                    e.printStackTrace();
                }
            }

            // Image failures are ignored silently, unlike the order request, which shows a
            // network-error toast.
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

            case R.id.btn_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Posts the order id and maps the returned JSON object field by field onto the detail
     * TextViews.
     */
    protected void getGrouporderOrderInfo() {
        AjaxParams params = new AjaxParams();
        params.put("id", id);
        HttpUtils httpUtils =HttpUtils.getSington(context);
        httpUtils.post(ServerURL.url_getGrouporderOrderInfo, params, new HttpUtils.ResultCallBack() {

            @Override
          public void onSuccess(Object t) {
                System.out.println("查询结果" + t.toString());
                try {
                    JSONObject obj = new JSONObject(t.toString());
                    // optString returns an empty string for a missing key, so an absent field
                    // shows as blank instead of throwing.
                    tv_startDate.setText(obj.optString("startDate"));
                    tv_endDate.setText(obj.optString("endDate"));
                    tv_busname.setText(obj.optString("busName"));
                    tv_brand.setText(obj.optString("brand"));
                    tv_buspc.setText(obj.optString("busPc"));
                    tv_comName.setText(obj.optString("comName"));
                    tv_linkMan.setText(obj.optString("linkMan"));
                    tv_linkTel.setText(obj.optString("linkTel"));
                    tv_otherNeed.setText(obj.optString("otherNeed"));
                    tv_otherNeed.setText(obj.optString("otherNeed"));
                    // optInt yields 0 when status is missing or not numeric, so such an order
                    // shows as 未受理. A value outside 0 to 2 leaves tv_status with its layout text.
                    switch (obj.optInt("status")) {
                        case 0:
                            tv_status.setText("未受理");
                            // The acceptance block is hidden only in this case. For the other
                            // statuses its visibility is left as the layout sets it.
                            findViewById(R.id.accept_layout).setVisibility(View.GONE);
                            break;
                        case 1:
                            tv_status.setText("已经受理");
                            break;
                        case 2:
                            tv_status.setText("拒绝受理");
                            break;
                        default:
                            break;
                    }
                    // The acceptance text is set for every status, even when its block has just
                    // been hidden.
                    tv_acceptance.setText(obj.optString("acceptance"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo,
                                  String strMsg) {
                showShortToast(getResources().getString(R.string.net_error));
            }

            @Override
            public void onStart() {
            }

        });
    }
}
