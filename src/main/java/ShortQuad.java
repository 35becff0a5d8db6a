/**
 * Plain holder of four shorts in values, plus contact, control and drag.
 */
public final class ShortQuad
{
	short contact = 0;
	short[] values = new short[4];
	short control;
	short drag;
}
