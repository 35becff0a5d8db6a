/*
 * Tile actor that switches the map cells it covers between their stored values and an altered
 * form, and draws its icon only while the stored values hold. Each update picks the form by bit
 * kind-1 of the current maskTable entry. Table position and timers are static, so all instances
 * switch in step. interact can restart the shared pause when a marble stands on an altered cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActorSprite extends GameObject
{
	private static int tableIndex = 0;
	private static int loopIndex = 0;
	/**
	 * Shared pause counter. While it is below 1000, every update returns before touching cells,
	 * and the pattern position does not advance.
	 */
	private static int timer = 1000;
	/**
	 * Counts time spent on one maskTable entry. Once it reaches 4000, the next kind-1 update
	 * resets it and steps tableIndex, wrapping 14 back to 0.
	 */
	private static int phaseTimer = 1;
	private static int[] maskTable = {
		2169121, 1212994, 3187844, 1382696, 492112,
		2204801, 1186082, 3179076, 1418376, 465200,
		2196033, 1221762, 3152164, 1409608, 500880
	};
	private static Image[] icons = null;
	public short[] savedCells = null;
	private boolean flipPending = false;
	private int kind = 0;
	/**
	 * Holds the first Layer marble seen by any interact. Its airborne flag makes update set state
	 * 3 rather than 2, replacing the state 0 the constructor gives when no icons exist.
	 */
	private static Marble target = null;
	private ShortQuad cell = null;

	public ActorSprite(World world, int[] params, int iconType, Image[] frames)
	{
		super(world);
		kind = iconType;
		position = new int[7];
		position[0] = params[0] << 10;
		position[1] = params[1] << 10;
		position[2] = TileMap.interpolate(TileMap.getCell(params[0], params[1]), 512, 512);
		position[3] = params[2];
		position[4] = params[3];
		position[5] = params[0];
		position[6] = params[1];
		cell = TileMap.getCell(params[0], params[1]);
		// Types 3 and 4 together cover four cells going down from the given one. Entry i is value
		// i%4 of the cell i/4 rows below, so entry 6 is value 2 of the next cell.
		if (position[3] == 3 && position[4] == 4) {
			savedCells = new short[16];
			for (loopIndex = 0; loopIndex < 16; loopIndex++) {
				savedCells[loopIndex] = TileMap.getCell(position[5], position[6] + (loopIndex / 4)).values[loopIndex % 4];
			}
		} else {
			savedCells = new short[]{cell.values[0], cell.values[1], cell.values[2], cell.values[3]};
		}
		if (icons == null) {
			icons = frames;
		}
		if (icons == null) {
			state = 0;
		} else {
			state = 2;
		}
		screenPos = new int[3];
	}

	public final boolean update(int elapsed, int offset)
	{
		if (target != null && target.airborne) {
			state = 3;
		} else {
			state = 2;
		}
		if (kind == 1) {
			if (timer < 1000) {
				timer += elapsed;
			} else if (phaseTimer < 4000) {
				phaseTimer += elapsed;
			} else {
				phaseTimer = 0;
				tableIndex = ++tableIndex % maskTable.length;
			}
		}
		if (timer < 1000) {
			return true;
		}
		// A clear bit writes the stored values back. A set bit writes the altered form and marks a
		// flip pending for interact.
		if ((maskTable[tableIndex] & 1 << kind - 1) == 0) {
			if (position[3] == 3 && position[4] == 4) {
				for (loopIndex = 0; loopIndex < savedCells.length; loopIndex++) {
					TileMap.getCell(position[5], position[6] + (loopIndex / 4)).values[loopIndex % 4] = savedCells[loopIndex];
				}
			} else {
				cell.values[0] = savedCells[0];
				cell.values[1] = savedCells[1];
				cell.values[2] = savedCells[2];
				cell.values[3] = savedCells[3];
			}
		} else {
			flipPending = true;
			if (position[3] == 3 && position[4] == 4) {
				for (loopIndex = 0; loopIndex < savedCells.length; loopIndex++) {
					// Subtracting Short.MIN_VALUE and casting back flips the top bit of each
					// stored value, so 5 becomes -32763.
					TileMap.getCell(position[5], position[6] + (loopIndex / 4)).values[loopIndex % 4] = (short) (savedCells[loopIndex] - Short.MIN_VALUE);
				}
			} else {
				cell.values[0] = Short.MIN_VALUE;
				cell.values[1] = Short.MIN_VALUE;
				cell.values[2] = Short.MIN_VALUE;
				cell.values[3] = Short.MIN_VALUE;
			}
		}
		return true;
	}

	public final void render(Graphics g, int camX, int camY)
	{
		// The image and its offset from the bottom-left anchor depend on kind. Kinds above 22 draw
		// nothing, and nothing is drawn while the bit is set.
		if ((maskTable[tableIndex] & 1 << kind - 1) == 0) {
			if (kind < 5) {
				g.drawImage(icons[0], camX + 1, camY + 10, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 5) {
				g.drawImage(icons[1], camX + 2, camY + 4, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind < 12) {
				g.drawImage(icons[0], camX, camY + 10, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 12) {
				g.drawImage(icons[2], camX, camY + 10, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 13) {
				g.drawImage(icons[3], camX, camY + 6, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 14) {
				g.drawImage(icons[4], camX - 1, camY + 9, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind < 17) {
				g.drawImage(icons[0], camX, camY + 10, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 17) {
				g.drawImage(icons[7], camX, camY + 8, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 18) {
				g.drawImage(icons[8], camX + 2, camY + 10, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 19) {
				g.drawImage(icons[5], camX + 2, camY + 11, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 20) {
				g.drawImage(icons[9], camX + 2, camY + 11, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 21) {
				g.drawImage(icons[6], camX + 1, camY + 11, Graphics.BOTTOM | Graphics.LEFT);
			} else if (kind == 22) {
				g.drawImage(icons[10], camX + 2, camY + 5, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	public final void interact(Marble marble)
	{
		if (ActorSprite.target == null && marble instanceof Layer) {
			ActorSprite.target = marble;
		}
		// Only the first interact after an altering update checks. The timer is zeroed only when
		// the marble's cell is this same ShortQuad object, since the check compares identity, not
		// values.
		if (flipPending) {
			flipPending = false;
			if (TileMap.getCell(marble.position[0] >> 10, marble.position[1] >> 10) == cell) {
				timer = 0;
			}
		}
	}
}
