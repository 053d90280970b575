// Stand-in for the Gigya sign-in SDK, written for this app from its callers: signs in at once, answers on the main looper.
package com.gigya.socialize.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSLoginUIListener;

public class GSAPI {
	/** Answer to a request made without a valid session. */
	private static final int NOT_LOGGED_IN = 1;

	private final GSSession session = new GSSession();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public GSAPI(Context context) {
	}

	public GSSession getSession() {
		return session;
	}

	public void login(GSObject params, final GSResponseListener listener, final Object context) {
		final GSObject user = signIn(params.getString("provider"));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGSResponse("socialize.login", new GSResponse(0, user), context);
			}
		});
	}

	public void showLoginUI(GSObject params, final GSLoginUIListener listener, final Object context) {
		final String provider = params.getString("enabledProviders").split(",")[0].trim();
		final GSObject user = signIn(provider);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLogin(provider, user, context);
			}
		});
	}

	public void sendRequest(final String method, GSObject params, final GSResponseListener listener, final Object context) {
		final int errorCode = session.isValid() ? 0 : NOT_LOGGED_IN;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGSResponse(method, new GSResponse(errorCode, new GSObject()), context);
			}
		});
	}

	/** Makes the session valid and returns the signed-in user of that provider. */
	private GSObject signIn(String provider) {
		session.valid = true;
		String uid = "gsapi_" + provider;
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		GSObject user = new GSObject();
		user.put("UID", uid);
		user.put("UIDSignature", Integer.toHexString((timestamp + "_" + uid).hashCode()));
		user.put("signatureTimestamp", timestamp);
		user.put("loginProviderUID", provider + "_" + Integer.toHexString(provider.hashCode()));
		return user;
	}
}
