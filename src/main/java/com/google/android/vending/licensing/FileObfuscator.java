/*
 * Keeps a string-to-string map of license values and saves it to an encrypted file named after the
 * device ID in the app's external files folder. The constructor seeds the map, loadValues merges
 * the file's entries into it, putString and getString work on it in memory, and commit writes
 * every entry back. All state is static, so each new instance replaces the salt, IDs, context and
 * map seen by every other instance. Both file methods derive the same AES key from the application
 * ID plus device ID and the salt, so a file can be read back only with those same three values.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class FileObfuscator
{
    // Constants for Obfuscation-----------------------------------------
    public final static int DEVICE_ID = 55139;
    /**
     * These numbers serve as map keys in their decimal string form; for example, LICENSE_STATUS
     * becomes the key "11681".
     */
    public final static int VERSION = 38943;
    public final static int LICENSE_STATUS = 11681;
    public final static int FIRST_EXEC = 25660;
    public final static int LICENSE_DATE = 54150;
    public final static int INDEX = 41061;
    //----------------------------------------------------------------------


    private static final String TAG = "FileObfuscator";

    //File Obfuscation
    // Constants controlling encryption/decryption
    private final static byte[] IV = new byte[]
            { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };

    private static final String KEYGEN_ALGORITHM =
            "PBEWITHSHAAND256BITAES-CBC-BC";

    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    private static byte[] mSalt;

    private static Context mContext;
    private static String mApplicationId;
    private static String mDeviceID;
    /**
     * The single map shared by all instances; entries other than the constructor's exist only once
     * they are put or loaded from the file.
     */
    private static HashMap<String, String> mValues;

    /**
     * Replaces the shared map, so values put through an earlier instance are dropped. The license
     * status, license date and first-run entries start as empty strings, and getString returns its
     * default for them until real values are loaded or put.
     */
    public FileObfuscator(byte[] salt, String applicationId, String deviceId, Context context)
    {
        mValues = new HashMap<String, String>();
        mContext = context;
        mSalt = salt;
        mApplicationId = applicationId;
        mDeviceID = deviceId;

        mValues.put(Integer.toString(LICENSE_STATUS), "");
        mValues.put(Integer.toString(LICENSE_DATE), "");
        mValues.put(Integer.toString(DEVICE_ID), deviceId);
        mValues.put(Integer.toString(VERSION), applicationId);
        mValues.put(Integer.toString(FIRST_EXEC), "");
    }

    /**
     * Changes only the in-memory map; commit must be called to write it to the file.
     */
    public void putString(String key, String value)
    {
        mValues.put(key, value);
    }

    /**
     * Returns _default when the key is missing or still holds the empty value the constructor put
     * there.
     */
    public String getString(String key, String _default)
    {
        if(mValues.containsKey(key))
            if(mValues.get(key) != "")
                return mValues.get(key);

        return _default;
    }

    /**
     * Entries in the file overwrite or add to the map, and keys absent from the file keep their
     * current values. A checked exception, including a missing file on first run, is printed and
     * ends the method.
     */
    public void loadValues()
    {
        try
        {
            File file = new File(mContext.getExternalFilesDir(null), mDeviceID);
            FileInputStream is = new FileInputStream(file);
            // 1024 iterations, a 256-bit key and the password applicationId + deviceId; commit
            // uses the same values, which is what lets this method read commit's output.
            KeySpec keySpec = new PBEKeySpec((mApplicationId + mDeviceID).toCharArray(), mSalt, 1024, 256);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            SecretKey tmp = keyFactory.generateSecret(keySpec);
            SecretKeySpec secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // Uses the fixed IV constant, the same one commit uses.
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));

            int length = (int)file.length();
            int offset = 0;
            int read = 0;
            byte[] buffer = new byte[length];

            // Loops because one read may return fewer bytes than requested; stops early at end of
            // stream.
            while(offset < length)
            {
                read = is.read(buffer, offset, length - offset);

                if(read == -1)
                    break;

                offset += read;
            }

            // The file holds Base64 text of the ciphertext, so it is decoded before decryption.
            byte[] bytes = Base64.decode(buffer, Base64.DEFAULT);

            buffer = cipher.doFinal(bytes);

            // Each line is one entry in the key==*==value form that commit writes.
            String[] parsed = new String(buffer).split("\n");

            for(int i=0; i<parsed.length; i++)
            {
                String[] tmp0 = parsed[i].split("==\\*==");
                mValues.put(tmp0[0], tmp0[1]);
            }

            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
    }

    public void commit()
    {
        // Every entry, including those seeded by the constructor, is written on its own line.
        StringBuilder sb = new StringBuilder();

        Iterator<?> iter = mValues.entrySet().iterator();

        while (iter.hasNext())
        {
            @SuppressWarnings("rawtypes")
            Map.Entry mEntry = (Map.Entry) iter.next();
            sb.append((String)mEntry.getKey() + "==*==" + mEntry.getValue() + "\n");
        }

        try
        {
            File SDroot = mContext.getExternalFilesDir(null);
            File file = new File(SDroot, mDeviceID);
            FileOutputStream fileOut = new FileOutputStream(file);
            KeySpec keySpec = new PBEKeySpec((mApplicationId + mDeviceID).toCharArray(), mSalt, 1024, 256);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            SecretKey tmp = keyFactory.generateSecret(keySpec);
            SecretKeySpec secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            // Bytes flow from plaintext through the cipher and Base64 into the file, the reverse
            // of loadValues.
            Base64OutputStream base64Out = new Base64OutputStream(fileOut, Base64.DEFAULT);
            CipherOutputStream cipherOut = new CipherOutputStream(base64Out, cipher);
            cipherOut.write(sb.toString().getBytes());

            cipherOut.flush();
            // Closing the cipher stream pushes the final padded block through; without it the last
            // block would be missing and loadValues could not decrypt the file.
            cipherOut.close();
            base64Out.close();
            fileOut.flush();
            fileOut.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
    }
}
