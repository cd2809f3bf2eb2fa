/*
 * Resets a forgotten password in two server calls: one requests an SMS code for a phone number,
 * and the other posts the phone, the new password and that code. A successful send records the
 * phone in codeSentTo and starts MyCount, which shows the remaining seconds on the verify button.
 * While that label differs from the idle text, further send taps are ignored. Editing the phone
 * field, or the countdown running out, cancels or ends the wait and clears codeSentTo, so a reset
 * is refused until a new code is sent. The screen closes only when the reset reply's state is
 * "true".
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

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPswActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private EditText loginUserPhone; // 手机号
	private EditText user_psw; // 密码
	private EditText user_psw_verify; // 密码
	private EditText et_verificationcode; // 验证码

	private Button regist_btn; // 提交按钮
	private Button btn_verify; // 申请验证码

	private Dialog dialog;

	/**
	 * Phone number the last code was sent to; an empty value means no code is outstanding, and
	 * registUser then refuses to submit.
	 */
	private String codeSentTo = "";

	/**
	 * Created on the first successful send and reused for later ones; it is cancelled on phone
	 * edits and in onDestroy.
	 */
	private MyCount mc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_findpsw);
		initView();
	}

	/**
	 * 初始化界面控件资源
	 */
	public void initView() {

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
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Any change to the phone number voids the earlier code: the timer stops and the
			// button returns to its idle label, so a new code can be requested.
			@Override
			public void afterTextChanged(Editable s) {
				if (mc != null) {
					mc.cancel();
				}
				codeSentTo = "";
				btn_verify.setText("验证");
			}
		});

	}

	public void initEvent() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_verify:
			// The button label doubles as the countdown state; while it shows seconds the tap
			// returns early, so no second send happens during the wait.
			if (!btn_verify.getText().toString().equals("验证")) {
				return;
			}
			if (TextUtils.isEmpty(loginUserPhone.getText().toString())) {
				showShortToast("请输入手机号");
			} else {
				if (StringUtils.isMobileNO(loginUserPhone.getText().toString())) {
					try {
						sendVerificationcode();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					showShortToast("请输入正确格式的手机号");
				}
			}
			break;
		case R.id.regist_btn:
			registUser();
			break;
		default:
			break;
		}
	}

	/**
	 * Resend wait timer; onFinish clears codeSentTo, so a code that is not submitted before the
	 * countdown ends can no longer be used.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			codeSentTo = "";
			btn_verify.setText("验证");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division turns milliseconds into whole seconds, so 45800 ms shows as 45.
			btn_verify.setText((millisUntilFinished / 1000) + "");
		}
	}

	/**
	 * 重置用户密码
	 */
	private void registUser() {
		// The checks below run in order and stop at the first failure, each with its own toast.
		String phone = loginUserPhone.getText().toString().trim();
		String verifyCode = et_verificationcode.getText().toString().trim();
		String psw = user_psw.getText().toString().trim();
		String pswConfirm = user_psw_verify.getText().toString().trim();
		// pswText is read the same way as psw, so the value sent is the one that was compared with
		// the confirmation.
		String pswText = user_psw.getText().toString().trim();

		if (TextUtils.isEmpty(phone)) {
			showShortToast("手机号不能为空!");
			return;
		} else if (!StringUtils.isMobileNO(phone)) {
			showShortToast("手机号格式错误!");
			return;
		} else if (TextUtils.isEmpty(verifyCode)) {
			showShortToast("验证码不能为空!");
			return;
		} else if (TextUtils.isEmpty(codeSentTo)) {
			// Reached when no code is outstanding for the current phone; the code value itself is
			// checked only by the server.
			showShortToast("验证码错误!");
			return;
		} else if (TextUtils.isEmpty(psw)) {
			showShortToast("新密码不能为空!");
			return;
		} else if (TextUtils.isEmpty(pswConfirm)) {
			showShortToast("密码确认不能为空!");
			return;
		} else if (!psw.equals(pswConfirm)) {
			showShortToast("两次密码输入不一致!");
			return;
		}

		AjaxParams params = new AjaxParams();
		params.put("telphone", phone);
		params.put("password", pswText);
		params.put("yzm", verifyCode);

		HttpUtils.getSington(context).post(ServerURL.url_resetpsw, params,
				new HttpUtils.ResultCallBack() {
					@Override
					public void onSuccess(Object obj) {
						// dialog is created in onStart, so dismissing it here relies on onStart
						// having run first for this request.
						dialog.dismiss();
						try {
							JSONObject object = new JSONObject(obj.toString());
							String state = object.getString("state");
							// The server message is shown whatever the state, and only "true"
							// closes the screen; a missing key makes getString throw, which shows
							// the generic failure toast.
							showShortToast(object.getString("message"));
							if (state.equals("true")) {
								finish();
							}
						} catch (JSONException e) {
							showShortToast("修改失败");
							e.printStackTrace();
						}

					}

					@Override
					public void onStart() {
						dialog = ProgressDialog.show(context, "",
								"加载中,请稍后...");
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						dialog.dismiss();
						showShortToast(getString(R.string.net_error));
					}
				});
	}

	/**
	 * 发送验证码
	 * 
	 * @throws UnsupportedEncodingException
	 */
	private void sendVerificationcode() throws UnsupportedEncodingException {
		final String phone = loginUserPhone.getText().toString().trim();
		AjaxParams params = new AjaxParams();
		params.put("telphone", phone);
		HttpUtils.getSington(context).post(ServerURL.url_findpswSms, params,
				new HttpUtils.ResultCallBack() {
					@Override
					public void onSuccess(Object obj) {
						try {
							JSONObject object = new JSONObject(obj.toString());
							// optString yields an empty string for a missing key, so a reply
							// without state counts as a failed send rather than an exception.
							String state = object.optString("state");
							String message = object.optString("message");
							showShortToast(message);
							if (state.equals("true")) {
								// 验证码只发到手机，由服务器核对；这里记下发往的手机号
								codeSentTo = phone;
								if (mc == null) {
									// 100000 ms at 1000 ms steps makes the label count down from
									// about 99 seconds.
									mc = new MyCount(100000, 1000);
								}
								mc.start();
							} else {
								codeSentTo = "";
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showShortToast("发送失败");
						}
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						showShortToast(getString(R.string.net_error));
					}
				});
	}

	private String getRandomSix() {
		Random r = new Random();
		String item = "";
		for (int i = 0; i < 6; i++) {
			item = item + r.nextInt(10);
		}
		return item;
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
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops onTick from updating the button after the activity is destroyed.
		if (mc != null) {
			mc.cancel();
		}
	}

}
