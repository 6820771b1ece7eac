package privedex.data;

/**
 * Class that represents rectangle.
 * <p>
 * Template class, that can be instantiated with any {@link java.lang.Number}
 * -descendant class (one or one that auto-boxes primitive analog).
 *
 * @param <T> Coordinate type
 */
public abstract class TRect<T extends Number> {
	/**
	 * Rect origin
	 */
	public TPoint<T> origin;
	
	/**
	 * Rect width and height
	 */
	public TPoint<T> size;
	
	/**
	 * Width of this rect
	 * @return Value
	 */
	public final T width() {
		// Size is stored as a point whose x is width and y is height. Origin and size start null,
		// so every accessor throws NullPointerException until both are assigned.
		return this.size.x;
	}

	/**
	 * Height of this rect 
	 * @return Value
	 */
	public final T height() {
		return this.size.y;
	}

	/**
	 * Rect left border
	 * @return Value
	 */
	public final T left() {
		return this.origin.x;
	}

	/**
	 * Rect top border
	 * @return Value
	 */
	public final T top() {
		return this.origin.y;
	}	

	/**
	 * Rect right border
	 * @return Value
	 */
	public abstract  T right();

	/**
	 * Rect bottom border
	 * @return Value
	 */
	public abstract T bottom();
}
