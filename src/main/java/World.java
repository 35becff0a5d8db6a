/**
 * Holds one level's shared state: gravity, daze and crash heights, goal, two Layers, up to 40
 * actors, the Navigator, images and sprites. reset empties it between levels, addActor fills the
 * first free slot, and update advances the layers in an order set by gameState.multiplayerStatus,
 * then every other non-null actor, freeing slots whose update returns false.
 */
public final class World {
    public static boolean active = true;
    public int flyGravity;
    public int rollGravity;
    public int duration;
    public TriggerArea goal;
    public GameCanvas gameView;
    public GameState gameState;
    public Layer primaryLayer;
    public Layer secondaryLayer;
    public GameObject[] actors;
    public int actorCount;
    public int dazeHeight;
    public int crashHeight;
    public Navigator navigator;
    public LevelImages levelImages;
    public SpriteSheet sprites;

    public World(GameCanvas gameView) {
        this.gameView = gameView;
        this.duration = 0;
        this.rollGravity = 7500;
        this.flyGravity = 7500;
        this.dazeHeight = 2048;
        this.crashHeight = 3072;
        this.navigator = new Navigator();
        // The 40 recurs as a literal in reset and addActor, so a new size must be changed in all
        // three places.
        this.actors = new GameObject[40];
        this.actorCount = 0;
        this.levelImages = new LevelImages();
        this.sprites = new SpriteSheet();
    }

    /**
     * Empties every slot and zeroes actorCount so addActor starts again at slot 0, after the
     * navigator's tile reset and the image releases.
     */
    public final void reset() {
        this.goal = null;
        this.navigator.sleepAndReset();
        this.levelImages.release();
        this.sprites.releaseImages();

        for(int i = 0; i < 40; ++i) {
            this.actors[i] = null;
        }

        this.actorCount = 0;
        System.gc();

        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Puts the object in the first free slot of 40 and returns false when all are full. actorCount
     * is one past the highest slot in use and does not go down when update nulls a slot.
     */
    public final boolean addActor(GameObject o) {
        byte i = 0;
        boolean hasMore = i < 40;

        do {
            if (!hasMore) {
                return false;
            }

            if (this.actors[i] == null) {
                this.actors[i] = o;
                if (i >= this.actorCount) {
                    this.actorCount = i + 1;
                }
                return true;
            }

            ++i;
            hasMore = i < 40;
        } while(true);
    }

    public final void update(int dt, int mode) {
        StringBuffer sb = new StringBuffer();
        sb.append("World.update").append(mode);
        sb.toString();
        // A dt of 0 skips the whole tick, layers and actors alike.
        if (dt != 0) {
            try {
                // Status 0 updates only the primary layer. Status 1 updates the secondary before
                // the primary, and any other value updates the primary then the secondary.
                if (this.gameState.multiplayerStatus == 0) {
                    this.primaryLayer.update(dt, mode);
                } else {
                    if (this.gameState.multiplayerStatus == 1) {
                        this.secondaryLayer.update(dt, mode);
                    }

                    this.primaryLayer.update(dt, mode);
                    if (this.gameState.multiplayerStatus != 1) {
                        this.secondaryLayer.update(dt, mode);
                    }
                }

                // Layer entries are skipped here, and an actor whose update returns false loses
                // its slot.
                for(int i = 0; i < this.actorCount; ++i) {
                    if (this.actors[i] != null && !(this.actors[i] instanceof Layer) && !this.actors[i].update(dt, mode)) {
                        this.actors[i] = null;
                    }
                }

            } catch (Exception e) {
                sb = new StringBuffer();
                sb.append("World.update ").append(e);
                sb.toString();
                // Any exception leaves as a RuntimeException whose message is "World: update()"
                // followed by the original exception.
                throw new RuntimeException((new StringBuffer()).append("World: update()").append(e).toString());
            }
        }
    }
}
