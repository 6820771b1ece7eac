/*
 * Resolves resource names to streams or file descriptors. It looks first in the APK assets, under
 * each directory prefix the asset directory mapper gives for the current view size. Only when
 * searchRaws is set does it fall back to a second source. For streams that source is a file in the
 * app's private files directory, and for descriptors it is a res/raw resource looked up by name.
 * Each descriptor bundle it returns sets owner to the object that holds the descriptor open.
 */
package privedex.modules;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import privedex.iface.IResourceManager;

public final class BasicLocalResourceManager implements IResourceManager {

	/**
	 * Read buffer size (using in pointwise reading data from streams)
	 */
	protected static final int READ_BUF_SIZE = 0x10000;
	
	/**
	 * When false, lookups use only the mapped asset directories and never fall back.
	 */
	private boolean searchRaws;
	/**
	 * Lets getRawResourceFD retry a name without its last extension, because raw resource
	 * identifiers are looked up by bare name; on unless the two-argument constructor turns it off.
	 */
	private boolean dropFileExtForRawResource = true;
	
	public BasicLocalResourceManager(boolean searchRaws) {
		this.searchRaws = searchRaws;
	}
	
	public BasicLocalResourceManager(boolean searchRaws, boolean dropFileExtForRawResource) {
		this.searchRaws = searchRaws;
		this.dropFileExtForRawResource = dropFileExtForRawResource;
	}
	
	public final boolean hasResource(String res) {
		return HasAsset(res)
				|| (searchRaws && HasRawResource(res));
	}
	
	public InputStream getResource(String res) {
		InputStream is = GetAsset(res);
		// Unlike getResourceFD, the fallback here is a file opened with openFileInput, not a
		// res/raw resource.
		if(is == null && searchRaws) is = GetRawResource(res);
		return is;
	}
	
	/**
	 * Probes by opening the file and closing it at once; a failure while closing counts as not
	 * found.
	 */
	private static boolean HasRawResource(String res) {
		InputStream is = GetRawResource(res);
		if(is != null) {
			try {
				is.close();
			} catch (IOException e) {
				return false;
			}
			return true;
		} return false;
	}
	
	private static boolean HasAsset(String res) {
		// Walks the mapped directories as GetAsset does; a stream also finds compressed assets.
		InputStream is = GetAsset(res);
		if(is == null) return false;
		try {
			is.close();
		} catch (Exception e) {
			
		}
		return true;
	}
	
	/**
	 * Tries each mapped prefix in order, joining prefix and path with no separator, so each prefix
	 * must end with its own. A missing file moves on to the next prefix, while any other exception
	 * or a null result from open ends the search with null.
	 */
	public static InputStream GetAsset(String assetPath) {
		AssetManager assets = Beton.GetActivity().getAssets();
		String [] dirs = Beton.getAssetDirectoryMapper().getAssetDirectory(
				Platform.GetViewSize());
		
		for(String dir : dirs) {
			try {
				InputStream asset = assets.open(dir + assetPath);
				if(asset != null) return asset;
			} catch (FileNotFoundException e) {
				continue;
			} catch (Exception e) {
				break;
			}
			break;
		}
		return null;
	}
	
