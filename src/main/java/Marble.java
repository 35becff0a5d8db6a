/*
 * Simulates a marble rolling, flying and bouncing over a tiled height map in fixed point, where
 * 1024 is one tile or one unit and state2 holds position then velocity. update first lets
 * considerMarbleMode run timed modes. When the marble is free, update calls updateTimeSplit, which
 * runs updateStep and halves the step recursively when a step is rejected. updateStep integrates
 * state2 through the solver, which calls back emit for the derivative, then hands the result to
 * updateState; updateState asks checkCollision for a contact code and either accepts the move or
 * reflects the velocity for a retry. The on* handlers change mode, external force, score or time,
 * and animate and drawMarble turn mode and velocity into a sprite frame masked by the level's
 * shadow map.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply setState; the image fields frameData, drawBuffer, frameWidths, frameHeights,
 * levelImages and shadowMap are only read here, so they must be set before animate or drawMarble
 * runs.
 */
public abstract class Marble extends GameObject implements Emitter {

    /**
     * Scratch arrays are allocated once and reused across calls; normalForce holds the gravity
     * share along the surface normal inside emit.
     */
    private int[] normalForce = new int[3];
    /**
     * Edge codes 4..7 for the two cell edges next to the current quarter, and their
     * navigator.transitionType results, filled by checkCollision.
     */
    private int[] edgeTiles = new int[2];
    private int[] edgeValues = new int[2];
    /**
     * Solver output for one step, position then velocity; it is zeroed before every solve.
     */
    private int[] solvedPos = new int[6];
    /**
     * Normal before the step, compared afterwards to detect a change of slope.
     */
    private int[] oldNormal = new int[3];
    /**
     * Normal written by checkCollision for the candidate position; copied into normal only when
     * updateState accepts the move.
     */
    private int[] newNormal = new int[3];
    /**
     * Filled by navigator.chooseDirection: [0] is the contact height used for z, and [1] is 0 or 1
     * to pick an edge, or 2 or 3 as a special code.
     */
    private int[] contactInfo = new int[2];
    /**
     * Copy of state2 at the start of a step, restored when the step is rejected.
     */
    private int[] savedState = new int[6];

    public int controlMode;

    /**
     * 0 runs physics with no timer; 1 waits for startTime and then places the marble at
     * respawnPoint; 6 clears every force each frame and sets stopped once the marble is slow or in
     * the air.
     */
    protected int mode;
    protected int startTime;
    protected int fallStartTime;
    protected int landStartTime;
    protected int flyStartTime;
    protected int stopStartTime;
    protected boolean nearFloor;
    /**
     * Only when true does update call considerDynamicObjects; the constructor sets it false.
     */
    protected boolean considerFlag;
    protected Tube respawnPoint;
    /**
     * The centre sits radius above the surface, divided by normal[2], so the lift grows on slopes.
     */
    protected int radius;
    /**
     * Time of the step being simulated; during split steps it holds a midpoint, and update resets
     * it to intTime.
     */
    protected int currentTime;
    /**
     * Player push; emit uses only x and y, scaled by tileFriction and by how flat the surface is
     * on that axis.
     */
    protected int[] impulse;
    protected int impulseTime;
    /**
     * Acceleration added to emit's output on all three axes until extraVelTime runs out.
     */
    protected int[] extraVel;
    protected int extraVelTime;
    protected boolean stuck;
    protected boolean locked;
    protected boolean hasLanded;
    protected boolean toggleFlag;
    /**
     * While set, emit applies gravity alone and the cap on speed is 15000 instead of 8000.
     */
    protected boolean airborne;
    /**
     * Set by checkCollision on touchdown and consumed once by update to judge the landing.
     */
    protected boolean justLanded;
    /**
     * Height where the current flight began; compared with the landing height to stun or daze, and
     * with the current height to detect a deep fall.
     */
    protected int flyFromZ;
    /**
     * Taken from the cell's control value; scales the player impulse in emit.
     */
    protected int tileFriction;
    /**
     * Taken from the cell's drag value; the magnitude of the braking term in emit.
     */
    protected int tileDrag;
    /**
     * Unit normal of the surface under the marble, length 1024.
     */
    protected int[] normal;
    /**
     * Integrates the six components of state2 over one step, with this marble's emit as the
     * derivative.
     */
    protected Rasterizer solver = new Interpolator(6);

    /**
     * x and y are tile coordinates times 1024, so tile index is the value shifted right by 10; the
     * array is created in setStart, which must run before update, emit or getPosition.
     */
    public int[] state2;
    /**
     * Cleared once a flight drops more than 7168 below flyFromZ.
     */
    public boolean rolling;
    public int score;
    /**
     * Milliseconds; addPoints ignores all points once this is zero or below.
     */
    public int timeLeft;
    public int finishTime;
    public boolean finished;
    public boolean stopped;
    public int bonusCount;
    /**
     * Velocity length computed at each step and used for caps, thresholds and collision decisions.
     */
    public int speed;
    public int tileX;
    public int tileY;
    /**
     * Set on the other marble by collidedWithMarble and cleared at each update; while set,
     * checkCollision rejects a step that sinks more than 500 below the surface.
     */
    public boolean bounced;

    /**
     * Time multiplied by speed, summed while the direction of travel holds; each 0xfa000 advances
     * one rolling frame.
     */
    private int rollAccum;
    /**
     * animFrames row used on the last rolling frame; a change of row restarts the cycle.
     */
    private int lastDirection;

    /**
     * Rows 1 and 2 are the stun and daze sequences picked by animSet; rows 3 to 10 are three-frame
     * rolling cycles picked by direction in animate.
     */
    static final int[][] animFrames = { {0,0,0,0,0,0,0,0,0,0,0}, {10,11,12,13}, {14,15,16,17,18,19},
        {5,3,4}, {3,5,4}, {1,7,4}, {7,1,4}, {8,0,4}, {0,8,4}, {2,6,4}, {6,2,4} };

    /**
     * Milliseconds since the last frame advance; set to 10000 on entering a mode so the next
     * animate call advances at once.
     */
    protected int animTimer;

    protected int animSet;

    protected int animFrame;

    protected int[][] frameData;

    protected int[] drawBuffer;

    /**
     * Index into frameData, frameWidths and frameHeights, chosen by animate.
     */
    protected int frame;

    protected short[] frameWidths;

    protected short[] frameHeights;

    protected LevelImages levelImages;

    /**
     * One byte per shadow-map pixel, row-major with levelImages.shadowWidth; non-zero entries
     * above the marble's depth hide its pixels.
     */
    public byte[] shadowMap;

    public Marble(World world) {
        super(world);
        // Starts flat, pointing straight up; state2 is not created until setStart.
        normal = new int[] {0,0,1024};
        impulse = new int[3];
        super.screenPos = new int[3];
        extraVel = new int[3];
        considerFlag = false;
    }

    /**
     * Puts the marble at the centre of tile (p[0], p[1]) with no velocity and z 0; for p = (5, 7)
     * x is 5*1024+512 = 5632 and y is 7680.
     */
    public void setStart(int[] p) {
        mode = 0;
        state = 3;
        toggleFlag = true;
        airborne = false;
        justLanded = false;
        state2 = new int[6];
        frame = 4;
        rolling = true;
        extraVelTime = 0;
        speed = 0;
        stopped = false;
        rollAccum = 0;
        lastDirection = 3;
        state2[3] = 0;
        state2[4] = 0;
        state2[5] = 0;
        tileX = p[0];
        tileY = p[1];
        state2[0] = (tileX << 10) + 512;
        state2[1] = (tileY << 10) + 512;

        // Normal, friction and drag come from the cell only when it exists; otherwise the previous
        // values stay.
        ShortQuad cell = TileMap.getCell(tileX, tileY);
        int side = TileMap.sideOf(512, 512);
        if (cell != null) {
            TileMap.getTriangle(cell, side, normal);
            tileFriction = cell.control;
            tileDrag = cell.drag;
        }
    }

