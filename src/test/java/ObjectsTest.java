/*
 * Builds real levels with LevelLoader into a world of the test's own and tests each kind of object
 * against the player's marble. load creates a fresh GameCanvas and World, loads images and
 * sprites, sets a new Layer as the primary layer, runs loading steps 0 to 6, and starts the view.
 * place puts the marble at rest on a tile by setting position and state2 together and clearing any
 * external force. Each interact call then leaves its effect in the marble's extraVel, mode, score
 * or state, where the test asserts it. block feeds a hand-built tile stream into LevelLoader by
 * reflection to test floor interpolation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** The level objects as LevelLoader builds them from the level files, meeting a marble. */
public class ObjectsTest
{
	/**
	 * These fields are reset by every call to load.
	 */
	GameCanvas view;
	World world;
	Layer marble;

	@Before
	public void start() throws Exception
	{
		Emulator.toMainMenu();
		World.active = true;
	}

	/** Loads a level into a view and world of their own, as GameState's start-up and loading steps do. */
	void load(int levelNumber)
	{
		view = new GameCanvas(GameState.instance);
		world = view.getWorld();
		world.levelImages.loadLevelImages();
		world.sprites.loadChunks("sprite_marble.pcf");
		world.primaryLayer = marble = new Layer(world, 1);
		// Each of steps 0 to 6 must succeed, as in the game's own loading.
		for (int step = 0; step <= 6; step++)
			assertTrue(LevelLoader.loadLevel(levelNumber, world, GameState.instance, step, 0));
		view.start();
		// A long clock keeps the level from timing out during the checks.
		marble.timeLeft = 60000;
	}

	GameObject find(Class type)
	{
		// Returns the first actor of the type among the occupied slots, 0 to actorCount - 1.
		for (int i = 0; i < world.actorCount; i++)
			if (type.isInstance(world.actors[i]))
				return world.actors[i];
		throw new AssertionError("no " + type.getName());
	}

	/** Puts the marble at rest on the centre of a tile. */
	void place(int tileX, int tileY)
	{
		marble.tileX = tileX;
		marble.tileY = tileY;
		// state2 mirrors the position in 0 to 2 and holds the velocity in 3 to 5; the height is
		// 500 above the floor at the centre of the tile.
		marble.state2[0] = marble.position[0] = (tileX << 10) + 512;
		marble.state2[1] = marble.position[1] = (tileY << 10) + 512;
		marble.state2[2] = marble.position[2] = TileMap.interpolate(TileMap.getCell(tileX, tileY), 512, 512) + 500;
		marble.state2[3] = marble.state2[4] = marble.state2[5] = 0;
		marble.airborne = false;
		marble.mode = 0;
		// The force is cleared so that assertForce sees only what the next interact sets.
		marble.setExternalForce(0, 0, 0, 0);
	}

