/*
 * Runs a two-player Bluetooth race from start to finish and checks the end-of-race caption. In the
 * race test the running game is the host. A second GameState is the peer, and the test speaks for
 * it through a BluetoothProtocol on a second emulated device. The host is driven through its menus
 * with delayed events and Emulator.waitForState. The guest side reads the host's messages through
 * receive and receiveAnsweringSteps and answers them as its own game loop would. The caption test
 * writes private fields by reflection and compares the pixels of state 27 painted for different
 * result codes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A two-player race over BlueCove's emulated radio in one JVM: the running game hosts, and a second
 * GameState with its own BluetoothProtocol joins from a second emulated device.
 */
public class BluetoothTest
{
	/**
	 * The race test sets these three fields, and the helper methods below read them.
	 */
	GameState host;
	GameState peer;
	BluetoothProtocol guest;

	void waitForPeer(int stateId) throws InterruptedException
	{
		// Polls up to 400 times at 50 ms, about 20 s, until the peer holds a pending state change
		// with this id.
		for (int i = 0; i < 400 && !(peer.pendingState != null && peer.pendingValue == stateId); i++)
			Thread.sleep(50);
		// The value is asserted even after a timeout, so a failure reports the last value the peer
		// saw.
		assertEquals(stateId, peer.pendingValue);
		// Clearing the pending state means a later wait only succeeds on a new change.
		peer.pendingState = null;
	}

	/** Receives the guest's next message, as its lobby and game loop do. */
	int receive() throws InterruptedException
	{
		// Waits at most 400 times 10 ms for data; receiveMessage is still called if the wait runs
		// out.
		for (int i = 0; i < 400 && !guest.isReady(); i++)
			Thread.sleep(10);
		return guest.receiveMessage();
	}

	/** Receives the guest's next message other than a game step, answering the steps as its game loop does. */
	int receiveAnsweringSteps() throws InterruptedException
	{
		int msg;
		// Message 11 is a game step, and each one is answered with sendLevelInfo(40, 0) so the
		// host keeps stepping; the loop returns the first message of any other kind.
		while ((msg = receive()) == 11)
			guest.sendLevelInfo(40, 0);
		return msg;
	}

