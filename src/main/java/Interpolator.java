public final class Interpolator extends Rasterizer
{
	private int[] estimates;
	private int outputLength;
	
	public Interpolator(int out)
	{
		estimates = new int[out];
		outputLength = out;
	}
	
	/**
	 * Emitter fills estimates with per-unit slopes scaled by 1024. Each output is v1 plus slope
	 * times (rl-bl), shifted right 10. For example, a slope of 512 over 4 adds 2.
	 */
	public final void rasterize(int[] v1, int[] v2, int bl, int rl, Emitter E)
	{
		E.emit(v1,rl-bl,estimates);
		for(int m = 0; m < outputLength; m++)
			v2[m] = v1[m] + (((rl - bl)*estimates[m]) >> 10);
	}
}
