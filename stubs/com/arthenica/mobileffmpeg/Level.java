/*
 * Stand-in for mobile-ffmpeg's log levels (not served here): the level the app names, with the
 * name that Debian's ffmpeg takes after -loglevel.
 */
package com.arthenica.mobileffmpeg;

public enum Level {
	AV_LOG_VERBOSE("verbose");

	final String ffmpegName;

	Level(String ffmpegName) {
		this.ffmpegName = ffmpegName;
	}
}
