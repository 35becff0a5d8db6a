/*
 * Holds one level's images and map geometry. loadLevelImages decodes the digit images and
 * background tile from level_general.pcf, and release drops only the map image, projection and
 * shadow map.
 */
import javax.microedition.lcdui.Image;

public final class LevelImages
{
	Image mapImage;
	int imageIndex;
	int frameCount;
	Image backgroundTile;
	Image[] digits;
	int[][] projection;
	byte[] shadowMap;
	int depthMin;
	int depthRange;
	int originX;
	int originY;
	int boundsMinX;
	int boundsMinY;
	int boundsMaxX;
	int boundsMaxY;
	int shadowWidth;
	int shadowHeight;
	/**
	 * Digits and backgroundTile are kept.
	 */
	public final void release()
	{
		mapImage = null;
		projection = null;
		shadowMap = null;
	}
	public final boolean loadLevelImages()
	{
		digits = new Image[11];
		// Records 0–10 of the file are the digits and the colon, and record 11 is the background tile.
		for (int i = 0; i < 11; i++) {
			byte[] data = ResourceReader.readRecord("level_general.pcf", i);
			digits[i] = Image.createImage(data, 0, data.length);
		}
		byte[] data = ResourceReader.readRecord("level_general.pcf", 11);
		backgroundTile = Image.createImage(data, 0, data.length);
		return true;
	}
}
