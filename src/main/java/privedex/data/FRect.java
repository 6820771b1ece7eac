package privedex.data;

/**
 * Class that represents rectangle.
 * <p>
 * It's another implementation of {privedex.data.IRect} but with 32bit
 * float values as coordinates. 
 *
 */
public final class FRect extends TRect<Float> {
	@Override
	public final 
	Float right() {
		// Right edge is origin plus width; a null coordinate throws on unboxing.
		return this.origin.x + this.size.x;
	}

	@Override
	public final 
	Float bottom() {
		return this.origin.y + this.size.y;
	}
}
