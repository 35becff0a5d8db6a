/**
 * Fixed point helpers for distances and plane normals; 1024 stands for 1.0.
 */
public final class Distance
{
	/**
	 * Square root in world units of a square that the caller has already shifted down by 10.
	 */
	public static final int sqrt(int squareShifted)
	{
		// A negative square gives NaN, which the cast turns into 0.
		return (int)Math.sqrt((double)squareShifted * 1024);
	}

	/**
	 * Writes the cross product a x b, scaled to a length of 1024, into out.
	 */
	public static final void cross(short[] a, short[] b, short[] out)
	{
		// Products are taken as long, since two shorts multiplied and then summed can exceed an
		// int.
		long x = (long)a[1] * b[2] - (long)a[2] * b[1];
		long y = (long)a[2] * b[0] - (long)a[0] * b[2];
		long z = (long)a[0] * b[1] - (long)a[1] * b[0];
		long length = (long)Math.sqrt((double)(x * x + y * y + z * z));
		// Parallel or zero inputs give length 0; out is then left as it was rather than divided by
		// zero.
		if (length == 0)
			return;
		out[0] = (short)(x * 1024 / length);
		out[1] = (short)(y * 1024 / length);
		out[2] = (short)(z * 1024 / length);
	}
}
