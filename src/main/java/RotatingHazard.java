/*
 * Animates a hazard that plays seven frames forward and back, pushes the marble only in the middle
 * of that sweep, then moves one step sideways and starts again. update drives elapsedTime from dt
 * to choose frameIndex, active and state. render draws the chosen frame, and interact compares the
 * marble's tile with the hazard's current column. setBounds fixes the tile rectangle and the
 * position, scaled by 1024, that the rest builds on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatingHazard extends GameObject {
    private int offsetX = 0;
    private int frameIndex = 0;
    private int elapsedTime = 0;
    public int[] bounds = new int[4]; //x y dx dy
    private javax.microedition.lcdui.Image[] frames = null;
    public int[] push;
    private boolean active;

    public RotatingHazard(World world, int[] area, int[] force, javax.microedition.lcdui.Image[] frames) {
        super(world);
        setBounds(area);
        this.frames = frames;
        if(this.frames == null) {
            state = 0;
        } else {
            state = 3;
        }
        this.screenPos = new int[3];
        push = new int[3];
        // The force argument is copied into push, and screenPos starts out zeroed.
        push[0] = force[0];
        push[1] = force[1];
        push[2] = force[2];
        active = false;
    }

    public final void setBounds(int[] area) {
        bounds[0] = area[0];
        bounds[1] = area[1];
        bounds[2] = area[2];
        bounds[3] = area[3];

        position[0] = bounds[0] << 10;
        position[1] = bounds[1] << 10;
        position[2] = TileMap.interpolate(TileMap.getCell(bounds[0], bounds[1]), 512, 512);
    }

    public final boolean update(int dt, int time) {
        // One cycle shows frames 0 to 6 in bands of 200, holding frame 6 from 1200 to 1600, then
        // counts back to frame 0 by 2800 and is hidden with frameIndex -1. Once elapsedTime
        // reaches 3200, the next call takes the else branch. For example, with dt 100 from 0,
        // elapsedTime goes to 100 (frame 0) and later to 500 (frame 2).
        if(elapsedTime < 3200) {
            elapsedTime += dt;
            if(elapsedTime <= 200) {
                frameIndex = 0;
            } else if(elapsedTime <= 400) {
                frameIndex = 1;
            } else if(elapsedTime <= 600) {
                frameIndex = 2;
            } else if(elapsedTime <= 800) {
                frameIndex = 3;
            } else if(elapsedTime <= 1000) {
                frameIndex = 4;
            } else if(elapsedTime <= 1200) {
                frameIndex = 5;
            } else if(elapsedTime <= 1600) {
                frameIndex = 6;
            } else if(elapsedTime <= 1800) {
                frameIndex = 5;
            } else if(elapsedTime <= 2000) {
                frameIndex = 4;
            } else if(elapsedTime <= 2200) {
                frameIndex = 3;
            } else if(elapsedTime <= 2400) {
                frameIndex = 2;
            } else if(elapsedTime <= 2600) {
                frameIndex = 1;
            } else if(elapsedTime <= 2800) {
                frameIndex = 0;
            } else if(elapsedTime <= 3800) {
                state = 4;
                frameIndex = -1;
                active = false;
            }

            // This window overrides the active flags set above, so the marble is only pushed while
            // elapsedTime is strictly between 400 and 2600.
            if(elapsedTime > 400 && elapsedTime < 2600) {
                active = true;
            } else {
                active = false;
            }
        } else {
            elapsedTime = 0;
            offsetX += 2;
            // The column wraps within bounds[2] tiles: with a width of 6, offsetX runs 0, 2, 4,
            // then back to 0.
            offsetX = offsetX >= bounds[2] ? 0 : offsetX;
            position[0] = (bounds[0] + offsetX) << 10;
            state = 3;
            active = false;
        }

        return true;
    }

    public final void render(Graphics graphics, int x, int y) {
        // frameIndex is -1 during the hidden phase, and this check skips drawing then.
        if(frameIndex >= 0) {
            graphics.drawImage(frames[frameIndex], x-4, y-2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void interact(Marble p) {
        if(p.tileX == bounds[0] + offsetX && p.tileY >= bounds[1] && p.tileY < bounds[1]+bounds[3] && active) {
            p.onRotatingHazard(this);
        }
    }
}
