/*
 * Holds string checks, AES/CBC encryption and decryption keyed by a password's UTF-8 bytes, an app
 * version lookup and an append-only file logger. Both cipher methods share one cached key and one
 * IV, and every helper turns failure into null, an empty string or silence.
 */
package privedex.tools;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import privedex.modules.Beton;

public final class StringTools {
	private static final String TAG = "Beton-java/StringTools";
	private StringTools() {
	}
	
	public static boolean isNullOrEmpty(String _value) {
		return _value == null || _value.isEmpty();
	}
	
	/**
	 * With _trim true, whitespace-only text such as "  " also counts as empty.
	 */
	public static boolean isNullOrEmpty(String _value, boolean _trim) {
		return _value == null || (_trim ? _value.trim().isEmpty() : _value.isEmpty());
	}
	
	public static final String ALGO = "AES/CBC/PKCS5Padding";
	
	// Key is built from the password and reused while the same password is given
	protected static volatile SecretKeySpec KEY_SPEC = null;
	/**
	 * Both directions use this same IV, so decryption undoes encryption when given the same
	 * password.
	 */
	protected static final IvParameterSpec IVSPEC =  new IvParameterSpec(new byte[16]);
	
	public static byte[] AES128EncryptWithKey(final String _data, final String _pwd) {
		byte[] res = null;
		try {
			res = AES128EncryptWithKey(_data.getBytes("UTF-8"), _pwd);			
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "Unable to encrypt with aes128");
		}
		
		return res;
	}
	
	/**
	 * The password bytes become the key unchanged, so AES accepts only passwords that encode to
	 * 16, 24 or 32 bytes; other lengths make init throw and the method returns null.
	 */
	public static byte[] AES128EncryptWithKey(byte[] _data, final String _pwd) {
		byte[] res = null;
		try {
			final byte[] pwd = _pwd.getBytes("UTF-8");
			SecretKeySpec keySpec = KEY_SPEC;
			// A cheap volatile read comes first; the lock is taken only when the password changed,
			// and the second check stops two threads from building the key twice.
			if (null == keySpec || !Arrays.equals(keySpec.getEncoded(), pwd)) {
				synchronized (StringTools.class) {
					if (null == (keySpec = KEY_SPEC) || !Arrays.equals(keySpec.getEncoded(), pwd)) {
						KEY_SPEC = keySpec = new SecretKeySpec(pwd, "AES");
					}
				}
			}
			
		    final Cipher cipher = Cipher.getInstance(ALGO);
		    cipher.init(Cipher.ENCRYPT_MODE, keySpec, IVSPEC);
	
		    // PKCS5 padding always adds 1 to 16 bytes: 5 input bytes give 16 out, and 16 give 32.
		    res = cipher.doFinal(_data);			
		} catch (Exception e) {
			Log.w(TAG, "Unable to encrypt with aes128");
		}
		
		return res;
	}
	
	public static byte[] AES128DecodeWithKey(byte[] _encodedData, final String _pwd) {
		byte[] res = null;
		try {
			final byte[] pwd = _pwd.getBytes("UTF-8");
			SecretKeySpec keySpec = KEY_SPEC;
			if (null == keySpec || !Arrays.equals(keySpec.getEncoded(), pwd)) {
				synchronized (StringTools.class) {
					if (null == (keySpec = KEY_SPEC) || !Arrays.equals(keySpec.getEncoded(), pwd)) {
						KEY_SPEC = keySpec = new SecretKeySpec(pwd, "AES");
					}
				}
			}
			
			final Cipher cipher = Cipher.getInstance(ALGO);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, IVSPEC);
			// A wrong password or damaged input usually fails the padding check here, so the
			// method returns null.
			res = cipher.doFinal(_encodedData);	
		} catch (Exception e) {
			Log.w(TAG, "Unable to decode aes128");
		}
		return res;
	}
	
	public static String GetVersionName(Activity _activity) {
		String versionName = "";
		
		if(_activity != null) {
			PackageInfo pInfo = null;
			try {
				pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			} catch (Exception e) {
				Log.e("Beton", "Unable to get versino name", e);
			}			
			// A null activity or a failed lookup gives an empty string.
			versionName = (pInfo == null) ? ""  : pInfo.versionName;
		}
		
		return versionName;
	}
	
	public static void BasicFileDirectoryLog(final String _filename, final String _log) {
		if(_filename != null && _log != null) {
			try {
				// The file name is joined to the save directory string with no separator added;
				// append mode makes each call add one line.
				final FileOutputStream fos = new FileOutputStream(Beton.GetSaveDirectory() +_filename, true);
				try {
					fos.write(_log.getBytes());
					fos.write('\n');
				} finally {
					fos.close();
				}
			} catch (Exception e) {				
			}
		}
	}
}
