// Stand-in for the Gigya sign-in SDK, written for this app from its callers: valid once signed in.
package com.gigya.socialize.android;

public class GSSession {
	boolean valid;

	GSSession() {
	}

	public boolean isValid() {
		return valid;
	}
}
