import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Spring rods over a rectangle of tiles: a marble rolling onto them is sprung into the air
 * (Marble.onSpring).
 */
public final class Rods extends GameObject
{
    public int[] push;
    private Image[] frames;
    private int[] bounds;

    /** p holds the tile x and y, then the width and height in tiles. */
    public Rods(World world, int[] p, Image[] images)
    {
        super(world);
        // Order is left, top, right, bottom in tiles; right and bottom are one past the last
        // covered tile, so 10, 14 with size 4, 2 covers x 10 to 13 and y 14 to 15.
        bounds = new int[] { p[0], p[1], p[0] + p[2], p[1] + p[3] };
        position[0] = p[0] << 10;
        position[1] = p[1] << 10;
        // Height is the floor under the middle of the first tile.
        position[2] = TileMap.interpolate(TileMap.getCell(p[0], p[1]), 512, 512);
        // Straight up, twice the fall gravity, so the spring outweighs the fall while it acts.
        push = new int[] { 0, 0, world.flyGravity << 1 };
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
        g.drawImage(frames[0], x, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void interact(Marble marble)
    {
        // The half-open test keeps a marble on the tile just past the right or bottom edge
        // outside.
        if (!marble.airborne && bounds[0] <= marble.tileX && marble.tileX < bounds[2]
                && bounds[1] <= marble.tileY && marble.tileY < bounds[3]) {
            marble.onSpring(this);
        }
    }
}
