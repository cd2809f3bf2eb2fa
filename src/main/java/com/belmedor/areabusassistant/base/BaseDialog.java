/*
 * A title-less dialog window with its own title, message and two buttons taken from dialog_base.
 * The getDialog factories fill these in, and a null button text hides that button, so passing only
 * a title and message gives a dialog with no buttons. A visible button calls its listener with
 * this dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. Without a listener the click only dismisses;
 * with one, closing is up to the listener.
 */
package com.belmedor.areabusassistant.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belmedor.areabusassistant.luoyang.R;

/**
 * 提示对话框：标题、HTML 正文和一到两个按钮，按钮监听收到的是对话框本身
 */
public class BaseDialog extends Dialog {

	private TextView titleView;
	private TextView messageView;

	public BaseDialog(Context context) {
		super(context);
		// requestWindowFeature must come before setContentView, or the platform throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_base);
		titleView = (TextView) findViewById(R.id.dialog_title);
		messageView = (TextView) findViewById(R.id.dialog_message);
	}

	public static BaseDialog getDialog(Context context, String title, String message) {
		return getDialog(context, title, message, null, null, null, null);
	}

	public static BaseDialog getDialog(Context context, String title, String message,
			String btn1Text, DialogInterface.OnClickListener btn1Listener) {
		return getDialog(context, title, message, btn1Text, btn1Listener, null, null);
	}

	public static BaseDialog getDialog(Context context, String title, String message,
			String btn1Text, DialogInterface.OnClickListener btn1Listener,
			String btn2Text, DialogInterface.OnClickListener btn2Listener) {
		BaseDialog dialog = new BaseDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton((Button) dialog.findViewById(R.id.dialog_btn1), btn1Text, btn1Listener,
				DialogInterface.BUTTON_POSITIVE);
		dialog.setButton((Button) dialog.findViewById(R.id.dialog_btn2), btn2Text, btn2Listener,
				DialogInterface.BUTTON_NEGATIVE);
		return dialog;
	}

	private void setButton(Button button, String text, final DialogInterface.OnClickListener listener,
			final int which) {
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(BaseDialog.this, which);
				} else {
					dismiss();
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		// A null or empty title hides the title view instead of leaving a blank row.
		titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setMessage(String message) {
		// The message is parsed as HTML, so markup such as <b> shows as formatting; null shows an
		// empty message.
		messageView.setText(message == null ? "" : Html.fromHtml(message));
	}
}
