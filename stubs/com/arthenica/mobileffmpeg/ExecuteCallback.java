/*
 * Stand-in for mobile-ffmpeg's execution callback (not served here): told the execution id and the
 * exit code when an ffmpeg run ends.
 */
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
	void apply(long executionId, int returnCode);
}
