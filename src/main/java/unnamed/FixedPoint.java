package unnamed;

/**
 * A signed fixed-point number with 30 fraction bits, for the trigonometry tables of
 * RotatedPolygon on devices without floating point.
 */
public class FixedPoint {
    private static final int FRAC = 30;
    private static final long ONE = 1L << FRAC;
    // pi with 30 fraction bits
    private static final long PI = 3373259426L;

    private long raw;

    public FixedPoint(int value) {
        raw = ((long) value) << FRAC;
    }

    private static FixedPoint ofRaw(long raw) {
        FixedPoint f = new FixedPoint(0);
        f.raw = raw;
        return f;
    }

    public static FixedPoint toRadians(FixedPoint degrees) {
        return ofRaw(degrees.raw / 180 * PI >> FRAC);
    }

    /**
     * Taylor series of the sine, exact to the last fraction bits for |x| <= pi/2.
     */
    public static FixedPoint sin(FixedPoint x) {
        long x2 = x.raw * x.raw >> FRAC;
        long term = x.raw;
        long sum = term;
        for (int n = 2; n <= 16; n += 2) {
            term = -(term * x2 >> FRAC) / (n * (n + 1));
            sum += term;
        }
        return ofRaw(sum);
    }

    public FixedPoint multiply(long factor) {
        return ofRaw(raw * factor);
    }

    public long toLong() {
        return raw >> FRAC;
    }
}
