package ua.com.tv24.news.util.gigya;

import android.content.Context;
import android.os.Handler;

/**
 * Passes a login's "errorCode" to the handler, with the provider name given as the request's
 * context as "shareProvider".
 */
public abstract class LoginListener extends ShareListener {

	public LoginListener(Handler handler) {
		super(handler);
	}

	protected abstract Context retreiveApplicationContex();
}
