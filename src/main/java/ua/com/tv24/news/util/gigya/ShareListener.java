package ua.com.tv24.news.util.gigya;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;

/**
 * Passes a share's "errorCode" to the handler, with the provider name given as the request's
 * context as "shareProvider".
 */
public class ShareListener implements GSResponseListener {
	private Handler handler;

	public ShareListener(Handler handler) {
		this.handler = handler;
	}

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