    protected abstract void setState(int state);

    /**
     * Copies the components rather than keeping the array, so the caller may reuse force;
     * updateStep counts the time down and clears the force on the step after it goes below zero.
     */
    public final void setExternalForce(int[] force, int timeUntilCutoff) {
        extraVel[0] = force[0];
        extraVel[1] = force[1];
        extraVel[2] = force[2];
        extraVelTime = timeUntilCutoff;
    }

    public final void setExternalForce(int x, int y, int z, int timeUntilCutoff) {
        extraVel[0] = x;
        extraVel[1] = y;
        extraVel[2] = z;
        extraVelTime = timeUntilCutoff;
    }

    /**
     * Derivative for the solver. in and out are (x, y, z, vx, vy, vz); out holds the velocity
     * followed by the acceleration. dt, the step length, is the divisor for the unit vector and
     * must be non-zero whenever the velocity is non-zero.
     */
    public final void emit(int[] in, int dt, int[] out) {
        int mag;
        int gravity;

        new StringBuffer().append("Marble.derivey:  POS_X=").append(in[0]).append(" POS_Y=").append(in[1])
                .append(" POS_Z=").append(in[2]).append(" VEL_X=").append(in[3]).append(" VEL_Y=").append(in[4])
                .append(" VEL_Z=").append(in[5]).toString();

        mag = 0;

        try {
            // Velocity length from the sum of squares shifted down by 10; if the call throws, mag
            // stays 0, so the position is held and no drag is applied.
            mag = Distance.sqrt((in[3] * in[3] + in[4] * in[4] + in[5] * in[5]) >> 10);
        } catch (RuntimeException e) {
            new StringBuffer().append("Marble.derive ").append(e).toString();
        }

        // In the air only gravity acts, world.flyGravity per axis unit. Tile friction, slope and
        // drag are ignored.
        if (airborne) {
            out[0] = in[3];
            out[1] = in[4];
            out[2] = in[5];
            out[3] = 0;
            out[4] = 0;
            out[5] = -world.flyGravity;
        } else {
            // When mag rounds to 0 the position does not move, so tiny leftover velocities do not
            // creep the marble.
            if (mag > 0) {
                out[0] = in[3];
                out[1] = in[4];
                out[2] = in[5];
            } else {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
            }

            out[3] = 0;
            out[4] = 0;
            out[5] = 0;

            // Gravity scaled by the normal's z; on flat ground normal is (0, 0, 1024), so gravity
            // equals rollGravity.
            gravity = (world.rollGravity * normal[2]) >> 10;

            // Component of gravity pressed into the surface; subtracting the full gravity and
            // adding this back leaves only the pull along the slope.
            normalForce[0] = (gravity * normal[0]) >> 10;
            normalForce[1] = (gravity * normal[1]) >> 10;
            normalForce[2] = (gravity * normal[2]) >> 10;

            // Player impulse weakens on an axis the surface tilts along; for normal[0] = 300, ax
            // is 724, so an impulse of 1000 with tileFriction 1024 gives (724*1000>>10)*1024>>10 =
            // 707.
            int ax = 1024 - (normal[0] > 0 ? normal[0] : -normal[0]);
            int ay = 1024 - (normal[1] > 0 ? normal[1] : -normal[1]);

            out[3] += (((ax * impulse[0]) >> 10) * tileFriction) >> 10;
            out[4] += (((ay * impulse[1]) >> 10) * tileFriction) >> 10;

            out[3] += normalForce[0];
            out[4] += normalForce[1];
            // On flat ground normalForce[2] equals rollGravity, so the vertical acceleration nets
            // to 0 and x and y get nothing from gravity.
            out[5] += -world.rollGravity + normalForce[2];

            if (mag > 0) {
                int[] unit = new int[3];
                int[] corr = new int[3];

                unit[0] = (in[3] << 10) / dt;
                unit[1] = (in[4] << 10) / dt;
                unit[2] = (in[5] << 10) / dt;

                // Drag of magnitude tileDrag against the velocity direction. If it would exceed
                // the unit-vector term on any axis, the unit vector is used instead, which limits
                // braking near rest.
                corr[0] = (in[3] * tileDrag) / mag;
                corr[1] = (in[4] * tileDrag) / mag;
                corr[2] = (in[5] * tileDrag) / mag;

                int useX = corr[0], useY = corr[1], useZ = corr[2];

                // One axis exceeding its limit switches all three axes to the unit-vector term
                // together, keeping the braking direction intact.
                if (Math.abs(corr[0]) > Math.abs(unit[0]) || Math.abs(corr[1]) > Math.abs(unit[1]) || Math.abs(corr[2]) > Math.abs(unit[2])) {
                    useX = unit[0];
                    useY = unit[1];
                    useZ = unit[2];
                }

                out[3] -= useX;
                out[4] -= useY;
                out[5] -= useZ;
            }
        }

        // The external force applies both in the air and on the ground.
        out[3] += extraVel[0];
        out[4] += extraVel[1];
        out[5] += extraVel[2];

        new StringBuffer().append("Marble.derivey': POS_X=").append(out[0]).append(" POS_Y=").append(out[1])
                .append(" POS_Z=").append(out[2]).append(" VEL_X=").append(out[3]).append(" VEL_Y=").append(out[4])
                .append(" VEL_Z=").append(out[5]).toString();
    }

    public final void getPosition(int[] out) {
        out[0] = state2[0];
        out[1] = state2[1];
        out[2] = state2[2];
    }

    /**
     * x and y are offsets inside the tile (0..1023), as onPlatform's masking shows, while the cell
     * comes from tileX and tileY; z becomes the surface height plus radius*1024/normal[2], so
     * radius 300 on flat ground lifts by 300 and at normal[2] = 512 by 600.
     */
    public final void snapToSurface(int x, int y) {
        ShortQuad cell = null;
        int side;
        int height;
        short value1;

        cell = TileMap.getCell(tileX, tileY);
        if (cell != null) {
            side = TileMap.sideOf(x, y);
            TileMap.getTriangle(cell, side, normal);
        }

        // normal[2] must be non-zero here; if the cell is missing, the previous normal is used and
        // z is left as it was.
        height = (radius << 10) / normal[2];

        if (cell != null) {
            value1 = TileMap.interpolate(cell, x, y);
            state2[2] = height + value1;
            tileFriction = cell.control;
            tileDrag = cell.drag;
        }
    }

