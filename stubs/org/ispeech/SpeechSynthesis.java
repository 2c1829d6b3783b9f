// Replacement for the cloud speech SDK, which can't be had here: it hands the text on to Android's own
// android.speech.tts.TextToSpeech engine and reports start, success, failure, stop and cancel to the
// SpeechSynthesisEvent on the main thread. The voice type chooses the engine's language where it names one.
package org.ispeech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

public class SpeechSynthesis implements TextToSpeech.OnInitListener {

	private static final String UTTERANCE_ID = "speech";
	/** Voice types start with the language they speak, e.g. usenglishmale. */
	private static final Map<String, Locale> VOICE_LANGUAGES = new HashMap<String, Locale>();
	static {
		VOICE_LANGUAGES.put("usenglish", Locale.US);
		VOICE_LANGUAGES.put("ukenglish", Locale.UK);
	}

	private static SpeechSynthesis sInstance = null;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final TextToSpeech mTts;
	private SpeechSynthesisEvent mEvent = null;
	private boolean mReady = false;
	private boolean mSpeaking = false;
	private Locale mLanguage = null;
	/** Text asked for before the engine was ready; spoken once it is. */
	private String mPending = null;

	/** One engine for the application; InvalidApiKeyException is never thrown, as no key is needed. */
	public static SpeechSynthesis getInstance(Context context) throws InvalidApiKeyException {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new SpeechSynthesis(app);
		}
		return sInstance;
	}

	private SpeechSynthesis(Context context) {
		mContext = context;
		mTts = new TextToSpeech(context, this);
		mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String utteranceId) {
				mHandler.post(new Runnable() {
					public void run() {
						if (mEvent != null) mEvent.onPlayStart();
					}
				});
			}

			public void onDone(String utteranceId) {
				mHandler.post(new Runnable() {
					public void run() {
						mSpeaking = false;
						if (mEvent != null) mEvent.onPlaySuccessful();
					}
				});
			}

			public void onError(String utteranceId) {
				mHandler.post(new Runnable() {
					public void run() {
						failed("The speech engine could not speak the text");
					}
				});
			}
		});
	}

	public void onInit(int status) {
		mReady = (status == TextToSpeech.SUCCESS);
		String pending = mPending;
		mPending = null;
		if (mReady) {
			applyLanguage();
			if (pending != null) {
				play(pending);
			}
		} else if (pending != null) {
			failed("The speech engine did not start");
		}
	}

	public void setSpeechSynthesisEvent(SpeechSynthesisEvent event) {
		mEvent = event;
	}

	/**
	 * Only the language prefix is used: any voice types that share a prefix all just set Locale.US
	 * or Locale.UK, unlike the cloud SDK, whose voice types each pick a distinct voice. A type
	 * with no known prefix leaves the engine on whatever language it last had.
	 */
	public void setVoiceType(String voiceType) {
		mLanguage = null;
		for (Map.Entry<String, Locale> voice : VOICE_LANGUAGES.entrySet()) {
			if (voiceType != null && voiceType.startsWith(voice.getKey())) {
				mLanguage = voice.getValue();
			}
		}
		applyLanguage();
	}

	/** NoNetworkException is never thrown: the engine runs on the device. */
	public void speak(String text) throws BusyException, NoNetworkException {
		if (mSpeaking) {
			throw new BusyException();
		}
		if (mReady) {
			play(text);
		} else {
			mPending = text;
		}
	}

	public void stop() {
		if (mSpeaking) {
			mTts.stop();
			mSpeaking = false;
			if (mEvent != null) mEvent.onPlayStopped();
		}
	}

	public void cancel() {
		if (mPending != null) {
			mPending = null;
			if (mEvent != null) mEvent.onPlayCanceled();
		}
	}

	private void applyLanguage() {
		if (mReady && mLanguage != null) {
			mTts.setLanguage(mLanguage);
		}
	}

	private void play(String text) {
		mSpeaking = true;
		if (mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID) != TextToSpeech.SUCCESS) {
			failed("The speech engine refused the text");
		}
	}

	private void failed(String message) {
		mSpeaking = false;
		if (mEvent != null) mEvent.onPlayFailed(new Exception(message));
	}
}
