/* Stand-in for the outside error library's manager: builds exceptions from delegate texts and shows them as toasts. */
package com.lolay.android.error;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.lolay.android.log.LolayLog;

/**
 * Creates {@link LolayException}s and presents them to the user, with all texts coming from the delegate.
 */
public class LolayErrorManager {
	private static final String TAG = LolayLog.buildTag(LolayErrorManager.class);

	/** Code used when a plain exception is wrapped for presentation. */
	private static final int GENERIC_CODE = 0;

	private final Context context;
	private final LolayErrorDelegate delegate;

	public LolayErrorManager(Context context, LolayErrorDelegate delegate) {
		this.context = context;
		this.delegate = delegate;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Exception whose title, description and recovery suggestion are the delegate's texts for the code.
	 */
	public LolayException createException(int code) {
		return new LolayException(code, delegate.titleForCode(this, code), delegate.descriptionForCode(this, code),
				delegate.recoverySuggestionForCode(this, code));
	}

	public LolayException createException(int code, String description) {
		return createException(code, null, description, null);
	}

	public LolayException createException(int code, String title, String description) {
		return createException(code, title, description, null);
	}

	public LolayException createException(int code, String title, String description, Throwable cause) {
		return new LolayException(code, title, description, null, cause);
	}

	public void presentExceptionToast(Exception exception) {
		presentExceptionToast(null, exception);
	}

	/**
	 * Shows a long toast "title:\nmessage" on the activity (or the application context when null), then tells the
	 * delegate. A non-Lolay exception is presented as a generic error carrying its message.
	 */
	public void presentExceptionToast(Activity activity, Exception exception) {
		LolayException lolayException = exception instanceof LolayException ? (LolayException) exception
				: createException(GENERIC_CODE, null, exception.getMessage(), exception);
		String title = delegate.titleForException(this, lolayException);
		String message = delegate.messageForException(this, lolayException);
		LolayLog.w(TAG, "presentExceptionToast", "code=%d, title=%s, message=%s", lolayException.getCode(), title, message);
		Context toastContext = activity != null ? activity : context;
		Toast.makeText(toastContext, title + ":\n" + message, Toast.LENGTH_LONG).show();
		delegate.exceptionPresented(this, lolayException);
	}
}