    /**
     * Returns 1 for a free or airborne move, 2 for resting contact, 4/8/16/32 for cell-edge walls,
     * 64..512 for diagonal walls and 1024 to reject a step. It may rewrite pos[2], pos[5] and the
     * flight flags, and it writes the surface normal into sphereHeight.
     */
    public final int checkCollision(int dt, int[] pos, int[] sphereHeight, boolean toCheck) {
        int cellX, cellY;
        int driveToCellX, driveToCellY;

        // Flat default, kept when the cell is missing.
        sphereHeight[0] = 0;
        sphereHeight[1] = 0;
        sphereHeight[2] = 1024;

        // Only cells 1..0x8e are handled; anything outside makes the marble airborne and returns
        // 1.
        cellX = pos[0] >> 10;
        cellY = pos[1] >> 10;

        if (!(cellX < 1 || cellX > 0x8e || cellY < 1 || cellY > 0x8e)) {
            // Offset inside the cell, 0..1023.
            driveToCellX = pos[0] - (cellX << 10);
            driveToCellY = pos[1] - (cellY << 10);

            ShortQuad quad = null;
            int quadType, side;
            short quadZ;
            int prevZ;

            // which quarter of the cell the position lies in
            if (driveToCellX < 512) {
                if (driveToCellY < 512) {
                    // Quarters go 0 low x and low y, 1 high x and low y, 2 high x and high y, 3
                    // low x and high y; offsets (700, 200) give quarter 1 with edges 4 and 5.
                    quadType = 0;
                } else {
                    quadType = 3;
                }
            } else if (driveToCellY < 512) {
                quadType = 1;
            } else {
                quadType = 2;
            }

            // Each quarter checks the two cell edges next to it; codes 4..7 are passed to
            // navigator.transitionType together with the cell.
            switch (quadType) {

                case 0:
                    edgeTiles[0] = 4;
                    edgeTiles[1] = 7;
                    edgeValues[0] = navigator.transitionType(cellX, cellY, 4);
                    edgeValues[1] = navigator.transitionType(cellX, cellY, 7);
                    break;

                case 1:
                    edgeTiles[0] = 4;
                    edgeTiles[1] = 5;
                    edgeValues[0] = navigator.transitionType(cellX, cellY, 4);
                    edgeValues[1] = navigator.transitionType(cellX, cellY, 5);
                    break;

                case 2:
                    edgeTiles[0] = 5;
                    edgeTiles[1] = 6;
                    edgeValues[0] = navigator.transitionType(cellX, cellY, 5);
                    edgeValues[1] = navigator.transitionType(cellX, cellY, 6);
                    break;

                case 3:
                    edgeTiles[0] = 6;
                    edgeTiles[1] = 7;
                    edgeValues[0] = navigator.transitionType(cellX, cellY, 6);
                    edgeValues[1] = navigator.transitionType(cellX, cellY, 7);
                    break;
            }

            quad = TileMap.getCell(cellX, cellY);
            int z1, z2;

            if (quad != null) {
                quadZ = TileMap.interpolate(quad, driveToCellX, driveToCellY);
                side = TileMap.sideOf(driveToCellX, driveToCellY);
                TileMap.getTriangle(quad, side, sphereHeight);
                // Lift of the centre above the surface, as in snapToSurface; z2 is the lowest
                // height the centre may take here.
                z1 = (radius << 10) / sphereHeight[2];
                z2 = z1 + quadZ;
            } else {
                // With no cell, the floor value is so low that the surface never pushes the marble
                // up.
                z2 = -31744;
            }

            navigator.chooseDirection(radius, z2, cellX, cellY, driveToCellX, driveToCellY, edgeTiles, edgeValues, quadType, sphereHeight, contactInfo);

            prevZ = pos[2];

            // Set only on the retry after three failed solves, this forces a landing at the
            // contact height with no vertical speed.
            if (toCheck) {
                pos[5] = 0;
                airborne = false;
                justLanded = true;
                pos[2] = contactInfo[0];
                flyFromZ = pos[2];
            }

            // Keeps the marble between two diagonal limits x + y = navigator.borderLeft and
            // x + y = navigator.borderRight. Hitting one at speed 600 or more reports a diagonal
            // wall, so velocity is reflected.
            if (pos[1] < navigator.borderLeft - pos[0]) {
                pos[1] = navigator.borderLeft - pos[0];
                if (speed >= 600) {
                    return 64;
                } else {
                    return airborne ? 1 : 2;
                }
            }

            if (pos[1] > navigator.borderRight - pos[0]) {
                pos[1] = navigator.borderRight - pos[0];
                if (speed >= 600) {
                    return 256;
                } else {
                    return airborne ? 1 : 2;
                }
            }

            // Leaving the ground: the contact must lie more than 7000*dt/1024 below the old
            // height, about 273 for dt 40, so small dips are followed instead.
            if (contactInfo[0] + ((7000 * dt) >> 10) < prevZ) {
                if (!airborne) {
                    airborne = true;
                    flyFromZ = prevZ;
                }
                return 1;
            }

            // First contact after a flight: vertical speed is dropped and justLanded is raised for
            // update to judge the fall; only the primary marble vibrates.
            if (airborne) {
                pos[5] = 0;
                airborne = false;
                justLanded = true;
                if (this == world.primaryLayer && (Main.info.vibrationOn == 1)) {
                    Main.display.vibrate(120);
                }
            }

            // A centre below the surface-plus-radius height is lifted onto it, unless a
            // just-bounced marble would be lifted more than 500, which rejects the step.
            if (prevZ < z2) {
                if (bounced && z2 - prevZ > 500) {
                    return 1024;
                }
                pos[2] = z2;
            }

            // Contact within radius/5 above, or anywhere below, the old height counts as resting
            // on the floor.
            if (contactInfo[0] - prevZ < radius / 5) {
                pos[2] = contactInfo[0];
                nearFloor = true;
                return 2;
            }

            nearFloor = false;
            if (!airborne) {
                pos[2] = contactInfo[0];
            }

            // Code 2 marks a diagonal wall, reported by quarter so updateState can pick the mirror
            // axis.
            if (contactInfo[1] == 2) {
                switch (quadType) {
                    case 0:
                        return 64;

                    case 1:
                        return 128;

                    case 2:
                        return 256;

                    case 3:
                        return 512;
                }
                return 64;
            }
            if (contactInfo[1] == 3) {
                return 2;
            }
            // contactInfo[1] must be 0 or 1 here; that edge blocks only when its transition type
            // is 2, and edge codes 4, 5, 6 and 7 map to results 4, 8, 16 and 32.
            if (edgeValues[contactInfo[1]] != 2) {
                return 2;
            }

            switch (edgeTiles[contactInfo[1]]) {
                case 4:
                    return 4;

                case 5:
                    return 8;

                case 6:
                    return 16;

                case 7:
                    return 32;
            }

            return 4;

        } else {
            // Outside the handled cells the flight starts from the current height in state2, not
            // from pos.
            if (!airborne) {
                airborne = true;
                flyFromZ = state2[2];
            }
        }

        return 1;
    }

    /**
     * Each marble offers itself to the other marble, when two exist, and to every non-null actor;
     * any exception is rethrown as a RuntimeException carrying its text.
     */
    protected final void considerDynamicObjects() {
        try {
            if (world.secondaryLayer != null) {
                if (this == world.primaryLayer) {
                    world.secondaryLayer.interact(this);
                } else {
                    world.primaryLayer.interact(this);
                }
            }

            for (int i = 0; i < world.actorCount; i++) {
                if (world.actors[i] != null) {
                    world.actors[i].interact(this);
                }
            }
        } catch (Exception e) {
            new StringBuffer().append("Marble.considerDynamicObjects ").append(e).toString();
            throw new RuntimeException("Marble: considerDynamicObjects()" + e);
        }
    }

