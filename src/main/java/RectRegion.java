/*
 * Invisible trigger rectangle in tile coordinates that calls the marble's onRegion while the
 * marble's tile lies inside it; it never moves or draws.
 */
import javax.microedition.lcdui.Graphics;

public final class RectRegion extends GameObject
{
	// 0: left, 1: top, 2: right, 3: bottom
	int[] bounds = new int[4];
	int kind;

	public RectRegion(World world, int[] rect, int type)
	{
		super(world);
		bounds[0] = rect[0];
		bounds[1] = rect[1];
		// rect holds x, y, width and height, and right and bottom are exclusive, so {2, 3, 4, 1}
		// admits x from 2 to 5 and y 3 only.
		bounds[2] = rect[0] + rect[2];
		bounds[3] = rect[1] + rect[3];

		position[0] = bounds[0] << 10;
		position[1] = bounds[1] << 10;
		position[2] = TileMap.interpolate(TileMap.getCell(bounds[0], bounds[1]), 512, 512);
		kind = type;
	}

	public final boolean update(int elapsed, int offset)
	{
		return true;
	}

	public final void render(Graphics g, int camX, int camY)
	{
	}

	public final void interact(Marble marble)
	{
		if (bounds[0] <= marble.tileX && marble.tileX < bounds[2] && bounds[1] <= marble.tileY && marble.tileY < bounds[3]) {
			marble.onRegion(this);
		}
	}
}
