import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet holding the map and its view. cells is indexed [row][col], and every full-map scan below
 * runs from the last row and column back to 0, so collected cells come out in reverse row-major
 * order.
 */
public class Townsmen4 extends MIDlet implements PlayerListener {
    short[][] grid;
    public int screenId;
    public int phase;
    private static char[] charBuffer;
    static byte[][] delayTable;
    static short[] spriteInfo;
    byte[] drawType;
    short[] spriteX;
    short[] spriteY;
    public static String statusText;
    static int screenWidth;
    static int screenHeight;
    public long lastMoveTime;
    public boolean hasSelection;
    public int coins;
    public boolean canWinFlag;
    public int eventDelay;
    public int eventStartTick;
    public boolean answerConfirmed;
    public byte dayPhase2;
    public boolean flagN;
    public boolean autumn;
    public Cell player;
    byte[] saveData;
    boolean eventPending;
    public Game game;
    Vector eventQueue2;
    int caravanTarget;
    int activeGroup;
    /**
     * Each row is one recorded route: [0] is the command's sub-type and [1] is command[2] minus
     * 167. caravanState is the count of rows in use.
     */
    byte[][] caravanRoutes;
    byte caravanState;
    Vector blockConditions;
    Vector craftQueue;
    Vector altLayerRuleData;
    boolean isSpeedUp;
    public int mapWidth2;
    public int mapHeight2;
    /**
     * prestige and morale are the first visible column and row. dragX2 and dragY2 are the pixel
     * offset at which that tile is drawn.
     */
    public int prestige;
    public int morale;
    public int dragX2;
    public int dragY2;
    public int education;
    public int visibleCols;
    public int visibleRows;
    public Cell[][] cells;
    public byte animEnabled;
    int[] slotCosts;
    byte animCounter;
    public int cursorCol;
    public int cursorRow;
    /**
     * lastCursorCol and fuelStock hold the cursor column and row seen by the last updateCursor.
     */
    public int lastCursorCol;
    public int fuelStock;
    public static byte[][] animalTable;
    // Integrity keys: each method returns early unless its key matches GuardTable.KEYS.
    public static int guardKey0 = 0xe010;
    public static int guardKey1 = 0xb6fe;
    public static int guardKey2 = 0x291;
    public static int guardKey3 = 0xbb52;
    public static int guardKey4 = 0xe010;
    public static int guardKey5 = 0xd363;
    public static int guardKey6 = 0xf1a5;
    public static int guardKey7 = 0xa795;

    public void processQueue() {
        if (guardKey1 != GuardTable.KEYS[1]) {
            return;
        }
        // caravanTarget counts processed steps. Once it reaches blockConditions.size() the queue
        // is finished.
        if (caravanTarget >= blockConditions.size()) {
            return;
        }
        if (checkCurrentStep() != 2) {
            return;
        }
        // This size check gates both branches, including the one that reads altLayerRuleData.
        if (craftQueue.size() > 0) {
            Vector route;
            int count;
            if (activeGroup == 1) {
                route = (Vector) craftQueue.elementAt(caravanTarget);
                count = route.size();
            } else {
                route = (Vector) altLayerRuleData.elementAt(caravanTarget);
                count = route.size();
            }
            if (count > 0) {
                // A fresh vector is needed because type-1 commands append to eventQueue2 while the
                // route runs.
                eventQueue2 = new Vector();
                int j = 0;
                while (true) {
                    int _caravanLenTmp = count;
                    if (!(j < _caravanLenTmp)) break;
                    applyCommand((short[]) route.elementAt(j));
                    j++;
                }
                if (eventQueue2.size() > 0) {
                    eventPending = true;
                    startLevel(32);
                }
            }
        }
        // The step index advances whenever the step check passed, even if no command was queued,
        // so each step runs only once.
        caravanTarget++;
    }