    /**
     * Advances timed modes. Returns true while the mode holds the marble still, in which case
     * update skips physics. Mode 4 waits 1650 ms, 2 lasts 4000 ms, 3 turns into falling mode 5
     * after 1400 ms, and 5 removes or respawns the marble after 2000 ms.
     */
    protected final boolean considerMarbleMode() {
        try {
            boolean ret = false;

            switch (mode) {
                case 4:
                    // On expiry animFrame returns to 0, so the next rolling frame starts its cycle
                    // fresh.
                    if (currentTime > stopStartTime + 1650) {
                        mode = 0;
                        animFrame = 0;
                        ret = false;
                    } else {
                        ret = true;
                    }
                    break;

                case 2:
                    // Physics keeps running during this mode, since the result stays false.
                    if (currentTime > flyStartTime + 4000) {
                        mode = 0;
                    }
                    ret = false;
                    break;

                case 3:
                    if (currentTime > landStartTime + 1400) {
                        mode = 5;
                        fallStartTime = currentTime;
                        // The drop into mode 5 also sets state 4, the state that
                        // collidedWithMarble refuses to handle.
                        state = 4;
                    }
                    ret = true;
                    break;

                case 5:
                    if (currentTime > fallStartTime + 2000) {
                        setState(1);
                        // A locked marble returns right after setState(1), skipping the sound and
                        // the hasLanded reset.
                        if (locked) {
                            return true;
                        }
                        hasLanded = false;

                        if (this == world.primaryLayer) {
                            if (toggleFlag) {
                                Main.playSound(Main.launch);
                                toggleFlag = false;
                                return true;
                            } else {
                                Main.playSound(Main.launch);
                                toggleFlag = true;
                                return true;
                            }
                        }
                    }
                    ret = true;
                    break;

                case 6:
                    impulse[0] = 0;
                    impulse[1] = 0;
                    impulse[2] = 0;
                    impulseTime = 0;
                    extraVel[0] = 0;
                    extraVel[1] = 0;
                    extraVel[2] = 0;
                    extraVelTime = 0;
                    // Stopped is judged on the absolute value of the summed velocity components
                    // being below 350, or on being airborne; physics keeps running either way.
                    if ((Math.abs(state2[3] + state2[4] + state2[5]) < 350) || airborne) {
                        stopped = true;
                        ret = false;
                    } else {
                        ret = false;
                    }
                    break;

                case 1:
                    // Holds the marble until startTime; after that respawnPoint must be non-null.
                    if (startTime > currentTime) {
                        ret = true;
                    } else {
                        int newVelX;
                        int newVelY;

                        if (respawnPoint.type == 3) {
                            // Reads as (no secondary layer and impulse[0] <= 0) or controlMode 1,
                            // since && binds tighter than ||; only a tube of type 3 has the
                            // alternative exit.
                            if (world.secondaryLayer == null && impulse[0] <= 0 || controlMode == 1) {
                                tileX = respawnPoint.outPos[0];
                                tileY = respawnPoint.outPos[1];
                                newVelX = respawnPoint.outPos[2];
                                newVelY = respawnPoint.outPos[3];
                            } else {
                                tileX = respawnPoint.outPosAlt[0];
                                tileY = respawnPoint.outPosAlt[1];
                                newVelX = respawnPoint.outPosAlt[2];
                                newVelY = respawnPoint.outPosAlt[3];
                            }
                        } else {
                            tileX = respawnPoint.outPos[0];
                            tileY = respawnPoint.outPos[1];
                            newVelX = respawnPoint.outPos[2];
                            newVelY = respawnPoint.outPos[3];
                        }

                        // Placed at the exit tile's centre at the bare surface height, with the
                        // tube's exit velocity in x and y and none in z.
                        state2[0] = (tileX << 10) + 512;
                        state2[1] = (tileY << 10) + 512;
                        ShortQuad quad = TileMap.getCell(tileX, tileY);
                        state2[2] = TileMap.interpolate(quad, 512, 512);
                        state2[3] = newVelX;
                        state2[4] = newVelY;
                        state2[5] = 0;
                        impulse[0] = 0;
                        impulse[1] = 0;
                        mode = 0;
                        state = 3;
                        respawnPoint = null;

                        ret = false;
                    }
                    break;

                default:
                    ret = false;
                    break;
            }

            return ret;
        } catch (Exception e) {
            new StringBuffer().append("Marble.considerMarbleMode ").append(e).toString();
            throw new RuntimeException("Marble: considerMarbleMode()" + e);
        }
    }

    /**
     * Default no-op hooks that subclasses may override.
     */
    public void interact(Marble m) {
    }

    public void onRegion(RectRegion r) {
    }

    public void onGoal(int bonus) {
    }

    public void onSpawn(Tube t) {
    }

    public void onMine(Mine m) {
    }

    /**
     * Ignored while World.active is false; type 0 stuns the marble into mode 3, type 2 gives 3 s
     * and 3000 points before difficulty scaling, and other types do nothing.
     */
    public final void onCollide(PatrolSprite p, int type) {
        if (!World.active) {
            return;
        }

        if (type == 0) {
            mode = 3;
            landStartTime = currentTime;
            animFrame = 0;
            animTimer = 10000;
            animSet = 1;

            // Sounds play only for the primary marble and only when the clip is not already
            // playing, so repeated hits do not restart it.
            if (this == world.primaryLayer) {
                if (!Main.isPlaying(Main.flipperUp)) {
                    Main.playSound(Main.flipperUp);
                }
            }
        } else if (type == 2) {
            addTime(3, false);
            addPoints(3000);
            if (this == world.primaryLayer) {
                if (!Main.isPlaying(Main.cylinderLoop)) {
                    Main.playSound(Main.cylinderLoop);
                }
            }
        }
    }

    /**
     * Any contact while the world is active stuns the marble and restarts the stun timer.
     */
    public final void onPatroller(Patroller e) {
        if (!World.active) {
            return;
        }

        mode = 3;

        landStartTime = currentTime;
        animFrame = 0;
        animTimer = 10000;
        animSet = 1;
        if (this == world.primaryLayer) {
            if (!Main.isPlaying(Main.launchCharge)) {
                Main.playSound(Main.launchCharge);
            }
        }
    }

    public final void onPlayer2Hit(Player2 p, int type) {
        if (!World.active) {
            return;
        }

        if (type == 0) {
            // A hit of type 0 counts only once p.frameIndex has reached 5.
            if (p.frameIndex < 5) {
                return;
            }

            mode = 3;
            landStartTime = currentTime;
            animFrame = 0;
            animTimer = 10000;
            animSet = 1;
            if (this == world.primaryLayer) {
                if (!Main.isPlaying(Main.sparkRoll)) {
                    Main.playSound(Main.sparkRoll);
                }
            }
        } else if (type == 1) {
            // Type 1 dazes the marble unless p.moveState is 6.
            if (p.moveState != 6) {
                mode = 2;
                flyStartTime = currentTime;
                animFrame = 0;
                animTimer = 10000;
                animSet = 2;
                if (this == world.primaryLayer) {
                    if (!Main.isPlaying(Main.dropAirLoop)) {
                        Main.playSound(Main.dropAirLoop);
                    }
                }
            }
        } else if (type == 2) {
            addTime(3, false);
            addPoints(3000);
            if (this == world.primaryLayer) {
                if (!Main.isPlaying(Main.cylinderLoop)) {
                    Main.playSound(Main.cylinderLoop);
                }
            }
        } else if (type == 3 && (mode != 2 || currentTime - flyStartTime > 1000)) {
            {
                mode = 2;
                flyStartTime = currentTime;
                animFrame = 0;
                animTimer = 10000;
                animSet = 2;
                state2[3] = -state2[3] / 2;
                state2[4] = -state2[4] / 2;
                if (this == world.primaryLayer) {
                    if (!Main.isPlaying(Main.dropAirLoop)) {
                        Main.playSound(Main.dropAirLoop);
                    }
                }
            }
        }
    }

