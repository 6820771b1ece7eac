/*
 * Saves and loads byte data as files in the activity's private files directory, using the key
 * directly as the file name. The byte-array save wraps the data in a stream and passes it to the
 * stream save. readSavedData opens the file through getSaved and buffers all of it in memory.
 * Failures come back as null or false, never as exceptions.
 */
package privedex.modules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import privedex.iface.IStorageManager;

public final class BasicStorageManager implements IStorageManager {
	
	protected static final int BUF_SIZE = 0x10000;
		
	@Override
	public byte [] readSavedData(String key) {
		InputStream is = getSaved(key);
		// A null or empty key or a missing file ends up here as null.
		if(is == null) return null;
		byte [] rv = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte [] buf = new byte [BUF_SIZE];
		int readCnt;

		try {
			do {
				readCnt = is.read(buf);
				if(readCnt > 0) baos.write (buf, 0, readCnt);
			} while (readCnt > 0);
			// Reached only once the loop hits end of stream, so a read error leaves rv null rather
			// than returning part of the data.
			rv = baos.toByteArray();
		} catch (Exception e) {
			/** Return default value **/
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				/** Return default value **/
			}
		}
		return rv;
	}

	@Override
	public InputStream getSaved(String fileName) {
		if(fileName == null || fileName.length() < 1) return null;
		
		InputStream fis;
		try {
			File saveFile = new File(Beton.GetActivity().getFilesDir(),
					fileName);
			fis = new FileInputStream(saveFile);
		} catch(Exception e) { fis = null; /** Return default value **/ }
		return fis;
	}

	@Override
	public boolean saveData(byte [] data, String key) {
		if(data == null) return false;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		boolean rv = saveData(bais, key);
		try {
			bais.close();
		} catch (IOException e) {}
		return rv;
	}

	@Override
	public boolean saveData(InputStream data, String key) {
		// The caller's stream is read to its end but not closed here.
		if(data == null || key == null || key.length() < 1) return false;
		
		FileOutputStream fos = null;
		
		// Local buffer is sufficient to save all plain data.
		byte [] buf = new byte [BUF_SIZE];
		boolean rv = true;
		int readCnt;
		
		 try {
			 File saveFile = new File(Beton.GetActivity().getFilesDir(), key);
			 // FileOutputStream truncates any existing file for this key, so saving replaces the
			 // old contents.
			 fos = new FileOutputStream(saveFile);
			 do {
				 readCnt = data.read(buf);
				 if(readCnt > 0) fos.write(buf, 0, readCnt);
			 } while (readCnt > 0);
		 } catch(Exception e) {
			 rv = false;
		 } finally {
			 if(fos != null) try {
				 fos.close();
			 } catch (IOException e) {}
		 }
		return rv;
	}

}
