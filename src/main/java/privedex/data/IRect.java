package privedex.data;

/**
 * Class that represents rectangle with integer values as coordinates.
 */
public final class IRect extends TRect<Integer> {

	@Override
	public final 
	Integer right() {
		// Integer sum wraps on overflow; a null coordinate throws on unboxing.
		return this.origin.x + this.size.x;
	}

	@Override
	public final 
	Integer bottom() {
		return this.origin.y + this.size.y;
	}
}
