package privedex.data;

/**
 * Template class that represents point in 2D space
 * @param <T> Any {java.lang.Number}-extended class, auto-boxed primitive
 * analog
 */
public class TPoint<T extends Number> {
	
	/**
	 * Coordinate X
	 */
	public T x;
	
	/**
	 * Coordinate Y
	 */
	public T y;
	
	/**
	 * Sets both coordinates
	 * @param x Coordinate x
	 * @param y Coordinate y
	 */
	public final void set(T x, T y) {
		// Null is accepted here, but the rect subclasses unbox these values and throw on null.
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Sets x coordinate
	 * @param x
	 */
	public final void setX(T x) {
		this.x = x;
	}
	
	/**
	 * Sets y coordinate
	 * @param y
	 */
	public final void setY(T y) {
		this.y = y;
	}
}
