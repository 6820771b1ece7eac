package privedex.modules;

import android.graphics.Point;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import privedex.iface.IAssetDirectoryMapper;

/**
 * Default implementation of {@link IAssetDirectoryMapper} suitable for most cases.
 * 
 *
 */
public final class DefaultAssetDirectoryMapper implements IAssetDirectoryMapper {
	
	/**
	 * Must stay sorted ascending: lookups take the first size not below the width, and the list
	 * builder stops at the first size above its limit.
	 */
	public final static int[] KNOWN_DIMENSION_STEPS = {240,320,480,512,540,600,720,768,800,960,1080,1280,1366,1440,1600,1920,2048,2560,2900,3100,3600,3900,4128};
	private int[] sizes;
	private float maxScreenRatio;
	private final Map<Point,String[]> cachedPaths = new HashMap<Point, String[]>();
	
	public static final float DEFAULT_MAX_SCREEN_RATIO = 2.0f;
	
	/**
	 * Creates new instance using default known sizes and max screen size ratio 
	 * If the screen sizes of application assets are in high variety then it's a good idea to provide own values...  
	 */
	public DefaultAssetDirectoryMapper() {
		init(KNOWN_DIMENSION_STEPS, DEFAULT_MAX_SCREEN_RATIO);
	}
	
	/**
	 * Creates new instance using default known sizes and maxScreenRatio <br/>
	 * Can be used to tune assets loading.  
	 * @param maxScreenRatio max allowed screen ratio
	 */
	public DefaultAssetDirectoryMapper(float maxScreenRatio) {
		init(KNOWN_DIMENSION_STEPS, maxScreenRatio);
	}

	/**
	 * Creates new instance using custom known sizes and default max screen size ratio 
	 * If the screen sizes of application assets are in high variety or they're not suites default values then it's a good idea to 
	 * provide own values...  
	 * @param knownSizes - array of known sizes 
	 */
	public DefaultAssetDirectoryMapper(int[] knownSizes) {
		init(knownSizes, DEFAULT_MAX_SCREEN_RATIO);
	}
	
	/**
	 * Creates new instance using custom known sizes and custom screen ratio  <br/>
	 * Can be used to tune assets loading.
	 * @param knownSizes - array of known sizes
	 * @param maxScreenRatio max allowed screen ratio 
	 */
	public DefaultAssetDirectoryMapper(int[] knownSizes, float maxScreenRatio) {
		init(knownSizes, maxScreenRatio);
	}
	
	private void init(int[] sizes, float screenRatio) {
		// Copied into a private array so later writes to the caller's array don't change the
		// mapping.
		this.sizes = new int[sizes.length];
		System.arraycopy(sizes, 0, this.sizes, 0, sizes.length);
		this.maxScreenRatio = screenRatio;
	}
	
	@Override
	public String[] getAssetDirectory(Point screenSize) {
		// Point compares by x and y, so any instance with the same size hits the cache.
		String[] res = cachedPaths.get(screenSize);
		if (res == null) {
			res = createDirectoriesForSize(screenSize);
			// A copy is stored as the key so later changes to the caller's Point can't alter the
			// stored entry.
			cachedPaths.put(new Point(screenSize), res);
		}
		return res;
	}
	
	/**
	 * Builds one entry per size in [minValue, maxValue] and always ends with "" as the last
	 * fallback. For head "480", min 800, max 960 this gives "480x800/", "480x960/", "".
	 */
	private String[] createStringArray(String headValue, int minValue, int maxValue, Character chToAdd) {
		List<String> lst = new LinkedList<String>();
		StringBuffer buf = new StringBuffer();
		for (int i = 0;i < sizes.length; i++) {
			int val = sizes[i];
			if (val < minValue) continue;
			if (val > maxValue) break;
			if (headValue != null) {
				buf.append(headValue);
				buf.append('x');
			}
			buf.append(val);
			if (chToAdd != null) buf.append(chToAdd);
			lst.add(buf.toString());
			buf.setLength(0);
		}
		lst.add("");
		return lst.toArray(new String[lst.size()]);
	}
	
	private String[] createDirectoriesForSize(Point screenSize) {
		int curSize = 0;
		//SELECTING FITTED DISPLAY SIZE
		for (int i = 0;i < sizes.length; i++) {
			curSize = sizes[i];
			// Picks the first step not smaller than the width, e.g. width 500 maps to 512.
			if (screenSize.x <= curSize) {
				// Tallest height kept for this width, rounded to nearest: 480 * 2.0 gives 960. A
				// height above it leaves only "".
				int maxRatioSize = (int) ((curSize*maxScreenRatio) + 0.5f);
				return createStringArray(String.valueOf(curSize), screenSize.y, maxRatioSize, '/'); //fitted size found
			}
		}
		//LARGE DISPLAY....
		// A width above every step gets only the root folder, "".
		return new String[] {""};
	}

}
