// Stand-in for the Baidu cloud TTS SDK (not served): no audio; speak() reports start and finish to the listener and keeps the text.
package com.baidu.tts.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
	public static final String PARAM_SPEAKER = "speaker";
	public static final String PARAM_MIX_MODE = "mix_mode";
	public static final String MIX_MODE_DEFAULT = "default";

	private static SpeechSynthesizer instance;

	private final Map<String, String> params = new HashMap<>();
	private SpeechSynthesizerListener listener;
	private int nextUtterance;
	private String lastSpoken;

	private SpeechSynthesizer() {
	}

	public static synchronized SpeechSynthesizer getInstance() {
		if (instance == null) {
			instance = new SpeechSynthesizer();
		}
		return instance;
	}

	public void setContext(Context context) {
		// No engine to attach it to.
	}

	public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
		this.listener = listener;
	}

	/** No cloud to authorise with: any id is accepted. */
	public int setAppId(String appId) {
		return 0;
	}

	/** No cloud to authorise with: any keys are accepted. */
	public int setApiKey(String apiKey, String secretKey) {
		return 0;
	}

	public int setParam(String key, String value) {
		params.put(key, value);
		return 0;
	}

	/** The value last set for key with setParam, or null. */
	public String getParam(String key) {
		return params.get(key);
	}

	public int setAudioStreamType(int streamType) {
		// Nothing is played.
		return 0;
	}

	public int initTts(TtsMode mode) {
		return 0;
	}

	/** Reports synthesis and playback of the text to the listener, in order, without audio. */
	public int speak(String text) {
		String utteranceId = String.valueOf(nextUtterance++);
		lastSpoken = text;
		SpeechSynthesizerListener l = listener;
		if (l != null) {
			l.onSynthesizeStart(utteranceId);
			l.onSynthesizeFinish(utteranceId);
			l.onSpeechStart(utteranceId);
			l.onSpeechFinish(utteranceId);
		}
		return 0;
	}

	public int stop() {
		// Nothing plays, so there is nothing to cut short.
		return 0;
	}

	/** The text most recently passed to speak, or null if nothing was spoken yet. */
	public String getLastSpoken() {
		return lastSpoken;
	}
}
