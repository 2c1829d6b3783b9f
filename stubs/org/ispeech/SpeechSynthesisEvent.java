// Replacement for the cloud speech SDK's event interface (see SpeechSynthesis): what SpeechSynthesis
// reports while it speaks.
package org.ispeech;

public interface SpeechSynthesisEvent {
	void onPlayStart();

	void onPlaySuccessful();

	void onPlayFailed(Exception e);

	void onPlayStopped();

	void onPlayCanceled();
}
