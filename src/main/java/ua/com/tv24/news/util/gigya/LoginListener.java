package ua.com.tv24.news.util.gigya;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;

/**
 * Passes a login's "errorCode" to the handler, with the provider name given as the request's
 * context as "shareProvider".
 */
public abstract class LoginListener implements GSResponseListener {
	private Handler handler;

	public LoginListener(Handler handler) {
		this.handler = handler;
	}

	protected abstract Context retreiveApplicationContex();

	@Override
	public void onGSResponse(String method, GSResponse response, Object context) {
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", response.getErrorCode());
		bundle.putString("shareProvider", (String) context);
		Message message = new Message();
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
