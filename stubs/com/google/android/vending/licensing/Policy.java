/*
 * Stand-in for the licensing library's Policy interface (the library is not served here): the two
 * methods that TacticalPadPolicy implements.
 */
package com.google.android.vending.licensing;

public interface Policy {
	void processServerResponse(int response, ResponseData rawData);

	int allowAccess();
}
