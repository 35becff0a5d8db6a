/*
 * Tests the settings, the score tables, the language switch and a few menu widgets on the running
 * emulator. Every test starts at the main menu. Each one changes values through field writes and
 * GameState's immediate events. It then checks the result by dropping Main's save data or score
 * lists and reading them back from the record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The settings, the score tables and the languages, through the game's own events and stores. */
public class MenuTest
{
	@Before
	public void start() throws Exception
	{
		Emulator.toMainMenu();
	}

	@Test
	public void settingsAreKeptInTheRecordStoreAcrossARestart()
	{
		GameState.instance.soundToggle.valueIndex = 1;
		GameState.instance.vibrationToggle.valueIndex = 1;
		// Events 68 and 71 store the sound and vibration toggles.
		GameState.instance.dispatchImmediateEvent(68);
		GameState.instance.dispatchImmediateEvent(71);

		// Clearing Main.info makes initSaveData read the record store again, as it would after a
		// restart.
		Main.info = null;
		Main.initSaveData();
		// The stored flag and the toggle's index are inverted. An index of 1 saves 1, and the
		// rebuilt toggle then shows index 0; an index of 0 saves 0 and comes back as index 1.
		assertEquals(1, Main.info.soundOn);
		assertEquals(1, Main.info.vibrationOn);
		rebuildSettingsInEnglish();
		assertEquals(0, GameState.instance.soundToggle.valueIndex);
		assertEquals(0, GameState.instance.vibrationToggle.valueIndex);

		GameState.instance.soundToggle.valueIndex = 0;
		GameState.instance.vibrationToggle.valueIndex = 0;
		GameState.instance.dispatchImmediateEvent(68);
		GameState.instance.dispatchImmediateEvent(71);
		Main.info = null;
		Main.initSaveData();
		assertEquals(0, Main.info.soundOn);
		rebuildSettingsInEnglish();
		assertEquals(1, GameState.instance.soundToggle.valueIndex);
		assertEquals(1, GameState.instance.vibrationToggle.valueIndex);
	}

	/** A language choice rebuilds every menu, the settings among them, from the stored values. */
	private static void rebuildSettingsInEnglish()
	{
		// Event 160 applies the language choice; the last index is the one that gives English.
		GameState.instance.languageChoice.valueIndex = GameState.languageCodes.length - 1;
		GameState.instance.dispatchImmediateEvent(160);
	}

	@Test
	public void aNewScoreIsRankedIntoItsTableAndWritten()
	{
		// With the list cleared, the store's default table is read: PLAYER1 first and 1000 in the
		// fifth slot.
		Main.scoreLists = null;
		Main.readScores("MarbleMadnessScorePlatinum");
		assertEquals("PLAYER1", ((Score)Main.scoreLists[1].elementAt(0)).name);
		assertEquals(1000, ((Score)Main.scoreLists[1].elementAt(4)).score);

		// insertScore returns the rank it took, here 2 for 3500, or -1 when the score does not
		// reach the table.
		assertEquals(2, Main.insertScore(1, "ANNA", 3500));
		assertEquals(-1, Main.insertScore(1, "BEN", 500));
		Main.writeScores("MarbleMadnessScorePlatinum");

		Main.scoreLists = null;
		Main.readScores("MarbleMadnessScorePlatinum");
		Score third = (Score)Main.scoreLists[1].elementAt(2);
		assertEquals("ANNA", third.name);
		assertEquals(3500, third.score);
		// The fifth slot now holds 2000, the entry that used to be fourth, because the new score
		// pushed the lower ones down.
		assertEquals(2000, ((Score)Main.scoreLists[1].elementAt(4)).score);

		Main.readScores("MarbleMadnessScoreChase");
		// The chase store fills list 2 and leaves list 1 as it was.
		assertEquals("PLAYER5", ((Score)Main.scoreLists[2].elementAt(4)).name);
	}