    public final void collidedWithMarble(Marble m, int distance) {
        new StringBuffer().append("CollidedWithMarble dist=").append(distance).toString();
        // No exchange while either marble is stunned or in state 4.
        if (state == 4 || m.state == 4 || mode == 3 || m.mode == 3) {
            return;
        }

        // Swaps all three velocity components, as in a head-on elastic hit between equal masses.
        int temp = state2[3];
        state2[3] = m.state2[3];
        m.state2[3] = temp;

        temp = state2[4];
        state2[4] = m.state2[4];
        m.state2[4] = temp;

        temp = state2[5];
        state2[5] = m.state2[5];
        m.state2[5] = temp;

        // If distance is the separation length, m is pushed along the line between centres to 1024
        // from this marble; a separation of (600, 0, 0) at distance 600 moves m to (1024, 0, 0)
        // from here.
        if (distance > 100) {
            int dx = m.state2[0] - state2[0];
            int dy = m.state2[1] - state2[1];
            int dz = m.state2[2] - state2[2];

            m.state2[0] = state2[0] + ((dx << 10) / distance);
            m.state2[1] = state2[1] + ((dy << 10) / distance);
            m.state2[2] = state2[2] + ((dz << 10) / distance);
            m.bounced = true;
        } else {
            // Near-overlap: with one marble, m is dropped 1025 straight below; with two, this
            // marble is stunned instead.
            if (world.secondaryLayer == null) {
                m.state2[0] = state2[0];
                m.state2[1] = state2[1];
                m.state2[2] = state2[2] - 1024 - 1;
                m.bounced = true;
            } else {
                mode = 3;

                landStartTime = currentTime;
                animFrame = 0;
                animTimer = 10000;
                animSet = 1;
            }
        }

        if (!Main.isPlaying(Main.flipperDown)) {
            Main.playSound(Main.flipperDown);
        }
    }

    public final void onCatapult(Catapult c) {
        // Starts from one tile above the catapult, in the air, with an impulseTime below zero so
        // the player impulse is cleared on the next step. The catapult's force then acts for 2000
        // ms.
        state2[0] = c.position[0] + 1024;
        state2[1] = c.position[1] + 1024;
        state2[2] = c.position[2] + 1024;
        state2[3] = 0;
        state2[4] = 0;
        state2[5] = 0;
        airborne = true;
        flyFromZ = state2[2];
        impulseTime = -23;
        setExternalForce(c.force, 2000);
        if (this == world.primaryLayer && !Main.isPlaying(Main.spark)) {
            Main.playSound(Main.spark);
        }
    }

    /**
     * Directions 0 and 1 set y beside the slider plus or minus radius, 2 and 3 set x at its high
     * or low edge, and each pushes away for 100 ms; other values do nothing.
     */
    public final void onSliderHit(Slider slider, int direction) {
        switch (direction) {
            case 0:
                state2[1] = slider.position[1] - radius;
                setExternalForce(5000, -10000, 0, 100);
                break;

            case 1:
                state2[1] = slider.position[1] + slider.bounds[3] + radius;
                setExternalForce(5000, 10000, 0, 100);
                break;

            case 2:
                state2[0] = slider.position[0] + slider.bounds[2];
                setExternalForce(10000, 5000, 0, 100);
                break;

            case 3:
                state2[0] = slider.position[0];
                setExternalForce(-10000, 0, 0, 100);
                break;
        }
    }

    public final void onHoover(Hoover h) {
        if (!World.active) {
            return;
        }

        // Pushes with the hoover's velocity for 100 ms; reapplied on every contact.
        setExternalForce(h.velocity, 100);
        if (this == world.primaryLayer && !Main.isPlaying(Main.collectThud)) {
            Main.playSound(Main.collectThud);
        }
    }

    /**
     * flyFromZ is taken before the one-tile lift, so the landing judgment measures from the
     * pre-lift height; the spring push lasts 500 ms.
     */
    public final void onSpring(Rods s) {
        airborne = true;
        flyFromZ = state2[2];
        state2[2] += 1024;
        setExternalForce(s.push, 500);
        if (this == world.primaryLayer && !Main.isPlaying(Main.dropWaterLoop)) {
            Main.playSound(Main.dropWaterLoop);
        }
    }

    public final void onRotatingHazard(RotatingHazard r) {
        if (!World.active) {
            return;
        }

        // Pushes for 100 ms while the world is active.
        setExternalForce(r.push, 100);
        if (this == world.primaryLayer && !Main.isPlaying(Main.rotorLoop)) {
            Main.playSound(Main.rotorLoop);
        }
    }

    public final void onPlatform(SlidingPlatform s) {
        // Pushes along +x for 100 ms and re-snaps using the position inside the tile, so x 5632
        // becomes offset 512.
        setExternalForce(5000, 0, 0, 100);
        snapToSurface(state2[0] & 1023, state2[1] & 0x3ff);
    }

    /**
     * Idempotent: only the first call while out of mode 6 awards the goal bonus and records
     * finishTime.
     */
    public final void onFall() {
        if (mode == 6) {
            return;
        }
        mode = 6;
        state = 4;
        finished = true;
        finishTime = currentTime;
        // The goal's eventId is awarded as points, scaled by difficulty like any other award.
        addPoints(world.goal.eventId);
        if (this == world.primaryLayer && !Main.isPlaying(Main.marbleSpawnLoop)) {
            Main.playSound(Main.marbleSpawnLoop);
        }
    }

    /**
     * Difficulty 0 halves by arithmetic shift, so 3000 gives 1500 and -3 gives -2; difficulty 2
     * doubles to 6000; the score never drops below 0.
     */
    public final void addPoints(int p) {
        if (timeLeft <= 0) {
            return;
        }
        if (Main.info.difficulty == 0) {
            p >>= 1;
        } else if (Main.info.difficulty == 2) {
            p <<= 1;
        }
        score += p;
        if (score < 0) {
            score = 0;
        }
        new StringBuffer().append("added ").append(p).append(" points").toString();
        // Only non-zero awards on the primary marble show a label.
        if (p != 0 && this == world.primaryLayer) {
            world.gameView.showLabel(p + "");
        }
    }

    public final void addTime(int seconds, boolean showInfo) {
        // Seconds become milliseconds, so 3 adds 3000; the label shows only when showInfo is set
        // and this is the primary marble.
        timeLeft += seconds * 1000;
        new StringBuffer().append("added +").append(seconds).append(" seconds").toString();
        if (showInfo) {
            if (this == world.primaryLayer) {
                world.gameView.showLabel("+" + seconds + " s");
            }
        }
    }

    public final void animate(int timeDiff, int[][] paths) {
        int direction;

        switch (mode) {
            case 2:
                // The daze sequence loops, moving on every time more than 200 ms has passed.
                if (animTimer > 200) {
                    animTimer = 0;
                    animFrame++;
                    if (animFrame >= animFrames[animSet].length) {
                        animFrame = 0;
                    }
                }
                frame = animFrames[animSet][animFrame];
                new StringBuffer().append("setTile ANI IMAGE: ").append(frame).toString();
                break;

            case 3:
                // The stun sequence stops on its last frame rather than looping.
                if (animTimer > 350) {
                    animTimer = 0;
                    animFrame++;
                    if (animFrame >= animFrames[animSet].length) {
                        animFrame--;
                    }
                }
                frame = animFrames[animSet][animFrame];
                new StringBuffer().append("setTile ANI IMAGE: ").append(frame).toString();
                break;

            case 4:
                if (animTimer > 150) {
                    animTimer = 0;
                    animFrame++;
                    // Bounds are checked against frameHeights[0] rather than the animFrames row
                    // length.
                    if (animFrame >= frameHeights[0]) {
                        animFrame--;
                    }
                }
                frame = animFrames[animSet][animFrame];
                new StringBuffer().append("setTile ANI IMAGE: ").append(frame).toString();
                break;

            default:
                // pick the rolling animation row from the direction of travel
                if (Math.abs(state2[3]) > 0 && Math.abs(state2[4]) <= 0) {
                    if (state2[3] > 0) {
                        direction = 3;
                    } else {
                        direction = 4;
                    }
                } else if (Math.abs(state2[4]) > 0 && Math.abs(state2[3]) <= 0) {
                    if (state2[4] > 0) {
                        direction = 5;
                    } else {
                        direction = 6;
                    }
                } else if (Math.abs(state2[3]) > 0 && Math.abs(state2[4]) > 0) {
                    if (state2[3] > 0) {
                        if (state2[4] > 0) {
                            direction = 9;
                        } else {
                            direction = 7;
                        }
                    } else {
                        if (state2[4] > 0) {
                            direction = 8;
                        } else {
                            direction = 10;
                        }
                    }
                } else {
                    return;
                }
                if (lastDirection != direction) {
                    rollAccum = 0;
                    animFrame = 0;
                } else {
                    // 0xfa000 is 1024000, so at timeDiff 40 and |vx|+|vy| = 6400 each call adds
                    // 256000 and the frame advances every fourth call; the remainder carries over.
                    rollAccum += timeDiff * (Math.abs(state2[3]) + Math.abs(state2[4]));
                    int accumAddFrames = rollAccum / 0xfa000;
                    animFrame += accumAddFrames;
                    rollAccum -= accumAddFrames * 0xfa000;
                    while (animFrame >= 3) {
                        animFrame -= 3;
                    }
                }
                frame = animFrames[direction][animFrame];
                lastDirection = direction;
                break;
        }
    }

