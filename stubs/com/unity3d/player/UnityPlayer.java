/*
 * Stand-in for the Unity engine's message entry (the engine is not rebuilt here): each message that
 * the game's scripts would receive is logged under the tag "UnityPlayer" as
 * "gameObject.method(message)", so that a run or a test sees what the game receives.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
