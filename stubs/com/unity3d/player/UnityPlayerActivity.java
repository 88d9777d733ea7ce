/*
 * Stand-in for the Unity engine's player activity (the engine is not rebuilt here): a plain Activity
 * that the project's activities extend, so that Android, or Robolectric in its place, can run them.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
