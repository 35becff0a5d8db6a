/**
 * Carries a two-player session over Bluetooth: host or join opens a BTServer or BluetoothClient
 * channel, handleStatus turns its connection result into a game state, and the send methods and
 * receiveMessage exchange small byte packets. Each packet starts with a type byte, either 11 for
 * per-frame level info or 12 for a game message whose second byte names the event, and every
 * sender puts -1 after the payload. Received values land in the public fields or in GameState
 * flags for the game loop to read, and ints travel big-endian through writeInt and readInt.
 */
public final class BluetoothProtocol {

    private static final int SPIELER_AUFLEGEN = 18;
    private static final int SPIELER_WARTEN = 19;
    private static final int ERR_KEIN_SERVER_GEFUNDEN = 1;
    private static final int ERR_ERFOLGREICH_VERBUNDEN = 0;
    private static final int MSG_PLAYER_QUIT = 29;
    private static final int MSG_PAUSE = 25;
    private static final int MSG_RESUME = 26;
    private static final int MSG_CLNT_RDY = 24;
    private static final int MSG_LOAD_PENDING = 23;
    private static final int MSG_GAMEMSG = 12;
    private static final int MSG_LEVELMSG = 11;

    /**
     * Filled by receiveMessage from the peer's level info and load packets; close resets
     * opponentTimeLeft and opponentScore to 0.
     */
    public int peerFrameTime;
    public int opponentTimeLeft;
    public int peerKeys;
    public int opponentScore;
    public int difficulty;
    public int playerSide;

    private BTSession channel;
    private boolean hosting;
    private boolean closed;
    private byte[] outBuffer;
    private byte[] packet;
    private byte[] buffer;

    private GameState gameState;
    private World world;

    public BluetoothProtocol(GameState gameState, World world) {
        this.gameState = gameState;
        this.world = world;
        buffer = new byte[16];
        // outBuffer and buffer are one array, so every sender writes into the same 16 bytes and
        // each packet overwrites the previous one; the load message is the longest at 11 bytes.
        outBuffer = buffer;
        hosting = false;
        closed = false;
    }

    public final void join() {
        // close drops any old channel and peer data first; closed is cleared afterwards because
        // close sets it whenever a channel existed.
        close();
        closed = false;
        channel = new BluetoothClient(this, "DD23031979DD23031979DD23031979DD", 64);
        channel.start();
        hosting = false;
    }

    public final void host() {
        close();
        closed = false;
        channel = new BTServer(this, "DD23031979DD23031979DD23031979DD", 64);
        channel.start();
        hosting = true;
    }

    public final boolean isHost() {
        return hosting;
    }

    public final boolean isReady() {
        // Needs a channel from join or host; after close the field is null and this call throws.
        return channel.isReady();
    }

    public final void close() {
        // closed is set only when a channel was open, but the secondary layer, opponent time and
        // score are cleared on every call.
        if (channel != null) {
            closed = true;
            channel.disconnect();
            channel = null;
        }
        world.secondaryLayer = null;
        opponentTimeLeft = 0;
        opponentScore = 0;
    }

    public final int receiveMessage() {
        // Returns the sub-type for the five known game messages and packet[0] otherwise, so a
        // level info packet returns 11, an unknown game message 12, and any other type its own
        // byte.
        packet = channel.receive();
        switch (packet[0]) {
            case MSG_LEVELMSG:
                // Level info layout: byte 0 is type 11, bytes 1-4 the frame time, bytes 5-8
                // the keys, all big-endian.
                peerFrameTime = readInt(packet, 1);
                peerKeys = readInt(packet, 5);
                break;

            case MSG_GAMEMSG:
                switch (packet[1]) {
                    case MSG_PLAYER_QUIT:
                        gameState.setState("S", SPIELER_AUFLEGEN);
                        return MSG_PLAYER_QUIT;

                    case MSG_CLNT_RDY:
                        gameState.resumePending = true;
                        return MSG_CLNT_RDY;

                    case MSG_PAUSE:
                        return MSG_PAUSE;

                    case MSG_RESUME:
                        return MSG_RESUME;

                    case MSG_LOAD_PENDING:
                        // Load layout: byte 2 level, byte 3 campaign flag (1 = campaign), bytes 4-7
                        // seed, byte 8 difficulty, byte 9 the receiver's side.
                        gameState.pendingLevel = packet[2];
                        if (packet[3] == 1) {
                            gameState.isCampaign = true;
                        } else {
                            gameState.isCampaign = false;
                        }
                        int levelSeed = readInt(packet, 4);
                        difficulty = packet[8];
                        // The sender keeps the opposite side for itself in sendLoadLevel, so the
                        // two players end up with sides 1 and 2.
                        playerSide = packet[9];
                        // sendLoadLevel seeded Main with this same value, so both ends start the
                        // level from one seed.
                        Main.seed(levelSeed);
                        new StringBuffer().append("BT loadlevel: ").append(gameState.pendingLevel).append(" seed: ").append(levelSeed).append(" difficulty: ").append(difficulty).append(" empfangen").toString();
                        gameState.loadLevelPending = true;
                        return MSG_LOAD_PENDING;
                }
                break;
        }
        return packet[0];
    }

