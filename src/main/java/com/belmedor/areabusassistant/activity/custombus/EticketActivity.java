/*
 * Shows the e-ticket image for the order number passed in as "corderNo". A background thread posts
 * a form to the ticket URL and decodes the response body into a Bitmap. The bitmap goes to a
 * main-thread Handler as message 0, or message 1 if an exception is thrown. The Handler hides the
 * progress bar, then shows the image or a failure toast. onDestroy removes pending messages and
 * nulls the handler so late results are dropped, while a scan line animates over the image the
 * whole time.
 */
package com.belmedor.areabusassistant.activity.custombus;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;
import com.belmedor.areabusassistant.util.ServerURL;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 电子票
 */
@SuppressLint("HandlerLeak")
public class EticketActivity extends BaseActivity implements View.OnClickListener {
	private Handler handler;
	private ImageView photoView;
	private String corderNo;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before loadImage starts the worker, so the worker always finds a handler unless
		// onDestroy has run.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (handler == null) {
					return;
				}
				// Hidden for both outcomes before the switch.
				progressBar.setVisibility(View.INVISIBLE);
				switch (msg.what) {
				case 0:
					if (photoView != null) {
						// A non-200 reply arrives here as a null bitmap, which clears the image.
						photoView.setImageBitmap((Bitmap) msg.obj);
					}
					break;
				case 1:
					showShortToast("获取失败");
					break;
				default:
					break;
				}
			}
		};
		// Must be read before loadImage, whose request sends it.
		corderNo = getIntent().getStringExtra("corderNo");
		setContentView(R.layout.activity_eticket);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		photoView = (ImageView) findViewById(R.id.imageLayout);
		findViewById(R.id.btn_back).setOnClickListener(this);
		loadImage();

		// 扫码动画
		ImageView mQrLineView = (ImageView) findViewById(R.id.capture_scan_line);
		// X stays fixed at 0, while Y runs from -0.5 to 0.6 of the parent's height. It reverses
		// every 2500 ms and repeats forever.
		TranslateAnimation mAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -0.5f, TranslateAnimation.RELATIVE_TO_PARENT, 0.6f);
		mAnimation.setDuration(2500);
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.REVERSE);
		mAnimation.setInterpolator(new LinearInterpolator());
		mQrLineView.setAnimation(mAnimation);
	}

	/**
	 * Blocks on the network, so it runs on the worker thread that loadImage starts.
	 */
	public Bitmap getbitmap() throws Exception {
		Bitmap bitmap = null;
		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost post = new HttpPost(ServerURL.getTicket);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("corderNo", corderNo));
		params.add(new BasicNameValuePair("code", "YOUR_TICKET_CODE"));
		// Form-encodes both fields as UTF-8.
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

		post.setEntity(entity);

		try {
			HttpResponse response = client.execute(post);
			// Any status other than 200 returns null without throwing, so the caller reports it as
			// success.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = response.getEntity();
				InputStream input = httpEntity.getContent();
				// decodeStream returns null when the body is not a decodable image.
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			}
		} finally {
			// Each call has its own client: its connections go with it, also when the request throws.
			client.getConnectionManager().shutdown();
		}
		return bitmap;
	}

	private void loadImage() {
		progressBar.setVisibility(View.VISIBLE);
		// Each call starts a new thread; results return only through the handler.
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				Bitmap bitmap = null;
				try {
					bitmap = getbitmap();
					msg.obj = bitmap;
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 1;
				}
				// onDestroy sets handler to null, so a result that finishes later is dropped here,
				// or in handleMessage when onDestroy runs after this read.
				Handler target = handler;
				if (target != null) {
					target.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops results that are already queued but not yet handled, before the field is nulled.
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}

	}

}
