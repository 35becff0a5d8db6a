/*
 * Holds one menu entry's flags, position index, label, hint, command string, height and drawing
 * offset, and static images shared by every entry. Here paint, tick and advanceTime do nothing,
 * and getHeight returns the stored height, which starts at 5.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuItem {
    static Image itemImage;
    static Image disabledItemImage;
    static Image rowImage;
    static Image selectedItemImage;
    static Image titleBand;
    boolean enabled;
    boolean visible;
    boolean focused;
    int index;
    String label;
    String hint;
    String command;
    int height;
    int offsetX = 0;
    int offsetY = 0;

    MenuItem(boolean enabled) {
        this.enabled = enabled;
        this.visible = false;
        this.focused = false;
        this.index = -1;
        this.height = 5;
    }

    void paint(Graphics g, int pos) {
    }

    int getHeight() {
        return this.height;
    }

    void tick(long time) {
    }

    void advanceTime(long time) {
    }
}
