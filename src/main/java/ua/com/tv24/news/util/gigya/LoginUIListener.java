package ua.com.tv24.news.util.gigya;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.event.GSLoginUIListener;

/**
 * Passes the outcome of the login UI to the handler: the user's signature data on a login, an
 * empty bundle when the user cancelled or the login failed. Each clears GSAPIHolder.inProcess.
 */
public class LoginUIListener implements GSLoginUIListener {
	private Handler handler;

	public LoginUIListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onLogin(String provider, GSObject user, Object context) {
		Bundle bundle = new Bundle();
		bundle.putString("UID", user.getString("UID"));
		bundle.putString("UIDSig", user.getString("UIDSignature"));
		bundle.putString("signatureTimestamp", user.getString("signatureTimestamp"));
		bundle.putString("loginProviderUID", user.getString("loginProviderUID"));
		bundle.putInt("errorCode", 0);
		send(bundle);
	}

	@Override
	public void onClose(boolean canceled, Object context) {
		// A close that follows a login is no failure: onLogin has answered already.
		if (canceled) {
			send(new Bundle());
		} else {
			GSAPIHolder.inProcess = false;
		}
	}

	@Override
	public void onError(GSResponse response, Object context) {
		send(new Bundle());
	}

	private void send(Bundle bundle) {
		GSAPIHolder.inProcess = false;
		Message message = new Message();
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
