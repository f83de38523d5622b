/* Stand-in for the outside error library's delegate: the app supplies the user-facing texts per error code. */
package com.lolay.android.error;

/**
 * Supplies the texts {@link LolayErrorManager} puts into exceptions and toasts, and hears about presented errors.
 */
public interface LolayErrorDelegate {
	String titleForCode(LolayErrorManager manager, int code);
	String descriptionForCode(LolayErrorManager manager, int code);
	String recoverySuggestionForCode(LolayErrorManager manager, int code);
	String titleForException(LolayErrorManager manager, LolayException exception);
	String messageForException(LolayErrorManager manager, LolayException exception);
	void exceptionPresented(LolayErrorManager manager, LolayException exception);
}
