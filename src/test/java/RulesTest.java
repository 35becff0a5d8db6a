/*
 * Checks the fixed point helpers, where 1024 stands for one: Distance.sqrt takes a square scaled
 * down by 10 bits and returns a root in world units, Distance.cross writes a cross product
 * normalized to length 1024, and TileMap.setCell fills a cell whose height and normal are read
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fixed point rules the marble's physics rests on. */
public class RulesTest
{
	@Test
	public void rootsComeBackInWorldUnits()
	{
		assertEquals(1024, Distance.sqrt(1024 * 1024 >> 10));
		assertEquals(8000, Distance.sqrt(8000 * 8000 >> 10), 1);
		assertEquals(0, Distance.sqrt(0));
		assertEquals(53509, Distance.sqrt(2796159), 1);
	}

	@Test
	public void normalsAreUnitVectorsOf1024()
	{
		short[] n = new short[3];
		Distance.cross(new short[] { 1024, 0, 0 }, new short[] { 0, 1024, 0 }, n);
		assertEquals(0, n[0]);
		assertEquals(0, n[1]);
		assertEquals(1024, n[2]);
		Distance.cross(new short[] { 1024, 0, 1024 }, new short[] { 0, 1024, 0 }, n);
		// The raw product is (-1048576, 0, 1048576), so normalizing to 1024 gives 1024/√2 ≈ 724 on
		// each axis.
		assertEquals(-724, n[0], 1);
		assertEquals(0, n[1]);
		assertEquals(724, n[2], 1);
	}

	@Test
	public void aSlopedCellTiltsItsNormalDownhillAndInterpolatesItsHeight()
	{
		ShortQuad cell = new ShortQuad();
		TileMap.setCell(cell, new int[] { 0, -512, -512, 0 }, 0, 0x82);
		// At the cell's centre the height is the corner average: (0 - 512 - 512 + 0) / 4 = -256.
		assertEquals(-256, TileMap.interpolate(cell, 512, 512));
		assertEquals(-512, TileMap.interpolate(cell, 1024, 0));
		int[] normal = new int[3];
		TileMap.getTriangle(cell, TileMap.sideOf(512, 100), normal);
		assertTrue(normal[0] > 400 && normal[0] < 500);
		assertEquals(0, normal[1]);
		assertTrue(normal[2] > 900);
		assertEquals(1024, cell.control);
		assertEquals(1024, cell.drag);

		TileMap.setCell(cell, new int[] { 0, 0, 0, 0 }, 0, 0x87);
		assertEquals(0, cell.control);
		assertEquals(0x2EE0, cell.drag);
	}
}
