import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Catapult on one tile: a marble rolling onto it is thrown by the level's force (Marble.onCatapult).
 */
public final class Catapult extends GameObject
{
    public int[] force;
    private Image[] frames;
    private int tileX;
    private int tileY;

    /** p holds the tile x and y, then the three words of the throw force. */
    public Catapult(World world, int[] p, Image[] images)
    {
        super(world);
        tileX = p[0];
        tileY = p[1];
        // Tiles are 1024 world units wide, so tile 6 starts at x 6144; the catapult sits on the
        // tile's corner.
        position[0] = p[0] << 10;
        position[1] = p[1] << 10;
        // Height is the floor under the middle of the tile, 512 units in along x and y.
        position[2] = TileMap.interpolate(TileMap.getCell(p[0], p[1]), 512, 512);
        // The loader reuses its buffer, so the force is copied.
        force = new int[] { p[2], p[3], p[4] };
        frames = images;
        state = 3;
        screenPos = new int[3];
    }

    public final boolean update(int dt, int time)
    {
        return true;
    }

    public final void render(Graphics g, int x, int y)
    {
        g.drawImage(frames[0], x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void interact(Marble marble)
    {
        // Only a grounded marble on this exact tile is thrown, so a marble already in flight is
        // not thrown again.
        if (!marble.airborne && marble.tileX == tileX && marble.tileY == tileY) {
            marble.onCatapult(this);
        }
    }
}
