import static org.junit.Assert.assertEquals;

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
		GameState.instance.soundToggle.index2 = 1;
		GameState.instance.musicToggle.index2 = 1;
		GameState.instance.dispatchImmediateEvent(68);
		GameState.instance.dispatchImmediateEvent(71);

		Main.info = null;
		Main.initSaveData();
		assertEquals(1, Main.info.soundOn);
		assertEquals(1, Main.info.vibrationOn);

		GameState.instance.soundToggle.index2 = 0;
		GameState.instance.dispatchImmediateEvent(68);
		Main.info = null;
		Main.initSaveData();
		assertEquals(0, Main.info.soundOn);
	}

	@Test
	public void aNewScoreIsRankedIntoItsTableAndWritten()
	{
		Main.scoreLists = null;
		Main.readScores("MarbleMadnessScorePlatinum");
		assertEquals("PLAYER1", ((Score)Main.scoreLists[1].elementAt(0)).name);
		assertEquals(1000, ((Score)Main.scoreLists[1].elementAt(4)).score);

		assertEquals(2, Main.insertScore(1, "ANNA", 3500));
		assertEquals(-1, Main.insertScore(1, "BEN", 500));
		Main.writeScores("MarbleMadnessScorePlatinum");

		Main.scoreLists = null;
		Main.readScores("MarbleMadnessScorePlatinum");
		Score third = (Score)Main.scoreLists[1].elementAt(2);
		assertEquals("ANNA", third.name);
		assertEquals(3500, third.score);
		assertEquals(2000, ((Score)Main.scoreLists[1].elementAt(4)).score);

		Main.readScores("MarbleMadnessScoreChase");
		assertEquals("PLAYER5", ((Score)Main.scoreLists[2].elementAt(4)).name);
	}

	@Test
	public void theLanguageChoiceLoadsItsTableOrFallsBackToEnglish()
	{
		GameState.instance.languageChoice.index2 = 0;
		GameState.instance.dispatchImmediateEvent(160);
		assertEquals("es", DeviceConfig.localeLanguage);
		assertEquals("Jugar", GameState.strings[1]);

		String german = GameState.languageCodes[4];
		GameState.languageCodes[4] = "xx";
		try
		{
			GameState.instance.languageChoice.index2 = 3;
			GameState.instance.dispatchImmediateEvent(160);
			assertEquals("Play", GameState.strings[1]);
		}
		finally
		{
			GameState.languageCodes[4] = german;
		}
	}
}
