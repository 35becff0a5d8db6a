/*
 * Loads sprite images from chunk files. loadChunks decodes every record into two recoloured ARGB
 * pixel arrays and records their sizes. loadFrames decodes a file's records into one of 20 image
 * slots, and releaseImages empties all of them except slot 0.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	Image[][] images;
	public int[][] argbPixels;
	public int[][] altPixels;
	public short[] widths;
	public short[] heights;
	public boolean loaded = false;
	public SpriteSheet()
	{
		images = new Image[20][];
	}
	public final void loadChunks(String path)
	{
		int cnt = ResourceReader.readShort(path);
		int i, j, off, alpha, r, g, b, r2, g2, b2;
		int w, h;
		Image img;
		byte[] data;
		argbPixels = new int[cnt][];
		altPixels = new int[cnt][];
		widths = new short[cnt];
		heights = new short[cnt];
		for (i = 0; i < cnt; i++) {
			data = ResourceReader.readRecord(path, i);
			img = Image.createImage(data, 0, data.length);
			w = img.getWidth();
			h = img.getHeight();
			argbPixels[i] = new int[w * h];
			altPixels[i] = new int[w * h];
			widths[i] = (short) w;
			heights[i] = (short) h;
			img.getRGB(argbPixels[i], 0, w, 0, 0, w, h);
			off = w * h;
			for (j = 0; j < off; j++) {
				int rgba = argbPixels[i][j];
				alpha = rgba >> 24 & 0xff;
				r = r2 = rgba >> 16 & 0xff;
				g = g2 = rgba >> 8 & 0xff;
				b = b2 = rgba & 0xff;
				// Only pixels whose red equals blue are recoloured, by scaling each channel: white
				// becomes 72, 200, 255 in argbPixels and 254, 96, 96 in altPixels. Other pixels
				// keep their colour in both arrays.
				if (r == b) {
					r2 = r2 * 254 / 255;
					g2 = g2 * 96 / 255;
					b2 = b2 * 96 / 255;
					r = r * 72 / 255;
					g = g * 200 / 255;
					b = b * 255 / 255;
				}
				// Fully transparent pixels become 0 in both arrays, whatever their colour.
				if (alpha != 0) {
					argbPixels[i][j] = alpha << 24 & -16777216 | r << 16 & 16711680 | g << 8 & 65280 | b & 255;
					altPixels[i][j] = alpha << 24 & -16777216 | r2 << 16 & 16711680 | g2 << 8 & 65280 | b2 & 255;
				} else {
					argbPixels[i][j] = 0;
					altPixels[i][j] = 0;
				}
			}
		}
		loaded = true;
	}
	public final void loadFrames(int slot, String path)
	{
		new StringBuffer().append("Lade SpriteNr.:").append(slot).append(" Chunkfile: ").append(path).toString();
		int cnt = ResourceReader.readShort(path);
		images[slot] = new Image[cnt];
		for (int i = 0; i < cnt; i++) {
			byte[] data = ResourceReader.readRecord(path, i);
			images[slot][i] = Image.createImage(data, 0, data.length);
		}
	}
	public final void releaseImages()
	{
		// Starts at 1, so slot 0 stays loaded.
		for (int i = 1; i < images.length; i++) {
			images[i] = null;
		}
	}
}