    /**
     * One frame update. Physics runs only when no timed mode holds the marble. Afterwards a
     * landing is judged by the fall height: more than crashHeight stuns (mode 3), unless the tile
     * has flag 8; more than dazeHeight starts flying (mode 2).
     */
    public boolean update(int timeDiff, int intTime) {
        try {
            new StringBuffer().append("*** UPDATE dt=").append(timeDiff).append("  localtime=").append(intTime).toString();

            currentTime = intTime;

            // The timer advances before any mode logic, so animate sees the full elapsed time.
            animTimer += timeDiff;

            if (!considerMarbleMode()) {
                // When even 1 ms steps keep failing, the marble is handed to setState(1) and the
                // frame ends.
                if (!updateTimeSplit(timeDiff, intTime)) {
                    setState(1);
                    return true;
                }

                // Split steps leave currentTime at a midpoint, so it is reset to the frame time
                // before interactions run.
                currentTime = intTime;

                if (considerFlag) {
                    considerDynamicObjects();
                }
            }

            // bounced only lasts until the end of this call.
            bounced = false;

            if (justLanded) {
                new StringBuffer().append("Just landed: ").append(flyFromZ - state2[2]).toString();

                // Uses the tile updateStep just recorded; cells with contact flag 8 never stun,
                // but can still daze.
                ShortQuad cell = TileMap.getCell(tileX, tileY);
                boolean safeLanding = true;

                if (cell != null) {
                    if ((cell.contact & 0x8) != 0) {
                        safeLanding = false;
                    }
                }

                if (flyFromZ - state2[2] > world.crashHeight && safeLanding) {
                    mode = 3;
                    landStartTime = currentTime;
                    animFrame = 0;
                    animTimer = 10000;
                    animSet = 1;
                } else {
                    if (flyFromZ - state2[2] > world.dazeHeight) {
                        mode = 2;
                        flyStartTime = currentTime;
                        animFrame = 0;
                        animTimer = 10000;
                        animSet = 2;
                    }
                }

                justLanded = false;
            }

            // Always true unless an exception escapes as a RuntimeException.
            return true;
        } catch (Exception e) {
            new StringBuffer().append("Marble.update ").append(e).toString();
            throw new RuntimeException("Marble: update()" + e);
        }
    }

    /**
     * Tries the whole step; on rejection it runs two halves, the first ending at the midpoint, so
     * a failed 40 ms step becomes 20 ms at intTime-20 and 20 ms at intTime, each able to split
     * again down to 1 ms. Halves use timeDiff>>1, so 41 runs as two 20 ms steps, and once the
     * first half succeeds the second half's result is ignored.
     */
    public final boolean updateTimeSplit(int timeDiff, int intTime) {
        // A zero or negative step counts as success and changes nothing.
        if (timeDiff <= 0) {
            return true;
        }

        if (updateStep(timeDiff, intTime)) {
            return true;
        }

        if (timeDiff <= 1) {
            return false;
        }

        new StringBuffer().append("Marble.update_timesplit() split dt=").append(timeDiff).toString();
        new StringBuffer().append("Marble.update_timesplit() A time=").append(intTime - (timeDiff >> 1)).toString();
        if (updateTimeSplit(timeDiff >> 1, intTime - (timeDiff >> 1))) {
            new StringBuffer().append("Marble.update_timesplit() B time=").append(intTime).toString();
            updateTimeSplit(timeDiff >> 1, intTime);
            return true;
        }

        return false;
    }

