/*
 * Registers a new account in two stages: first a verification code is requested for the entered
 * phone number, then the full form is submitted with that code. codeSentTo records the number a
 * code was sent to. It is cleared when the phone text changes, when the countdown ends or when
 * sending fails, and registUser refuses to submit while it is empty. The MyCount timer drives the
 * verify button label, and onClick sends a code only while the label reads "验证", so the label also
 * blocks repeat requests. The server checks the code itself.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.StringUtils;

import java.util.Random;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private EditText loginUserName, cardNo, loginUserPhone, user_psw, user_psw_verify;
	private Button regist_btn;
	private Button btn_verify;
	private Dialog dialog;

	private Context context;

	private EditText et_verificationcode;

	/**
	 * Empty means no code is outstanding for the current phone text; it is set only in the
	 * send-success callback.
	 */
	private String codeSentTo = "";

	/**
	 * Created on the first successful send and reused afterwards; it is cancelled when the number
	 * changes and in onDestroy.
	 */
	private MyCount mc;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.activity_regist);

		initView();
	}

	public void initView() {

		loginUserName = (EditText) findViewById(R.id.user_name);
		cardNo = (EditText) findViewById(R.id.user_cardNo);
		loginUserPhone = (EditText) findViewById(R.id.user_phone);
		user_psw = (EditText) findViewById(R.id.user_psw);
		user_psw_verify = (EditText) findViewById(R.id.user_psw_verify);
		et_verificationcode = (EditText) findViewById(R.id.et_verificationcode);
		regist_btn = (Button) findViewById(R.id.regist_btn);
		regist_btn.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		btn_verify = (Button) findViewById(R.id.btn_verify);
		btn_verify.setOnClickListener(this);

		loginUserPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the phone number invalidates an earlier code. The countdown stops,
				// codeSentTo is cleared and the button is re-enabled, so a code can be requested
				// for the new number.
				if (mc != null)
					mc.cancel();
				codeSentTo = "";
				btn_verify.setText("验证");
			}
		});
	}

	/**
	 * 用户注册
	 */
	private void registUser() {

		String userName = loginUserName.getText().toString().trim();
		String idCard = cardNo.getText().toString().trim();
		String phone = loginUserPhone.getText().toString().trim();
		String verify = et_verificationcode.getText().toString().trim();
		String psw = user_psw.getText().toString().trim();
		String verifyPsw = user_psw_verify.getText().toString().trim();
		String psw_to_send = user_psw.getText().toString().trim();

		// Validation stops at the first failing rule with one toast. Phone and code come first,
		// then name, ID card and the two passwords.
		if (TextUtils.isEmpty(phone)) {
			showShortToast("手机号不能为空!");
			return;
		}
		if (!StringUtils.isMobileNO(phone)) {
			showShortToast("手机号格式错误!");
			return;
		}

		if (TextUtils.isEmpty(verify)) {
			showShortToast("验证码不能为空!");
			return;
		}

		// Rejects a code typed before any successful send, after the number was edited, or once
		// the 100-second countdown has ended, even when the code box is filled.
		if (TextUtils.isEmpty(codeSentTo)) {
			showShortToast("验证码错误!");
			return;
		}

		if (TextUtils.isEmpty(userName)) {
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

		if (TextUtils.isEmpty(psw)) {
			showShortToast("密码不能为空!");
			return;
		}

		if (TextUtils.isEmpty(verifyPsw)) {
			showShortToast("密码确认不能为空!");
			return;
		}

		if (!psw.equals(verifyPsw)) {
			showShortToast("密码输入不一致!");
			return;
		}

		AjaxParams params = new AjaxParams();
		params.put("telphone", phone);
		params.put("realName", userName);
		params.put("cardNo", idCard);
		params.put("passWord", psw_to_send);
		// Sex is sent as "1" when radio1 is checked and "0" otherwise.
		params.put("sex", ((RadioButton) findViewById(R.id.radio1)).isChecked() ? "1" : "0");
		params.put("yzm", verify);
		HttpUtils.getSington(context).post(ServerURL.url_regist, params,
				new HttpUtils.ResultCallBack() {

					public void onSuccess(Object result) {
						// dialog is created in onStart, so this relies on onStart running before
						// the result callbacks.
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
							showShortToast("注册失败");
							e.printStackTrace();
						}
					}

					public void onStart() {
						dialog = ProgressDialog.show(RegistActivity.this, "",
								"加载中,请稍后...");

					}

					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.dismiss();
						showShortToast(getString(R.string.net_error));
					}
				});
	}

	/** 验证码 */
	private void sendVerificationcode() {
		final String phone = loginUserPhone.getText().toString().trim();
		AjaxParams params = new AjaxParams();
		params.put("telphone", phone);
		HttpUtils.getSington(context).post(ServerURL.url_chinaSms, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object result) {
						try {
							JSONObject object = new JSONObject(result.toString());
							// optString yields "" for a missing key, so a reply without state
							// falls into the failure branch instead of throwing.
							String state = object.optString("state");
							String message = object.optString("message");
							showShortToast(message);
							if (state.equals("true")) {
								// 验证码只发到手机，由服务器核对；这里记下发往的手机号
								codeSentTo = phone;

								if (mc == null)
									mc = new MyCount(100000, 1000);
								mc.start();
							} else {
								codeSentTo = "";
								showShortToast("发送失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showShortToast("发送失败");
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						showShortToast(getString(R.string.net_error));
					}

					@Override
					public void onStart() {
					}
				});
	}

	private String getRandomSix() {
		Random random = new Random();
		String result = "";
		for (int i = 0; i < 6; i++) {
			result += random.nextInt(10);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_verify:
			// While a countdown runs the label shows seconds instead of "验证". This early return
			// ignores presses until onFinish or a phone edit restores the label.
			if (!btn_verify.getText().toString().equals("验证"))
				return;
			if (TextUtils.isEmpty(loginUserPhone.getText().toString())) {
				showShortToast("请输入手机号");
				return;
			}
			if (StringUtils.isMobileNO(loginUserPhone.getText().toString())) {
				sendVerificationcode();
			} else {
				showShortToast("请输入正确格式的手机号");
			}
			break;
		case R.id.regist_btn:
			registUser();
			break;
		}
	}

	public void initEvent() {

	}

	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the countdown expires the sent code is treated as stale and sending is allowed
			// again.
			codeSentTo = "";
			btn_verify.setText("验证");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, truncated; with 42600 ms remaining the button reads "42".
			btn_verify.setText(millisUntilFinished / 1000 + "");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so that no tick or finish callback touches the button after the activity
		// is destroyed.
		if (mc != null)
			mc.cancel();
	}

}
