/*
 * Draws a menu row whose upper-cased text is fitted to the item width with Main.fitText; when it
 * needs cutting, paint scrolls it one character per second while the row is highlighted, runs back
 * to the start once the tail fits, and pauses a second at each end. init sets the fitted label and
 * whether to scroll, renderLabel prepares a background image, and paint picks the row image from
 * cursorProgress, enabled and visible before drawing the text. lastScrollTime and labelOffsetY are
 * static, so every instance shares the scroll timer and the vertical text offset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling text label menu item.
 */
final class ScrollingLabel extends MenuItem {

    /**
     * Used as a distance: the text centre sits labelFontSize - 10 = 80 pixels in from the image's
     * anchored side.
     */
    static int labelFontSize = 90;
    static int labelOffsetX = 0;
    static int labelOffsetY = 2;

    static long lastScrollTime = System.currentTimeMillis();

    static int bgColor = 0x00f00000;

    Image bgImage;
    Font labelFont;
    boolean selected = false;
    Font smallFont;

    /**
     * scrolling is set only when the fitted text was cut; scrollOffset is the first shown
     * character of hint and scrollReversed the direction.
     */
    boolean scrolling;
    boolean scrollReversed;
    int scrollOffset;

    /**
     * Construct an item with the specified label text.
     */
    ScrollingLabel(String text, int index, boolean active, boolean selected) {
        super(active);
        init(text, index);
        this.selected = selected;
    }

    /**
     * Construct an item with the specified label text.
     */
    ScrollingLabel(String text, int index, boolean active) {
        super(active);
        init(text, index);
    }

    /**
     * Construct an item with the specified label text.
     */
    ScrollingLabel(String text, int index) {
        super(true);
        init(text, index);
    }

    /**
     * Specify whether this item has focus.
     */
    final void setFocused(boolean focused) {
        this.visible = focused;
        renderLabel();
    }

    /**
     * Specify the text of the item.
     */
    final void setText(String text, int index) {
        init(text, index);
    }

    /**
     * Initialize the text label image.
     */
    private void init(String text, int index) {
        smallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        labelFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        hint = text;

        // A new text starts unscrolled.
        scrollOffset = 0;
        scrollReversed = false;
        // Reduce the text until it fits.
        if (text != null) {
            // Width example with a 200 pixel item: max(200 - 80, 80) = 120, so the text gets (200
            // - 120 - 2) * 2 - 0 = 156 pixels.
            label = Main.fitText(text.toUpperCase(), smallFont, (itemImage.getWidth() - Math.max(itemImage.getWidth() - labelFontSize + 10, labelFontSize - 10) - 2) * 2 - labelOffsetX);
            // If there is more text, show '...' at the end.
            scrolling = false;
            // Text that fits leaves scrolling off and paint shows label as it is; a null text
            // never scrolls, so paint never takes a substring of a null hint.
            if (label.length() > 3 && label.endsWith("...")) {
                scrolling = true;
            }
        } else {
            label = "";
            scrolling = false;
        }
        command = text;
        this.index = index;
        visible = true;
        focused = true;

        // init sets visible back to true, so setText also undoes an earlier setFocused(false).
        renderLabel();
    }

