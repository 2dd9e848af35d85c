package com.obroren.ObroRen.Warsaw;

public interface SpeechServiceListener {

	/**
	 * Called once the configured engine is selected and English is available.
	 */
	void onInit();
	// initFailed is called when the initialization of the TTS is unsuccessful
	// or the selected language is not supported
	void onInitFailed(String errorMessage);
	void onUtteranceCompleted(String utteranceId);

}