    public final boolean updateStep(int timeDiff, int currTime) {
        try {
            new StringBuffer().append("Marble.update_step() **** time = ").append(currTime).toString();
            new StringBuffer().append("Marble.update_step() POS_X=").append(state2[0]).append(" POS_Y=").append(state2[1])
                    .append(" POS_Z=").append(state2[2]).toString();
            new StringBuffer().append("Marble.update_step() nX=").append(normal[0]).append(" nY=").append(normal[1])
                    .append(" nZ=").append(normal[2]).toString();
            new StringBuffer().append("Marble.update_step() |V|=").append(speed).append(" x=").append(state2[3]).append(" y=")
                    .append(state2[4]).append(" z=").append(state2[5]).toString();

            // Kept so a rejected step can leave state2 exactly as it was.
            savedState[0] = state2[0];
            savedState[1] = state2[1];
            savedState[2] = state2[2];
            savedState[3] = state2[3];
            savedState[4] = state2[4];
            savedState[5] = state2[5];

            currentTime = currTime;

            solvedPos[0] = 0;
            solvedPos[1] = 0;
            solvedPos[2] = 0;
            solvedPos[3] = 0;
            solvedPos[4] = 0;
            solvedPos[5] = 0;

            // A negative timer means the impulse has expired. It is cleared on the step after the
            // countdown goes below zero, so it lasts one extra step. An impulseTime set below
            // zero, as in onCatapult, clears the impulse at once.
            if (impulseTime >= 0) {
                impulseTime -= timeDiff;
            } else {
                impulse[0] = 0;
                impulse[1] = 0;
            }

            // External force expires by the same rule as the impulse.
            if (extraVelTime >= 0) {
                extraVelTime -= timeDiff;
            } else {
                extraVel[0] = 0;
                extraVel[1] = 0;
                extraVel[2] = 0;
            }

            oldNormal[0] = normal[0];
            oldNormal[1] = normal[1];
            oldNormal[2] = normal[2];

            // Height and velocity before solving, used by the fallback retry and the rise check.
            int prevZ = state2[2];
            int tempX, tempY, tempZ;
            tempX = state2[3];
            tempY = state2[4];
            tempZ = state2[5];

            int spare = 0;
            int tries = 0;
            boolean status;

            // Up to three solve attempts. Each failed updateState has already reflected state2's
            // velocity, so the next solve starts from the deflected velocity.
            do {
                try {
                    solver.rasterize(state2, solvedPos, 0, timeDiff, this);
                } catch (Exception e) {
                    new StringBuffer().append("Marble.update_step solve: ").append(e).toString();
                    throw new RuntimeException("Marble: update_step() solve:" + e);
                }

                status = updateState(solvedPos, timeDiff, currTime, false);
                tries++;

                // After three failures the velocity is rebuilt from the start of the step at
                // 768/1024: kept when the solve had not risen 512 above the old height, reversed
                // otherwise, so vx 4000 becomes 3000 or -3000. The last updateState is told to
                // force a landing.
                if (!status && tries == 3) {
                    if (solvedPos[2] - prevZ < 512) {
                        new StringBuffer().append("Marble.update_step() NO WAY OUT: jump up  next z=").append(solvedPos[2])
                                .append("  old z=").append(prevZ).toString();
                        state2[3] = (768 * tempX) >> 10;
                        state2[4] = (768 * tempY) >> 10;
                        state2[5] = (768 * tempZ) >> 10;
                    } else {
                        state2[3] = -(768 * tempX) >> 10;
                        state2[4] = -(768 * tempY) >> 10;
                        state2[5] = -(768 * tempZ) >> 10;
                    }
                    try {
                        solver.rasterize(state2, solvedPos, 0, timeDiff, this);
                    } catch (Exception e) {
                        new StringBuffer().append("Marble.update_stepState() solve2: ").append(e).toString();
                        throw new RuntimeException("Marble: update_step() solve2:" + e);
                    }

                    new StringBuffer().append("Marble.update_stepState() NWO before update_stepState() m_state: POS_X=")
                            .append(state2[0]).append(" POS_Y=").append(state2[1]).append(" POS_Z=").append(state2[2]).toString();

                    boolean nwo = updateState(solvedPos, timeDiff, currTime, true);
                    if (!nwo) {
                        return false;
                    }

                    new StringBuffer().append("Marble.update_step()NWO result m_state: POS_X=").append(state2[0])
                            .append(" POS_Y=").append(state2[1]).append(" POS_Z=").append(state2[2]).toString();
                    break;
                }
            } while (!status && tries < 3);

            // A step that succeeded only after a bounce loses speed to 650/1024, so 4000 becomes
            // 2539.
            if (status && tries > 1) {
                state2[3] = (650 * state2[3]) >> 10;
                state2[4] = (650 * state2[4]) >> 10;
                state2[5] = (650 * state2[5]) >> 10;
            }

            speed = Distance.sqrt((state2[3] * state2[3] + state2[4] * state2[4] + state2[5]
                    * state2[5]) >> 10);

            // keep the velocity in the new surface plane and restore its magnitude
            if (!nearFloor && !airborne && speed > 0
                    && normal[2] != 0 && (oldNormal[0] != normal[0] || oldNormal[1] != normal[1] || oldNormal[2] != normal[2])) {
                // vz is set so the velocity lies along the surface, with v dot n = 0; for normal
                // (0, 300, 980) and vy 1000, vz becomes -300000/980 = -306.
                state2[5] = -(state2[3] * normal[0] + state2[4] * normal[1]) / normal[2];

                int oldSpeed;
                if ((oldSpeed = (state2[3] * state2[3] + state2[4] * state2[4] + state2[5] * state2[5]) >> 10) != 0) {
                    new StringBuffer().append("Marble.update_step() ").append(oldSpeed).toString();
                    int newSpeed = speed * speed / oldSpeed;
                    int speedup = 0;
                    if (newSpeed < 2796160) {
                        speedup = Distance.sqrt((speed * speed) / oldSpeed);
                    }
                    if (speedup != 0) {
                        state2[3] = (state2[3] * speedup) >> 10;
                        state2[4] = (state2[4] * speedup) >> 10;
                        state2[5] = (state2[5] * speedup) >> 10;
                    }
                }
            }

            // Nearly flat ground carries no vertical speed.
            if (!airborne && normal[2] >= 1022) {
                state2[5] = 0;
            }

            // Speed over the cap is scaled back along the same direction; at speed 20000 in the
            // air each component is multiplied by 15000/20000.
            if (airborne) {
                if (speed > 15000) {
                    state2[3] = (15000 * state2[3]) / speed;
                    state2[4] = (15000 * state2[4]) / speed;
                    state2[5] = (15000 * state2[5]) / speed;
                    speed = 15000;
                }
            } else {
                if (speed > 8000) {
                    state2[3] = (8000 * state2[3]) / speed;
                    state2[4] = (8000 * state2[4]) / speed;
                    state2[5] = (8000 * state2[5]) / speed;
                    speed = 8000;
                }
            }

            // A slow marble on nearly flat ground with no player push stops dead instead of
            // drifting.
            if (normal[2] >= 1022 && impulse[0] == 0 && impulse[1] == 0 && speed < 100) {
                state2[3] = 0;
                state2[4] = 0;
                state2[5] = 0;
            }

            if (state2[0] < 0) {
                state2[0] = 0;
            } else {
                if (state2[0] > 146432) {
                    state2[0] = 147456;
                }
            }

            if (state2[1] < 0) {
                state2[1] = 0;
            } else {
                if (state2[1] > 146432) {
                    state2[1] = 147456;
                }
            }

            // Rising more than 750 in a step longer than 10 ms is undone and reported as failure,
            // so updateTimeSplit retries in smaller steps; at 10 ms or less such a rise is
            // accepted.
            if (timeDiff > 10 && (state2[2] - prevZ) > 750) {
                state2[0] = savedState[0];
                state2[1] = savedState[1];
                state2[2] = savedState[2];
                state2[3] = savedState[3];
                state2[4] = savedState[4];
                state2[5] = savedState[5];
                return false;
            }

            // A very deep z restores the saved state and hands the marble to setState(1), while
            // still reporting success.
            if (state2[2] < -30000) {
                new StringBuffer().append("Deep fall bug: Z=").append(state2[2]).append("  fly_from=").append(flyFromZ).toString();
                state2[0] = savedState[0];
                state2[1] = savedState[1];
                state2[2] = savedState[2];
                state2[3] = savedState[3];
                state2[4] = savedState[4];
                state2[5] = savedState[5];
                setState(1);
                return true;
            }

            // Publishes the accepted position to the shared GameObject position and the tile
            // indices.
            super.position[0] = state2[0];
            super.position[1] = state2[1];
            super.position[2] = state2[2];
            tileX = super.position[0] >> 10;
            tileY = super.position[1] >> 10;

            if (!(this instanceof BlackMarble)) {
                // A fall of more than 30720 below flyFromZ moves straight to mode 5 with its start
                // backdated 2000 ms, so the first considerMarbleMode call at a later time ends it.
                if (airborne && super.position[2] < flyFromZ - 30720) {
                    mode = 5;
                    fallStartTime = currentTime - 2000;
                    state = 4;
                    return true;
                }

                if (airborne && super.position[2] < flyFromZ - 7168) {
                    rolling = false;
                }

                return true;
            }

            // For a BlackMarble a fall of 7168 is enough to call setState(1).
            if (airborne && super.position[2] < flyFromZ - 7168) {
                setState(1);
            }

            return true;
        } catch (Exception e) {
            new StringBuffer().append("Marble.update_step ").append(e).toString();
            throw new RuntimeException("Marble: update_step()" + e);
        }
    }

