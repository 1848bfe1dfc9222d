/* Stand-in for Integration Server's NSName. */
package com.wm.lang.ns;

public class NSName {
	private final String fullName;

	private NSName(String fullName) {
		this.fullName = fullName;
	}

	public static NSName create(String fullName) {
		return new NSName(fullName);
	}

	public String getFullName() {
		return fullName;
	}
}
