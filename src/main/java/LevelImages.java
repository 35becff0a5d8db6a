import javax.microedition.lcdui.Image;

public final class LevelImages
{
	Image image;
	int imageIndex;
	int frameCount;
	Image extraImage;
	Image[] frames;
	int[][] table;
	byte[] data;
	int columnCount;
	int rowCount;
	int originX;
	int originY;
	int boundsMinX;
	int boundsMinY;
	int tileWidth;
	int tileHeight;
	int scrollX;
	int scrollY;
	public final void release()
	{
		image = null;
		table = null;
		data = null;
	}
	public final boolean loadLevelImages()
	{
		frames = new Image[11];
		// Records 0–10 of the file are the frames, and record 11 is the extra image.
		for (int i = 0; i < 11; i++) {
			byte[] data = ResourceReader.readRecord("level_general.pcf", i);
			frames[i] = Image.createImage(data, 0, data.length);
		}
		byte[] data = ResourceReader.readRecord("level_general.pcf", 11);
		extraImage = Image.createImage(data, 0, data.length);
		return true;
	}
}
