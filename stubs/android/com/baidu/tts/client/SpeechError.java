// Stand-in for the Baidu cloud TTS SDK (not served): the error handed to SpeechSynthesizerListener.onError.
package com.baidu.tts.client;

public class SpeechError {
}