	@Test
	public void theLanguageChoiceLoadsItsTableOrFallsBackToEnglish()
	{
		GameState.instance.languageChoice.valueIndex = 0;
		GameState.instance.dispatchImmediateEvent(160);
		assertEquals("es", DeviceConfig.localeLanguage);
		assertEquals("Jugar", GameState.strings[1]);

		String german = GameState.languageCodes[4];
		GameState.languageCodes[4] = "xx";
		try
		{
			// Choice 3 takes its code from languageCodes[4]. That code is swapped for one with no
			// table, so the strings fall back to English.
			GameState.instance.languageChoice.valueIndex = 3;
			GameState.instance.dispatchImmediateEvent(160);
			assertEquals("Play", GameState.strings[1]);
		}
		finally
		{
			GameState.languageCodes[4] = german;
		}
	}

	@Test
	public void aScoreStoreWithTheWrongNumberOfRecordsIsRebuiltWithTheDefaults() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("MarbleMadnessScoreChase", true);
		// One extra record gives the store the wrong number of records. readScores still returns
		// true and restores the defaults, and 9000 then ranks first.
		store.addRecord(new byte[1], 0, 1);
		store.closeRecordStore();
		Main.scoreLists = null;
		assertTrue(Main.readScores("MarbleMadnessScoreChase"));
		assertEquals("PLAYER1", ((Score)Main.scoreLists[2].elementAt(0)).name);
		assertEquals(0, Main.insertScore(2, "ANNA", 9000));
	}

	/**
	 * The timeout stops the test if handleKey loops forever on a panel with nothing to select.
	 */
	@Test(timeout = 10000)
	public void aPanelWithNothingToSelectIgnoresTheArrowKeys()
	{
		MenuPanel panel = new MenuPanel(GameState.instance, 0, DeviceConfig.screenHeight, "", 0, 0, 1, false);
		panel.addItem(new MenuItem(true));
		panel.state = 0;
		// The panel's only item, MenuItem(true), takes no selection, so the arrow keys leave
		// selectedIndex at -1; after clear() the panel holds no items, and the right key must
		// still return.
		panel.handleKey(DeviceConfig.keyRight, 0, GameState.instance);
		panel.handleKey(DeviceConfig.keyLeft, 0, GameState.instance);
		assertEquals(-1, panel.selectedIndex);
		panel.clear();
		panel.state = 0;
		panel.handleKey(DeviceConfig.keyRight, 0, GameState.instance);
	}

	@Test
	public void labelsWithoutTextOrWithAShorterOneWhileScrolledStillPaint()
	{
		Graphics g = Image.createImage(DeviceConfig.screenWidth, DeviceConfig.screenHeight).getGraphics();
		// Null text has to paint without throwing.
		new ScrollText(null, new String[] { "ON", "OFF" }, 0, 68).paint(g, 1);
		new ScrollingLabel(null, 76).paint(g, 1);

		ScrollingLabel label = new ScrollingLabel("a label text far too long to be shown whole on the screen", 76);
		// Scrolled to offset 50, then given a shorter text that still scrolls. lastScrollTime is
		// set 5 s ahead before painting.
		label.scrollOffset = 50;
		label.setText("a shorter text but still too long", 76);
		assertTrue(label.scrolling);
		ScrollingLabel.lastScrollTime = System.currentTimeMillis() + 5000;
		label.paint(g, 1);
	}

	@Test
	public void aNameEntryKeepsLowerCaseLettersAndDropsOnlyWhatNoKeyTypes()
	{
		Graphics g = Image.createImage(DeviceConfig.screenWidth, DeviceConfig.screenHeight).getGraphics();
		ScoreEntry entry = new ScoreEntry(new Score("Ab*", 100), 26, 0, 0, true);
		// After a tick, key '3' appends D and keeps "Ab*" as it is; in the second name the ~ is
		// dropped.
		entry.tick(0);
		entry.keyPressed('3', 0);
		assertEquals("Ab*D", entry.name);
		entry.paint(g, 1);

		entry = new ScoreEntry(new Score("A~", 100), 26, 0, 0, true);
		entry.tick(0);
		entry.keyPressed('3', 0);
		assertEquals("AD", entry.name);
		entry.paint(g, 1);
	}
}
