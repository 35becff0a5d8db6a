import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless host, with the MIDlet in the test's class loader. */
final class Emulator
{
	/** Starts the MIDlet once for the test run and brings it to the main menu (state 2). */
	static void toMainMenu() throws InterruptedException
	{
		// The MIDlet is started only once per JVM; later calls return to the menu with event 25.
		if (GameState.instance == null)
		{
			// The system class loader lets tests reach the MIDlet's statics directly.
			Headless.main(new String[] { "--appclassloader", "system", "Main" });
			waitForState(1);
			GameState.instance.keyPressed(Canvas.KEY_NUM5);
		}
		else if (GameState.instance.stateId != 2)
		{
			GameState.instance.dispatchDelayedEvent(25);
		}
		waitForState(2);
	}

	static void waitForState(int stateId) throws InterruptedException
	{
		// 400 checks 50 ms apart, about 20 s, before failing with the state reached.
		for (int i = 0; i < 400; i++)
		{
			if (GameState.instance != null && GameState.instance.stateId == stateId)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("state " + stateId + " not reached; at " + (GameState.instance == null ? -1 : GameState.instance.stateId));
	}

	/** Starts a new campaign of the category (0 gold, 1 platinum) from the main menu. */
	static Layer newGame(int category) throws InterruptedException
	{
		toMainMenu();
		Main.info.available = false;
		GameState.instance.dispatchDelayedEvent(1);
		waitForState(7);
		GameState.instance.dispatchDelayedEvent(category == 0 ? 22 : 23);
		waitForState(25);
		GameState.instance.dispatchDelayedEvent(106);
		return waitForPlay();
	}

	/** Waits for a level to be loaded and its countdown to end; returns the player's marble. */
	static Layer waitForPlay() throws InterruptedException
	{
		waitForState(13);
		Layer player = GameState.instance.levelHolder.primaryLayer;
		int start = player.timeLeft;
		// The countdown is over once timeLeft first drops; gives up after 200 x 25 ms, 5 s.
		for (int i = 0; i < 200 && player.timeLeft >= start; i++)
			Thread.sleep(25);
		return player;
	}

	/** Presses and holds a key for the given time. */
	static void hold(int keyCode, int ms) throws InterruptedException
	{
		GameState.instance.keyPressed(keyCode);
		Thread.sleep(ms);
		GameState.instance.keyReleased(keyCode);
	}

	/**
	 * Steers the marble with the keypad until it stands on the tile or has finished, or the time is
	 * up. It steers toward where the marble will be in 0.3 s, so it brakes before the tile.
	 */
	static void steerTo(Layer marble, int tileX, int tileY, int ms) throws InterruptedException
	{
		for (int t = 0; t < ms && !marble.finished && !(marble.tileX == tileX && marble.tileY == tileY); t += 60)
		{
			// Aims at the tile centre; state2[3] and [4] are speed per second, so 3/10 of 2000
			// aims 600 units ahead.
			int dx = ((tileX << 10) + 512) - (marble.position[0] + marble.state2[3] * 3 / 10);
			int dy = ((tileY << 10) + 512) - (marble.position[1] + marble.state2[4] * 3 / 10);
			// Steers along the larger gap only; 6 and 4 move along +x and -x, 2 and 8 along +y and
			// -y.
			int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : (dy > 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
			hold(key, 60);
		}
	}

	/** Waits, keys up, for the marble to be on the ground and nearly at rest. */
	static void settle(Layer marble) throws InterruptedException
	{
		// Nearly at rest means both speeds summed are at most 100; gives up after 2.5 s.
		for (int i = 0; i < 100 && (marble.airborne || Math.abs(marble.state2[3]) + Math.abs(marble.state2[4]) > 100); i++)
			Thread.sleep(25);
	}
}
