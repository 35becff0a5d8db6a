/*
 * A rectangular trigger zone that cycles between idle and active and acts on marbles only while
 * active. Each update() counts dt up in state 0 and down otherwise, switches to state 2 when the
 * count reaches a per-instance threshold and back to 0 when it falls to zero. While active,
 * interact() passes any marble strictly inside the box to marble.onHoover. render() picks one of
 * two images depending on whether the horizontal velocity is zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hoover extends GameObject
{
    /**
     * Grows by 50 with each construction and is not reset in this class, so later instances get
     * different thresholds.
     */
    private static int instanceCount = 0;
    private int maxX;
    private int maxY;
    private int triggerThreshold;
    private int accumulated;
    public int[] velocity;
    Image[] images;

    public Hoover(World parent, int[][] trigger, Image[] hooverImages)
    {
        super(parent);
        
        position[0] = trigger[0][0]<<10;
        position[1] = trigger[0][1]<<10;
        position[2] = 10;
        maxX = position[0] + (trigger[0][2]<<10);
        maxY = position[1] + (trigger[0][3]<<10);
        
        accumulated = 0;
        instanceCount += 50;
        int offset = instanceCount - 150;
        // Threshold is 500 minus instanceCount below 150, 500 at 150, and 500 plus the excess
        // above it, so the first four instances get 450, 400, 500 and 550.
        triggerThreshold = 500;

        if(instanceCount < 150) {
            triggerThreshold -= instanceCount;
        } else if(instanceCount > 150) {
            triggerThreshold += offset;
        }

        velocity = new int[3];
        velocity[0] = trigger[1][0];
        velocity[1] = trigger[1][1];
        velocity[2] = 0;
        
        images = hooverImages;
        state = 0;
        new StringBuffer().append("Hoover.Hoover: x = ").append(trigger[0][0]).append("; y = ").append(trigger[0][1]).append("; w = ").append(trigger[0][2]).append("; h = ").append(trigger[0][3]).append("; vx = ").append(trigger[1][0]).append("; vy = ").append(trigger[1][1]).toString();
    }

    public final boolean update(int dt, int time)
    {
        if(state == 0) {
            accumulated += dt;
        } else {
            accumulated -= dt;
        }
                        
        if(accumulated >= triggerThreshold) {
            state = 2;
        }

        if(accumulated <= 0) {
            state = 0;
        }
            
        return true;
    }

    public final void render(Graphics g, int offsetX, int offsetY)
    {
        if(velocity[0] != 0) {
            g.drawImage(images[0], offsetX + 9, offsetY - 60, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(images[1], offsetX + 28, offsetY - 61, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void interact(Marble marble)
    {
        if((state != 0) && (
            (marble.position[0] > position[0]) &&
            (marble.position[0] < maxX) && 
            (marble.position[1] > position[1]) &&
            (marble.position[1] < maxY)
            ) )
        {
            marble.onHoover(this);
        }
    }
}
