/*
 * Speaks navigation text through the app-wide AppContext.mSpeechSynthesizer, and does nothing when
 * the text is null or empty or no synthesizer is set.
 */
package com.belmedor.areabusassistant.gaode;

import com.belmedor.areabusassistant.AppContext;

/**
 * 导航语音：把导航文字交给应用的语音合成播报
 */
public class TtsManager {

	public void playText(String text) {
		if (AppContext.mSpeechSynthesizer != null && text != null && text.length() > 0) {
			AppContext.mSpeechSynthesizer.speak(text);
		}
	}
}
