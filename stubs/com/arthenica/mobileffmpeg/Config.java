/*
 * Stand-in for mobile-ffmpeg's Config (not served here), for runs of Debian's ffmpeg program:
 * the log callback and level, named pipes made with mkfifo, and the last run's output.
 */
package com.arthenica.mobileffmpeg;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class Config {
	public static final int RETURN_CODE_SUCCESS = 0;
	public static final int RETURN_CODE_CANCEL = 255;

	static volatile LogCallback logCallback;
	static volatile Level logLevel;
	static volatile String lastCommandOutput = "";

	private static final AtomicInteger pipeCount = new AtomicInteger();

	public static void enableLogCallback(LogCallback callback) {
		logCallback = callback;
	}

	public static void setLogLevel(Level level) {
		logLevel = level;
	}

	// ffmpeg runs as a separate process here, so no signal handler of the app's is there to change
	public static void ignoreSignal(Signal signal) {
	}

	public static String registerNewFFmpegPipe(Context context) {
		File pipe = new File(context.getCacheDir(), "mf_pipe_" + pipeCount.incrementAndGet());
		pipe.delete();
		try {
			int code = new ProcessBuilder("mkfifo", pipe.getAbsolutePath()).start().waitFor();
			if (code != 0) {
				return null;
			}
		} catch (IOException | InterruptedException e) {
			return null;
		}
		return pipe.getAbsolutePath();
	}

	public static void closeFFmpegPipe(String ffmpegPipePath) {
		new File(ffmpegPipePath).delete();
	}

	public static void printLastCommandOutput(int logPriority) {
		Log.println(logPriority, "mobile-ffmpeg", lastCommandOutput);
	}
}