    /**
     * Returns true when the solved state is accepted into state2 and false when the step must be
     * retried. On a wall hit it puts back the flight flags checkCollision changed and reflects
     * state2's velocity, so the next solve starts from the old position with the new direction.
     */
    public final boolean updateState(int[] newPos, int timeDiff, int time, boolean nwo) {
        int coll;
        int newFlyFromZ;
        boolean luck, luck2;

        try {
            newFlyFromZ = flyFromZ;
            luck = justLanded;
            luck2 = airborne;

            coll = checkCollision(timeDiff, newPos, newNormal, nwo);

            new StringBuffer().append("Marble.updateState() positionInfo=").append(coll).toString();

            int x = newPos[0] >> 10;
            int y = newPos[1] >> 10;
            int lastXCol = 0;
            int lastYCol = 0;

            if (coll == 2) {
                if (impulse[0] == 0 && impulse[1] == 0) {
                    int nX, nY, nZ;

                    nX = newNormal[0] - normal[0];
                    nY = newNormal[1] - normal[1];
                    nZ = newNormal[2] - normal[2];

                    int dp2;

                    // A sharp change of normal at low speed scales the velocity by speed/4096, so
                    // speed 1024 cuts each component to a quarter.
                    if ((dp2 = ((nX * nX + nY * nY + nZ * nZ)) >> 10) > 200) {
                        if (speed < 2048) {
                            newPos[3] = (newPos[3] * speed) >> 12;
                            newPos[4] = (newPos[4] * speed) >> 12;
                            newPos[5] = (newPos[5] * speed) >> 12;
                        }
                    }

                    normal[0] = newNormal[0];
                    normal[1] = newNormal[1];
                    normal[2] = newNormal[2];

                    // Below speed 600 only the velocity is taken, and the position stays at state2
                    // for this step.
                    if (speed < 600) {
                        state2[3] = newPos[3];
                        state2[4] = newPos[4];
                        state2[5] = newPos[5];
                        return true;
                    } else {
                        state2[0] = newPos[0];
                        state2[1] = newPos[1];
                        state2[2] = newPos[2];
                        state2[3] = newPos[3];
                        state2[4] = newPos[4];
                        state2[5] = newPos[5];

                        ShortQuad cell;
                        // Friction and drag follow the new cell only on this path.
                        if ((cell = TileMap.getCell(x, y)) != null) {
                            tileFriction = cell.control;
                            tileDrag = cell.drag;
                        }
                        return true;
                    }
                } else {
                    state2[0] = newPos[0];
                    state2[1] = newPos[1];
                    state2[2] = newPos[2];
                    state2[3] = newPos[3];
                    state2[4] = newPos[4];
                    state2[5] = newPos[5];
                    normal[0] = newNormal[0];
                    normal[1] = newNormal[1];
                    normal[2] = newNormal[2];
                    return true;
                }
            } else if (coll == 1) {
                state2[0] = newPos[0];
                state2[1] = newPos[1];
                state2[2] = newPos[2];
                state2[3] = newPos[3];
                state2[4] = newPos[4];
                state2[5] = newPos[5];
                normal[0] = newNormal[0];
                normal[1] = newNormal[1];
                normal[2] = newNormal[2];
                return true;
            } else if (coll == 1024) {
                return false;
            } else {
                // collision: undo the flight state changes made by checkCollision
                flyFromZ = newFlyFromZ;
                airborne = luck2;
                justLanded = luck;

                // Vibrates only for a ground hit above speed 1000 on the primary marble.
                if (!airborne && !justLanded && speed > 1000) {
                    if (this == world.primaryLayer) {
                        if (Main.info.vibrationOn == 1) {
                            Main.display.vibrate(120);
                        }
                    }
                }

                int temp;
                switch (coll) {
                    // Edge walls flip only the velocity component heading into them, so a marble
                    // already moving away keeps its direction.
                    case 4:
                        if (state2[4] < 0) {
                            state2[4] = -state2[4];
                        }
                        break;

                    case 8:
                        if (state2[3] > 0) {
                            state2[3] = -state2[3];
                        }
                        break;

                    case 16:
                        if (state2[4] > 0) {
                            state2[4] = -state2[4];
                        }
                        break;

                    case 32:
                        if (state2[3] < 0) {
                            state2[3] = -state2[3];
                        }
                        break;

                    // Diagonal wall along x + y = constant: (vx, vy) becomes (-vy, -vx), so (300,
                    // 100) turns into (-100, -300).
                    case 64:
                    case 256:
                        temp = state2[3];
                        state2[3] = -state2[4];
                        state2[4] = -temp;
                        break;

                    // Diagonal along x = y: the components swap, so (300, 100) turns into (100,
                    // 300).
                    case 128:
                    case 512:
                        temp = state2[3];
                        state2[3] = state2[4];
                        state2[4] = temp;
                        break;
                }

                new StringBuffer().append("Marble.updateState() collision processed: vel: X=").append(state2[3]).append(" Y=")
                        .append(state2[4]).toString();
                return false;
            }
        } catch (Exception e) {
            new StringBuffer().append("Marble.updateState ").append(e).toString();
            throw new RuntimeException("Marble: updateState()" + e);
        }
    }

    /**
     * Width in pixels of the current frame.
     */
    public final int getFrameSpan() {
        return frameWidths[frame];
    }

    /**
     * Copies the current frame into drawBuffer and blanks the pixels hidden by higher shadow-map
     * entries, then draws with clipping. Uses screenPos as the screen position, and frameData,
     * drawBuffer and levelImages must be set.
     */
    public final void drawMarble(Graphics g, int offX, int offY) {
        // Marble depth mapped onto the 0..255 shadow-map scale plus 2; with depthMin 0, depthRange
        // 1024 and depth 512 it is 129.
        int avgHeight = ((super.screenPos[2] - levelImages.depthMin) * 255) / levelImages.depthRange + 2;

        int framePos = 0;
        int columnFlag = 0;
        int rowFlag = 0;
        int[] image = frameData[frame];
        int width = frameWidths[frame];
        int height = frameHeights[frame];
        // Shadow-map coordinates at half the screen resolution, hence the shift by one.
        int imageY = (super.screenPos[1] - levelImages.originY) >> 1;
        int imageX = (super.screenPos[0] - levelImages.originX) >> 1;

        if (mode == 4) {
            // In mode 4 the shadow lookup is shifted down by (10 - animFrame)/2 map rows, matching
            // the lowered sprite.
            imageY += (10 - animFrame) >> 1;
        }

        // hide pixels covered by the shadow map (sampled at half resolution)
        for (int row = 0; row < height; row++) {
            int currX = imageX;
            int currY = imageY * levelImages.shadowWidth;
            for (int col = 0; col < width; col++) {
                drawBuffer[framePos] = image[framePos];
                if (imageY >= 0 && imageY < levelImages.shadowHeight && currX >= 0 && currX < levelImages.shadowWidth
                        && shadowMap[currY + currX] != 0 && (shadowMap[currY + currX] & 255) > avgHeight) {
                    drawBuffer[framePos] = 0;
                }
                // The column and row flags advance the map coordinate on every second pixel,
                // keeping the half-resolution match.
                if (columnFlag != 0) {
                    columnFlag = 0;
                    currX++;
                } else {
                    columnFlag = 1;
                }
                framePos++;
            }
            if (rowFlag != 0) {
                rowFlag = 0;
                imageY++;
            } else {
                rowFlag = 1;
            }
        }
        int drawX = super.screenPos[0] - offX;
        int drawY = super.screenPos[1] - offY;
        int startX = 0;
        int clipWidth = width;
        int clipHeight = height;
        // Rows above the screen are skipped by starting the copy -drawY rows into the buffer;
        // columns left of the screen by shifting startX.
        if (drawY < 0) {
            startX = -(drawY * width);
            clipHeight += drawY;
            drawY = 0;
        }
        if (drawX < 0) {
            startX -= drawX;
            clipWidth += drawX;
            drawX = 0;
        }
        // In mode 4 only the top animFrame+1 rows are drawn, placed at the bottom of the frame's
        // box, so the sprite grows out of the floor as animFrame rises.
        if (mode == 4) {
            drawY += height - animFrame - 1;
            clipHeight -= height - animFrame - 1;
        }
        if (clipHeight > 0 && clipWidth > 0) {
            // With processAlpha set, the zeroed pixels are fully transparent, so the shadow mask
            // cuts holes rather than painting black.
            g.drawRGB(drawBuffer, startX, width, drawX, drawY, clipWidth, clipHeight, true);
        }
    }
}
