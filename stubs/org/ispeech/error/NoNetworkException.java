// Replacement for the cloud speech SDK's NoNetworkException (see SpeechSynthesis): the service can't be reached; the local engine needs no network, so it is never thrown.
package org.ispeech.error;

public class NoNetworkException extends Exception {
	private static final long serialVersionUID = 1L;
}
