import javax.microedition.lcdui.Graphics;

/**
 * A rectangular area within which an event is triggered while a marble is
 * inside the area.
 */
public final class TriggerArea
        extends GameObject {

    boolean enabled;
    int[] bounds;
    int eventId;

    /**
     * bounds is copied as x, y, width, height in tile units; enabledFlag 0 creates it disabled.
     */
    public TriggerArea(World world, int[] bounds, int eventId, byte enabledFlag) {
        super(world);
        enabled = true;
        this.bounds = new int[4];

        // Copy the dimensions, x, y, width, and height.
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = bounds[i];
        }
        this.eventId = eventId;
        if (enabledFlag == 0) {
            // Disabled upon creation.
            enabled = false;
        } else {
            enabled = true;
        }
    }

    public final boolean update(int delta, int frame) {
        return true;
    }

    public final void render(Graphics g, int ox, int oy) {
    }

    public final void interact(Marble currentPlayer) {
        // Only active, if the player is in this area.
        int left = bounds[0];
        int right = left + bounds[2];
        int top = bounds[1];
        int bottom = top + bounds[3];

        int x = currentPlayer.tileX;
        int y = currentPlayer.tileY;

        // Left and top are inclusive, right and bottom exclusive; the event fires on every
        // interact call while the marble is inside.
        if (enabled && left <= x && x < right && top <= y && y < bottom) {
            currentPlayer.onGoal(eventId);
        }
    }
}
