/*
 * Builds a level from a resource file, one step per call, into shared static state: a pooled tile
 * array, the TileMap cell index, actors added to the World, world properties and the level header.
 * loadLevel is driven by a step counter. Step 0 resets the world and opens the stream; step 1
 * reads the tile grid and sets the width and height that the coordinate readers depend on; step 3
 * reads objects and then properties; step 4 reads the header table, bounds and image records.
 * Every reader consumes the same stream, so the steps must run in that order and each record must
 * be read to its last byte. ensureTiles must have allocated the tile pool before step 1.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

//##################################################################################################
// Public Klasse LevelLoader. Liest Leveldateien schrittweise aus den Ressourcen und baut daraus
// Tiles, Objekte und Eigenschaften der Welt auf.
//##################################################################################################

public final class LevelLoader {

    // Input stream for level data.
    private static InputStream levelStream;

    // Current level number, player side, dimensions and block count.
    private static int levelNumber;
    /**
     * 0 means one marble; any other value creates a second layer in readObjects. The value 2 also
     * swaps which start points and control modes the two layers get.
     */
    private static int  playerSide;
    /**
     * Set in readTiles. readCoordX compares it with 256 to decide whether x values take one byte
     * or two, so every later record depends on it.
     */
    private static int  levelWidth;
    private static int  levelHeight;
    /**
     * Count of height blocks in the tile section. Each block expands into one or more tiles.
     */
    private static int  blockCount;

    // Number of tiles created so far, also the index of the next free tile.
    public static short tileCount;

    // The array containing all tiles that are read from file.
    public static ShortQuad [] tiles;

    // Level header data and sprite bank of the world, and the name of the level file.
    private static LevelImages levelHeader;
    /**
     * Frame slots are indexed by object type number, for example slot 12 for hammers. A slot is
     * filled on the first object of that type and reused after that.
     */
    private static SpriteSheet spriteBank;
    /**
     * Three records of this one resource are used: record 0 as the stream, record 1 as the shadow
     * map bytes and record 2 as the map image.
     */
    private static String         levelFileName;

    // Puffer zum lesen von Zahlen aus dem Stream.
    private static byte [] intBuffer;
    /**
     * Shared by readShort and readShortAsInt, so each read overwrites the bytes of the one before
     * it.
     */
    private static byte [] shortBuffer;
    /**
     * Shared by readByte and readUnsignedByte.
     */
    private static byte [] byteBuffer;

    //==============================================================================================
    // Statischer Initialisierer. Wird nur einmal vom Laden der Klasse ausgeloest.
    //==============================================================================================

    static {
        // Allocated once and shared by all the readers below, so only one level can be read at a
        // time.
        intBuffer   = new byte [4];
        shortBuffer = new byte [2];
        byteBuffer  = new byte [1];
    }

    //==============================================================================================
    // Leser fuer Wortwerte mit vorzeichen, ohne vorzeichen, fuer bytes und uebergroesse Zahlen.
    //==============================================================================================

    private static int readShortAsInt () {
        try {
            levelStream.read(shortBuffer);
        }
        catch (IOException IOError) {
            // The exception is only formatted into a string that is dropped. After a failed read,
            // the method decodes whatever bytes the buffer still holds from the read before.
            new StringBuffer().append("LevelLoader isReadShortToInt() IOError: ").append(IOError).toString();
        }
        // Big-endian. The high byte is sign-extended before the shift and only the low byte is
        // masked. Bytes 0x01 0x02 give 258, and bytes 0xFF 0xFE give -2, the same value readShort
        // returns, widened to int.
        return (shortBuffer[0] << 8 | (shortBuffer[1] & 0xFF));
    }

    /**
     * Reads four bytes big-endian. The lower three bytes are masked, so only the first byte
     * carries the sign. Bytes 00 00 01 00 give 256, and FF FF FF FF give -1.
     */
    private static int readInt () {
        try {
            levelStream.read(intBuffer);
        }
        catch (IOException IOError) {
            new StringBuffer().append("LevelLoader isReadInt() IOError: ").append(IOError).toString();
        }
        return (intBuffer[0] << 24 | (intBuffer[1] << 16 & 0xFF0000) | (intBuffer[2] << 8 & 0xFF00) | (intBuffer[3] & 0xFF));
    }

    /**
     * Decodes the same way as readShortAsInt. The cast does not change the value, because the
     * result is already within short range. Bytes 0x80 0x00 give -32768.
     */
    private static short readShort () {
        try {
            levelStream.read(shortBuffer);
        }
        catch (IOException IOError) {
            new StringBuffer().append("LevelLoader isReadShort() IOError: ").append(IOError).toString();
        }
        return (short)(shortBuffer[0] << 8 | (shortBuffer[1] & 0xFF));
    }

    /**
     * Signed result from -128 to 127. Callers that store it into the int pointBuffer keep the
     * sign, so a stored byte 0xF0 becomes -16.
     */
    private static byte readByte () {
        try {
            levelStream.read(byteBuffer);
        }
        catch (IOException IOError) {
            // As with the other readers, a failed read returns the byte left over from the
            // previous call.
            new StringBuffer().append("LevelLoader isReadShort() IOError: ").append(IOError).toString();
        }
        return byteBuffer[0];
    }

    /**
     * Returns 0 to 255. Used for counts, so a count byte 0xC8 means 200 entries rather than -56.
     */
    private static int readUnsignedByte() {
        try {
            levelStream.read(byteBuffer);
        }
        catch (IOException IOError) {
            new StringBuffer().append("LevelLoader isReadShort() IOError: ").append(IOError).toString();
        }
        return (byteBuffer[0] & 0xFF);
    }

    //==============================================================================================
    // Helfer zum lesen von x- oder y-Koordinaten. Ab einer Leveldimension von 256 mit 2 Bytes.
    //==============================================================================================

    private static short readCoordX () {
        // Narrow levels store x as a single unsigned byte from 0 to 255. Wider levels use a signed
        // two-byte value. readTiles sets levelWidth before its first coordinate read.
        if (levelWidth < 256) {
            return (short)((readByte()) & 0xFF);
        }
        return readShort();
    }

    private static short readCoordY () {
        // Same rule for y, decided by levelHeight. A level of width 300 and height 100 therefore
        // uses two bytes for x and one for y.
        if (levelHeight < 256) {
            return (short)((readByte()) & 0xFF);
        }
        return readShort();
    }

    // Wortwerte werden immer mit 2 Bytes gelesen. Also Alias fuer readShort.
    private static short readWord () {
        // Corner heights in the tile section always take two bytes, whatever the level size.
        return readShort();
    }

    //==============================================================================================
    // Ueberspringen von Kopfwerten.
    //==============================================================================================

    // Ueberspringt drei Wortwerte.
    private static void skipHeaderShorts(World world) {
        // Consumes six bytes, three signed shorts, whose values are discarded. It runs before
        // readBounds in step 4.
        readShort(); readShort(); readShort();
    }

    //==============================================================================================
    // Legt das Tile-Array einmalig an.
    //==============================================================================================

    public static final void ensureTiles() {

        // If tile array isn't allocated yet, create it with 700 entries.
        if (LevelLoader.tiles == null) {
            // The pool that readTiles fills by index through tileCount. A level must expand to at
            // most 700 tiles in total.
            LevelLoader.tiles = new ShortQuad[700];
            // Every slot gets an object up front, so setCell always receives an existing
            // ShortQuad. The pool is built only while tiles is null, so later levels reuse and
            // overwrite it starting from slot 0.
            for (int i=0; i < LevelLoader.tiles.length; i++) {
                LevelLoader.tiles[i] = new ShortQuad();
            }
        }
    }

    //==============================================================================================
    // Laedt Leveldaten schrittweise. Welcher Teil gelesen wird, bestimmt step; Schritt 0
    // oeffnet den Stream der Leveldatei.
    //==============================================================================================

    public static final boolean loadLevel(int levelIndex, World world, GameState state, int step, int playerSide) {

        // Only steps 0, 1, 3 and 4 do work. Any other step value reads nothing and still returns
        // true. The caller advances step between calls.
        switch (step) {

            case 0:
                // Create a new level. Reset data.
                world.reset();

                // These statics carry context into later steps. readObjects and readBounds read
                // them instead of taking them as parameters.
                LevelLoader.levelNumber   = levelIndex;
                LevelLoader.levelHeader   = world.levelImages;
                LevelLoader.spriteBank    = world.sprites;
                LevelLoader.playerSide = playerSide;
                // Both flags are set before the file is opened, so they change even when the open
                // fails below.
                world.gameView.opponentFinished = false;
                world.gameView.initializing = true;

                // Level index 3 gives the resource name "level_3.pcf".
                LevelLoader.levelFileName =
                    "level_" + LevelLoader.levelNumber + ".pcf";

                // Record 0 is the stream for every later step. Records 1 and 2 are read whole, in
                // readBounds.
                levelStream = ResourceReader.findRecord(levelFileName, 0);
                // The only path that returns false. In that case the stream is null and no later
                // step can read.
                if (levelStream == null) {
                    return false;
                }
                break;

            case 1:
                // Read tile data.
                LevelLoader.readTiles (state);
                // The log strings here and throughout are built and dropped without being printed.
                // They have no effect on state or on the stream.
                new StringBuffer().append("LevelLoader loadLevel() Ben\u00ef\u00bf\u00bdtigte Tiles: ").append(LevelLoader.tileCount).toString();
                new StringBuffer().append("LevelLoader loadLevel() Leveldimension: ").append(LevelLoader.levelWidth)
                                            .append(" x ").append(LevelLoader.levelHeight).toString();
                break;

            case 3:
                // Read objects and properties.
                LevelLoader.readObjects    (world, state);
                // Properties follow the object list directly in the stream, so readObjects must
                // have consumed every object byte first.
                LevelLoader.readProperties (world);
                break;

            case 4:
                // Skip header values and read static map structure.
                LevelLoader.skipHeaderShorts (world);
                LevelLoader.readBounds    (levelIndex, world);
                break;
        }
        return true;
    }

    //==============================================================================================
    // Liest alle Werte der einzelnen Objekte. Die Objekttypen sind wie folgt aufgelistet:
    //
    // Marble Start          Typ 1
    // Black Marble          Typ 2
    // Blobs                 Typ 4
    // Birds of Prey         Typ 5
    // Crawlers              Typ 6
    // Rods                  Typ 7
    // Catapults             Typ 8
    // Bridges               Typ 9
    // Waves                 Typ 10
    // Hammers               Typ 12
    // Cages                 Typ 13
    // Bomb                  Typ 15
    // Ground trap           Typ 16
    // Flags                 Typ 17
    // Tubes                 Typ 18 und 48
    // Hoover                Typ 19
    // Jumpfield             Typ 49
    // Goal                  Typ 50
    // Typ 51 wird uebersprungen.
    //==============================================================================================

    public static final boolean readObjects(World world, GameState state) {

        // Scratch rows shared by all object records. Each record overwrites only the cells it
        // reads, so other cells keep values from earlier objects in the loop. Column 4 is used
        // only by catapults.
        int [][] pointBuffer = new int [4][5];
        // Holds the two range entries of a tube, each a coordinate followed by two shorts.
        int [][] rangeBuffer = new int [2][4];

        // Anzahl der Objekte.
        int obs = readUnsignedByte();
        new StringBuffer().append("Erstelle Objekte, Anzahl: ").append(obs).toString();

        // Anzahl der kommenden Objektpositionwerte
        int pos;

        // Each object is a type byte followed by a type-specific payload. An unknown type reads no
        // payload, so its bytes would then be read as the next type byte.
        for (int loop = 0; loop < obs; loop++) {

            // Switch on object type.
            byte obType = readByte();
            switch (obType) {

                // Marble Starts.
                case 1:
                    // Read start position 1.
                    pointBuffer [0][0] = readCoordX();
                    // All four start points are read in every mode, which keeps the stream aligned
                    // even when only some of them are used.
                    pointBuffer [0][1] = readCoordY();

                    // Read start position 2.
                    pointBuffer [1][0] = readCoordX();
                    pointBuffer [1][1] = readCoordY();

                    // Read start position 3.
                    pointBuffer [2][0] = readCoordX();
                    pointBuffer [2][1] = readCoordY();

                    // Read start position 4.
                    pointBuffer [3][0] = readCoordX();
                    pointBuffer [3][1] = readCoordY();

                    new StringBuffer().append("Marble Start X: ").append(pointBuffer[0][0]).append(" Y: ")
                                            .append(pointBuffer[0][1]).toString();

                    // With player side 0 (one player), the marble starts at a randomly chosen position.
                    if (LevelLoader.playerSide == 0) {
                        // Single player uses only start indices 0 and 1: index 0 when
                        // nextRandom(1) returns 1, index 1 otherwise. Indices 2 and 3 are read but
                        // not used.
                        if (Main.nextRandom(1) == 1) {
                            world.primaryLayer.setStart(pointBuffer[0]);
                        }

                        else {
                            world.primaryLayer.setStart(pointBuffer[1]);
                        }
                    }

                    // Otherwise 2 marbles are created.
                    else {

                        // Create second layer
                        if (world.secondaryLayer == null) {
                            // Created only when missing. readBounds later copies the shadow map
                            // into this layer, which relies on step 3 running before step 4.
                            world.secondaryLayer = new Layer(world,2);
                        }

                        // Side 2 swaps which of starts 2 and 3 and which mode goes to which layer,
                        // compared with side 1.
                        if (LevelLoader.playerSide == 2) {
                            // Side 2 gives the primary layer start index 2 with mode 2, and the
                            // secondary layer index 3 with mode 1.
                            world.primaryLayer.setStart(pointBuffer[2]);
                            world.primaryLayer.controlMode = 2;

                            world.secondaryLayer.setStart(pointBuffer[3]);
                            world.secondaryLayer.controlMode = 1;
                        }
                        else {
                            // Any nonzero side other than 2 ends up here: the primary layer gets
                            // index 3 with mode 1 and the secondary gets index 2 with mode 2.
                            world.primaryLayer.setStart(pointBuffer[3]);
                            world.primaryLayer.controlMode = 1;

                            world.secondaryLayer.setStart(pointBuffer[2]);
                            world.secondaryLayer.controlMode = 2;
                        }
                    }
                    break;


                // Payload: a waypoint count, then the waypoints, four shorts and one byte.
                case 2:
                    // Anzahl der Wegpunkte.
                    pos = readUnsignedByte();

                    // When the count byte is 0 the array is empty, and the log line below throws
                    // ArrayIndexOutOfBoundsException on route[0].
                    int [][] route = new int [pos][2];

                    // Wegpunkte fuer Blackmarble.
                    for (int place = 0; place < pos; place++) {
                        route[place][0] = readCoordX();
                        route[place][1] = readCoordY();
                    }

                    // Geschwindigkeit des Blackmarble.
                    short baseSpeed = readShort();

                    // Every field is read before the single-player check, so two-player loads
                    // still consume the whole record and only skip creating the actor.
                    short attackSpeed  = readShort();
                    short collisionRange = readShort();

                    short attackRange = readShort();
                    byte stuck = readByte();

                    // BlackMarble nur im Einzelspiel erzeugen.
                    if (LevelLoader.playerSide == 0) {

                        // Laden der Animationsgrafiken fuer den Black Marble.
                        if (LevelLoader.spriteBank.images[2] == null) {
                            // Loads slot 2 only on the first black marble record that is created.
                            LevelLoader.spriteBank.loadFrames(2, "sprite_blackmarble.pcf");
                        }
                        world.addActor(new BlackMarble(world, route, baseSpeed, attackSpeed,
                            collisionRange, attackRange, stuck, LevelLoader.spriteBank.images[2]));
                    }

                    new StringBuffer().append("Black Marble X: ").append(route[0][0]).append(" Y: ")
                                           .append(route[0][1]).toString();
                    break;

                // Laden der Blobs.
                case 4:
                    // Laden der Animationsgrafiken fuer den Blob.
                    if (LevelLoader.spriteBank.images[4] == null) {
                        // Frames are loaded before the payload is read. This makes no difference
                        // to the stream, because loading reads a different resource.
                        LevelLoader.spriteBank.loadFrames(4, "sprite_blob.pcf");
                    }

                    // Signed, so a byte 0xFE gives a speed of -2.
                    byte blobSpeed = readByte();

                    // Laden der Wegpunkte.
                    pos = readUnsignedByte();
                    // The count is unsigned, so a file can hold up to 255 waypoints.
                    int [][] path = new int[pos][2];

                    // Wegpunkte in Festkommawerte (Tilemitte) umrechnen.
                    for (int edge = 0; edge < pos; edge++) {
                        // Converts a tile coordinate to fixed point at 1024 units per tile, plus
                        // half a tile. Tile 3 becomes 3*1024 + 512 = 3584.
                        path[edge][0] = (readCoordX()<<10) + 512;
                        path[edge][1] = (readCoordY()<<10) + 512;
                    }

                    // The kind byte follows the whole waypoint list.
                    byte kind = readByte();

                    // With zero waypoints, path[0] throws ArrayIndexOutOfBoundsException.
                    new StringBuffer().append("Blob Start X: ").append(path[0][0]).append(" Y: ")
                                           .append(path[0][1]).toString();

                    // Unlike black marbles, blobs are created in every player mode.
                    world.addActor(new PatrolSprite(world, path, blobSpeed, LevelLoader.spriteBank.images[4], kind));

                    break;

                // Laden der Birds of Prey.
                case 5:
                    // Laden der Animationsgrafiken fuer Birds of Prey.
                    if (LevelLoader.spriteBank.images[5] == null) {
                        LevelLoader.spriteBank.loadFrames(5, "sprite_birdofprey.pcf");
                    }
                    // The phase byte comes before the two end points.
                    byte phase   = readByte();
                    // These start and stop values are passed in tile units, unlike blob waypoints,
                    // which are converted to fixed point.
                    short startX = readCoordX();
                    short startY = readCoordY();
                    short stopX  = readCoordX();
                    short stopY  = readCoordY();

                    // Neues Bird-of-Prey-Objekt mit Start- und Endposition.
                    Patroller bird = new Patroller(world, startX, startY, stopX, stopY,
                                                          phase, LevelLoader.spriteBank.images[5]);

                    new StringBuffer().append("BirdOfPrey Start X: ").append(startX).append(" Y: ").append(startY).toString();

                    // Hinzufuegen des Bird of Prey zum spiel.
                    world.addActor(bird);
                    break;

                // Laden der Crawlers.
                case 6:
                    // Crawler records begin with the category byte, before the position, unlike
                    // most other types.
                    byte category = readByte();

                    // Position und zwei Bytewerte.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();
                    // Stored signed, so 0xFF becomes -1 in the int row.
                    pointBuffer [0][2] = readByte();
                    pointBuffer [0][3] = readByte();

                    byte playerType = readByte ();

                    new StringBuffer().append("Crawler Start X: ").append(pointBuffer[0][0]).append(" Y: ")
                                            .append(pointBuffer[0][1]).toString();

                    // Laden der Crawler-Grafiken.
                    if (LevelLoader.spriteBank.images[6] == null) {
                        LevelLoader.spriteBank.loadFrames(6, "sprite_crawler.pcf");
                    }

                    // Set whenever the player side is not 0, meaning two marbles are in play.
                    boolean isTwoPlayer;
                    if (LevelLoader.playerSide != 0) {
                        isTwoPlayer = true;
                    }
                    else {
                        isTwoPlayer = false;
                    }
                    // isTwoPlayer tells the crawler whether a second layer exists, since
                    // readObjects creates that layer only for a nonzero side.
                    world.addActor(new Player2(world, pointBuffer[0], category,
                        LevelLoader.spriteBank.images[6], playerType, isTwoPlayer));
                    break;

                // Laden der Rods.
                case 7:
                    // Laden der Animationsgrafiken fuer die Rods.
                    if (LevelLoader.spriteBank.images[7] == null) {
                        LevelLoader.spriteBank.loadFrames(7, "sprite_rods.pcf");
                    }

                    // Position und zwei Bytewerte.
                    pointBuffer [0][0] = readCoordX();
                    // Rods use the common layout: a coordinate pair and two bytes.
                    pointBuffer [0][1] = readCoordY();
                    pointBuffer [0][2] = readByte();
                    pointBuffer [0][3] = readByte();

                    new StringBuffer().append("Rods Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                           .append(pointBuffer[0][1]).toString();

                    // Only row 0 is passed, so the two bytes in columns 2 and 3 go along with the
                    // position.
                    world.addActor(new Rods(world, pointBuffer[0], LevelLoader.spriteBank.images[7]));

                    break;

                // Laden der Catapults.
                case 8:
                    // Laden der Animationsgrafiken fuer das Catapult.
                    if (LevelLoader.spriteBank.images[8] == null) {
                        LevelLoader.spriteBank.loadFrames(8, "sprite_catapult.pcf");
                    }

                    // Position und drei Wortwerte.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();
                    // Three shorts fill columns 2 to 4. This is why each row has five columns.
                    pointBuffer [0][2] = readShort();
                    pointBuffer [0][3] = readShort();
                    pointBuffer [0][4] = readShort();

                    new StringBuffer().append("Catapult Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                           .append(pointBuffer[0][1]).toString();

                    world.addActor(new Catapult(world, pointBuffer[0], LevelLoader.spriteBank.images[8]));

                    break;

                case 9:
                    // Laden der Bridge Grafiken.
                    if (LevelLoader.spriteBank.images[9] == null) {
                        LevelLoader.spriteBank.loadFrames(9, "sprite_bridge.pcf");
                    }

                    // Position und zwei Bytewerte.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();
                    pointBuffer [0][2] = readByte();
                    pointBuffer [0][3] = readByte();
                    // An extra byte after the common layout. It is passed separately from the row.
                    byte rampType  = readByte();

                    new StringBuffer().append("Bridge Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                    .append(pointBuffer[0][1]).toString();

                    // The record is four to six bytes of common layout plus the ramp byte,
                    // depending on the coordinate widths.
                    world.addActor(new SlidingPlatform(world, pointBuffer[0], rampType, LevelLoader.spriteBank.images[9]));

                    break;

                // Laden der Waves.
                case 10:
                    // Laden der Wave Grafiken.
                    if (LevelLoader.spriteBank.images[10] == null) {
                        LevelLoader.spriteBank.loadFrames(10, "sprite_wave.pcf");
                    }

                    // Position und zwei Bytewerte.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();
                    pointBuffer [0][2] = readByte();
                    pointBuffer [0][3] = readByte();

                    // Three separate bytes follow the common layout and are passed as their own
                    // arguments.
                    byte wrap = readByte();

                    byte startOffset = readByte();
                    byte waveSpeed = readByte();

                    new StringBuffer().append("Wave Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                           .append(pointBuffer[0][1]).toString();

                    // The row carries the position and the two common bytes. The other three
                    // values go in as separate arguments.
                    world.addActor(new Slider(world, pointBuffer[0], wrap, startOffset,
                        waveSpeed, LevelLoader.spriteBank.images[10]));

                    break;

                // Laden der Hammer.
                case 12:
                    // Laden der Grafiken eines Hammers.
                    if (LevelLoader.spriteBank.images[12] == null) {
                        LevelLoader.spriteBank.loadFrames(12, "sprite_hammer.pcf");
                    }

                    // Laden der Initialposition.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();

                    // Zwei Bytewerte.
                    pointBuffer [0][2] = readByte();
                    pointBuffer [0][3] = readByte();

                    // Drei Wortwerte.
                    pointBuffer [1][0] = readShort();
                    // The three hammer shorts go into row 1, which is passed as a second array.
                    pointBuffer [1][1] = readShort();
                    pointBuffer [1][2] = readShort();

                    new StringBuffer().append("Hammer Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                           .append(pointBuffer[0][1]).toString();

                    // Row 1 columns 0 to 2 hold this hammer's shorts. Columns 3 and 4 are not set
                    // by this record.
                    world.addActor(new RotatingHazard(world, pointBuffer[0], pointBuffer[1],
                        LevelLoader.spriteBank.images[12]));

                    break;

                // Laden der Cages.
                case 13:
                    // Laden der Grafiken eines Cage.
                    if (LevelLoader.spriteBank.images[13] == null) {
                        LevelLoader.spriteBank.loadFrames(13, "sprite_cage.pcf");
                    }

                    // Laden der Initialposition.
                    pointBuffer[0][0] = readCoordX();
                    pointBuffer[0][1] = readCoordY();

                    // Zwei Bytewerte.
                    pointBuffer[0][2] = readByte();
                    pointBuffer[0][3] = readByte();

                    // Read as a signed short, after the two common bytes.
                    short holdTime = readShort();

                    // The final byte of the cage record.
                    byte cageSpeed = readByte();

                    new StringBuffer().append("Cage Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                           .append(pointBuffer[0][1]).toString();

                    // The hold time and speed are passed alongside row 0.
                    world.addActor(new TrapBlock(world, pointBuffer[0], holdTime, cageSpeed, LevelLoader.spriteBank.images[13]));

                    break;

                // Laden der Bomben.
                case 15:
                    // Laden der Grafiken einer Bombe.
                    if (LevelLoader.spriteBank.images[15] == null) {
                        LevelLoader.spriteBank.loadFrames(15, "sprite_bomb.pcf");
                    }

                    // Position laden.
                    pointBuffer[0][0] = readCoordX();
                    pointBuffer[0][1] = readCoordY();

                    // Bombs have no common bytes, only a position and this short.
                    short fuseTime = readShort();

                    new StringBuffer().append("Bomb Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                           .append(pointBuffer[0][1]).toString();

                    // Only columns 0 and 1 of row 0 are set by this record. Columns 2 to 4 keep
                    // values from earlier objects.
                    world.addActor(new Mine(world, pointBuffer[0], fuseTime, LevelLoader.spriteBank.images[15]));

                    break;

                // Laden der Ground traps.
                case 16:
                    // Laden der Grafiken.
                    if (LevelLoader.spriteBank.images[16] == null) {
                        LevelLoader.spriteBank.loadFrames(16, "sprite_groundtrap.pcf");
                    }

                    // Position laden.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();

                    // Zwei Bytewerte.
                    pointBuffer [0][2] = readByte();
                    pointBuffer [0][3] = readByte();

                    // Ein genutzter und ein uebersprungener Bytewert.
                    byte trapKind = readByte();
                    // Read and discarded so that the next type byte starts at the right place.
                    readByte();

                    new StringBuffer().append("GroundTrap Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                           .append(pointBuffer[0][1]).toString();

                    // Fuege gelesenen Ground trap der Liste der Objekte hinzu.
                    world.addActor(new ActorSprite(world, pointBuffer[0], trapKind,
                        LevelLoader.spriteBank.images[16]));

                    break;

                // Laden der Flags.
                case 17:
                  // Laden der Grafiken.
                  if (LevelLoader.spriteBank.images[17] == null) {
                      LevelLoader.spriteBank.loadFrames(17, "sprite_flags.pcf");
                  }

                  // Laden der Position.
                  pointBuffer [0][0] = readCoordX();
                  pointBuffer [0][1] = readCoordY();

                  // Flags store two bytes after the position, without the common two-byte pair.
                  byte corner = readByte();
                  byte delay  = readByte();

                  new StringBuffer().append("Flags Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                         .append(pointBuffer[0][1]).toString();

                  // Only the position columns of row 0 are fresh for this record.
                  world.addActor(new AnimatedSprite(world, pointBuffer[0], corner, delay,
                      LevelLoader.spriteBank.images[17]));

                  break;

                // Laden der Tubes.
                case 18:
                // Both types share the common layout. Type 18 adds a countdown byte and a third
                // point after the points word.
                case 48:
                    // The shared layout is a type byte, two ends of coordinate plus two bytes, two
                    // ranges of coordinate plus two shorts, and a points short. With one-byte
                    // coordinates that totals 1 + 8 + 12 + 2 = 23 bytes, and type 18 adds 3 more
                    // for 26.
                    byte tubeType = readByte();

                    // Position und zwei Bytewerte fuer Ein- und Ausgang.
                    for (int nest = 0; nest < 2; nest++) {
                        pointBuffer [nest][0] = readCoordX();
                        pointBuffer [nest][1] = readCoordY();

                        pointBuffer [nest][2] = readByte();
                        pointBuffer [nest][3] = readByte();
                    }

                    // Position und zwei Wortwerte je Ende.
                    for (int nest = 0; nest < 2; nest++) {
                        // rangeBuffer entries use two shorts, while the end entries above use two
                        // bytes.
                        rangeBuffer [nest][0] = readCoordX();
                        rangeBuffer [nest][1] = readCoordY();
                        rangeBuffer [nest][2] = readShort();
                        rangeBuffer [nest][3] = readShort();
                    }

                    // Punktwert.
                    short points = readShort();

                    // Assigned in both branches below, so it is always set before addActor.
                    Tube tube;

                    // Typ 18 hat zusaetzliche Werte und eigene Grafiken.
                    if (obType == 18) {

                        // Read only for type 18. Type 48 records end at the points short.
                        byte countdown = readByte();

                        // Row 2 is filled only for type 18. Type 48 does not pass row 2.
                        pointBuffer [2][0] = readCoordX();
                        pointBuffer [2][1] = readCoordY();

                        // Laden der Tube Grafiken.
                        if (LevelLoader.spriteBank.images[18] == null) {
                            // Only type 18 loads frames. Type 48 tubes are built without a frame
                            // set.
                            LevelLoader.spriteBank.loadFrames(18, "sprite_tubewtls.pcf");
                        }

                        // Tube erzeugen.
                        tube = new Tube(world, tubeType, pointBuffer[0], pointBuffer[1],
                        rangeBuffer[0], rangeBuffer[1], countdown, pointBuffer[2], LevelLoader.spriteBank.images[18], points);
                    }

                    else {

                        // Tube erzeugen.
                        tube = new Tube(world, tubeType, pointBuffer[0], pointBuffer[1],
                                                  rangeBuffer[0],  rangeBuffer[1], points);
                    }

                    new StringBuffer().append("Tube Typ: ").append(tubeType).append(" In 1 X: ").append(pointBuffer[0][0])
                                            .append(" Y: ").append(pointBuffer[0][1]).append(" points: ").append(points).toString();

                    // One actor per record, whichever tube type it is.
                    world.addActor (tube);
                    break;


                // Laden der Hoover-Objekte.
                case 19:
                    // Slot 19 is filled on the first hoover record.
                    if (LevelLoader.spriteBank.images[19] == null) {
                        LevelLoader.spriteBank.loadFrames(19, "sprite_hoover.pcf");
                    }

                    // Position.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();

                    // Zwei Bytewerte.
                    pointBuffer [0][2] = readByte();
                    pointBuffer [0][3] = readByte();

                    // Zwei Wortwerte.
                    pointBuffer [1][0] = readShort();
                    // Row 1 gets two shorts. Its columns 2 to 4 are not set by this record.
                    pointBuffer [1][1] = readShort();

                    new StringBuffer().append("Hoover Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                            .append(pointBuffer[0][1]).toString();

                    // The whole 4x5 buffer is passed. This record sets only row 0 columns 0 to 3
                    // and row 1 columns 0 and 1, so rows 2 and 3 hold whatever earlier objects
                    // left there.
                    world.addActor(new Hoover(world, pointBuffer, LevelLoader.spriteBank.images[19]));

                    break;


               // Laden der Jumpfield-Objekte.
                case 49:

                    // Position.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();

                    // Zwei Bytewerte.
                    pointBuffer [0][2] = readByte();
                    // Jump fields load no frames. Their record is the common layout plus one
                    // short.
                    pointBuffer [0][3] = readByte();

                    // Sprunghoehe.
                    short jumpPoints = readShort();

                    new StringBuffer().append("Jumpfield Pos X: ").append(pointBuffer[0][0])
                                           .append(" Y: ").append(pointBuffer[0][1]).toString();

                    // The short read above is passed as the jump value.
                    world.addActor(new RectRegion (world, pointBuffer[0], jumpPoints));
                    break;

                // Laden der Zielobjekte.
                case 50:

                    // Position.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();

                    // Zwei Bytewerte.
                    pointBuffer [0][2] = readByte();
                    // The unused short that follows is still consumed, keeping the stream aligned.
                    pointBuffer [0][3] = readByte();

                    // Ungenutzter Wortwert.
                    readShort();

                    // (lev_num = 0 -> 1000; lev_num = 1 -> 2000; lev_num = 2 -> 3000)
                    int bonus = (state.levelIndex + 1) * 1000;

                    // The enabled byte comes after the skipped short. The bonus above is computed
                    // without reading from the stream.
                    byte enabled = readByte();

                    new StringBuffer().append("Goal Pos X: ").append(pointBuffer[0][0]).append(" Y: ")
                                           .append(pointBuffer[0][1]).toString();

                    // The bonus comes from state.levelIndex, not from the levelIndex passed to
                    // loadLevel, so the two can differ if GameState is not in step with the call.
                    TriggerArea goalZone = new TriggerArea(world, pointBuffer[0], bonus, enabled);
                    // A later goal record in the same file would replace world.goal, although both
                    // zones stay added as actors.
                    world.addActor(goalZone);

                    // The goal zone is the world's goal.
                    world.goal = goalZone;
                    break;

                // Typ 51: Werte lesen und ueberspringen.
                case 51:

                    // Position.
                    pointBuffer [0][0] = readCoordX();
                    pointBuffer [0][1] = readCoordY();

                    // Zwei Bytewerte.
                    pointBuffer [0][2] = readByte();
                    pointBuffer [0][3] = readByte();

                    // Three shorts after the common layout are consumed and discarded. No actor is
                    // created for type 51.
                    readShort();
                    readShort();
                    readShort();
                    break;

                default:

                    // Nothing further is read for an unknown type.
                    new StringBuffer().append("Unbekanntes Objekt. Typ: ").append(obType).toString();
                    break;
            }
        }
        // Always returns true. Malformed data is not reported through the return value.
        return true;
    }

    //==============================================================================================
    // Liest Eigenschaften der Welt.
    //==============================================================================================

    public static final boolean readProperties (World world) {

        // Anzahl der gelesenen Eigenschaftsobjekte.
        int unitCount = readUnsignedByte();
        // One unsigned count byte, then each property is a tag byte followed by its payload.
        new StringBuffer().append("Eigenschaftenanzahl: ").append(unitCount).toString();

        for (int unit = 0; unit < unitCount; unit++) {

            // Signed, so tags of 0x80 and above never match a case and fall to default.
            byte typeTag = readByte();
            switch (typeTag) {

                // Gravitation.
                case 1:
                    // Roll Gravitationsbeschleunigung.
                    world.rollGravity = readShort();

                    // Fly Gravitationsbeschleunigung.
                    world.flyGravity = readShort();

                    // Both gravity values stay as raw shorts, without the fixed-point shift used
                    // for borders.
                    new StringBuffer().append("Gravitation roll: ").append(world.rollGravity).append("  fly: ")
                                           .append(world.flyGravity).toString();
                    break;

                // level boundaries.
                case 2:
                    // The raw value is turned into fixed point at 1024 per unit, and both borders
                    // are moved inward by 707. Left 2 becomes 2048 + 707 = 2755, and right 40
                    // becomes 40960 - 707 = 40253.
                    world.navigator.borderLeft   = (readShort()<<10) + 707;
                    world.navigator.borderRight  = (readShort()<<10) - 707;

                    // Top and bottom are only printed here. This record does not set them.
                    new StringBuffer().append("Level border: links = ").append(world.navigator.borderLeft)
                                            .append(" rechts = ").append (world.navigator.borderRight)
                                            .append(" top = ").append(world.navigator.borderTop)
                                            .append(" bottom = ").append(world.navigator.borderBottom).toString();
                    break;

                // Level Duration.
                case 3:
                    // The short is multiplied by 1000, so 90 becomes 90000. Even 32767 gives
                    // 32767000, which fits in an int.
                    world.duration = readShort() * 1000;
                    new StringBuffer().append("Level Duration: ").append(world.duration).toString();

                    break;

                // Level Dazed high and crash High.
                case 4:
                    // Both values are raw signed shorts, read in this fixed order.
                    world.dazeHeight  = readShort();
                    world.crashHeight = readShort();
                    new StringBuffer().append("Level Dazed High: ").append(world.dazeHeight).toString();
                    new StringBuffer().append("Level Crash High: ").append(world.crashHeight).toString();
                    break;

                default:
                    // An unknown tag reads no payload, so its bytes would be read as the next tag.
                    new StringBuffer().append("Unbekannte Eigenschaft. Typ: ").append(typeTag).toString();
                    break;
            }
        }
        // Always returns true, as readObjects does.
        return true;
    }

    //==============================================================================================
    // Liest Kopfwerte, eine 4x4-Tabelle, die Bounding Box sowie Tile- und Bilddaten des Levels.
    //==============================================================================================

    public static final boolean readBounds(int levelIndex, World world) {

        // Order is fixed by the file format: origin, three skipped words, the 4x4 int table,
        // the depth minimum and range, then four shorts.
        levelHeader.originX = readShortAsInt();
        // Both origin values are read as signed shorts widened to int.
        levelHeader.originY = readShortAsInt();

        // Drei Werte ueberspringen.
        readShortAsInt();
        readShortAsInt();
        readShortAsInt();

        // Laden der 4x4-Tabelle.
        levelHeader.projection = new int [4][4];

        // Sixteen ints, 64 bytes, stored with x as the outer index, so the third int read lands in
        // projection[0][2].
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                levelHeader.projection[x][y] = readInt();
            }
        }

        // Two four-byte values follow the table directly.
        levelHeader.depthMin = readInt();
        levelHeader.depthRange = readInt();

        // The bounds are read in the order minX, minY, maxX, maxY, all as signed shorts.
        levelHeader.boundsMinX  = readShort();
        levelHeader.boundsMinY  = readShort();
        levelHeader.boundsMaxX  = readShort();
        levelHeader.boundsMaxY = readShort();

        // Halbe Breite und Hoehe der Bounding Box, aufgerundet.
        levelHeader.shadowWidth = (levelHeader.boundsMaxX  - levelHeader.boundsMinX + 1);
        // Half of the inclusive extent, rounded up, which is the same as (n+1)>>1 for non-negative
        // n. Min 0 and max 20 give 21, odd, so 10 + 1 = 11. Min 0 and max 19 give 20, so 10.
        if ((levelHeader.shadowWidth & 0x1) != 0) {
            levelHeader.shadowWidth = (levelHeader.shadowWidth>>1) + 1;
        }
        else {
            levelHeader.shadowWidth = levelHeader.shadowWidth>>1;
        }

        // Same rounding for y. An extent of 7 gives 4.
        levelHeader.shadowHeight = (levelHeader.boundsMaxY  - levelHeader.boundsMinY + 1);
        if ((levelHeader.shadowHeight & 0x1) != 0) {
            levelHeader.shadowHeight = (levelHeader.shadowHeight>>1) + 1;
        }
        else {
            levelHeader.shadowHeight = levelHeader.shadowHeight>>1;
        }

        new StringBuffer().append("BB Breite: ").append(levelHeader.shadowWidth).toString();
        new StringBuffer().append("BB Hoehe: ").append(levelHeader.shadowHeight).toString();

        // Record 1 is read whole as raw bytes, separately from the stream.
        levelHeader.shadowMap = ResourceReader.readRecord(levelFileName, 1);
        byte [] logo = ResourceReader.readRecord(levelFileName, 2);
        // Image.createImage decodes the bytes as an image file and throws IllegalArgumentException
        // if they are not a supported format.
        levelHeader.mapImage = Image.createImage(logo, 0, logo.length);

        // Both layers receive the same array reference, so a change made through one layer is
        // visible through the other. The secondary layer exists only if readObjects created it in
        // step 3.
        world.primaryLayer.shadowMap = levelHeader.shadowMap;
        if (world.secondaryLayer != null) {
            world.secondaryLayer.shadowMap = levelHeader.shadowMap;
        }

        // Initialisierungserfolg.
        return true;
    }

    //==============================================================================================
    // Liest die Groesse der Leveldaten und die Tiledaten aus dem Streaminhalt.
    //==============================================================================================

    public static final boolean readTiles(GameState state) {

        // Four corners per block, each holding x, y and height. From how the loops use them,
        // corner 1 marks the x end of the block, corner 3 the y end, and corner 2 the opposite
        // corner.
        short [][] coordinates = new short [4][3];
        // Reused for every tile. setCell receives it each time.
        int  [] heights   = new int [4];

        // Lesen der Groesse der Leveldaten.
        levelWidth  = readShort();
        // Width and height are always read as two bytes, and they must be set here before
        // readCoordX and readCoordY are first used.
        levelHeight = readShort();

        // Anzahl der Bloecke und der Tiles.
        blockCount = readShortAsInt();
        // The stored tile count is read to keep the stream aligned. It is reset to 0 below and
        // counted again as the tiles are built.
        tileCount  = (short)readShortAsInt();

        try {
            // Pauses the loading thread for 100 milliseconds. An interruption is caught and
            // ignored, and loading goes on.
            Thread.sleep(100);
        }
        catch (InterruptedException e) {}

        tileCount = 0;
        int cellCount = 0;

        // Each block is four corners followed by two bytes. With one-byte coordinates that is 4 *
        // 4 + 2 = 18 bytes.
        for (int loop = 0; loop < blockCount; loop++) {

            // Laden der Koordinaten und Hoehewerte der 4 Eckpunkte.
            for (int off = 0; off < 4; off++) {
                coordinates[off][0] = readCoordX();
                coordinates[off][1] = readCoordY();
                coordinates[off][2] = readWord();
            }

            // Kennung des Blocks; die unteren zwei Bits geben die Diagonalrichtung an.
            int contact = readByte();
            // Clears the two low bits and keeps the rest, including the sign. Contact 0x45 gives
            // type 0x44. Only tiles off the diagonal use type, so only the others carry the
            // direction bits.
            int type = contact & (byte)0xFC;
            // Masked, so the pattern ranges from 0 to 255.
            int pattern = readByte() & 0xFF;

            // Diagonalrichtung aus den unteren zwei Bits.
            int pop = 0;

            // Bit 0 is tested first, so contact 3 selects direction 1. Only when neither bit is
            // set does pop stay 0.
            if ((contact & 0x1) == 0x1) {
                pop = 1; }
            else
            if ((contact & 0x2) == 0x2) {
                pop = 2;
            }

            // Flacher Block: alle vier Ecken gleich hoch.
            if ((coordinates[0][2] == coordinates[1][2]) &&
                (coordinates[0][2] == coordinates[2][2]) &&
                (coordinates[0][2] == coordinates[3][2])) {

                // All four heights come from corner 0, since the test above has shown that the
                // corners are equal.
                heights[0] = coordinates[0][2];
                heights[1] = coordinates[0][2];
                heights[2] = coordinates[0][2];
                heights[3] = coordinates[0][2];
                // The whole block shares a single tile object.
                TileMap.setCell(tiles[tileCount], heights, contact, pattern);

                // Every cell from corner 0 up to, but not including, corner 2 points to that one
                // index. A 4 by 2 block maps eight cells to one tile, and tileCount rises by one.
                for (int place = coordinates[0][0]; place < coordinates[2][0]; place++) {
                    for (int tile = coordinates[0][1]; tile < coordinates[2][1]; tile++) {
                        TileMap.cellIndex[place][tile] = LevelLoader.tileCount;
                    }
                }
                LevelLoader.tileCount ++;

            } else {
                // Heights equal along each x edge mean the block slopes only along y.
                if ((coordinates[0][2] == coordinates[1][2]) &&
                    (coordinates[2][2] == coordinates[3][2])) {

                    // Neigung entlang der y-Achse, ein Tile pro Zeile.
                    int dh = (coordinates[3][2] - coordinates[0][2]) / (coordinates[3][1] - coordinates[0][1]);

                    // dh is the height step per row, truncated by integer division. Corner 0 at y
                    // 2 with height 0 and corner 3 at y 5 with height 30 give dh 10, so rows 2, 3
                    // and 4 span 0–10, 10–20 and 20–30. Equal y for corners 0 and 3 would divide
                    // by zero.
                    for (int tile = coordinates[0][1]; tile < coordinates[3][1]; tile++) {

                        heights[0] = coordinates[0][2] + dh * (tile - coordinates[0][1]);
                        heights[1] = heights[0];
                        heights[2] = heights[0] + dh;
                        heights[3] = heights[2];

                        // Heights 0 and 1 belong to the row's lower-y edge, and heights 2 and 3 to
                        // its upper edge.
                        TileMap.setCell(tiles[tileCount], heights, contact, pattern);

                        // All cells of one row share the row's tile, so a block three rows deep
                        // uses three tiles.
                        for (int place = coordinates[0][0]; place < coordinates[1][0]; place++) {
                            TileMap.cellIndex[place][tile] = LevelLoader.tileCount;
                        }
                        LevelLoader.tileCount ++;
                    }

                } else {
                    if ((coordinates[0][2] == coordinates[3][2]) &&
                        (coordinates[1][2] == coordinates[2][2])) {

                        // Neigung entlang der x-Achse, ein Tile pro Spalte.
                        int dh = (coordinates[1][2] - coordinates[0][2]) / (coordinates[1][0] - coordinates[0][0]);

                        // The same as the y slope, one tile per column. Heights 0 and 3 are the
                        // lower-x edge and heights 1 and 2 the upper-x edge.
                        for (int place = coordinates[0][0]; place < coordinates[1][0]; place++) {
                            heights[0] = coordinates[0][2] + dh * (place - coordinates[0][0]);
                            heights[3] = heights[0];
                            heights[1] = heights[0] + dh;
                            heights[2] = heights[1];

                            TileMap.setCell(tiles[tileCount], heights, contact, pattern);

                            for (int tile = coordinates[0][1]; tile < coordinates[3][1]; tile++) {
                                TileMap.cellIndex[place][tile] = LevelLoader.tileCount;
                            }
                            // A block four columns wide adds four tiles.
                            LevelLoader.tileCount ++;
                        }
                    }
                    else
                    // Diagonal geteilter Block.
                    if (pop != 0) {

                        // unit counts columns from the block's start and is never reset, so it is
                        // the column offset inside the block.
                        int unit  = 0;
                        // Only the x extent is used. Every gradient below, including those along y
                        // edges, is divided by this width, which treats the block as square.
                        int width = coordinates[1][0] - coordinates[0][0];
                        int dh1;
                        int dh2;
                        int dh3;
                        int dh4;
                        int dh5;
                        int dh6;

                        // Direction 1 splits the block along the corner 0 to corner 2 diagonal, so
                        // dh5 is the height step per cell along that line.
                        if (pop == 1) {

                            // Kantenhoehenzuwachs.
                            dh1 = (coordinates[1][2] - coordinates[0][2]) / width;
                            dh2 = (coordinates[2][2] - coordinates[1][2]) / width;
                            dh3 = (coordinates[2][2] - coordinates[3][2]) / width;
                            dh4 = (coordinates[3][2] - coordinates[0][2]) / width;

                            // Hoehenzuwachs entlang der Diagonale.
                            dh5 = (coordinates[2][2] - coordinates[0][2]) / width;
                            dh6 = coordinates[0][2];

                        } else {

                            // Kantenhoehenzuwachs.
                            dh1 = (coordinates[1][2] - coordinates[0][2]) / width;
                            dh2 = (coordinates[3][2] - coordinates[0][2]) / width;
                            dh3 = (coordinates[2][2] - coordinates[3][2]) / width;
                            dh4 = (coordinates[2][2] - coordinates[1][2]) / width;

                            // Hoehenzuwachs entlang der Diagonale.
                            dh5 = (coordinates[3][2] - coordinates[1][2]) / width;
                            // This simplifies to c1 + c3 - c2, the height corner 0 would have on
                            // the plane through corners 1, 2 and 3. The second half's gradients
                            // start from there.
                            dh6 = coordinates[2][2] - (coordinates[2][2] - coordinates[3][2])
                                                    - (coordinates[2][2] - coordinates[1][2]);
                        }

                        // The width now holds the last column index. A block of width 4 has
                        // direction-2 diagonal cells where unit + idx == 3: (0,3), (1,2), (2,1)
                        // and (3,0).
                        width--;

                        // The outer loop walks columns along x and the inner loop walks rows along
                        // y. idx restarts at 0 for each column.
                        for (int place = coordinates[0][0]; place < coordinates[2][0]; place++) {
                            int idx = 0;
                            for (int tile = coordinates[0][1]; tile < coordinates[2][1]; tile++) {

                                // Tile auf der Diagonale (Richtung 1).
                                if ((pop == 1) && (unit == idx)) {
                                    // Direction-1 diagonal cells are (0,0), (1,1) and so on. Their
                                    // corner 0 lies on the diagonal, unit steps along it.
                                    heights[0] = coordinates[0][2] + unit * dh5;
                                    heights[1] = heights[0] + dh1;
                                    heights[3] = heights[0] + dh4;
                                    heights[2] = heights[0] + dh5;

                                    TileMap.setCell(tiles[tileCount], heights, contact, pattern);

                                } else {

                                    // Tile auf der Diagonale (Richtung 2).
                                    if ((pop == 2) && (unit + idx == width)) {
                                        // Direction 2 measures from corner 3, one diagonal step
                                        // per column, so the height is taken from there.
                                        heights[3] = coordinates[3][2] - unit * dh5;
                                        // The other heights step back from corner 3's value with
                                        // the edge gradients that belong to direction 2.
                                        heights[0] = heights[3] - dh2;
                                        heights[2] = heights[3] + dh3;
                                        heights[1] = heights[3] - dh5;

                                        TileMap.setCell(tiles[tileCount], heights, contact, pattern);

                                        // Tiles auf beiden Seiten der Diagonale.
                                    } else {
                                        // Cells on the lower-index side of the diagonal use corner
                                        // 0 as their base, stepping dh1 per column and dh2 per
                                        // row.
                                        if (((pop == 1) && (idx < unit)) ||
                                            ((pop == 2) && (idx < width - unit))) {

                                            heights[0] = coordinates[0][2] + unit * dh1 + idx * dh2;
                                            heights[1] = heights[0] + dh1;
                                            heights[3] = heights[0] + dh2;
                                            heights[2] = heights[0] + dh1 + dh2;

                                            // Uses type, with the direction bits cleared, so these
                                            // tiles are stored as ordinary tiles.
                                            TileMap.setCell(tiles[tileCount], heights, type, pattern);
                                        } else {
                                            // For both directions the equal, lower and higher
                                            // tests together cover every cell, so each cell gets a
                                            // tile written before its index is stored.
                                            if (((pop == 1) && (idx > unit)) ||
                                                ((pop == 2) && (idx > width - unit))) {

                                                // The far side is measured from dh6, the height
                                                // extended from the second plane, and uses that
                                                // plane's gradients.
                                                heights[0] = dh6 + unit * dh3 + idx * dh4;
                                                heights[1] = heights[0] + dh3;
                                                heights[3] = heights[0] + dh4;
                                                heights[2] = heights[0] + dh3 + dh4;

                                                TileMap.setCell(tiles[tileCount], heights, type, pattern);
                                            }
                                        }
                                    }
                                }

                                // Speichere den Tileindex.
                                TileMap.cellIndex [place][tile] = LevelLoader.tileCount;
                                // Each cell of a diagonal block gets its own tile, so a 4 by 4
                                // block uses 16 tiles.
                                LevelLoader.tileCount ++;
                                idx++;
                            }
                            // Advanced once per column, after all its rows.
                            unit++;
                        }
                    } else {

                        // Hoehenzuwachs entlang der y- und der x-Achse.
                        int dh1 = (coordinates[3][2] - coordinates[0][2]) / (coordinates[3][1] - coordinates[0][1]);
                        // dh1 is the step per row along y, and dh2 the step per column along x.
                        // Both are truncated.
                        int dh2 = (coordinates[1][2] - coordinates[0][2]) / (coordinates[1][0] - coordinates[0][0]);

                        // In beide Richtungen geneigter Block: ein Tile pro Zelle.
                        for (int tile = coordinates[0][0]; tile < coordinates[1][0]; tile++) {
                            // Here tile walks x and place walks y, the reverse of the names in the
                            // other branches, but cellIndex is still indexed x first.
                            for (int place = coordinates[0][1]; place < coordinates[3][1]; place++) {

                                // Corner 0 height plus each axis offset times its gradient. With
                                // c0 = 0, dh2 = 5 and dh1 = 10, the cell two columns and one row
                                // in starts at 20, giving heights 20, 25, 35 and 30.
                                heights[0] = coordinates[0][2] + (tile - coordinates[0][0]) * dh2 +
                                                                 (place - coordinates[0][1]) * dh1;
                                heights[1] = heights[0] + dh2;
                                heights[2] = heights[0] + dh2 + dh1;
                                heights[3] = heights[0] + dh1;

                                TileMap.setCell(tiles[tileCount], heights, contact, pattern);

                                // Speichere den Tileindex.
                                TileMap.cellIndex [tile][place] = LevelLoader.tileCount;
                                // Each cell gets its own tile, so a 3 by 2 block adds six.
                                LevelLoader.tileCount ++;
                            }
                        }
                    }
                }
            }
        }

        try {
            // The same 100 millisecond pause as before the tile loop, with interruption ignored.
            Thread.sleep(100);
        }
        catch (InterruptedException e) {}

        // Always true. tileCount now holds the number of pool slots filled by this level.
        return true;
    }
}
