package privedex.data;

/**
 * Class that represents point in 2D space with integer values as coordinates.
 * <p>
 * Base initialized NULL
 */
public final class IPoint extends TPoint<Integer> {}