    /**
     * command[0] selects the action. The other slots are arguments whose meaning depends on that
     * action.
     */
    public void applyCommand(short[] command) {
        if (guardKey6 != GuardTable.KEYS[6]) {
            return;
        }
        switch (command[0]) {
            // The sub-code in command[1] is replaced by its mapped value inside the command array
            // itself. Codes outside 0..6 pass through unchanged.
            case 0:
                switch (command[1]) {
                    case 0:
                        command[1] = 0;
                        break;
                    case 1:
                        command[1] = (short) randomBetween(2, 10);
                        break;
                    case 2:
                        command[1] = 14;
                        break;
                    case 3:
                        command[1] = 15;
                        break;
                    case 4:
                        command[1] = 12;
                        break;
                    case 5:
                        command[1] = 13;
                        break;
                    case 6:
                        command[1] = 11;
                        break;
                }
                requestPlay(command[1]);
                break;
            case 1:
                eventQueue2.addElement(command);
                // The -167 offset is undone in restoreLastCommand. The stored byte only
                // round-trips when command[2] is 39..294.
                if (command[1] == 0) {
                    caravanRoutes[caravanState][0] = (byte) command[1];
                    caravanRoutes[caravanState][1] = (byte) (command[2] - 167);
                    caravanState++;
                }
                break;
            case 2:
                // command[3] is the mode: 0 sets, 1 adds, 2 subtracts. The byte wraps, so 120 + 10
                // gives -126.
                switch (command[3]) {
                    case 0:
                        dayPhase2 = (byte) command[2];
                        break;
                    case 1:
                        dayPhase2 = (byte) (dayPhase2 + command[2]);
                        break;
                    case 2:
                        dayPhase2 = (byte) (dayPhase2 - command[2]);
                        break;
                }
                break;
            // Needs at least 18 slots: 14 goods values start at command[4]. A negative value
            // leaves that good unchanged. command[3] is the same set/add/subtract mode.
            case 3:
                int j = 0;
                while (true) {
                    if (!(j < 14)) break;
                    if (command[j + 4] >= 0) {
                        switch (command[3]) {
                            case 0:
                                player.goods[j] = command[j + 4];
                                break;
                            case 1:
                                player.goods[j] += command[j + 4];
                                break;
                            case 2:
                                player.goods[j] -= command[j + 4];
                                break;
                        }
                    }
                    j++;
                }
                break;
            case 4:
                // Copies 11 pairs into animalTable rows 5..15. Row 5 reads command[3] and [4], row
                // 15 reads [23] and [24], so command needs at least 25 slots.
                for (int k = 5; k < 16; k++) {
                    animalTable[k][0] = (byte) command[(k - 5) * 2 + 3];
                    animalTable[k][1] = (byte) command[(k - 5) * 2 + 4];
                }
                break;
            case 5:
                // command[2] chooses the state; any other value leaves the flag as it was.
                // canWinFlag and answerConfirmed use the inverse sense, where 0 means true.
                switch (command[1]) {
                    case 0:
                        switch (command[2]) {
                            case 0:
                                canWinFlag = true;
                                break;
                            case 1:
                                canWinFlag = false;
                                break;
                        }
                        break;
                    case 1:
                        switch (command[2]) {
                            case 0:
                                isSpeedUp = false;
                                break;
                            case 1:
                                isSpeedUp = true;
                                break;
                        }
                        break;
                    case 2:
                        switch (command[2]) {
                            case 0:
                                flagN = false;
                                break;
                            case 1:
                                flagN = true;
                                break;
                        }
                        break;
                    case 3:
                        switch (command[2]) {
                            case 0:
                                autumn = false;
                                break;
                            case 1:
                                autumn = true;
                                break;
                        }
                        break;
                    case 4:
                        switch (command[2]) {
                            case 0:
                                answerConfirmed = true;
                                break;
                            case 1:
                                answerConfirmed = false;
                                break;
                        }
                        break;
                }
                break;
            case 6:
                // With atype 10, findCells returns type-10 cells even when they are occupied or
                // reserved. Distance -1 applies no stock filter.
                Vector result = findCells(10, false, -1);
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        ((Cell) result.elementAt(i)).goods[9] = command[1];
                    }
                }
                break;
            case 7:
                // Rounds coins down to a multiple of 150, then adds command[1] units of 150. For
                // example, coins 400 and command[1] 2 give (2 + 2) * 150 = 600.
                eventStartTick = (coins / 150 + command[1]) * 150;
                eventDelay = command[2] * 150;
                game.refresh();
                break;
        }
    }

    /**
     * Puts the most recent route back at the front of eventQueue2. caravanState is not
     * decremented, so repeated calls insert the same route again. Needs eventQueue2 to have been
     * created by processQueue.
     */
    public void restoreLastCommand() {
        if (guardKey5 != GuardTable.KEYS[5]) {
            return;
        }
        if (caravanState > 0) {
            short[] command = new short[3];
            command[0] = 1;
            command[1] = (short) caravanRoutes[caravanState - 1][0];
            command[2] = (short) (167 + caravanRoutes[caravanState - 1][1]);
            eventQueue2.insertElementAt(command, 0);
        }
    }

    private void loadLevel(int level) throws Exception {
        if (guardKey2 != GuardTable.KEYS[2]) {
            return;
        }
        clearEffectSlots();
        cursorCol = 0;
        cursorRow = 0;
        // 2,2 differs from the 0,0 cursor set above, so the first updateCursor after loading
        // always counts as a move.
        lastCursorCol = 2;
        fuelStock = 2;
        DataInputStream in = null;
        in = new DataInputStream(openResource(getClass(), "/m"));
        // Table of per-level byte lengths. Level n starts after the sum of the first n entries.
        short levelBytes[] = readShortArray((InputStream) in);
        // Skip the data of all preceding levels
        for (int k = 0; k < level; k++) {
            in.skip(levelBytes[k]);
        }
        loadLayers(in);
        mapWidth2 = in.readByte();
        mapHeight2 = in.readByte();
        prestige = 0;
        morale = 0;
        dragX2 = 0;
        dragY2 = 0;
        // Columns and rows needed to cover the screen plus margin. A 240x320 screen gives 312/72 +
        // 1 = 5 columns and 338/18 + 2 = 20 rows.
        visibleCols = (screenWidth + 72) / 72 + 1;
        visibleRows = (screenHeight + 18) / 18 + 2;
        // Must be allocated before readTiles fills it, and randomizeCellBytes and recenterView
        // rely on the filled grid.
        cells = new Cell[mapHeight2][mapWidth2];
        readTiles(in, (boolean[][]) null, (boolean[][]) null, true);
        randomizeCellBytes();
        recenterView();
        int y = mapHeight2;
        while (--y >= 0) {
            int x = mapWidth2;
            while (--x >= 0) {
                Cell cell = cells[y][x];
                if ((cell.type >= 5) && (cell.type != 11) && (cell.type != 10)) {
                    cell.timer = 1050;
                    // Stage -1 has no entry in delayTable. A table value of 4 gives a duration of
                    // 600.
                    if (cell.stage != -1) {
                        cell.duration = (short) (delayTable[cell.type - 5][cell.stage] * 150);
                    }
                }
            }
        }
        in.close();
        in = null;
        attachAllAnimators();
        updateEraIndex();
    }

    private void paintMap(Graphics g) {
        if (guardKey6 != GuardTable.KEYS[6]) {
            return;
        }
        // Rows advance 18 px and columns 72 px, with odd rows shifted 36 px, so tiles interlock.
        int _y1 = morale;
        int y2 = (morale + visibleRows) < mapHeight2 ? (morale + visibleRows) : mapHeight2;
        int x = cursorCol;
        int y = cursorRow;
        if ((y2 > 0) && (_y1 < y2)) {
            int _y0 = dragY2;
            for (; _y1 < y2; _y1++) {
                int _x1 = prestige;
                final int _x2 = (prestige + visibleCols) < mapWidth2 ? (prestige + visibleCols) : mapWidth2;
                // An empty visible window resets the view to the player and stops painting for
                // this frame.
                if (_x2 <= 0) {
                    visibleCols = (screenWidth + 72) / 72 + 1;
                    mapWidth2 = cells.length;
                    prestige = 0;
                    setCursor(player.col, player.row);
                    recenterView();
                    return;
                }
                int _x0 = dragX2;
                if ((_y1 & 1) > 0) {
                    _x0 += 36;
                }
                for (; _x1 < _x2; _x1++) {
                    // The cursor cell is skipped here and painted last, so it is drawn over its
                    // neighbours. Mode 1 adds the cursor sprite 16; mode 2 is used on screen 29.
                    if ((_x1 != x) || (_y1 != y)) {
                        paintCell(g, _x1, _y1, _x0, _y0, 0);
                    }
                    _x0 += 72;
                }
                _y0 += 18;
            }
            int cursorX = dragX2 + (x - prestige) * 72 + (((y & 1) > 0) ? 36 : 0);
            int cursorY = dragY2 + (y - morale) * 18;
            if (screenId == 29) {
                paintCell(g, x, y, cursorX, cursorY, 2);
            } else {
                paintCell(g, x, y, cursorX, cursorY, 1);
            }
        } else {
            visibleRows = (screenHeight + 18) / 18 + 2;
            mapHeight2 = (cells)[0].length;
            morale = 0;
            setCursor(player.col, player.row);
            recenterView();
        }
    }

    private void paintCell(Graphics g, int j, int k, int x, int y, int type) {
        if (guardKey7 != GuardTable.KEYS[7]) {
            return;
        }
        // Any exception ends painting of this cell silently. Cells drawn before it are unaffected.
        try {
            final Cell cell = (cells)[k][j];
            int slot;
            // slotCosts holds a [ground, overlay] sprite pair per type, where -1 means none.
            // Occupied variant-1 buildings use pair 32/33 instead.
            if ((cell.occupants > 0) && (cell.type >= 5) && (cell.variant == 1)) {
                slot = 32;
            } else {
                slot = cell.type * 2;
            }
            int idx = slotCosts[slot];
            if (idx != -1) {
                byte mode = cell.frame;
                if (cell.type >= 5) {
                    mode = 0;
                }
                drawType[idx] = mode;
                spriteX[idx] = (short) x;
                spriteY[idx] = (short) y;
                drawSprite(g, idx);
            }
            if (type == 1) {
                drawType[16] = 0;
                spriteX[16] = (short) x;
                spriteY[16] = (short) y;
                drawSprite(g, 16);
            }
            idx = slotCosts[slot + 1];
            if (idx != -1) {
                if ((cell.occupants == 0) && (cell.type >= 5) && (cell.type != 10)) {
                    // Only idle buildings animate. Most types ping-pong between frames 1 and 3,
                    // while types 5 to 8 and 12 only count up and wrap.
                    if ((cell.stage > -1) && (screenId != 28) && (screenId != 33)) {
                        if (animEnabled == 0) {
                            if ((cell.reversing) && (cell.type != 8) && (cell.type != 7) && (cell.type != 6)
                                    && (cell.type != 12) && (cell.type != 5)) {
                                cell.frame--;
                                if (cell.frame <= 1) {
                                    cell.reversing = false;
                                }
                            } else {
                                cell.frame++;
                                if (cell.frame >= 3) {
                                    cell.reversing = true;
                                }
                            }
                            // Frame 0 is never kept; after the modulo it becomes 1.
                            cell.frame = (byte) (cell.frame % frameCount(idx));
                            if (cell.frame == 0) {
                                cell.frame = 1;
                            }
                        }
                    } else {
                        cell.frame = 1;
                    }
                }
                byte frame = 0;
                if ((cell.type >= 5) && (cell.type != 10)) {
                    drawType[idx] = 0;
                    spriteX[idx] = (short) x;
                    spriteY[idx] = (short) y;
                    drawSprite(g, idx);
                } else if ((cell.type == 4) && (cell.frame == 3)) {
                    // animCounter is shared by every cell and cycles 0..3, so the offset runs
                    // 0,0,1,1 across successive type-4 draws.
                    animCounter++;
                    if (animCounter > 3) {
                        animCounter = 0;
                    }
                    frame = (byte) (animCounter / 2);
                }
                drawType[idx] = (byte) (cell.frame + frame);
                spriteX[idx] = (short) x;
                spriteY[idx] = (short) y;
                drawSprite(g, idx);
            }
            if (cell.badge != -1) {
                drawType[20] = cell.badge;
                spriteX[20] = (short) (x + 32);
                spriteY[20] = (short) (y + 26);
                drawSprite(g, 20);
            }
            int k2 = cell.units.size();
            if ((screenId != 33) || (cells[cursorRow][cursorCol] != cell)) {
                while (--k2 >= 0) {
                    ((Task) cell.units.elementAt(k2)).draw(g);
                }
            }
            k2 = cell.effectCount;
            // Scans effect slots 7 down to 0 and stops once effectCount occupied slots have been
            // drawn.
            for (int i = 8; (k2 > 0) && (--i >= 0);) {
                if (cell.effects[i] != -1) {
                    drawEffectSlot(g, cell.effects[i]);
                    k2--;
                }
            }
            if ((cell.reserved) && (cell.marked)) {
                // Returning here skips only the markers, because they are the last thing drawn.
                if (((screenId == 33) || (screenId == 28)) && (cells[cursorRow][cursorCol] == cell)) {
                    return;
                }
                drawType[29] = 0;
                spriteX[29] = (short) (x + 36);
                spriteY[29] = (short) (y + 36);
                drawSprite(g, 29);
                drawType[35] = 0;
                spriteX[35] = (short) (x + 36);
                spriteY[35] = (short) (y + 36);
                drawSprite(g, 35);
            }
        } catch (Exception e) {
        }
    }

    public void clampView() {
        if (guardKey6 != GuardTable.KEYS[6]) {
            return;
        }
        int x = cellPixelX(cursorCol, cursorRow);
        int y = cellPixelY(cursorRow);
        // The cursor cell counts as visible when x is 0..screenWidth-72 and y is
        // 0..screenHeight-36.
        while ((x < 0) || (x > screenWidth - 72) || (y < 0) || (y > screenHeight - 36)) {
            scrollIntoView();
            x = cellPixelX(cursorCol, cursorRow);
            y = cellPixelY(cursorRow);
        }
    }

    private void scrollIntoView() {
        if (guardKey5 != GuardTable.KEYS[5]) {
            return;
        }
        // The overshoot is applied to the pixel offset first. Whole 72 px tiles are then folded
        // into prestige, bounded by the map edge.
        int overshoot = cellPixelX(cursorCol, cursorRow) + 72 - screenWidth;
        if (overshoot >= 0) {
            dragX2 -= overshoot;
            while ((dragX2 <= -144) && (prestige < mapWidth2 - 1)) {
                dragX2 += 72;
                prestige++;
            }
        } else {
            overshoot = cellPixelX(cursorCol, cursorRow);
            if (overshoot < 0) {
                dragX2 -= overshoot;
                while ((dragX2 > -36) && (prestige > 0)) {
                    dragX2 -= 72;
                    prestige--;
                }
            }
        }
        overshoot = cellPixelY(cursorRow) + 36 - screenHeight;
        if (overshoot >= 0) {
            dragY2 -= overshoot;
            while ((dragY2 < -36) && (morale < mapHeight2 - 1)) {
                dragY2 += 36;
                morale++;
            }
        } else {
            overshoot = cellPixelY(cursorRow);
            if (overshoot < 0) {
                dragY2 -= overshoot;
                while ((dragY2 > -36) && (morale > 0)) {
                    dragY2 -= 36;
                    morale--;
                }
            }
        }
    }

    public void setCursor(int col, int row) {
        if (guardKey4 != GuardTable.KEYS[4]) {
            return;
        }
        // A cursor outside the tile window re-centres the window on it, clamped to the map. For
        // example, col 10 with 5 columns gives prestige 8; on an 11-wide map this becomes 6.
        if ((col < prestige) || (col >= prestige + visibleCols) || (row < morale)
                || (row >= morale + visibleRows)) {
            prestige = col - visibleCols / 2;
            if (prestige < 0) {
                prestige = 0;
            } else if (prestige + visibleCols >= mapWidth2) {
                prestige = mapWidth2 - visibleCols;
            }
            morale = row - visibleRows / 2;
            if (morale < 0) {
                morale = 0;
            } else if (morale + visibleRows >= mapHeight2) {
                morale = mapHeight2 - visibleRows;
            }
        }
        cursorCol = col;
        cursorRow = row;
        clampView();
    }

    public int cellPixelX(int col, int row) {
        if (guardKey6 != GuardTable.KEYS[6]) {
            return 0;
        }
        // Odd rows are shifted by half a tile
        return dragX2 + (col - prestige) * 72 + (((row & 1) > 0) ? 36 : 0);
    }

    public int cellPixelY(int row) {
        if (guardKey2 != GuardTable.KEYS[2]) {
            return 0;
        }
        // For example, dragY2 0, morale 2 and row 5 give 54.
        return dragY2 + (row - morale) * 18;
    }

    // Smaller of the ground and overlay sprites' fifth attribute for the cell's type.
    public int lowestSpriteOffset(Cell cell) {
        if (guardKey2 != GuardTable.KEYS[2]) {
            return 0;
        }
        int slot = cell.type * 2;
        int idx = slotCosts[slot];
        short offset = 0;
        // With no ground sprite the offset stays 0, so the overlay only wins when its value is
        // negative.
        if (idx != -1) {
            offset = spriteInfo[5 * idx + 4];
        }
        int overlayIdx = slotCosts[slot + 1];
        if (overlayIdx != -1) {
            short overlayOffset = spriteInfo[5 * overlayIdx + 4];
            if (overlayOffset < offset) {
                offset = overlayOffset;
            }
        }
        return offset;
    }

    public int countCellsOfType(int atype) {
        if (guardKey3 != GuardTable.KEYS[3]) {
            return 0;
        }
        int result = 0;
        int y = mapHeight2;
        while (--y >= 0) {
            int x = mapWidth2;
            while (--x >= 0) {
                if ((cells)[y][x].type == atype) {
                    ++result;
                }
            }
        }
        return result;
    }

    /**
     * A cell normally matches when its type equals atype (17 matches any type except 10 and 1) and
     * it is unoccupied and unreserved. atype 20 yields only reserved type-11 cells, atype 19 only
     * reserved type-9 cells, and atype 4 without isOwned needs frame 3.
     */
    public Vector findCells(int atype, boolean isOwned, int distance) {
        if (guardKey1 != GuardTable.KEYS[1]) {
            return null;
        }
        Vector destVector = new Vector();
        int y = mapHeight2;
        while (--y >= 0) {
            int x = mapWidth2;
            while (--x >= 0) {
                final Cell cell = (cells)[y][x];
                if (((cell.type != atype) && (atype != 17)) || (cell.occupants != 0)
                        || (cell.reserved)) {
                    if (!((cell.type == atype) && (atype == 10))) {
                        if (!((cell.reserved) && (atype == 20) && (cell.type == 11))) {
                            if (!((cell.reserved) && (atype == 19) && (cell.type == 9))) {
                                continue;
                            }
                        }
                    }
                }
                if ((((cell.type == 10) || (cell.type == 1)) && (atype == 17))
                        || ((cell.type != 11) && (atype == 20)) || ((cell.type != 9) && (atype == 19))
                        || ((atype == 4) && !isOwned && (cell.frame != 3))) {
                    continue;
                }
                // With isOwned and a distance index, buildings are kept only when goods[distance]
                // is 0. Type 11 is kept only when distance is 9, stage > -1 and goods[9] >= 0.
                // Smaller types are kept only when yields[distance] is 0.
                if (cell.type >= 5) {
                    if ((isOwned) && (distance != -1)
                            && ((!isOwned) || (cell.goods[distance] != 0) || (cell.type == 11))
                            && ((!isOwned) || (cell.type != 11) || (cell.stage <= -1) || (distance != 9)
                                    || (cell.goods[distance] < 0))) {
                        continue;
                    }
                    destVector.addElement(cell);
                } else {
                    if ((isOwned) && (distance != -1) && (!isOwned || (cell.yields[distance] != 0))) {
                        continue;
                    }
                    destVector.addElement(cell);
                }
            }
        }
        return destVector;
    }

    public Cell findNearestCell(int j, int k, int atype, int arrayIndex, boolean isOwned) {
        if (guardKey1 != GuardTable.KEYS[1]) {
            return null;
        }
        Vector foundCells = findCells(atype, isOwned, arrayIndex);
        int arraySize = foundCells.size();
        if (arraySize == 0) {
            return null;
        }
        if (arraySize == 1) {
            return (Cell) foundCells.elementAt(0);
        }
        int fc[] = new int[arraySize];
        int aii = arraySize;
        while (--aii >= 0) {
            final Cell foundCell = (Cell) foundCells.elementAt(aii);
            fc[aii] = lineSteps(j, k, foundCell.col, foundCell.row);
        }
        // Bubble sort by distance; ties are ordered by the indexed stock
        aii = 0;
        while (aii < arraySize) {
            for (int i = 0; i < arraySize - 1; i++) {
                if (fc[i] < fc[i + 1]) {
                    aii++;
                    continue;
                }
                Cell first = (Cell) foundCells.elementAt(i);
                Cell second = (Cell) foundCells.elementAt(i + 1);
                if ((fc[i] == fc[i + 1])
                        && ((arrayIndex == -1)
                                || ((atype >= 5) && ((first.goods[arrayIndex] == -1)
                                        || (second.goods[arrayIndex] != -1) && (first.goods[arrayIndex] >= second.goods[arrayIndex])))
                                || ((atype < 5) && ((first.yields[arrayIndex] == -1)
                                        || (second.yields[arrayIndex] != -1) && (first.yields[arrayIndex] >= second.yields[arrayIndex]))))) {
                    aii++;
                    continue;
                }
                aii = 0;
                int pf = fc[i];
                fc[i] = fc[i + 1];
                fc[i + 1] = pf;
                foundCells.setElementAt(second, i);
                foundCells.setElementAt(first, i + 1);
            }
        }
        return (Cell) foundCells.elementAt(0);
    }

    public Cell pickRandomCell(int maxStat0, int maxStatS) {
        if (guardKey0 != GuardTable.KEYS[0]) {
            return null;
        }
        Vector foundCells = new Vector();
        int y = mapHeight2;
        while (--y >= 0) {
            int x = mapWidth2;
            while (--x >= 0) {
                Cell cell = (cells)[y][x];
                // Only idle, unreserved buildings with tier <= maxStat0 and stage >= maxStatS
                // qualify; types 10 and 12 are excluded.
                if ((cell.type >= 5) && (cell.tier <= maxStat0) && (cell.stage >= maxStatS) && (cell.occupants == 0)
                        && (!cell.reserved) && (cell.type != 10) && (cell.type != 12)) {
                    foundCells.addElement(cell);
                }
            }
        }
        if (foundCells.size() > 0) {
            return (Cell) foundCells.elementAt(randomBetween(0, foundCells.size() - 1));
        }
        return null;
    }

    public Cell pickRandomCellOfType(byte atype[]) {
        if (guardKey3 != GuardTable.KEYS[3]) {
            return null;
        }
        Vector destVector = new Vector();
        int y = mapHeight2;
        while (--y >= 0) {
            int x = mapWidth2;
            while (--x >= 0) {
                final Cell cell = (cells)[y][x];
                if (cell.occupants != 0) {
                    continue;
                }
                int application = atype.length;
                // A type listed twice adds the cell twice, so it is picked more often. Reserved
                // cells are not excluded here.
                while (--application >= 0) {
                    if (cell.type == atype[application]) {
                        destVector.addElement(cell);
                    }
                }
            }
        }
        if (destVector.size() > 0) {
            return (Cell) destVector.elementAt(randomBetween(0, destVector.size() - 1));
        }
        return null;
    }

    public void randomizeCellBytes() {
        if (guardKey7 != GuardTable.KEYS[7]) {
            return;
        }
        int y = mapHeight2;
        while (--y >= 0) {
            int x = mapWidth2;
            while (--x >= 0) {
                // Only terrain types 0, 2 and 3 get a random frame. Type 4 keeps its frame because
                // frame 3 matters to findCells and paintCell.
                if ((cells)[y][x].type != 1) {
                    if ((cells)[y][x].type != 4) {
                        if ((cells)[y][x].type >= 0) {
                            if ((cells)[y][x].type < 5) {
                                (cells)[y][x].frame = (byte) randomBetween(0, 3);
                            }
                        }
                    }
                }
            }
        }
    }

    public void recenterView() {
        if (guardKey2 != GuardTable.KEYS[2]) {
            return;
        }
        // The extra 36 px allows for the shifted odd rows. Rows are 18 px apart, so the map height
        // is height*18.
        int pixelW = mapWidth2 * 72 + 36;
        if (pixelW < screenWidth) {
            dragX2 = (screenWidth - pixelW) / 2;
        }
        int pixelH = (mapHeight2 * 36) / 2;
        if (pixelH < screenHeight) {
            dragY2 = (screenHeight - pixelH) / 2;
        }
        education = 0;
        // Keeps the cursor at least 61 px below the top. Whole rows are scrolled first and the
        // rest in pixels. For example, y 20 with morale 5 gives 41, morale drops by 2, and dragY2
        // gains 5.
        int y = cellPixelY(cursorRow) - 61;
        if (y < 0) {
            education = -y;
            int diff = (morale < education / 18 ? morale : education / 18);
            morale -= diff;
            education -= (diff * 18);
            dragY2 += education;
        }
        clampView();
    }

    public void updateCursor() {
        if (guardKey6 != GuardTable.KEYS[6]) {
            return;
        }
        if ((lastCursorCol != cursorCol) || (fuelStock != cursorRow)) {
            lastMoveTime = System.currentTimeMillis();
            hasSelection = false;
            recenterView();
            lastCursorCol = cursorCol;
            fuelStock = cursorRow;
        }
    }

    public void processSaveState() {
        if (guardKey5 != GuardTable.KEYS[5]) {
            return;
        }
        // Results 1 and 2 both restart the current screen; any other result leaves it as it is.
        int result = writeStorage(saveData, 3);
        if (result == 2) {
            startLevel(screenId);
        } else if (result == 1) {
            startLevel(screenId);
        }
    }

    public void loadSaveData() {
        if (guardKey4 != GuardTable.KEYS[4]) {
            return;
        }
        byte[] rms = loadStorage(3);
        // A one-byte record means no saved data, the same convention loadIntPair uses. Only the
        // overlapping length is copied, and the rest of saveData is kept.
        if (rms.length > 1) {
            System.arraycopy(rms, 0, saveData, 0, saveData.length < rms.length ? saveData.length
                    : rms.length);
        }
    }

    public void saveIntPair(int[] values) {
        if (guardKey7 != GuardTable.KEYS[7]) {
            return;
        }
        ByteArrayOutputStream bytesOut = null;
        DataOutputStream out = null;
        try {
            bytesOut = new ByteArrayOutputStream();
            out = new DataOutputStream(bytesOut);
            // Eight bytes in big-endian order go into record 7. Errors are dropped and the screen
            // is not restarted.
            out.writeInt(values[0]);
            out.writeInt(values[1]);
            int result = writeStorage(bytesOut.toByteArray(), 7);
            if (result == 2) {
                startLevel(this.screenId);
            } else if (result == 1) {
                startLevel(this.screenId);
            }
        } catch (Exception e) {
        } finally {
            try {
                bytesOut.close();
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public int[] loadIntPair() {
        if (guardKey0 != GuardTable.KEYS[0]) {
            return null;
        }
        int values[] = new int[2];
        byte rms[] = loadStorage(7);
        // A one-byte record yields 0,0. A short record stops at the failed read, so any value not
        // read stays 0.
        if (rms.length == 1) {
            values[0] = 0;
            values[1] = 0;
        } else {
            ByteArrayInputStream in1 = null;
            DataInputStream in2 = null;
            try {
                in1 = new ByteArrayInputStream(rms);
                in2 = new DataInputStream(in1);
                values[0] = in2.readInt();
                values[1] = in2.readInt();
            } catch (Exception e) {
            } finally {
                try {
                    in1.close();
                    in2.close();
                } catch (Exception e) {
                }
            }
        }
        return values;
    }
}
