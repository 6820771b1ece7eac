/*
 * Declares keyed storage of byte data, saved from arrays or streams and read back as either.
 */
package privedex.iface;

import java.io.InputStream;

public interface IStorageManager {
	
	public
	InputStream getSaved(String key);
	
	public
	byte[] readSavedData(String key);
	
	public
	boolean saveData(byte[] data, String key);
	
	public
	boolean saveData(InputStream source, String key);	
}