	@Test
	public void hostJoinLoadRaceInLockstepPauseResumeAndQuit() throws Exception
	{
		Emulator.toMainMenu();
		host = GameState.instance;
		peer = new GameState();
		// The host is put back into GameState.instance after the peer is built, in case the
		// constructor set it, so that Emulator's waits keep watching the host.
		GameState.instance = host;
		guest = new BluetoothProtocol(peer, new World(null));

		// The game starts its Bluetooth work on threads of its own, so each side's emulated
		// device is made the default one while that side opens its session.
		EmulatorTestsHelper.startInProcessServer();
		// This thread gets its own emulated device, and its stack id is kept as the host's.
		EmulatorTestsHelper.useThreadLocalEmulator();
		Object hostDevice = BlueCoveImpl.getThreadBluetoothStackID();
		final Object[] guestDevice = new Object[1];
		// A second thread makes a second emulated device. Its id comes back through a one-slot
		// array, because the anonymous class can only write into the contents of a final local. If
		// that fails, the slot stays null.
		Thread other = new Thread()
		{
			public void run()
			{
				try
				{
					EmulatorTestsHelper.useThreadLocalEmulator();
					guestDevice[0] = BlueCoveImpl.getThreadBluetoothStackID();
				}
				catch (Exception e)
				{
				}
			}
		};
		other.start();
		// The join makes sure guestDevice[0] is set before it is used.
		other.join();
		// The host device becomes the default, and this thread's own binding is dropped, so
		// threads the game starts pick up the host device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
		BlueCoveImpl.setThreadBluetoothStackID(null);
		host.dispatchDelayedEvent(1);
		Emulator.waitForState(7);
		host.dispatchDelayedEvent(24);
		Emulator.waitForState(15);
		host.dispatchDelayedEvent(56);
		Emulator.waitForState(16);
		// Gives the host's threads time to open their session on the host device before the
		// default is switched to the guest's.
		Thread.sleep(1000);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(guestDevice[0]);
		guest.join();
		Emulator.waitForState(25);
		waitForPeer(19);

		host.dispatchDelayedEvent(106);
		// Event 106 makes the host send message 23, which sets the peer to load level 0. The sides
		// are complementary: a host on side 1 gives the guest side 3 - 1 = 2.
		assertEquals(23, receive());
		assertEquals(0, peer.pendingLevel);
		assertTrue(peer.loadLevelPending);
		assertEquals(3 - host.multiplayerSession.playerSide, guest.playerSide);
		Emulator.waitForState(19);
		// Message 24 is answered with sendReady, and only then does the host reach state 13.
		assertEquals(24, receive());
		guest.sendReady();
		Emulator.waitForState(13);

		Layer opponent = host.levelHolder.secondaryLayer;
		int x = opponent.position[0];
		int frames = host.multiplayerFrames;
		// Each of the 150 steps is answered with sendLevelInfo(40, 2). The host's frame count must
		// rise by at least 100, and the opponent's layer must move more than one tile (1024) along
		// x.
		for (int i = 0; i < 150; i++)
		{
			assertEquals(11, receive());
			guest.sendLevelInfo(40, 2);
		}
		assertTrue(host.multiplayerFrames >= frames + 100);
		assertTrue(opponent.position[0] > x + 1024);

		// The guest pauses right after a step. The host answers with message 25 and enters state
		// 14, and sendResume brings it back to 13.
		assertEquals(11, receive());
		guest.sendPause();
		assertEquals(25, receiveAnsweringSteps());
		Emulator.waitForState(14);
		guest.sendResume();
		Emulator.waitForState(13);

		// This time the host pauses with key -6. Event 45 resumes the game and sends message 26 to
		// the guest.
		host.keyPressed(-6);
		assertEquals(25, receiveAnsweringSteps());
		Emulator.waitForState(14);
		host.dispatchDelayedEvent(45);
		assertEquals(26, receiveAnsweringSteps());
		Emulator.waitForState(13);

		host.keyPressed(-6);
		assertEquals(25, receiveAnsweringSteps());
		Emulator.waitForState(14);
		// Event 47 leads to state 32, and event 19 leads to the main menu. The host sends message
		// 29, and the peer receives state 18.
		host.dispatchDelayedEvent(47);
		Emulator.waitForState(32);
		host.dispatchDelayedEvent(19);
		Emulator.waitForState(2);
		assertEquals(29, receiveAnsweringSteps());
		waitForPeer(18);
		guest.close();

		// A device whose service search cannot start is passed over, with no wait for its end.
		final BluetoothClient client = new BluetoothClient(guest, "DD23031979DD23031979DD23031979DD", 64);
		final Method setup = BluetoothClient.class.getDeclaredMethod("setupDiscoveryAgent");
		final Method search = BluetoothClient.class.getDeclaredMethod("searchServices", new Class[] { RemoteDevice[].class });
		setup.setAccessible(true);
		search.setAccessible(true);
		final Object[] found = new Object[1];
		// The search runs on a daemon thread with a 10 s join, so a search that hangs cannot hold
		// up the run. Any exception leaves found[0] null and fails the assertion.
		Thread searching = new Thread()
		{
			public void run()
			{
				try
				{
					setup.invoke(client);
					// The device array holds a single null entry, so its service search cannot
					// start.
					found[0] = search.invoke(client, new Object[] { new RemoteDevice[] { null } });
				}
				catch (Exception e)
				{
				}
			}
		};
		searching.setDaemon(true);
		searching.start();
		searching.join(10000);
		assertEquals(Boolean.FALSE, found[0]);
	}

	/** The end-of-race caption of a result code, painted as state 27 shows it. */
	int[] caption(GameState game, int result) throws Exception
	{
		// Writes the private result field, paints the whole screen into a new image, and returns
		// its ARGB pixels row by row.
		Field code = GameState.class.getDeclaredField("result");
		code.setAccessible(true);
		code.setInt(game, result);
		Image shot = Image.createImage(DeviceConfig.screenWidth, DeviceConfig.screenHeight);
		game.renderState(shot.getGraphics());
		int[] argb = new int[shot.getWidth() * shot.getHeight()];
		shot.getRGB(argb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		return argb;
	}

	@Test
	public void aRaceEndsWithTheFinishCaptionOnlyForItsWinner() throws Exception
	{
		Emulator.toMainMenu();
		GameState game = GameState.instance;
		Field start = GameState.class.getDeclaredField("endgameStart");
		start.setAccessible(true);
		start.setLong(game, game.currentTime() + 60000);
		// The detection flag is saved, cleared for the paint, and restored in the finally block.
		boolean platformDetected = DeviceConfig.platformDetected;
		DeviceConfig.platformDetected = false;
		game.stateId = 27;
		try
		{
			// Results 2 and 3 paint the same pixels, 6 and 4 paint the same pixels, and the two
			// pairs differ from each other.
			int[] won = caption(game, 2);
			assertArrayEquals(won, caption(game, 3));
			int[] lost = caption(game, 6);
			assertArrayEquals(lost, caption(game, 4));
			assertFalse(Arrays.equals(won, lost));
		}
		finally
		{
			// The state is set back to 2 so that Emulator.toMainMenu in later tests finds the main
			// menu.
			game.stateId = 2;
			DeviceConfig.platformDetected = platformDetected;
		}
	}
}
