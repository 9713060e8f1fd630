import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Townsmen4 extends MIDlet implements PlayerListener {

    short[][] grid;
    public int screenId;
    public int selectedIndex;
    private Vector screenStack;
    private Vector cursorStack;
    public static byte[] recordBytes;
    int recordOffset;
    private static char[] charTable;
    public int screenWidth;
    public int screenHeight;
    public byte[] topTicker;
    public byte topTickerFrame;
    public byte[] bottomTicker;
    public byte bottomTickerFrame;
    public int focusIndex;
    public int drawCount;
    public int restoredFocus;
    public int restoredScroll;
    public int itemIndex;
    int titleScrollOffset;
    int titleScrollStep;
    int titleScrollPause;
    int dragX;
    int dragY;
    int animLimit;
    public String[] menuLines;
    public int lineOffset;
    private String[] shownLines;
    private String[] choiceLabels;
    private int charIndex;
    private int textX;
    private int textY;
    private int lineHeight;
    private boolean textDirty;
    private short maxLines;
    private short textIcon;
    private int lineCount;
    private int textTick;
    private int cursor;
    private int minCursor;
    private boolean textActive;
    private int animSpeed;
    public short[] boxRect;
    int animFrame;
    byte[] drawType;
    short[] spriteX;
    short[] spriteY;
    static int displayWidth;
    static int displayHeight;
    public static Font font;
    public static Font largeFont;
    public String currentText;
    public Cell command;
    byte[] gameData;
    public int textState;
    public static int guardKey0 = 57360;
    public static int guardKey1 = 46846;
    public static int guardKey2 = 657;
    public static int guardKey3 = 47954;
    public static int guardKey4 = 57360;
    public static int guardKey5 = 54115;
    public static int guardKey6 = 61861;
    public static int guardKey7 = 42901;


    public void paintTickers(Graphics g) {
        if (guardKey4 != GuardTable.keys[4]) return;
        g.setColor(7977208);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(11458559);
        g.fillRect(50, 0, this.screenWidth - 50, this.screenHeight);
        // Sprite slots are set just before each drawSprite call. Slot 42 is reused for checkboxes,
        // icons and arrows.
        this.drawType[40] = 0;
        this.spriteX[40] = 0;
        this.spriteY[40] = (short) (displayHeight - 204);
        this.drawSprite(g, 40);
        // A ticker entry of -1 means no sprite on that frame. Both frame counters wrap with the
        // ticker length.
        if (this.topTicker[this.topTickerFrame] != -1) {
            this.drawType[39] = this.topTicker[this.topTickerFrame];
            this.spriteX[39] = 0;
            this.spriteY[39] = (short) (displayHeight - 204);
            this.drawSprite(g, 39);
        }
        this.topTickerFrame++;
        this.topTickerFrame = (byte) (this.topTickerFrame % this.topTicker.length);
        if (this.bottomTicker[this.bottomTickerFrame] != -1) {
            this.drawType[43] = this.bottomTicker[this.bottomTickerFrame];
            this.spriteX[43] = 0;
            this.spriteY[43] = (short) (displayHeight - 204);
            this.drawSprite(g, 43);
        }
        this.bottomTickerFrame++;
        this.bottomTickerFrame = (byte) (this.bottomTickerFrame % this.bottomTicker.length);
        this.drawType[41] = 0;
        this.spriteX[41] = 50;
        this.spriteY[41] = (short) (displayHeight - 54);
        this.drawSprite(g, 41);
        this.drawType[38] = 0;
        // Example: displayWidth 240 gives 240 - 49 = 191.
        this.spriteX[38] = (short) (displayWidth - (displayWidth - 142) / 2);
        this.spriteY[38] = 0;
        this.drawSprite(g, 38);

        this.paintScene(g, this.screenId);
    }

    public void paintScene(Graphics g, int n) {
        if (guardKey6 != GuardTable.keys[6]) return;
        // Each screen's grid row is read as groups of 4 shorts. Offset 0 holds a string id, offset
        // 2 a type code and offset 3 a sprite frame. Group 0 also holds the title id at [0] and
        // the list/text mode at [1].
        final int n2 = this.grid[n].length / 4;
        // itemIndex counts list items from zero on every paint. paintListItem advances it even for
        // rows it skips, so it lines up with focusIndex.
        this.itemIndex = 0;
        boolean b = false;
        for (int i = 0; i < n2; ++i) {
            // Type 0 is the title, 1 to 3 are list items, 4 is the scrolling menu text (drawn once
            // per paint), and 5 and 6 are corner icons.
            switch (this.grid[n][i * 4 + 2]) {
                case 0:
                    this.paintSceneTitle(g, n);
                    continue;
                case 1:
                case 2:
                case 3:
                    this.paintListItem(g, n, i, 1);
                    // Screens 19 and 16 repeat one list entry: 19 draws it gameData[1] more times,
                    // 16 five more times. Each copy is numbered by paintListItem.
                    if (n == 19) {
                        for (int j = 1; j < this.gameData[1] + 1; ++j) {
                            this.paintListItem(g, n, i, j + 1);
                        }
                        continue;
                    }
                    if (n == 16) {
                        for (int k = 1; k < 6; ++k) {
                            this.paintListItem(g, n, i, k + 1);
                        }
                        continue;
                    }
                    continue;
                case 4:
                    if (!b) {
                        this.paintMenu(g);
                        b = true;
                        continue;
                    }
                    continue;
                case 5:
                case 6:
                    this.paintIcon(g, n, i);
                    continue;
                default:
                    continue;
            }
        }
        this.paintArrows(g, n);
    }

    public void paintSceneTitle(Graphics graphics, int n) {
        if (guardKey4 != GuardTable.keys[4]) return;
        if (this.grid[n][0] > -1) {
            int y = this.toScreenY(57) + (font.getHeight() - font.getBaselinePosition()) / 2;
            String s = this.getString(this.grid[n][0]);
            // Centres the title in the area right of the 50-pixel strip. For screenWidth 240 the
            // centre is 95 + 50 = 145.
            int n2 = this.toScreenX((this.screenWidth - 50) / 2 + 50 - textWidth(s, font) / 2);
            graphics.setClip(this.toScreenX(0) - 1, y - 1, this.screenWidth + 2, font.getHeight() + 2);
            // Titles wider than the clip scroll back and forth, pausing at each end
            if (textWidth(s, font) + 2 > graphics.getClipWidth()) {
                n2 = graphics.getClipX() + 1;
                if (this.titleScrollPause > 0) {
                    this.titleScrollPause--;
                    this.titleScrollStep = 0;
                } else if (n2 + this.titleScrollOffset <= n2 - (textWidth(s, font) + 2 - graphics.getClipWidth())) {
                    if (this.titleScrollStep < 0) {
                        this.titleScrollPause = 15;
                        this.titleScrollStep = 0;
                    } else {
                        this.titleScrollStep = 1;
                    }
                } else if (n2 + this.titleScrollOffset >= n2) {
                    if (this.titleScrollStep > 0) {
                        this.titleScrollPause = 15;
                        this.titleScrollStep = 0;
                    } else {
                        this.titleScrollStep = -1;
                    }
                }
                this.titleScrollOffset += this.titleScrollStep;
            }
            this.paintTextAligned(graphics, s, n2 + this.titleScrollOffset, y, 20639, 20639, 20639, 16777215, 20);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    public void paintListItem(Graphics graphics, int n, int n2, int n3) {
        if (guardKey5 != GuardTable.keys[5]) return;
        // Rows are 19 pixels apart, and rows before drawCount land above the list top. A title,
        // when present, pushes the list down one font height.
        int y = this.toScreenY(57) + 19 * (this.itemIndex - this.drawCount) + font.getHeight() / 2 + (font.getHeight() - font.getBaselinePosition()) / 2;
        if (this.grid[n][0] > -1) {
            y += font.getHeight() + 0;
        }
        String s = this.getString(this.grid[n][n2 * 4 + 0]);
        if (n == 19) {
            s = this.getString(123) + " " + n3;
        } else if (n == 16) {
            s = this.getString(252) + " " + n3;
        }
        int n4 = this.toScreenX(55);
        // A row is drawn only when its bottom stays above the 16-pixel bottom band and it is not
        // scrolled off the top.
        if (y + 19 <= this.toScreenY(this.screenHeight - 16) && this.itemIndex >= this.drawCount) {
            if (this.grid[n][n2 * 4 + 2] == 3) {
                // The flag index is the row index minus one. A set flag shows frame 0 and any
                // other value frame 1.
                final int n5 = (this.getFlag(n2 - 1) == 1) ? 0 : 1;
                n4 = this.toScreenX(55);
                this.drawType[42] = (byte) n5;
                this.spriteX[42] = (short) n4;
                this.spriteY[42] = (short) (y + (font.getHeight() + 0 - 14) / 2);
                this.drawSprite(graphics, 42);
                n4 += 19;
            }
            if (this.grid[n][n2 * 4 + 2] == 3) {
                graphics.setClip(n4 - 1, y - 1, this.screenWidth - 1 - 19 - this.toScreenX(55), font.getHeight() + 2);
            } else {
                graphics.setClip(this.toScreenX(0) - 1, y - 1, this.screenWidth + 2, font.getHeight() + 2);
            }
            if (textWidth(s, font) + 2 > graphics.getClipWidth()) {
                n4 = graphics.getClipX() + 1;
            }
            // The focused row scrolls like the title but keeps its own state in dragX, dragY and
            // animLimit.
            if (this.focusIndex == this.itemIndex) {
                if (textWidth(s, font) + 2 > graphics.getClipWidth()) {
                    if (this.animLimit > 0) {
                        --this.animLimit;
                        this.dragY = 0;
                    } else if (n4 + this.dragX <= n4 - (textWidth(s, font) + 2 - graphics.getClipWidth())) {
                        if (this.dragY < 0) {
                            this.animLimit = 15;
                            this.dragY = 0;
                        } else {
                            this.dragY = 1;
                        }
                    } else if (n4 + this.dragX >= n4) {
                        if (this.dragY > 0) {
                            this.animLimit = 15;
                            this.dragY = 0;
                        } else {
                            this.dragY = -1;
                        }
                    }
                    this.dragX += this.dragY;
                }
                this.paintTextAligned(graphics, s, n4 + this.dragX, y, 16711680, 16711680, 16711680, 16771584, 20);
            } else {
                this.paintTextAligned(graphics, s, n4, y, 16777215, 16777215, 16777215, 20639, 20);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        ++this.itemIndex;
    }

    public void paintMenu(final Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) return;
        // The visible line count is (screenHeight - 57 - fontHeight - 16 - 5) / (fontHeight + 2).
        // Example: height 320 with 16-pixel font gives 226 / 18 = 12 lines. paintArrows repeats
        // this formula, so both must change together.
        this.paintLines(graphics, this.menuLines, (this.screenHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2), this.toScreenX(this.toScreenX(55)), this.toScreenY(57) + font.getHeight() + 5, font.getHeight() + 2, 16777215, 16777215, 16777215, 20639, 20);
    }

    public void paintLines(final Graphics graphics, final String[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        if (guardKey4 != GuardTable.keys[4]) return;
        // Lines are read from lineOffset onward. lineOffset plus the drawn count must not exceed
        // the array length, or indexing throws.
        for (int min = Math.min(array.length, n), i = 0; i < min; ++i) {
            this.paintTextAligned(graphics, array[i + this.lineOffset], n2, n3 + n4 * i, n5, n6, n7, n8, n9);
        }
    }

    public void paintIcon(Graphics surface, int n, int n2) {

        if (guardKey0 != GuardTable.keys[0]) return;
        int n3 = 0;
        switch (this.grid[n][n2 * 4 + 2]) {
            case 5:
                n3 = this.toScreenX(1);
                break;
            case 6:
                n3 = this.toScreenX(this.screenWidth) - 14 - 1;
                break;
        }
        this.drawType[42] = (byte) this.grid[n][n2 * 4 + 3];
        this.spriteX[42] = (short) n3;
        this.spriteY[42] = (short) (this.toScreenY(this.screenHeight) - 14 - 1);
        this.drawSprite(surface, 42);
    }

    public void paintArrows(Graphics graphics, int n) {
        if (guardKey1 != GuardTable.keys[1]) return;
        final int y = this.toScreenY(this.screenHeight) - 14 - 1;
        // In list mode ([1] == 0) the up arrow shows unless the first item is focused. In text
        // mode ([1] == 1) it shows unless the text is at its first line.
        if ((this.focusIndex != 0 && this.countItems(n) > 0 && this.grid[n][1] == 0) || (this.lineOffset != 0 && this.grid[n][1] == 1)) {
            this.drawType[42] = 4;
            this.spriteX[42] = (short) (this.toScreenX(this.screenWidth / 2) - 14);
            this.spriteY[42] = (short) y;
            this.drawSprite(graphics, 42);
        }
        // The down arrow shows unless the last item is focused, or in text mode while lines remain
        // below the visible window.
        if ((this.focusIndex != this.countItems(n) - 1 && this.countItems(n) > 0 && this.grid[n][1] == 0) || (this.lineOffset != this.menuLines.length - (this.screenHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2) && this.menuLines.length > (this.screenHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2) && this.grid[n][1] == 1)) {
            this.drawType[42] = 3;
            this.spriteX[42] = (short) this.toScreenX(this.screenWidth / 2);
            this.spriteY[42] = (short) y;
            this.drawSprite(graphics, 42);
        }
    }

    /**
     * Opening with create set to false throws when the store is absent. Any open that succeeds
     * counts as existing, even if closing it fails.
     */
    public boolean recordStoreExists(final int n) {
        if (guardKey4 != GuardTable.keys[4]) return false;
        RecordStore open;
        try {
            open = RecordStore.openRecordStore("ByteStorage" + n, false);
        } catch (Exception ex) {
            return false;
        }
        if (open != null) {
            try {
                open.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        return true;
    }

    /**
     * Record 1 is removed only when it is the store's single record, then the whole store is
     * deleted. Every failure is ignored.
     */
    private void deleteStorage(final int n) {
        if (guardKey7 != GuardTable.keys[7]) return;
        if (!this.recordStoreExists(n)) {
            return;
        }
        try {
            final RecordStore open = RecordStore.openRecordStore("ByteStorage" + n, false);
            if (open.getNumRecords() == 1) {
                open.deleteRecord(1);
            }
            open.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + n);
        } catch (Exception ex) {
        }
    }

    private byte[] loadStorage(final int n) {
        if (guardKey3 != GuardTable.keys[3]) return null;
        return readStorage(n, false);
    }

    /**
     * Any failure to open or read gives back a single zero byte. A missing store therefore reads
     * the same as a stored one-byte zero record.
     */
    private byte[] readStorage(int n, final boolean b) {
        if (guardKey4 != GuardTable.keys[4]) return null;
        RecordStore open = null;
        byte[] record;
        try {
            open = RecordStore.openRecordStore("ByteStorage" + n, false);
            record = open.getRecord(1);
        } catch (Exception ex) {
            record = new byte[1];
            record[0] = 0;
        }
        if (open != null) {
            try {
                open.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
        return record;
    }

    private int writeStorage(final byte[] array, final int n) {
        if (guardKey3 != GuardTable.keys[3]) return 0;
        return this.writeRecordStore(array, n, -1, false);
    }

    /**
     * Returns 0 when the data was stored, 2 when free space is under twice the data size or the
     * exception message matches the not-found text, and 1 for any other exception. Only record 1
     * is ever written.
     */
    private int writeRecordStore(final byte[] array, int i, final int n, final boolean b) {
        if (guardKey4 != GuardTable.keys[4]) return 0;
        int n2 = 0;
        RecordStore open = null;
        boolean b2 = false;
        try {
            open = RecordStore.openRecordStore("ByteStorage" + i, true);
            // A new store has no record 1 yet, so a one-byte placeholder is added first. This lets
            // setRecord(1, ...) replace it.
            if (open.getNumRecords() < 1) {
                open.addRecord(array, 0, 1);
                b2 = true;
            }
            if (open.getSizeAvailable() < array.length * 2) {
                n2 = 2;
            } else {
                open.setRecord(1, array, 0, array.length);
                b2 = false;
            }
        } catch (Exception ex) {
            if (ex.getMessage().compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
                n2 = 2;
            } else {
                n2 = 1;
            }
        }
        if (open != null) {
            try {
                open.closeRecordStore();
                // a freshly created store that could not take the data is removed again
                if (b2) {
                    this.deleteStorage(i);
                }
            } catch (Exception ex2) {
            }
        }
        return n2;
    }

    public void pushValue(final int n) {
        if (guardKey5 != GuardTable.keys[5]) return;
        this.screenStack.addElement(new Integer(n));
        // focus in the low 4 bits, scroll position in the next 4
        final int n2 = this.focusIndex | this.drawCount << 4;
        this.cursorStack.addElement(new Integer(n2));
    }

    /**
     * Screen ids and cursor words are pushed in pairs, so both stacks are popped together. With
     * nothing pushed, lastElement throws NoSuchElementException.
     */
    private int popValue() {
        if (guardKey4 != GuardTable.keys[4]) return 0;
        final int intValue = (Integer) this.screenStack.lastElement();
        this.screenStack.removeElementAt(this.screenStack.size() - 1);
        this.restoredFocus = ((Integer) this.cursorStack.lastElement()).intValue() & 0xF;
        this.restoredScroll = (((Integer) this.cursorStack.lastElement()).intValue() >> 4 & 0xF);
        this.cursorStack.removeElementAt(this.cursorStack.size() - 1);
        return intValue;
    }

    public void resetView() {
        if (guardKey1 != GuardTable.keys[1]) return;
    }

    public int loadState() {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        recordBytes = this.readRecord(1);
        return this.recordOffset;
    }

    public int saveState() {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        this.writeRecord(1, recordBytes);
        return this.recordOffset;
    }

    private void layoutText(final String s, final int n) {
        if (guardKey6 != GuardTable.keys[6]) return;
        int n2;
        if (this.boxRect[5] > 1) {
            // Boxes with more than one line lose 2 * n pixels of wrap width, for example 10 when n
            // is 5.
            n2 = n * 2;
        } else {
            n2 = 0;
        }
        this.choiceLabels = this.wrapLines(s, largeFont, this.boxRect[4] - n2);
        this.choiceLabels = this.trimLines(this.choiceLabels);
    }

    public String resolveText(final short n) {
        if (guardKey2 != GuardTable.keys[2]) return null;
        String currentText;
        // -1 and -2 both reuse currentText. Only -1 also moves the cursor to the command's
        // position.
        if (n == -1) {
            currentText = this.currentText;
            if (this.command != null) {
                this.setCursor(this.command.x, this.command.y);
            }
        } else if (n == -2) {
            currentText = this.currentText;
        } else {
            currentText = this.getString(n);
        }
        return currentText;
    }

    /**
     * Codes 0, 1 and 2 map to 31, 36 and 37, and any other code to -1. animFrame is reset either
     * way.
     */
    public short mapIcon(final short n) {
        if (guardKey4 != GuardTable.keys[4]) return 0;
        this.animFrame = 0;
        if (n == 0) {
            return 31;
        }
        if (n == 1) {
            return 36;
        }
        if (n == 2) {
            return 37;
        }
        return -1;
    }

    private void adjustScroll(final int n) {
        if (guardKey2 != GuardTable.keys[2]) return;
        // Example: displayHeight 320 gives 137, which is kept as is. Other values move 45 up, or
        // 46 down while that stays clear of the bottom, else fall back to 7.
        if (n == (displayHeight - 45) / 2) {
            this.animSpeed = (displayHeight - 45) / 2;
            return;
        }
        if (n - 45 > 0) {
            this.animSpeed = n - 45;
        } else if (n + 46 + 45 < displayHeight) {
            this.animSpeed = n + 46;
        } else {
            this.animSpeed = 7;
        }
    }

    private boolean initText(final short[] array) {
        if (guardKey0 != GuardTable.keys[0]) return false;
        this.textState = 0;
        this.textActive = true;
        short[] data = array;
        if (data == null) {
            return false;
        }
        final String resolveText = this.resolveText(data[2]);
        if (resolveText == null || resolveText.length() == 0) {
            return false;
        }
        this.textIcon = this.mapIcon(data[1]);
        this.adjustScroll((displayHeight - 45) / 2);
        this.textTick = 0;
        this.wrapLines(resolveText, largeFont, this.textIcon);
        this.layoutText(resolveText, 5);
        this.lineHeight = Townsmen4.largeFont.getHeight() + 1;
        // grow the box upwards when the text needs more lines than it has
        if (this.boxRect[5] < this.choiceLabels.length && this.boxRect[5] < this.maxLines) {
            final short n = (short) ((this.choiceLabels.length - this.boxRect[5]) * this.lineHeight);
            this.boxRect[3] += n;
            this.boxRect[5] = (short) this.choiceLabels.length;
            this.boxRect[1] -= n;
            if (this.boxRect[1] < 0) {
                final short[] boxRect = this.boxRect;
                final int n2 = 1;
                boxRect[n2] -= this.boxRect[1];
            }
        }
        this.minCursor = this.boxRect[5];
        this.shownLines = new String[this.choiceLabels.length];
        this.shownLines[0] = new String();
        // Starts at the last visible line index.
        this.cursor = this.minCursor - 1;
        this.textDirty = true;
        this.shownLines = this.choiceLabels;
        this.textX = this.boxRect[0] + 3 + 0;
        this.charIndex = 0;
        this.textActive = true;
        // This is the y of the last visible line, 3 pixels of padding plus 2 below the top.
        this.textY = this.boxRect[1] + 3 + (this.boxRect[5] - 1) * this.lineHeight + 2;
        return true;
    }

    private String[] clearLines(String[] array) {
        if (guardKey1 != GuardTable.keys[1]) return null;
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = null;
            }
        }
        // Always returns null, after nulling every entry.
        array = null;
        return array;
    }

    private void refreshLines() {
        if (guardKey2 != GuardTable.keys[2]) return;
        this.shownLines = this.clearLines(this.shownLines);
        this.choiceLabels = this.clearLines(this.choiceLabels);
        this.textDirty = true;
    }

    /**
     * Returns the widest run ending at a space, counting that space. Example: "ab cde" gives the
     * larger of width("ab ") and width("cde").
     */
    public short measureTextWidth(final String s, final Font font) {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        short n = 0;
        short n2 = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) != ' ') {
                n += (short) font.charWidth(s.charAt(i));
            } else {
                n = (short) (n + font.charWidth(s.charAt(i)));
                if (n2 < n) {
                    n2 = n;
                }
                n = 0;
            }
        }
        if (n2 < n) {
            n2 = n;
        }
        return n2;
    }

    public int countWords(final String s) {
        if (guardKey6 != GuardTable.keys[6]) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            // Counts spaces plus one for the last character, which is counted once even when it is
            // a space. "a b" gives 2 and "" gives 0.
            if (s.charAt(i) == ' ' || i == s.length() - 1) {
                ++n;
            }
        }
        return n;
    }

    public String[] trimLines(final String[] array) {
        if (guardKey2 != GuardTable.keys[2]) return null;
        final String[] array2 = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            final StringBuffer sb = new StringBuffer();
            sb.append(array[i]);
            // Removes at most one trailing space per line.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
                sb.deleteCharAt(sb.length() - 1);
            }
            array2[i] = sb.toString();
        }
        return array2;
    }

    // Splits s into lines no wider than n, preferring breaks after spaces and punctuation
    public String[] wrapLines(final String s, final Font font, final int n) {
        if (guardKey7 != GuardTable.keys[7]) return null;
        final int textWidth = textWidth(s, font);
        // Returns a single " " when there is nothing to measure or n is narrower than the widest
        // character.
        if (n < this.maxCharWidth(s, font) || textWidth == 0) {
            return new String[]{" "};
        }
        final char[] breakChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};
        String result = "";
        int lineWidth = 0;
        int breakPos = -1;
        int lineStart = 0;
        int lineTotal = 0;
        int wordWidth = 0;
        int overflowPos = -1;
        int lastFit = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char ch = s.charAt(i);
            // An explicit newline ends the line at once unless it is the last character. One space
            // after it is skipped.
            if (ch == '\n' && i != s.length() - 1 && lineWidth <= n) {
                String line = new StringBuffer().append(result).append(s.substring(lineStart, i)).toString();
                result = new StringBuffer().append(line).append("\n").toString();
                ++lineTotal;
                lineStart = i + 1;
                if (s.charAt(i + 1) == ' ' && i + 1 != s.length() - 1) {
                    i += 2;
                    lineStart = i;
                }
                breakPos = -1;
                lineWidth = font.charWidth(s.charAt(i));
                if (lineWidth <= n && overflowPos == -1) {
                    lastFit = i;
                }
            } else {
                lineWidth += font.charWidth(ch);
                if (overflowPos == -1) {
                    wordWidth += font.charWidth(ch);
                }
                if (lineWidth <= n && overflowPos == -1) {
                    lastFit = i;
                }
                if (lineWidth > n && i == s.length() - 1) {
                    overflowPos = i;
                }
                // A line is forced out when it exceeds twice n, exceeds n with no break point
                // seen, or the final character overflows.
                if (lineWidth > n * 2 || (lineWidth > n && breakPos == -1) || overflowPos != -1) {
                    String line;
                    if (breakPos != -1) {
                        if (lineStart == breakPos) {
                            ++lastFit;
                            line = new StringBuffer().append(result).append(s.substring(lineStart, lastFit)).toString();
                            lineStart = lastFit;
                            i = lastFit;
                        } else if (breakPos < lineStart) {
                            line = new StringBuffer().append(result).append(s.substring(breakPos, lineStart)).toString();
                            ++breakPos;
                        } else {
                            if (overflowPos != -1 && s.charAt(overflowPos) == ' ' && wordWidth - font.charWidth(' ') <= n) {
                                wordWidth -= font.charWidth(' ');
                            }
                            // If the pending word fits, the line ends just after the break
                            // character, so punctuation stays on the upper line. Otherwise the cut
                            // falls after the last character that fit.
                            if (wordWidth <= n) {
                                ++breakPos;
                                line = new StringBuffer().append(result).append(s.substring(lineStart, breakPos)).toString();
                                lineStart = breakPos;
                                i = breakPos;
                            } else {
                                ++lastFit;
                                line = new StringBuffer().append(result).append(s.substring(lineStart, lastFit)).toString();
                                lineStart = lastFit;
                                i = lastFit;
                            }
                        }
                        breakPos = -1;
                        overflowPos = -1;
                        lastFit = 0;
                        wordWidth = 0;
                    } else {
                        line = new StringBuffer().append(result).append(s.substring(lineStart, i)).toString();
                        lineStart = i;
                    }
                    if (s.charAt(i) == ' ' && i != s.length() - 1) {
                        ++i;
                        lineStart = i;
                    }
                    lineWidth = font.charWidth(s.charAt(i));
                    if (lineWidth <= n && overflowPos == -1) {
                        lastFit = i;
                    }
                    result = new StringBuffer().append(line).append("\n").toString();
                    ++lineTotal;
                }
            }
            if (i != s.length() - 1) {
                for (int j = 0; j < breakChars.length; ++j) {
                    if (s.charAt(i) == breakChars[j]) {
                        if (lineWidth <= n) {
                            if (s.charAt(i) == '\n') {
                                breakPos = i + 1;
                            } else {
                                breakPos = i;
                            }
                            wordWidth = 0;
                            overflowPos = -1;
                        } else if (breakPos != -1) {
                            overflowPos = i;
                        }
                    }
                }
            }
            if (i == s.length() - 1) {
                String line = new StringBuffer().append(result).append(s.substring(lineStart, i + 1)).toString();
                ++lineTotal;
                result = new StringBuffer().append(line).append("\n").toString();
            }
        }
        final String[] lines = new String[lineTotal];
        this.lineCount = lineTotal;
        int l = 0;
        int start = 0;
        for (int k = 0; k < result.length(); ++k) {
            if (result.charAt(k) == '\n' && l < lines.length) {
                lines[l] = result.substring(start, k);
                start = k + 1;
                ++l;
            }
        }
        return lines;
    }
}
