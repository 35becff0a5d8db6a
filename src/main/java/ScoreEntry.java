/*
 * Lets the player type a high score name with phone-style multi-tap keys: each digit key picks a
 * letter set, repeated presses cycle through its letters, and a 1.5 second pause keeps the letter.
 * keyPressed feeds addKey or deleteKey and then buildName, which turns the per-slot letterIndex
 * pairs into name and label, while advanceTime moves the cursor once a letter has waited long
 * enough. tick clears the slots and rebuilds them from the current name. The constructor draws the
 * score into a background image that paint uses when the row is not being edited.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A high score entry with an editable name.
 */
final class ScoreEntry extends MenuItem {

    static int nameOffsetX = 5;
    static int arrowWidth = 20;
    static int nameOffsetY = 5;
    static int numberWidth = 70;
    static int fontHeight = 1;

    /**
     * Static, so the case mode is shared by every entry; each new entry resets it to upper case.
     */
    static boolean upperCase;

    static int bgColor = 0x00f00000;

    Score entry;
    Image bgImage;
    Font boldFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font normalFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * One pair per name slot, letter set then position in that set; -1 in either marks an empty or
     * unfinished slot, where buildName stops.
     */
    int[][] letterIndex;
    /**
     * cursor is the slot being edited and count how many slots hold letters.
     */
    int cursor;
    int count;

    String[] letterSets;
    String name;
    String scoreText;

    int rank;
    /**
     * Time after which the pending multi-tap letter is kept and the cursor moves on; -1 when no
     * letter is pending.
     */
    long expireTime;

