package com.ibm.tklm.server.api.rest;

/**
 * Carries the total number of matches of a paged search back to its caller.
 */
public class CountHolder {
	private int count;

	public CountHolder() {}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
