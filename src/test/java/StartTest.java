import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Starts the MIDlet in MicroEmulator without a window and plays through the start-up. */
public class StartTest
{
	@Test
	public void startsToTheMainMenu() throws Exception
	{
		Emulator.toMainMenu();
		// Reaching the menu must leave stateId 2 and the strings loaded.
		assertEquals(2, GameState.instance.stateId);
		assertEquals("Play", GameState.strings[1]);
	}
}
