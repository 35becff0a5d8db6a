import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class of the game.
 * Contains code to load bitmap images and sounds, to manage the state machine, the record stores and random numbers.
 */
public class Main extends MIDlet implements PlayerListener
{
	/** Whether the chase score list is used */
	public static boolean multiplayerSupported = true;
	
	/** The Main instance of the application singleton */
	static Main instance;
	
	/** Device display used by all forms */
	static Display display;

	/** Has the application been initialized */
	static boolean initialized;
	
	/** The game states */
	public Vector states = new Vector();
	
	/** Index within "states" for the active state. */
	int currentIndex = -1;
	int currentMode = -1;
	
	/** Whether the given sound is the current one and has already started playing */
	public final static boolean isPlaying(int s)
	{
		if(currentSound == s)
		{
			// A media time of 0 means the player has not started yet, so the sound counts as not
			// playing even when it is the current one.
			if(players[s].getMediaTime() == 0)
				return false;
			else
				return true;
		}
		else
			return false;
	}
	
	public final static int musicLoop = 0, omeLoop = 1, beepLoop = 2, marbleSpawnLoop = 3, marblesWhirring = 4;
	public final static int heartbeat = 5, windLoop = 6, underwaterLoop = 7, dropAirLoop = 8, dropLandLoop = 9;
	public final static int dropWaterLoop = 10, launch = 11, launchCharge = 12, flipperDown = 13, flipperUp = 14;
	public final static int collideObstacle = 15, collideCeramic = 16, collideLoop = 17, spark = 18, sparkRoll = 19;
	public final static int rotorLoop = 20, collectThud = 21, collectBells = 22, cylinderLoop = 23, spawn = 24;
	
	static int currentSound = -1;
	static Player[] players;

