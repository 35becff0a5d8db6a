import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A marble that follows waypoints and attacks marbles close to it.
 */
public final class BlackMarble extends Marble {

    public int baseSpeed;
    public int collisionRange;
    public int attackRange;
    public int attackSpeed;
    private int[][] waypoints;
    private int waypointIndex;
    private boolean attacking;
    private Marble attackTarget;
    private Marble lastTarget;
    private Image[] frames;

    /**
     * Construct a new BlackMarble object.
     */
    public BlackMarble(World world, int[][] waypoints, int baseSpeed,
            int attackSpeed, int collisionRange, int attackRange, byte isStuck, Image[] frames) {
        super(world);
        // The first waypoint is the start position; waypoints hold tile-scale values, shifted by
        // 10 to world units.
        super.setStart(waypoints[0]);

        this.frames = frames;
        waypointIndex = 0;
        attackTarget = null;
        lastTarget = null;
        attacking = false;
        locked = false;

        this.baseSpeed = baseSpeed;
        this.attackSpeed = attackSpeed;
        this.collisionRange = collisionRange;
        this.attackRange = attackRange;
        this.waypoints = waypoints;
        super.stuck = isStuck == 1;
        // A stuck marble uses half the radius of a moving one.
        super.radius = super.stuck ? 250 : 500;
        snapToSurface(512, 512);
        super.considerFlag = false;
    }

    /**
     * Normal update.
     */
    public final boolean update(int delta, int frame) {
        try {
            if (locked) {
                // A locked stuck marble stays alive for 5000 ms of mode time after catching
                // something, then goes away.
                if (super.stuck && mode < 5000) {
                    mode += delta;
                    return true;
                }
                return false;
            }

            // Delete the marble if outside of the level.
            if (TileMap.getCell(tileX, tileY) == null) {
                setState(1);
                return false;
            }

            // Move the marble.
            boolean gameActive;
            gameActive = super.update(delta, frame);

            for (int i = 0; i < world.actorCount; i++) {
                GameObject actor;
                if ((actor = world.actors[i]) == null) {
                    continue;
                }
                // Let tubes interact.
                if (actor instanceof Tube) {
                    actor.interact(this);
                }
            }

            // Delete the marble once its mode is set.
            if (mode != 0) {
                setState(1);
                return false;
            }

            if (gameActive) {
                moveTowardWaypoint();
                return gameActive;
            } else {
                // Delete the marble if can't move.
                setState(1);
                return false;
            }
        } catch (Exception e) {
            new StringBuffer().append("BlackMarble.update ").append(e).toString();
            throw new RuntimeException("BlackMarble: update()" + e);
        }
    }

    /**
     * Make the marble move towards the next waypoint, or the player if one is
     * close.
     */
    private void moveTowardWaypoint() {
        // ax/ay is the vector from this marble to the target.
        int ax, ay, speed;

        // Attack the player.
        if (attacking && !super.stuck) {
            ax = attackTarget.state2[0] - state2[0];
            ay = attackTarget.state2[1] - state2[1];
            speed = attackSpeed;

            // Wander.
        } else {
            // Go to a waypoint in the level.
            ax = (waypoints[waypointIndex][0] << 10) - state2[0];
            ay = (waypoints[waypointIndex][1] << 10) - state2[1];
            speed = baseSpeed;
        }

        impulseTime = 10000;

        // d is the distance to the target.
        int d = (ax * ax >> 10) + (ay * ay >> 10);
        if (d < 0 || d >= 2796160) {
            return;
        }
        d = Distance.sqrt(d);

        // Waypoint reached.
        if (!attacking && d < 1000) {
            // Go to next waypoint.
            waypointIndex++;
            if (waypointIndex >= waypoints.length) {
                waypointIndex = 0;
            }
        } // Set the movement vector to be of length speed.
        else {
            if (d != 0) {
                impulse[0] = ax * speed / d;
                impulse[1] = ay * speed / d;
            }
        }
    }

    /**
     * Attack the players.
     */
    public final void interact(Marble other) {
        if (other == this) {
            return;
        }

        if (locked) {
            return;
        }

        // Only manage collisions if it has some contact with the player.
        int dx = Math.abs(other.state2[0] - state2[0]);
        int dy = Math.abs(other.state2[1] - state2[1]);
        int dz = Math.abs(other.state2[2] - state2[2]);

        if (super.stuck) {
            // A stuck marble catches a marble that touches it.
            if (dx < 500 && dy < 500) {
                other.addPoints(3000);
                other.addTime(3, false);
                if (other == world.primaryLayer) {
                    Main.playSound(Main.cylinderLoop);
                }
                state = 2;
                mode = 0;
                lastTarget = other;
                locked = true;
            }
        } else if (dx < collisionRange && dy < collisionRange && dz < collisionRange) {
            attacking = false;

            // d is the distance to the target.
            int d = (dx * dx >> 10) + (dy * dy >> 10) + (dz * dz >> 10);
            if (d < 0 || d >= 2796160) {
                return;
            }
            d = Distance.sqrt(d);

            if (d < 1000) {
                other.collidedWithMarble(this, d);
                lastTarget = other;
            }

            int ax = Math.abs((waypoints[waypointIndex][0] << 10) - state2[0]);
            int ay = Math.abs((waypoints[waypointIndex][1] << 10) - state2[1]);

            // It only attacks while near its current waypoint, so it does not chase far off its
            // route.
            if (ax < attackRange && ay < attackRange) {
                attacking = true;
                attackTarget = other;
                this.lastTarget = attackTarget;
                new StringBuffer().append("BlackMarble.checkCollision: attack = ").append(attacking).append("; attack target = ").append(attackTarget).toString();
            } else {
                attacking = false;
            }
        }
    }

    /**
     * Called by a tube; ends this marble and scores its last target.
     */
    public final void onSpawn(Tube tube) {
        damageTarget(2000);
    }

    protected final void setState(int state) {
        switch (state) {
            case 1:
                damageTarget(1000);
                break;
        }
    }

    private void damageTarget(int pt) {
        // Scores only once and only if the last target was the primary player; either way the
        // marble ends locked.
        if (!locked && lastTarget == world.primaryLayer) {
            if (lastTarget == world.primaryLayer) {
                Main.playSound(Main.collectBells);
            }
            lastTarget.addPoints(pt);
        }
        locked = true;
    }

    public final void render(Graphics g, int ox, int oy) {
        // frames: 0 moving, 1 stuck and free, 2 stuck and locked.
        g.drawImage(super.stuck ? (locked ? frames[2] : frames[1]) : frames[0], ox + 0, oy - 4, Graphics.HCENTER | Graphics.VCENTER);
    }
}
