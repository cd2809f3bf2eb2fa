/*
 * Shows a text file from the app's assets under a title; the title and file name come from the
 * launching Intent's title and fileName extras, and the back button closes the screen.
 */
package com.belmedor.areabusassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belmedor.areabusassistant.base.BaseActivity;
import com.belmedor.areabusassistant.luoyang.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 条款页面：显示 assets 中的隐私政策或用户协议
 */
public class ClauseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clause);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.tv_content)).setText(readAsset(getIntent().getStringExtra("fileName")));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8. Any
	 * IOException, such as a missing file, is logged and gives an empty string, so the page shows
	 * only the title. try-with-resources closes the stream.
	 */
	private String readAsset(String fileName) {
		try (InputStream in = getAssets().open(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