	public static IResourceManager.ResourceFDBundle GetAssetFD(String assetPath) {
		AssetManager assets = Beton.GetActivity().getAssets();
		String [] dirs = Beton.getAssetDirectoryMapper().getAssetDirectory(
				Platform.GetViewSize());
		
		for(String dir : dirs) {
			try {
				// dir now holds the full path, so the stream fallback below opens the same file.
				dir += assetPath;
				AssetFileDescriptor afd = assets.openFd(dir);
				ResourceFDBundle rv = new ResourceFDBundle(afd
						.getFileDescriptor(), afd.getStartOffset(), afd
						.getLength());
				rv.owner = afd;
				return rv;
			} catch(FileNotFoundException e) {
				// try non-compressed resource
				try {
					// openFd also throws FileNotFoundException for assets it cannot map directly,
					// so the file is copied out through a stream. If this open fails too, the next
					// prefix is tried, but a failed copy returns null without trying more
					// prefixes.
					InputStream is = assets.open(dir);
					if(is != null) return getTmpAssetFD(is);
				} catch(Exception e1) {
					continue;
				}
			} catch (Exception e) {
				break;
			}
		}
		
		
		try {
			AssetFileDescriptor res = Beton.GetActivity().getAssets().openFd(
					"file:///" + assetPath);
			if(res != null)
				System.out.println("fdg");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies the stream into a temporary cache file and returns a descriptor
	 * opened on it, or null on failure. The stream is always closed.
	 */
	private static ResourceFDBundle getTmpAssetFD(InputStream is) {
		boolean error = false;
		
		byte[] buf = new byte [READ_BUF_SIZE];
		OutputStream fileOut = null;
		int readCnt;
		
		ResourceFDBundle rv = null;
		try {
			// A random name in the cache directory keeps concurrent copies apart; deleteOnExit
			// removes a file whose copy failed when the VM exits.
			File tmpFile = File.createTempFile(UUID.randomUUID().toString(),
					".lrmtf", Beton.GetActivity().getCacheDir());
			tmpFile.deleteOnExit();
			fileOut = new FileOutputStream(tmpFile);
			// Copies in READ_BUF_SIZE chunks until read returns -1 at end of stream.
			do {
				readCnt = is.read(buf);
				if(readCnt > 0) fileOut.write(buf, 0 , readCnt);
			} while(readCnt > 0);
			fileOut.flush();
			fileOut.close();
			// Cleared so the finally block does not close the stream a second time.
			fileOut = null;
			
			// This stream is left open and held by the bundle so the returned descriptor stays
			// valid; the open file's data outlives its name, which is deleted at once.
			FileInputStream fis = new FileInputStream(tmpFile);
			tmpFile.delete();
			rv = new ResourceFDBundle(fis.getFD());
			rv.owner = fis;
		} catch(Exception e) {
			error = true;
			e.printStackTrace();
		} finally {
			if(fileOut != null) try { fileOut.close(); }
			catch(Exception e) {}
			try { is.close(); } catch(Exception e) {}
		}
		
		return error ? null : rv;
	}
	
	public static InputStream GetRawResource(String res) {
		InputStream is = null;
		try {
			is = Beton.GetActivity().openFileInput(res);
		} catch(Exception e) {}
		return is;
	}
	
	public ResourceFDBundle getRawResourceFD(String res) {
		ResourceFDBundle rv = null;
		
		// Null or empty names return null before any lookup.
		if(res == null || res.length() < 1) return rv;
		
		int resId = Beton.GetActivity().getResources().getIdentifier(res,
				"raw", Beton.GetActivity().getPackageName());
		// getIdentifier returns 0 when nothing matches, so "song.ogg" is retried as "song". The
		// bounds on idx skip names such as ".ogg" or "song." whose dot is first or last.
		if(resId < 1 && dropFileExtForRawResource) {
			int idx = res.lastIndexOf('.');
			if(idx > 0 && idx < res.length() - 1) {
				String r = res.substring(0, idx);
				resId = Beton.GetActivity().getResources().getIdentifier(r,
						"raw", Beton.GetActivity().getPackageName());
			}
		}
		
		// Any failure while opening the descriptor leaves rv null.
		if(resId > 0) try {
			AssetFileDescriptor afd = Beton.GetActivity().getResources()
					.openRawResourceFd(resId);
			rv = new ResourceFDBundle(afd.getFileDescriptor(), afd
					.getStartOffset(), afd.getLength());
			rv.owner = afd;
		} catch(Exception e) { /** Return default value **/ }
		
		return rv;
	}
	
	@Override
	public ResourceFDBundle getResourceFD(String res) {
		// An asset found under any mapped directory wins; the raw resource is tried only after
		// every asset lookup fails and only when searchRaws is set.
		ResourceFDBundle fd = GetAssetFD(res);
		if(fd == null && searchRaws) fd = getRawResourceFD(res);
		return fd;
	}
}
