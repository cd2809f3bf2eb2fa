/*
 * Lets a logged-in user change their password. initView wires the back and confirm buttons to
 * onClick, which either closes the screen or runs updatePassword. updatePassword checks the three
 * fields locally, then posts the stored user id with the old and new passwords. The shared dialog
 * field is opened by the request's onStart callback and closed by onSuccess or onFailure. The
 * screen closes only when the server answers with state "true".
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.CollectRms;
import com.belmedor.areabusassistant.util.HttpUtils;
import com.belmedor.areabusassistant.util.ServerURL;
import com.belmedor.areabusassistant.view.ClearEditText;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPassWordActivity extends BaseActivity implements
		View.OnClickListener {

	private Button btn_back;
	private Button confirm_btn;
	private Dialog dialog;

	private ClearEditText psw;
	private ClearEditText newPsw;
	private ClearEditText newPsw_again;

	private CollectRms crm;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		crm = new CollectRms(context);
		
		setContentView(R.layout.activity_modify_password);

		// initView must follow setContentView, because findViewById looks up views in the layout
		// that call sets.
		initView();
	}

	public void initView() {

		btn_back = (Button) findViewById(R.id.btn_back);
		psw = (ClearEditText) findViewById(R.id.et_password);
		newPsw = (ClearEditText) findViewById(R.id.user_newpassword);
		newPsw_again = (ClearEditText) findViewById(R.id.user_confirm_password);
		confirm_btn = (Button) findViewById(R.id.confirm_btn);

		btn_back.setOnClickListener(this);
		confirm_btn.setOnClickListener(this);
	}

	/**
	 * 修改密码
	 */
	private void updatePassword() {

		// Values are trimmed before every check and before sending. So "abc " and "abc" count as
		// the same password, and a field of only spaces is treated as empty.
		String pswString = psw.getText().toString().trim();
		String newPswString = newPsw.getText().toString().trim();
		String newPswString_again = newPsw_again.getText().toString().trim();
		// Checks run in field order and stop at the first failure, shaking that field and showing
		// one toast. The two new passwords are compared only after all three fields are non-empty.
		if (pswString == null || "".equals(pswString)) {
			psw.setShakeAnimation();
			showShortToast("密码不能为空!");
			return;
		}

		if (newPswString == null || "".equals(newPswString)) {
			newPsw.setShakeAnimation();
			showShortToast("新密码不能为空!");
			return;
		}

		if (newPswString_again == null || "".equals(newPswString_again)) {
			newPsw_again.setShakeAnimation();
			showShortToast("再次输入的新密码不能为空!");
			return;
		}

		if (!newPswString.equals(newPswString_again)) {
			newPsw_again.setShakeAnimation();
			showShortToast("两次输入的新密码不一致!");
			return;
		}

		AjaxParams params = new AjaxParams();
		// The user id comes from the value stored under "uid" in CollectRms, not from anything on
		// this screen.
		params.put("id", crm.loadData("uid"));
		params.put("password", pswString);
		params.put("newPassword", newPswString);
		HttpUtils.getSington(context).post(ServerURL.url_updatePassword,
				params, new HttpUtils.ResultCallBack() {

					public void onSuccess(Object result) {
						// Relies on onStart having created the dialog before a result arrives.
						dialog.dismiss();
						try {
							JSONObject object = new JSONObject(
									result.toString());
							// getString throws JSONException if either key is missing, which lands
							// in the catch and shows the generic failure toast. The server message
							// is shown whether or not the change succeeded.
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
						dialog = ProgressDialog.show(ModifyPassWordActivity.this, "",
								"正在提交数据...");

					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						dialog.dismiss();
						showShortToast(getString(R.string.net_error));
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
		case R.id.confirm_btn:
			updatePassword();
			break;
		}
	}

}
