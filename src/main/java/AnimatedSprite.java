/*
 * Looping animation placed on a tile: update steps through six frames at a rate set by speed,
 * render draws the current one, and marbles have no effect on it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends GameObject
{
	private int frameDelay;
	private Image[] frames;
	private int frameTick;
	private int frameIndex;
	private static final int[] frameOrder = {0, 1, 2, 3, 4, 5};

	public AnimatedSprite(World world, int[] pos, int direction, byte speed, Image[] imgArray)
	{
		super(world);
		state = 3;
		screenPos = new int[3];
		frames = imgArray;
		// Direction moves the start point within the tile by 1000 units on x, y or both, or by 500
		// on each for other values, and picks the first frame.
		switch (direction) {
			case 0	:
				position[0] = pos[0] << 10;
				position[1] = pos[1] << 10;
				frameIndex = 0;
				break;
			case 1	:
				position[0] = (pos[0] << 10) + 1000;
				position[1] = pos[1] << 10;
				frameIndex = 3;
				break;
			case 2	:
				position[0] = pos[0] << 10;
				position[1] = (pos[1] << 10) + 1000;
				frameIndex = 0;
				break;
			case 3	:
				position[0] = (pos[0] << 10) + 1000;
				position[1] = (pos[1] << 10) + 1000;
				frameIndex = 3;
				break;
			default	:
				position[0] = (pos[0] << 10) + 500;
				position[1] = (pos[1] << 10) + 500;
				frameIndex = 3;
		}
		position[2] = TileMap.interpolate(TileMap.getCell(pos[0], pos[1]), 512, 512);
		frameTick = 0;
		// Eight time units per speed step, so speed 5 gives 40; a delay of zero or less advances
		// the frame on every update.
		frameDelay = speed << 3;
	}

	public final boolean update(int elapsed, int offset)
	{
		frameTick += elapsed;
		if (frameTick >= frameDelay) {
			// Resetting to 0 drops any excess, so with a delay of 40 and 16 per update the frame
			// changes every third update.
			frameTick = 0;
			frameIndex++;
			if (frameIndex >= frameOrder.length) {
				frameIndex = 0;
			}
		}
		return true;
	}

	public final void render(Graphics g, int camX, int camY)
	{
		g.drawImage(frames[frameOrder[frameIndex]], camX - 0, camY - 0, Graphics.BOTTOM | Graphics.LEFT);
	}

	public final void interact(Marble marble)
	{
	}
}
