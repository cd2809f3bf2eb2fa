/*
 * Runs one Android speech-recognition session at a time and writes the best result into a bound
 * EditText. bindEditText cancels any earlier session, starts a new recognizer for Chinese, and
 * marks the button selected. onResults and onError both end the session through cancel, which
 * releases the recognizer and resets the button.
 */
package com.belmedor.areabusassistant.util.bdyuyin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

/**
 * 语音输入：按下按钮开始识别（系统的 SpeechRecognizer），最可信的结果写入输入框
 */
public class RecordUtil implements RecognitionListener {

	private static RecordUtil instance;
	private Context context;
	private SpeechRecognizer recognizer;
	private EditText editText;
	private ImageButton button;

	private RecordUtil() {
	}

	public static synchronized RecordUtil getInstance(Context context) {
		if (instance == null) {
			instance = new RecordUtil();
		}
		// The context is replaced with the latest caller's application context on every call.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** 开始识别，结果写入 editText；识别期间按钮处于选中状态 */
	public void bindEditText(EditText editText, ImageButton button) {
		// The earlier session is cancelled first, so at most one recognizer and one target field
		// exist at a time.
		cancel();
		this.editText = editText;
		this.button = button;
		// createSpeechRecognizer must be called on the main thread, so bindEditText has the same
		// requirement.
		recognizer = SpeechRecognizer.createSpeechRecognizer(context);
		recognizer.setRecognitionListener(this);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		button.setSelected(true);
		recognizer.startListening(intent);
	}

	/** 停止正在进行的识别 */
	public void cancel() {
		if (recognizer != null) {
			// cancel and then destroy release the recognizer. Setting it to null makes a second
			// cancel a no-op.
			recognizer.cancel();
			recognizer.destroy();
			recognizer = null;
		}
		if (button != null) {
			button.setSelected(false);
		}
		// The references are cleared so that a late callback cannot write into a field from an
		// ended session.
		editText = null;
		button = null;
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// The target is captured before cancel clears editText, so the result can still be
		// written.
		EditText target = editText;
		cancel();
		if (target != null && texts != null && !texts.isEmpty()) {
			// The first entry is the recognizer's most likely match. The cursor is then moved to
			// the end of the text.
			target.setText(texts.get(0));
			target.setSelection(target.getText().length());
		}
	}

	@Override
	public void onError(int error) {
		// Any error, including no speech heard, ends the session and unselects the button without
		// touching the text.
		cancel();
	}

	/**
	 * The remaining listener callbacks are not used.
	 */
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
}
