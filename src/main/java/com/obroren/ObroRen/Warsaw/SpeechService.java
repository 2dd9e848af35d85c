package com.obroren.ObroRen.Warsaw;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound service that speaks text through TextToSpeech; the engine is created lazily on the first
 * startPlayback call, and results go to the single registered listener.
 */
public class SpeechService extends Service implements TextToSpeech.OnInitListener {

	private static final int TTS_DATA_CHECK_CODE = 2129;
	private SharedPreferences prefs = null;
	private boolean ttsInited = false;
	private TextToSpeech mTts = null;
	private SpeechServiceListener listener = null;
	/**
	 * Every utterance uses the same id, so onUtteranceCompleted cannot tell utterances apart.
	 */
	private HashMap<String, String> ttsParams = new HashMap<String, String>();
	private final IBinder mBinder = new SpeechBinder();
	private phoneStateListener phoneListener = new phoneStateListener();
	// Indicates whether local TTS engine is present
	private boolean isTTSPresent = true;
	// Indicates whether the user wanted to stop the playback / talk. We need
	// to know that when 'utterence completed' acuallt due to user interuption.
	// But this can be ignored when auto-play and auto-turn are actuve. So we
	// distinct between real 'utterence completed' and when it is caused by user
	// interrup. 
	private boolean stoppedManually = false ;
	// indicates whether there is an issued 'speak' command which is not true
	// yet, but it is going to happen bySpeak method. isSpeaking method may take 
	// into account also this variable.
	private boolean aboutToSpeak = false ;

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {

		prefs = getSharedPreferences(getPackageName() + "_preferences",
				Context.MODE_PRIVATE);

		// Without an utterance id in the params the engine does not report completion, so the
		// completed listener would never fire.
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "theUtId");

		// Here we listen for phone calls, so that we do not listen for TTS
		// while a call is in progress.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// onDestroy unregisters the listener.
		tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("SpeechService", "Received start id " + startId + ": " + intent);

		// verify that a TTS engine can be installed / is present
		PackageManager pm = getPackageManager();
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		ResolveInfo resolveInfo = pm.resolveActivity(installIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// The check only asks whether some activity handles the install-data action; when none
		// does, startPlayback silently does nothing.
		if (resolveInfo == null) {
			// No TTS engine on this device
			isTTSPresent = false;
		}

		// Not sticky: if the process is killed the service is not recreated until started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mTts != null)
			mTts.shutdown();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Set before checking status, so isSpeaking and the polling timer proceed even when init
	 * fails; on failure no listener callback is made. Requires a listener to be set before init
	 * completes.
	 */
	public void onInit(int status) {
		ttsInited = true;
		if (status == TextToSpeech.SUCCESS) {
			boolean initFailed = false;
			String failMessage = "";

			// Falls back to the engine's default when the user never chose one.
			String pkgVoice = prefs.getString("selectedSpeechEngine",
					mTts.getDefaultEngine());
			if (mTts.setEngineByPackageName(pkgVoice) == TextToSpeech.SUCCESS) {
				int res = mTts.setLanguage(Locale.ENGLISH);
				if (res == TextToSpeech.LANG_MISSING_DATA
						|| res == TextToSpeech.LANG_NOT_SUPPORTED) {
					initFailed = true;
					failMessage = "The configured Text-to-Speech (TTS) engine seems not to support English language. Next time the application starts, it will try to detect new TTS engine.";
				}
			} else {
				initFailed = true;
				// now give further hints as to the source of failure
				failMessage = "The configured Text-to-Speech (TTS) engine cannot be selected. Next time the application starts, it will try to detect new TTS engine.";
			}
			if (initFailed) {
				// force detection of a TTS engine on next start
				SharedPreferences.Editor editor = prefs.edit();
				// Clearing this flag makes the app run engine detection again on its next start.
				editor.putBoolean("speechEngineCheckDone", false);
				editor.commit();
				listener.onInitFailed(failMessage);
			} else {
				listener.onInit();
			}
		}
	}

	public SpeechServiceListener getListener() {
		return listener;
	}

	public void setListener(SpeechServiceListener listener) {
		this.listener = listener;
	}

	private void speak(String toSpeak) {
		// Null or empty text is ignored; QUEUE_FLUSH drops anything still queued, so each call
		// replaces the current speech.
		if (toSpeak != null && toSpeak.length() > 0)
			mTts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, ttsParams);
	}

	public void stopSpeak() {
		aboutToSpeak = false ;
		// Marks the next completion callback as caused by this stop so it is not reported as a
		// natural end.
		stoppedManually = true;
		if (mTts != null)
			mTts.stop();
	}

	public boolean isSpeaking() {
		// Counts a pending speak as speaking, so callers see true during the gap between
		// startPlayback and the engine starting.
		return ttsInited && (aboutToSpeak || mTts.isSpeaking());
	}

	/**
	 * Clears the manual-stop flag 500 ms after a new speak, so a completion event from the stop
	 * that precedes it is still swallowed; each call creates a new Timer thread.
	 */
	private void resetStoppedManually() {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				stoppedManually = false;
			}
		}, 500);
	}

	public void startPlayback(String toSpeak) {
		if (isTTSPresent) {
			final String spokenText = Helpers.getSpokenText(toSpeak);
			aboutToSpeak = true ;
			if (ttsInited) {
				speak(spokenText);
				resetStoppedManually();
			} else {
				// This service is both context and init listener; onInit sets ttsInited.
				mTts = new TextToSpeech(this, this);
				// poll every 200 ms until the TTS engine is initialized
				new java.util.Timer().schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						if (ttsInited) {
							cancel(); // Terminate the timer thread
							mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

								public void onUtteranceCompleted(
										String utteranceId) {
									aboutToSpeak = false ;
									// If the event is due to 'before start of
									// TTS'
									// then stoppedManually is true. So we
									// ignore
									// it.
									if (!stoppedManually)
										listener.onUtteranceCompleted(utteranceId);
									stoppedManually = false;
								}
							});
							speak(spokenText);
							resetStoppedManually();
						}
					}
				}, 200, 200L);
			}
		}
	}

	/**
	 * Lets a bound client in the same process obtain the service instance directly.
	 */
	public class SpeechBinder extends Binder {
		SpeechService getService() {
			return SpeechService.this;
		}
	}

	private class phoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// Only ringing stops speech; other call states leave it untouched and nothing resumes
			// it afterwards.
			case TelephonyManager.CALL_STATE_RINGING: {
				// if tts is in action it is to be stopped immediately when a
				// call is received !!!
				if (ttsInited && mTts != null)
					mTts.stop();
				break;
			}
			default:
				super.onCallStateChanged(state, incomingNumber);
			}
		}
	}

}
