/*
 * Stand-in for mobile-ffmpeg's FFmpeg entry (not served here): each command runs Debian's ffmpeg
 * program on a thread of its own; its output goes to the log callback, its exit code to the
 * execution callback.
 */
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
	private static final AtomicLong executionIds = new AtomicLong(3000);
	private static final Map<Long, Process> running = new ConcurrentHashMap<>();
	private static final Map<Long, Boolean> cancelled = new ConcurrentHashMap<>();

	public static long executeAsync(String command, ExecuteCallback callback) {
		long executionId = executionIds.incrementAndGet();
		List<String> arguments = new ArrayList<>();
		arguments.add("ffmpeg");
		Level level = Config.logLevel;
		if (level != null) {
			arguments.add("-loglevel");
			arguments.add(level.ffmpegName);
		}
		// The command is split at every run of whitespace, so quoted text containing spaces
		// becomes several arguments in this stub, unlike mobile-ffmpeg, which keeps quoted text
		// together as one argument.
		arguments.addAll(Arrays.asList(command.trim().split("\\s+")));

		Process process;
		try {
			process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
		} catch (IOException e) {
			Config.lastCommandOutput = String.valueOf(e.getMessage());
			new Thread(() -> callback.apply(executionId, 1)).start();
			return executionId;
		}
		running.put(executionId, process);

		new Thread(() -> {
			StringBuilder output = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					output.append(line).append('\n');
					LogCallback logCallback = Config.logCallback;
					if (logCallback != null) {
						logCallback.apply(new LogMessage(line));
					}
				}
			} catch (IOException e) {
				output.append(e.getMessage()).append('\n');
			}
			int returnCode;
			try {
				returnCode = process.waitFor();
			} catch (InterruptedException e) {
				process.destroy();
				returnCode = Config.RETURN_CODE_CANCEL;
			}
			running.remove(executionId);
			if (cancelled.remove(executionId) != null) {
				returnCode = Config.RETURN_CODE_CANCEL;
			}
			Config.lastCommandOutput = output.toString();
			callback.apply(executionId, returnCode);
		}, "ffmpeg-" + executionId).start();

		return executionId;
	}

	public static void cancel(long executionId) {
		Process process = running.get(executionId);
		if (process != null) {
			cancelled.put(executionId, true);
			process.destroy();
		}
	}
}
