/*
 * Runs one race on screen. update() turns key bits into impulses, advances the World, projects the
 * player and opponent into screen space, moves a smoothed camera and builds a depth-sorted draw
 * queue. render() then paints parallax tiles, the map, actors in three depth bands, floating
 * labels, a scrolling banner and the time and score digits. handleKeyPress and handleKeyRelease
 * turn key codes into bits in keyState, and a typed key sequence can trigger one of three cheat
 * effects. start() caches the World's layers and level images, so it must run after they exist and
 * before update() or render().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
    /**
     * Five floating-label slots of {start time, map x, map y}; a start time of -1 marks the slot
     * free, and labelTexts holds the matching text at the same index.
     */
    private int[][] slots;
    private String[] labelTexts;
    /**
     * Sum of every dt passed to update() since start(); labels, banner and background drift are
     * timed against it.
     */
    private int elapsed;
    /**
     * dt of the current frame, used by updateCamera as the weight of the new camera sample.
     */
    private int frameDt;

    public boolean initializing;
    private GameState gameState;
    private World world;
    private LevelImages levelImages;
    private Layer player;
    private Layer opponent;
    private Font font;
    boolean opponentFinished;

    private Image backgroundTile;
    private int tileWidth;
    private int tileHeight;
    private Image[] digits;
    private int countdown;
    /**
     * Bottom y of the countdown digit; it rises 20 px per update and the next digit starts once it
     * drops below 10.
     */
    private int countdownY;
    /**
     * Fixed-point vector whose fourth element stays 1024, so projectToScreen adds the projection's
     * fourth row unscaled (1024 * p >> 10 == p).
     */
    private int[] worldPos = {1024, 1024, 1024, 1024};
    private int camX;
    private int camY;
    /**
     * Alias of player.screenPos, set in start(), so projecting into it also updates the depth the
     * draw queue sorts by.
     */
    private int[] playerScreenPos;
    /**
     * Scratch buffers reused by every projection, so their contents hold only until the next call.
     */
    private int[] tmpWorld = new int[4];
    private int[] tmpScreen = new int[3];
    /**
     * Objects drawn between the state-2 and state-1 actors; update seeds slot 0 with the player
     * and buildDrawQueue appends and sorts the rest, drawCount entries in all.
     */
    private GameObject[] drawQueue;
    private int drawCount;
    /**
     * Bits 1, 2, 4 and 8 are directions read by steerVehicle (+y, +x, -y, -x impulse) and 0x10 is
     * fire.
     */
    public int keyState;
    /**
     * Ring buffer of 10 camera samples {x<<10, y<<10, weight} read by smoothPosition; historyIndex
     * is the next slot, and -1 means the buffer is refilled from the next sample.
     */
    int[][] history;
    int historyIndex;
    /**
     * sample is the latest weighted camera target fed to smoothPosition, and smoothed receives the
     * average.
     */
    int[] smoothed;
    int[] sample;

    /**
     * Key sequences matched by handleKeyPress through the shared cheatProgress counter; all three
     * begin with star and end with pound.
     */
    static final int[] cheatCodeA =                 // Cheat Code 1
    {
        Canvas.KEY_STAR,
        Canvas.KEY_NUM9,
        Canvas.KEY_NUM8,
        Canvas.KEY_NUM7,
        Canvas.KEY_NUM3,
        Canvas.KEY_POUND
    };
    static final int[] cheatCodeB = 
    {
        Canvas.KEY_STAR,
        Canvas.KEY_NUM8,
        Canvas.KEY_NUM8,
        Canvas.KEY_NUM7,
        Canvas.KEY_NUM4,
        Canvas.KEY_NUM6,
        Canvas.KEY_NUM4,
        Canvas.KEY_POUND
    };
    static final int[] cheatCodeC = 
    {
        Canvas.KEY_STAR,
        Canvas.KEY_NUM2,
        Canvas.KEY_NUM5,
        Canvas.KEY_NUM2,
        Canvas.KEY_NUM7,
        Canvas.KEY_NUM5,
        Canvas.KEY_POUND
    };
    /**
     * Keys matched so far, shared by all three sequences, so a key only needs to match the entry
     * at this position in one of them.
     */
    int cheatProgress;
    /**
     * Selects the rotated mapping in setKeyState, where up, down, left and right set bits 8, 2, 4
     * and 1 instead of 1, 4, 8 and 2, and the diagonal keys do nothing.
     */
    boolean altKeyLayout;
    /**
     * The message banner text (uppercase), or null if none.
     */
    String bannerText;
    /**
     * Px offset of the scrolling bannerText. Positive till the banner fully
     * scrolls off to the left. -1 means there is no banner running.
     */
    int bannerX;
    /**
     * Value of elapsed when the running banner started; updateBanner derives the scroll from it.
     */
    long bannerStart;

    /**
     * Builds the World with this canvas as its owner and takes its level images; initializing
     * stays true until start() has run. All buffers are allocated once here, so start() and
     * update() only reset their contents.
     */
    public GameCanvas(GameState gameState)
    {
        this.gameState = gameState;
        world = new World(this);
        world.gameState = this.gameState;
        levelImages = world.levelImages;
        initializing = true;
        smoothed = new int[3];
        sample = new int[3];
        initHistory();
        drawQueue = new GameObject[40];
        slots = new int[5][];
        labelTexts = new String[5];
        for (int i = 0; i < 5; i++)
            slots[i] = new int[3];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Resets the per-race state from a World whose layers and level images are already loaded;
     * update() and render() read the player and tile fields cached here.
     */
    public final void start()
    {
        clearKeyState();
        clearLabels();
        bannerText = null;
        bannerX = -1;
        bannerStart = 0L;
        player = world.primaryLayer;
        opponent = world.secondaryLayer;
        backgroundTile = levelImages.backgroundTile;
        digits = levelImages.digits;
        tileWidth = backgroundTile.getWidth();
        tileHeight = backgroundTile.getHeight();
        // Starting value only; update() refills worldPos from player.getPosition each frame.
        worldPos[0] = 121856;
        worldPos[1] = 7168;
        worldPos[2] = 3072;
        worldPos[3] = 1024;
        // Fourth element 1024, so the projection's translation row applies unscaled to actor
        // positions.
        tmpWorld[3] = 1024;
        playerScreenPos = player.screenPos;
        camX = 0;
        camY = 0;
        cheatProgress = 0;
        elapsed = 0;
        // The countdown starts at 4 and indexes digits[countdown] while it runs; -1 means the race
        // is live and input and world updates are enabled.
        countdown = 4;
        // Starting below 10 makes the first update() step the countdown to 3 at once and place the
        // digit.
        countdownY = -1;
        opponentFinished = false;
        // Makes smoothPosition refill its history from the first camera sample, so the camera does
        // not glide in from the last race's position.
        resetHistoryIndex();
        initializing = false;
    }

    public final World getWorld() 
    {
        return world;
    }

    private void initHistory()
    {
        history = new int[10][];
        for (int j = 0; j < 10; j++)
            history[j] = new int[3];
        resetHistoryIndex();
    }

    private void resetHistoryIndex()
    {
        historyIndex = -1;
    }

    /**
     * Makes the next smoothPosition call refill its history and drops any held keys.
     */
    final void reset()
    {
        resetHistoryIndex();
        clearKeyState();
    }

    // Weighted moving average over the last 10 samples (x, y pre-multiplied by the weight in slotPos[2])
    public final void smoothPosition(int slotPos[], int[] into)
    {
        // On the first call after a reset all ten slots take the current sample, so the average
        // starts exactly there instead of being pulled toward stale data.
        if(historyIndex == -1)
        {
            for(int i = 0; i < 10; i++)
            {
                history[i][0] = slotPos[0] << 10;
                history[i][1] = slotPos[1] << 10;
                history[i][2] = slotPos[2];
            }

            historyIndex = 0;
        }
        // Overwrites the oldest slot; x and y are shifted up 10 bits so the weighted sums keep
        // fraction bits through the division.
        history[historyIndex][0] = slotPos[0] << 10;
        history[historyIndex][1] = slotPos[1] << 10;
        history[historyIndex][2] = slotPos[2];
        into[0] = 0;
        into[1] = 0;
        int j = 0;
        for(int k = 0; k < 10; k++)
        {
            into[0] += history[k][0];
            into[1] += history[k][1];
            j += history[k][2];
        }

        // All-zero weights, as from a sample still holding zeros, would divide by zero, so the
        // divisor is clamped to 1.
        if(j <= 0)
            j = 1;
        // Weighted sum over total weight gives the weighted mean; e.g. ten samples with weight 50
        // and x 100 sum to 10 * (5000 << 10) = 51,200,000, / 500 = 102,400, >> 10 = 100.
        into[0] /= j;
        into[1] /= j;
        into[0] >>= 10;
        into[1] >>= 10;
        // Moves to the slot written longest ago, which the next sample replaces.
        historyIndex = (historyIndex + 1) % 10;
    }

    /**
     * Targets the player centred on screen, then replaces camX and camY with the dt-weighted
     * average of the last 10 targets, which lags behind the player. A new target is sampled only
     * while player.rolling; otherwise the last sample repeats and the average settles on the last
     * rolling position.
     */
    final void updateCamera(int[] ps)
    {
        int cachedScreenHalfW = DeviceConfig.screenWidth >> 1,
                cachedScreenHalfH = DeviceConfig.screenHeight >> 1;
        camX = playerScreenPos[0] - cachedScreenHalfW;
        camY = playerScreenPos[1] - cachedScreenHalfH;
        if(player.rolling)
        {
            // The weight is this frame's dt, and x and y are pre-multiplied by it as
            // smoothPosition requires.
            sample[2] = frameDt;
            sample[0] = camX * sample[2];
            sample[1] = camY * sample[2];
        }
        smoothPosition(sample, smoothed);
        // These four steps reduce to camX and camY equal to the average: smoothed becomes the
        // offset from the target and is then subtracted.
        smoothed[0] = camX - smoothed[0];
        smoothed[1] = camY - smoothed[1];
        camX -= smoothed[0];
        camY -= smoothed[1];
    }

    /**
     * Paints back to front: parallax tiles, map image, actors in state 2, the depth-sorted draw
     * queue, actors in state 1, then labels, banner and the time and score digits. Culling and
     * placement use camX and camY from the last update().
     */
    public final void render(Graphics g)
    {
        int cachedScreenHalfW = DeviceConfig.screenWidth >> 1,
                cachedScreenHalfH = DeviceConfig.screenHeight >> 1;
        // Parsed as (camX - elapsed) >> 7: the background moves horizontally at 1/128 of the
        // camera's speed and also drifts with elapsed time; vertically it moves at 2/3 of the
        // camera's speed.
        int scrollX = -(camX - elapsed >> 7);
        int scrollY = -camY * 2 / 3;
        // Java's % keeps the sign of the dividend, so a positive remainder is shifted back one
        // tile to make the first tile start at or left of 0; e.g. scrollX 50 with 32 px tiles
        // gives 18, then -14.
        int localY = scrollY % tileHeight;
        int localX = scrollX % tileWidth;
        if(localX > 0)
            localX -= tileWidth;
        if(localY > 0)
            localY -= tileHeight;

        for(int ty = localY; ty < DeviceConfig.screenHeight; ty += tileHeight)
        {
            for(int tx = localX; tx < DeviceConfig.screenWidth; tx += tileWidth)
                g.drawImage(backgroundTile, tx, ty, Graphics.TOP | Graphics.LEFT);

        }

        g.drawImage(levelImages.mapImage, levelImages.originX - camX, levelImages.originY - camY, Graphics.TOP | Graphics.LEFT);
        // State-2 actors go beneath the marbles; any actor whose projected point lies more than
        // half a screen outside the view is skipped.
        for(int i = 0; i < world.actorCount; i++)
        {
            if(world.actors[i] == null || world.actors[i].state != 2)
                continue;
            world.actors[i].getPosition(tmpWorld);
            projectToScreen(tmpWorld, tmpScreen);
            int sx = tmpScreen[0] - camX;
            int sy = tmpScreen[1] - camY;
            if(-cachedScreenHalfW < sx && sx < DeviceConfig.screenWidth + cachedScreenHalfW && -cachedScreenHalfH < sy && sy < DeviceConfig.screenHeight + cachedScreenHalfH)
                world.actors[i].render(g, sx, sy);
        }

        for(int q = 0; q < drawCount; q++)
        {
            // The player's marble is drawn only while player.state is 3; in any other state this
            // pass skips it.
            if(drawQueue[q] == player)
            {
                if(player.state == 3)
                    player.drawMarble(g, camX, camY);
                continue;
            }
            if(drawQueue[q] == opponent)
                opponent.drawMarble(g, camX, camY);
            else
            {
                int sx = drawQueue[q].screenPos[0] - camX;
                int sy = drawQueue[q].screenPos[1] - camY;
                // Queued objects get 30 px more slack on the right and bottom than on the other
                // sides.
                if(-cachedScreenHalfW < sx && sx < DeviceConfig.screenWidth + cachedScreenHalfW + 30 && -cachedScreenHalfH < sy && sy < DeviceConfig.screenHeight + cachedScreenHalfH + 30)
                    drawQueue[q].render(g, sx, sy);
            }
        }

        // State-1 actors are painted last among world objects, over the marbles.
        for(int a = 0; a < world.actorCount; a++)
        {
            if(world.actors[a] == null || world.actors[a].state != 1)
                continue;
            world.actors[a].getPosition(tmpWorld);
            projectToScreen(tmpWorld, tmpScreen);
            int sx = tmpScreen[0] - camX;
            int sy = tmpScreen[1] - camY;
            if(-cachedScreenHalfW < sx && sx < DeviceConfig.screenWidth + cachedScreenHalfW + 30 && -cachedScreenHalfH < sy && sy < DeviceConfig.screenHeight + cachedScreenHalfH + 30)
                world.actors[a].render(g, sx, sy);
        }

        int seconds;
        // timeLeft is divided by 1000 for whole seconds, with negatives clamped to 0; e.g. 75,400
        // gives 75, shown as 1 and 15.
        if((seconds = player.timeLeft / 1000) < 0)
            seconds = 0;
        int minutes = seconds / 60;
        int secondsPart = seconds % 60;
        // The minutes are right-aligned to timeX by subtracting their measured width, digits[10]
        // sits at timeX, and the seconds follow, padded to two digits.
        int minutesWidth = measureNumber(minutes, 1);
        int timeX = DeviceConfig.screenWidth - 30;
        int statusIcon = 0;
        drawLabels(g, elapsed, camX, camY);
        drawBanner(g);
        drawNumber(g, timeX - minutesWidth, 2, minutes, 1);
        g.drawImage(digits[10], timeX, 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, timeX + digits[10].getWidth(), 2, secondsPart, 2);
        // Score is drawn at the top left with at least five digits, zero-padded.
        drawNumber(g, 3, 2, player.score, 5);
        // While counting down, digits[countdown] is drawn centred 4 px right of the middle with
        // its bottom at countdownY.
        if(countdown != -1)
            g.drawImage(digits[countdown], 4 + (DeviceConfig.screenWidth >> 1), countdownY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Multiplies the 4-element fixed-point vector by the 4x3 levelImages.projection, shifting each
     * product down 10 bits; with the fourth element at 1024 the fourth row adds unchanged.
     * screenPos[2] is kept as the depth key for the draw queue. x and y are shifted down another
     * 10 bits, then x is offset by half of levelImages.imageIndex and y is mirrored about half of
     * levelImages.frameCount, so a larger projected y moves up the screen.
     */
    public final void projectToScreen(int worldPos[], int screenPos[])
    {
        for(int i = 0; i < 3; i++)
        {
            screenPos[i] = 0;
            for(int j = 0; j < 4; j++)
                screenPos[i] += (worldPos[j] * levelImages.projection[j][i]) >> 10;

        }

        screenPos[0] >>= 10;
        screenPos[1] >>= 10;
        screenPos[0] += levelImages.imageIndex >> 1;
        screenPos[1] = (levelImages.frameCount >> 1) - screenPos[1];
    }

    /**
     * Updates keyState first, so sequence keys also steer, then advances cheatProgress if the key
     * matches the entry at that position in the first sequence (A, then B, then C) that expects
     * it. Completing a sequence applies its effect and restarts. A key that matches none resets
     * progress to 0 without being counted, so a star pressed mid-sequence does not start a new
     * one.
     */
    protected final void handleKeyPress(int keyCode)
    {
        setKeyState(keyCode, true);
        if(cheatProgress < cheatCodeA.length && keyCode == cheatCodeA[cheatProgress])
        {
            cheatProgress++;
            if(cheatProgress == cheatCodeA.length)
            {
                // Sequence A adds 10000 points to the player.
                player.addPoints(10000);
                cheatProgress = 0;
                return;
            }
        } else
        if(cheatProgress < cheatCodeB.length && keyCode == cheatCodeB[cheatProgress])
        {
            cheatProgress++;
            if(cheatProgress == cheatCodeB.length)
            {
                // Sequence B clears World.active and shows banner string 131, which is dropped if
                // another banner is still scrolling.
                World.active = false;
                showBanner(GameState.strings[131], elapsed);
                cheatProgress = 0;
                return;
            }
        } else
        if(cheatProgress < cheatCodeC.length && keyCode == cheatCodeC[cheatProgress])
        {
            cheatProgress++;
            if(cheatProgress == cheatCodeC.length)
            {
                // Sequence C sets both level counters in Main.info to their totals.
                Main.info.goldLevel = Main.goldLevelCount;
                Main.info.platinumLevel = Main.platinumLevelCount;
                showBanner(GameState.strings[132], elapsed);
                cheatProgress = 0;
                return;
            }
        }
        else cheatProgress = 0;
    }

    protected final void handleKeyRelease(int i)
    {
        setKeyState(i, false);
    }

    // Maps a key code to the direction/fire bits of keyState; opposite directions clear each other.
    private void setKeyState(int keyCode, boolean flag)
    {
        int i = 0;
        // In this layout each direction key sets the bit that steerVehicle maps to the next axis
        // round, so up gives a -x impulse and right gives a +y impulse.
        if(altKeyLayout)
        {
            if(keyCode == DeviceConfig.keyUp || keyCode == Canvas.KEY_NUM2)
            {
                if(flag)
                    keyState |= 8;
                else
                    keyState &= -9;
                // Pressing or releasing a direction also clears its opposite, so key handling
                // never leaves both bits of one axis set.
                keyState &= -3;
                return;
            }
            if(keyCode == DeviceConfig.keyDown || keyCode == Canvas.KEY_NUM8)
            {
                if(flag)
                    keyState |= 2;
                else
                    keyState &= -3;
                keyState &= -9;
                return;
            }
            if(keyCode == DeviceConfig.keyLeft || keyCode == Canvas.KEY_NUM4)
            {
                if(flag)
                    keyState |= 4;
                else
                    keyState &= -5;
                keyState &= -2;
                return;
            }
            if(keyCode == DeviceConfig.keyRight || keyCode == Canvas.KEY_NUM6)
            {
                if(flag)
                    keyState |= 1;
                else
                    keyState &= -2;
                keyState &= -5;
                return;
            }
            if(keyCode == DeviceConfig.keyFire || keyCode == Canvas.KEY_NUM5)
            {
                if(flag)
                    keyState |= 0x10;
                else
                    keyState &= -17;
                return;
            }
        } else
        {
            if(keyCode == DeviceConfig.keyUp || keyCode == Canvas.KEY_NUM2)
            {
                if(flag)
                    keyState |= 1;
                else
                    keyState &= -2;
                keyState &= -5;
                return;
            }
            if(keyCode == DeviceConfig.keyDown || keyCode == Canvas.KEY_NUM8)
            {
                if(flag)
                    keyState |= 4;
                else
                    keyState &= -5;
                keyState &= -2;
                return;
            }
            if(keyCode == DeviceConfig.keyLeft || keyCode == Canvas.KEY_NUM4)
            {
                if(flag)
                    keyState |= 8;
                else
                    keyState &= -9;
                keyState &= -3;
                return;
            }
            if(keyCode == DeviceConfig.keyRight || keyCode == Canvas.KEY_NUM6)
            {
                if(flag)
                    keyState |= 2;
                else
                    keyState &= -3;
                keyState &= -9;
                return;
            }
            if(keyCode == DeviceConfig.keyFire || keyCode == Canvas.KEY_NUM5)
            {
                if(flag)
                    keyState |= 0x10;
                else
                    keyState &= -17;
                return;
            }
            // Diagonal keys exist only in this layout and set two direction bits at once; e.g. 1
            // sets 1|8 (+y and -x) and clears 4 and 2, and releasing it clears both of its bits.
            if(keyCode == Canvas.KEY_NUM1)
            {
                if(flag)
                {
                    keyState |= 1;
                    keyState |= 8;
                } else
                {
                    keyState &= -2;
                    keyState &= -9;
                }
                keyState &= -5;
                keyState &= -3;
                
                return;
            }
            if(keyCode == Canvas.KEY_NUM3)
            {
                if(flag)
                {
                    keyState |= 1;
                    keyState |= 2;
                } else
                {
                    keyState &= -2;
                    keyState &= -3;
                }
                keyState &= -5;
                keyState &= -9;
                return;
            }
            if(keyCode == Canvas.KEY_NUM7)
            {
                if(flag)
                {
                    keyState |= 4;
                    keyState |= 8;
                } else
                {
                    keyState &= -5;
                    keyState &= -9;
                }
                keyState &= -2;
                keyState &= -3;
                return;
            }
            if(keyCode == Canvas.KEY_NUM9)
            {
                if(flag)
                {
                    keyState |= 4;
                    keyState |= 2;
                } else
                {
                    keyState &= -5;
                    keyState &= -3;
                }
                keyState &= -2;
                keyState &= -9;
            }
        }
    }

    /**
    * Advances the game by one frame.
    * @param dt Simulation dt.
    * @param keys Key flags of the player.
    * @param opponentKeys Key flags of the opponent.
    */
    public final void update(int dt, int keys, int opponentKeys)
    {
        frameDt = dt;
        elapsed += dt;
        // Steering and world simulation run only once the countdown reaches -1; a layer that is
        // finished or has negative time left gets no impulse.
        if(countdown == -1)
        {
            if(player.timeLeft >= 0 && !player.finished)
                steerVehicle(player, keys, dt);
            if(opponent != null && opponent.timeLeft >= 0 && !opponent.finished)
                steerVehicle(opponent, opponentKeys, dt);
            world.update(frameDt, elapsed);
        }
        // The player's point is lowered by 491 before projection, then shifted left by half its
        // frame span and up 10 px; through the playerScreenPos alias the result lands in
        // player.screenPos.
        player.getPosition(worldPos);
        worldPos[2] -= 491;
        projectToScreen(worldPos, playerScreenPos);
        playerScreenPos[0] -= player.getFrameSpan() >> 1;
        playerScreenPos[1] -= 10;
        // Slot 0 always holds the player, and buildDrawQueue counts from 1 and then re-sorts, so
        // the player is always in the queue.
        drawQueue[0] = player;
        // The camera must move before buildDrawQueue, which culls against camX and camY.
        updateCamera(playerScreenPos);
        buildDrawQueue();
        expireLabels(elapsed);
        updateBanner(elapsed);
        if(countdown != -1)
        {
            // With a 320 px screen in single player the digit restarts at 160 and needs 8 updates
            // (160 down to 0) before the next one.
            countdownY -= 20;
            if(countdownY < 10)
            {
                // Digits 3 to 1 play one sound, 0 plays another and shows the level banner, and
                // the next step to -1 ends the countdown; that frame still returns early, so
                // racing starts on the following update.
                countdown--;
                if(countdown > 0)
                    Main.playSound(Main.omeLoop);
                else if(countdown == 0)
                {
                    Main.playSound(Main.beepLoop);
                    String banner = "";
                    // Strings 133 to 138 pick the banner prefix by category and isCampaign,
                    // followed by the 1-based level number; any other category leaves the banner
                    // empty.
                    if(gameState.category == 0)
                        banner = (gameState.isCampaign ? GameState.strings[133] : GameState.strings[136]) + " " + (gameState.levelIndex + 1);
                    else if(gameState.category == 1)
                        banner = (gameState.isCampaign ? GameState.strings[134] : GameState.strings[137]) + " " + (gameState.levelIndex + 1);
                    else if(gameState.category == 2)
                        banner = (gameState.isCampaign ? GameState.strings[135] : GameState.strings[138]) + " " + (gameState.levelIndex + 1);
                    showBanner(banner.toUpperCase(), elapsed);
                }
                // With a non-zero multiplayerStatus the digit restarts at y 88 instead of
                // mid-screen.
                if(gameState.multiplayerStatus == 0)
                    countdownY = DeviceConfig.screenHeight >> 1;
                else
                    countdownY = 88;
            }
            return;
        }
        if(opponent == null) // Singleplayer
        {
            // The finished check comes first, so finishing with time at or below zero still ends
            // with code 1 rather than 5.
            if((player.finished && player.stopped) || (player.finished && player.timeLeft <= 0))
            {
                gameState.finishLevel(1, player.timeLeft, player.score);
                return;
            }
            if(player.timeLeft <= 0)
            {
                if (!Main.isPlaying(Main.marblesWhirring))
                    Main.playSound(Main.marblesWhirring);
                gameState.finishLevel(5, player.timeLeft, player.score);
                return;
            }
        }
        else // Multiplayer
        {
            // Here opponentFinished only guards the one-time sound when the player runs out of
            // time unfinished.
            if (!player.finished && player.timeLeft <= 0 && !opponentFinished)
            {
                if (!Main.isPlaying(Main.marblesWhirring))
                    Main.playSound(Main.marblesWhirring);
                opponentFinished = true;
            }
            // Results are reported once each side has either finished and stopped or run out of
            // time; the call repeats on every update while this holds.
            if(((player.finished && player.stopped) || player.timeLeft <= 0) && ((opponent.finished && opponent.stopped) || opponent.timeLeft <= 0))
            {
                new StringBuffer().append("Finish MultiPlayer in loop: ").append(gameState.multiplayerFrames).toString();
                gameState.recordMultiplayerResult(player.finishTime, opponent.finishTime, player.timeLeft, opponent.timeLeft, player.score, opponent.score);
            }
        }
    }

    // Collects the visible depth-sorted objects (player, opponent, state-3 actors) ordered by screen depth
    private void buildDrawQueue()
    {
        // Starts at 1 because update() has already put the player in slot 0.
        drawCount = 1;
        if(opponent != null)
        {
            opponent.getPosition(tmpWorld);
            // The opponent is projected exactly as the player is in update(), so their depths
            // compare.
            tmpWorld[2] -= 491;
            projectToScreen(tmpWorld, opponent.screenPos);
            opponent.screenPos[0] -= opponent.getFrameSpan() >> 1;
            opponent.screenPos[1] -= 10;

            int localX = opponent.screenPos[0] - camX;
            int localY = opponent.screenPos[1] - camY;
            // The opponent and state-3 actors are queued only within 30 px of the view; the queue
            // holds 40 entries.
            if(-30 <= localX && localX < DeviceConfig.screenWidth + 30 && -30 <= localY && localY < DeviceConfig.screenHeight + 30)
            {
                drawQueue[drawCount] = opponent;
                drawCount++;
            }
        }
        for(int i = 0; i < world.actorCount; i++)
        {
            if(world.actors[i] == null || world.actors[i].state != 3)
                continue;
            world.actors[i].getPosition(tmpWorld);
            projectToScreen(tmpWorld, world.actors[i].screenPos);
            int localX = world.actors[i].screenPos[0] - camX;
            int localY = world.actors[i].screenPos[1] - camY;
            if(-30 <= localX && localX < DeviceConfig.screenWidth + 30 && -30 <= localY && localY < DeviceConfig.screenHeight + 30)
            {
                drawQueue[drawCount] = world.actors[i];
                drawCount++;
            }
        }

        new StringBuffer().append("Elemente im ZBuffer:").append(drawCount).toString();
        // Bubble sort ascending by screenPos[2], so lower depth values are drawn first and end up
        // underneath; it stops after the first pass without a swap.
        for(int m = 0; m < drawCount; m++)
        {
            boolean finished = true;
            for(int n = 0; n < drawCount - 1; n++)
                if(drawQueue[n].screenPos[2] > drawQueue[n + 1].screenPos[2])
                {
                    GameObject gameobject = drawQueue[n];
                    drawQueue[n] = drawQueue[n + 1];
                    drawQueue[n + 1] = gameobject;
                    finished = false;
                }

            if(finished)
                return;
        }
    }

    /**
     * Turns direction bits into one impulse per call: 8000 along an axis, or 5656 on both axes for
     * a diagonal, which is 8000/√2, so the magnitude stays about 8000 (5656² × 2 ≈ 64,000,000). If
     * both bits of an axis are set, bit 2 wins over 8 and bit 1 over 4; with no direction bits no
     * impulse is applied.
     */
    protected final void steerVehicle(Layer layer, int keyFlags, int dt)
    {
        if((keyFlags & 0x2) != 0)
        {
            if((keyFlags & 0x1) != 0)
            {
                layer.setImpulse(5656, 5656, dt);
                return;
            }
            if((keyFlags & 0x4) != 0)
            {
                layer.setImpulse(5656, -5656, dt);
                return;
            } else
            {
                layer.setImpulse(8000, 0, dt);
                return;
            }
        }
        if((keyFlags & 0x8) != 0)
        {
            if((keyFlags & 0x1) != 0)
            {
                layer.setImpulse(-5656, 5656, dt);
                return;
            }
            if((keyFlags& 0x4) != 0)
            {
                layer.setImpulse(-5656, -5656, dt);
                return;
            } else
            {
                layer.setImpulse(-8000, 0, dt);
                return;
            }
        }
        if((keyFlags & 0x1) != 0)
        {
            layer.setImpulse(0, 8000, dt);
            return;
        }
        if((keyFlags & 0x4) != 0)
            layer.setImpulse(0, -8000, dt);
    }

    final void clearKeyState()
    {
        keyState = 0;
    }

    /**
     * A start time of -1 frees a slot; the texts stay in labelTexts but are no longer drawn.
     */
    final void clearLabels()
    {
        for(int i = 0; i < 5; i++)
            slots[i][0] = -1;

    }

    final void resetInputs()
    {
        clearKeyState();
    }

    final void resetFlags()
    {
        clearKeyState();
    }

    /**
    * @param x Input integer.
    * @param y Power exponent y.
    * @return x**y computed with integers.
    * @see #drawNumber
    * @see #measureNumber
    */
    private int power(int x, int y)
    {
        // A y of 0 or less skips the loop and returns 1.
        int ret_val = 1;
        for(int z = y; z > 0; z--)
            ret_val *= x;
        return ret_val;
    }

    /**
     * Anchors the label at the player's projected map position rather than its screen position, so
     * it stays with the map as the camera moves; drawLabels subtracts the camera.
     */
    public final void showLabel(String text)
    {
        addLabel(text, playerScreenPos[0], playerScreenPos[1], elapsed);
    }

    /**
     * Uses the first free slot; when all five are busy, the one with the earliest start time is
     * replaced. If every slot started at 100,000,000 or later, free stays -1 and the label is
     * dropped.
     */
    private void addLabel(String text, int x, int y, int now)
    {
        int free = -1;
        for(int i = 0; i < 5; i++) {
            if(slots[i][0] == -1) { free = i; break; }
        }
            if(free == -1)
            {
                int oldestAge = 100000000;
                for(int i = 0; i < 5; i++)
                {
                    if (slots[i][0] < oldestAge)
                    {
                        oldestAge = slots[i][0];
                        free = i;
                    }
                }
            }
            if (free >= 0)
            {
                slots[free][0] = now;
                slots[free][1] = x;
                slots[free][2] = y;
                labelTexts[free] = text;
            }
    }
    
    /**
     * Frees a slot once more than 2000 units of elapsed time have passed since it was added.
     */
    private void expireLabels(int now)
    {
        for(int i = 0; i < 5; i++)
        {
            if(slots[i][0] == -1) continue;
            int age = now - slots[i][0];
            if(age > 2000)
                slots[i][0] = -1;
        }
    }

    /**
     * Each label rises 60 px per 1000 units of age (90 px at age 1500) and is drawn in black 1 px
     * down and right, then in white on top, as a drop shadow.
     */
    private void drawLabels(Graphics g, int now, int camX, int camY)
    {
        g.setFont(font);
        for(int i = 0; i < 5; i++)
        {
            if(slots[i][0] == -1) continue;
            int age = now - slots[i][0];
            int y = slots[i][2] - (age * 60 / 1000);
            int x = slots[i][1] - camX;
            y -= camY;
            int shadowCol = 0x000000;
            int textCol  = 0xFFFFFF;
            g.setColor(shadowCol);
            g.drawString(labelTexts[i], x + 1, y + 1, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(textCol);
            g.drawString(labelTexts[i], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Starts a new scrolling banner.
     * 
     * @param msg The string to be scrolled in the banner.
     * @param now Start time of the banner.
     */
    final void showBanner(String msg, long now)
    {
        // A banner that is still scrolling keeps the screen: a new message is ignored, not queued.
        if (bannerText == null || bannerX < 0) {
            bannerText = msg.toUpperCase();
            // Drawn right-anchored, the banner starts off the right edge; bannerX is its right
            // edge.
            bannerX = DeviceConfig.screenWidth + font.stringWidth(bannerText) + 2;
            bannerStart = now;
        }
    }

    /**
     * Updates the banner scroll position.
     * 
     * @param now Current game time.
     */
    final void updateBanner(long now) {
        if (bannerText != null) {
            // Position is recomputed from bannerStart instead of stepped, moving 100 px per 1000
            // units; e.g. a 240 px screen and 100 px text give 342, which reaches 0 after 3420
            // units and clears once it goes below 0.
            int progress = (int)(((now - bannerStart) * 100L) / 1000L);                    // Linear Scroll
            int totalWidth = DeviceConfig.screenWidth + font.stringWidth(bannerText) + 2;
            bannerX = totalWidth - progress;
            if (bannerX < 0) bannerText = null;
        }
    }

    /**
     * Draws the active banner.
     *
     * @param g Graphics handle.
     */
    private void drawBanner(Graphics g) {
        // Bottom sits at mid-screen; shadow first, then white text, as for labels.
        if (bannerText == null || bannerX < 0) return;
        g.setFont(font);
        int shadowCol = 0x000000;
        int textCol  = 0xFFFFFF;
        g.setColor(shadowCol);
        g.drawString(bannerText, bannerX + 1, (DeviceConfig.screenHeight >> 1) + 1, Graphics.RIGHT | Graphics.BOTTOM);
        g.setColor(textCol);
        g.drawString(bannerText, bannerX, (DeviceConfig.screenHeight >> 1), Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
    * @param g Graphics handle.
    * @param x x coordinate of the number frame images.
    * @param y y coordinate of the number frame images.
    * @param n Number to draw.
    * @param positions Minimum number of digits.
    * @return Width of the drawn number in pixels.
    * @see #power
    */
    private int drawNumber(Graphics g, int x, int y, int n, int positions)
    {
        // Widens c from positions - 1 until 10^(c+1) exceeds n, so large values get extra digits
        // and leading zeros pad small ones; e.g. n 7 with positions 2 draws 0 then 7, and 123456
        // with positions 5 draws all six digits. A quotient outside 0 to 9 is skipped without
        // advancing x.
        int x0 = x;
        int c = positions - 1;
        if(c < 0)
            c = 0;
        for(; power(10, c + 1) <= n && c < 10; c++)
            ;
        for(int i = power(10, c); i >= 1; i /= 10)
        {
            int digit;
            if((digit = n / i) >= 0 && digit < 10)
            {
                g.drawImage(digits[digit], x, y, Graphics.TOP | Graphics.LEFT);
                x += digits[digit].getWidth();
            }
            n %= i;
        }
        return x - x0;
    }

    /**
    * @param n Number to measure.
    * @param positions Minimum number of digits.
    * @return Number of screen pixels.
    * @see #power
    * @see #drawNumber
    */
    private int measureNumber(int n, int positions)
    {
        // Walks the digits exactly as drawNumber does but sums their widths, so render can
        // right-align the minutes before drawing; e.g. 12 gives the width of digits[1] plus
        // digits[2].
        int pixels = 0;
        int c = positions - 1;
        if(c < 0)
            c = 0;
        for(; power(10, c + 1) <= n && c < 10; c++)
            ;
        for(int i = power(10, c); i >= 1; i /= 10)
        {
            int digit;
            if((digit = n / i) >= 0 && digit < 10)
                pixels += digits[digit].getWidth();
            n %= i;
        }
        return pixels;
    }

    /**
    * @see World#reset
    */
    public final void resetWorld()
    {
        world.reset();
    }
}