    private void renderLabel() {
        // Create a non-mutable image for the label with a solid background.
        bgImage = Image.createImage(itemImage.getWidth(), itemImage.getHeight());
        Graphics buffer;
        buffer = bgImage.getGraphics();
        buffer.setColor(bgColor);
        buffer.fillRect(0, 0, itemImage.getWidth(), itemImage.getHeight());

        // Draw the label on this background.
        buffer.setFont(smallFont);
        if (visible) {
            buffer.drawImage(itemImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            buffer.setColor(16777215);
        } else {
            buffer.drawImage(disabledItemImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            buffer.setColor(12829635);
        }
        int startX;
        // Enabled rows centre the text 80 pixels from the left, others 80 pixels from the right; a
        // 200 pixel image puts it at 80 or 120.
        if (super.enabled) {
            startX = labelFontSize - 10;
        } else {
            startX = bgImage.getWidth() - labelFontSize + 10;
        }
        // labelOffsetY here is the static value last stored by paint, or 2 before any paint.
        buffer.drawString(label, startX, labelOffsetY, Graphics.TOP
                | Graphics.HCENTER);

        // Make bgImage non-mutable.
        bgImage = Main.makeTransparent(bgImage, bgColor);
    }

    /**
     * Show this component.
     */
    final void paint(Graphics g, int cursorProgress) {
        String lbl = null;

        if (scrolling) {
            if (cursorProgress != 0) {
                // lastScrollTime is static, so once one label steps, the others wait for the next
                // second.
                if (System.currentTimeMillis() - lastScrollTime > 1000) {
                    if (!scrollReversed) {
                        scrollOffset++;
                        // The offset wraps to 0 on reaching the text length, before the fit check
                        // below.
                        if (scrollOffset >= hint.length()) {
                            scrollOffset = 0;
                        }
                        String lbl2 = Main.fitText(hint.substring(
                                scrollOffset).toUpperCase(), smallFont, (itemImage.getWidth() - Math.max(itemImage.getWidth()
                                - labelFontSize + 10, labelFontSize
                                - 10) - 2) * 2
                                - labelOffsetX);
                        lastScrollTime = System.currentTimeMillis();
                        // When the text from the new offset fits without "...", the end is
                        // reached: direction flips and lastScrollTime is set a second ahead, so
                        // the pause lasts about two seconds.
                        if (lbl2.length() > 3 && !lbl2.endsWith("...")) {
                            scrollReversed = true;
                            lastScrollTime = System.currentTimeMillis() + 1000;
                        }
                    } else {
                        // Backward steps go one character per second until the offset drops below
                        // 0, then forward scrolling resumes after the same extra second.
                        scrollOffset--;
                        lastScrollTime = System.currentTimeMillis();
                        if (scrollOffset < 0) {
                            scrollReversed = false;
                            scrollOffset = 0;
                            lastScrollTime = System.currentTimeMillis() + 1000;
                        }
                    }
                }
            } else {
                // Leaving the highlight snaps the text back to its start.
                scrollOffset = 0;
                scrollReversed = false;
            }
        }
        if (scrolling && cursorProgress != 0) {
            String lbl2 = Main.fitText(hint.substring(scrollOffset)
                    .toUpperCase(), smallFont, (itemImage.getWidth() - Math.max(itemImage.getWidth()
                    - labelFontSize + 10,
                    labelFontSize - 10) - 2) * 2
                    - labelOffsetX);
            // The fitted "..." is replaced by one "." and a leading "." marks a scrolled-off
            // start; example: hint "HELLO WORLD AGAIN" at offset 2 fitted to "LLO WOR..." shows
            // ".LLO WOR.".
            if (lbl2.length() > 3 && lbl2.endsWith("...")) {
                String dotFront = "";
                String dotEnd = ".";
                if (scrollOffset > 0) {
                    dotFront = ".";
                }

                lbl = dotFront + lbl2.substring(0, lbl2.length() - 3) + dotEnd;
            } else {
                String dotFront = "";
                if (scrollOffset > 0) {
                    dotFront = ".";
                }
                lbl = dotFront + lbl2;
            }
        }
        // A scrolling label drawn without highlight shows the text from offset 0 after the reset
        // above; labels that do not scroll use the label fitted by init.
        if (scrolling) {
            if (lbl == null) {
                lbl = Main.fitText(hint.substring(scrollOffset).toUpperCase(),
                        smallFont, (itemImage.getWidth() - Math.max(itemImage.getWidth()
                        - labelFontSize + 10, labelFontSize
                        - 10) - 2) * 2 - labelOffsetX);
            }
        } else {
            lbl = label;
        }

        // Draw image on a scrollable panel.
        switch (cursorProgress) {
            // Unhighlighted rows: enabled ones are left-anchored at offsetX - 10 with the text
            // centred labelFontSize to the right, others right-anchored at offsetX + 10 with the
            // text labelFontSize to the left; visible picks white on itemImage or grey on
            // disabledItemImage.
            case 0:
                g.setFont(smallFont);
                // Centres the font in selectedItemImage's height, then adds 5; being static, the
                // value also moves the text renderLabel draws.
                labelOffsetY = (selectedItemImage.getHeight() - smallFont.getHeight()) / 2;
                labelOffsetY = labelOffsetY + 5;
                if (super.enabled) {
                    if (visible) {
                        g.drawImage(itemImage, offsetX - 10, offsetY,
                                Graphics.TOP | Graphics.LEFT);
                        g.setColor(16777215);
                    } else {
                        g.drawImage(disabledItemImage, offsetX - 10, offsetY,
                                Graphics.TOP | Graphics.LEFT);
                        g.setColor(12829635);
                    }
                    g.drawString(lbl, offsetX - 10 + labelFontSize, offsetY + labelOffsetY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    if (visible) {
                        g.drawImage(itemImage, offsetX + 10, offsetY, Graphics.TOP | Graphics.RIGHT);
                        g.setColor(16777215);
                    } else {
                        g.drawImage(disabledItemImage, offsetX + 10, offsetY, Graphics.TOP | Graphics.RIGHT);
                        g.setColor(12829635);
                    }
                    g.drawString(lbl, offsetX + 10 - labelFontSize, offsetY + labelOffsetY, Graphics.TOP | Graphics.HCENTER);
                }
                return;

            // Progress 2 draws titleBand, any other non-zero value selectedItemImage, then the
            // label on top in white.
            case 2:
                if (super.enabled) {
                    g.drawImage(titleBand, offsetX - 10, offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(titleBand, offsetX + 10, offsetY, Graphics.TOP | Graphics.RIGHT);
                }
                break;

            default:
                if (super.enabled) {
                    g.drawImage(selectedItemImage, offsetX - 10, offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(selectedItemImage, offsetX + 10, offsetY, Graphics.TOP | Graphics.RIGHT);
                }
                break;
        }
        // Highlighted rows always draw white text in labelFont, whatever visible is.
        g.setFont(labelFont);
        g.setColor(16777215);
        labelOffsetY = (selectedItemImage.getHeight() - labelFont.getHeight()) / 2;
        labelOffsetY = labelOffsetY + 5;
        if (super.enabled) {
            g.drawString(lbl, offsetX - 10 + labelFontSize, offsetY + labelOffsetY,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(lbl, offsetX + 10 - labelFontSize,
                    offsetY + labelOffsetY,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Return the height of this item.
     */
    final int getHeight() {
        return itemImage.getHeight();
    }
}
