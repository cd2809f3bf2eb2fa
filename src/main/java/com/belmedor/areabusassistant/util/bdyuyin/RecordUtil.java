package com.belmedor.areabusassistant.util.bdyuyin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 语音输入：按下按钮后用系统的语音识别听写，最可信的结果填入输入框
 */
public class RecordUtil {

	private static RecordUtil instance;
	private final Context context;
	private SpeechRecognizer recognizer;

	private RecordUtil(Context context) {
		this.context = context;
	}

	public static synchronized RecordUtil getInstance(Context context) {
		if (instance == null) {
			instance = new RecordUtil(context.getApplicationContext());
		}
		return instance;
	}

	/** 开始听写，结果写入 editText；听写中按钮不可用 */
	public void bindEditText(final EditText editText, final ImageButton button) {
		cancel();
		if (!SpeechRecognizer.isRecognitionAvailable(context)) {
			Toast.makeText(context, "语音识别不可用", Toast.LENGTH_SHORT).show();
			return;
		}
		recognizer = SpeechRecognizer.createSpeechRecognizer(context);
		recognizer.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onResults(Bundle results) {
				button.setEnabled(true);
				ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				if (texts != null && !texts.isEmpty()) {
					editText.setText(texts.get(0));
					editText.setSelection(editText.getText().length());
				}
			}

			@Override
			public void onError(int error) {
				button.setEnabled(true);
				Toast.makeText(context, "未能识别，请重试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReadyForSpeech(Bundle params) {
			}

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override
			public void onRmsChanged(float rmsdB) {
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
			}

			@Override
			public void onEndOfSpeech() {
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
			}
		});
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		button.setEnabled(false);
		recognizer.startListening(intent);
	}

	/** 停止听写 */
	public void cancel() {
		if (recognizer != null) {
			recognizer.cancel();
			recognizer.destroy();
			recognizer = null;
		}
	}
}
