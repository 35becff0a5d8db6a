/*
 * Plays levels in the running emulator through keys and delayed events, and checks states, scores
 * and saved data. Emulator.newGame starts a campaign and returns the player's marble once the
 * countdown ends. Its steerTo, settle and hold helpers move the marble, and the assertions read
 * the marble's layer, GameState and Main.info. Several tests put shared static values back at the
 * end, such as World.active and the unlocked levels, or return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Levels played in the running game: keys in, states and scores out. */
public class PlayTest
{
	@Test
	public void aNewGameIsWonAtTheGoalAndGoesOnToTheNextLevel() throws Exception
	{
		Layer marble = Emulator.newGame(0);
		assertEquals(1, GameState.instance.levelNumber);
		// Steers for up to 15 s to the goal tile (18,5); state 27 shows the level is won.
		Emulator.steerTo(marble, 18, 5, 15000);
		Emulator.waitForState(27);
		assertTrue(Main.info.timeBonus > 0);
		assertTrue(Main.info.score >= 1000);

		// The next level starts by itself, level index 1 and level number 2. Its clock is above
		// the level's base duration.
		Layer next = Emulator.waitForPlay();
		assertEquals(1, GameState.instance.levelIndex);
		assertEquals(2, GameState.instance.levelNumber);
		assertTrue(Main.info.goldLevel >= 1);
		assertTrue(next.timeLeft > GameState.instance.levelHolder.duration);
	}

	@Test
	public void runningOutOfTimeLosesTheLevelAndEndsTheCampaign() throws Exception
	{
		Layer marble = Emulator.newGame(1);
		// With only 300 ms left, the level is lost to state 24, gives no time bonus, and shows
		// strings[111] as the results title.
		marble.timeLeft = 300;
		Emulator.waitForState(24);
		assertEquals(0, Main.info.timeBonus);
		assertEquals(GameState.strings[111], GameState.instance.resultsMenu.title);
	}

	@Test
	public void aFallenMarbleComesBackOnItsLastSafeTileWhileTheClockRuns() throws Exception
	{
		Layer marble = Emulator.newGame(0);
		Emulator.steerTo(marble, 5, 5, 5000);
		Emulator.settle(marble);
		int before = marble.timeLeft;
		// Holding key 2 for 1.5 s rolls the marble toward +y, off the floor. The loop waits until
		// it has been airborne and is grounded again.
		Emulator.hold(Canvas.KEY_NUM2, 1500);
		boolean fell = false;
		for (int i = 0; i < 400 && !(fell && !marble.airborne); i++)
		{
			fell |= marble.airborne;
			Thread.sleep(25);
		}
		assertTrue(fell);
		// It comes back on its last safe tile, and the clock has run more than the 1.5 s held.
		assertEquals(marble.safeX, marble.tileX);
		assertEquals(marble.safeY, marble.tileY);
		assertTrue(marble.safeX >= 4 && marble.safeY >= 6);
		assertTrue(marble.timeLeft < before - 1500);
	}

	@Test
	public void pauseResumesOrSavesAndTheSaveContinuesAfterARestart() throws Exception
	{
		Emulator.newGame(0);
		int score = Main.info.score;
		GameState.instance.keyPressed(-6);
		Emulator.waitForState(14);
		// Event 45 resumes the game from the pause. Event 46 leads to state 35, and event 19
		// returns to the menu with a save available.
		GameState.instance.dispatchDelayedEvent(45);
		Emulator.waitForState(13);

		GameState.instance.keyPressed(-6);
		Emulator.waitForState(14);
		GameState.instance.dispatchDelayedEvent(46);
		Emulator.waitForState(35);
		GameState.instance.dispatchDelayedEvent(19);
		Emulator.waitForState(2);
		assertTrue(Main.info.available);

		// Reloading the save data stands in for a restart. levelIndex is cleared, so event 2 must
		// take the index from the save.
		Main.info = null;
		Main.initSaveData();
		GameState.instance.levelIndex = -1;
		GameState.instance.dispatchImmediateEvent(2);
		Emulator.waitForPlay();
		assertEquals(0, GameState.instance.category);
		assertEquals(0, GameState.instance.levelIndex);
		assertEquals(score, GameState.instance.levelHolder.primaryLayer.score);

		GameState.instance.keyPressed(-6);
		Emulator.waitForState(14);
		// Quitting through events 47 and 19 leaves the game at the main menu for later tests.
		GameState.instance.dispatchDelayedEvent(47);
		Emulator.waitForState(32);
		GameState.instance.dispatchDelayedEvent(19);
		Emulator.waitForState(2);
	}

