import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A two-player race over BlueCove's emulated radio in one JVM: the running game hosts, and a second
 * GameState with its own BluetoothProtocol joins from a second emulated device.
 */
public class BluetoothTest
{
	GameState host;
	GameState peer;
	BluetoothProtocol guest;

	void waitForPeer(int stateId) throws InterruptedException
	{
		for (int i = 0; i < 400 && !(peer.pendingState != null && peer.pendingValue == stateId); i++)
			Thread.sleep(50);
		assertEquals(stateId, peer.pendingValue);
		peer.pendingState = null;
	}

	/** Receives the guest's next message, as its lobby and game loop do. */
	int receive() throws InterruptedException
	{
		for (int i = 0; i < 400 && !guest.isReady(); i++)
			Thread.sleep(10);
		return guest.receiveMessage();
	}

	/** Receives the guest's next message other than a game step, answering the steps as its game loop does. */
	int receiveAnsweringSteps() throws InterruptedException
	{
		int msg;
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
		GameState.instance = host;
		guest = new BluetoothProtocol(peer, new World(null));

		// The game starts its Bluetooth work on threads of its own, so each side's emulated
		// device is made the default one while that side opens its session.
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		Object hostDevice = BlueCoveImpl.getThreadBluetoothStackID();
		final Object[] guestDevice = new Object[1];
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
		other.join();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
		BlueCoveImpl.setThreadBluetoothStackID(null);
		host.dispatchDelayedEvent(1);
		Emulator.waitForState(7);
		host.dispatchDelayedEvent(24);
		Emulator.waitForState(15);
		host.dispatchDelayedEvent(56);
		Emulator.waitForState(16);
		Thread.sleep(1000);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(guestDevice[0]);
		guest.startPlainSession();
		Emulator.waitForState(25);
		waitForPeer(19);

		host.dispatchDelayedEvent(106);
		assertEquals(23, receive());
		assertEquals(0, peer.pendingLevel);
		assertTrue(peer.retryPending);
		assertEquals(3 - ((BluetoothProtocol)host.multiplayerSession).playerSide, guest.playerSide);
		Emulator.waitForState(19);
		assertEquals(24, receive());
		guest.sendReady();
		Emulator.waitForState(13);

		Layer opponent = host.levelHolder.secondaryLayer;
		int x = opponent.position[0];
		int frames = host.multiplayerFrames;
		for (int i = 0; i < 150; i++)
		{
			assertEquals(11, receive());
			guest.sendLevelInfo(40, 2);
		}
		assertTrue(host.multiplayerFrames >= frames + 100);
		assertTrue(opponent.position[0] > x + 1024);

		assertEquals(11, receive());
		guest.sendAck();
		assertEquals(25, receiveAnsweringSteps());
		Emulator.waitForState(14);
		guest.sendAbort();
		Emulator.waitForState(13);

		host.keyPressed(-6);
		assertEquals(25, receiveAnsweringSteps());
		Emulator.waitForState(14);
		host.dispatchDelayedEvent(45);
		assertEquals(26, receiveAnsweringSteps());
		Emulator.waitForState(13);

		host.keyPressed(-6);
		assertEquals(25, receiveAnsweringSteps());
		Emulator.waitForState(14);
		host.dispatchDelayedEvent(47);
		Emulator.waitForState(32);
		host.dispatchDelayedEvent(19);
		Emulator.waitForState(2);
		assertEquals(29, receiveAnsweringSteps());
		waitForPeer(18);
		guest.close();
	}
}
