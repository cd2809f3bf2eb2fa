/*
 * Signs the user in with a phone number and password. The four click targets close the screen,
 * start login, or open the register or password-recovery screens. login() checks both fields
 * locally and then posts them through HttpUtils. The callback's onStart creates the progress
 * dialog that onSuccess and onFailure later dismiss, so the dialog field depends on onStart
 * running first. When the reply's state is "true", the returned id and the typed phone are stored
 * through crm and the screen closes.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录：成功后保存用户编号 uid 与用户名（手机号）username
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText userPhone;
	private EditText userPsw;
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}

	public void initView() {
		userPhone = (EditText) findViewById(R.id.user_phone);
		userPsw = (EditText) findViewById(R.id.user_psw);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.tv_regist).setOnClickListener(this);
		findViewById(R.id.tv_findpsw).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.login_btn:
			login();
			break;
		case R.id.tv_regist:
			openActivity(RegistActivity.class);
			break;
		case R.id.tv_findpsw:
			openActivity(FindPswActivity.class);
			break;
		}
	}

	private void login() {
		// phone is final so the success callback can store it. Both inputs are trimmed, so input
		// made only of spaces counts as empty and stops here with a toast.
		final String phone = userPhone.getText().toString().trim();
		String psw = userPsw.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			showShortToast("手机号不能为空!");
			return;
		}
		if (TextUtils.isEmpty(psw)) {
			showShortToast("密码不能为空!");
			return;
		}

		AjaxParams params = new AjaxParams();
		params.put("telphone", phone);
		params.put("password", psw);
		HttpUtils.getSington(this).post(ServerURL.url_login, params,
				new HttpUtils.ResultCallBack() {

					public void onSuccess(Object result) {
						dialog.dismiss();
						try {
							// The server message is shown whether or not login succeeded. A body
							// that is not JSON, or one missing the message, state or id key, lands
							// in the catch and shows the generic failure toast.
							JSONObject object = new JSONObject(result.toString());
							showShortToast(object.getString("message"));
							if (object.getString("state").equals("true")) {
								// Only the id from the reply and the phone as typed are persisted;
								// the password is not stored.
								crm.saveData("uid", object.getString("id"));
								crm.saveData("username", phone);
								finish();
							}
						} catch (JSONException e) {
							showShortToast("登录失败");
							e.printStackTrace();
						}
					}

					public void onStart() {
						dialog = ProgressDialog.show(LoginActivity.this, "", "正在登录...");
					}

					// A network failure shows the shared network-error string, and nothing is
					// saved.
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						dialog.dismiss();
						showShortToast(getString(R.string.net_error));
					}
				});
	}
}