	@Test
	public void levelSelectPlaysOnlyUnlockedLevelsOneAtATime() throws Exception
	{
		Emulator.toMainMenu();
		GameState.instance.dispatchDelayedEvent(22);
		Emulator.waitForState(25);
		GameState.instance.dispatchDelayedEvent(107);
		Emulator.waitForState(22);
		ScrollingLabel[] items = { GameState.goldItem1, GameState.instance.goldItem2, GameState.instance.goldItem3,
				GameState.instance.goldItem4, GameState.instance.goldItem5 };
		for (int i = 0; i < items.length; i++)
			assertEquals(Main.info.goldLevel >= i + 1, items[i].visible);

		// Event 76 plays level 1 outside the campaign. After it is lost, event 16 returns to level
		// select, state 22.
		GameState.instance.dispatchDelayedEvent(76);
		Layer marble = Emulator.waitForPlay();
		assertFalse(GameState.instance.isCampaign);
		assertEquals(1, GameState.instance.levelNumber);
		marble.timeLeft = 300;
		Emulator.waitForState(24);
		GameState.instance.dispatchDelayedEvent(16);
		Emulator.waitForState(22);
	}

	@Test
	public void theKeypadCheatsGivePointsStopHazardsAndUnlockEveryLevel() throws Exception
	{
		Layer marble = Emulator.newGame(0);
		int score = marble.score;
		int[][] codes = { GameCanvas.cheatCodeA, GameCanvas.cheatCodeB, GameCanvas.cheatCodeC };
		for (int c = 0; c < codes.length; c++)
			for (int i = 0; i < codes[c].length; i++)
				GameState.instance.keyPressed(codes[c][i]);
		// The three cheats add 10000 points, stop the hazards (World.active false) and unlock
		// every level. All of these are reset below for later tests.
		assertEquals(score + 10000, marble.score);
		assertFalse(World.active);
		assertEquals(Main.goldLevelCount, Main.info.goldLevel);
		assertEquals(Main.platinumLevelCount, Main.info.platinumLevel);
		World.active = true;
		Main.info.goldLevel = 0;
		Main.info.platinumLevel = 0;
	}

	@Test
	public void aBeatenScoreIsNamedAndWrittenIntoItsTable() throws Exception
	{
		Layer marble = Emulator.newGame(0);
		// 9000 points rank first, pendingScoreIndex 0. Event 16 opens name entry in state 5, the
		// -7 presses and key 5 leave the name J, and event 26 goes on to state 7.
		marble.addPoints(9000);
		marble.timeLeft = 300;
		Emulator.waitForState(24);
		assertEquals(0, GameState.instance.pendingScoreIndex);
		GameState.instance.dispatchDelayedEvent(16);
		Emulator.waitForState(5);
		Thread.sleep(1500);
		for (int i = 0; i < 6; i++)
			GameState.instance.keyPressed(-7);
		GameState.instance.keyPressed(Canvas.KEY_NUM5);
		GameState.instance.dispatchDelayedEvent(26);
		Emulator.waitForState(7);

		Main.scoreLists = null;
		Main.readScores("MarbleMadnessScoreGold");
		Score top = (Score)Main.scoreLists[0].elementAt(0);
		assertEquals("J", top.name);
		assertEquals(9000, top.score);
	}

	@Test
	public void theMarbleRestsOnFlatFloorRollsDownSlopesAndDropsDownSteps() throws Exception
	{
		Layer marble = Emulator.newGame(0);
		int x = marble.position[0], z = marble.position[2];
		Thread.sleep(500);
		// On flat floor the marble stays exactly where it is for 0.5 s.
		assertEquals(x, marble.position[0]);
		assertEquals(z, marble.position[2]);

		Emulator.hold(Canvas.KEY_NUM6, 250);
		int speed = marble.state2[3];
		Thread.sleep(500);
		// After a push to the right, the speed must fall by more than 150 within 0.5 s.
		assertTrue(marble.state2[3] < speed - 150);

		GameState.instance.keyPressed(Canvas.KEY_NUM6);
		while (marble.tileX < 9)
			Thread.sleep(5);
		GameState.instance.keyReleased(Canvas.KEY_NUM6);
		speed = marble.state2[3];
		Thread.sleep(200);
		// Past tile 9 the speed must not drop by more than 100 in 0.2 s, and the marble must be
		// over 512 lower than at the start.
		assertTrue(marble.state2[3] > speed - 100);
		assertTrue(marble.position[2] < z - 512);

		// Waits until the marble is grounded at tile 17 or beyond. It must be 3072 below the start
		// within 64 and must not be stunned (mode 3).
		for (int i = 0; i < 600 && (marble.tileX < 17 || marble.airborne); i++)
			Thread.sleep(5);
		Thread.sleep(50);
		assertEquals(z - 3072, marble.position[2], 64);
		assertFalse(marble.airborne);
		assertTrue(marble.mode != 3);
	}
}
