package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Log;

import com.elnora.tacticalpad.TacticalPadAndroidActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Date;
import java.util.Random;

public class TacticalPadPolicy implements Policy
{
    /**
     * Status codes stored in the file and returned by allowAccess and getLicenseStatus.
     */
    public final static int LICENSED = 44342;
    public final static int NOT_LICENSED = 31019;
    public final static int RETRY = 50259;
    protected static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000L;
    public static final long MILLISECS_PER_HOUR = 60 * 60 * 1000L;

    public final static int NEW_LICENSE = 42273;

    public final static int OLD_LICENSE = 21563;

    public final static int OLDEST_LICENSE = 37724;


    private static final String TAG = "TacticalPadPolicy";

    /**
     * When true, allowAccess grants access before any other check.
     */
    public static boolean exceptionNotHandled = false;

    //Policy Obfuscation
    private static boolean[] mBoolChar = new boolean[512];
    /**
     * Marks a date that was never stored; it is the default passed to getString for both dates.
     */
    private static final long DEFAULT_TIME = Long.MIN_VALUE;
    private static final long MILLIS_PER_MINUTE = 1000 * 60;

    /**
     * Static, so the first constructed policy creates it and later ones reuse it; their salt and
     * IDs are ignored.
     */
    private static FileObfuscator mFileObfuscator;
    /**
     * Set by allowAccess during the first seven days and read by getLicenseStatus.
     */
    private static boolean mRefundPeriod;

    private long mLastT = OLDEST_LICENSE; //oldest license
    private long mLicenseDate;
    private long mFirstExecDate;
    Random mRand = new Random(System.nanoTime());

    private long dT;

    private long mCpuTimeStamp;

    private long mSensorTimeStamp;

    private float mSensorX;

    private float mSensorY;

    private float mYDpi;

    private float mXDpi;

    private float mMetersToPixelsX;

    private float mMetersToPixelsY;

    private float mXOrigin;

    private float mYOrigin;

    private float mHorizontalBound;

    private float mVerticalBound;

    private float mLastDeltaT;

    private static Context mContext;

    // Used to store the last server response code.
    private int mLastResponse;

    // Index used to triple verify the response code
    private int mIndex;

    // The validity timestamp
    private long mValidityTimestamp;

	/**
	 * Sets up the shared state and then reads four values, each with a default for when nothing is
	 * stored: both dates default to DEFAULT_TIME, the status to NOT_LICENSED and the index to 0.
	 */
	public TacticalPadPolicy(byte[] salt, String applicationId, String deviceId, Context context)
	{
		mContext = context;

		if(mFileObfuscator == null)
           mFileObfuscator = new FileObfuscator(salt, applicationId, deviceId, mContext);

	    mFileObfuscator.loadValues();

		mFirstExecDate = Long.parseLong(mFileObfuscator.getString(Integer.toString(FileObfuscator.FIRST_EXEC), Long.toString(DEFAULT_TIME)));
		mValidityTimestamp = Long.parseLong(mFileObfuscator.getString(Integer.toString(FileObfuscator.LICENSE_DATE), Long.toString(DEFAULT_TIME)));
		mLastResponse = Integer.parseInt(mFileObfuscator.getString(Integer.toString(FileObfuscator.LICENSE_STATUS), Integer.toString(NOT_LICENSED)));
		mIndex = Integer.parseInt(mFileObfuscator.getString(Integer.toString(FileObfuscator.INDEX), Integer.toString(0)));

		// Fills mBoolChar with random values; its length of 512 also bounds the random index
		// chosen below to 0 through 511.
		for(int i=0; i<mBoolChar.length; i++)
        {
            int tmp = mRand.nextInt(2);

            if(tmp != 0)
                mBoolChar[i] = true;
            else
                mBoolChar[i] = false;
        }

		// No stored first-run date means this is the first run. The current time becomes the start
		// of the seven-day period used by allowAccess, and the starting values are saved at once.
		if(mFirstExecDate == DEFAULT_TIME)
        {
            int myRandomNumber = mRand.nextInt(mBoolChar.length);

            mIndex = myRandomNumber;
            mFileObfuscator.putString(Integer.toString(FileObfuscator.FIRST_EXEC), Long.toString(new Date().getTime()));
            mFileObfuscator.putString(Integer.toString(FileObfuscator.INDEX), Integer.toString(mIndex));
            mFileObfuscator.putString(Integer.toString(FileObfuscator.LICENSE_STATUS), Integer.toString(NOT_LICENSED));
            mFileObfuscator.putString(Integer.toString(FileObfuscator.LICENSE_DATE), Long.toString(DEFAULT_TIME));
            mFileObfuscator.commit();
        }
	}

