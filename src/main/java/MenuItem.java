import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuItem {
    static Image iconA;
    static Image iconB;
    static Image iconC;
    static Image iconD;
    static Image iconE;
    boolean enabled;
    boolean visible;
    boolean focused;
    int index;
    String label;
    String hint;
    String command;
    int duration;
    int offsetX = 0;
    int offsetY = 0;

    /**
     * index -1 means no position has been assigned yet.
     */
    MenuItem(boolean enabled) {
        this.enabled = enabled;
        this.visible = false;
        this.focused = false;
        this.index = -1;
        this.duration = 5;
    }

    /**
     * Empty hooks for subclasses to override.
     */
    void paint(Graphics g, int pos) {
    }

    int getDuration() {
        return this.duration;
    }

    void tick(long time) {
    }

    void advanceTime(long time) {
    }
}
