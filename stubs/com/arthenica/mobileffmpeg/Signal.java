/*
 * Stand-in for mobile-ffmpeg's signal names (not served here): the signal the app names.
 */
package com.arthenica.mobileffmpeg;

public enum Signal {
	SIGXCPU
}
