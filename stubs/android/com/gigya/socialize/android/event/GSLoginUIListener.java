// Stand-in for the Gigya sign-in SDK, written for this app from its callers.
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;

public interface GSLoginUIListener {
	void onLogin(String provider, GSObject user, Object context);

	void onClose(boolean canceled, Object context);

	void onError(GSResponse response, Object context);
}
