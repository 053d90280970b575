// Stand-in for the Gigya sign-in SDK, written for this app from its callers: the answer to a request.
package com.gigya.socialize;

public class GSResponse {
	private final int errorCode;
	private final GSObject data;

	public GSResponse(int errorCode, GSObject data) {
		this.errorCode = errorCode;
		this.data = data;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public GSObject getData() {
		return data;
	}
}
