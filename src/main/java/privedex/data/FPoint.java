package privedex.data;

/**
 * Class that represents point in 2D space with float values as coordinates.
 * <p>
 * Base initialized NULL
 */
public class FPoint extends TPoint<Float> {}
