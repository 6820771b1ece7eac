package privedex.data;

/**
 * Class that represents point in 2D space with double values as coordinates.
 */
public final class DPoint extends TPoint<Double> {}
