import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Starts the MIDlet in MicroEmulator without a window and plays through the start-up. */
public class StartTest
{
	@Test
	public void startsToTheMainMenu() throws Exception
	{
		Emulator.start();
		Emulator.waitForState(1);
		GameState.instance.keyPressed(Canvas.KEY_NUM5);
		Emulator.waitForState(2);
		assertEquals(2, GameState.instance.stateId);
	}
}
