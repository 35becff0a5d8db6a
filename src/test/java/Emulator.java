import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless host, with the MIDlet in the test's class loader. */
final class Emulator
{
	static void start()
	{
		if (GameState.instance == null)
			Headless.main(new String[] { "--appclassloader", "system", "Main" });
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
