public final class Interpolator extends Rasterizer
{
	private int[] slopes;
	private int outputLength;
	
	public Interpolator(int out)
	{
		slopes = new int[out];
		outputLength = out;
	}
	
	/**
	 * Emitter fills slopes with per-unit slopes scaled by 1024. Each output is the state plus
	 * slope times (end-start), shifted right 10. For example, a slope of 512 over 4 adds 2.
	 */
	public final void rasterize(int[] state, int[] next, int start, int end, Emitter derivative)
	{
		derivative.emit(state,end-start,slopes);
		for(int m = 0; m < outputLength; m++)
			next[m] = state[m] + (((end - start)*slopes[m]) >> 10);
	}
}
