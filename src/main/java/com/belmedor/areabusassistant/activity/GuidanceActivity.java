/*
 * Shows a four-page swipe guide on first launch or after an app update, and otherwise hands
 * straight over to LoadingActivity. onCreate compares the values stored under "firstTime" and
 * "version" with the installed versionName. When the guide runs, only the last page gets the
 * consent checkbox and the start button. Ticking the box and pressing start opens a permission
 * dialog whose button calls getPersimmions, which either asks for runtime permissions or, below
 * API 23, records the launch itself. onRequestPermissionsResult stores the same two values and
 * opens LoadingActivity, so later launches of that version skip the guide.
 */
package com.belmedor.areabusassistant.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedor.areabusassistant.base.ActivityStackControlUtil;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.base.BaseDialog;
import com.belmedor.areabusassistant.luoyang.R;

import java.util.ArrayList;
import java.util.List;

public class GuidanceActivity extends BaseActivity {

    private final int SDK_PERMISSION_REQUEST = 127;
    private String permissionInfo;
    boolean isAgree =false;
    /**
     * Value read from the "version" key at startup; it is compared with versionName to tell
     * whether the guide was already finished on the installed version.
     */
    private String version;
    /**
     * Value read from the "firstTime" key; the permission step stores "true" there, and a null or
     * empty value means the guide has not been finished.
     */
    private String firstTime;
    /**
     * Installed package versionName; it stays null if the package lookup fails, and it is the
     * value stored under "version" when the guide ends.
     */
    private String versionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guidance);
        versionName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version = crm.loadData("version");
        firstTime = crm.loadData("firstTime");
        // The guide is skipped only when both stored values are non-empty and the stored version
        // equals the installed one. Example: after an update the stored version differs from
        // versionName, so the pages are built again. If versionName is null, equals returns false
        // and the guide is always shown.
        if (!TextUtils.isEmpty(firstTime) && !TextUtils.isEmpty(version) && version.equals(versionName)) {
            openActivity(LoadingActivity.class);
            // finish takes the guide off the back stack, so Back from the next screen does not
            // return here.
            finish();
        } else {
            initViews();
        }

    }

    @TargetApi(23)
    private void getPersimmions(){
            // Runtime permissions exist from API 23 on; below that they are granted at install, so
            // this branch records the launch and opens the loading screen directly, the same way
            // onRequestPermissionsResult does.
            if(Build.VERSION.SDK_INT>=23) {
                    // Collects only the permissions that are not yet granted, so the system dialog
                    // does not ask again for any permission already held.
                    ArrayList<String> permissionsList = new ArrayList<>();
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(Manifest.permission.READ_PHONE_STATE);
                    }
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (checkSelfPermission(Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(Manifest.permission.WRITE_SETTINGS);
                    }
                    if (checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(Manifest.permission.VIBRATE);
                    }
                    // A request is sent only when something is missing; the system returns the
                    // answer through onRequestPermissionsResult, which moves on to
                    // LoadingActivity.
                    if (permissionsList.size() > 0) {
                        String[] strings = new String[permissionsList.size()];
                        for (int i = 0; i < permissionsList.size(); i++) {
                            strings[i] = permissionsList.get(i);
                        }
                        requestPermissions(strings, 100);
                    }
            }else{
                crm.saveData("firstTime", "true");
                crm.saveData("version", versionName);
                openActivity(LoadingActivity.class);
                finish();
            }
    }

    /**
     * Returns true without adding the permission when it is already granted or when the system
     * says a rationale should be shown; otherwise it adds the permission to the list and returns
     * false.
     */
    @TargetApi(23)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)){
                return true;
            }else{
                permissionsList.add(permission);
                return false;
            }

        }else{
            return true;
        }
    }

    /**
     * Runs after the system permission dialog closes. It reads neither requestCode nor the grant
     * results, so the launch is recorded and LoadingActivity opened whether each permission was
     * granted or denied.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Writing both keys here is what makes onCreate skip the guide next time for the same
        // versionName.
        crm.saveData("firstTime", "true");
        crm.saveData("version", versionName);
        openActivity(LoadingActivity.class);
        finish();
    }

    /**
     * Builds the pages in display order and hands them to the pager; the adapter keeps this list,
     * so the page at position n is the view added n-th.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        List<View> pageViews = new ArrayList<View>();
        // Inflated with no parent because the adapter attaches each page to the pager itself in
        // instantiateItem.
        View View1 = inflater.inflate(R.layout.guidance_one, null);
        View View2 = inflater.inflate(R.layout.guidance_two, null);
        View View3 = inflater.inflate(R.layout.guidance_three, null);
        View View4 = inflater.inflate(R.layout.guidance_four, null);
        pageViews.add(View1);
        pageViews.add(View2);
        pageViews.add(View3);
        pageViews.add(View4);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pageViews);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * Serves a fixed list of pages that are already inflated. A page is attached to the pager when
     * it is instantiated and detached when it is destroyed, and the view itself is the key object
     * the pager tracks.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private List<View> views;
        public ViewPagerAdapter(List<View> views) {
            this.views = views;
        }
        /**
         * Detaches the page at this position; the view stays in the list, so instantiateItem can
         * add it back later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }


        @Override
        public int getCount() {
            // A null list yields zero pages instead of a NullPointerException.
            if (views != null) {
                return views.size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            // Only the last page (position 3 of the four) gets the checkbox and the button wired.
            // The lookups go through the container, which already holds the page that was just
            // added.
            if (position == views.size() - 1) {
                Button mBtnGuidance = (Button) container.findViewById(R.id.btn_guidance);
                final CheckBox cb_check = (CheckBox) container.findViewById(R.id.cb_check);
                // Copies the checkbox's plain text so that link spans can be laid over character
                // ranges of it.
                SpannableStringBuilder spannableString = new SpannableStringBuilder(cb_check.getText().toString());
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#3072F6"));//字体颜色
                // Opens ClauseActivity with a title and the name of the text file to show; the
                // extras are set in an instance initializer of an anonymous Intent subclass.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        startActivity(new Intent(GuidanceActivity.this,ClauseActivity.class){
                            {
                                putExtra("title", "隐私政策");
                                putExtra("fileName", "yinsi_agreement.txt");
                            }
                        });
                    }


                    // Replaces the default link look with blue text and no underline.
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Color.parseColor("#3072F6"));//字体颜色
                        ds.setUnderlineText(false);//去掉下划线
                    }
                };
                ClickableSpan clauseSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        startActivity(new Intent(GuidanceActivity.this,ClauseActivity.class){
                            {
                                putExtra("title", "用户协议");
                                putExtra("fileName", "user_agreement.txt");
                            }
                        });
                    }
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Color.parseColor("#3072F6"));//字体颜色
                        ds.setUnderlineText(false);//去掉下划线
                    }
                };

                // The offsets are fixed to the checkbox text: characters 7 up to 13 open the first
                // document, and 14 to the end open the second. If that string changes, these
                // numbers must change too, or the links land on the wrong words; an offset past
                // the text length makes setSpan throw.
                spannableString.setSpan(clickableSpan, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(clauseSpan, 14, cb_check.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the
                // links would be colored but not tappable.
                cb_check.setMovementMethod(LinkMovementMethod.getInstance());
                cb_check.setText(spannableString);
                
                mBtnGuidance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The start button goes on only when the consent box is ticked; otherwise
                        // a toast asks the user to read and accept both documents.
                        if(cb_check.isChecked()){
                            BaseDialog dialog = BaseDialog.getDialog(GuidanceActivity.this, "权限说明",
                                    "<strong>权限获取说明</strong><br/>"+
                                            "尊敬的用户，为了更好的向您提供服务，保定行将在您同意后，进行相应权限的获取。<br/><br/>"+
                                            "<strong>存储权限 </strong><br/>"+"开启后，我们将为您推送最新的版本更新，让您享受到最优的出行服务<br/><br/>"+
                                            "<strong>设备信息权限</strong><br/>\n开启后，我们将用作bug的统计以及消息推送<br/><br/>" +
                                            "<strong>位置权限</strong><br/>基于位置信息，为您提供附近线路的查询服务，以及更加便捷的出行查询服务<br/><br/>" +
                                            "<strong>录音权限</strong><br/>将乘客语音识别为线路名、地址，为您提供更加便捷的语音查询服务<br/>",
                                    "我知道了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getPersimmions();
                                        }
                                    }
                            );
                            // The dialog cannot be closed with Back or by tapping outside it, so
                            // its button, and with it getPersimmions, is the only way forward.
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();

                        }else{
                            Toast.makeText(GuidanceActivity.this, "请阅读并同意隐私政策和用户协议!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            // The returned page view is the key object that isViewFromObject compares against.
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to restore.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Builds a consent dialog from dialog_view. It holds a message with two tappable document
     * links, a disagree action and an agree action that sets isAgree and starts the permission
     * step. The dialog is not cancelable, so one of those two actions is the way out.
     */
    private void showMsgDialog(){
        final BaseDialog materialDialog = BaseDialog.getDialog(this, "", "");
        materialDialog.setCancelable(false);
        View v = View.inflate(this, R.layout.dialog_view, null);
        TextView txtMsg = (TextView) v.findViewById(R.id.txt_msg);
        SpannableStringBuilder spannableString = new SpannableStringBuilder("请你务必审慎阅读,充分理解'用户协议'和'隐私政策'各条款,包括但不限于:\n" +
                "为了向你提供出行需求等服务,我们需要收集您的设备信息,操作日志等个人信息。\n" +
                "您可阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击'同意'开始接受我们的服务。");

        // Each link range gets a blue color span and a clickable span over the same characters: 80
        // up to 86, and 87 up to 93, of the fixed message. Editing the message text shifts these
        // positions.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_blue)), 80, 86, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(GuidanceActivity.this, ClauseActivity.class) {
                    {
                        putExtra("title", "用户协议");
                        putExtra("fileName", "user_agreement.txt");
                    }
                });

            }
            // Only the underline is removed here; the color comes from the separate
            // ForegroundColorSpan.
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 80, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_blue)), 87, 93, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(GuidanceActivity.this, ClauseActivity.class) {
                    {
                        putExtra("title", "隐私政策");
                        putExtra("fileName", "yinsi_agreement.txt");
                    }
                });
            }
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 87, 93, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
        txtMsg.setText(spannableString);

        v.findViewById(R.id.txt_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing hands off to ActivityStackControlUtil's AppExit instead of going on to
                // the permission step.
                ActivityStackControlUtil.getActivityStackControlUtil().AppExit(GuidanceActivity.this);
            }
        });
        v.findViewById(R.id.txt_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAgree = true;
                materialDialog.dismiss();
                getPersimmions();
            }
        });
        materialDialog.setContentView(v);
        materialDialog.show();
    }
}