	/**
	 * Process a new response from the license server. The response code and
	 * the time it was received are stored for future policy decisions.
	 *
	 * @see com.google.android.vending.licensing.Policy#processServerResponse(int,
	 *      com.google.android.vending.licensing.ResponseData)
	 */
	@Override
	public void processServerResponse(int response, ResponseData rawData)
    {
        mLastDeltaT = dT;

        // advance the random generator
        mRand.nextFloat();
        mRand.nextFloat();
        mRand.nextFloat();
        mRand.nextFloat();
        mRand.nextFloat();
        mRand.nextFloat();
        mRand.nextFloat();

        // Update the last one with actual data
        mFileObfuscator.putString(Integer.toString(FileObfuscator.LICENSE_STATUS), Integer.toString(response));
        mFileObfuscator.putString(Integer.toString(FileObfuscator.LICENSE_DATE), Long.toString(new Date().getTime()));

        // commit followed by loadValues writes the new status and date to the file and reads them
        // back into the shared map.
        mFileObfuscator.commit();
        mFileObfuscator.loadValues();
    }

	/**
	 * Sends the device's ANDROID_ID to the Unity object Main Camera through DeviceIdMessage; it
	 * needs a constructed policy, because it reads the static context.
	 */
	public static void getDeviceId()
    {
        UnityPlayer.UnitySendMessage("Main Camera", "DeviceIdMessage", new String(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
    }

	/**
	 * Returns RETRY until a policy has been constructed, LICENSED once allowAccess has found the
	 * first seven days, and otherwise the stored status, defaulting to NOT_LICENSED.
	 */
	public static int getLicenseStatus()
    {
        if(mContext != null)
        {
            Log.d("Policy", "Context not null");
            ApplicationInfo ai = mContext.getApplicationInfo();
            String srcPath = ai.sourceDir;
            String[] entries = new File(srcPath).list();

            if(entries != null)
            {
                for(int i=0; i<entries.length; i++)
                {
                }
            }

            int ret =
                mRefundPeriod ? LICENSED : Integer.parseInt(mFileObfuscator.getString(Integer.toString(FileObfuscator.LICENSE_STATUS), Integer.toString(NOT_LICENSED)));

            if(TacticalPadAndroidActivity.mIsDebug == true)
                System.exit(0);

            return ret;
        }

        return TacticalPadPolicy.RETRY;
    }

	@Override
	public int allowAccess()
	{
		if (exceptionNotHandled)
			return LICENSED;

		mLastDeltaT = dT;

		// advance the random generator
		mRand.nextFloat();
		mRand.nextFloat();
		mRand.nextFloat();
		mRand.nextFloat();

		System.currentTimeMillis();

		long newTime = 0;
		long firstExecSpanDay = 0;
		Date firstExecDateStruct = null;

		newTime = new Date().getTime();
		// Whole days since first run, by integer division: 7 days 23 hours gives 7 and still falls
		// within the period, while exactly 8 days gives 8.
		firstExecSpanDay = (newTime - mFirstExecDate) / MILLISECS_PER_DAY;
		firstExecDateStruct = new Date(mFirstExecDate);

		if(firstExecSpanDay <= 7) //7 days allowed without user control
            {
                mRefundPeriod = true;

                return LICENSED;
            }

		mRand.nextFloat();
		mRand.nextFloat();
		mRand.nextFloat();

		// mLastResponse is the status read when the policy was built; RETRY or any other value
		// falls through to NOT_LICENSED.
		if(mLastResponse == LICENSED)
        {
            mLicenseDate = Long.parseLong(mFileObfuscator.getString(Integer.toString(FileObfuscator.LICENSE_DATE), Long.toString(DEFAULT_TIME)));

            // Example: a license date 179 days 20 hours ago gives 179 after the division and stays
            // LICENSED, while 180 full days gives NOT_LICENSED.
            long licenseDays = new Date().getTime() - mLicenseDate;

            // convert milliseconds to days
            licenseDays /= MILLISECS_PER_DAY;

            // a stored license is accepted for 180 days
            if(licenseDays >= 180)
            {
                return NOT_LICENSED;
            }
            else
            {
                return LICENSED;
            }
        }
        else if(mLastResponse == NOT_LICENSED)
        {
            return NOT_LICENSED;
        }

		return NOT_LICENSED;
	}
}
