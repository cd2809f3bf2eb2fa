/*
 * Shows and edits the logged-in user's profile. onCreate binds the views, then getUserInfo posts
 * the stored user id and fills name, ID card, phone and sex from the reply, which Gson parses into
 * User. The submit button runs updateUser, which checks the fields and posts them back with the
 * same id, closing the screen when the server answers state "true". The shared dialog field is
 * opened in each request's onStart and closed in its onSuccess or onFailure.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.info.User;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.StringUtils;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户个人信息
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	private EditText loginRealName, cardNo;
	private Context context;
	private Dialog dialog;
	private TextView loginUserPhone;
	private Button regist_btn;
	/**
	 * Request code 0x101 (257), which onActivityResult matches before showing an alert.
	 */
	private final int requestCode_findpsw = 0x101;
	private RadioGroup radiogroup;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.activity_userinfo);

		initView();
		// Runs after initView because its success callback writes into the views that initView
		// looks up.
		getUserInfo();
	}

	public void initView() {
		radiogroup = (RadioGroup) findViewById(R.id.radiogroup);

		loginRealName = (EditText) findViewById(R.id.user_realname);
		cardNo = (EditText) findViewById(R.id.user_cardNo);
		loginUserPhone = (TextView) findViewById(R.id.user_phone);
		regist_btn = (Button) findViewById(R.id.regist_btn);
		regist_btn.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.regist_btn:
			updateUser();
			break;
		}
	}

	/**
	 * 修改用户
	 */
	private void updateUser() {

		String displayName = loginRealName.getText().toString().trim();
		String idCard = cardNo.getText().toString().trim();
		// Phone is read from the TextView that getUserInfo fills, and it is validated like the
		// other fields.
		String phone = loginUserPhone.getText().toString().trim();

		// Checks stop at the first failure, in this order: name, ID card presence and format, then
		// phone presence and format.
		if (TextUtils.isEmpty(displayName)) {
			showShortToast("姓名不能为空!");
			return;
		}

		if (TextUtils.isEmpty(idCard)) {
			showShortToast("身份证号不能为空!");
			return;
		}

		if (!StringUtils.isIDCard(idCard)) {
			showShortToast("身份证号格式错误!");
			return;
		}

		if (TextUtils.isEmpty(phone)) {
			showShortToast("手机号不能为空!");
			return;
		}

		if (!StringUtils.isMobileNO(phone)) {
			showShortToast("手机号格式错误!");
			return;
		}

		AjaxParams params = new AjaxParams();
		params.put("id", crm.loadData("uid"));
		params.put("realName", displayName);
		params.put("telphone", phone);
		params.put("cardNo", idCard);
		// Sex mirrors the load in getUserInfo: a checked radio1 sends "1", anything else sends
		// "0".
		params.put("sex", ((RadioButton) findViewById(R.id.radio1)).isChecked() ? "1" : "0");
		HttpUtils.getSington(context).post(ServerURL.url_updateUser, params,
				new HttpUtils.ResultCallBack() {

					public void onSuccess(Object result) {
						// As in getUserInfo, this closes the progress dialog that onStart opened,
						// before the reply is parsed.
						dialog.dismiss();
						try {
							JSONObject object = new JSONObject(
									result.toString());
							String state = object.getString("state");
							String message = object.getString("message");
							showShortToast(message);
							if (state.equals("true")) {
								finish();
							}
						} catch (JSONException e) {
							showShortToast("修改失败");
							e.printStackTrace();
						}
					}

					public void onStart() {
						dialog = ProgressDialog.show(UserInfoActivity.this, "",
								"加载中...");

					}

					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.dismiss();
						showShortToast(getString(R.string.net_error));
					}
				});
	}

	private void getUserInfo() {

		AjaxParams params = new AjaxParams();
		params.put("id", crm.loadData("uid"));
		HttpUtils.getSington(context).post(ServerURL.url_getUserByUserInfo,
				params, new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object result) {
						dialog.dismiss();
						try {
							// Any exception while parsing or reading the User, not only a JSON
							// error, ends in the "获取失败" toast and leaves the fields as they were.
							User user = new Gson().fromJson(result.toString(),
									User.class);
							
							loginRealName.setText(user.realName);
							cardNo.setText(user.cardNo);
							loginUserPhone.setText(user.telphone);
							// A stored sex of 1 selects radio1; any other value, for example 0,
							// selects radio2.
							radiogroup.check(user.sex == 1 ? R.id.radio1 : R.id.radio2);
						} catch (Exception e) {
							showShortToast("获取失败");
							e.printStackTrace();
						}
					}

					public void onStart() {
						dialog = ProgressDialog.show(UserInfoActivity.this, "",
								"加载中...");
					}

					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.dismiss();
						showShortToast(context.getResources().getString(
								R.string.net_error));
					}
				});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Shows an alert only for a successful result that carries a "title" extra; the "msg"
		// extra is passed along and may be absent.
		if (requestCode == requestCode_findpsw && resultCode == RESULT_OK
				&& data != null && data.hasExtra("title")) {
			showAlertDialog(data.getStringExtra("title"),
					data.getStringExtra("msg"));
		}
	}

	public void initEvent() {
		
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
