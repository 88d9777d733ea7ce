/*
 * Drives the activity's FFmpeg video export. Each test starts the activity on a prepared device,
 * calls its export methods, then waits for the result that the game receives under the UnityPlayer
 * log tag. The piped test writes raw RGBA frames into the path that startFFmpegVideo returns and
 * ends the stream with finishVideo. It then counts the frames of the finished file with an
 * external ffprobe process, so that test needs ffprobe on the path.
 */
package com.elnora.tacticalpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FFmpegExportTest {
	/**
	 * Input side of the command: raw 4x4 RGBA frames at 5 per second, so one frame is 4 * 4 * 4 =
	 * 64 bytes; it ends with -i, which takes the input path after it.
	 */
	private static final String ARGS_IN = "-f rawvideo -pixel_format rgba -video_size 4x4 -framerate 5 -i";

	private TacticalPadAndroidActivity start() {
		// Sets the ANDROID_ID and the storage folders before setup runs the activity's create,
		// start and resume.
		Game.device();
		return Robolectric.buildActivity(TacticalPadAndroidActivity.class).setup().get();
	}

	@Test
	public void rawFramesThroughThePipeGiveAVideo() throws Exception {
		TacticalPadAndroidActivity app = start();
		File video = new File(app.getCacheDir(), "export.mp4");
		String pipe = app.startFFmpegVideo(ARGS_IN, "-pix_fmt yuv420p " + video, "VideoExporter");
		assertTrue(new File(pipe).getParentFile().equals(app.getCacheDir()));

		byte[] frame = new byte[4 * 4 * 4];
		// Every pixel is opaque red: bytes 0 (R) and 3 (A) of each RGBA group are 255, while G and
		// B stay 0.
		for (int i = 0; i < frame.length; i += 4) {
			frame[i] = (byte) 255;
			frame[i + 3] = (byte) 255;
		}
		assertTrue(app.appendVideoBase64(Base64.encodeToString(frame, Base64.NO_WRAP)));
		assertTrue(app.appendVideoBase64(Base64.encodeToString(frame, Base64.NO_WRAP)));
		// Three frames in all, two as base64 and one through appendVideoFromTexturePtr with the
		// 4x4 size and the 64-byte length, which is why ffprobe must count 3.
		assertTrue(app.appendVideoFromTexturePtr(7, 4, 4, frame.length));
		assertTrue(app.finishVideo());

		// The result arrives from another thread; awaitMessage polls for up to 600 * 100 ms, that
		// is 60 seconds, and returns null on timeout, which fails this check.
		assertEquals("VideoExporter.FFMpegExportSuccess(0)", Game.awaitMessage("VideoExporter."));
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
				"stream=codec_type,nb_read_frames", "-of", "csv=p=0", video.getPath()).start();
		// csv=p=0 prints only the values, so one video stream with three read frames gives
		// "video,3".
		assertEquals("video,3", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void rejectedArgumentsReportTheFailure() throws Exception {
		TacticalPadAndroidActivity app = start();
		app.startFFmpegVideo("-no_such_option " + ARGS_IN, "out.mp4", "VideoExporter");
		String message = Game.awaitMessage("VideoExporter.");
		// The failure carries FFmpeg's return code, so the pattern accepts any positive number
		// written without a leading zero.
		assertTrue(message, message.matches("VideoExporter\\.FFMpegExportFailed\\(FFMPEG [1-9][0-9]*\\)"));
		// The activity still answers a plain call after a failed export.
		assertTrue(app.voidCall());
	}

	@Test
	public void checkCommandLogsItsResult() throws Exception {
		start().ffmpegTest();
		// ffmpegTest logs on the TPMEDIA tag from another thread, so the test polls the log
		// instead of reading it once.
		assertNotNull(Game.awaitLog("TPMEDIA", "Async command execution"));
	}
}
