package privedex.data;

/**
 * Class that represents rectangle.
 * <p>
 * It's another implementation of {privedex.data.IRect} but with 64bit
 * double values as coordinates. 
 *
 */
public final class DRect extends TRect<Double> {
	
	@Override
	public final 
	Double right() {
		// Both values are unboxed, so a null origin or size coordinate throws
		// NullPointerException.
		return this.origin.x + this.size.x;
	}

	@Override
	public final 
	Double bottom() {
		return this.origin.y + this.size.y;
	}
}