    /**
     * Construct an item with the specified label and text values.
     */
    ScoreEntry(Score entry, int index, int category, int rank,
            boolean focused) {
        super(true);

        this.entry = entry;
        label = "" + (rank + 1) + ". " + entry.name;
        name = entry.name;
        command = label;
        this.rank = rank;
        this.index = index;
        this.visible = focused;
        this.focused = focused;
        upperCase = true;
        expireTime = -1;
        count = 0;
        cursor = 0;

        letterIndex = new int[Limits.maxNameLength][];
        for (int i = 0; i < Limits.maxNameLength; ++i) {
            letterIndex[i] = new int[2];
        }

        // Sets 0-9 belong to keys 0-9 and set 10 to '*', all upper case; sets 11-21 are the same
        // keys in lower case, which keyPressed reaches by adding 11.
        letterSets = new String[22];
        letterSets[0] = GameState.strings[89];
        letterSets[1] = GameState.strings[90];
        letterSets[2] = GameState.strings[91];
        letterSets[3] = GameState.strings[92];
        letterSets[4] = GameState.strings[93];
        letterSets[5] = GameState.strings[94];
        letterSets[6] = GameState.strings[95];
        letterSets[7] = GameState.strings[96];
        letterSets[8] = GameState.strings[97];
        letterSets[9] = GameState.strings[98];
        letterSets[10] = GameState.strings[143];
        letterSets[11] = GameState.strings[144];
        letterSets[12] = GameState.strings[145];
        letterSets[13] = GameState.strings[146];
        letterSets[14] = GameState.strings[147];
        letterSets[15] = GameState.strings[148];
        letterSets[16] = GameState.strings[149];
        letterSets[17] = GameState.strings[150];
        letterSets[18] = GameState.strings[151];
        letterSets[19] = GameState.strings[152];
        letterSets[20] = GameState.strings[153];
        letterSets[21] = GameState.strings[154];

        scoreText = "" + this.entry.score;

        // Draw a background image.
        bgImage = Image.createImage(rowImage.getWidth(), rowImage.getHeight());
        Graphics buffer;
        buffer = bgImage.getGraphics();
        buffer.setColor(bgColor);
        buffer.fillRect(0, 0, rowImage.getWidth(), rowImage.getHeight());
        buffer.drawImage(rowImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        buffer.setFont(normalFont);
        buffer.setColor(16777215);
        // The score is drawn here once, right-aligned numberWidth plus nameOffsetY from the right
        // edge, so paint need not draw the text while the row is not edited.
        buffer.drawString(scoreText, bgImage.getWidth()
                - numberWidth - nameOffsetY,
                fontHeight, Graphics.TOP | Graphics.RIGHT);

        bgImage = Main.makeTransparent(bgImage, bgColor);
    }

    /**
     * Show this component.
     */
    final void paint(Graphics g, int cursorProgress) {
        int x;
        int lineY;
        int cursorX;

        // Rows are placed from the right screen edge: rowImage starts arrowWidth left of x and the
        // label nameOffsetX right of it.
        x = DeviceConfig.screenWidth - this.offsetX;
        Font labelFont = (cursorProgress != 0 ? boldFont
                : normalFont);
        g.setFont(labelFont);
        g.setColor(16777215);
        g.drawImage(rowImage, x - arrowWidth, offsetY, Graphics.TOP | Graphics.LEFT);
        g.drawString(label, x + nameOffsetX, offsetY + fontHeight, Graphics.TOP
                | Graphics.LEFT);

        // Underline the letter at the cursor.
        if (visible && cursorProgress != 0) {
            lineY = offsetY + rowImage.getHeight() - 2;
            // The 3 covers the "N. " prefix of the label, so the width ends at the left edge of
            // the cursor letter; example: label "1. AB" with cursor 1 measures "1. A", and the
            // underline, one M wide, sits under B.
            cursorX = labelFont.substringWidth(label, 0, cursor + 3);

            cursorX += x + nameOffsetX + 1;
            g.drawLine(cursorX, lineY, cursorX + labelFont.stringWidth("M"),
                    lineY);
        }

        // Unedited rows draw the prebuilt image with the score; edited rows draw the plain row and
        // the score text live.
        if (cursorProgress == 0) {
            g.drawImage(bgImage, offsetX + numberWidth, offsetY,
                    Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(rowImage, offsetX + numberWidth, offsetY,
                    Graphics.TOP | Graphics.RIGHT);
            g.drawString(scoreText, offsetX - nameOffsetY, offsetY
                    + fontHeight,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Return the height of this item.
     */
    final int getHeight() {
        return rowImage.getHeight();
    }

    /**
     * Add a character to the name.
     */
    final void addKey(long currentTime, int key) {

        new StringBuffer().append("ScoreEntry.add_key() ").append(key).append(" ").append(currentTime).append(" ").append(count).append(" ").append(cursor).toString();

        expireTime = -1;

        // Change letter or select next one.
        int letterNum = key - '0';

        // A different key starts a new letter: the cursor moves on only if its slot is already
        // counted, and at the length limit the last slot is overwritten instead. Example after
        // tick: count 0, pressing 2 gives slot 0 = {2, 0} and count 1; pressing 3 at once moves to
        // slot 1, while pressing 2 again cycles slot 0 to {2, 1}.
        if (letterIndex[cursor][0] != letterNum) {
            if (count < Limits.maxNameLength) {
                if (count > cursor) {
                    ++cursor;
                }
                ++count;
            }
            letterIndex[cursor][0] = letterNum;
            letterIndex[cursor][1] = -1;
        }
        // Each press restarts the 1.5 second window; position -1 plus one makes the first press
        // pick letter 0, and the modulo wraps past the set's last letter. An empty set leaves the
        // position at -1.
        expireTime = currentTime + 1500;
        if (letterSets[letterIndex[cursor][0]].length() > 0) {
            letterIndex[cursor][1] = (letterIndex[cursor][1] + 1)
                    % letterSets[letterIndex[cursor][0]].length();
        }
    }

    /**
     * Delete a character from the name.
     */
    final void deleteKey() {
        new StringBuffer().append("ScoreEntry.del() ").append(count).append(" ").append(cursor).toString();
        expireTime = -1;
        // Example: count 2 and cursor 2 after a kept letter give cursor 1 and count 1; with a
        // letter still pending at cursor 1, only count drops.
        if (cursor > 0 && cursor >= count) {
            cursor--;
        }
        if (count > 0) {
            count--;
            letterIndex[count][0] = -1;
            letterIndex[count][1] = -1;
        }
    }

    /**
     * Build the current name.
     */
    final void buildName() {

        // Only an entry with visible set rebuilds; the name ends at the first slot holding -1.
        if (visible) {
            name = "";
            for (int i = 0; i < count; ++i) {
                if (letterIndex[i][1] == -1 || letterIndex[i][0] == -1) {
                    break;
                }
                name = name.concat(String.valueOf(letterSets[letterIndex[i][0]].charAt(letterIndex[i][1])));
            }
            label = "" + (rank + 1) + ". " + name;
            new StringBuffer().append("ScoreEntry._buildName() ").append(name).toString();
        }
    }

    /**
     * Reset the letter input and rebuild it from the current name.
     */
    final void tick(long currentTime) {
        expireTime = -1;
        count = 0;
        cursor = 0;
        // Clearing every slot first leaves the slots past the mapped characters at -1, which
        // addKey and buildName treat as empty.
        for (int i = 0; i < Limits.maxNameLength; i++) {
            letterIndex[i][0] = -1;
            letterIndex[i][1] = -1;
        }
        // Find the key and letter for each character of the name.
        if (visible) {
            boolean found;
            char tc;
            for (int i = 0; i < name.length(); i++) {
                found = false;
                tc = name.charAt(i);
                // Every set is searched, upper case first; a character not found in any ends the
                // mapping.
                for (int j = 0; !found && j < letterSets.length; j++) {
                    for (int k = 0; !found && k < letterSets[j].length(); k++) {
                        if (letterSets[j].charAt(k) == tc) {
                            found = true;
                            letterIndex[i][0] = j;
                            letterIndex[i][1] = k;
                            new StringBuffer().append("ScoreEntry.activate() ").append(j).append(" ").append(k).append(" ").append(i).toString();
                        }
                    }
                }
                if (!found) {
                    break;
                }
                count++;
            }

            // count covers the mapped characters only, so the cursor stays within the name; the
            // next edit rebuilds the name from them.
            cursor = count;
            // A name filling every slot would put the cursor past the array, so it is held on the
            // last slot, where the next different key replaces that letter.
            if (cursor >= Limits.maxNameLength) {
                cursor = Limits.maxNameLength - 1;
            }
            label = "" + (rank + 1) + ". " + name;
            new StringBuffer().append("ScoreEntry.activate() ").append(cursor).append(" ").append(count).append(" ").append(label).append(" ").append(name).toString();
        }
    }

    final void advanceCursor() {
        // At the length limit the cursor stays put; otherwise the next slot is cleared so the
        // following key starts a fresh letter there.
        if (count < Limits.maxNameLength) {
            cursor++;
            letterIndex[cursor][0] = -1;
            letterIndex[cursor][1] = -1;
        }
    }

    /**
     * Handle a key press event.
     */
    final void keyPressed(int key, long currentTime) {
        new StringBuffer().append("ScoreEntry.keyPressed() ").append(key).append(" ").append(currentTime).toString();
        if (visible) {
            System.err.println("key = " + key);

            // '*' becomes ':' so that key - '0' gives 10, the set after the digits; example: lower
            // case 2 becomes '2' + 11, which addKey turns into set 13.
            if ('0' <= key && key <= '9' || '*' == key) {

                if ('*' == key) {
                    key = ':';
                }
                // Lower case letter sets follow the upper case ones.
                if (!upperCase) {
                    key += 11;
                }
                addKey(currentTime, key);
                buildName();
            } else if (key == DeviceConfig.keyUp
                    || key == DeviceConfig.keySoftRight) {
                deleteKey();
                buildName();
            } else if ('#' == key) {
                // The toggle affects only letters typed afterwards; letters already in the name
                // keep their set.
                upperCase = !upperCase;
            }
        }
    }

    /**
     * Handle a time advance.
     */
    final void advanceTime(long currentTime) {
        if (visible) {
            // Once the window set by addKey passes with no new press, the pending letter stays and
            // the cursor moves to a fresh slot.
            if (expireTime != -1 && currentTime > expireTime) {
                advanceCursor();
                expireTime = -1;
            }
        }
    }
}
