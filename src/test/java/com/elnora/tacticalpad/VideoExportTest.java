/*
 * Tests the activity's three in-process video writers. The first is an MJPEG stream with boundary
 * headers, the second a JCodec MP4 encoder fed PNG frames, and the third a MediaCodec path that
 * turns RGB frames into YUV for the device's H.264 encoder. Each writer has create, append and
 * finish calls. The MediaCodec tests first register an encoder that copies its input to its output
 * unchanged, so the written samples are the activity's YUV frames and can be checked byte by byte.
 */
package com.elnora.tacticalpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Base64;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {
	private TacticalPadAndroidActivity app;

	@Before
	public void start() {
		Game.device();
		app = Robolectric.buildActivity(TacticalPadAndroidActivity.class).setup().get();
	}

	/**
	 * A 16x16 frame in one color, compressed at quality 90.
	 */
	private static byte[] image(Bitmap.CompressFormat format, int color) {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(format, 90, bytes);
		return bytes.toByteArray();
	}

	@Test
	public void mjpegFramesStandBehindBoundaries() throws Exception {
		File video = new File(app.getCacheDir(), "board.mjpeg");
		// 25 frames per second gives the Delta-time of 40 in each header, since 1000 / 25 = 40.
		assertTrue(app.createMJPEGVideo(video.getPath(), 25));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (int color : new int[] { Color.RED, Color.GREEN, Color.BLUE }) {
			byte[] frame = image(Bitmap.CompressFormat.JPEG, color);
			assertTrue(app.videoAppendMJPEG(frame));
			// Each frame follows a header that opens with a blank line and a --myboundary line and
			// gives the frame's byte length; the full-file comparison shows that nothing else is
			// written, not even a closing boundary.
			expected.write(("\r\n\r\n--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length
					+ "\r\nDelta-time: 40\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			expected.write(frame);
		}
		assertTrue(app.videoFinishMJPEG());
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(video.toPath()));
	}

	@Test
	public void jcodecEncodesFramesToMp4() throws Exception {
		// Appending before createVideo fails.
		assertFalse(app.videoAppend(image(Bitmap.CompressFormat.PNG, Color.RED)));
		File video = new File(app.getCacheDir(), "board.mp4");
		assertTrue(app.createVideo(video.getPath(), 5));
		for (int color : new int[] { Color.RED, Color.GREEN, Color.BLUE }) {
			assertTrue(app.videoAppend(image(Bitmap.CompressFormat.PNG, color)));
		}
		assertTrue(app.videoFinish());
		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
		// The three appended frames come back as three frames in the MP4's video track.
		assertEquals(3, demuxer.getVideoTrack().getMeta().getTotalFrames());
	}

	@Test
	public void mediaCodecNeedsTheDevicesEncoder() {
		// With no AVC encoder registered the device reports no export support, and create and
		// append both fail.
		assertFalse(app.deviceSupportsExportVideo());
		assertFalse(app.createVideoMediaCode(new File(app.getCacheDir(), "none.mp4").getPath(), 16, 16, 5));
		assertFalse(app.videoAppendMediaCode(new byte[16 * 16 * 3], 16, 16, 0, false));
	}

	// the device's H.264 encoder: Robolectric's shadow codec, registered before the first use
	private static void deviceEncoder(int colorFormat) {
		MediaFormat avc = new MediaFormat();
		avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
						.setColorFormats(new int[] { colorFormat }).build())
				.build());
		// Each buffer holds one 16x16 I420 frame, 256 luma bytes plus two 64-byte chroma planes,
		// 384 in all, and the codec copies input to output.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(16 * 16 * 3 / 2, 16 * 16 * 3 / 2, (in, out) -> out.put(in)));
	}

	@Test
	public void mediaCodecEncodesFramesToMp4() throws Exception {
		deviceEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		// With the encoder registered, support is now reported.
		assertTrue(app.deviceSupportsExportVideo());
		File video = new File(app.getCacheDir(), "codec.mp4");
		assertTrue(app.createVideoMediaCode(video.getPath(), 16, 16, 5));
		byte[] rgb = new byte[16 * 16 * 3];
		assertTrue(app.videoAppendMediaCode(rgb, 16, 16, 0, false));
		assertTrue(app.videoAppendMediaCodeFromBase64(Base64.encodeToString(rgb, Base64.DEFAULT), 16, 16, 1, false));
		// This buffer is already 384 bytes of YUV, and with the last flag true it reaches the
		// encoder as it is, as the last sample byte shows.
		assertTrue(app.videoAppendMediaCode(new byte[16 * 16 * 3 / 2], 16, 16, 2, true));
		// Finishing takes the frame count, 3 here.
		assertTrue(app.videoFinishMediaCodec(3));
		// Robolectric's muxer writes the encoded samples: two frames turned from black RGB into I420, then the raw one
		byte[] samples = Files.readAllBytes(video.toPath());
		// Three frames of 384 bytes each make 1152 bytes.
		assertEquals(3 * 16 * 16 * 3 / 2, samples.length);
		// Black RGB becomes Y 16 at the first luma byte and chroma 128 at byte 256, where the
		// chroma starts.
		assertEquals(16, samples[0]);
		assertEquals((byte) 128, samples[16 * 16]);
		// The last frame was all zeros and is written unchanged.
		assertEquals(0, samples[samples.length - 1]);
	}

	@Test
	public void semiPlanarEncoderGetsInterleavedChroma() throws Exception {
		deviceEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		File video = new File(app.getCacheDir(), "semi.mp4");
		assertTrue(app.createVideoMediaCode(video.getPath(), 16, 16, 5));
		byte[] red = new byte[16 * 16 * 3];
		for (int i = 0; i < red.length; i += 3) {
			// Each RGB triple gets R 255 with G and B 0, so every pixel is pure red.
			red[i] = (byte) 255;
		}
		assertTrue(app.videoAppendMediaCode(red, 16, 16, 0, false));
		assertTrue(app.videoFinishMediaCodec(1));
		// red: Y 82, then U 90 and V 240 in turn
		byte[] samples = Files.readAllBytes(video.toPath());
		// Byte 255 is the last luma byte; from 256 on, the chroma alternates U 90 and V 240
		// instead of a whole U plane followed by a V plane.
		assertArrayEquals(new byte[] { 82, 90, (byte) 240, 90, (byte) 240 }, new byte[] { samples[255], samples[256], samples[257], samples[258], samples[259] });
	}

	@Test
	public void bottomUpRgbBecomesI420() {
		// 2x2 RGB24, bottom row first: black, then red on top
		byte[] rgb = { 0, 0, 0, 0, 0, 0, (byte) 255, 0, 0, (byte) 255, 0, 0 };
		byte[] yuv = new byte[6];
		// With the last argument true the rows are read bottom up, so the red input row becomes
		// the top luma row (82, 82) and the black row the bottom one (16, 16); the single U and V,
		// 90 and 240, are red's own values, not an average with black, which would pull them
		// toward 128.
		TacticalPadAndroidActivity.colorconvertRGB_IYUV_I420(yuv, rgb, 2, 2, true);
		// red: Y 82, U 90, V 240; black: Y 16
		assertArrayEquals(new byte[] { 82, 82, 16, 16, 90, (byte) 240 }, yuv);
	}
}