	/**
	 * Switches to the state with the given key.
	 * @param stateId key for the new state that is being switched to.
	 * @param mode control information for the new state.
	 * @return a boolean value that represents the success of the method.
	 */
	public final synchronized boolean setState(String stateId, int mode)
	{
		int index;

		if ((index = findState(stateId)) != -1)
		{
			new StringBuffer().append("Main::setState() : ").append(stateId).append(", ").append(mode).toString();
			return setStateIndex(index, mode);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Overloaded method whose only difference is that this one takes an index to a state is the array.
	 * @param index represents the position of a state in the Vector of states.
	 * @param mode control information for the new state.
	 * @return a boolean value that represents the success of the method.
	 */
	public final synchronized boolean setStateIndex(int index, int mode)
	{
		// Don't switch to the same state and mode twice in a row.
		if (index == currentIndex && mode == currentMode)
			return false;
		
		GameState	newState = (GameState)states.elementAt(index);
		GameState	oldState = null;
		
		if (currentIndex != -1)
		{
			oldState = (GameState)states.elementAt(currentIndex);
			// The old state is deactivated before the new one becomes current, and it is told the
			// target state and mode.
			oldState.deactivate(newState, mode);
		}
		
		currentIndex = index;
		// currentIndex is set before activation, but currentMode only after it. During activate,
		// the index already points to the new state while the mode is still the old one.
		newState.activate(mode, oldState);
		currentMode = mode;
		
		return true;
	}

	/** Returns a state based on its index in the vector of states.
	 * @param i represents the position of the state we are trying to get
	 */
	public final GameState getState(int i)
	{
		return ((GameState)states.elementAt(i));
	}

	/** Returns the index of the state we are trying to find
	 * @param stateId is the state we are trying to match with the position in the vector of states
	 */
	public final int findState(String stateId)
	{
		for (int ii = 0; ii < states.size(); ii++)
		{
			GameState	state = (GameState)states.elementAt(ii);

			if (state.getStateKey().equals(stateId))
			{
				return ii;
			}
		}

		return -1;
	}

	/** Constructor to instantiate the Main Class. */
	public Main()
	{
		initialized = false;
		instance = this;
	}

	/** MIDlet method, called when the app first starts up. */
	protected final void startApp() throws MIDletStateChangeException
	{
	  try
		{
			GameFlags.resetFlags();
			// Resuming after a pause only re-shows the current state; the one-time set-up is
			// skipped.
			if (!initialized)
			{
				// Disable chase scores on the Sony Ericsson K700
				String myVal;
				myVal = System.getProperty("microedition.platform");
				if(myVal != null && myVal.startsWith("SonyEricssonK700"))
					multiplayerSupported = false;
				
				DeviceConfig.initLocale();
				
				initSaveData();
				
				MenuItem.itemImage = loadImage(17);
				MenuItem.disabledItemImage = loadImage(10);
				MenuItem.selectedItemImage = loadImage(8);
				MenuItem.titleBand = loadImage(13);
				MenuItem.rowImage = loadImage(16);
				
				GameState	state;
	
				state = new GameState();
				
				//This gets this version number from the JAD file and displays it in the help text
				GameState.versionNumber = this.getAppProperty("MIDlet-Version");
				GameState.helpText = new StringBuffer().append("Marble Madness\n Version Number ").append(GameState.versionNumber).append("\n Copyright: \n Marble Madness ").append("\u00a9").append(" 2006 Sample Arcade Studio Ltd. All Rights Reserved. ") 		  .append("MARBLE MADNESS is a registered trademark of Sample Arcade Studio Ltd. Used under license. ") 		  .append("Contoso, Contoso Mobile, and their respective logos are trademarks and/or registered trademarks of Contoso Corp. All Rights Reserved.").toString();
	
				states.addElement(state);
	
				DeviceConfig.initScreen(state);
				
				buildCurveTable();
				
				initialized = true;
				
				display = Display.getDisplay(this);
				
				// The first state is entered only after the display has been fetched and
				// initialized is true.
				setState("S", 34);
			}
			else
			{
				GameState	state = getState(currentIndex);
				state.showNotify();
			}
		}
		catch (Exception ex)
		{
			new StringBuffer().append("Main.startApp(): Exception: ").append(ex).toString();
		}
	}

	/** MIDlet method, called when the app is about to be minimized. */
	protected final void pauseApp()
	{
		GameState	state = getState(currentIndex);

		state.hideNotify();
	}

	/** MIDlet method, called when the app is about to be closed. */
	protected final void destroyApp(boolean force) throws MIDletStateChangeException
	{
		// Leaving while in state 13 or 14 exits the level to the menu before shutdown.
		if(GameState.instance.stateId == 13 || GameState.instance.stateId == 14)
			GameState.instance.saveAndExitToMenu();
		display.setCurrent(null);
		notifyDestroyed();
	}

	/** MIDlet method, called to close the app.  Called by GameState Class. */
	public final void quit()
	{
		try
		{
			destroyApp(true);
		}
		catch (Exception e)
		{
		}
	}	
	
	/** Method that performs the MIDlet level loading of image resources. */
	static final Image loadImage(int resourceId)
	{
		Image	image = null;

		try
		{
			byte[] readPCF = ResourceReader.readPcf(resourceId);
			new StringBuffer().append("Main.getImage() create image for chunkMapId=").append(resourceId).toString();
			image = Image.createImage(readPCF, 0, readPCF.length);
		}
		catch (Exception ex)
		{
		}

		return image;
	}
	
	/** Stops the current sound and drops the old players (closing a player stops it), before initSounds makes new ones */
	public static final void resetAudio()
	{
		currentSound = -1;
		if(players != null)
			for(int i = 0; i < players.length; i++)
				if(players[i] != null)
					players[i].close();
		players = null;
	}
	
	public static final void initSounds()
	{
		// One player per sound id, 0..24, matching the constants above.
		players = new Player[25];
		
		for(int i = 0; i < 25; i++)
		{
			new StringBuffer().append("INIT SOUND: ").append(i).toString();
			try
			{
				if(players[i] == null)
				{
					players[i] = Manager.createPlayer(ResourceReader.findRecord("sounds.pcf", i), "audio/midi");
					players[i].addPlayerListener(instance);
					players[i].realize();
					// Each sound plays once by default. Looping sounds must call setLoopCount.
					players[i].setLoopCount(1);
				}
			}
			catch (Exception e)
			{
				new StringBuffer().append("Main.initSound: ").append(e).toString();
			}
		}
	}
	
	public final void playerUpdate(Player p, java.lang.String event, java.lang.Object data) 
	{
		// This compares references, not contents. It matches only when the event string is the
		// same instance as the literal, which holds for the interned PlayerListener constants.
		if (event == "deviceAvailable")
		{
			// Only sound 0, the music loop, is restarted when the audio device comes back.
			if(currentSound == musicLoop)
				playSound(currentSound);
		}
	}
	
	public static final void setLoopCount(int soundId, int loopCount)
	{
		// Only the upper bound is checked. The ids in use are 0..24.
		if(soundId >= 25 || players[soundId] == null)
			return;
		players[soundId].setLoopCount(loopCount);
	}
	
	/** Plays the sound with the given index */
	public static final void playSound(int soundId)
	{
		try
		{	
			if(players == null || soundId >= 25 || players[soundId] == null)
				return;
			// When the sound option is off after start-up, currentSound is cleared, so isPlaying
			// then reports false for every sound.
			if(info.soundOn == 0 && GameState.initialFlag)
			{
				currentSound = -1;
				return;
			}
			// Only one sound plays at a time; starting a new one stops the previous one.
			if(currentSound != -1)
				stopSound(currentSound);
			players[soundId].prefetch();
			players[soundId].start();
			currentSound = soundId;
		}
		catch (Exception e)
		{
			new StringBuffer().append("Main.playSound: ").append(e).toString();
		}
	}
	
	public static final void stopSound(int soundIndex)
	{
		try
		{	
			if(players == null || soundIndex >= 25 || players[soundIndex] == null)
				return;
			players[soundIndex].stop();
		}
		catch (Exception e)
		{
			new StringBuffer().append("Main.stopSound: ").append(e).toString();
		}
	}
	
	/** Initializes the save data and score lists and reads them from the record stores */
	static final void initSaveData()
	{
		info = new SaveData();
		
		initScoreLists();
		
		// Open the record store (create if necesary) and read in the save data
		readInfo("MarbleMadnessInfo");
		
		// Open the gold score record store (create if necesary) and read in the score data
		readScores("MarbleMadnessScoreGold");
		
		// Open the platinum score record store (create if necesary) and read in the score data
		readScores("MarbleMadnessScorePlatinum");
		
		// Open the chase score record store (create if necesary) and read in the score data
		if(multiplayerSupported)
			readScores("MarbleMadnessScoreChase");
	}
	
	/** Method for reading the player info from a record store. */
	static final boolean readInfo(String storeName)
	{
		try
		{
			RecordStore	store;

			if (info == null)
			{
				info = new SaveData();
			}

			// Try to open the record store
			try
			{
				store = RecordStore.openRecordStore(storeName, false);
			}
			catch (Exception e)
			{
				// The record store couldn't be opened, try creating it
				saveInfo(storeName);

				// Try to open it again
				if ((store = RecordStore.openRecordStore(storeName, false)) == null)
				{
					new StringBuffer().append("Main.readInfo: Unable to open or create the record store ").append(storeName).toString();
					return false;
				}
			}

			// Check that the record store contains the correct number of records.
			if (store.getNumRecords() != 12)
			{
				new StringBuffer().append("Main.readInfo: Wrong number of records (").append(store.getNumRecords()).append("), will create a new info record store...").toString();
				
				// Close the record store and re-create with the correct number of records
				store.closeRecordStore();
				saveInfo(storeName);

				try
				{
					store = RecordStore.openRecordStore(storeName, false);
				}
				catch (Exception e)
				{
					return false;
				}
			}

			// Assuming the record store is now open
			if (info.readRecord(store) == true)
			{
				store.closeRecordStore();
				return true;
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			new StringBuffer().append("Main.readInfo: ").append(e).toString();
		}

		return false;
	}

	/** Method for writing the player info to a record store. */
	static final void saveInfo(String storeName)
	{
		if (info == null)
		{
			info = new SaveData();
		}
		
		try
		{
			// Delete first, so the store is rewritten from scratch rather than appended to.
			RecordStore.deleteRecordStore(storeName);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			RecordStore	store = RecordStore.openRecordStore(storeName, true /* create if necessary */);

			info.writeRecord(store);

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			new StringBuffer().append("Main.saveInfo: ").append(e).toString();
		}
	}
	
	static Vector[] scoreLists;
	
	/** Creates the score lists. */
	private static void initScoreLists()
	{
		scoreLists = new Vector[3];
		scoreLists[0] = new Vector(5, 5);
		scoreLists[1] = new Vector(5, 5);
		if(multiplayerSupported)
			scoreLists[2] = new Vector(5, 5);
	}
	
	/** Method to insert into the score an element that beats the current score */
	static final int insertScore(int mode, String name, int score)
	{
		// This reads five entries, so each list must already hold at least five. A new score only
		// wins a place by beating an entry outright, so ties rank below older scores. The list
		// grows by one on each insert.
		for (int ii = 0; ii < GAME_SCORE_RANK_PLACES; ++ii)
		{
			Score s = (Score)scoreLists[mode].elementAt(ii);
			if (s.score < score)
			{
				scoreLists[mode].insertElementAt(new Score(name, score), ii);
				return ii;
			}
		}
		return -1;
	}

	/** Number of places for the high scores */
	private final static int GAME_SCORE_RANK_PLACES = 5;
	
	/** Method to read back a score based on the gold/platinum options selected */
	static final boolean readScores(String storeRes)
	{
		try
		{
			if(scoreLists == null)
			{
				initScoreLists();
			}
			
			RecordStore	store;

			// Try to open the record store
			try
			{
				store = RecordStore.openRecordStore(storeRes, false);
			}
			catch (Exception e)
			{
				// The record store couldn't be opened, try creating it
				writeScores(storeRes);

				// Try to open it again
				if ((store = RecordStore.openRecordStore(storeRes, false)) == null)
				{
					new StringBuffer().append("Main.readScore: Unable to open or create the record store ").append(storeRes).toString();
					return false;
				}
			}

			// Check that the record store contains enough records.
			if (store.getNumRecords() != 10)
			{
				new StringBuffer().append("Main.readScore: Wrong number of records (").append(store.getNumRecords()).append("), will create a new ").append(storeRes == "MarbleMadnessScoreGold" ? "gold" : storeRes == "MarbleMadnessScorePlatinum" ? "platinum" : "chase").append(" score record store...").toString();
				
				// Close the record store and re-create with the correct number of records
				store.closeRecordStore();
				writeScores(storeRes);

				// Try to open it again
				try
				{
					store = RecordStore.openRecordStore(storeRes, false);
				}
				catch (Exception e)
				{
					return false;
				}
			}

			for(int i = 0; i < GAME_SCORE_RANK_PLACES; i++)
			{
				Score score = new Score();
				// Assumes the record store is now open.
				if (score.readRecord(store, i) == true)
				{
					if(multiplayerSupported)
						scoreLists[(storeRes == "MarbleMadnessScoreGold" ? 0 : storeRes == "MarbleMadnessScorePlatinum" ? 1 : 2)].addElement(score);
					else
						scoreLists[(storeRes == "MarbleMadnessScoreGold" ? 0 : 1)].addElement(score);					
				}
				else
				{
					// Close the score record store and signal an error
					store.closeRecordStore();
					return false;
				}
			}
			new StringBuffer().append("Main.readScore: Successfully read the ").append(storeRes == "MarbleMadnessScoreGold" ? "gold" : storeRes == "MarbleMadnessScorePlatinum" ? "platinum" : "chase").append(" record store...").toString();
			// Close the score record store and indicate success
			store.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			new StringBuffer().append("Main.readScore: ").append(e).toString();
		}
		
		return false;
	}

	/** Method to write the scores to a new or existing record depending on whether gold or platinum is selected */
	static final void writeScores(String storeRes)
	{
		if(scoreLists == null)
		{
			initScoreLists();
		}
		
		int scoresIndex = 0;
		
		if(multiplayerSupported)
			scoresIndex = (storeRes == "MarbleMadnessScoreGold" ? 0 : storeRes == "MarbleMadnessScorePlatinum" ? 1 : 2);
		else
			scoresIndex = (storeRes == "MarbleMadnessScoreGold" ? 0 : 1);
		
		try
		{
			RecordStore.deleteRecordStore(storeRes);
		}
		catch(Exception e)
		{
		}
		// A list that holds no full table yet (a new store, or one re-created after a wrong
		// number of records) gets the default scores.
		if (scoreLists[scoresIndex].size() < GAME_SCORE_RANK_PLACES)
		{
			scoreLists[scoresIndex].addElement(new Score("PLAYER1", 5000));
			scoreLists[scoresIndex].addElement(new Score("PLAYER2", 4000));
			scoreLists[scoresIndex].addElement(new Score("PLAYER3", 3000));
			scoreLists[scoresIndex].addElement(new Score("PLAYER4", 2000));
			scoreLists[scoresIndex].addElement(new Score("PLAYER5", 1000));
			new StringBuffer().append("Main.writeScore: Create default values for the ").append(storeRes == "MarbleMadnessScoreGold" ? "gold" : storeRes == "MarbleMadnessScorePlatinum" ? "platinum" : "chase").append(" record store.").toString();
		}

		try
		{
			RecordStore	store = RecordStore.openRecordStore(storeRes, true /* create if necessary */);

			// Writes the first five entries; any extra entries added by insertScore are dropped.
			for(int i = 0; i < GAME_SCORE_RANK_PLACES; i++)
			{
				Score score = (Score)scoreLists[scoresIndex].elementAt(i);
				// Assumes the record store is now open.
				if (score.writeRecord(store) == true)
				{
					continue;
				}
				else
				{
					store.closeRecordStore();
					return;
				}
			}
			store.closeRecordStore();
			new StringBuffer().append("Main.writeScore: Successfully wrote the ").append(storeRes == "MarbleMadnessScoreGold" ? "gold" : storeRes == "MarbleMadnessScorePlatinum" ? "platinum" : "chase").append(" record store...").toString();
		}
		catch (Exception e)
		{
			new StringBuffer().append("Main.writeScore: ").append(e).toString();
		}
	}
	/**
	 * Works out the last column and row index from the level number tables when the class is
	 * loaded.
	 */
	static final int goldLevelCount = GameState.levelNumbers[0].length - 1;
	static final int platinumLevelCount = GameState.levelNumbers[1].length - 1;
	/** Reference to the save data for the application. */
	static SaveData info;

	/** Splits text into lines that fit the given width */
	public static final void wrapText(String text, Font font, int width, Vector v)
	{
		// Remove existing wrap
		v.setSize(0);

		String	line = "";

		try
		{
			char	c;

			for (int i = 0; i < text.length(); i++)
			{
				c = text.charAt(i);

				if (c == '\n')
				{
					v.addElement(line);
					line = "";
				}
				else
				{
					// Breaks at the last space when the next character would overflow the width. A
					// word with no earlier space is split wherever it overflows.
					if (font.stringWidth(line + c) > width)
					{
						// A space that would overflow ends the line and is dropped.
						if (c == ' ')
						{
							v.addElement(line);
							line = "";
							continue;
						}
						else
						{
							int i2;

							if ((i2 = line.lastIndexOf(' ')) > 0)
							{
								v.addElement(line.substring(0, i2));
								line = line.substring(i2 + 1);
							}
							else
							{
								v.addElement(line);
								line = "" + c;
								continue;
							}
						}
					}

					line += c;
				}
			}

			if (line.length() > 0)
			{
				v.addElement(line);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Method to handle logic for drawing paragraphs of text */
	static final void drawLines(Graphics g, Vector v, int x, int y, Font font, int width, int height)
	{
		int				startY = y;
		int				currentY;
		final int		LINE_HEIGHT = font.getHeight();
		String	line;

		g.setFont(font);

		currentY = y;

		// Stops at the first line that would go past the box height. Each line is drawn with a
		// black shadow offset by one pixel, then in white, centred in the width.
		for (int i = 0; i < v.size(); i++, currentY += LINE_HEIGHT)
		{
			// If next line will not fit, break
			if (currentY + LINE_HEIGHT > startY + height)
			{
				break;
			}

			line = (String)v.elementAt(i);

			g.setColor(0x000000);
			g.drawString(line, x + width / 2 + 1, currentY + 1, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0xffffff);
			g.drawString(line, x + width / 2, currentY, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	/**
	 * Converts an opaque image to a transparent image based on a given transparent RGB value.
	 */
 	static final Image makeTransparent(Image image, int transparentColor)
	{
		int	size;
		int[]	imageData = new int[size = image.getWidth() * image.getHeight()];

		// Get the color data of the original image.
		image.getRGB(imageData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

		// Replace all transparent colors with zero alpha bits.
		for (int i = 0; i < size; i++)
		{
			// Only the RGB bits are compared, so source alpha is ignored; matching pixels become
			// fully transparent black.
			if ((imageData[i] & 0xffffff) == transparentColor)
			{
				imageData[i] = 0;
			}
		}

		// Create the new image from this alpha information.
		return Image.createRGBImage(imageData, image.getWidth(), image.getHeight(), true);
	}

	/**
	 * Truncates a string by adding an "..." to the end to make it fit on the screen.
	 */
 	static final String fitText(String text, Font font, int width)
	{
		if (text == null)
		{
			return null;
		}

		String	truncatedText;
		int	textWidth;

		// Text narrower than the width comes back unchanged. Text of exactly the width is still
		// shortened.
		if ((textWidth = font.stringWidth(truncatedText = text)) < width)
		{
			return text;
		}

		int	newLength = text.length();

		// Remove characters from end until width is okay
		while (newLength > 0 && textWidth > width)
		{
			truncatedText = text.substring(0, --newLength) + "...";
			textWidth = font.stringWidth(truncatedText);
		}

		return truncatedText;
	}
	/** Random generator object */
	static Random random = new Random();

	/** Method to return a value between 0 and n, optionally reseeding with the current time. */
	public static final int randomInt(int n, boolean reseed)
	{
		if (reseed)
		{
			random.setSeed(System.currentTimeMillis());
		}
		return nextRandom(n);
	}

	/** Method to return the next random value between 0 and n */
	public static final int nextRandom(int n)
	{
		if (n == 0)
			return 0;
		int randomSafeNum = n + 1;
		int i = random.nextInt();
		// Negating Integer.MIN_VALUE leaves it negative, so i is still below zero here in that one
		// case; the loop then returns 0.
		if (i < 0)
			i = -i;
		// Splits 0..Integer.MAX_VALUE into n + 1 equal bands and returns the band holding i. For n
		// = 3, each band is about 536870911 wide.
		int remSum = Integer.MAX_VALUE / randomSafeNum;
		for (int sum = 0, j = 0; j < randomSafeNum; j++)
		{
			sum += remSum;
			if (sum > i)
				return j;
		}
		// Reached only when i lands in the remainder left after the last full band, which counts
		// as the last band.
		return n;
	}
	/** Outputs a random int value */
	public static final int nextInt()
	{
		return random.nextInt();
	}

	/** Sets the seed of the random generator */
	public static final void seed(long seed)
	{
		random.setSeed(seed);
	}

	/** Oscillator Table Length */
	private final static int	OSC_TABLE_LENGTH			= 512;

	static int[] easeTable;
	private static final short[] CURVE_TABLE = new short[] {
			0, 32, 45, 55, 64, 72, 78, 85, 91, 96, 101, 106, 111, 
			115, 120, 124, 128, 132, 136, 139, 143, 147, 150, 153, 
			157, 160, 163, 166, 169, 172, 175, 178, 181, 184, 187, 
			189, 192, 195, 197, 200, 202, 205, 207, 210, 212, 215, 
			217, 219, 222, 224, 226, 229, 231, 233, 235, 237, 239, 
			242, 244, 246, 248, 250, 252, 254, 256, 258, 260, 262, 
			264, 266, 268, 270, 272, 273, 275, 277, 279, 281, 283, 
			284, 286, 288, 290, 292, 293, 295, 297, 298, 300, 302, 
			304, 305, 307, 309, 310, 312, 314, 315, 317, 318, 320, 
			322, 323, 325, 326, 328, 329, 331, 333, 334, 336, 337, 
			339, 340, 342, 343, 345, 346, 348, 349, 351, 352, 353, 
			355, 356, 358, 359, 361, 362, 363, 365, 366, 368, 369, 
			370, 372, 373, 375, 376, 377, 379, 380, 381, 383, 384, 
			385, 387, 388, 389, 391, 392, 393, 395, 396, 397, 398, 
			400, 401, 402, 404, 405, 406, 407, 409, 410, 411, 412, 
			414, 415, 416, 417, 418, 420, 421, 422, 423, 425, 426, 
			427, 428, 429, 431, 432, 433, 434, 435, 436, 438, 439, 
			440, 441, 442, 443, 445, 446, 447, 448, 449, 450, 451, 
			453, 454, 455, 456, 457, 458, 459, 460, 462, 463, 464, 
			465, 466, 467, 468, 469, 470, 471, 472, 474, 475, 476, 
			477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 
			488, 490, 491, 492, 493, 494, 495, 496, 497, 498, 499, 
			500, 501, 502, 503, 504, 505, 506, 507, 508, 509, 510, 
			511};

	/**
	 * Maps 0..1023 onto a curve that is symmetric about 511/512, using the 256-entry table at half
	 * resolution. Each value averages two neighbouring entries.
	 */
	private int curveValue(int value)
	{
		int c, c0, c1;

		if (value >= OSC_TABLE_LENGTH)
		{
			// Upper half mirrors the lower. For value 600, c = 89, c0 = 44, c1 = 45, and the
			// result is 512 plus the average of those two entries.
			c = value - ((OSC_TABLE_LENGTH - 1));

			c0 = c / 2;
			c1 = (c + 1) / 2;
			if (c0 < 0)
				c0 = 0;
			if (c1 < 0)
				c1 = 0;
			if (c0 >= CURVE_TABLE.length)
				c0 = CURVE_TABLE.length - 1;
			if (c1 >= CURVE_TABLE.length)
				c1 = CURVE_TABLE.length - 1;

			c = (CURVE_TABLE[c0] + CURVE_TABLE[c1]) / 2;

			c += OSC_TABLE_LENGTH;

			return c;
		}

		// Lower half counts down from 511. Value 0 gives c = 511, c0 = 255, c1 = 256; c1 is
		// clamped to 255, so the result is 511 - 511 = 0.
		c = ((OSC_TABLE_LENGTH - 1)) - value;

		c0 = c / 2;
		c1 = (c + 1) / 2;
		if (c0 < 0)
			c0 = 0;
		if (c1 < 0)
			c1 = 0;
		if (c0 >= CURVE_TABLE.length)
			c0 = CURVE_TABLE.length - 1;
		if (c1 >= CURVE_TABLE.length)
			c1 = CURVE_TABLE.length - 1;

		c = (CURVE_TABLE[c0] + CURVE_TABLE[c1]) / 2;

		c = ((OSC_TABLE_LENGTH - 1)) - c;

		return c;
	}

	private void buildCurveTable()
	{
		// Two table lengths, one for each half of the curve.
		easeTable = new int[OSC_TABLE_LENGTH * 2];

		for (int i = 0; i < easeTable.length; i++)
			easeTable[i] = curveValue(i);
	}

}
