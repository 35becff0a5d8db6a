/*
 * Walks an object around a looping list of fixed-point waypoints, pausing at each, and picks a
 * walk frame from its heading. World.update calls update every tick and drops the object when it
 * returns false, while interact reports a marble hit once. After contact, type 1 freezes on frame
 * 14 and is removed after a wait, and other types keep walking.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PatrolSprite extends GameObject {
    /**
     * Gives walk frames 1,2,3,2 for x movement and 4,5,6,5 for y movement, plus frameOffset.
     */
    private static final int[] WALK_CYCLE = {1, 2, 3, 2};
    private Image[] frames;
    private byte speed;
    private int[][] waypoints;
    private byte waypointIndex;
    private byte facing;
    private int pauseTicks;
    private int stepTicks;
    private byte frameIndex;
    private int frameOffset;
    private boolean isSpecial;
    private boolean triggered;

    /**
     * path needs at least two points because update heads for path[1] first, and the height comes
     * from the centre (512, 512) of path[0]'s cell. frames needs 7 entries, or 15 for type 1,
     * which shifts frames by 7 and uses frame 14.
     */
    public PatrolSprite(World w, int[][] path, byte speed, Image[] frames, byte type) {
        super(w);
        state = 2;
        this.frames = frames;
        super.position[0] = path[0][0];
        super.position[1] = path[0][1];
        super.position[2] = TileMap.interpolate(TileMap.getCell(path[0][0] >> 10, path[0][1] >> 10), 512, 512);
        this.speed = speed;
        this.waypointIndex = 1;
        this.waypoints = path;
        this.triggered = false;
        this.facing = 0;
        this.pauseTicks = 0;
        this.stepTicks = 0;
        this.frameIndex = 0;
        if (type == 1) {
            this.isSpecial = true;
            this.frameOffset = 7;
        } else {
            this.isSpecial = false;
            this.frameOffset = 0;
        }

    }

    public final boolean update(int dTime, int mode) {
        if (!this.isSpecial || !this.triggered) {
            // The cap of 200 equals the snap window's half-width, so an axis never jumps across
            // its target. For example, from 250 short, a 200 step lands 50 short and snaps on the
            // next update.
            int move = dTime * this.speed;
            if (move > 200) {
                move = 200;
            }

            if (super.position[0] < this.waypoints[this.waypointIndex][0] + 200 && super.position[0] > this.waypoints[this.waypointIndex][0] - 200) {
                super.position[0] = this.waypoints[this.waypointIndex][0];
            } else if (super.position[0] < this.waypoints[this.waypointIndex][0]) {
                super.position[0] += move;
                this.facing = 1;
            } else if (super.position[0] > this.waypoints[this.waypointIndex][0]) {
                super.position[0] -= move;
                this.facing = 1;
            }

            // y is handled after x, so diagonal motion shows the y frames.
            if (super.position[1] < this.waypoints[this.waypointIndex][1] + 200 && super.position[1] > this.waypoints[this.waypointIndex][1] - 200) {
                super.position[1] = this.waypoints[this.waypointIndex][1];
            } else if (super.position[1] < this.waypoints[this.waypointIndex][1]) {
                super.position[1] += move;
                this.facing = 2;
            } else if (super.position[1] > this.waypoints[this.waypointIndex][1]) {
                super.position[1] -= move;
                this.facing = 2;
            }

            if (this.waypoints[this.waypointIndex][0] == super.position[0] && this.waypoints[this.waypointIndex][1] == super.position[1]) {
                this.facing = 0;
                this.frameIndex = 0;
                // The pause counts capped steps, not dTime. With a step of 50 it lasts 15 updates,
                // and the index then wraps after the last waypoint.
                this.pauseTicks += move;
                if (this.pauseTicks >= 750) {
                    this.pauseTicks = 0;
                    this.stepTicks = 0;
                    ++this.waypointIndex;
                    if (this.waypointIndex >= this.waypoints.length) {
                        this.waypointIndex = 0;
                    }
                }
            }

            // While paused, facing 0 makes render show the idle frame whatever frameIndex holds.
            this.stepTicks += move;
            if (this.stepTicks > 250) {
                this.stepTicks = 0;
                ++this.frameIndex;
                if (this.frameIndex >= WALK_CYCLE.length) {
                    this.frameIndex = 0;
                }
            }

            if (this.isSpecial && this.triggered) {
                return false;
            } else {
                return true;
            }
        } else if (this.pauseTicks < 5000) {
            this.pauseTicks += dTime;
            return true;
        } else {
            return false;
        }
    }

    public final void render(Graphics g, int x, int y) {
        if (this.isSpecial && this.triggered) {
            g.drawImage(this.frames[14], x - 0, y - 0, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.facing == 1) {
            g.drawImage(this.frames[WALK_CYCLE[this.frameIndex] + this.frameOffset], x - 0, y - 0, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.facing == 2) {
            g.drawImage(this.frames[WALK_CYCLE[this.frameIndex] + 3 + this.frameOffset], x - 0, y - 0, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(this.frames[0 + this.frameOffset], x - 0, y - 0, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    public final void interact(Marble marble) {
        // Both axes must be within 512, strictly. Nothing here clears triggered, so at most one
        // collision is reported: code 2 for type 1, 0 otherwise.
        if (marble.position[0] < super.position[0] + 512 && marble.position[0] > super.position[0] - 512 && marble.position[1] < super.position[1] + 512 && marble.position[1] > super.position[1] - 512 && !this.triggered) {
            this.triggered = true;
            this.pauseTicks = 0;
            if (this.isSpecial) {
                marble.onCollide(this, 2);
            } else {
                marble.onCollide(this, 0);
            }

        }
    }
}