    public final void sendLevelInfo(int frameTime, int keys) {
        int offset = 0;
        outBuffer[offset++] = MSG_LEVELMSG;
        // Writes the layout receiveMessage reads for type 11, then the -1 marker at byte 9.
        offset = writeInt(outBuffer, offset, frameTime);
        offset = writeInt(outBuffer, offset, keys);
        outBuffer[offset] = -1;
        channel.send(outBuffer);
    }

    public final void sendLoadLevel(int level, boolean campaign, int difficulty, boolean mirror) {
        // The low 32 bits of the clock serve as the seed, applied here and sent in bytes 4-7.
        int seed = (int) System.currentTimeMillis();
        Main.seed(seed);
        buffer[0] = MSG_GAMEMSG;
        buffer[1] = MSG_LOAD_PENDING;
        buffer[2] = (byte) level;
        if (campaign) {
            buffer[3] = 1;
        } else {
            buffer[3] = 0;
        }
        writeInt(buffer, 4, seed);
        buffer[8] = (byte) difficulty;
        // mirror gives the peer side 2 and this end side 1; without it the sides are swapped.
        if (mirror) {
            buffer[9] = 2;
            playerSide = 1;
        } else {
            buffer[9] = 1;
            playerSide = 2;
        }
        buffer[10] = -1;
        this.difficulty = difficulty;
        new StringBuffer().append("Bt sende LoadLevel: ").append(level).append(" seed: ").append(seed).toString();
        channel.send(buffer);
    }

    public final void sendReady() {
        buffer[0] = MSG_GAMEMSG;
        buffer[1] = MSG_CLNT_RDY;
        buffer[2] = -1;
        channel.send(buffer);
    }

    public final void sendPause() {
        buffer[0] = MSG_GAMEMSG;
        buffer[1] = MSG_PAUSE;
        buffer[2] = -1;
        channel.send(buffer);
    }

    public final void sendResume() {
        buffer[0] = MSG_GAMEMSG;
        buffer[1] = MSG_RESUME;
        buffer[2] = -1;
        channel.send(buffer);
    }

    public final void sendQuit() {
        buffer[0] = MSG_GAMEMSG;
        buffer[1] = MSG_PLAYER_QUIT;
        buffer[2] = -1;
        // The null check lets a quit be sent after close or before any channel was opened.
        if (channel != null) {
            channel.send(buffer);
        }
    }

    // Writes a big-endian int and returns the offset after it.
    public final int writeInt(byte[] buf, int offset, int value) {
        // Example: 258 is written as 0, 0, 1, 2 and the returned offset is four past the start.
        buf[offset++] = (byte) (value >> 24);
        buf[offset++] = (byte) (value >> 16);
        buf[offset++] = (byte) (value >> 8);
        buf[offset++] = (byte) (value);
        return offset;
    }

    // Reads a big-endian int.
    public final int readInt(byte[] buf, int offset) {
        // Bytes are signed, so each lower byte is masked to stop sign extension; the top byte
        // needs no mask because its shift leaves only its own 8 bits. Example: bytes 0, 0, 1, -1
        // give 256 | 255 = 511.
        return (buf[offset++] << 24) | (buf[offset++] << 16 & 0xFF0000) | (buf[offset++] << 8 & 0xFF00) | (buf[offset] & 0xFF);
    }

    public final void handleStatus(int status) {
        // Status 0 means connected: the server side goes to state 25 and the client to
        // SPIELER_WARTEN; status 1 and every other value go to SPIELER_AUFLEGEN.
        switch (status) {
            default:
                gameState.setState("S", SPIELER_AUFLEGEN);
                new StringBuffer().append("BT faliure. Error #").append(status).toString();
                break;

            case ERR_ERFOLGREICH_VERBUNDEN:
                if (channel.isServer()) {
                    gameState.setState("S", 25);
                    return;
                } else {
                    gameState.setState("S", SPIELER_WARTEN);
                    return;
                }

            case ERR_KEIN_SERVER_GEFUNDEN:
                gameState.setState("S", SPIELER_AUFLEGEN);
                break;
        }
    }
}
