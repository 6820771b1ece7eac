package privedex.iface;

import android.graphics.Point;

/**
 * Interface that enables clients to customize processing or files in /assets
 * directory of .apk package.
 * <p>
 * For instance, you may be willing to provide different sets of resources for
 * different screen resolutions processing each new screen size in your custom
 * implementation and providing corresponding path to toolkit when requested.
 */
public interface IAssetDirectoryMapper {
	
	/**
	 * For the given screen resolution provide all possible paths of asset
	 * directories.
	 * <p>
	 * All modules are supposed to use this interface to provide relative path
	 * to asset files
	 *
	 * @param viewSize Point object containing requested size
	 * @return array of directory prefixes for asset files
	 */ 
	public String[] getAssetDirectory(Point viewSize);
}
