public final class ShortQuad
{
	short index = 0;
	/**
	 * These are four per-corner values, and the actor sprites overwrite them in place.
	 */
	short[] values = new short[4];
	short minU;
	short minV;
}
