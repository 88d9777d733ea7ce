/*
 * Bridges a Unity player activity to Android services. It imports project files that arrive
 * through intents, shares files, takes and resizes photos, and exports video in four independent
 * ways: an MJPEG stream file, a jcodec sequence encoder, a MediaCodec H.264 encoder feeding a
 * MediaMuxer MP4, and an ffmpeg process fed raw frames through a named pipe. Each export path
 * keeps its own fields and needs its calls in a fixed order: create or start, then append frames,
 * then finish. Import, photo and ffmpeg results return to Unity through UnitySendMessage, which
 * names a GameObject, a method and a string argument. onResume delivers results that were prepared
 * while the activity was in the background.
 */
package com.elnora.tacticalpad;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.Signal;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class TacticalPadAndroidActivity extends UnityPlayerActivity {
	
	/**
	 * Set once in onCreate from the FLAG_DEBUGGABLE bit of the application flags.
	 */
	public static boolean mIsDebug = false;
	/**
	 * Filled in onCreate; the static getDefaultExtension reads it, so the fallback attachment
	 * extension depends on onCreate having run first.
	 */
	public static String PACKAGE_NAME;

	private static String TAG = "TPMEDIA";
	private static String TAG_FFMPEG = "TPFFMPEG";
	/**
	 * Gates most diagnostic logging in the encoding and ffmpeg paths; errors and a few status
	 * lines are logged regardless.
	 */
	private static boolean VERBOSE = false;
	
	//Tactical Pad specific members
	TacticalPadUtils mUtils;
	Timer mThreads;
	
	/**
	 * Name of the incoming file, set by handleIntent; copyFileToProjectsFolder strips its
	 * directories and may rewrite it to a free "(n)" name.
	 */
	String fileName;
	/**
	 * Stream opened by handleIntent on the intent's data; copy reads it to the end and closes it.
	 */
	InputStream projectFileInputStream = null;
    Integer projectIndex = 0;
    String projectPath;
    /**
     * Request code passed to startActivityForResult for the camera and matched again in
     * onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 155;
    
    
    // Used to retrieve the path of the image once its taken by the camera
    String takePhotoPath = null;
    
    //if a file has been copied, send it's path of list when app is resumed
    boolean fileCopied = false;
    
    //saved URI (files opened from Email)
    String uri;
	
    //video MJPEG
    String szBoundaryStart = "\r\n\r\n--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: ";
    /**
     * Built by createMJPEGVideo; together with szBoundaryStart and szBoundaryEnd it forms the
     * per-frame header, e.g. "...Content-Length: 5120\r\nDelta-time: 33\r\n\r\n" for a 5120-byte
     * frame at 30 fps.
     */
    String szBoundaryDeltaTime;
    String szBoundaryEnd = "\r\n\r\n";
    
    /**
     * Opened by createMJPEGVideo, wrapped by bos, written by videoAppendMJPEG and closed through
     * bos in videoFinishMJPEG.
     */
    FileOutputStream fos;
    BufferedOutputStream bos;
    
    /**
     * jcodec encoder created by createVideo; videoAppend and videoFinish return false while it is
     * null.
     */
    AndroidSequenceEncoder videoEncoder;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.i("TacticalPad","onCreate");
		
		PACKAGE_NAME = getApplicationContext().getPackageName();
		Log.i("TacticalPad","package:"+PACKAGE_NAME);
		//check if is debug
		int flags = getApplicationInfo().flags;
        // The &= keeps only the debuggable bit in flags, so the comparison is true only when that
        // bit was set.
        mIsDebug = (flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		
		// The package name and debug flag are read before the Unity player starts, so they are
		// ready for any later call.
		super.onCreate(savedInstanceState);
		mUtils = new TacticalPadUtils(this);
		
        // The launching intent may carry a file or URI; a stream is opened only when there is
        // data, and copying happens right away, while the result is sent to Unity later in
        // onResume.
        handleIntent(getIntent());
        if (projectFileInputStream != null) {
        	copyFileToProjectsFolder();
        }
    }
	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("TacticalPad","new intent");
		
		// setIntent makes getIntent return the new intent, so handleIntent and later getIntent
		// calls see the latest one.
		setIntent(intent);
		handleIntent(getIntent());
        if (projectFileInputStream != null) {
        	copyFileToProjectsFolder();
        }
        
    }
	
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
       
        if (requestCode == REQUEST_TAKE_PHOTO) {
        	try {
                if (resultCode == RESULT_OK) {
                	Log.i("TacticalPad","processing CAMERA result");
                	// handlePhotoTaken(true) reports takePhotoPath, the file the camera wrote into
                	// through EXTRA_OUTPUT.
                	handlePhotoTaken(true);
                }
                else {
                	handlePhotoTaken(false);
                }
        	} catch (Exception e) {
                Log.e("TacticalPad", "fatal error retrieving image: " + e.getMessage());
                if (requestCode == REQUEST_TAKE_PHOTO)
                	handlePhotoTaken(false);
        	}
        }
        
    }
	
	protected void onResume() {
		super.onResume();
		Log.i("TacticalPad","onResume");
		
		// Set by copyFileToProjectsFolder; reset after one delivery so the same import is not
		// reported twice.
		if (fileCopied)
        {
			Log.i("TacticalPad","Sending message to unity player");
        	UnityPlayer.UnitySendMessage("AndroidImportManager", "AndroidProjectImported", projectPath);
        	fileCopied = false;
        }
     
		// The URI string from the last intent with data is forwarded once and cleared;
		// handleIntent does not clear it when an intent has no data.
		if (uri != null) {
			Log.i("TacticalPad","Sending message to unity player - Uri: "+uri);
			UnityPlayer.UnitySendMessage("AndroidImportManager", "UriScheme", uri);
			uri = null;
		} else {
			Log.i("TacticalPad","Uri is null");
		}
	}
	
	private void copyFileToProjectsFolder() {
		Log.i("TacticalPad","trying to copy file");
		// getName keeps only the last path component, so "docs/plan.pej2" becomes "plan.pej2".
		if (fileName != null) {
			// keep only the last name component of the incoming file name
			fileName = new File(fileName).getName();
		}
        // Only names with a dot are copied; otherwise the stream field is left open and untouched
        // and nothing is reported.
        if (fileName != null && fileName.length() != 0 && fileName.lastIndexOf(".") != -1 ) {
        	
        	try {
        
        		// The external folder is only checked here, never created; if it does not already
        		// exist, the internal files folder is used and created.
        		String path = getApplication().getExternalFilesDir(null) + "/Documents/Projects";
        		
        		//no external Storage, switch to internal
        		File folder = new File(path);
	        	if (!folder.exists())
	        	{
	        		Log.i("TacticalPad","switching to internal storage");
	        		path = getApplication().getFilesDir() + "/Documents/Projects";
	        		new File(path).mkdirs();
	        	}
	        	
				File file = new File(path, fileName);
				int iterations = 0;
				int suffixLength = 0;
				// pick a free name by appending "(n)" before the extension
		        while (file.exists())
		        {
		        	// Each pass swaps the extension, plus the previous "(n)" once one exists, for
		        	// the next "(n)": with plan.pej2 taken, it becomes plan(1).pej2 (suffixLength
		        	// 0 replaces ".pej2"); then "(1).pej2" becomes "(2).pej2" using suffixLength
		        	// 3.
		        	iterations++;
		        	String extension = fileName.substring(fileName.lastIndexOf("."));
		        	String replace = fileName.substring(fileName.lastIndexOf(".")-suffixLength);
		        	fileName = fileName.replace(replace, "("+iterations+")"+extension);
		        	file = new File(path, fileName);
		        	// from now on the "(n)" suffix is replaced as well
		        	suffixLength = ("("+iterations+")").length();
		        }
		        Log.i("TacticalPad",file.getPath());
		        // copy closes projectFileInputStream; an IOException here skips the success flags
		        // below.
		        copy(projectFileInputStream, file);

				// onResume later sends this path to Unity's AndroidImportManager.
				projectPath = file.getPath();
				fileCopied = true;
				
			} catch (IOException e) {
				Log.i("TacticalPad","error copying file");
				Log.i("TacticalPad",e.getMessage());
			}
        	
        	// The stream is dropped after any attempt, successful or not, as long as the name had
        	// an extension.
        	projectFileInputStream = null;
        }
	}
	
	
	public void Sharefile(String path, String Type){
        Intent intent = new Intent(Intent.ACTION_SEND);
        Log.i("TacticalPad","Getting intent for file: "+path);
        
        File file = new File(path);
        // The authority must match the FileProvider the manifest declares as "<package>.provider",
        // or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName()+".provider", file);
        
        Log.i("TacticalPad", "URI share path: "+intent.toString());
        
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType(Type);

        //grant read access to every app that can receive the share
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Grants read access to each activity that can handle the send intent, on top of the flag
        // on the intent itself, so the receiver can open the content URI.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        
        // The chooser intent gets the read flag as well, because the grant has to travel with the
        // intent that is actually started.
        Intent chooserIntent = Intent.createChooser(intent, "Share via");
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        startActivity(chooserIntent);
    }
	
	
	public void ShareFileViaEmail(String subject, String path){
        Intent intent = new Intent(Intent.ACTION_SEND);
        Log.i("TacticalPad","Getting intent for file via email: "+path);
        
        File file = new File(path);
        Uri uri = FileProvider.getUriForFile(this, getPackageName()+".provider", file);
        
        Log.i("TacticalPad", "URI share path: "+intent.toString());
        
        // The MIME type is fixed to text/plain whatever the file is; the subject goes in
        // EXTRA_SUBJECT.
        intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        
        //grant read access to every app that can receive the share
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        
        Intent chooserIntent = Intent.createChooser(intent, "Share via");
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        startActivity(chooserIntent);
    }
	
	
	public boolean createMJPEGVideo(String path, int frameRate)
	{
		File out = new File(path);
		
		boolean status = true;
		
		// Milliseconds per frame, truncated: 30 fps gives 33; a frameRate of 0 gives Infinity,
		// which the int cast turns into Integer.MAX_VALUE.
		int deltatime = (int)(1000.0f / frameRate);
		
        szBoundaryDeltaTime = "\r\nDelta-time: " + deltatime;
		
        try
        {
			// The streams stay in fields for videoAppendMJPEG; failure only returns false and
			// leaves the fields as they were.
			fos     = new FileOutputStream(out);
			bos = new BufferedOutputStream(fos);
        }
        catch(Exception exc)
        {
        	status = false;
        	
        }
		return status;
	} 
	
	public boolean createVideo(String path, int frameRate)
	{
		File out = new File(path);
		
		boolean status = true;
		
		try
		{
			// Creates a jcodec sequence encoder writing to path at frameRate; any exception
			// becomes a false return.
			videoEncoder = AndroidSequenceEncoder.createSequenceEncoder(out, frameRate);
		}
		catch(Exception exc)
		{
			status = false;
			
		}
				
		return  status;
	}
	
	
	//MediaCodec for Video Exporting from URP
	private int mediaFps;
	/**
	 * Encoder for the MediaCodec path, created and started in createVideoMediaCode and released in
	 * videoFinishMediaCodec.
	 */
	private MediaCodec mEncoder;
	private MediaMuxer mMuxer;
	/**
	 * Reusable YUV buffer of width*height*3/2 bytes, allocated on the first converted frame;
	 * createVideoMediaCode resets it to null.
	 */
	private byte[] frameData;
    /**
     * Set when drainEncoder sees the output format and starts the muxer; samples may only be
     * written after that.
     */
    private boolean mMuxerStarted;
    /**
     * Track index returned by addTrack and used for every writeSampleData call.
     */
    private int mTrackIndex;
    
    /**
     * True when the chosen format is YUV420SemiPlanar, which makes the frame path interleave U and
     * V after converting.
     */
    private boolean mediaCodecColorFormatIsSemi = false;
    /**
     * Set by deviceSupportsExportVideo and createVideoMediaCode; 0 means no recognized format was
     * found.
     */
    private int colorFormat;
    
    
    /**
     * Accepts only the two YUV 4:2:0 layouts that the frame path can produce: planar straight from
     * the converter, semi-planar after interleaving.
     */
    private static boolean isRecognizedFormat(int colorFormat) {
        switch (colorFormat) {
            // the YUV layouts the frame conversion can produce
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return true;
            default:
                return false;
        }
    }
    
    
    /**
     * Returns the first encoder, in MediaCodecList order, that lists mimeType (compared ignoring
     * case), or null if there is none.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) 
            	continue;
            
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
            	if (VERBOSE) {Log.i(TAG, types[j]);}
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first color format the codec advertises for mimeType that isRecognizedFormat
     * accepts, or 0 when none qualify.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (VERBOSE) 
            {
            	Log.i(TAG, "Supported ColorFormat for: "+mimeType+": "+colorFormat);
            }
            if (isRecognizedFormat(colorFormat)) {
                return colorFormat;
            }
        }
        return 0;
    }
    //////////////////////////////////////////

    public boolean deviceSupportsExportVideo()
    {
    	//fixed params for now
		String mime = "video/avc";
		
		if (VERBOSE) {Log.i(TAG, "DeviceSupportsExportVideo");}
		
		// Support means an H.264 encoder exists and it advertises a planar or semi-planar YUV 420
		// format.
		MediaCodecInfo codecInfo = selectCodec(mime);
        if (codecInfo == null) {   
        	if (VERBOSE) {Log.i(TAG, "Unable to find an appropriate codec for " + mime);}
            return false;
        }
        else
        {
        	if (VERBOSE) {Log.i(TAG, "Codec found for: " + mime);}
        }
        
        int result = 0;
        try
        {
        	// This also overwrites the colorFormat field, so a check made during an export changes
        	// the format used by later frames.
        	colorFormat = selectColorFormat(codecInfo, mime);
        	result = 1;
        	
        }
        catch(Exception exc)
        {
        	if (VERBOSE) {Log.i(TAG, "No supported Color Format found");}
        	return false;
        }
        
        if (colorFormat == 0)
        	result = 0;
        
        if (result == 0)
        {
        	if (VERBOSE) {Log.i(TAG, "No supported Color Format found"); }
        }
        else
        {
        	if (VERBOSE) {Log.i(TAG, "Device supports Video"); }
        }
        
        return (result == 1);
    }
    
    
    public boolean createVideoMediaCode(String path, int width, int height, int frate)
    {
    	// Defaults to 5000 kbit/s and a key frame every 3 seconds.
    	return createVideoMediaCode(path, width, height, frate, 5000, 3);
    }
    
    public boolean createVideoMediaCode(String path, int width, int height, int frate, int bitRateKb, int iFrameInterval)
    {
    	
    	boolean result = true;
    	File out = new File(path);

    	//fixed params for now
		String mime = "video/avc";
		
		// KEY_BIT_RATE is in bits per second, so the default 5000 becomes 5,000,000.
		int bitRate = bitRateKb*1000;
		
		
		// Clearing the buffer makes the first frame allocate it at this export's size.
		frameData = null;
		
		mMuxerStarted = false;
		
		if (VERBOSE) {Log.i(TAG, "Creating Media Codec: "+mime+" - "+width+"x"+height+" - "+frate+"fps");}
		
		try
		{
		
			MediaCodecInfo codecInfo = selectCodec(mime);
	        if (codecInfo == null) {   
	        	Log.e(TAG, "Unable to find an appropriate codec for " + mime);
	            return false;
	        }
	       
	        try
	        {
	        	colorFormat = selectColorFormat(codecInfo, mime);
	        }
	        catch(Exception exc)
	        {
	        	
	        	if (VERBOSE) {Log.i(TAG, "Selecting color failed");}
	        	
	        	// If color selection throws, or finds nothing (next check), planar YUV 420 is used
	        	// so the encoder is still configured.
	        	colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
	        }
	        
	        if (colorFormat == 0)
	        	colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
	        
	        
	        if (VERBOSE) {Log.i(TAG, "Color Format: "+colorFormat);}
	   		
	        // width and height here must match the frames later appended, since each input buffer
	        // is filled with exactly width*height*3/2 bytes.
	        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
	
	        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
	        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
	        format.setInteger(MediaFormat.KEY_FRAME_RATE, frate);
	        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

	        // Create a MediaCodec encoder and configure it with our format.
	        mEncoder = MediaCodec.createEncoderByType(mime);
	        // With no Surface, the encoder takes frames through its input byte buffers, which
	        // doEncodeDecodeVideoFromBuffer fills.
	        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	        mEncoder.start();
			
	        // Read by computePresentationTime to turn frame ids into timestamps.
	        mediaFps = frate;
	
			// Create a MediaMuxer. The video track is added and the muxer started
			// once the encoder reports its output format (see drainEncoder).
			 String outputPath = out.getAbsolutePath();
			if (VERBOSE) {Log.i(TAG, "Path: "+outputPath);}
	        try {
	        	// The muxer is only created here; the track is added and the muxer started in
	        	// drainEncoder once the encoder's output format is known.
	        	mMuxer = new MediaMuxer(outputPath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	        } catch (IOException ioe) {
	            Log.e(TAG, "MediaMuxer creation failed");
	            ioe.printStackTrace();
	            result = false;
	        }
	        
	        // Decided after any fallback, so a planar fallback never triggers interleaving.
	        mediaCodecColorFormatIsSemi = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; 
	        
		}
		catch(Exception exc)
		{
			result = false;
			
		}
		
		return result;
    }
    
    public boolean videoAppendMediaCodeFromBase64(String base64,int width, int height,int frameid, boolean formatIsRGBA)
    {
    	// Base64.DEFAULT decoding lets a frame arrive as a string; an invalid string makes decode
    	// throw IllegalArgumentException here, outside videoAppendMediaCode's try.
    	return videoAppendMediaCode(Base64.decode(base64, Base64.DEFAULT), width, height, frameid, formatIsRGBA);
    }
    
    public boolean voidCall()
    {
    	Log.i(TAG, "Void");
    	return true;
    }

    //Takes either RGB24 Bytes or YUV420
    public boolean videoAppendMediaCode(byte[] frame, int w, int h, int frameid, boolean formatIsRGBA)
    {
    	long startTime = System.nanoTime();
    	
    	if (VERBOSE) {Log.i(TAG, "Append Frame: "+frameid+" size: "+frame.length+ " - "+w+"x"+h);}
    	
    	if (mEncoder == null)
    	{
    		Log.i(TAG, "Encoder is null");
    		return false;
    	}
    	
    	try
    	{
    		// With formatIsRGBA false the bytes are taken as bottom-up 24-bit RGB (3*w*h bytes)
    		// and converted; with true they are queued unchanged, so they must already be in the
    		// encoder's YUV layout and size.
    		doEncodeDecodeVideoFromBuffer(mEncoder, w, h, colorFormat, frame,false,frameid, formatIsRGBA, true);
    	}
    	catch(Exception exc)
    	{
    		Log.i(TAG, "videoAppendMediaCode Exc: "+ exc.getMessage());
    		exc.printStackTrace();
    		
    		return false;
    	}
    	
    	long endTime = System.nanoTime();
    	if (VERBOSE) {Log.i(TAG, "videoAppendMediaCode Execution time:" + (endTime - startTime));}
    	
    	return  true;
    }
    
    public boolean videoFinishMediaCodec(int frameid)
    {
    	if (VERBOSE) {Log.i(TAG, "Finish Video EOS Frame: "+frameid );}
    	
    	boolean result = true;
    	try
    	{
    		// Queues the end-of-stream buffer and drains until the encoder emits its last output;
    		// only then are the encoder and muxer stopped, so the MP4 gets all its samples.
    		doEncodeDecodeVideoFromBuffer(mEncoder, 0, 0, colorFormat, null, true, frameid, false, true);
    		
    		if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
            }

            // Flush muxer
    		if (mMuxer != null)
    		{
    			// Stopping the muxer writes out the MP4 file; if the muxer never started, stop
    			// throws and the method returns false.
    			mMuxer.stop();
	            mMuxer.release();
    		}
    	}
    	catch(Exception exc)
    	{
    		Log.i(TAG, "Finish Video EOS Error: "+ exc.getMessage());
    		exc.printStackTrace();
    		
    		result = false;
    	}
    	
    	return result;
    }
    
    /**
     * Feeds one frame, or the end-of-stream marker, into an encoder input buffer. Encoded output
     * is pulled only when no input buffer is free or at end of stream; in the first case the
     * method drains once and retries through a single recursive call with isFirstStep false, then
     * gives up and returns false.
     */
    private boolean doEncodeDecodeVideoFromBuffer(MediaCodec encoder, int width, int height, int colorFormat, byte[] byteBuffer, boolean endOfStream
    												, int frameid, boolean formatIsRGBA, boolean isFirstStep) {
    	boolean done = false;
    	long startTime = System.nanoTime();
    	
    	if (VERBOSE) {Log.i(TAG, "doEncodeDecodeVideoFromBuffer");}
    	
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Waits up to 10000 microseconds (10 ms) for a free input buffer; a negative index means
        // none was ready.
        int inputBufIndex = encoder.dequeueInputBuffer(10000);
        
        if (VERBOSE) {Log.i(TAG, "inputBufIndex: "+inputBufIndex);}
        
        if (inputBufIndex >= 0) 
        {
        	if (VERBOSE) {Log.i(TAG, "inputBufIndex>=0");}
        	// The timestamp comes only from frameid, so callers must number frames in order for
        	// the MP4 timing to be right.
        	long ptsUsec = computePresentationTime(frameid, mediaFps);
        	
        	if (VERBOSE) {Log.i(TAG, "Presentation TIme: "+ptsUsec);}

            if (endOfStream) {
            	if (VERBOSE) {Log.i(TAG, "EOS");}
                // An empty buffer carrying BUFFER_FLAG_END_OF_STREAM marks the end;
                // drainEncoder(true) then loops until that flag comes out.
                encoder.queueInputBuffer(inputBufIndex, 0, 0, ptsUsec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drainEncoder(true, info);
                done = true;
            } else {
            	
            	 try
	     		 {
	            	 if (!formatIsRGBA)
	            	 {
	            		 if (VERBOSE) {Log.i(TAG, "Generate Frame");}
	            		 //allocate frame memory if first access
	            		 if (frameData == null)
		            		frameData = new byte[width * height * 3 / 2];
	            		 
		            	 // Fills the Y plane, then the U quarter plane, then the V quarter plane
		            	 // (I420), reading input rows bottom up.
		            	 colorconvertRGB_IYUV_I420(frameData,byteBuffer, width, height, true);
		            	 if (mediaCodecColorFormatIsSemi)
		            	 {
		            		 // semi-planar encoders take U and V interleaved after the Y plane
		            		 int frameSize = width * height;
		            		 // Copies both chroma planes first, because the loop overwrites the U
		            		 // region in place: for a 4x2 frame, U0 U1 V0 V1 becomes U0 V0 U1 V1.
		            		 byte[] chroma = Arrays.copyOfRange(frameData, frameSize, frameData.length);
		            		 for (int c = 0; c < frameSize / 4; c++)
		            		 {
		            			 frameData[frameSize + 2 * c] = chroma[c];
		            			 frameData[frameSize + 2 * c + 1] = chroma[frameSize / 4 + c];
		            		 }
		            	 }
	            	 }
	            	 else
	            	 {
	            		 if (VERBOSE) {Log.i(TAG, "Frame already encoded");}
	            		 // The caller's array is queued as is and also left in frameData, so a
	            		 // later converted frame writes into that array.
	            		 frameData = byteBuffer;
	            	 }
	            	 
	     		 }
	            	 catch(Exception exc)
	     		{
		     		 if (VERBOSE) {Log.i(TAG, "meet a different type of image");}
		     		 //allocate frame memory if first access
	            	 if (frameData == null)
	            		frameData = new byte[width * height * 3 / 2];
	            	 
		     		 // Any failure while converting still queues a frame: the buffer is
		     		 // zero-filled so the frame count and timestamps stay in step.
		     		 Arrays.fill(frameData, (byte) 0);
	     		}
	            
	            ByteBuffer inputBuf = encoder.getInputBuffer(inputBufIndex);
	            inputBuf.clear();
	            // put throws BufferOverflowException if frameData is larger than the codec's input
	            // buffer, which the caller's catch reports as false.
	            inputBuf.put(frameData);
	            encoder.queueInputBuffer(inputBufIndex, 0, frameData.length, ptsUsec, 0);	
	            done = true;
            }
            
            long endTime = System.nanoTime();
            if (VERBOSE) {Log.i(TAG, "DoEncDec Execution time:" + (endTime - startTime));}
            
            return done;
        }
        else
        {
        	if (VERBOSE) {Log.i(TAG, "inputBufIndex<0");}
        	// Only the first call drains and retries, so a codec that still has no buffer after
        	// one drain costs at most two waits.
        	if (isFirstStep)
        	{
        		// make room in the encoder, then retry once
        		drainEncoder(false, info);
        		done = doEncodeDecodeVideoFromBuffer(encoder, width, height, colorFormat, byteBuffer, endOfStream, frameid, formatIsRGBA, false);
        		
        	}
        }
        
        return done;
    }
    
    public static void colorconvertRGB_IYUV_I420(byte[] output, byte[] input, int width, int height, Boolean bottomupImage)
    {
    	long startTime = System.nanoTime();
    	// For a 4x2 frame: frameSize 8, chromasize 2, so U occupies bytes 8-9 and V bytes 10-11 of
    	// a 12-byte output.
    	int frameSize = width * height;

    	int chromasize = frameSize / 4;
    	int u_offset = frameSize;
    	int v_offset = frameSize + chromasize;

    	int index = 0;

    	int pixel = 0;
    	int ui = 0;
    	int vi = 0;

    	int read_offset = 0;
    	// Bytes per input row at 3 bytes per pixel; input must hold at least 3*width*height bytes.
    	int linesz = 3*width;

    	//RGB to Yuv conversion     		
    	for(int j = 0; j < height; j++)
    	{
    		// For bottom-up input, output row j reads from input row height-j-1; otherwise
    		// read_offset just keeps advancing, reading rows top down.
    		if (bottomupImage)
    			read_offset = (height-j-1)*linesz;

    		for(int i = 0; i<width;i++ )
    		{

    			int R = (input[read_offset] & 0xff); //when byte is signed
    			read_offset++;

    			int G = (input[read_offset] & 0xff); //when byte is signed
    			read_offset++;

    			int B = (input[read_offset] & 0xff); //when byte is signed
    			read_offset++;

    			// Integer BT.601 studio-range formulas: white (255,255,255) gives Y 235 and U 128;
    			// black gives Y 16.
    			int Y = (( 66 * R + 129 * G + 25 * B + 128) >> 8) + 16;

    			int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
    			int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

    			output[index] =(byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

    			// Chroma is taken from the top-left pixel of each 2x2 block; pixel is a running
    			// count over all rows, so its parity follows the column only when width is even.
    			if (j % 2 == 0 && pixel % 2 == 0)
    			{
    				output[u_offset+ui] = (byte)((U < 0) ? 0 : ((U > 255) ? 255 : U));
    				ui += 1;

    				output[v_offset+vi] = (byte)((V < 0) ? 0 : ((V > 255) ? 255 : V));
    				vi += 1;
    			}

    			// index walks the Y plane in output order, while ui and vi fill the quarter-size U
    			// and V planes.
    			pixel += 1;
    			index += 1;

    		}
    	}

    	long endTime = System.nanoTime();
    	if (VERBOSE) {Log.i(TAG, "Convert Execution time:" + (endTime - startTime));}
    } 
    
    /**
     * Pulls all encoded output that is ready and writes it to the muxer. Without endOfStream it
     * stops at the first INFO_TRY_AGAIN_LATER; with it, it keeps polling until a buffer flagged
     * END_OF_STREAM comes out.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo info) {
    	long startTime = System.nanoTime();

        if (endOfStream) {
            try
    		{
            	// Any exception from signalEndOfInputStream is ignored; the end of input is also
            	// marked by the flagged empty buffer the caller queued.
            	mEncoder.signalEndOfInputStream();
    		}
    		catch(Exception exc)
    		{
    		}
        }

        // The output buffer array is indexed by the status dequeueOutputBuffer returns, and is
        // refreshed when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            // Each poll waits up to 10 ms; info receives offset, size, flags and presentation time
            // for the returned buffer.
            int encoderStatus = mEncoder.dequeueOutputBuffer(info, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (endOfStream) {
                	if (VERBOSE) {Log.i(TAG, "no output available, spinning to await EOS");}
                } else {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            	encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                if (VERBOSE) {Log.i(TAG, "encoder output format changed: " + newFormat);}

                // now that the output format is known, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                // The muxer can only start after every track is added; with a single video track
                // that happens on the first format change, and a second change throws.
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                if (VERBOSE) {Log.i(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);}
                // let's ignore it
            } else {
                // A non-negative status is an index into encoderOutputBuffers holding encoded data
                // described by info.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was passed to the muxer with the output
                    // format (INFO_OUTPUT_FORMAT_CHANGED).  Ignore it.
                	if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Codec config data already reached the muxer through the output format, so
                    // setting the size to 0 skips writing it but still releases the buffer.
                    info.size = 0;
                }

                if (info.size != 0) 
                {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(info.offset);
                    // Position and limit bound exactly the valid bytes, since writeSampleData
                    // writes from position to limit.
                    encodedData.limit(info.offset + info.size);

                    if (VERBOSE) Log.d(TAG, "BufferInfo: "+info.offset+","+info.size+","+info.presentationTimeUs);
                    
                    try
                    {
                    	// A failed write is logged and that sample dropped; the loop goes on so
                    	// the buffer is still released.
                    	mMuxer.writeSampleData(mTrackIndex, encodedData, info);
                    }
                    catch(Exception exc)
                    {
                    	Log.i(TAG, "Too many frames");
                    }
                }

                // Each dequeued buffer must go back to the codec, or it runs out of output buffers
                // and stops producing.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                // The end-of-stream flag ends the loop even when it was not requested; in that
                // case it is only logged.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                    	if (VERBOSE) Log.i(TAG, "reached end of stream unexpectedly");
                    } else {
                    	if (VERBOSE) Log.i(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
        
        long endTime = System.nanoTime();
    	if (VERBOSE) {Log.i(TAG, "DrainEncoder Execution time:" + (endTime - startTime));}
    }
    
    /**
     * Decodes a compressed image with OpenCV, converts it to planar YUV 4:2:0 into YUV420sp, then
     * rewrites the chroma region as interleaved U,V pairs starting at row height.
     */
    private void generateFrame(byte[] frame, int index, byte[] YUV420sp, int width, int height) {
    	if (VERBOSE) {Log.i(TAG, "Generate Frame Called");}
    	
    	Arrays.fill(YUV420sp, (byte) 0);
        Mat m = Imgcodecs.imdecode(new MatOfByte(frame), Imgcodecs.IMREAD_COLOR); 

        // convert to planar YUV 4:2:0
        Mat mYuv = new Mat();
        // The I420 result is a single-channel Mat with height*3/2 rows of width bytes: Y rows,
        // then U in height/4 rows, then V in height/4 rows.
        Imgproc.cvtColor(m, mYuv, Imgproc.COLOR_RGBA2YUV_I420);
        mYuv.get(0, 0, YUV420sp);

        byte[] YUV420spCpy = YUV420sp.clone();
        // U fills height/4 rows of width bytes, so row r of U pairs with row r + height/4, which
        // is V.
        int chromaRows = height / 4;
        int column = 0;
        int targetRow = height;
        // interleave the U and V planes into a single UV plane
        for (int row = height; row < height + chromaRows; row++) {
            for (int x = 0; x < width; x++) {
                byte u = YUV420spCpy[row * width + x];
                byte v = YUV420spCpy[(row + chromaRows) * width + x];
                // Each source row of width bytes yields 2*width interleaved bytes, so targetRow
                // advances two rows per source row, wrapping column at width.
                int target = targetRow * width + column;
                YUV420sp[target] = u;
                YUV420sp[target + 1] = v;
                column += 2;
                if (column >= width) {
                    targetRow++;
                    column = 0;
                }
            }
        }
    }
    
    private static long computePresentationTime(int frameIndex, int frameRate) {
        // Microseconds from the frame index, computed in long so large indexes don't overflow:
        // frame 30 at 30 fps gives 1,000,000 + 132 = 1,000,132.
        return frameIndex * 1000000L / frameRate + 132;
    }
	
	/**
	 * Each frame is a compressed image decoded to a Bitmap and handed to the jcodec encoder; a
	 * decode or encode exception returns false.
	 */
	public boolean videoAppend(byte[] frame)
	{
		boolean result = true;
		if (videoEncoder == null)
			return false;
		
		try
		{
			 // Convert byte array to Bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bMap = BitmapFactory.decodeByteArray(frame, 0, frame.length,options);
			videoEncoder.encodeImage(bMap);
		}
		catch(Exception exc)
		{
			result = false;
		}
		
		return  result;
		
		
	}
	
	public boolean videoAppendMJPEG(byte[] frame)
	{
		boolean result = true;
		// Each frame is written as a multipart-style header with its byte length and the frame
		// delta time, followed by the JPEG bytes.
		String boundary = szBoundaryStart + frame.length + szBoundaryDeltaTime + szBoundaryEnd;
		
		try
		{
			// getBytes uses the default charset, which is fine because the header holds only ASCII
			// characters.
			byte[] boundaryBytes = boundary.getBytes();
			bos.write(boundaryBytes);
			bos.write(frame);
			// Flushing after each frame puts the frame in the file before the call returns.
			bos.flush();
		}
		catch(Exception exc)
		{
			result = false;
		}
		
		return  result;
		
		
	}
	
	/**
	 * Asks the media scanner to index path: first directly through MediaScannerConnection, then
	 * through two scan broadcasts, one with the content URI and one with the file URI; a failed
	 * broadcast is only logged.
	 */
	public void mediaScanner(String path, String mimeType)
	{
		Log.i("TacticalPad","mediaScanner: "+path+" - "+mimeType);
		
		File file = new File(path);
		ArrayList<String> toBeScanned = new ArrayList<>();
		toBeScanned.add(file.getAbsolutePath());
		String[] toBeScannedStr = toBeScanned.toArray(new String[toBeScanned.size()]);
		
		MediaScannerConnection.scanFile(this, toBeScannedStr, new String[] { mimeType }, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String scannedPath, Uri scannedUri) {
				Log.i("TacticalPad","MediaScannerConnection: "+scannedPath);
				if (scannedUri != null)
					Log.i("TacticalPad","MediaScannerConnection: "+scannedUri.getPath());
			}
		});
		
		// also request a scan through a broadcast, first with the content uri
		Uri contentUri = FileProvider.getUriForFile(this, getPackageName()+".provider", file);
		// The content URI comes from the app's FileProvider, so the broadcast carries the
		// read-permission flag.
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(contentUri);
		scanIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		scanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		Log.i("TacticalPad","Scan Intent 1: "+contentUri.getPath());
		try
		{
			sendBroadcast(scanIntent);
		}
		catch(Exception exc)
		{
			Log.i("TacticalPad","Scan Intent 1 Failed ");
		}
		
		// then with the file uri
		Log.i("TacticalPad","Scan Intent 2: "+contentUri.getPath());
		Uri fileUri = Uri.fromFile(file);
		Intent fileScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		fileScanIntent.setData(fileUri);
		fileScanIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		fileScanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			sendBroadcast(fileScanIntent);
		}
		catch(Exception exc)
		{
			Log.i("TacticalPad","Scan Intent 2 Failed ");
		}
	}
	
	public String GetDirectoryMovies()
	{
		try
		{
			// mkdir creates only the last folder level and its result is ignored; the path is
			// returned even if creation failed.
			File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			if (!moviesDir.exists())
				moviesDir.mkdir();
			
			// The app folder is the "TacticalPad" subfolder of the public Movies directory.
			File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), File.separator + "TacticalPad");
			if (!appDir.exists())
				appDir.mkdir();
			
			return appDir.getAbsolutePath();
		}
		catch(Exception exc)
		{
			// Any exception falls back to the root of external storage.
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}
	
	public String GetDirectoryPictures()
	{
		try
		{
			File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!picturesDir.exists())
				picturesDir.mkdir();
			
			// Same layout as GetDirectoryMovies, under the public Pictures directory.
			File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "TacticalPad");
			if (!appDir.exists())
				appDir.mkdir();
			
			return appDir.getAbsolutePath();
		}
		catch(Exception exc)
		{
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}
	
	/**
	 * Flushes and closes the stream opened by createMJPEGVideo; a later videoAppendMJPEG call then
	 * fails and returns false.
	 */
	public boolean videoFinishMJPEG()
	{
		boolean result = true;
		try
		{
			bos.flush();
			bos.close();
		}
		catch(Exception exc)
		{
			result = false;
		}
		
		return  result;
	}
	
    public boolean videoFinish()
	{
		boolean result = true;
		if (videoEncoder == null)
			return false;
		
		try
		{
		    // finish writes out the jcodec file; videoEncoder is not cleared, so a new createVideo
		    // is needed before appending again.
		    videoEncoder.finish();
		}
		catch(Exception exc)
		{
			result = false;
		}
		
		return  result;
	}

    public void ffmpegTest(){
    	
    	Log.i(TAG,"Pre-calling ffmpeg");
    	
    	
    	// Runs ffmpeg asynchronously with just "-v" and logs the outcome in the callback; the
    	// returned id is only logged.
    	long executionId = FFmpeg.executeAsync("-v", (executionId1, returnCode) -> {
    	    Config.printLastCommandOutput(Log.INFO);
    	    
    	    if (returnCode == Config.RETURN_CODE_SUCCESS) {
    	    	Log.i(TAG,"Async command execution completed successfully.");
    	    } else if (returnCode == Config.RETURN_CODE_CANCEL) {
    	    	Log.i(TAG,"Async command execution cancelled by user.");
    	    } else {
    	    	Log.i(TAG,String.format("Async command execution failed with rc=%d.", returnCode));
    	    }
    	});
    	
    	Log.i(TAG,String.format("Async command satarted %d", executionId));
    }
    
    /**
     * Id of the running export, -1 when none; HandleFfmpegVideoError uses it to cancel.
     */
    public long ffmpegExecutionId = -1; 
	/**
	 * Starts an ffmpeg export that reads frames from a new named pipe and returns the pipe path.
	 * Frames are then written with appendVideo, appendVideoBase64 or appendVideoFromTexturePtr,
	 * and finishVideo closes the pipe. Success or failure is sent to the gameObjectName
	 * GameObject.
	 */
	public String startFFmpegVideo(String ffmpegArgsIn, String ffmpegArgsOut, String gameObjectName) {
		if (VERBOSE) {Log.i(TAG_FFMPEG,"Opening ffmpeg pipe");}
		// Clears the previous export's failure state and handles, so a new export starts clean.
		currentVideoExportSuccess = true;
		callbackObject = gameObjectName;
		
		out = null;
		currenteNamedPipe = null;
		ffmpegExecutionId = -1;
	

		// DISABLING SIGNALS
	    Config.ignoreSignal(Signal.SIGXCPU);
	    
	    // ENABLING LOG CALLBACK
	    Config.enableLogCallback(new LogCallback() {
	        public void apply(LogMessage message) {
	            Log.d(TAG_FFMPEG, message.getText());
	        }
	    });
	    
	    // Verbose level sends ffmpeg's detailed output through the log callback registered above.
	    Config.setLogLevel(Level.AV_LOG_VERBOSE);
	    
	    // OPENING PIPE
	    currenteNamedPipe = Config.registerNewFFmpegPipe(this);
	    
	    if (VERBOSE) {Log.i(TAG_FFMPEG,"Pipe opened: "+currenteNamedPipe);}
	    String pipes = " "+currenteNamedPipe;
	    // The pipe path is placed between the input and output argument strings: inputs "A",
	    // outputs "B" and pipe P give "-y A P B"; -y lets ffmpeg overwrite the output.
	    String command = "-y "+ffmpegArgsIn+pipes+" "+ffmpegArgsOut;
	    Log.i(TAG_FFMPEG, "Command: "+command);
	    
	      
	    // CALLING FFMPEG
	    ffmpegExecutionId = FFmpeg.executeAsync(command, (executionId, returnCode) -> {
	    	// Runs on completion; a success notifies Unity once and clears callbackObject so no
	    	// error report can follow.
	    	Config.printLastCommandOutput(Log.INFO);
	    	
	    	if (VERBOSE) {Log.i(TAG_FFMPEG,"FFMpeg returned: "+returnCode);}
	    	
	        if (returnCode == Config.RETURN_CODE_SUCCESS) {
	        	if (VERBOSE) {Log.i(TAG_FFMPEG,"Async command execution completed successfully.");}
	        	
	        	if (callbackObject != null)
	        	{
	        		UnityPlayer.UnitySendMessage(callbackObject, "FFMpegExportSuccess", "0");
	        		callbackObject = null;
	        	}
	    	    
	        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
	        	// A cancel is reported as "FFMPEG 255"; when HandleFfmpegVideoError itself
	        	// cancelled the run, it has already cleared the pipe, the id and callbackObject,
	        	// so this second call sends nothing.
	        	HandleFfmpegVideoError("FFMPEG 255");
	        } else {
	        	HandleFfmpegVideoError("FFMPEG "+returnCode);
	        }
	    });
	    
	    if (VERBOSE) {Log.i(TAG_FFMPEG,String.format("Async command satarted %d", ffmpegExecutionId));}
	    
	    // The caller gets the pipe path; writing to it starts lazily with the first appended
	    // frame.
	    return currenteNamedPipe;
	}
    
    /**
     * Write end of the named pipe, opened on the first frame and closed by finishVideo.
     */
    FileOutputStream out;
	/**
	 * Path of the pipe registered by startFFmpegVideo; set to null by HandleFfmpegVideoError.
	 */
	public String currenteNamedPipe = null;
	/**
	 * Opens the pipe only once per export. Opening a named pipe for writing blocks until a reader
	 * opens it, which here is the asynchronously started ffmpeg.
	 */
	private boolean openPipeWriteStream()
	{
		if (out == null)
		{
			if (VERBOSE) {Log.i(TAG_FFMPEG,"Opening Stream Pipe: "+currenteNamedPipe);}
			
			try
		    {
				// A failure clears out and returns false, which appendVideo stores in
				// currentVideoExportSuccess, so later frames are refused.
				out = new FileOutputStream(currenteNamedPipe);
		    }
		    catch(Exception exc)
		    {
		    	Log.i(TAG_FFMPEG, "Failed to open pipe: "+ exc.getMessage());
		    	
		    	out = null;
		    	
		    	return false;
		    }
			
			if (VERBOSE) {Log.i(TAG_FFMPEG,"Stream Pipe opened");}
		}
		
		return true;
	}
    
	/**
	 * Checks glGetError after each GL step and logs its code, or a success line, with the step's
	 * name.
	 */
	private void printGLError(String context)
	{
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
		{
			Log.i(TAG_FFMPEG,"GL Error "+context+": "+error);
		}
		else
		{
			Log.i(TAG_FFMPEG,"GL Success "+context);
		}
	}
	
    //Reads the texture as RGBA through a temporary framebuffer and sends it to the ffmpeg pipe
	public boolean appendVideoFromTexturePtr(int texturePtr, int textureWidth,int textureHeight, int textureSize) {
		
	     // textureSize must cover the read: RGBA with unsigned bytes needs width*height*4, e.g.
	     // 1280x720 needs 3,686,400 bytes.
	     ByteBuffer buffer = ByteBuffer.allocate(textureSize);
	     
	     Log.i(TAG_FFMPEG,"Reading from OpenGL - Texture id: "+texturePtr+" size: "+textureSize);
	     
	     int[] viewPortInfo = new  int[4];
	     int[] fbId = new  int[1];
	     fbId[0] = -1 ; 
	     // The viewport is read only for logging; the framebuffer binding is kept so it can be
	     // restored after the read.
	     GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPortInfo, 0);
	     printGLError("Get GL_VIEWPORT");
	     
	     GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING,fbId,0);
	     
	     printGLError("Get GL_FRAMEBUFFER_BINDING");
	     
	     Log.i(TAG_FFMPEG,"Pre viewport "+viewPortInfo[0]+" - "+viewPortInfo[1]+" - "+viewPortInfo[2]+" - "+viewPortInfo[3]);
	     Log.i(TAG_FFMPEG,"Pre buffer id "+fbId[0]);
	     
	     int[] intArray = new  int[1];
	     // These GLES20 calls need the GL context to be current on the calling thread, so this
	     // must run on the rendering thread.
	     GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	     printGLError("glDisable Depth");

	     // A temporary framebuffer with the texture as its color attachment lets glReadPixels read
	     // the texture contents.
	     GLES20.glGenFramebuffers(1, intArray,0);
	     printGLError("glGenFramebuffers");
	     
	     GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,intArray[0]);
	     printGLError("glBindFramebuffer");
	   
	     GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturePtr);
	     printGLError("glBindTexture");
	     
	     GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,texturePtr, 0);
	     printGLError("glFramebufferTexture2D");
	     
	     // glReadPixels starts at the lower-left origin, so rows arrive bottom first; the bytes go
	     // straight to the pipe without reordering.
	     GLES20.glReadPixels(0, 0, textureWidth, textureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
	     printGLError("glReadPixels");
	     
	     // restore the previously bound framebuffer
	     if (fbId[0] != -1)
	     {
	    	 // Restores the framebuffer that was bound before, so the renderer continues drawing
	    	 // where it was.
	    	 GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,fbId[0]);
	     }
	     else
	     {
	    	 GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	     }
	     printGLError("glBindFramebuffer pre");
	     
	     // The temporary framebuffer is deleted each call, so every frame creates and destroys
	     // one.
	     GLES20.glDeleteFramebuffers(1, intArray,0);
	     printGLError("glDeleteFramebuffers");
	     
	     // Depth testing is switched back on whatever its state was before this call.
	     GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	     printGLError("glEnable Depth");
	     
			 // buffer is a heap ByteBuffer, so array() returns the pixel bytes read above.
			 return appendVideo(buffer.array());
			 
			}
	
	/**
	 * Goes false on the first pipe-open or write failure and stays false until startFFmpegVideo
	 * resets it; appendVideo and finishVideo check it.
	 */
	public Boolean currentVideoExportSuccess = true;
	private boolean appendVideo(byte[] frame)
	{
		// The pipe opens lazily on the first frame; once a failure is recorded, no new open is
		// tried.
		if (currentVideoExportSuccess)
		{
			currentVideoExportSuccess = openPipeWriteStream();
		}
		
		if (!currentVideoExportSuccess)
			return false;
		
		if (VERBOSE) {Log.i(TAG_FFMPEG,"Appending to video");}
		
		try
		{
			out.write(frame);
			out.flush();
		}
		catch(Exception exc)
		{
			// A failed write tears down the export: the pipe is closed, ffmpeg cancelled and Unity
			// told once through FFMpegExportFailed.
			currentVideoExportSuccess = false;
			
			HandleFfmpegVideoError("Write to pipe error: "+exc.getMessage());
			return false;
		}
		
		return  currentVideoExportSuccess;
	}
	
	 public boolean appendVideoBase64(String base64)
	{
		 if (VERBOSE) {Log.i(TAG_FFMPEG,"appendVideoBase64");}
		 
		 // Decodes the base64 frame with Base64.DEFAULT and passes the raw bytes to appendVideo.
		 return appendVideo(Base64.decode(base64, Base64.DEFAULT));
			 
    }
	 
	 public boolean finishVideo()
	 {
		 if (VERBOSE) {Log.i(TAG_FFMPEG,"Finish Video"); }
		 
		 if (out != null)
		 {
			 try
			 {
				 // Closing the write end gives ffmpeg end of input, so it can finish the file and
				 // run its completion callback.
				 out.close();
				 
				 Config.closeFFmpegPipe(currenteNamedPipe);
			 }
			 catch(Exception exc)
			 {
			 }
		 }
		 
		 // A recorded failure runs the error path, which tears down whatever is still open;
		 // otherwise the pipe is unregistered.
		 if (!currentVideoExportSuccess)
		 {
			 HandleFfmpegVideoError(null);
		 }
		 else if (currenteNamedPipe != null)
		 {
			 if (VERBOSE) {Log.i(TAG_FFMPEG,"Closing pipe: "+currenteNamedPipe); }
			 Config.closeFFmpegPipe(currenteNamedPipe);
		 }
		 
		 return  currentVideoExportSuccess;
	 }
	 
	 /**
	  * Name of the GameObject that receives the export result; cleared after the first
	  * notification so at most one result is sent.
	  */
	 public String callbackObject = null;
	 /**
	  * Closes the pipe and cancels ffmpeg if either is still present, then resets the export
	  * fields. Unity hears about it only if something was actually torn down and a receiver is
	  * still set, so a second call after cleanup sends nothing.
	  */
	 private void HandleFfmpegVideoError(String msg)
	 {
		 if (msg == null)
			 msg = "";
		 
		 Log.i(TAG_FFMPEG,"Handle error "+msg);
		 
		 boolean killedFFMPEG = false;
		 
		 // killedFFMPEG records that the export was still live; a call after cleanup finds both
		 // fields cleared.
		 if (currenteNamedPipe != null)
		 {
			 killedFFMPEG = true;
			 Config.closeFFmpegPipe(currenteNamedPipe);
		 }
		 if (ffmpegExecutionId != -1)
		 {
			 killedFFMPEG = true;
			 FFmpeg.cancel(ffmpegExecutionId);
		 }
		 
		 currentVideoExportSuccess = false;
		 ffmpegExecutionId = -1;
		 
		 currenteNamedPipe = null;
		 
		 // msg may be empty when finishVideo reports an earlier failure.
		 if (callbackObject != null && killedFFMPEG)
		 {
			 Log.i(TAG_FFMPEG,"Error: "+msg);
			 
			 UnityPlayer.UnitySendMessage(callbackObject, "FFMpegExportFailed", msg);
			 callbackObject = null;
		 }
	 }
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// mUtils is created in onCreate after super.onCreate and released here after
		// super.onDestroy.
		mUtils.onDestroy();
	}
	
	//------manage incoming files
    //get Intent with json game data for import
    private void handleIntent(Intent intent) {
    	
    	Log.i("TacticalPad","handleIntent");
    	
    	// Cleared first, so an intent without a readable stream never leaves an older stream in
    	// place to be copied.
    	projectFileInputStream = null;
		
		// Intents without data, such as a plain launch, change nothing else here, including uri.
		Uri data = intent.getData();
		if (data == null)
		{
			Log.i("TacticalPad","no URI");
			return;
		}
		
		
		// Saved for every intent with data and sent to Unity's UriScheme handler in onResume.
		uri = data.toString();
		
		String uriPath = data.getPath();
		if (uriPath != null && uriPath.length() > 0)
			Log.i("TacticalPad",uriPath);
		
		String urischeme = data.getScheme();
		if (urischeme != null && urischeme.length() > 0)
			Log.i("TacticalPad",urischeme);
		
		if (data.getScheme().equals("file")) {
			fileName = data.getLastPathSegment();
		}
		else if(data.getScheme().startsWith("tacticalpad"))
		{
			//url game handler, no file name is taken; the uri is passed to the game on resume
		}
		else {
			// handle potential emails with attachments
			fileName = getEmailFileNameNew(getApplication().getContentResolver(), data);
			
		}
		
        try {
			// A stream is opened for every scheme; when it fails the field stays null and no copy
			// is attempted.
			projectFileInputStream = getApplication().getContentResolver().openInputStream(data);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null && msg.length() > 0)
				Log.i("TacticalPad",msg);
			
			Log.i("TacticalPad","File not found");
		}
	}
    
    /**
     * Reads DISPLAY_NAME from the first row of a query that asks only for that column.
     */
    private static String getEmailFileName(ContentResolver resolver, Uri data) {
		Cursor cursor = resolver.query(data, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		cursor.moveToFirst();
		
		int fileNameColumnId = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		if (fileNameColumnId >= 0)
			return cursor.getString(fileNameColumnId);
		else
			return null;
	}
    
    /**
     * Asks the provider for all columns and returns the first row's DISPLAY_NAME; it returns
     * "email.<ext>" if the column is absent and "attached.<ext>" if anything throws, such as a
     * null cursor.
     */
    private static String getEmailFileNameNew(ContentResolver resolver, Uri data) {
		try {
			//attempt to retrieve the file name from the package - otherwise ignore and return generic name
			Cursor cursor = resolver.query(data, null, null, null, null);
			
	    	int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	
	    	
			cursor.moveToFirst();
			
			// The returned name still goes through copyFileToProjectsFolder's extension and
			// free-name checks.
			if (nameIndex >= 0)
			{
				String fileName = cursor.getString(nameIndex);
				Log.i("TacticalPad","Attached filename: "+fileName);
				
				return fileName; 
			}
			else
				return "email."+getDefaultExtension();
		} catch (Exception e) {
			Log.i("TacticalPad","Exception content: "+e.getMessage());
		}
		
		return "attached."+getDefaultExtension();
	}
    
    
    /**
     * Picks the project extension from the package name: "futsal" gives pef2, otherwise "basket"
     * gives peb2, otherwise, or when PACKAGE_NAME is null, pej2.
     */
    private static String getDefaultExtension() {
    	String ext = "pej2";
    	if (PACKAGE_NAME != null)
    	{
	    	// futsal is checked first, so a package name containing both words gets pef2.
	    	if (PACKAGE_NAME.contains("futsal"))
	    	{
	    		ext = "pef2";
	    	}
	    	else if (PACKAGE_NAME.contains("basket"))
	    	{
	    		ext = "peb2";
	    	}
    	}
    	
    	return ext;
    }
    
    /**
     * Copies all of in into dst, creating or truncating the file, and closes both streams when the
     * copy ends normally.
     */
    private void copy(InputStream in, File dst) throws IOException {
    	Log.i("TacticalPad","copying file");
    	OutputStream out;
    	
		try {
			out = new FileOutputStream(dst);
			
		} catch (FileNotFoundException e) {
			Log.i("TacticalPad","File not found " + e.getMessage());
			throw e;
		}

	    byte[] buf = new byte[1024];
	    int len;
	    // read returns -1 at end of stream, which ends the loop; each pass writes only the len
	    // bytes just read.
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }

	    in.close();
	    out.close();
	}
	
    //-------take photo
    private File createImageFile(String prefix) throws IOException {
    	// The photo goes in the app cache folder, which the FileProvider has to expose for the
    	// camera app to write there.
    	String storageDir = getCacheDir().getAbsolutePath();
    
    	// Create an image file name
        File image = File.createTempFile(prefix,".jpg",new File(storageDir));
        
        
        // The path is kept so handlePhotoTaken can report it after the camera returns in
        // onActivityResult.
        takePhotoPath = image.getAbsolutePath();
        Log.i("TacticalPad", "Photo: image created at "+takePhotoPath);
        
    	return image;
    }
    
    /**
     * Starts the camera app with a cache file as its output. The outcome reaches Unity's
     * EtceteraAndroidManager: success through onActivityResult, cancel right away when no camera
     * app exists or the file cannot be created.
     */
    public void promptToTakePhoto(String prefix)
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(prefix);
            } catch (IOException ex) {
                // Error occurred while creating the File
            	Log.i("TacticalPad", "Photo: error creating file");
            	
            	UnityPlayer.UnitySendMessage("EtceteraAndroidManager", "photoChooserCancelled", "");
                return;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The content URI plus write and read flags let the camera app write into the
                // cache file.
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName()+".provider", photoFile);
                
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                
                Log.i("TacticalPad", "Photo: starting intent");
                
                // The result comes back in onActivityResult with REQUEST_TAKE_PHOTO.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
        else
        {
        	
        	Log.i("TacticalPad", "Photo: no intent found");
        	
        	handlePhotoTaken(false);
        }
    }
    
    /**
     * Success sends the saved photo path; failure sends an empty string.
     */
    public void handlePhotoTaken(boolean success)
    {
    	if (success)
    	{
    		UnityPlayer.UnitySendMessage("EtceteraAndroidManager", "photoChooserSucceeded", takePhotoPath);	
    	}
    	else
    	{
    		UnityPlayer.UnitySendMessage("EtceteraAndroidManager", "photoChooserCancelled", "");
    	}
    }
    
    //resize image taken
    public static void resizeImageAtPath( String filepath, int width, int height ) throws FileNotFoundException
	{
		// Holds the EXIF rotation in degrees; any EXIF read error counts as no rotation.
		int orientation = 0;

		// retrieve the orientation before resizing, rotate by the same amount
		try
		{
			ExifInterface eif = new ExifInterface( filepath );
			orientation = eif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			if( orientation == ExifInterface.ORIENTATION_ROTATE_180 )
			{
				orientation = 180;
			}
			else if( orientation == ExifInterface.ORIENTATION_ROTATE_90 )
			{
				orientation = 90;
			}
			else if( orientation == ExifInterface.ORIENTATION_ROTATE_270 )
			{
				orientation = 270;
			}
			else
			{
				orientation = 0;
			}
		}
		catch( Exception e )
		{
			orientation = 0;
		}

		// first decode the bounds only
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile( filepath, options );
	    int sourceWidth = options.outWidth;
	    int sourceHeight = options.outHeight;
	    int inSampleSize = 1;

	    // Halves while half the width still exceeds the target: 4000 wide with target 900 gives
	    // 2000 (size 2), then 1000 (size 4), and stops because 500 is not above 900.
	    if(width > 0 && sourceWidth > width )
	    {
	        //reduce resolution
	        while( sourceWidth / 2 > width )
	        {
	            sourceWidth /= 2;
	            sourceHeight /= 2;
	            inSampleSize *= 2;
	        }
	    }
	    
	    Log.i("Prime31", "resizeImageAtPath ");

		// decode with inSampleSize

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inDither = false;
		// inSampleSize shrinks by that power of two while decoding, so a large photo is never
		// fully loaded.
		decodeOptions.inSampleSize = inSampleSize;
		decodeOptions.inScaled = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(filepath, decodeOptions);
		
		Log.i("Prime31", "found image: "+sampledSrcBitmap);
		
		// A null decode means the file is missing or not an image; it is reported as
		// FileNotFoundException.
		if(sampledSrcBitmap == null )
		{
			Log.e("Prime31", "no image at path");
			throw new FileNotFoundException();
		}

		Log.i("Prime31", "resizing image at path: " + filepath );

	    // A 0x0 target keeps the sampled size, which makes the scale 1 below.
	    if( width == 0 && height == 0 )
		{
		    width = sourceWidth;
		    height = sourceHeight;
		}

		Log.i("Prime31", "width: " + sourceWidth + "  h: " + sourceHeight);
		Log.i("Prime31", "Desired width: " + width + "  h: " + height);

		float sWidth = sourceWidth;
		float sHeight = sourceHeight;

		// The larger ratio makes the scaled image cover the target in both dimensions, and the
		// excess is cropped below: 1000x750 to 400x400 gives max(0.4, 0.533) = 0.533.
		float scale = Math.max( width / sWidth, height / sHeight );

		Log.i("Prime31", "Scale width: " + scale + "  h: " + scale);

		Matrix m = new Matrix();
		m.postScale( scale, scale );

		// rotate the image to yield the correct orientation
		if( orientation != 0 )
		{
			// Rotation is applied after scaling in the same matrix; the crop is computed on the
			// unrotated source.
			m.postRotate( orientation );
		}

		Bitmap croppedBitmap = null;

	    try {
            //do calculations for cropping to centre
            float sourceRatio = sWidth / sHeight;
            float newRatio = width / (float) height;

            if( sourceRatio < newRatio )
            {
                //source is to tall. Cropped top and bottom
                int outHeight = (int)( sWidth / newRatio + 0.5f );
                // A source taller than the target ratio keeps full width and a centered band of
                // rows outHeight high.
                croppedBitmap = Bitmap.createBitmap( sampledSrcBitmap, 0, ( sourceHeight - outHeight ) / 2, sourceWidth, outHeight, m, true );
            }
            else if( sourceRatio > newRatio )
            {
                //source is to wide. Cropped sides
                int outWidth = (int)( sHeight * newRatio + 0.5f );
                // A wider source keeps full height and centered columns: 1000x750 to a square
                // gives outWidth 750 from x 125, which becomes 400x400 after scaling.
                croppedBitmap = Bitmap.createBitmap( sampledSrcBitmap, ( sourceWidth - outWidth ) / 2, 0, outWidth, sourceHeight, m, true );
            }
            else
            {
                //no cropping needed
                croppedBitmap = Bitmap.createBitmap( sampledSrcBitmap, 0, 0, sourceWidth, sourceHeight, m, true );
            }
		  } catch (Exception ex) {
			Log.i("Prime31", "Falhou createBitmap");
			throw ex;
		 }

		    
		    Log.i("Prime31", "Bitmap Created "+filepath);

		// save the resized image over the original file
		FileOutputStream fo = new FileOutputStream(filepath);

		// The resized JPEG, at quality 100, overwrites the original file at filepath.
		croppedBitmap.compress( Bitmap.CompressFormat.JPEG, 100, fo );
		try { fo.close(); } catch( IOException e ) {}
	}
    
}
