// Stand-in for the Gigya sign-in SDK, written for this app from its callers.
package com.gigya.socialize;

public interface GSResponseListener {
	void onGSResponse(String method, GSResponse response, Object context);
}
