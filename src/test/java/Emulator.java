import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless host, with the MIDlet in the test's class loader. */
final class Emulator
{
	/** Starts the MIDlet once for the test run and brings it to the main menu (state 2). */
	static void toMainMenu() throws InterruptedException
	{
		if (GameState.instance == null)
		{
			Headless.main(new String[] { "--appclassloader", "system", "Main" });
			waitForState(1);
			GameState.instance.keyPressed(Canvas.KEY_NUM5);
		}
		waitForState(2);
	}

	static void waitForState(int stateId) throws InterruptedException
	{
		for (int i = 0; i < 400; i++)
		{
			if (GameState.instance != null && GameState.instance.stateId == stateId)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("state " + stateId + " not reached; at " + (GameState.instance == null ? -1 : GameState.instance.stateId));
	}
}
