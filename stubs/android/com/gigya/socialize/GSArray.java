// Stand-in for the Gigya sign-in SDK, written for this app from its callers: a list of values.
package com.gigya.socialize;

import java.util.ArrayList;
import java.util.List;

public class GSArray {
	private final List<Object> items = new ArrayList<Object>();

	public void add(Object item) {
		items.add(item);
	}
}
