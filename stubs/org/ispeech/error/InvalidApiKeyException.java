// Replacement for the cloud speech SDK's InvalidApiKeyException (see SpeechSynthesis): no key is accepted; the local engine needs none, so it is never thrown.
package org.ispeech.error;

public class InvalidApiKeyException extends Exception {
	private static final long serialVersionUID = 1L;
}
