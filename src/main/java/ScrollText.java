/*
 * Menu row that shows a title and cycles through a list of value strings, one at a time. The
 * constructor sets the shared layout statics, fits the title to the row width and flags items that
 * fit only when cut. On devices where DeviceConfig.lastState is not 6, it also prebuilds the
 * unselected row as an image. paint draws that image or a live row, plus the arrow and the current
 * value, and advance steps to the next value.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScrollText extends MenuItem {

    static {
        System.currentTimeMillis();
    }

    Font boldFont;
    Font plainFont;
    Font smallFont;

    /**
     * These layout values are static, so the state-6 branch in any constructor changes them for
     * every ScrollText.
     */
    static int labelGap = 5;
    static int iconWidth = 25;

    static int valueGap = 38;
    static int arrowX = 65;
    static int valueWidth = 60;

    static int dy = 2;

    Image buffer;
    static int tintColor = 0xF00000;

    String[] items;
    int valueIndex;
    boolean[] truncated;

    ScrollText(String title, String[] items, int valueIndex, int index) {

        super(true);

        if ((DeviceConfig.lastState) == 6) {
            tintColor = 0xFF0000;
            dy = -1;

            labelGap = 5;
            iconWidth = 35;

            valueGap = 5;
            arrowX = 90;
        }

        // dy ends up 0 after every construction, whatever the branch above set.
        dy = 0;

        //save indexes for processing
        this.items = items;
        this.valueIndex = valueIndex;

        this.index = index;

        command = label;

        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        hint = title;

        if (title != null) {
            // The title gets the row width less the icon, the gap and 2 more pixels.
            label = Main.fitText(title.toUpperCase(), plainFont, rowImage.getWidth() - iconWidth - labelGap - 2);
        } else {
            label = "";
        }

        int len = items.length;
        truncated = new boolean[len];

        String str;
        for (int i = 0; i < len; ++i) {
            // Each item gets its own flag: whether it had to be cut to fit.
            str = Main.fitText(items[i], smallFont, iconWidth + labelGap);
            
            // Only the flags are kept; the fitted strings are discarded, and paint draws the full
            // item text.
            if (str.length() > 3 && str.endsWith("...")) {
                truncated[i] = true;
            }
        }

        visible = true;
        focused = true;

        if (focused) {
            command = label;
        }
        if ((DeviceConfig.lastState) != 6) {
            //prerender the unselected label over a tinted background
            buffer = Image.createImage(rowImage.getWidth(), rowImage.getHeight());
            Graphics g = buffer.getGraphics();

            // The background is filled with tintColor, the same colour handed to
            // Main.makeTransparent below.
            g.setColor(tintColor);
            g.fillRect(0, 0, rowImage.getWidth(), rowImage.getHeight());

            g.drawImage(rowImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setFont(plainFont);
            g.setColor(0xFFFFFF);
            g.drawString(label, iconWidth + labelGap, ScrollText.dy, Graphics.TOP | Graphics.LEFT);

            buffer = Main.makeTransparent(buffer, tintColor);
        }
    }

    final void paint(Graphics g, int selected) {

        // Bold only when selected; the prebuilt buffer always carries the plain-font label.
        if (selected != 0) {
            g.setFont(boldFont);
        } else {
            g.setFont(plainFont);
        }

        g.setColor(0xFFFFFF);

        // left counts in from the right screen edge; the row image goes iconWidth to its left and
        // the label labelGap to its right.
        final int left = DeviceConfig.screenWidth - offsetX;

        if (selected != 0) {
            g.drawImage(rowImage, left - iconWidth, offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawString(label, left + labelGap, offsetY + ScrollText.dy, Graphics.TOP | Graphics.LEFT);
        } else if ((DeviceConfig.lastState) != 6) {
            g.drawImage(buffer, left - iconWidth, offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(rowImage, left - iconWidth, offsetY, Graphics.TOP | Graphics.LEFT);
            g.drawString(label, left + labelGap, offsetY + ScrollText.dy, Graphics.TOP | Graphics.LEFT);
        }

        // The arrow's right edge sits at offsetX + arrowX.
        g.drawImage(rowImage, offsetX + arrowX, offsetY, Graphics.TOP | Graphics.RIGHT);

        g.setFont(smallFont);
        // With the default layout the value starts 98 pixels left of offsetX; after the state-6
        // branch it starts 65 pixels left.
        g.drawString(items[valueIndex], offsetX - valueGap - valueWidth, offsetY + ScrollText.dy, Graphics.TOP | Graphics.LEFT);
    }

    final int getHeight() {
        return rowImage.getHeight();
    }

    final void advance() {
        System.currentTimeMillis();
        // Wraps to 0 after the last item, so index 2 of 3 goes to 0; an empty items array makes
        // the modulo throw ArithmeticException.
        valueIndex = (valueIndex + 1) % items.length;
    }

}
