// Replacement for the cloud speech SDK's BusyException (see SpeechSynthesis): speak is called while the engine is still speaking.
package org.ispeech.error;

public class BusyException extends Exception {
	private static final long serialVersionUID = 1L;
}