	/** Lays one block over the level's floor, read from a tile stream as LevelLoader reads a level file. */
	void block(int[] corners, int contact) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Stream layout: 12 and 12, then 1 and 0. Four corners follow, each as an x byte, a y byte
		// and a height short, then the contact byte and 0x82.
		out.writeShort(12);
		out.writeShort(12);
		out.writeShort(1);
		out.writeShort(0);
		for (int i = 0; i < 12; i += 3)
		{
			out.writeByte(corners[i]);
			out.writeByte(corners[i + 1]);
			out.writeShort(corners[i + 2]);
		}
		out.writeByte(contact);
		out.writeByte(0x82);
		// levelStream is a private static field, so it is set on null through reflection before
		// readTiles reads from it.
		Field stream = LevelLoader.class.getDeclaredField("levelStream");
		stream.setAccessible(true);
		stream.set(null, new ByteArrayInputStream(bytes.toByteArray()));
		LevelLoader.readTiles(GameState.instance);
	}

	void assertForce(int x, int y, int z)
	{
		assertEquals(x, marble.extraVel[0]);
		assertEquals(y, marble.extraVel[1]);
		assertEquals(z, marble.extraVel[2]);
	}

	@Test
	public void theLevelFilesHoldEveryObjectType()
	{
		Hashtable types = new Hashtable();
		// Both categories' level lists end at -1. The Hashtable is used as a set of class names,
		// each of which must appear in some level.
		for (int c = 0; c < 2; c++)
			for (int i = 0; GameState.levelNumbers[c][i] != -1; i++)
			{
				load(GameState.levelNumbers[c][i]);
				for (int a = 0; a < world.actorCount; a++)
					types.put(world.actors[a].getClass().getName(), "");
			}
		String[] all = { "BlackMarble", "PatrolSprite", "Patroller", "Player2", "Rods", "Catapult", "SlidingPlatform", "Slider",
				"RotatingHazard", "TrapBlock", "Mine", "ActorSprite", "AnimatedSprite", "Tube", "Hoover", "RectRegion", "TriggerArea" };
		for (int i = 0; i < all.length; i++)
			assertTrue(all[i], types.containsKey(all[i]));
	}

	@Test
	public void theCatapultThrowsAndTheRodsSpringOnlyAMarbleOnThem()
	{
		load(2);
		GameObject catapult = find(Catapult.class);
		// The catapult is on tile (6,4); at (5,4) nothing happens. On the catapult the marble goes
		// airborne 1024 above the catapult's height, with the level's force of 3000, 0 and 7000.
		place(5, 4);
		catapult.interact(marble);
		assertFalse(marble.airborne);
		place(6, 4);
		catapult.interact(marble);
		assertTrue(marble.airborne);
		assertEquals(catapult.position[2] + 1024, marble.state2[2]);
		assertForce(3000, 0, 7000);

		GameObject rods = find(Rods.class);
		// (10,14) is outside the rods' rectangle and (13,15) is inside. The marble rises 1024,
		// with the upward push that the Rods constructor sets.
		place(10, 14);
		rods.interact(marble);
		assertFalse(marble.airborne);
		place(13, 15);
		int z = marble.state2[2];
		rods.interact(marble);
		assertTrue(marble.airborne);
		assertEquals(z + 1024, marble.state2[2]);
		assertForce(0, 0, world.flyGravity * 2);
	}

	@Test
	public void theHooverPushesWhileOnAndTheBlobsKnockOrPay()
	{
		load(3);
		Hoover hoover = (Hoover)find(Hoover.class);
		place(4, 13);
		// The hoover gives no push until update(1000, 0) has run. After that, (4,16) is still out
		// of reach, and (5,14) is pushed 3000 along y.
		hoover.interact(marble);
		assertForce(0, 0, 0);
		hoover.update(1000, 0);
		place(4, 16);
		hoover.interact(marble);
		assertForce(0, 0, 0);
		place(5, 14);
		hoover.interact(marble);
		assertForce(0, 3000, 0);

		PatrolSprite blob = (PatrolSprite)find(PatrolSprite.class);
		place(5, 22);
		blob.interact(marble);
		assertEquals(0, marble.mode);
		// At (3,22) the blob sets mode 3; at (5,22) the marble is left alone.
		place(3, 22);
		blob.interact(marble);
		assertEquals(3, marble.mode);

		// The bonus is the second-to-last actor in the level. It adds 3000 to both the score and
		// the clock.
		PatrolSprite bonus = (PatrolSprite)world.actors[world.actorCount - 2];
		int score = marble.score, time = marble.timeLeft;
		place(7, 26);
		bonus.interact(marble);
		assertEquals(score + 3000, marble.score);
		assertEquals(time + 3000, marble.timeLeft);
	}

	@Test
	public void theBombsFuseAndBlastStunAndTheBirdKnocks()
	{
		load(4);
		Mine bomb = (Mine)find(Mine.class);
		place(11, 12);
		bomb.interact(marble);
		assertEquals(0, bomb.phase);
		place(12, 9);
		// The bomb only lights (phase 1) with the marble on (12,9). After 2100 ms and then 100 ms
		// it is at phase 3, and touching it then sets mode 3.
		bomb.interact(marble);
		assertEquals(1, bomb.phase);
		bomb.update(2100, 0);
		bomb.update(100, 0);
		assertEquals(3, bomb.phase);
		bomb.interact(marble);
		assertEquals(3, marble.mode);

		Patroller bird = (Patroller)find(Patroller.class);
		place(23, 12);
		bird.interact(marble);
		assertEquals(0, marble.mode);
		place(25, 13);
		bird.interact(marble);
		assertEquals(3, marble.mode);
		// 40 updates of 240 ms, 9.6 s in all, must keep the bird between targetX - 250 and startX.
		for (int i = 0; i < 40; i++)
		{
			bird.update(240, 0);
			assertTrue(bird.position[0] > bird.targetX - 250 && bird.position[0] <= bird.startX);
		}
	}

	@Test
	public void aFullWorldTakesANewActorInTheSlotOfOneRemoved()
	{
		load(4);
		Mine bomb = (Mine)find(Mine.class);
		// Adds mines until addActor refuses. The original bomb is then marked done, so the next
		// update frees its slot.
		while (world.addActor(new Mine(world, new int[] { 12, 9 }, 0, null)))
			;
		bomb.phase = 4;
		bomb.active = false;
		world.update(50, 0);
		assertTrue(world.addActor(new Mine(world, new int[] { 12, 9 }, 0, null)));
		world.update(50, 0);
		// The count is back to 40, so the new actor took the freed slot.
		assertEquals(40, world.actorCount);
	}

	@Test
	public void aDiagonalBlockFollowsItsCornersAndASteepSafeSlopeIsKept() throws Exception
	{
		// Level 1 gives a floor for the extra block to lie over.
		load(1);
		// A floor rising 1024 a cell along x and 512 along y, split on the diagonal from corner 1
		// to corner 3.
		block(new int[] { 1, 1, 0, 4, 1, 3072, 4, 4, 4608, 1, 4, 1536 }, 0x06);
		// The height at a cell centre is a half-cell offset on each axis. Cell (1,1) gives 512 +
		// 256 = 768; cell (3,2) gives 2048 + 512 + 768 = 3328.
		for (int x = 1; x < 4; x++)
			for (int y = 1; y < 4; y++)
				assertEquals((x - 1) * 1024 + (y - 1) * 512 + 768, TileMap.interpolate(TileMap.getCell(x, y), 512, 512));

		// A marble resting on it is on a safe tile wherever it is in the cell.
		place(2, 1);
		marble.state2[0] = (2 << 10) + 900;
		// In cell (2,1), 900 along x, the floor is 1024 + 900 + 256; the marble rests 750 above
		// it.
		marble.state2[2] = 1024 + 900 + 256 + 750;
		marble.safeX = marble.safeY = 0;
		// The safe tile is cleared first, so a single 1 ms update has to record tile 2 again.
		marble.update(1, 0);
		assertEquals(2, marble.safeX);
	}

	@Test
	public void theJumpFieldPaysOnLandingAndTheBridgeSlidesAndPushes()
	{
		load(5);
		RectRegion field = (RectRegion)find(RectRegion.class);
		place(18, 5);
		int score = marble.score;
		field.interact(marble);
		assertEquals(score, marble.score);
		marble.justLanded = true;
		// The field pays 500 only to a marble that has just landed inside it. (18,5) without a
		// landing pays nothing, (17,5) is outside, and (19,6) pays.
		place(17, 5);
		field.interact(marble);
		assertEquals(score, marble.score);
		place(19, 6);
		field.interact(marble);
		assertEquals(score + 500, marble.score);
		marble.justLanded = false;

		SlidingPlatform bridge = (SlidingPlatform)find(SlidingPlatform.class);
		place(20, 5);
		bridge.interact(marble);
		assertForce(0, 0, 0);
		// (20,5) gets no push from the bridge, while (22,6) is pushed 5000 along x. A 400 ms
		// update changes the height of cell (23,5).
		place(22, 6);
		bridge.interact(marble);
		assertForce(5000, 0, 0);
		short before = TileMap.getCell(23, 5).values[1];
		bridge.update(400, 0);
		assertNotEquals(before, TileMap.getCell(23, 5).values[1]);

		// A ramp along y, longer than it is wide.
		SlidingPlatform ramp = new SlidingPlatform(world, new int[] { 20, 5, 1, 3 }, (byte)2, null);
		before = TileMap.getCell(20, 7).values[2];
		ramp.update(400, 0);
		assertNotEquals(before, TileMap.getCell(20, 7).values[2]);
	}

	@Test
	public void theCageLowersOnAMarbleInsideAndTheBlackMarbleBumpsOnlyWhenClose()
	{
		load(6);
		TrapBlock cage = (TrapBlock)find(TrapBlock.class);
		int idle = cage.state;
		place(3, 14);
		cage.interact(marble);
		assertEquals(idle, cage.state);
		// The cage only reacts to a marble inside it, at (5,15) here. It lowers until its height
		// meets position[3], and holds there for maxTime give or take 150 ms.
		place(5, 15);
		cage.interact(marble);
		assertEquals(1, cage.state);
		cage.update(100, 0);
		int top = cage.position[2];
		cage.update(200, 0);
		assertTrue(cage.position[2] < top);
		while (cage.position[2] > cage.position[3])
			cage.update(50, 0);
		int held = 0;
		for (; cage.position[2] == cage.position[3]; held += 50)
			cage.update(50, 0);
		assertEquals(cage.maxTime, held, 150);

		BlackMarble black = (BlackMarble)find(BlackMarble.class);
		place(17, 14);
		marble.state2[3] = 4000;
		// When the black marble is far off, the velocity of 4000 is kept. At 600 to its left, the
		// velocity is zeroed and the marble is set 1024 to its left, within 2.
		black.interact(marble);
		assertEquals(4000, marble.state2[3]);
		marble.state2[0] = black.state2[0] - 600;
		marble.state2[1] = black.state2[1];
		marble.state2[2] = black.state2[2];
		black.interact(marble);
		assertEquals(0, marble.state2[3]);
		assertEquals(black.state2[0] - 1024, marble.state2[0], 2);
	}

	@Test
	public void theObjectsThatMoveOnTheirOwnStayInPlayAndTheBlackMarbleGoesRoundItsRoute()
	{
		int[] levels = { 3, 4, 5, 6, 7, 13 };
		for (int l = 0; l < levels.length; l++)
		{
			load(levels[l]);
			GameObject[] actors = new GameObject[world.actorCount];
			System.arraycopy(world.actors, 0, actors, 0, actors.length);
			BlackMarble black = levels[l] == 6 ? (BlackMarble)find(BlackMarble.class) : null;
			int startX = black == null ? 0 : black.state2[0], startY = black == null ? 0 : black.state2[1], laps = 0;
			boolean away = false;
			// 500 frames of 50 ms with the keys off: the countdown, then over 20 s of play.
			for (int frame = 0; frame < 500; frame++)
			{
				view.update(50, 0, 0);
				if (black != null)
				{
					// A lap: back within a tile of its start after being over three tiles away.
					int d = Math.max(Math.abs(black.state2[0] - startX), Math.abs(black.state2[1] - startY));
					// away becomes set after the black marble is more than 3072 from its start,
					// and stays set while it is at least 1024 away. A return to within 1024 then
					// counts as a lap.
					if (away && d < 1024)
						laps++;
					away = d > 3072 || away && d >= 1024;
				}
			}
			for (int i = 0; i < actors.length; i++)
			{
				// Every actor must keep its slot, and each one except the TriggerArea must still
				// stand on a cell.
				assertTrue(levels[l] + ": " + actors[i], world.actors[i] == actors[i]);
				if (!(actors[i] instanceof TriggerArea))
					assertNotNull(levels[l] + ": " + actors[i], TileMap.getCell(actors[i].position[0] >> 10, actors[i].position[1] >> 10));
			}
			assertTrue("laps " + laps, black == null || laps >= 2);
		}
	}

	@Test
	public void theWaveRollsAndPushesAndTheCrawlerKnocksAMarbleBesideIt()
	{
		load(7);
		Slider wave = (Slider)find(Slider.class);
		int x = wave.position[0];
		wave.update(100, 0);
		// The wave moves toward +x. A marble 256 inside it is pushed -10000 along x, and one 256
		// past bounds[3] is pushed 5000 and 10000.
		assertTrue(wave.position[0] > x);
		place(11, 4);
		wave.interact(marble);
		assertForce(0, 0, 0);
		marble.state2[0] = marble.position[0] = wave.position[0] + 256;
		marble.state2[1] = marble.position[1] = wave.position[1] + 512;
		wave.interact(marble);
		assertForce(-10000, 0, 0);
		place(11, 4);
		marble.state2[0] = marble.position[0] = wave.position[0] + 256;
		marble.state2[1] = marble.position[1] = wave.position[1] + wave.bounds[3] + 256;
		wave.interact(marble);
		assertForce(5000, 10000, 0);

		Player2 crawler = (Player2)find(Player2.class);
		place(25, 11);
		crawler.interact(marble);
		assertEquals(0, marble.mode);
		// At (21,10) the crawler sets mode 2 and turns the velocity of 2000 into -1000, reversed
		// and halved; at (25,11) it does nothing.
		place(21, 10);
		marble.state2[3] = 2000;
		crawler.interact(marble);
		assertEquals(2, marble.mode);
		assertEquals(-1000, marble.state2[3]);
	}

	@Test
	public void theHammerPushesAMarbleInItsColumnWhileItSwings()
	{
		load(13);
		RotatingHazard hammer = (RotatingHazard)find(RotatingHazard.class);
		boolean hit = false;
		// Over 200 frames of 50 ms, (11,15) is never pushed. The hammer's own column must see a
		// push of -5000 along y at least once.
		for (int i = 0; i < 200; i++)
		{
			hammer.update(50, 0);
			place(11, 15);
			hammer.interact(marble);
			assertForce(0, 0, 0);
			place(hammer.position[0] >> 10, 15);
			hammer.interact(marble);
			hit |= marble.extraVel[1] == -5000;
		}
		assertTrue(hit);
	}

	@Test
	public void theGroundTrapOpensItsTileInTurn()
	{
		load(15);
		ActorSprite trap = (ActorSprite)find(ActorSprite.class);
		ShortQuad cell = TileMap.getCell(19, 17);
		short floor = cell.values[0];
		boolean opened = false;
		// Up to 400 updates of 100 ms, until the cell's height reads Short.MIN_VALUE. The tile
		// next to it must keep its floor.
		for (int i = 0; i < 400 && !opened; i++)
		{
			trap.update(100, 0);
			opened = cell.values[0] == Short.MIN_VALUE;
		}
		assertTrue(opened);
		assertEquals(floor, TileMap.getCell(18, 17).values[0]);
	}

	@Test
	public void aTubeSwallowsTheMarbleForItsPointsAndTheGoalEndsTheLevel()
	{
		load(14);
		Tube tube = (Tube)find(Tube.class);
		place(16, 8);
		// At (16,8) the tube does nothing. At (17,9) it swallows the marble, setting mode 1 and
		// state 4, adding 1000 points and raising bonusCount to 2.
		tube.interact(marble);
		assertEquals(0, marble.mode);
		int score = marble.score;
		place(17, 9);
		tube.interact(marble);
		assertEquals(1, marble.mode);
		assertEquals(4, marble.state);
		assertEquals(score + 1000, marble.score);
		assertEquals(2, marble.bonusCount);

		TriggerArea goal = world.goal;
		place(34, 26);
		// The goal finishes the level at (36,27) but not at (34,26).
		goal.interact(marble);
		assertFalse(marble.finished);
		place(36, 27);
		goal.interact(marble);
		assertTrue(marble.finished);

		// A Tube built with these arguments starts in state 0.
		assertEquals(0, new Tube(world, 1, new int[] { 16, 8, 1, 1 }, null, new int[] { 20, 8, 0, 0 }, null, 2, new int[] { 16, 8 }, null, 500).state);
	}
}
