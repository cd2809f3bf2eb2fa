// Stand-in for the Baidu cloud TTS SDK (not served): the synthesis mode passed to initTts.
package com.baidu.tts.client;

public enum TtsMode {
	ONLINE
}
