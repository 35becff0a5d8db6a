/*
 * Runs the whole game as one screen-state machine on a single canvas: stateId selects what
 * activate sets up, what renderState draws, where keyPressed sends keys and what updateState
 * advances on each tick of the run loop. Menus are MenuPanel objects built from the loaded strings
 * table, and their labels carry event ids that dispatchImmediateEvent and dispatchDelayedEvent
 * turn into state changes, level starts and saves. Startup builds one piece per tick in state 0,
 * then shows the splash and the main menu. A level is started by startLevel, loaded over several
 * ticks in state 26, played in state 13, closed through state 27 and summed up in state 24.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the displayed canvas and as the Runnable of its own loop thread, which activate
 * starts once and run keeps going while loopThread still points at it.
 */
public final class GameState extends BaseCanvas implements Runnable
{

/**
 * Lazy-build flags for the level menus of states 22, 23, 37 and 38.
 */
boolean goldLevelMenuBuilt = false;
boolean platinumLevelMenuBuilt = false;
boolean mpGoldLevelMenuBuilt = false;
boolean mpPlatinumLevelMenuBuilt = false;

public static String versionNumber;
public static String helpText;

/**
 * Each row pairs a language code with the quit warning for it; the lookups in updateState and
 * dispatchDelayedEvent keep the last row whose code matches localeLanguage and otherwise use a
 * built-in English text.
 */
static final String[][] quitMessages = {
{"en", "Do you really want to quit from this game session? All current game progress will be lost"},
{"es", "\u00bfSeguro que deseas abandonar esta partida? Se perder\u00e1n los progresos en el juego"},
{"it", "Vuoi veramente abbandonare questa sessione di gioco?"},
{"fr", "Vraiment quitter cette session de jeu ?"},
{"de", "M\u00f6chten Sie wirklich diese Spielsitzung verlassen? Alle aktuellen Spielst\u00e4nde gehen dabei verloren"}};

/**
 * Maps a level index to a level number for each category: row 0 for category 0, row 1 for category
 * 1, and row 2, used in category 2, lists row 0 followed by row 1. Each row ends in -1, which
 * startLevel and continueToNextLevel treat as the end of the list, so a category 0 run stops after
 * index 5.
 */
static final int[][] levelNumbers = 
{ 
	{1, 2, 3, 4, 5, 6, -1},
	{7,13,15,14,11, -1},
	{1, 2, 3, 4, 5, 6, 7,13,15,14,11, -1}
};

/**
 * Wrapped text pages that drawScrollingText shows under their menus; initScene fills them from the
 * strings table, so they change when the language is reloaded.
 */
Vector helpLines;
Vector helpLines2;
Vector helpLines3;
Vector lines28;
Vector lines29;
Vector aboutLines;
Vector aboutLines2;
Vector creditsLines;
/**
 * Holds the wrapped quit warning, filled before state 36 is entered and drawn there by
 * drawScrollingText.
 */
Vector messageLines;
/**
 * Time from which the help, about, stats and credits pages start to scroll; activate sets it 2000
 * ms ahead so the text rests for two seconds first.
 */
long m_timestart;
long m_splashtime;
/**
 * The localized text table read by loadStrings; menus and labels index into it, and many labels
 * reuse the index as their event id.
 */
static String[] strings;
Vector splashLines = null;
long splashTime;
static boolean initialFlag = true;
/**
 * The current screen state, -1 until the first activate; the switches in activate, deactivate,
 * renderState, keyPressed and updateState all key on it.
 */
int stateId;
/**
 * Volatile because run compares it with its own thread from another thread; any other value ends
 * the loop.
 */
public volatile Thread loopThread = null;
/**
 * Counts the startup steps of state 0 from 0 to 39 and is also the amount drawn on the loading bar
 * against a range of 39.
 */
int initStep = 0;
/**
 * Counts the load ticks of state 26; loadLevel receives values 0 to 7, and drawResults shows it as
 * a fraction of 6.
 */
int loadStep = 0;
/**
 * Row of the score just inserted by Main.insertScore when results are shown, or -1 when none was
 * inserted or once the name has been written.
 */
int pendingScoreIndex = -1;
Image introImage;
Image titleImage;
Image backdropImage;
Image tileImage;
Image backBuffer;
/**
 * Screen-sized copy of the last game frame, rendered on entry to the pause and end-of-level states
 * and drawn under their overlays instead of rendering the game again.
 */
Image snapshotImage;
Image logoImage;
Image cornerImage;
Image arrowImage;
Image hintImage;
Image nextImage;
Image scrollImage;
Image panelImage;
ScoreEntry scoreEntry;
/**
 * 0 and 1 are the two single-player level sets and 2 the multiplayer set; it selects the row of
 * levelNumbers, the score list and the record the scores are written to.
 */
int category;
int levelNumber;
/**
 * Position inside levelNumbers[category]; the pause screen and the results message show it plus
 * one.
 */
int levelIndex = -1;
/**
 * True for a run that moves on from level to level and enters the score list; false for a single
 * level picked from a level list.
 */
boolean isCampaign;
/**
 * Set by startLevel and cleared by continueToNextLevel; when set, the loading screen of state 26
 * uses fixed positions and skips the result tally.
 */
boolean isCompactView;
/**
 * Set when a pause arrives while a level is loading; activate of state 13 consumes it and moves
 * straight on to the pause menu.
 */
boolean pausePending;
/**
 * Outcome code of the last level: 0 while playing, then set by finishLevel or
 * recordMultiplayerResult.
 */
private int result;
private int winCount;
private int lossCount;
/**
 * Score and time bonus as they were when the current level finished loading; saving from the pause
 * menu stores these, so a resumed run restarts the level with the values it began with.
 */
private int scoreSnapshot;
private int timeSnapshot;
/**
 * Counters for the animated tally on the loading screen: finishLevel seeds them and each load tick
 * moves part of remainingBonus into elapsedTime, bonusDisplay and displayScore.
 */
private int displayScore;
private int remainingBonus;
private int elapsedTime;
private int bonusDisplay;
/**
 * Time of the previous game step, used to measure the time passed for the next one.
 */
private long lastUpdateMs;
/**
 * True when the run was started from the saved game, so startLevel keeps the saved score and time
 * bonus instead of zeroing them.
 */
private boolean resumedFromSave;
/**
 * When finishLevel ran; state 27 waits 1500 ms from it before moving on.
 */
private long endgameStart;
Font boldFont;
Font smallFont;
GameCanvas gameView;
World levelHolder;
MenuPanel mainMenu;
MenuPanel confirmMenu;
MenuPanel modeMenu;
MenuPanel gameMenu;
MenuPanel goldLevelMenu;
MenuPanel mpGoldLevelMenu;
MenuPanel platinumLevelMenu;
MenuPanel mpPlatinumLevelMenu;
MenuPanel scoreMenu;
MenuPanel helpMenu;
MenuPanel helpMenu2;
MenuPanel helpMenu3;
MenuPanel statsMenu;
MenuPanel statsMenu2;
MenuPanel aboutMenu;
MenuPanel aboutMenu2;
MenuPanel creditsMenu;
MenuPanel settingsMenu;
MenuPanel resultsMenu;
MenuPanel pauseMenu;
MenuPanel mpMenu;
MenuPanel mpJoinMenu;
MenuPanel mpHostMenu;
MenuPanel connectionLostMenu;
MenuPanel mpLobbyMenu;
ScrollText soundToggle;
ScrollText vibrationToggle;
ScrollText languageChoice;
static String[] languageCodes = {"en", "es", "fr", "it", "de"};
public static ScrollingLabel goldItem1;
ScrollingLabel goldItem2;
ScrollingLabel goldItem3;
ScrollingLabel goldItem4;
ScrollingLabel goldItem5;
ScrollingLabel goldBackItem;
ScrollingLabel platinumItem1;
ScrollingLabel platinumItem2;
ScrollingLabel platinumItem3;
ScrollingLabel platinumItem4;
ScrollingLabel platinumItem5;
ScrollingLabel platinumBackItem;
ScrollingLabel mpPlatinumListItem;
ScrollingLabel mpGoldBackItem;
ScrollingLabel mpGoldListItem;
ScrollingLabel mpPlatinumBackItem;
ScrollingLabel continueItem;
ScrollingLabel saveExitItem;
ScrollingLabel resultsContinueItem;
ScrollingLabel levelSelectItem;
/**
 * Clock value from which the backdrop offset is computed; it follows the current time except in
 * state 26, where it stays put.
 */
long scrollTime;
BluetoothProtocol multiplayerSession;
/**
 * Read in the lobby state 19: a pending load starts pendingLevel in category 2 on the side that is
 * not host, and a pending resume enters state 13.
 */
public int pendingLevel;
public boolean loadLevelPending;
public boolean resumePending;
public boolean multiplayerMode;
/**
 * 0 outside multiplayer, 1 on the host side and 2 on the other side once startLevel runs in
 * category 2.
 */
public int multiplayerStatus;
/**
 * Set by the constructor to the most recently built GameState.
 */
static GameState instance;
/**
 * Loop iterations since run last forced a garbage collection.
 */
int frameCount = 0;
/**
 * Number of multiplayer steps run, counted in updateMultiplayer.
 */
public int multiplayerFrames = 0;

final void addCommand(String commandName)
{
	if (DeviceConfig.useCommands)
	{
		new Command(commandName, Command.BACK, 1);
	}
}

/**
 * Draws the startup screen with a progress bar along the bottom: a 6-pixel bar with a 1-pixel
 * border whose fill starts 2 pixels wide and grows with bar_frac over bar_range, which must be
 * above zero. Example on a 240-pixel screen: the bar is 238 wide, the fill can grow by 234, and
 * bar_frac 20 of 39 gives 2 + 20 * 234 / 39 = 122 pixels.
 */
final void drawLoadingScreen(Graphics g, Image imgLogo, Image titleImage, Image bkgImage, int backColor, int bar_frac, int bar_range, int bkcolor, int barcolor)
{
	g.setColor(backColor);				
	g.fillRect(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);

	g.drawImage(imgLogo, DeviceConfig.screenWidth / 2, DeviceConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	g.drawImage(titleImage, (DeviceConfig.screenWidth / 2), 0, Graphics.HCENTER|Graphics.TOP);

	// Out-of-range progress is clamped so the fill stays inside the bar; at bar_range the fill is
	// 236 wide and ends one pixel inside the border.
	if(bar_frac < 0) bar_frac = 0;
	if(bar_frac > bar_range) bar_frac = bar_range;

	int progress_bar_x = 1;
	int progress_bar_y = DeviceConfig.screenHeight - 7;
	int progress_bar_width = DeviceConfig.screenWidth - 2 * 1;
	int progress_bar_height = 6;
	g.setColor(bkcolor);
	g.fillRect(progress_bar_x, progress_bar_y, progress_bar_width, progress_bar_height);

	int padding = 1;
	int inner_bar_x = progress_bar_x + padding;
	int inner_bar_y = progress_bar_y + padding;
	int inner_bar_height = progress_bar_height - 2*padding;
	int available_inner_bar_width = progress_bar_width - 2 - 2*padding;
	int actual_inner_bar_width = 2 + ((bar_frac * available_inner_bar_width) / bar_range);
	g.setColor(barcolor);
	g.fillRect(inner_bar_x, inner_bar_y, actual_inner_bar_width, inner_bar_height);
}


/**
 * Only the text wrap has an effect. The Command objects are built and never attached. The wrapped
 * lines replace splashLines and are drawn by drawSplashScreen.
 */
final void setupTextPage(String command1, String command2, String command3, String text)
{
	if (DeviceConfig.useCommands)
	{
		new Command(command1, Command.EXIT, 3);
		new Command(command2, Command.SCREEN, 2);
		new Command(command3, Command.SCREEN, 1);
	}
	// A fresh Vector on each call, so the previous page's lines are dropped; the wrap width leaves
	// 4 pixels at each side, matching the x of 4 used when drawing.
	splashLines = new Vector(10, 10);
	int limit = DeviceConfig.screenWidth - 8;
	Main.wrapText(text, smallFont, limit, splashLines);
}


/**
 * Starts the one-second delay after which drawSplashScreen shows its text.
 */
final void resetTimer()
{
	splashTime = System.currentTimeMillis();
}

/**
 * Draws the splash: logo centred, title at the top, corner image at the bottom right, and, one
 * second after resetTimer, the text from setupTextPage centred vertically. splashLines must
 * already be filled, which startup step 1 does before state 1 is entered. Example: 10 lines of a
 * 14-pixel font start 70 pixels above the middle of the screen.
 */
final void drawSplashScreen(Graphics g, Image imgLogo, Image titleImage, Image bkgImage, int backColor, int text_colour, int timeMillis)
{        
	g.setColor(backColor);
	g.fillRect(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);				

	g.drawImage(imgLogo, DeviceConfig.screenWidth / 2, DeviceConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	g.drawImage(titleImage, (DeviceConfig.screenWidth / 2), 0, Graphics.HCENTER|Graphics.TOP);
	g.drawImage(bkgImage, DeviceConfig.screenWidth - 2, DeviceConfig.screenHeight - 2, Graphics.RIGHT|Graphics.BOTTOM);
	if(System.currentTimeMillis() - splashTime > 1000)
	{
		Main.drawLines(g, splashLines, 4, DeviceConfig.screenHeight / 2 - splashLines.size() * smallFont.getHeight() / 2, smallFont, DeviceConfig.screenWidth - 8, DeviceConfig.screenHeight);
	}
}

/**
 * Returns 1 for every key, so on the splash screen any key builds the multiplayer menus and opens
 * the main menu.
 */
final int getChoiceCount(int keycode)
{
	return 1;
}

/**
 * Loads the startup images and the strings table for localeLanguage, falling back to en.txt when
 * the localized file cannot be read. Any exception inside the block is turned into a
 * RuntimeException, so construction fails rather than leaving images or strings half set up.
 */
GameState()
{
	super(false);
	try
	{			
		// The numbered image is the fallback: if the named resource cannot be created, the
		// exception is caught and the loaded image is kept. The title image below follows the same
		// rule.
		introImage = Main.loadImage(2);
		try
		{
			introImage = Image.createImage("/ALL_intro.jpg");
		}
		catch (Exception e)
		{
			System.err.println("NO");
		}

		titleImage = Main.loadImage(18);
		try
		{
			titleImage = Image.createImage("/EN_title.png");
		}
		catch (Exception e)
		{
			System.err.println("NO");
		}

		cornerImage = Main.loadImage(14);
		arrowImage = Main.loadImage(11);
		Main.loadImage(12);
		hintImage = Main.loadImage(15);
		nextImage = Main.loadImage(9);
		backdropImage = Main.loadImage(0);

		InputStream is = null;		
		// getResourceAsStream yields null for a missing file; loadStrings then fails on the first
		// read and returns false, which triggers the English fallback.
		Class mainClass = Class.forName("Main");
		is = mainClass.getResourceAsStream(DeviceConfig.localeLanguage + ".txt");
		if ( !loadStrings(is) )
		{
			is = mainClass.getResourceAsStream("en.txt");			
			loadStrings(is);			
		}

		if (Main.multiplayerSupported)
		{
			// Replaces the last character of entries 34 and 37, whatever it was, with the digit 3
			// when multiplayer is supported and 2 otherwise; the same rewrite runs again after a
			// language change.
			strings[34] = strings[34].substring(0, strings[34].length() - 1) + "3";
			strings[37] = strings[37].substring(0, strings[37].length() - 1) + "3";

		}else{
			strings[34] = strings[34].substring(0, strings[34].length() - 1) + "2";
			strings[37] = strings[37].substring(0, strings[37].length() - 1) + "2";
		}
	} 
	catch (Exception e)
	{
		throw new RuntimeException("State.State() Cannot load image(s) etc.");
	}


	// Reached only when loading succeeded, so instance is never set to a half-built object;
	// stateId -1 matches no state until activate is called.
	instance = this;
	stateId = -1;
	pausePending = false;
	loadLevelPending = false;
	pendingLevel = -1;
	resumePending = false;
	multiplayerMode = false;
	multiplayerStatus = 0;

	boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	messageLines = new Vector(10, 10);
	addCommand(strings[17]);
}

/**
 * Enters a state: creates the back buffer on first use when platformDetected, records the state,
 * makes this canvas current, runs the state's entry step and starts the loop thread if none runs.
 * Most menu states only show their panel; states 0, 1, 26 and 34 reset their counters or timers,
 * and the level states restore timing or take snapshots.
 */
public final void activate(int state, GameState previous)
{
	if(DeviceConfig.platformDetected && backBuffer == null)
	{
		backBuffer = Image.createImage(DeviceConfig.screenWidth, DeviceConfig.screenHeight);
	}
	
	stateId = state;
	new StringBuffer().append("State.activate activate on ").append(stateId).toString();

	if(Main.display.getCurrent() != this)
	{
		Main.display.setCurrent(this);
	}

	switch (stateId)
	{
		case 0: {
			Main.resetAudio();
			Main.initSounds();
			Main.setLoopCount(Main.musicLoop, -1);
			Main.playSound(Main.musicLoop);

			if (Main.info.lightOn > 0)
			{
				DeviceControl.setLights(0, 100);
			}

			TileMap.reset();
			LevelLoader.ensureTiles();

			// A garbage collection and a 100 ms pause come before the first paint of the loading
			// screen; initStep 0 restarts the step sequence that updateState runs from here.
			System.gc();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
			}

			initStep = 0;
			flushRepaint();
		} break;

		case 1: {
			resetTimer();
			flushRepaint();
		} break;

		case 2: {
			if(!Main.isPlaying(Main.musicLoop))
				Main.playSound(Main.musicLoop);

			// The intro image is dropped on reaching the main menu and the mode flags are cleared,
			// so an earlier campaign or multiplayer run does not carry into the next choice.
			// multiplayerSession exists only when multiplayer is supported, since startup step 15
			// creates it under the same check.
			introImage = null;

			isCampaign = false;
			multiplayerMode = false;
			multiplayerStatus = 0;
			if (Main.multiplayerSupported)
			{
				multiplayerSession.close();
			}
			mainMenu.show(currentTime(), this);
		} break;

		case 3: {
			helpMenu.show(currentTime(), this);
			// Pages with scrolling text set m_timestart two seconds ahead; drawScrollingText
			// clamps the negative elapsed time to offset 0, so the page holds still for those two
			// seconds.
			m_timestart = currentTime() + 2000;
		} break;

		case 4: {
			aboutMenu.show(currentTime(), this);
			m_timestart = currentTime() + 2000;
		} break;

		case 5: {
			scoreMenu.show(currentTime(), this);
		} break;

		case 6: {
			confirmMenu.show(currentTime(), this);
		} break;

		case 7: {
			if (Main.multiplayerSupported)
			{
				multiplayerSession.close();
			}
			resumedFromSave = false;
			modeMenu.show(currentTime(), this);
		} break;

		case 8: {
			// The score pages rebuild scoreMenu on every entry from the current lists, with no
			// highlighted row (-1).
			buildScoreMenu(8, -1);
			scoreMenu.show(currentTime(), this);
		} break;

		case 9: {
			buildScoreMenu(9, -1);
			scoreMenu.show(currentTime(), this);
		} break;

		case 10: {
			if (Main.multiplayerSupported)
			{
				buildScoreMenu(10, -1);
				scoreMenu.show(currentTime(), this);
			}
		} break;

		case 11: {
			helpMenu2.show(currentTime(), this);
			m_timestart = currentTime() + 2000;
		} break;

		case 12: {
			if (Main.multiplayerSupported)
			{
				helpMenu3.show(currentTime(), this);
				m_timestart = currentTime() + 2000;
			}
		} break;

		case 13: {
			// start is called here only while the game view still reports initializing; a normal
			// load already starts it at the end of state 26.
			if( gameView.initializing ) gameView.start();

			// Resetting lastUpdateMs keeps the time spent in menus or loading out of the first
			// game step.
			lastUpdateMs = currentTime();

			// A pause that arrived during loading is honoured on entry by moving straight on to
			// the pause state 14.
			if(pausePending) { pausePending = false; setState("S", 14); }
		} break;

		case 14: {
			// The frozen frame is rendered into snapshotImage on entry so the pause overlay can be
			// drawn over it on each frame; lights are switched off while paused, and deactivate
			// turns them back on when lightOn is 1.
			if (snapshotImage != null) gameView.render(snapshotImage.getGraphics());
			pauseMenu.show(currentTime(), this);
			DeviceControl.setLights(0, 0);
		} break;

		case 15: {
			mpMenu.show(currentTime(), this);
		} break;

		case 16: {
			mpHostMenu.show(currentTime(), this);
		} break;

		case 17: {
			mpJoinMenu.show(currentTime(), this);
		} break;

		case 18: {
			if (Main.multiplayerSupported)
			{
				multiplayerMode = false;
				multiplayerStatus = 0;
				multiplayerSession.close();
				connectionLostMenu.show(currentTime(), this);
			}
		} break;

		case 19: {
			mpLobbyMenu.show(currentTime(), this);
		} break;

		case 21: {
			settingsMenu.show(currentTime(), this);
		} break;

		case 22: {
			goldLevelMenu.show(currentTime(), this);
		} break;

		case 23: {
			platinumLevelMenu.show(currentTime(), this);
		} break;

		case 24: {
			// A campaign's score is offered to the score list of its category; the returned row,
			// or -1, decides later whether a name entry page follows.
			if (isCampaign)
				pendingScoreIndex = Main.insertScore(category, Main.info.playerName, Main.info.score);

			// The title depends on the mode: a campaign in category 0 or 1 shows one of two titles
			// for result 1 or not; a campaign in category 2 checks result 7 first and then
			// compares winCount with lossCount; other runs split the result at 4, e.g. result 2
			// gives strings[112] and result 6 gives strings[113].
			if (isCampaign && category != 2)
			{
				if (result == 1) resultsMenu.title = strings[110];
				else resultsMenu.title = strings[111];
			}
			else if (isCampaign && category == 2)
			{
				if (result == 7) resultsMenu.title = strings[124];
				else if (winCount >= lossCount) resultsMenu.title = strings[122];
				else resultsMenu.title = strings[123];
			}
			else
			{
				if (result < 4)
					resultsMenu.title = strings[112];
				else if (result == 4)
					resultsMenu.title = strings[114];
				else if (result > 4)
					resultsMenu.title = strings[113];
			}
			resultsMenu.show(currentTime(), this);
		} break;

		case 25: {
			// The second game-menu label is switched between its two texts and event ids 107 and
			// 108 on every entry, since category may have changed since initScene built it.
			if (category == 2)
				levelSelectItem.setText(strings[108], 108);
			else
				levelSelectItem.setText(strings[107], 107);
			gameMenu.show(currentTime(), this);
		} break;

		case 26: {
			// loadStep 0 starts the level load that updateState runs over several ticks.
			loadStep = 0;
			flushRepaint();
		} break;

		case 27: {
			// Snapshot for the end-of-level overlay, taken on entry; the music restarts as well.
			if (snapshotImage != null) gameView.render(snapshotImage.getGraphics());
			Main.playSound(Main.musicLoop);
		} break;

		case 28: {
			statsMenu.show(currentTime(), this);
			m_timestart = currentTime() + 2000;
		} break;

		case 29: {
			statsMenu2.show(currentTime(), this);
			m_timestart = currentTime() + 2000;
		} break;

		case 30: {
			aboutMenu2.show(currentTime(), this);
			m_timestart = currentTime() + 2000;
		} break;

		case 31: {
			creditsMenu.show(currentTime(), this);
			m_timestart = currentTime() + 2000;
		} break;

		case 32:
		case 35:
		case 36: {
			confirmMenu.show(currentTime(), this);
		} break;

		case 34: {
			// The logo image for state 34 is loaded on entry and released again in deactivate.
			logoImage = Main.loadImage(5);
			m_splashtime = currentTime();
		} break;

		case 37: {
			if (Main.multiplayerSupported) mpGoldLevelMenu.show(currentTime(), this);
		} break;

		case 38: {
			if (Main.multiplayerSupported) mpPlatinumLevelMenu.show(currentTime(), this);
		} break;

		default:
			break;
	}
	// Only one loop thread is started; later activations reuse it.
	if (loopThread == null)
	{
		loopThread = new Thread(this);
		loopThread.start();
	}
}

/**
 * Leaves the current state: menu states hide their panel, the splash and logo states release their
 * images, and the pause state restores the lights. Leaving state 27 adds the time bonus to the
 * score at a tenth of its value and resets the world, e.g. a bonus of 12345 adds 1234 points.
 */
public final void deactivate(GameState next, int reason)
{
	new StringBuffer().append("State.deactivate deactivate on ").append(stateId).toString();
	switch(stateId){
		case 0:
			break;
		case 1: {
			// The backdrop image is dropped after the splash; initAllScenes loads it again when
			// the language changes.
			backdropImage = null;
		}break;
		case 2: {
			mainMenu.hide(currentTime(), this);
		}break;
		case 3: {
			helpMenu.hide(currentTime(), this);
		}break;
		case 4: {
			aboutMenu.hide(currentTime(), this);
		}break;
		case 5: 
		case 8: 
		case 9:	
		case 10: {
			scoreMenu.hide(currentTime(), this);
		}break;
		case 6: {
			confirmMenu.hide(currentTime(), this);
		}break;
		case 7: {
			modeMenu.hide(currentTime(), this);
		}break;
		case 11: {
			helpMenu2.hide(currentTime(), this);
		}break;
		case 12: {
			if (Main.multiplayerSupported)
			{
				helpMenu3.hide(currentTime(), this);
			}
		}break;
		case 13:
			break;
		case 14: {
			pauseMenu.hide(currentTime(), this);
			if(Main.info.lightOn == 1) DeviceControl.setLights(0, 100);
		}break;
		case 15: {
			mpMenu.hide(currentTime(), this);
		}break;
		case 16: {
			mpHostMenu.hide(currentTime(), this);
		}break;
		case 17: {			
			mpJoinMenu.hide(currentTime(), this);
		}break;
		case 18: {
			if (Main.multiplayerSupported)
			{
				connectionLostMenu.hide(currentTime(), this);
			}
		}break;
		case 19: {			
			mpLobbyMenu.hide(currentTime(), this);
		}break;
		case 21: {
			settingsMenu.hide(currentTime(), this);
		}break;			
		case 22: {	
			goldLevelMenu.hide(currentTime(), this);
		}break;			
		case 23: {	
			platinumLevelMenu.hide(currentTime(), this);
		}break;
		case 24: {
			resultsMenu.hide(currentTime(), this);
		}break;
		case 25: {
			gameMenu.hide(currentTime(), this);
		}break;
		case 26:
			break;
		case 27: {
			Main.info.score += Main.info.timeBonus / 10;
			gameView.resetWorld();
		}break;
		case 28: {
			statsMenu.hide(currentTime(), this);
		}break;
		case 29: {
			statsMenu2.hide(currentTime(), this);
		}break;
		case 30: {
			aboutMenu2.hide(currentTime(), this);
		}break;	
		case 31: {
			creditsMenu.hide(currentTime(), this);
		}break;
		case 32:
		case 35:
		case 36: {
			confirmMenu.hide(currentTime(), this);
		}break;
		case 34: {
			logoImage = null;
		}break;
		case 37: {
			if (Main.multiplayerSupported)
			{						
				mpGoldLevelMenu.hide(currentTime(), this);
			}
		}break;
		case 38: {
			if (Main.multiplayerSupported)
			{						
				mpPlatinumLevelMenu.hide(currentTime(), this);
			}
		}break;
		default:
			break;
	}
}

/**
 * Draws the backdrop, a page of text scrolled upward at 10 pixels per second inside a 200-pixel
 * window below the title and one menu item, and then the menu. The offset is capped at textHeight
 * - 200 so the last line stops at the bottom of the window; text shorter than the window gets a
 * negative cap, which the zero clamp turns into no scrolling. Example: 30 lines of 14 pixels give
 * 420, a cap of 220, reached 22 seconds after m_timestart.
 */
protected final void drawScrollingText(Graphics g, Vector lines, MenuPanel menu) 
{
	int currTime = (int)(currentTime() - m_timestart);
	// scrolls 10 pixels per second
	int scrollOffset = currTime * 10 / 1000;
	int textHeight = lines.size() * smallFont.getHeight();

	if (scrollOffset > textHeight - 200) 
	{
		scrollOffset = textHeight - 200;
	}
	if (scrollOffset < 0) 
	{
		scrollOffset = 0;
	}
	int scrollY = titleImage.getHeight() + MenuItem.itemImage.getHeight() + 3;

	drawBackdrop(g);

	g.setClip(4, scrollY, DeviceConfig.screenWidth, 200);

	Main.drawLines(g, lines, 4, scrollY - scrollOffset, smallFont, DeviceConfig.screenWidth - 8, textHeight);

	// The clip is reset before the menu is painted, which would otherwise be cut to the text
	// window.
	g.setClip(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);

	menu.paint(g, 0);
}


/**
 * Paints the current state, but only while this canvas is current and shown. When platformDetected
 * and a back buffer exists, everything is drawn into the buffer and copied to the real Graphics in
 * one step at the end. Shared overlays follow the state's drawing: a corner image in menu states,
 * a hint image during play and a right-hand arrow when the state's menu reports a preferred item.
 */
public final void renderState(Graphics g)
{
	if(Main.display.getCurrent() != this) return;

	if(!this.isShown()) return;

	Graphics graphOld = g;

	if(backBuffer != null && DeviceConfig.platformDetected) 
	{
		g = backBuffer.getGraphics();
	}

	boolean showHintArrow = false;

	switch (stateId)
	{
		case 0: {
			drawLoadingScreen(g, introImage, titleImage, backdropImage, 0x000000, initStep, 39, 0x000000, 0x6797D9);
		} break;

		case 1: {
			drawSplashScreen(g, introImage, titleImage, backdropImage, 0x000000, 0x0, 0xffffff);
		} break;

		case 2: {
			drawBackdrop(g);
			if (mainMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			mainMenu.paint(g, 0);
		} break;

		case 3: {
			if (helpMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			drawScrollingText(g, helpLines, helpMenu);
		} break;

		case 4: {
			if (aboutMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			drawScrollingText(g, aboutLines, aboutMenu);
		} break;

		case 5: {
			drawBackdrop(g);

			// On this score page the next image is shown once the preferred item is the last item
			// of the panel.
			boolean atEndOfMenu = false;
			if (scoreMenu.findPreferredIndex() == (scoreMenu.items.size()-1))
			{
				atEndOfMenu = true;
			}						

			scoreMenu.paint(g, 0);

			if (atEndOfMenu) g.drawImage(nextImage, DeviceConfig.screenWidth - 6, DeviceConfig.screenHeight - 2, Graphics.BOTTOM|Graphics.RIGHT);
		} break;

		case 6: {
			drawBackdrop(g);
			if (confirmMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			confirmMenu.paint(g, 0);
		} break;

		case 7: {
			drawBackdrop(g);
			if (modeMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			modeMenu.paint(g, 0);
		} break;

		case 8:
		case 9:
		case 10: {
			drawBackdrop(g);
			if (scoreMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			System.err.println("begin");
			scoreMenu.paint(g, 0);
		} break;

		case 11: {
			if (helpMenu2.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			drawScrollingText(g, helpLines2, helpMenu2);
		} break;

		case 12: {
			if (Main.multiplayerSupported)
			{
				if (helpMenu3.findPreferredIndex() != -1)
				{
					showHintArrow = true;
				}
				drawScrollingText(g, helpLines3, helpMenu3);
			}
		}break;

		case 13: {
			gameView.render(g);
		} break;

		case 14: {
			// The pause screen shows the frozen frame, or a fresh render when no snapshot exists,
			// under the tiled overlay, then the menu and the level name in the bottom left.
			if (snapshotImage != null)
			{
				g.drawImage(snapshotImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				gameView.render(g);
			}
			drawTiledBackground(g);
			pauseMenu.paint(g, 0);
			if (pauseMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			// The prefix depends on campaign or practice and on category, followed by levelIndex +
			// 1; e.g. a practice run in category 1 at index 2 shows strings[137] and 3, in upper
			// case. A category outside 0 to 2 leaves the name empty.
			String levelName = "";
			if (!isCampaign)
			{
				if (category == 0)
					levelName = strings[136] + " " + (levelIndex + 1);
				else if (category == 1)
					levelName = strings[137] + " " + (levelIndex + 1);
				else if (category == 2)
					levelName = strings[138] + " " + (levelIndex + 1);
			}
			else
			{
				if (category == 0)
					levelName = strings[133]+ " " + (levelIndex + 1);
				else if (category == 1)
					levelName = strings[134] + " " + (levelIndex + 1);
				else if (category == 2)
					levelName = strings[135] + " " + (levelIndex + 1);
			}
			levelName = levelName.toUpperCase();
			// Drawn twice, black one pixel down and right and then white, to give the name a
			// shadow.
			g.setFont(boldFont);
			g.setColor(0x000000);
			g.drawString(levelName, 2, DeviceConfig.screenHeight - 17, Graphics.LEFT|Graphics.BOTTOM);
			g.setColor(0xffffff);
			g.drawString(levelName, 1, DeviceConfig.screenHeight - 18, Graphics.LEFT|Graphics.BOTTOM);
		}break;

		case 15: {
			drawBackdrop(g);

			if (mpMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			mpMenu.paint(g, 0);
		}break;

		case 16: {
			drawBackdrop(g);

			if (mpHostMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			mpHostMenu.paint(g, 0);
		}break;

		case 17: {
			drawBackdrop(g);

			if (mpJoinMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			mpJoinMenu.paint(g, 0);
		}break;

		case 18: {
			if (Main.multiplayerSupported)
			{
				drawBackdrop(g);	
				if (connectionLostMenu.findPreferredIndex() != -1)
				{
					showHintArrow = true;
				}			
				connectionLostMenu.paint(g, 0);					
			}
		}break;

		case 19: {		
			drawBackdrop(g);

			if (mpLobbyMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			mpLobbyMenu.paint(g, 0);					
		}break;

		case 21: {			
			drawBackdrop(g);
			settingsMenu.paint(g, 0);
			if (settingsMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
		}break;

		case 22: {	
			drawBackdrop(g);

			if (goldLevelMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			goldLevelMenu.paint(g, 0);		
		}break;			

		case 23: {
			drawBackdrop(g);

			if (platinumLevelMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			platinumLevelMenu.paint(g, 0);		
		}break;
		
		case 24:
		case 26:
		{
			drawResults(g);
		}break;

		case 25:
		{
			drawBackdrop(g);

			if (gameMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			gameMenu.paint(g, 0);		
		}break;

		case 27:
		{
			// Half the screen width, the centre x of the end-of-level message; its black copy is
			// offset 2 pixels right and 1 down.
			int canvasWidth = DeviceConfig.screenWidth >> 1;

			if (snapshotImage != null)
			{
				g.drawImage(snapshotImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				gameView.render(g);
			}

			drawTiledBackground(g);

			g.setFont(boldFont);

			// The wins, result codes 1, 2 and 3, show strings[53]. All other codes show strings[54].
			if (result == 1 || result == 2 || result == 3)
			{
				g.setColor(0x000000);
				g.drawString(strings[53], canvasWidth + 2, DeviceConfig.screenHeight / 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(0xffffff);
				g.drawString(strings[53], canvasWidth, DeviceConfig.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
			}
			else
			{
				g.setColor(0x000000);
				g.drawString(strings[54], canvasWidth + 2, DeviceConfig.screenHeight / 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(0xffffff);
				g.drawString(strings[54], canvasWidth, DeviceConfig.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
			}
		} break;

		case 28: {
			if (statsMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
			drawScrollingText(g, lines28, statsMenu);
		} break;

		case 29: {
			if (statsMenu2.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			drawScrollingText(g, lines29, statsMenu2);
		} break;

		case 30: {
			if (aboutMenu2.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			drawScrollingText(g, aboutLines2, aboutMenu2);
		} break;

		case 31: {
			if (creditsMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}

			drawScrollingText(g, creditsLines, creditsMenu);
		} break;

		case 32:
		case 35: {
			if (snapshotImage != null)
			{
				g.drawImage(snapshotImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				gameView.render(g);
			}
			drawTiledBackground(g);
			confirmMenu.paint(g, 0);

			if (confirmMenu.findPreferredIndex() != -1)
			{
				showHintArrow = true;
			}
		}break;

		case 34:{				
			g.setColor(0xffffff);
			g.fillRect(0, 0, DeviceConfig.screenWidth, DeviceConfig.screenHeight);
			g.drawImage(logoImage, DeviceConfig.screenWidth / 2, DeviceConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}break;
		
		case 36: {
			drawScrollingText(g, messageLines, confirmMenu);
		}break;

		case 37:{			
			if (Main.multiplayerSupported)
			{
				drawBackdrop(g);		
				if (mpGoldLevelMenu.findPreferredIndex() != -1)
				{
					showHintArrow = true;
				}			
				mpGoldLevelMenu.paint(g, 0);				
			}
		}break;

		case 38: {			
			if (Main.multiplayerSupported)
			{
				drawBackdrop(g);

				if (mpPlatinumLevelMenu.findPreferredIndex() != -1)
				{
					showHintArrow = true;
				}			
				mpPlatinumLevelMenu.paint(g, 0);			
			}
		}break;

		default:
			break;
	}

	// States that fill the screen with their own content, such as play, loading, end of level,
	// results, startup, splash and logo, skip the corner image.
	if (stateId != 26 && stateId != 13 && stateId != 27 && stateId != 24 && stateId != 0 && stateId != 1 && stateId != 33 && stateId != 34)
	{
		g.drawImage(cornerImage, 6, DeviceConfig.screenHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
	}

	if (stateId == 13)
	{
		g.drawImage(hintImage, 6, DeviceConfig.screenHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
	}

	if (showHintArrow)
	{
		g.drawImage(arrowImage, DeviceConfig.screenWidth - 6, DeviceConfig.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
	}

	// The back buffer is copied to the screen only when it was the drawing target above.
	if(DeviceConfig.platformDetected && backBuffer != null) graphOld.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
}

/**
 * Covers the whole screen with tileImage from the top-left corner, stepping by the tile size, so
 * the last row and column may be cut at the edges; the pause, end-of-level and confirm screens
 * draw it over the frozen frame.
 */
protected final void drawTiledBackground(Graphics g)
{		
	for(int y = 0; y < DeviceConfig.screenHeight; y += tileImage.getHeight()) 
	{
		for (int x = 0; x < DeviceConfig.screenWidth; x += tileImage.getWidth()) 
		{
			g.drawImage(tileImage, x, y, Graphics.TOP|Graphics.LEFT);
		}
	}
}

/**
 * Draws the level-loading screen in state 26 or the results page in state 24, both over the
 * scrolling backdrop, with times shown as minutes and zero-padded seconds. State 26 returns early
 * after its progress panel, so the results menu is painted only in state 24.
 */
protected final void drawResults(Graphics g)
{
	// Widest a left-hand label may be before fitText shortens it: two thirds of the screen less 6,
	// e.g. 154 on a 240-pixel screen.
	int stampMax = 2 * DeviceConfig.screenWidth / 3 - 5 - 1;
	Font boldFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	drawBackdrop(g);

	String timeStamp;
	// Seconds are the whole seconds modulo 60; e.g. 75000 ms gives 1:15 and 65000 ms gives 1:05.
	int unitsTime = elapsedTime / 1000 % 60;
	if (unitsTime < 10)
	{
		timeStamp = new StringBuffer().append(elapsedTime / 1000 / 60).append(":").append("0").append(unitsTime).toString();
	}
	else
	{
		timeStamp = new StringBuffer().append(elapsedTime / 1000 / 60).append(":").append(unitsTime).toString();
	}

	String bonusStamp;
	int unitsBonus = remainingBonus / 1000 % 60;
	if (unitsBonus < 10)
	{
		bonusStamp = new StringBuffer().append(remainingBonus / 1000 / 60).append(":").append("0").append(unitsBonus).toString();
	}
	else
	{
		bonusStamp = new StringBuffer().append(remainingBonus / 1000 / 60).append(":").append("").append(unitsBonus).toString();
	}

	if (stateId == 26)
	{
		int widthBackBuffer = panelImage.getWidth();
		int heightBackBuffer = panelImage.getHeight();
		int paperY = DeviceConfig.screenHeight - heightBackBuffer - 5;
		int progress_bar_paper_y = paperY - 5;
		int progress_bar_paper_x = (DeviceConfig.screenWidth - widthBackBuffer) / 2;
		// The panel fills in sixths of loadStep; the part not yet loaded is painted over in a
		// solid colour from processed_width to the right edge. Example: a 120-pixel panel at
		// loadStep 3 leaves pixels 60 to 119 covered. At loadStep 7 and 8 the cover gets a
		// negative width, which fillRect does not draw.
		int processed_width = widthBackBuffer * loadStep / 6;
		// The compact view on a run's first load puts the panel at fixed heights and skips the
		// title band and the tally of a previous level.
		if (isCompactView)
		{
			paperY = 120;
			progress_bar_paper_y = 80;
		}
		else 
		{
			g.drawImage(MenuItem.titleBand, DeviceConfig.screenWidth - MenuItem.titleBand.getWidth() >> 1, titleImage.getHeight(), Graphics.TOP|Graphics.LEFT);

			g.setColor(0xffffff);
			g.setFont(boldFont2);
			g.drawString(Main.fitText(strings[9], boldFont2, MenuItem.titleBand.getWidth() - 4), DeviceConfig.screenWidth >> 1, titleImage.getHeight() + 0, Graphics.HCENTER | Graphics.TOP);

			// Outside category 2 the tally shows the remaining bonus time, the bonus points, the
			// elapsed time and the score, all animated by updateState; in category 2 it shows
			// wins, losses and both scores.
			if (category != 2)
			{
				drawShadowText(g, Main.fitText(strings[102], boldFont2, stampMax), 5, 112, Graphics.LEFT|Graphics.BOTTOM);
				drawShadowText(g, bonusStamp, DeviceConfig.screenWidth - 5, 112, Graphics.RIGHT|Graphics.BOTTOM);
				drawShadowText(g, Main.fitText(strings[103], boldFont2, stampMax), 5, 142, Graphics.LEFT|Graphics.BOTTOM);
				drawShadowText(g, "" + bonusDisplay, DeviceConfig.screenWidth - 5, 142, Graphics.RIGHT|Graphics.BOTTOM);
				drawShadowText(g, Main.fitText(strings[104], boldFont2, stampMax), 5, 162, Graphics.LEFT|Graphics.BOTTOM);
				drawShadowText(g, timeStamp, DeviceConfig.screenWidth - 5, 162, Graphics.RIGHT|Graphics.BOTTOM);
				drawShadowText(g, Main.fitText(strings[105], boldFont2, stampMax), 5, 194, Graphics.LEFT|Graphics.BOTTOM);
				drawShadowText(g, "" + displayScore, DeviceConfig.screenWidth - 5, 194, Graphics.RIGHT|Graphics.BOTTOM);
			}
			else
			{
				drawShadowText(g, Main.fitText(strings[120], boldFont2, stampMax), 5, 112, Graphics.LEFT|Graphics.BOTTOM);
				drawShadowText(g, "" + winCount, DeviceConfig.screenWidth - 5, 112, Graphics.RIGHT|Graphics.BOTTOM);
				drawShadowText(g, Main.fitText(strings[121], boldFont2, stampMax), 5, 142, Graphics.LEFT|Graphics.BOTTOM);
				drawShadowText(g, "" + lossCount, DeviceConfig.screenWidth - 5, 142, Graphics.RIGHT|Graphics.BOTTOM);
				drawShadowText(g, Main.fitText(strings[118], boldFont2, stampMax), 5, 167, Graphics.LEFT|Graphics.BOTTOM);
				drawShadowText(g, "" + multiplayerSession.opponentScore, DeviceConfig.screenWidth - 5, 167, Graphics.RIGHT|Graphics.BOTTOM);
				drawShadowText(g, Main.fitText(strings[119], boldFont2, stampMax), 5, 194, Graphics.LEFT|Graphics.BOTTOM);
				drawShadowText(g, "" + Main.info.score, DeviceConfig.screenWidth - 5, 194, Graphics.RIGHT|Graphics.BOTTOM);
			}
		}
		g.setFont(boldFont);

		drawShadowText(g, strings[51], DeviceConfig.screenWidth / 2, progress_bar_paper_y, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawImage(panelImage, progress_bar_paper_x, paperY, Graphics.TOP|Graphics.LEFT);

		g.setColor(0x5D314B);
		g.drawRect(progress_bar_paper_x - 1, paperY - 1, widthBackBuffer + 1, heightBackBuffer + 1);

		g.setColor(0xDB68B6);
		g.fillRect(progress_bar_paper_x + processed_width, paperY, widthBackBuffer - processed_width, heightBackBuffer);

		g.setColor(0xffffff);
		// loadStep reaches 7 and 8 during the last ticks, so the percentage is capped at 100 for
		// display.
		int percentage = 100 * loadStep / 6;
		if (percentage > 100) percentage = 100;
		g.drawString("" + percentage + "%", DeviceConfig.screenWidth / 2, paperY - 2, Graphics.HCENTER | Graphics.BOTTOM);
		return;
	}

	// A campaign in category 0 or 1 shows a message and the final score: strings[116] for result
	// 1, otherwise a text built around the level reached that ends in strings[142] when a score
	// row was inserted and strings[141] when not.
	if (isCampaign && category != 2)
	{
		Vector lines = new Vector(10, 10);
		if (result == 1)
		{
			Main.wrapText(strings[116], boldFont, DeviceConfig.screenWidth - 8, lines);
		}
		else if (pendingScoreIndex > -1)
		{
			Main.wrapText(strings[139] + (levelIndex + 1) + strings[140] + strings[142], boldFont, DeviceConfig.screenWidth - 8, lines);
		}
		else
		{
			Main.wrapText(strings[139] + (levelIndex + 1) + strings[140] + strings[141], boldFont, DeviceConfig.screenWidth - 8, lines);
		}
		drawShadowText(g, Main.fitText(strings[105], boldFont2, stampMax), 5, 194, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + Main.info.score, DeviceConfig.screenWidth - 5, 194, Graphics.RIGHT|Graphics.BOTTOM);
		Main.drawLines(g, lines, 0, 90, boldFont, DeviceConfig.screenWidth - 8, 184);
	}
	else if (isCampaign && category == 2)
	{
		drawShadowText(g, Main.fitText(strings[120], boldFont2, stampMax), 5, 112, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + winCount, DeviceConfig.screenWidth - 5, 112, Graphics.RIGHT|Graphics.BOTTOM);
		drawShadowText(g, Main.fitText(strings[121], boldFont2, stampMax), 5, 142, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + lossCount, DeviceConfig.screenWidth - 5, 142, Graphics.RIGHT|Graphics.BOTTOM);
		drawShadowText(g, Main.fitText(strings[118], boldFont2, stampMax), 5, 167, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + multiplayerSession.opponentScore, DeviceConfig.screenWidth - 5, 167, Graphics.RIGHT|Graphics.BOTTOM);
		drawShadowText(g, Main.fitText(strings[119], boldFont2, stampMax), 5, 194, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + Main.info.score, DeviceConfig.screenWidth - 5, 194, Graphics.RIGHT|Graphics.BOTTOM);
	}
	else if (!isCampaign && category == 2)
	{
		drawShadowText(g, Main.fitText(strings[118], boldFont2, stampMax), 5, 137, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + multiplayerSession.opponentScore, DeviceConfig.screenWidth - 5, 137, Graphics.RIGHT|Graphics.BOTTOM);
		drawShadowText(g, Main.fitText(strings[119], boldFont2, stampMax), 5, 194, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + Main.info.score, DeviceConfig.screenWidth - 5, 194, Graphics.RIGHT|Graphics.BOTTOM);
	}
	else if (!isCampaign && category != 2)
	{
		drawShadowText(g, Main.fitText(strings[102], boldFont2, stampMax), 5, 112, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, bonusStamp, DeviceConfig.screenWidth - 5, 112, Graphics.RIGHT|Graphics.BOTTOM);
		drawShadowText(g, Main.fitText(strings[103], boldFont2, stampMax), 5, 142, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + Main.info.timeBonus / 10, DeviceConfig.screenWidth - 5, 142, Graphics.RIGHT|Graphics.BOTTOM);
		drawShadowText(g, Main.fitText(strings[105], boldFont2, stampMax), 5, 194, Graphics.LEFT|Graphics.BOTTOM);
		drawShadowText(g, "" + Main.info.score, DeviceConfig.screenWidth - 5, 194, Graphics.RIGHT|Graphics.BOTTOM);
	}

	resultsMenu.paint(g, 0);
}

/**
 * Draws text in black one pixel down and right, then in white at the given point, leaving the
 * colour set to white.
 */
protected final void drawShadowText(Graphics g, String text, int x, int y, int anchor)
{
	g.setColor(0x000000);
	g.drawString(text, x + 1, y + 1, anchor);
	g.setColor(0xffffff);
	g.drawString(text, x, y, anchor);
}

/**
 * Sends a key to the current state: most states hand it to their menu panel with the current time,
 * play passes it to the game view, and the startup, loading and end-of-level states ignore it.
 */
protected final void keyPressed (int keyCode)	{
	new StringBuffer().append("State.keyPressed pressed keyCode = ").append(keyCode).toString();
	new StringBuffer().append("State.keyPressed pressed keyCode = ").append(keyCode).toString();

	switch(stateId){
		case 0:
			return;
		case 1: {
			switch(getChoiceCount(keyCode)){
				case 1:{ 
					// Steps 16 to 19 run once each, in order, building the host, join,
					// connection-lost and lobby panels with the current strings; each is skipped
					// when multiplayer is not supported, and the main menu follows in every case.
					for(int step = 16; step <= 19; step++) 
					{		
						switch(step){
							case 16:{
								if (Main.multiplayerSupported)
								{
									mpHostMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[58], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
									MenuItem spacer = new MenuItem(true);
									// The spacer is made nine times its default height to push the
									// single label down the screen.
									spacer.height = spacer.height * 9;
									mpHostMenu.addItem(spacer);
									mpHostMenu.addItem(new ScrollingLabel(strings[60], 60, false, true));
								}
							}break;
							case 17:{
								if (Main.multiplayerSupported)
								{
									mpJoinMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[59], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
									MenuItem spacer = new MenuItem(true);
									spacer.height = spacer.height * 9;
									mpJoinMenu.addItem(spacer);
									mpJoinMenu.addItem(new ScrollingLabel(strings[60], 60, false, true));
								}
							}break;
							case 18:{
								if (Main.multiplayerSupported)
								{
									connectionLostMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[64], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
									MenuItem spacer = new MenuItem(true);
									spacer.height = spacer.height * 9;
									connectionLostMenu.addItem(spacer);
									connectionLostMenu.addItem(new ScrollingLabel(strings[61], 61, false, true));
								}
							}break;
							case 19:{
								if (Main.multiplayerSupported)
								{
									mpLobbyMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[65], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
									mpLobbyMenu.addItem(new ScrollingLabel(strings[60], 60, false, true));
								}
							}break;
							default:
								break;
						}
					}
					setState("S", 2);
				}break;
				default:
					break;
			}
		}return;
		case 2: {
			mainMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 3: {
			helpMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 4: {
			aboutMenu.handleKey(keyCode, currentTime(), this);
		}return;	
		case 5: 	
		case 8: 	
		case 9:	
		case 10: {
			scoreMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 6:
		case 32:
		case 35:
		case 36: {
			confirmMenu.handleKey(keyCode, currentTime(), this);
		}return;	
		case 7: {
			modeMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 11: {
			helpMenu2.handleKey(keyCode, currentTime(), this);
		}return;
		case 12: {
			if (Main.multiplayerSupported)
				helpMenu3.handleKey(keyCode, currentTime(), this);
		}return;
		case 13: {
			// The left soft key pauses the game, which also tells the peer in multiplayer; every
			// other key goes to the game view.
			if (keyCode == DeviceConfig.keySoftLeft)
			{
				pauseSession();
			}
			else
			{
				gameView.handleKeyPress(keyCode);
			}
		}return;
		case 14: {
			pauseMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 15: {
			mpMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 16: {
			mpHostMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 17: {
			mpJoinMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 18: {
			if (Main.multiplayerSupported) connectionLostMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 19: {			
			mpLobbyMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 21: {
			settingsMenu.handleKey(keyCode, currentTime(), this);			
		}return;
		case 22: {
			goldLevelMenu.handleKey(keyCode, currentTime(), this);		
		}return;		
		case 23: {
			platinumLevelMenu.handleKey(keyCode, currentTime(), this);		
		}return;
		case 24: {
			resultsMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 25: {
			gameMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 26:
			return;
		case 27:
			return;
		case 28: {
			statsMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 29: {
			statsMenu2.handleKey(keyCode, currentTime(), this);	
		}return;
		case 30: {
			aboutMenu2.handleKey(keyCode, currentTime(), this);	
		}return;
		case 31: {
			creditsMenu.handleKey(keyCode, currentTime(), this);	
		}return;
		case 37: {
			if (Main.multiplayerSupported) mpGoldLevelMenu.handleKey(keyCode, currentTime(), this);
		}return;
		case 38: {			
			if (Main.multiplayerSupported) mpPlatinumLevelMenu.handleKey(keyCode, currentTime(), this);			
		}return;
		default:
			break;
	}
}

/**
 * Only state 13 passes releases on, to the game view; every other state ignores them.
 */
protected final void keyReleased (int keyCode)	{
	new StringBuffer().append("State.keyReleased released keyCode = ").append(keyCode).toString();
	switch (stateId)
	{
		case 13: {			
			gameView.handleKeyRelease(keyCode);
		} break;
		default:
			break;
	}
}

/**
 * Loop of the state machine at up to 40 iterations per second: a pending state change is applied
 * first, and only when that did not repaint is the current state advanced and repainted.
 * Exceptions from each part are caught so one failing tick does not end the loop, which ends once
 * loopThread no longer refers to this thread.
 */
public final void run() {

	while (loopThread == Thread.currentThread()) {

		boolean repainted = false;

		try {
			repainted = applyPendingState();		
		} catch (Exception e) {
			new StringBuffer().append("State.run() exception in checkStateChange(): ").append(e).toString();
		}

		if (!repainted) {
			try {
				updateState();
			} 
			catch (Exception e) {
			}

			try {
				flushRepaint();
			} 
			catch (Exception e) {
			}
		}
		
		// frameCount is tested before it is incremented, so a collection runs when it was 201,
		// once every 202 iterations.
		if (frameCount++ > 200) {
			System.gc();
			frameCount = 0;
		}
			
		try
		{
			// Sleeps 25 ms after the work, so an iteration takes at least that long.
			Thread.sleep(1000/40);
		}		
		catch (Exception re)
		{
		}		
	}
}

/**
 * Advances the current state by one tick: startup steps in state 0, menu animation through
 * advanceTime in menu states, a game step in state 13, one part of the level load in state 26, and
 * timed moves in states 27 and 34.
 */
public final void updateState()
{
	switch (stateId)
	{
		case 0: {
			try
			{						
				// Each tick of state 0 performs the one startup step selected by initStep; steps
				// without a case do nothing, and any exception is logged so the next step still
				// runs. Step 39 moves on to the splash state 1.
				switch (initStep)
				{
					case 0: {
						try
						{
							tileImage = Main.loadImage(1);
							scrollImage = Main.loadImage(6);
							panelImage = Main.loadImage(3);
							// The snapshot buffer has the screen size so a whole game frame can be
							// rendered into it.
							snapshotImage = Image.createImage(DeviceConfig.screenWidth, DeviceConfig.screenHeight);
						} 
						catch (Exception ex)
						{
							// This rethrow is caught by the catch around the switch, so a failed
							// image load still lets startup go on with the next step.
							throw new RuntimeException("State.State() Cannot load image(s) etc.");
						}
					} break;

					case 1: {
						setupTextPage(strings[17], strings[16], strings[15], strings[0]);
						// The splash text is wrapped here, and scrollTime starts the backdrop
						// clock.
						scrollTime = currentTime();
					} break;

					case 2:
					case 3:
					case 4:
					case 5:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 21:
					case 22:
					case 23:
					case 25:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					// These steps build menus through initScene; the steps that have no scene
					// there, 8 to 10, 27 to 29, 32 and 35, do nothing.
					case 35: {
						initScene(initStep);
					} break;

					case 6: {
						confirmMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[18], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
						MenuItem spacer = new MenuItem(true);
						spacer.height = MenuItem.itemImage.getHeight() * 3;
						confirmMenu.addItem(spacer);
						confirmMenu.addItem(new ScrollingLabel(strings[19], 19, false));
						confirmMenu.addItem(new ScrollingLabel(strings[20], 20, false));
					} break;

					case 13: {
						// The game view's world is kept in levelHolder; step 15 passes it to the
						// Bluetooth session, so this step must come first.
						gameView = new GameCanvas(this);
						levelHolder = gameView.getWorld();
						levelHolder.levelImages.loadLevelImages();

						if (DeviceConfig.useCommands)
						{
							new Command(strings[48], Command.SCREEN, 2);
							new Command(strings[49], Command.SCREEN, 2);
							new Command(strings[50], Command.SCREEN, 2);
							new Command(strings[52], Command.SCREEN, 2);
						}
					} break;

					case 14: {
						pauseMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, null, 0, 0, 1, true);
						pauseMenu.addItem(new ScrollingLabel(strings[45], 45));
						saveExitItem = new ScrollingLabel(strings[46], 46);
						pauseMenu.addItem(saveExitItem);
						pauseMenu.addItem(new ScrollingLabel(strings[47], 47));
					} break;

					case 15: {
						if (Main.multiplayerSupported)
						{
							// The session is created only when multiplayer is supported, which is
							// why other code checks Main.multiplayerSupported before using
							// multiplayerSession.
							multiplayerSession = new BluetoothProtocol(this, levelHolder);
							mpMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[55], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
							MenuItem spacer = new MenuItem(true);
							spacer.height = spacer.height * 11;
							mpMenu.addItem(spacer);
							mpMenu.addItem(new ScrollingLabel(strings[56], 56, false));
							mpMenu.addItem(new ScrollingLabel(strings[57], 57, false));
							mpMenu.addItem(new ScrollingLabel(strings[60], 60, false, true));
						}
					} break;

					case 24: {
						// The results panel holds an eight-item spacer, leaving room for the tally
						// drawn by drawResults, and one label with event 16, which
						// dispatchDelayedEvent handles at the end of a run.
						resultsMenu = new MenuPanel(this, 1, DeviceConfig.screenHeight, strings[26], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2 + 10, titleImage.getHeight(), 1, false);
						MenuItem spacer = new MenuItem(true);
						spacer.height = MenuItem.itemImage.getHeight() * 8;
						resultsMenu.addItem(spacer);
						resultsContinueItem = new ScrollingLabel(strings[16], 16);
						resultsMenu.addItem(resultsContinueItem);
					} break;

					case 39: {
						setState("S", 1);
					} break;

					default:
						break;
				} 
			}
			catch(Exception exx5){
				new StringBuffer().append("State.update() error init substate ").append(initStep).append(": ").append(exx5).toString();
			}
			initStep++;
			flushRepaint();
		} break;

		case 1:
			break;

		case 2: {
			mainMenu.advanceTime(currentTime());
		} break;

		case 3: {
			helpMenu.advanceTime(currentTime());
		} break;

		case 4: {
			aboutMenu.advanceTime(currentTime());
		} break;

		case 5: 	
		case 8: 	
		case 9:	
		case 10: {			
			scoreMenu.advanceTime(currentTime());
		} break;

		case 6:
		case 32:
		case 35:
		case 36: {
			confirmMenu.advanceTime(currentTime());
		} break;

		case 7: {
			modeMenu.advanceTime(currentTime());
		} break;

		case 11: {
			helpMenu2.advanceTime(currentTime());
		} break;

		case 12: {	
			if (Main.multiplayerSupported)
			{
				helpMenu3.advanceTime(currentTime());
			}
		}break;

		case 13: {
			// Multiplayer steps are driven by messages from the peer, single-player steps by the
			// local clock.
			if (multiplayerMode) updateMultiplayer();
			else updateSinglePlayer();
		} break;

		case 14: {
			// 26: the other player is ready to go on
			if (Main.multiplayerSupported && multiplayerMode && multiplayerSession.isReady() && multiplayerSession.receiveMessage() == 26)
			{
				setState("S", 13);
			}

			pauseMenu.advanceTime(currentTime());
		} break;

		case 15: {
			mpMenu.advanceTime(currentTime());
		}
		break;

		case 16: {
			mpHostMenu.advanceTime(currentTime());
		}
		break;

		case 17: {
			mpJoinMenu.advanceTime(currentTime());
		}
		break;

		case 18: {
			connectionLostMenu.advanceTime(currentTime());
		}
		break;

		case 19: {			
			// In the lobby a message is read only when the session reports one ready.
			if (multiplayerSession.isReady()) multiplayerSession.receiveMessage();

			// Only the side for which isHost() is false starts the level here, when the
			// lobby has a level load pending.
			if (loadLevelPending && !multiplayerSession.isHost())
			{
				loadLevelPending = false;
				startLevel(2, pendingLevel);
			}

			if (resumePending)
			{
				resumePending = false;
				setState("S", 13);
			}

			mpLobbyMenu.advanceTime(currentTime());
		}
		break;

		case 21: {
			settingsMenu.advanceTime(currentTime());			
		}
		break;

		case 22: {
			goldLevelMenu.advanceTime(currentTime());			
		}
		break;			

		case 23: {
			platinumLevelMenu.advanceTime(currentTime());			
		}
		break;

		case 24: {
			resultsMenu.advanceTime(currentTime());
		}
		break;

		case 25: {
			gameMenu.advanceTime(currentTime());
		}
		break;

		case 26: {
			// Sprites and the primary layer are created on the first load tick that finds the
			// sprite set not yet loaded.
			if(!levelHolder.sprites.loaded)
			{
				levelHolder.sprites.loadChunks("sprite_marble.pcf");
				levelHolder.primaryLayer = new Layer(levelHolder, 1);
			}

			int playerSide;
			// playerSide comes from the session in multiplayer and is 0 otherwise; loadLevel
			// receives it together with the current loadStep.
			if (multiplayerMode) playerSide = multiplayerSession.playerSide;
			else playerSide = 0;
			System.out.println("m_loadlevel_state=" + loadStep);
			try
			{
				LevelLoader.loadLevel(levelNumber, levelHolder, this, loadStep, playerSide);
			} 
			catch( Exception e )
			{
				new StringBuffer().append("State.update() error while init level, state = ").append(loadStep).toString();
			}

			System.out.println("we exit from loadLevel");

			// loadLevel is thus called with loadStep 0 to 7: ticks that leave loadStep at 1 to 6
			// also run the bonus tally, the tick reaching 7 collects garbage and waits 750 ms, and
			// the tick reaching 8 finishes setting up the level.
			loadStep++;
			if( loadStep <= 6 )
			{
				// count the remaining bonus time over into the score while loading
				int delta = (remainingBonus + elapsedTime)/5;
				// remainingBonus + elapsedTime stays equal to the bonus set by finishLevel, so
				// delta is a fifth of it on every tick. Example: a bonus of 10000 moves 2000 per
				// tick, leaving 8000, 6000, 4000 and 2000, and the fifth tick snaps all counters
				// to their final values; a bonus of 0 snaps at once.
				if( remainingBonus > delta )
				{
					remainingBonus -= delta;
					elapsedTime += delta;
					bonusDisplay += delta / 10;
					displayScore += delta / 10;
				}
				else
				{
					remainingBonus = 0;
					elapsedTime = Main.info.timeBonus;
					bonusDisplay = Main.info.timeBonus / 10;
					displayScore = Main.info.score;
				}
			}
			if (loadStep == 7)
			{
				System.gc();
				try
				{
					Thread.sleep(750);
				}
				catch (Exception ex)
				{
				}
			}
			else if( loadStep > 6 )
			{					       
				// result is cleared, and the score and time bonus are captured for
				// saveAndExitToMenu before play begins.
				result = 0;
				scoreSnapshot = Main.info.score;
				timeSnapshot = Main.info.timeBonus;

				if (multiplayerMode)
				{
					// Difficulty 0 adds and 2 removes 10 from duration.
					if (multiplayerSession.difficulty == 0)
						levelHolder.duration += 10;
					if (multiplayerSession.difficulty == 2)
						levelHolder.duration -= 10;

					levelHolder.primaryLayer.score = Main.info.score;
					// The bonus carried over is rounded down to whole seconds. Example: duration
					// 60000 and bonus 12345 give 60000 + 12345 - 345 = 72000.
					levelHolder.primaryLayer.timeLeft = (levelHolder.duration + Main.info.timeBonus) - (Main.info.timeBonus % 1000);

					levelHolder.secondaryLayer.score = multiplayerSession.opponentScore;
					// The opponent's timer uses the carried time stored in opponentTimeLeft by
					// recordMultiplayerResult, rounded the same way.
					levelHolder.secondaryLayer.timeLeft = (levelHolder.duration + multiplayerSession.opponentTimeLeft) - (multiplayerSession.opponentTimeLeft % 1000);

					// After sendReady the game waits in the lobby state 19 for the peer before
					// play starts.
					multiplayerSession.sendReady();
					setState("S", 19);
				}
				else
				{
					if (Main.info.difficulty == 0)
						levelHolder.duration += 10;
					if (Main.info.difficulty == 2)
						levelHolder.duration -= 10;

					levelHolder.primaryLayer.score = Main.info.score;
					levelHolder.primaryLayer.timeLeft = (levelHolder.duration + Main.info.timeBonus) - (Main.info.timeBonus % 1000);

					// Without a peer the game view starts at once and play begins.
					gameView.start();
					setState("S", 13);
				}
			}
		} break;

		case 27: {	
			// After 1500 ms continueToNextLevel is tried first and itself requests the load state
			// when another level follows; when it does not, or the result ends the run, the mode
			// flags are cleared and the results are shown.
			if( currentTime() - endgameStart > 1500 )
			{
				if( !continueToNextLevel() || (result > 4 && result != 6))
				{
					multiplayerMode = false;
					multiplayerStatus = 0;

					setState("S", 24);
				}		
			}
		}
		break;

		case 28: {
			statsMenu.advanceTime(currentTime());
		} break;

		case 29: {
			statsMenu2.advanceTime(currentTime());
		} break;

		case 30: {
			aboutMenu2.advanceTime(currentTime());
		} break;

		case 31: {
			creditsMenu.advanceTime(currentTime());
		} break;
		
		case 34: {
			// Shows the logo for three seconds, then prepares the quit warning for state 36 and
			// restarts from the startup state 0.
			if (currentTime() > m_splashtime + 3000)
			{
				int width = DeviceConfig.screenWidth-8;
				String text = "Do you really want to quit from this game session? " +
				" All current game progress will be lost.";
				for (int i = 0; i < quitMessages.length; ++i)
				{
					DeviceConfig.localeLanguage.toLowerCase();
					if (DeviceConfig.localeLanguage.equals(quitMessages[i][0])) text = quitMessages[i][1];
				}
				Main.wrapText(text, smallFont, width, messageLines);

				setState("S", 0);
			}
		} break;

		case 37: {
			if (Main.multiplayerSupported)
			{
				mpGoldLevelMenu.advanceTime(currentTime());
			}
		} break;

		case 38: {
			if (Main.multiplayerSupported)
			{
				mpPlatinumLevelMenu.advanceTime(currentTime());
			}
		} break;

		default:
			break;
	}
}

/**
 * Rebuilds every menu scene after a language change: the backdrop image is reloaded, then
 * initScene runs for each index from 0 to 38, and indices without a case do nothing.
 */
private void initAllScenes()
{
	try
	{
		backdropImage = Main.loadImage(0);
	}
	catch (Exception ex)
	{
		throw new RuntimeException("State.State() Cannot load image(s) etc.");
	}
	for (int index = 0 ; index < 39; index++)
	{ 
		initScene(index);
	}
}

/**
 * Rebuilds the two single-player level lists so their labels follow the current progress.
 */
private void initLevelScenes()
{	
	initScene(22);
	initScene(23);
}

/**
 * Rebuilds both multiplayer level lists from the current progress.
 */
private void initMultiplayerScenes()
{
	initScene(37);
	initScene(38);
}

/**
 * Builds the MenuPanel of one scene from the current strings and saved progress, replacing any
 * earlier panel for it. Each label carries an event id, mostly equal to its string index, that
 * dispatchImmediateEvent and dispatchDelayedEvent act on when it is chosen.
 */
private void initScene(int type)
{
	switch(type)
	{
		case 2:
		{
			mainMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), null, (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, true);
			mainMenu.addItem(new ScrollingLabel(strings[1], 1));
			continueItem = new ScrollingLabel(strings[2], 2);
			// The continue label gets setFocused(false) when no saved game is available;
			// saveAndExitToMenu and the restart confirmation change it later.
			if (!Main.info.available)
			{
				continueItem.setFocused(false);
			}
			mainMenu.addItem(continueItem);
			mainMenu.addItem(new ScrollingLabel(strings[3], 3));
			mainMenu.addItem(new ScrollingLabel(strings[4], 4));
			mainMenu.addItem(new ScrollingLabel(strings[5], 5));
			mainMenu.addItem(new ScrollingLabel(strings[67], 67));
			mainMenu.addItem(new ScrollingLabel(strings[6], 6));
		}
		break;
		
		case 3:
		{
			helpMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[34], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 0, false);
			MenuItem spacer = new MenuItem(true);
			spacer.height = MenuItem.itemImage.getHeight() * 5;
			helpMenu.addItem(spacer);

			helpLines = new Vector(10, 10);									
			int clipWidth = DeviceConfig.screenWidth-8;	
			// The help text is wrapped at the screen width less 8, the width drawScrollingText
			// draws with.
			Main.wrapText(strings[36], smallFont, clipWidth, helpLines);

			spacer = new MenuItem(true);
			spacer.height = 2*spacer.height;
			helpMenu.addItem(spacer);

			helpMenu.addItem(new ScrollingLabel(strings[35], 35, false));
			helpMenu.addItem(new ScrollingLabel(strings[41], 41, false, true));
		}
		break;
		
		case 4:
		{
			aboutMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[43], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 0, false);
			MenuItem spacer = new MenuItem(true);
			spacer.height = MenuItem.itemImage.getHeight() * 5;
			aboutMenu.addItem(spacer);

			aboutLines = new Vector(10, 10);									
			int clipWidth4 = DeviceConfig.screenWidth-8;								
			Main.wrapText(helpText, smallFont, clipWidth4, aboutLines);

			spacer = new MenuItem(true);
			spacer.height = 2*spacer.height;
			aboutMenu.addItem(spacer);					

			aboutMenu.addItem(new ScrollingLabel(strings[44], 44, false));
			aboutMenu.addItem(new ScrollingLabel(strings[129], 129, false, true));
		}
		break;

		case 5:
		{	
			scoreMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[31], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 0, false);
		}
		break;

		case 7:
		{
			modeMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[21], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
			modeMenu.addItem(new ScrollingLabel(strings[22], 22, false));
			modeMenu.addItem(new ScrollingLabel(strings[23], 23, false));
			if (Main.multiplayerSupported) modeMenu.addItem(new ScrollingLabel(strings[24], 24, false));
			modeMenu.addItem(new ScrollingLabel(strings[25], 25, false, true));
		}
		break;

		case 8: break;
		case 9: break;
		case 10: break;

		case 11:
		{
			helpMenu2 = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[37], 
				(DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 0, false);
			MenuItem spacer = new MenuItem(true);
			spacer.height = MenuItem.itemImage.getHeight() * 5;
			helpMenu2.addItem(spacer);

			helpLines2 = new Vector(10, 10);									
			int clipWidth = DeviceConfig.screenWidth-8;								
			Main.wrapText(strings[39], smallFont, clipWidth, helpLines2);

			spacer = new MenuItem(true);
			spacer.height = 2*spacer.height;
			helpMenu2.addItem(spacer);

			if (Main.multiplayerSupported)
			{
				helpMenu2.addItem(new ScrollingLabel(strings[38], 38, false));
			}
			helpMenu2.addItem(new ScrollingLabel(strings[41], 41, false, true));
		}
		break;
		
		case 12:
		{
			helpMenu3 = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[40], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 0, false);
			MenuItem spacer = new MenuItem(true);
			spacer.height = MenuItem.itemImage.getHeight() * 5;
			helpMenu3.addItem(spacer);

			helpLines3 = new Vector(10, 10);									
			int clipWidth12 = DeviceConfig.screenWidth-8;								
			Main.wrapText(strings[42], smallFont, clipWidth12, helpLines3);

			spacer = new MenuItem(true);
			spacer.height = 2*spacer.height;
			helpMenu3.addItem(spacer);

			helpMenu3.addItem(new ScrollingLabel(strings[41], 41, false, true));
		}
		break;

		case 21:
		{
			settingsMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[67], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
			String[] options = new String[] { strings[69], strings[70] };
			// Index 0 of each toggle stands for the setting being on. The handlers in
			// dispatchImmediateEvent read valueIndex before MenuPanel advances it, so index 0 at
			// press time switches the setting off.
			soundToggle = new ScrollText(strings[68], options, Main.info.soundOn == 1 ? 0 : 1, 68);
			settingsMenu.addItem(soundToggle);
			options = new String[] { strings[72], strings[73] };
			vibrationToggle = new ScrollText(strings[71], options, Main.info.vibrationOn == 1 ? 0 : 1, 71);
			settingsMenu.addItem(vibrationToggle);
			// The language selector is created once and kept across rebuilds, so its position
			// survives the initAllScenes call that a language change makes.
			if (languageChoice == null)
			{
				languageChoice = new ScrollText("lang", languageCodes, 0, 160);
			}
			settingsMenu.addItem(languageChoice);

			MenuItem spacer = new MenuItem(true);
			spacer.height = spacer.height * 7;
			settingsMenu.addItem(spacer);

			settingsMenu.addItem(new ScrollingLabel(strings[74], 74, false, true));
		}
		break;
		
		case 22:
		{
			goldLevelMenu = new MenuPanel(this, titleImage.getHeight()/2, DeviceConfig.screenHeight, strings[75], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2 + 10, titleImage.getHeight(), 1, false);
			// The first level label is added without a setFocused call; the labels for indexes 1
			// to 5 get setFocused(true) once goldLevel reaches that index. Example: goldLevel 2
			// sets true on the labels for indexes 1 and 2 and false on 3 to 5.
			goldLevelMenu.addItem(new ScrollingLabel(strings[76], 76, false));

			goldItem1 = new ScrollingLabel(strings[77], 77, false);
			if (Main.info.goldLevel >= 1) goldItem1.setFocused(true); else goldItem1.setFocused(false);
			goldLevelMenu.addItem(goldItem1);
			goldItem2 = new ScrollingLabel(strings[78], 78, false);
			if (Main.info.goldLevel >= 2) goldItem2.setFocused(true); else goldItem2.setFocused(false);
			goldLevelMenu.addItem(goldItem2);
			goldItem3 = new ScrollingLabel(strings[79], 79, false);
			if (Main.info.goldLevel >= 3) goldItem3.setFocused(true); else goldItem3.setFocused(false);
			goldLevelMenu.addItem(goldItem3);
			goldItem4 = new ScrollingLabel(strings[80], 80, false);
			if (Main.info.goldLevel >= 4) goldItem4.setFocused(true); else goldItem4.setFocused(false);
			goldLevelMenu.addItem(goldItem4);
			goldItem5 = new ScrollingLabel(strings[101], 101, false);
			if (Main.info.goldLevel >= 5) goldItem5.setFocused(true); else goldItem5.setFocused(false);
			goldLevelMenu.addItem(goldItem5);
			goldBackItem = new ScrollingLabel(strings[81], 81, false, true);
			goldLevelMenu.addItem(goldBackItem);
		}
		break;		

		case 23:
		{
			platinumLevelMenu = new MenuPanel(this, titleImage.getHeight()/2, DeviceConfig.screenHeight, strings[82], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2 + 10, titleImage.getHeight(), 1, false);
			platinumLevelMenu.addItem(new ScrollingLabel(strings[83], 83, false));
			platinumItem1 = new ScrollingLabel(strings[84], 84, false);
			if (Main.info.platinumLevel >= 1) platinumItem1.setFocused(true); else platinumItem1.setFocused(false);
			platinumLevelMenu.addItem(platinumItem1);
			platinumItem2 = new ScrollingLabel(strings[85], 85, false);
			if (Main.info.platinumLevel >= 2) platinumItem2.setFocused(true); else platinumItem2.setFocused(false);
			platinumLevelMenu.addItem(platinumItem2);
			platinumItem3 = new ScrollingLabel(strings[86], 86, false);
			if (Main.info.platinumLevel >= 3) platinumItem3.setFocused(true); else platinumItem3.setFocused(false);
			platinumLevelMenu.addItem(platinumItem3);
			// The label for index 4 exists only when Main.platinumLevelCount is at least 5.
			if (Main.platinumLevelCount >= 5)
			{
				platinumItem4 = new ScrollingLabel(strings[87], 87, false);
				if (Main.info.platinumLevel >= 4) platinumItem4.setFocused(true); else platinumItem4.setFocused(false);
				platinumLevelMenu.addItem(platinumItem4);
			}
			platinumBackItem = new ScrollingLabel(strings[88], 88, false, true);
			platinumLevelMenu.addItem(platinumBackItem);
		}
		break;

		case 25:
		{
			gameMenu = new MenuPanel(this, titleImage.getHeight(), (DeviceConfig.screenHeight - titleImage.getHeight()), strings[7], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2,
					titleImage.getHeight(), 1, false);

			gameMenu.addItem(new ScrollingLabel(strings[106].toUpperCase(), 106, false));
			// levelSelectItem opens the single-player level list with event 107 or, in category 2,
			// the multiplayer list with event 108.
			if (category != 2)
				levelSelectItem = new ScrollingLabel(strings[107].toUpperCase(), 107, false);
			else
				levelSelectItem = new ScrollingLabel(strings[108].toUpperCase(), 108, false);

			gameMenu.addItem(levelSelectItem);
			gameMenu.addItem(new ScrollingLabel(strings[109], 109, false, true));
		}
		break;

		case 30:
		{
			aboutMenu2 = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[125], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 0, false);
			MenuItem spacer = new MenuItem(true);
			spacer.height = MenuItem.itemImage.getHeight() * 5;
			aboutMenu2.addItem(spacer);

			aboutLines2 = new Vector(10, 10);									
			int clipWidth30 = DeviceConfig.screenWidth-8;								
			Main.wrapText(strings[127], smallFont, clipWidth30, aboutLines2);
			spacer = new MenuItem(false);
			spacer.height = 2*spacer.height;
			aboutMenu2.addItem(spacer);
			aboutMenu2.addItem(new ScrollingLabel(strings[126], 126, false));
			aboutMenu2.addItem(new ScrollingLabel(strings[129], 129, false, true));
		}
		break;

		case 31:
		{
			creditsMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[128], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 0, false);
			MenuItem spacer = new MenuItem(true);
			spacer.height = MenuItem.itemImage.getHeight() * 5;
			creditsMenu.addItem(spacer);

			creditsLines = new Vector(10, 10);									
			int clipWidth31 = DeviceConfig.screenWidth-8;								
			Main.wrapText(strings[130], smallFont, clipWidth31, creditsLines);
			spacer = new MenuItem(true);
			spacer.height = 2*spacer.height;
			creditsMenu.addItem(spacer);

			creditsMenu.addItem(new ScrollingLabel(strings[129], 129, false, true));
		}
		break;

		case 36: break;

		case 37:
		{
			if (Main.multiplayerSupported)
			{
				mpGoldLevelMenu = new MenuPanel(this, titleImage.getHeight()/2, DeviceConfig.screenHeight, strings[75], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2 + 10, titleImage.getHeight(), 1, false);
				mpGoldLevelMenu.addItem(new ScrollingLabel(strings[76], 76, false));
				// These labels are also stored in the goldItem fields, so after this scene is
				// built those fields refer to its labels, and continueToNextLevel updates them
				// there; the platinum fields in scene 38 behave the same way.
				goldItem1 = new ScrollingLabel(strings[77], 77, false);
				if (Main.info.goldLevel >= 1) goldItem1.setFocused(true); else goldItem1.setFocused(false);
				mpGoldLevelMenu.addItem(goldItem1);
				goldItem2 = new ScrollingLabel(strings[78], 78, false);
				if (Main.info.goldLevel >= 2) goldItem2.setFocused(true); else goldItem2.setFocused(false);
				mpGoldLevelMenu.addItem(goldItem2);
				goldItem3 = new ScrollingLabel(strings[79], 79, false);
				if (Main.info.goldLevel >= 3) goldItem3.setFocused(true); else goldItem3.setFocused(false);
				mpGoldLevelMenu.addItem(goldItem3);
				goldItem4 = new ScrollingLabel(strings[80], 80, false);
				if (Main.info.goldLevel >= 4) goldItem4.setFocused(true); else goldItem4.setFocused(false);
				mpGoldLevelMenu.addItem(goldItem4);
				goldItem5 = new ScrollingLabel(strings[101], 101, false);
				if (Main.info.goldLevel >= 5) goldItem5.setFocused(true); else goldItem5.setFocused(false);
				mpGoldLevelMenu.addItem(goldItem5);
				// The label uses strings[99] with event id 100, and the platinum list uses
				// strings[100] with event id 99. Each item's event opens the other level list.
				mpPlatinumListItem = new ScrollingLabel(strings[99], 100, false);
				mpGoldLevelMenu.addItem(mpPlatinumListItem);
				mpGoldBackItem = new ScrollingLabel(strings[81], 81, false, true);
				mpGoldLevelMenu.addItem(mpGoldBackItem);
			}
		}
		break;

		case 38:
		{
			if (Main.multiplayerSupported)
			{
				mpPlatinumLevelMenu = new MenuPanel(this, titleImage.getHeight()/2, DeviceConfig.screenHeight, strings[82], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2 + 10, titleImage.getHeight(), 1, false);
				mpPlatinumLevelMenu.addItem(new ScrollingLabel(strings[83], 83, false));
				platinumItem1 = new ScrollingLabel(strings[84], 84, false);
				if (Main.info.platinumLevel >= 1) platinumItem1.setFocused(true); else platinumItem1.setFocused(false);
				mpPlatinumLevelMenu.addItem(platinumItem1);
				platinumItem2 = new ScrollingLabel(strings[85], 85, false);
				if (Main.info.platinumLevel >= 2) platinumItem2.setFocused(true); else platinumItem2.setFocused(false);
				mpPlatinumLevelMenu.addItem(platinumItem2);
				platinumItem3 = new ScrollingLabel(strings[86], 86, false);
				if (Main.info.platinumLevel >= 3) platinumItem3.setFocused(true); else platinumItem3.setFocused(false);
				mpPlatinumLevelMenu.addItem(platinumItem3);
				if (Main.platinumLevelCount >= 5)
				{
					platinumItem4 = new ScrollingLabel(strings[87], 87, false);
					if (Main.info.platinumLevel >= 4) platinumItem4.setFocused(true); else platinumItem4.setFocused(false);
					mpPlatinumLevelMenu.addItem(platinumItem4);
				}
				if (Main.platinumLevelCount >= 6)
				{
					// The label for index 5 exists only when Main.platinumLevelCount is at least
					// 6; its event 62 starts that level.
					platinumItem5 = new ScrollingLabel(strings[62], 62, false);
					if (Main.info.platinumLevel >= 5) platinumItem5.setFocused(true); else platinumItem5.setFocused(false);
					mpPlatinumLevelMenu.addItem(platinumItem5);
				}
				mpGoldListItem = new ScrollingLabel(strings[100], 99, false);
				mpPlatinumLevelMenu.addItem(mpGoldListItem);
				mpPlatinumBackItem = new ScrollingLabel(strings[88], 88, false, true);
				mpPlatinumLevelMenu.addItem(mpPlatinumBackItem);
			}
		}
		break;

		default:
			break;
	}
}

public final String getStateKey()
{
	return "S";
}

/**
 * Tells the peer about the pause when in multiplayer, then opens the pause menu.
 */
final void pauseSession()
{
	if (Main.multiplayerSupported && multiplayerMode)
		multiplayerSession.sendPause();

	setState("S", 14);
}

/**
 * Pause request from outside the key handling: during play it pauses now, during loading it is
 * kept in pausePending, and in every other state it is ignored.
 */
public final void onPauseRequest()
{
	switch (stateId)
	{
		case 13:
			pauseSession();
			break;
		case 14:
			break;
		case 26:
			pausePending = true;
			break;
		default:
			break;
	}
}

protected final void pointerDragged(int pointerX, int pointerY) {}

protected final void pointerPressed(int pointerX, int pointerY) {}

public final void commandAction (Command command, Displayable displayable) {}

/**
 * Saves the current run for category 0 or 1 with the score and bonus captured when the level
 * finished loading, so continuing restarts this level as it began; category 2 runs are not saved.
 * The world is reset and the level lists rebuilt before the main menu opens.
 */
final void saveAndExitToMenu()
{
	if (category != 2)
	{
		Main.info.available = true;
		Main.info.category = category;
		Main.info.index = levelIndex;
		Main.info.score = scoreSnapshot;
		Main.info.timeBonus = timeSnapshot;
		Main.saveInfo("MarbleMadnessInfo");
		continueItem.setFocused(true);
	}
	gameView.resetWorld();
	initLevelScenes();
	setState("S", 2);
}

/**
 * Leaves without saving: in multiplayer the peer is told first and the session closed, then the
 * level lists are rebuilt and the main menu shown.
 */
final void exitToMenu()
{
	multiplayerMode = false;
	multiplayerStatus = 0;
	if (Main.multiplayerSupported)
	{
		multiplayerSession.sendQuit();
		multiplayerSession.close();
	}
	initLevelScenes();
	setState("S", 2);
}

protected final void paint(Graphics g) {
	renderState(g);
}

/**
 * serviceRepaints blocks until the queued paint has run, so the frame is on screen when this
 * returns.
 */
final void flushRepaint() {
	repaint();
	serviceRepaints();
}

final void exitApplication()
{
	Main.instance.quit();
}

/**
 * On becoming visible, play clears its input state and menus restart the music when it was the
 * last sound; pausePending is cleared, so a pause noted while hidden during loading does not carry
 * over.
 */
protected final void showNotify()
{
	if (stateId == 13) gameView.resetInputs();
	else if (Main.currentSound == Main.musicLoop) Main.playSound(Main.musicLoop);

	pausePending = false;
}

/**
 * When hidden, play is paused and its flags reset, the current sound stops, and a load in progress
 * notes that play must begin paused.
 */
protected final void hideNotify()
{
	if (stateId == 13)
	{
		pauseSession();
		gameView.resetFlags();
	}

	Main.stopSound(Main.currentSound);

	if (stateId == 26)
	{
		pausePending = true;
	}

	System.gc();
}

/**
 * Acts on the event id of a chosen menu item, usually by moving to another state. Ids 19 and 20,
 * the two choices of the confirm panel, depend on which confirm state is showing: 19 exits in
 * state 32, saves and exits in 35 and restarts the run in 36, while 20 returns to the screen each
 * came from.
 */
public final void dispatchDelayedEvent(int eventId)
{
	new StringBuffer().append("State.entrySetDelayedEvent(int): id=").append(eventId).toString();

	switch(eventId)
	{
		case 1:
			setState("S", 7);
			return;
		case 2:
			return;
		case 3:
			setState("S", 8);
			return;
		case 4:
			setState("S", 3);
			return;
		case 5:
			setState("S", 4);
			return;
		case 6:
			setState("S", 6);
			return;
		case 16: {
			// The level lists are rebuilt first so labels for newly reached levels are set.
			initLevelScenes();
			// At the end of a practice run the game returns to that category's level menu.
			if (!isCampaign)
			{
				if (category == 1)
				{
					setState("S", 23);
					return;
				}
				if (category == 0)
				{
					setState("S", 22);
					return;
				}
				setState("S", 7);
				return;
			}
			// A campaign restores the back labels, clears the saved game if this run began from
			// it, saves, and then shows the score page with name entry when a row was inserted, or
			// the mode menu when not.
			goldBackItem.setText(strings[81], 81);
			platinumBackItem.setText(strings[88], 88);
			if (category != 2 && resumedFromSave)
			{
				Main.info.available = false;
			}
			Main.saveInfo("MarbleMadnessInfo");
			if (pendingScoreIndex > -1)
			{
				buildScoreMenu(5, pendingScoreIndex);
				setState("S", 5);
				return;
			}
			setState("S", 7);
		} return;
		case 19:
			switch (stateId)
			{
				case 32:
					exitToMenu();
					break;
				case 35:
					saveAndExitToMenu();
					break;
				// Restart confirmed: the saved game is cleared and the run begins again at index 0
				// of the current category.
				case 36: {
					if (category != 2)
					{
						Main.info.available = false;
						Main.info.category = category;
						Main.info.index = levelIndex;
						Main.info.score = scoreSnapshot;
						Main.info.timeBonus = timeSnapshot;
						Main.saveInfo("MarbleMadnessInfo");
						continueItem.setFocused(false);
					}
					isCampaign = true;
					startLevel(category, 0);
				} break;
				default:
					break;
			}
			return;
		case 20:
			switch (stateId)
			{
				case 6:
					setState("S", 2);
					break;
				case 32:
				case 35:
					setState("S", 14);
					break;
				case 36:
					setState("S", 25);
					break;
				default:
					break;
			}
			return;
		case 22:
			category = 0;
			// Choosing a level set fixes category and builds its level list on first use, then
			// opens the game menu.
			if (!goldLevelMenuBuilt)
			{
				initScene(22);
				goldLevelMenuBuilt = true;
			}
			setState("S", 25);
			return;
		case 23:
			category = 1;
			if (!platinumLevelMenuBuilt)
			{
				initScene(23);
				platinumLevelMenuBuilt = true;
			}
			setState("S", 25);
			return;
		case 24:
			if (Main.multiplayerSupported)
			{
				category = 2;
				// Both multiplayer lists are built together the first time category 2 is chosen.
				if (!mpPlatinumLevelMenuBuilt || !mpGoldLevelMenuBuilt)
				{
					initMultiplayerScenes();
					mpPlatinumLevelMenuBuilt = true;
					mpGoldLevelMenuBuilt = true;
				}
				setState("S", 15);
			}
			return;
		case 25:
			setState("S", 2);
			return;
		case 26:
		case 27:
			// Name entry done: the name from scoreEntry replaces the one in the inserted row, and
			// the list is written to the record for its category before the mode menu opens.
			if (pendingScoreIndex > -1)
			{
				((Score) Main.scoreLists[category].elementAt(pendingScoreIndex)).name = scoreEntry.name;
				if (Main.multiplayerSupported)
				{
					Main.writeScores(category == 0 ? "MarbleMadnessScoreGold"
							: category == 1 ? "MarbleMadnessScorePlatinum" : "MarbleMadnessScoreChase");
				}
				else
				{
					Main.writeScores(category == 0 ? "MarbleMadnessScoreGold" : "MarbleMadnessScorePlatinum");
				}
				pendingScoreIndex = -1;
				setState("S", 7);
				return;
			}
			setState("S", 2);
			return;
		case 28:
			setState("S", 9);
			return;
		case 29:
			if (Main.multiplayerSupported)
			{
				setState("S", 10);
			}
			return;
		case 35:
			setState("S", 11);
			return;
		case 38:
			if (Main.multiplayerSupported)
			{
				setState("S", 12);
				return;
			}
			setState("S", 2);
			return;
		case 41:
			setState("S", 2);
			return;
		case 44:
			setState("S", 30);
			return;
		case 45:
			if (Main.multiplayerSupported && multiplayerMode)
			{
				// Resuming tells the peer in multiplayer so both sides leave the pause.
				multiplayerSession.sendResume();
			}
			setState("S", 13);
			return;
		case 46:
			setState("S", 35);
			return;
		case 47:
			setState("S", 32);
			return;
		case 56:
			try
			{
				// If hosting throws, the connection-lost state is shown instead; joining below
				// does the same.
				multiplayerSession.host();
			}
			catch (Exception e)
			{
				setState("S", 18);
				return;
			}
			setState("S", 16);
			return;
		case 57:
			try
			{
				multiplayerSession.join();
			}
			catch (Exception e)
			{
				setState("S", 18);
				return;
			}
			setState("S", 17);
			return;
		case 60:
		case 61:
			// The peer is told of the quit unless the connection is already lost; the multiplayer
			// lists are rebuilt and the session is closed after the state change is requested.
			if (stateId != 18)
			{
				multiplayerSession.sendQuit();
			}
			initMultiplayerScenes();
			setState("S", 7);
			multiplayerSession.close();
			return;
		case 62:
			// The label for index 5 follows the same offset rule as the platinum choices below.
			if (category != 2) startLevel(1, 5);
			else startLevel(1, Main.goldLevelCount + 5);
			return;
		case 67:
			setState("S", 21);
			return;
		case 68:
			return;
		case 74:
			setState("S", 2);
			return;
		case 76:
			startLevel(0, 0);
			return;
		case 77:
			startLevel(0, 1);
			return;
		case 78:
			startLevel(0, 2);
			return;
		case 79:
			startLevel(0, 3);
			return;
		case 80:
			startLevel(0, 4);
			return;
		case 81:
			setState("S", 25);
			return;
		case 83:
			// startLevel picks the row by the category field, so in category 2 the platinum
			// choices add Main.goldLevelCount to reach the platinum part of row 2. Example: with
			// goldLevelCount 6, index 6 gives level 7, the same as levelNumbers[1][0].
			if (category != 2) startLevel(1, 0);
			else startLevel(1, Main.goldLevelCount + 0);
			return;
		case 84:
			if (category != 2) startLevel(1, 1);
			else startLevel(1, Main.goldLevelCount + 1);
			return;
		case 85:
			if (category != 2) startLevel(1, 2);
			else startLevel(1, Main.goldLevelCount + 2);
			return;
		case 86:
			if (category != 2) startLevel(1, 3);
			else startLevel(1, Main.goldLevelCount + 3);
			return;
		case 87:
			if (category != 2) startLevel(1, 4);
			else startLevel(1, Main.goldLevelCount + 4);
			return;
		case 88:
			setState("S", 25);
			return;
		case 99:
			if (!mpGoldLevelMenuBuilt)
			{
				initScene(37);
				mpGoldLevelMenuBuilt = true;
			}
			setState("S", 37);
			return;
		case 100:
			if (!mpPlatinumLevelMenuBuilt)
			{
				initScene(38);
				mpPlatinumLevelMenuBuilt = true;
			}
			setState("S", 38);
			return;
		case 101:
			startLevel(0, 5);
			return;
		case 106: {
			// With no saved game the run starts at once; otherwise the localized warning, matched
			// ignoring case, is wrapped into messageLines and confirm state 36 asks before the
			// save is discarded.
			if (!Main.info.available)
			{
				isCampaign = true;
				startLevel(category, 0);
				return;
			}
			int width = DeviceConfig.screenWidth - 4;
			String text = "Do you really want to quit from this game session? All current game progress will be lost";
			for (int i = 0; i < quitMessages.length; ++i)
			{
				if (DeviceConfig.localeLanguage.equalsIgnoreCase(quitMessages[i][0])) text = quitMessages[i][1];
			}
			Main.wrapText(text, smallFont, width, messageLines);
			setState("S", 36);
		} return;
		case 107:
			// Practice: category 0 shows the first level list and any other category the second,
			// each built on first use.
			isCampaign = false;
			if (category == 0)
			{
				if (!goldLevelMenuBuilt)
				{
					initScene(22);
					goldLevelMenuBuilt = true;
				}
				setState("S", 22);
				return;
			}
			if (!platinumLevelMenuBuilt)
			{
				initScene(23);
				platinumLevelMenuBuilt = true;
			}
			setState("S", 23);
			return;
		case 108:
			if (Main.multiplayerSupported)
			{
				isCampaign = false;
				if (!mpGoldLevelMenuBuilt)
				{
					initScene(37);
					mpGoldLevelMenuBuilt = true;
				}
				setState("S", 37);
			}
			return;
		case 109:
			setState("S", 7);
			return;
		case 126:
			setState("S", 31);
			return;
		case 129:
			setState("S", 2);
			return;
		case 159:
			return;
		default:
			break;
	}
}

/**
 * Handles menu events that act at once and returns true when it did; ids it does not handle, and
 * id 19 outside state 6, return false.
 */
public final boolean dispatchImmediateEvent(int eventId)
{
	new StringBuffer().append("State.entrySetImmedateEvent: ").append(eventId).toString();
	switch(eventId){

		case 2: {
			// Continue: the saved info is read again and, when a game is available, its category
			// and index start the run as a resumed campaign; with nothing saved the event is still
			// reported as handled.
			Main.readInfo("MarbleMadnessInfo");

			if (Main.info.available)
			{
				category = Main.info.category;
				levelIndex = Main.info.index;

				Main.info.score = Main.info.score;
				Main.info.timeBonus = Main.info.timeBonus;
				resumedFromSave = true;
				isCampaign = true;
				startLevel(category, levelIndex);
			} 
		}
		return true;

		case 19: {
			if (stateId == 6)
			{
				exitApplication();
				return true;
			}
		}
		break;

		case 68: {
			// valueIndex still holds the value from before this press, so 0, sound on, switches
			// the sound off and stops the music; the new setting is saved.
			if (soundToggle.valueIndex == 0) {
				Main.info.soundOn = 0;	
				Main.stopSound(Main.musicLoop);
			} else {
				Main.info.soundOn = 1;
				Main.playSound(Main.musicLoop);
			}
			Main.saveInfo("MarbleMadnessInfo");			 
		}
		return true;
		
		case 71: {
			if (vibrationToggle.valueIndex == 0) {
				Main.info.vibrationOn = 0;
			} else {
				Main.info.vibrationOn = 1;
			}				
			Main.saveInfo("MarbleMadnessInfo");
		}
		return true;
		
		// Switches the language and rebuilds every panel that shows text: strings are reloaded
		// with the English fallback, all scenes and score pages are rebuilt, and the panels that
		// startup builds outside initScene are created again the same way before the main menu
		// opens. Any exception is printed and the main menu is not requested.
		case 160: {
			try 
			{
				// Each press steps to the next language code, wrapping after the last one; MenuPanel
				// then advances the shown code to it.
				int index = (languageChoice.valueIndex + 1) % languageCodes.length;

				DeviceConfig.localeLanguage = languageCodes[index];

				InputStream is = null;
				Class mainClass = Class.forName("Main");
				is = mainClass.getResourceAsStream(DeviceConfig.localeLanguage + ".txt");
				if ( !loadStrings(is) )
				{
					is = mainClass.getResourceAsStream("en.txt");			
					loadStrings(is);			
				}

				if (Main.multiplayerSupported)
				{
					strings[34] = strings[34].substring(0, strings[34].length() - 1) + "3";
					strings[37] = strings[37].substring(0, strings[37].length() - 1) + "3";
				}else{
					strings[34] = strings[34].substring(0, strings[34].length() - 1) + "2";
					strings[37] = strings[37].substring(0, strings[37].length() - 1) + "2";
				}
				
				initAllScenes();
				
				buildScoreMenu(8, -1);
				buildScoreMenu(9, -1);
				if (Main.multiplayerSupported) buildScoreMenu(10, -1);
				addCommand(strings[17]);

				setupTextPage(strings[17], strings[16], strings[15], strings[0]);
				confirmMenu = new MenuPanel(this, titleImage.getHeight(), DeviceConfig.screenHeight - titleImage.getHeight(), strings[18], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
				MenuItem spacer = new MenuItem(true);
				spacer.height = MenuItem.itemImage.getHeight() * 3;
				confirmMenu.addItem(spacer);
				confirmMenu.addItem(new ScrollingLabel(strings[19], 19, false));
				confirmMenu.addItem(new ScrollingLabel(strings[20], 20, false));

				resultsMenu = new MenuPanel(this, 1, DeviceConfig.screenHeight, strings[26], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2 + 10, titleImage.getHeight(), 1, false);
				spacer = new MenuItem(true);
				spacer.height = MenuItem.itemImage.getHeight() * 8;
				resultsMenu.addItem(spacer);
				resultsContinueItem = new ScrollingLabel(strings[16], 16);
				resultsMenu.addItem(resultsContinueItem);

				if (DeviceConfig.useCommands) {
					new Command(strings[48], Command.SCREEN, 2);
					new Command(strings[49], Command.SCREEN, 2);
					new Command(strings[50], Command.SCREEN, 2);
					new Command(strings[52], Command.SCREEN, 2);										
				}

				pauseMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, null, 0, 0, 1, true);
				pauseMenu.addItem(new ScrollingLabel(strings[45], 45));
				saveExitItem = new ScrollingLabel(strings[46], 46);
				pauseMenu.addItem(saveExitItem);
				pauseMenu.addItem(new ScrollingLabel(strings[47], 47));

				if (Main.multiplayerSupported)
				{
					mpMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[55], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
					MenuItem mpSpacer = new MenuItem(true);
					mpSpacer.height = mpSpacer.height * 11;
					mpMenu.addItem(mpSpacer);
					mpMenu.addItem(new ScrollingLabel(strings[56], 56, false));
					mpMenu.addItem(new ScrollingLabel(strings[57], 57, false));
					mpMenu.addItem(new ScrollingLabel(strings[60], 60, false, true));

					mpHostMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[58], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
					mpSpacer = new MenuItem(true);
					mpSpacer.height = mpSpacer.height * 9;
					mpHostMenu.addItem(mpSpacer);
					mpHostMenu.addItem(new ScrollingLabel(strings[60], 60, false, true));

					mpJoinMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[59], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
					mpSpacer = new MenuItem(true);
					mpSpacer.height = mpSpacer.height * 9;
					mpJoinMenu.addItem(mpSpacer);
					mpJoinMenu.addItem(new ScrollingLabel(strings[60], 60, false, true));

					connectionLostMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[64], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
					mpSpacer = new MenuItem(true);
					mpSpacer.height = mpSpacer.height * 9;
					connectionLostMenu.addItem(mpSpacer);
					connectionLostMenu.addItem(new ScrollingLabel(strings[61], 61, false, true));

					mpLobbyMenu = new MenuPanel(this, 0, DeviceConfig.screenHeight, strings[65], (DeviceConfig.screenWidth - MenuItem.titleBand.getWidth()) / 2, titleImage.getHeight(), 1, false);
					mpLobbyMenu.addItem(new ScrollingLabel(strings[60], 60, false, true));
				}

				setState("S", 2);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return true;

		default:
			break;
	}

	return false;
}

/**
 * Scrolling tiles with the title image centred at the top, the base of every menu screen.
 */
protected final void drawBackdrop(Graphics g) {
	drawScrollingBackground(g);
	g.drawImage(titleImage, (DeviceConfig.screenWidth/2), 0, Graphics.HCENTER|Graphics.TOP);
}

/**
 * Tiles scrollImage over the screen with an offset that moves with scrollTime: every 8192 ms
 * shifts it 140 pixels left and 97 down, wrapped by the image size. The loops start one tile
 * before each edge and run one past the far edge so the shifted grid leaves no gap.
 */
final void drawScrollingBackground(Graphics g) {

	int bkgWidth = scrollImage.getWidth();
	int bkgHeight = scrollImage.getHeight();

	if (stateId != 26)
	{
		// This sets scrollTime to the current time; in state 26 it is left alone, so the backdrop
		// holds still while a level loads.
		scrollTime += (currentTime() - scrollTime);
	}

	int xi = -(((int)(140L * scrollTime) >> 13) % bkgWidth);
	int yi = ((int)(97L * scrollTime) >> 13) % bkgHeight;

	for (int x = -bkgWidth - 2; x <= (DeviceConfig.screenWidth + bkgWidth); x += bkgWidth)	{
		for (int y = -bkgHeight; y <= (DeviceConfig.screenHeight + bkgHeight); y += bkgHeight)	{
			g.drawImage(scrollImage, x + xi, y + yi, Graphics.TOP|Graphics.LEFT);
		}
	}
}

final long currentTime()
{
	return System.currentTimeMillis();
}

/**
 * Refills scoreMenu for one score page: types 8, 9 and 10 show categories 0, 1 and 2, while type 5
 * uses the field category after a new score and highlights row number for name entry. menuLength
 * is both the string index and the event id of the bottom label, so the pages chain: 8 ends in 28,
 * which opens page 9, and 9 ends in 29, which opens page 10, or in 27, back to the main menu,
 * without multiplayer.
 */
final void buildScoreMenu(int type, int number)
{
	// This local category shadows the field; only type 5 copies the field into it.
	int category = 0;
	int menuLength = 27;
	switch(type){
		case 5: {
			category = this.category;
			if (Main.multiplayerSupported)
				scoreMenu.title = strings[category == 0 ? 31 : category == 1 ? 32 : 33];
			else
				scoreMenu.title = strings[category == 0 ? 31 : 32];
			menuLength = 26;
		} break;
		case 8: {
			category = 0;
			menuLength = 28;
			scoreMenu.title = strings[31];
		} break;
		case 9: {
			category = 1;
			if (Main.multiplayerSupported)
				menuLength = 29;
			else
				menuLength = 27;
			scoreMenu.title = strings[32];
		} break;
		case 10: {
			category = 2;
			scoreMenu.title = strings[33];
		} break;
		default:
			break;
	}
	String command = strings[menuLength];

	scoreMenu.clear();

	if (scoreMenu.title != null)
	{
		scoreMenu.title = scoreMenu.title.toUpperCase();
	}

	MenuItem spacer = new MenuItem(true);
	spacer.height = 5;
	scoreMenu.addItem(spacer);

	// At most five rows are shown; a row missing from a shorter list throws inside the try and is
	// skipped.
	for (int i = 0; i < 5; ++i)
	{				
		try
		{
			Score score2 = (Score)Main.scoreLists[category].elementAt(i);
			ScoreEntry entry;
			if (i == number)
			{
				// The highlighted row gets event 26 and is kept in scoreEntry, whose name is
				// copied into the list when event 26 or 27 arrives.
				entry = new ScoreEntry(score2, 26, category, i, true);
				this.scoreEntry = entry;
			}
			else
			{
				entry = new ScoreEntry(score2, -1, category, i, false); 
			}
			scoreMenu.addItem(entry);
		}
		catch(Exception ex)
		{
			new StringBuffer().append("State.createScoreEntrySet: ").append(ex).toString();
		}
	}

	spacer = new MenuItem(true);
	spacer.height = MenuItem.itemImage.getHeight() - 10;
	scoreMenu.addItem(spacer);

	scoreMenu.addItem(new ScrollingLabel(command, menuLength, false, (menuLength == 26)));
	// A second label with event 27 is added only to viewing pages that do not already end in one.
	if ((menuLength != 27) && (number == -1))
	{
		scoreMenu.addItem(new ScrollingLabel(strings[27], 27, false, true));
	}
}
 
/**
 * Prepares the load of levelNumbers[category][levelIndex], with the row chosen by the category
 * field, which callers set beforehand. Scores reset unless resuming, the win and loss counts
 * reset, and save-and-exit gets setFocused(true) only in a campaign outside category 2. Returns
 * false without loading when the index holds the -1 end marker.
 */
final boolean startLevel(int requestedCategory, int levelIndex)
{
	if (!resumedFromSave)
	{
		Main.info.score = 0;
		Main.info.timeBonus = 0;
	}

	lossCount = 0;
	winCount = 0;

	// Every fresh start uses the compact loading screen, since there is no finished level to
	// tally.
	isCompactView = true;

	if (isCampaign && category != 2)
	{
		saveExitItem.setFocused(true);
	}
	else
	{
		saveExitItem.setFocused(false);
	}

	if (levelNumbers[category][levelIndex] == -1)
	{
		return false;
	}

	this.levelIndex = levelIndex;
	System.out.println("levelIndex=" + levelIndex);

	result = 0;
	levelNumber = levelNumbers[category][this.levelIndex];
	System.out.println("m_actLevelNumber=" + levelNumber);
	// In category 2, the side for which isHost() is true sends the level choice and settings
	// to the other device and is marked with status 1. The other side waits with status 2.
	if (category == 2)
	{
		multiplayerMode = true;
		if(multiplayerSession.isHost())
		{		
			multiplayerStatus = 1;
			multiplayerSession.sendLoadLevel(this.levelIndex, isCampaign, Main.info.difficulty, Main.randomInt(1, false) == 1);
		}
		else multiplayerStatus = 2;
	}
	new StringBuffer().append("State.startGame(): m_category = ").append(category).append(" index = ").append(this.levelIndex).append(" level = ").append(levelNumber).append(" result = ").append(result).append(" bluetooth = ").append(multiplayerMode).toString();

	// The load state is not requested when the inherited pendingValue is already 18, the
	// connection-lost state.
	if(super.pendingValue != 18) setState("S", 26);

	return true;
}

/**
 * Moves a campaign on to the next level index, recording it as reached when it is beyond the best
 * so far. Example: finishing index 2 of category 0 with goldLevel 2 sets goldLevel to 3, sets true
 * on the labels up to index 3 and saves. Returns false when the next index holds the -1 end
 * marker, e.g. index 6 of category 0, leaving the caller to show results.
 */
final boolean continueToNextLevel()
{
	// A run continues only when isCampaign is true and the result is neither 5 nor 7.
	if (!isCampaign || result == 5 || result == 7)
	{ return false; }

	levelIndex = levelIndex + 1;
	// Loads after a finished level show the full tally, unlike the first load of a run.
	isCompactView = false;
	new StringBuffer().append("State.continueGame: m_levelIndex=").append(levelIndex).append(" Main.m_info.m_goldlevel=").append(Main.info.goldLevel).append(" Main.m_info.m_platinumlevel=").append(Main.info.platinumLevel).toString();
	if (category == 1 && levelIndex > Main.info.platinumLevel && levelIndex < Main.platinumLevelCount)
	{
		Main.info.platinumLevel = levelIndex;
		if (Main.info.platinumLevel >= 1) platinumItem1.setFocused(true);
		if (Main.info.platinumLevel >= 2) platinumItem2.setFocused(true);
		if (Main.info.platinumLevel >= 3) platinumItem3.setFocused(true);
		if (Main.platinumLevelCount >= 4 && Main.info.platinumLevel >= 4) platinumItem4.setFocused(true);
		if (Main.platinumLevelCount >= 5 && Main.info.platinumLevel >= 5) platinumItem5.setFocused(true);
		Main.saveInfo("MarbleMadnessInfo");
	}
	else if (category == 0 && levelIndex > Main.info.goldLevel && levelIndex < Main.goldLevelCount)
	{
		Main.info.goldLevel = levelIndex;
		if (Main.info.goldLevel >= 1) goldItem1.setFocused(true);
		if (Main.info.goldLevel >= 2) goldItem2.setFocused(true);
		if (Main.info.goldLevel >= 3) goldItem3.setFocused(true);
		if (Main.info.goldLevel >= 4) goldItem4.setFocused(true);
		if (Main.info.goldLevel >= 5) goldItem5.setFocused(true);
		Main.saveInfo("MarbleMadnessInfo");
	}

	if (levelNumbers[category][levelIndex] == -1)
	{
		return false;
	}

	levelNumber = levelNumbers[category][levelIndex];

	setState("S", 26);
	return true;
}

/**
 * Records a finished single-player level and moves to the end-of-level state 27. The time bonus is
 * kept only for result 1 with a positive bonusTime, otherwise it is 0; the tally counters are
 * seeded so the next load screen can count the bonus over into the score, and a campaign's saved
 * game is marked unavailable at once.
 */
final void finishLevel(int result, int bonusTime, int score)
{
	endgameStart = currentTime();
	this.result = result;
	Main.info.score = score;
	if (result == 1 && bonusTime > 0)
	{
		Main.info.timeBonus = bonusTime;
	}
	else
	{
		Main.info.timeBonus = 0;
	}

	displayScore = Main.info.score;
	remainingBonus = Main.info.timeBonus;
	elapsedTime = 0;
	bonusDisplay = 0;

	new StringBuffer().append("State.endgame: result = ").append(this.result).toString();

	if (isCampaign)
	{
		Main.info.available = false;
		Main.saveInfo("MarbleMadnessInfo");
	}

	setState("S", 27);
}

/**
 * Turns both finishing times of a multiplayer level into a result code, -1 meaning that side did
 * not finish: only this side finishing gives 3, only the opponent 6, neither 7, and otherwise the
 * lower time wins with 2 while a tie or a higher time gives 4. Example: 40000 against 45000 gives
 * 2 and counts a win.
 */
final void recordMultiplayerResult(int ownTime, int opponentTime, int bonusTime, int opponentTimeLeft, int score, int opponentScore)
{
	if(!Main.multiplayerSupported) return;

	if (ownTime > 0 && opponentTime == -1)
	{ result = 3; winCount++; }
	else if (ownTime == -1 && opponentTime > 0)
	{ result = 6; lossCount++; }
	else if (ownTime == -1 && opponentTime == -1)
	{ result = 7; }
	else if (ownTime < opponentTime)
	{ result = 2; winCount++; }
	else
	{ result = 4; lossCount++; }

	if (ownTime != -1 && bonusTime > 0)
	{  Main.info.timeBonus = bonusTime; }
	else
	{  Main.info.timeBonus = 0; }

	// A negative opponent time counts as 0; the opponent score gains a tenth of it, e.g. 20000
	// adds 2000, and it is kept as the carry for the opponent's timer on the next level.
	if (opponentTimeLeft < 0) opponentTimeLeft = 0;
	multiplayerSession.opponentScore = opponentScore + opponentTimeLeft / 10;
	multiplayerSession.opponentTimeLeft = opponentTimeLeft;
	Main.info.score = score;

	setState("S", 27);
}

/**
 * Runs one game step with the time since the previous one, capped at 200 ms so a stall does not
 * become one huge step; a zero delta skips the step, and lastUpdateMs advances even when the step
 * throws.
 */
final void updateSinglePlayer()
{
	long now = currentTime();
	int realTime = (int)(now - lastUpdateMs);

	if( realTime > 200 )
		realTime = 200;

	try
	{
		if( realTime > 0 )
		{
			gameView.update(realTime, gameView.keyState, 0);
		}
	} 
	catch (Exception e)
	{
		new StringBuffer().append("State.update(): Exception in m_level.gameloop_single(): ").append(e).toString();
	}

	lastUpdateMs = now;
}

/**
 * Runs one multiplayer tick in step with the peer: the local delta and keys are sent, then the
 * tick waits in 10 ms sleeps for an answer and gives up to the connection-lost state after 5
 * seconds. A step message runs the game with both players' keys and a pause message pauses here;
 * for other messages lastUpdateMs is not advanced, so the next delta includes this tick, still
 * capped at 200 ms.
 */
final void updateMultiplayer()
{
	if(!Main.multiplayerSupported) return;

	long now = currentTime();
	int realTime = (int)(now - lastUpdateMs);	
	int inptFlags = gameView.keyState;

	if( realTime > 200 )
		realTime = 200;

	multiplayerSession.sendLevelInfo(realTime, inptFlags);

	while (!multiplayerSession.isReady())
	{
		// give up on the connection after five seconds without an answer
		if (now + 5000 < currentTime())
		{
			setState("S", 18);
			return;
		}

		try
		{
			Thread.sleep( 10 );
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

	int msg = multiplayerSession.receiveMessage();
	// 11: next game step, 25: the other player paused
	if (msg == 11)
	{
		// The side for which isHost() is false takes its step time from the received frame time,
		// so both devices advance by the same amount.
		if (!multiplayerSession.isHost()) realTime = multiplayerSession.peerFrameTime;

		try
		{
			++multiplayerFrames;
			gameView.update(realTime, inptFlags, multiplayerSession.peerKeys);
		}
		catch (Exception e)
		{
			new StringBuffer().append("State.update(): Exception in m_level.gameloop_multi: ").append(e).toString();
		}
		lastUpdateMs = now;
		return;
	}

	if (msg == 25)
	{
		onPauseRequest();
	}
}

/**
 * Reads a strings table, a big-endian int count followed by that many strings in the modified
 * UTF-8 form of DataInputStream.readUTF, into a new array. Returns false on any failure, including
 * a null stream; a failure after the count leaves a partly filled array, which the callers then
 * try to replace from en.txt.
 */
public static final boolean loadStrings(InputStream inputStream)
{
	try
	{
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		int length = dataInputStream.readInt();
		strings = new String[length];
		for(int i = 0; i < length; i++)
		{
			strings[i] = dataInputStream.readUTF();
		}
		dataInputStream.close();
		return true;
	}
	catch(Exception ex)
	{
	}
	return false;
}

}
