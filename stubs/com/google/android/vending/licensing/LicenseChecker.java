/*
 * Stand-in for the licensing library's checker and the licence server together (neither can be had
 * here). It always refuses: the policy is handed the not-licensed answer, then asked for its decision.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {
	private Policy mPolicy;

	public LicenseChecker(Policy policy) {
		mPolicy = policy;
	}

	// returns the policy's decision after the server's refusal
	public int checkAccess() {
		mPolicy.processServerResponse(TacticalPadPolicy.NOT_LICENSED, null);
		return mPolicy.allowAccess();
	}

	public void onDestroy() {
		mPolicy = null;
	}
}
