import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet drives every screen: it paints by screenId, draws the HUD and cell bars, and
 * evaluates the rule lists that decide level status.
 */
public class Townsmen4 extends MIDlet implements PlayerListener {
    public int screenId;
    public int stateIndex;
    private static char[] charBuffer;
    static byte[][] byteTables;
    static byte[] baseCosts;
    static byte[][][] buildingRules;
    static byte[][] bonusTable;
    static byte[][] bonusIndexTable;
    static byte[][][] cropLayers;
    static byte[] cellKinds;
    private short pendingAction;
    private int animCounter;
    private boolean active;
    private int animSpeed;
    int animFrame;
    public boolean dialogOpen;
    byte[] drawType;
    short[] spriteX;
    short[] spriteY;
    public static String infoText;
    static int screenWidth;
    static int screenHeight;
    public static Font font;
    public boolean hasSelection;
    public int coinLevel;
    public boolean canWinFlag;
    public int populationCount;
    public int foodCount;
    public int playerCount;
    public byte dayPhase;
    public byte dayPhase2;
    public Cell player;
    boolean eventPending;
    byte productionTicks;
    String messageText;
    public boolean fastForward;
    public int introFrames;
    public Game game;
    public byte demand;
    public byte budget;
    public boolean busy;
    int eventIndexA;
    int[] eventListA;
    int eventIndexB;
    int[] eventListB;
    int alertCooldown;
    int[] eventListC;
    int dragSlot;
    int[] eventListD;
    Vector eventQueue2;
    int caravanTarget;
    int activeGroup;
    Vector buildQueue;
    Vector mills;
    Vector attackQueue;
    Vector barracks;
    Vector allianceList;
    Vector fourthLayerRules;
    Vector onDayRules;
    Vector envoyList;
    Vector blockConditions;
    Vector altLayerRules;
    boolean isSpeedUp;
    int maxTicks;
    int[] questRewards;
    public int mapWidth2;
    public int mapHeight2;
    public Cell[][] cells;
    public int cursorCol;
    public int cursorRow;
    public int[] cellCodes;
    public Vector activeBuildings;
    public int[][] gridCounts;
    // expected values of GuardTable.keys; a mismatch turns the guarded methods into no-ops
    public static int guardKey0 = 57360;
    public static int guardKey1 = 46846;
    public static int guardKey2 = 657;
    public static int guardKey3 = 47954;
    public static int guardKey4 = 57360;
    public static int guardKey5 = 54115;
    public static int guardKey6 = 61861;
    public static int guardKey7 = 42901;

    /**
     * Paints the current frame. A dialog covers everything. ScreenIds up to 23 are menus, and
     * higher ids are game screens.
     */
    private void paintScreen2(Graphics g) {
        if (Townsmen4.guardKey3 != GuardTable.keys[3]) return;
        if (dialogOpen) {
            g.setColor(0);
            g.fillRect(0, 0, Townsmen4.screenWidth, Townsmen4.screenHeight);
            String message = Townsmen4.getString(129);
            message = message + " '" + Townsmen4.getString(106) + "'";
            g.setColor(16777215);
            // The text is centred on both axes. Anchor 20 is TOP|LEFT, so the x and y passed here
            // are the top-left corner of the text.
            g.drawString(message, Townsmen4.screenWidth / 2 - Townsmen4.font.stringWidth(message) / 2, Townsmen4.screenHeight / 2 - Townsmen4.font.getHeight() / 2, 20);
        } else if (screenId > 23) {
            switch (screenId) {
            case 28:
                String message2 = Townsmen4.getString(129);
                message2 = message2 + " '" + Townsmen4.getString(106) + "'";
                g.setColor(16777215);
                g.drawString(message2, Townsmen4.screenWidth / 2 - Townsmen4.font.stringWidth(message2) / 2, Townsmen4.screenHeight / 2 - Townsmen4.font.getHeight() / 2, 20);
                return;
            case 33:
                drawScene(g);
                if (dialogOpen) {
                    String message3 = Townsmen4.getString(129);
                    message3 = message3 + " '" + Townsmen4.getString(106) + "'";
                    g.setColor(16777215);
                    g.drawString(message3, Townsmen4.screenWidth / 2 - Townsmen4.font.stringWidth(message3) / 2, Townsmen4.screenHeight / 2 - Townsmen4.font.getHeight() / 2, 20);
                    return;
                }
                break;
            case 32:
                if (active) {
                    // Only the first five frames after activation clear and repaint the whole map
                    // and HUD. After that, paint(g) redraws on top without clearing.
                    if (introFrames < 5) {
                        g.setColor(0);
                        g.fillRect(0, 0, Townsmen4.screenWidth, Townsmen4.screenHeight);
                        paintMap(g);
                        drawHud(g);
                        ++introFrames;
                    }
                    paint(g);
                    // Active is a one-shot flag. The full repaint happens once per activation.
                    active = false;
                }
                if (pendingAction != -1) {
                    // Actions other than 31, 36 and 37 use a single frame, so animFrame returns to
                    // 0 after every draw.
                    byte[] intro_actions = { 0 };
                    switch (pendingAction) {
                    case 31:
                    case 36: {
                        intro_actions = new byte[] { 0, 0, 1, 1, 2, 2, 1, 1 };
                        break;
                    }
                    case 37: {
                        intro_actions = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 2, 2 };
                        break;
                    }
                    }
                    // AnimFrame indexes the frame table and must stay below its length. It is
                    // reset when it reaches the length, so each table loops.
                    drawType[pendingAction] = intro_actions[animFrame];
                    spriteX[pendingAction] = 0;
                    spriteY[pendingAction] = (short)animSpeed;
                    drawSprite(g, pendingAction);
                    ++animFrame;
                    if (animFrame >= intro_actions.length) {
                        animFrame = 0;
                        return;
                    }
                    break;
                }
                break;
            case 27:
                game.drawPanel(g);
                return;
            case 29:
                g.setColor(0);
                g.fillRect(0, 0, Townsmen4.screenWidth, Townsmen4.screenHeight);
                paintMap(g);
                return;
            case 26: {
                g.setColor(0);
                g.fillRect(0, 0, Townsmen4.screenWidth, Townsmen4.screenHeight);
                if (fastForward) {
                    String message4 = messageText;
                    g.setColor(16777215);
                    g.drawString(message4, Townsmen4.screenWidth / 2 - Townsmen4.font.stringWidth(message4) / 2, Townsmen4.screenHeight / 2 - Townsmen4.font.getHeight() / 2, 20);
                }
                else {
                    paintMap(g);
                }
                drawHud(g);
                if (!fastForward) {
                    if (hasSelection) {
                        drawHealthBar(g);
                    }
                    // N ends as the number of positive gridCounts[i][1] minus one. Icons go from
                    // right to left: with two qualifying rows they are drawn at x=7, then at x=0.
                    int n = -1;
                    for (int i = 0; i < 3; ++i) {
                        if (gridCounts[i][1] > 0) {
                            ++n;
                        }
                    }
                    // No qualifying row at all draws a single icon with frame 1 at x=0.
                    if (n == -1) {
                        drawType[57] = 1;
                        drawSprite(g, 57, 0, Townsmen4.screenHeight - 28);
                    }
                    for (int j = 0; j < 3; ++j) {
                        if (gridCounts[j][1] > 0) {
                            drawType[57] = 0;
                            drawSprite(g, 57, 0 + n * 7, Townsmen4.screenHeight - 28);
                            --n;
                        }
                    }
                    return;
                }
                break;
            }
            }
        } else {
            paintMenu(g);
        }
    }
    
    /**
     * Places sprite i at the given point plus a 2-pixel margin, then draws it.
     */
    private void drawSprite(Graphics g, int i, int sprite_x, int sprite_y) {
        if (Townsmen4.guardKey6 != GuardTable.keys[6]) return;
        spriteX[i] = (short)(sprite_x + 2);
        spriteY[i] = (short)(sprite_y + 2);
        drawSprite(g, i);
    }
    
    private void drawHud(Graphics g) {
        if (Townsmen4.guardKey2 != GuardTable.keys[2]) return;
        // Wraps the counter into 1..365. A remainder of 0 shows as 365, so coinLevel 364 gives 365
        // and 365 gives 1.
        int data = (coinLevel + 1) % 365;
        if (data == 0) {
            data = 365;
        }
        // Caps the shown value at 99999, five digits at 7 pixels each, so it fits against the
        // right edge.
        int min = (player.stats[9] < 99999) ? player.stats[9] : 99999;
        for (int i = 0; i < Townsmen4.screenWidth; i += 20) {
            drawType[50] = 0;
            spriteX[50] = (short)i;
            spriteY[50] = 0;
            drawSprite(g, 50);
            drawType[52] = 0;
            spriteX[52] = (short)i;
            spriteY[52] = 13;
            drawSprite(g, 52);
        }
        int x = 0;
        drawType[53] = 0;
        spriteX[53] = (short)0;
        spriteY[53] = 0;
        drawSprite(g, 53);
        int n = 0;
        // Each indicator is a one-shot animation. An index of -1 means idle and shows frame 0.
        // Otherwise the index steps forward one entry per paint. One step past the last entry it
        // returns to -1 and shows entry 0 again.
        if (eventIndexA == -1 || eventIndexA >= eventListA.length - 1) {
            eventIndexA = -1;
        }
        else {
            n = ++eventIndexA;
        }
        drawType[54] = (byte)eventListA[n];
        spriteX[54] = (short)0;
        spriteY[54] = (short)11;
        drawSprite(g, 54);
        drawNumber(g, data, 28, 2, 55);
        // The four HUD panels sit 36 pixels apart.
        x += 36;
        drawType[53] = 0;
        spriteX[53] = (short)x;
        spriteY[53] = 0;
        drawSprite(g, 53);
        int n2 = 0;
        if (eventIndexB == -1 || eventIndexB >= eventListB.length - 1) {
            eventIndexB = -1;
        }
        else {
            n2 = ++eventIndexB;
        }
        drawType[54] = (byte)eventListB[n2];
        spriteX[54] = (short)x;
        spriteY[54] = (short)11;
        drawSprite(g, 54);
        int n3 = 55;
        // The budget uses digit sprite 56 instead of 55 while hasShortage() is true.
        if (hasShortage()) {
            n3 = 56;
        }
        drawNumber(g, budget, x + 28, 2, n3);
        x += 36;
        drawType[53] = 0;
        spriteX[53] = (short)x;
        spriteY[53] = 0;
        drawSprite(g, 53);
        int n4 = 0;
        if (alertCooldown == -1 || alertCooldown >= eventListC.length - 1) {
            alertCooldown = -1;
        }
        else {
            n4 = ++alertCooldown;
        }
        drawType[54] = (byte)eventListC[n4];
        spriteX[54] = (short)x;
        spriteY[54] = (short)11;
        drawSprite(g, 54);
        drawNumber(g, demand, x + 28, 2, 55);
        x += 36;
        drawType[53] = 0;
        spriteX[53] = (short)x;
        spriteY[53] = 0;
        drawSprite(g, 53);
        int n5 = 0;
        if (dragSlot == -1 || dragSlot >= eventListD.length - 1) {
            dragSlot = -1;
        }
        else {
            n5 = ++dragSlot;
        }
        drawType[54] = (byte)eventListD[n5];
        spriteX[54] = (short)x;
        spriteY[54] = (short)11;
        drawSprite(g, 54);
        drawNumber(g, min, Townsmen4.screenWidth - 2 - 7, 2, 55);
    }
    
    /**
     * Draws n right-aligned, ending at x=n2, one digit sprite per character, 7 pixels apart.
     */
    private void drawNumber(Graphics g, final int n, final int n2, final int sprite_y, final int n3) {
        if (Townsmen4.guardKey1 != GuardTable.keys[1]) return;
        String s = new StringBuffer().append("").append(n).toString();
        for (int i = 0; i < s.length(); ++i) {
            // Digit i is n % 10^(i+1) / 10^i. Power returns 0 for exponent 0, so 1 is used as the
            // divisor there. For 305: i=0 gives 5, i=1 gives 0, i=2 gives 3.
            drawType[n3] = (byte)(n % power(10, i + 1) / ((power(10, i) == 0) ? 1 : power(10, i)));
            spriteX[n3] = (short)(n2 - 7 * i);
            spriteY[n3] = (short)sprite_y;
            drawSprite(g, n3);
        }
    }
    
    /**
     * Returns n raised to n2 for n2 >= 1. It returns 0, not 1, when either argument is 0, and also
     * when the guard fails.
     */
    public int power(final int n, final int n2) {
        if (Townsmen4.guardKey5 != GuardTable.keys[5]) return 0;
        if (n == 0 || n2 == 0) {
            return 0;
        }
        int n3 = n;
        for (int i = 1; i < n2; ++i) {
            n3 *= n;
        }
        return n3;
    }
    
    /**
     * Draws the info bubble over the cursor cell: a kind icon, stage dots and a 29-pixel progress
     * bar.
     */
    private void drawHealthBar(final Graphics graphics) {
        if (Townsmen4.guardKey0 != GuardTable.keys[0]) return;
        final Cell cell = cells[cursorRow][cursorCol];
        // B is the cell's kind. Slot -1 means none. Type 11 stores the kind in the slot itself.
        // Other types look it up in cellKinds, which has three entries per type.
        byte b = 0;
        if (cell.slot == -1) {
            b = -1;
        }
        else if (cell.type == 11) {
            b = cell.slot;
        }
        else {
            b = cellKinds[cell.type * 3 + cell.slot];
        }
        // Types below 5 with no kind and no running timer show nothing.
        if (cell.type < 5 && b == -1 && cell.timer == 0) return;
        final int drawX = cellPixelX(cursorCol, cursorRow);
        final int n4 = cellPixelY(cursorRow) + minCellStat(cell);
        final int n5 = drawX + 11;
        final int n6 = n4 - 24;
        if (cell.type >= 0 && cell.type < 5) {
            drawType[22] = 1;
        }
        else {
            drawType[22] = 0;
        }
        spriteX[22] = (short)n5;
        spriteY[22] = (short)n6;
        drawSprite(graphics, 22);
        int n = 0;
        if (cell.type != 0) {
            int i = cellIndex(cell);
            if (cell.type >= 0 && cell.type < 5) {
                int n7 = 0;
                for (int j = 0; j < 3; ++j) {
                    if (cellKinds[cell.type * 3 + j] != -1) {
                        ++n7;
                    }
                }
                // When a type below 5 has several kinds, the icon cycles every 15 ticks.
                // ProductionTicks 0..15 picks kind 0, 16..30 picks kind 1, and higher picks kind
                // 2.
                if (n7 > 1) {
                    if (productionTicks <= 15) {
                        n = 0;
                    }
                    else if (productionTicks <= 30) {
                        n = 1;
                    }
                    else {
                        n = 2;
                    }
                }
                i = cellCodes[cellKinds[cell.type * 3 + n]];
                if (n7 > 1) {
                    // The counter wraps at 15 times the kind count. With two kinds it wraps at 30,
                    // so kind 2 is never picked.
                    if (productionTicks == 15 * n7) {
                        productionTicks = -1;
                    }
                    ++productionTicks;
                }
            }
            if (i >= 0) {
                drawType[20] = (byte)i;
                spriteX[20] = (short)(drawX + 15);
                spriteY[20] = (short)(n4 - 14);
                drawSprite(graphics, 20);
            }
        }
        int n8 = 16776960;
        int n9 = 0;
        int n10 = 0;
        // While the timer runs, the bar shows elapsed time out of a total of cost × 150 ticks. A
        // cost of 2 gives 300, so timer 100 shows 200/300.
        if (cell.timer > 0) {
            n8 = 255;
            if (cell.type >= 5) {
                if (cell.level > 0) {
                    // Buildings being upgraded (level > 0) take their cost from bonusTable. New
                    // ones take it from bonusIndexTable at the next stage.
                    n10 = bonusTable[cell.type - 5][cell.level - 1] * 150;
                }
                else {
                    n10 = bonusIndexTable[cell.type - 5][cell.stage + 1] * 150;
                }
            }
            else {
                n10 = baseCosts[cell.type] * 150;
            }
            n9 = n10 - cell.timer;
        }
        else if (cell.type >= 5) {
            int n11 = drawX + 25;
            final int n12 = n4 - 14;
            // Draws one dot per stage from 0 to cell.stage inclusive, 11 pixels apart.
            for (int k = 0; k <= cell.stage; ++k) {
                spriteX[23] = (short)n11;
                spriteY[23] = (short)n12;
                drawSprite(graphics, 23);
                n11 += 11;
            }
            if (cell.working && activeBuildings.size() > 0 && cell.type != 10) {
                // Working types 9 and 11 show a full bar. Other types show their task's progress
                // out of 1050, in a separate colour.
                switch (cell.type) {
                case 11:
                case 9:
                        n9 = 1;
                        n10 = 1;
                        break;
                    default:
                        for (int l = 0; l < activeBuildings.size(); ++l) {
                            final Task task = (Task)activeBuildings.elementAt(l);
                            if (cell == task.cell) {
                                n9 = task.progress;
                                n10 = 1050;
                                n8 = 16711680;
                            }
                        }
                        break;
                }
            }
            else {
                switch (cell.type) {
                case 13:
                    n9 = game.currentValue(cell);
                    n10 = game.maxValue(cell);
                    break;
                case 12:
                    n9 = game.currentValue();
                    n10 = game.maxValue();
                    break;
                case 10:
                    n9 = cell.stats[9];
                    n10 = 100;
                    break;
                default:
                    if (cell.slot == -1) {
                        n9 = (n10 = 0);
                        break;
                    }
                    else if ((cell.type == 5 && cell.slot == 2) || (cell.type == 9 && cell.slot == 1) || (cell.type == 11 && cell.slot > -1)) {
                        // A type-11 cell whose stats[9] is negative shows an empty bar.
                        if (cell.type == 11 && cell.stats[9] < 0) {
                            n9 = (n10 = 0);
                            break;
                        }
                        n9 = (n10 = 1);
                        break;
                    }
                    else {
                        // The bar shows the stat named in column 14 of the crop layer for this
                        // stage and slot, against that stat's limit in buildingRules.
                        n9 = cell.stats[cropLayers[cell.type - 5][cell.stage * 3 + cell.slot][14]];
                        n10 = buildingRules[cell.type - 5][cropLayers[cell.type - 5][cell.stage * 3 + cell.slot][14]][cell.stage];
                        break;
                    }
                }
            }
        }
        else {
            n9 = cell.values[n];
            n10 = cell.maxValues[n];
        }
        final int n13 = drawX + 26;
        final int n14 = n4 - 18;
        int n15 = 29;
        if (n10 > 0) {
            if (n9 >= 0) {
                // The percentage is truncated before scaling. 50 of 150 gives 33%, then 29 × 33 /
                // 100 = 9 pixels.
                n15 = 29 * (100 * n9 / n10) / 100;
            }
            else {
                n15 = 29;
            }
        }
        else if (n10 == 0) {
            n15 = 0;
        }
        graphics.setColor(n8);
        graphics.fillRect(n13, n14, n15, 2);
        graphics.setColor(0);
        // The rest of the 29 pixels is filled with colour 0, so the bar's length is fixed.
        graphics.fillRect(n13 + n15, n14, 29 - n15, 2);
    }
    
    /**
     * Rule layout: [0] kind, [1] subject, [2] threshold, [3] comparison, [4] stage. It returns 2
     * when the rule holds. It returns 0 when the rule fails, or the value from checkCondition. It
     * returns 0 when the guard fails.
     */
    private int evaluateRule(final short[] array, final boolean b) {
        if (Townsmen4.guardKey5 != GuardTable.keys[5]) return 0;
        int n = 2;
        int n2 = 0;
        switch (array[0]) {
        case 0:
            n = checkCondition(array, b, player.stats[array[1]]);
            break;
        case 1: {
            // Subject 7 (type 12) compares player.stage with stage [4]-1 instead of counting
            // cells.
            if (array[1] + 5 == 12) {
                if (player.stage < array[4] - 1) {
                    n = 0;
                    break;
                }
                break;
            }
            else {
                final Vector cells = findCells(array[1] + 5, false, -1);
                // Counts cells per stage. Stage must be 0..2. If [4] > 0, only stage [4]-1 is
                // counted; otherwise all cells are.
                final int[] array2 = new int[3];
                int i = cells.size();
                while (--i >= 0) {
                    ++array2[((Cell)cells.elementAt(i)).stage];
                }
                int n3;
                if (array[4] > 0) {
                    n3 = array2[array[4] - 1];
                }
                else {
                    n3 = cells.size();
                }
                n = checkCondition(array, b, n3);
                break;
            }
        }
        case 2: {
            switch (array[1]) {
            case 0:
                n2 = coinLevel + 1;
                break;
            case 2:
                n2 = foodCount;
                break;
            case 3:
                n2 = playerCount;
                break;
            case 4:
                n2 = populationCount;
                break;
            case 5:
                n2 = dayPhase2;
                break;
            case 6:
                n2 = dayPhase;
                break;
            case 7:
                n2 = 0;
                break;
            case 8:
                n2 = 0;
                break;
            }
            // Subject 9 with threshold 0 holds only if no cell is marked. With threshold 1 it
            // holds as soon as any cell is marked, and fails if none is.
            if (array[1] == 9) {
                for (int j = 0; j < mapHeight2; ++j) {
                    for (int k = 0; k < mapWidth2; ++k) {
                        if (cells[j][k].marked && array[2] == 0) {
                            n = 0;
                        }
                        else if (array[2] == 1) {
                            if (cells[j][k].marked) {
                                return 2;
                            }
                            n = 0;
                        }
                    }
                }
                break;
            }
            // Subject 1 fails if any type-10 cell has stats[9] below the threshold.
            if (array[1] == 1) {
                for (int l = 0; l < mapHeight2; ++l) {
                    for (int n4 = 0; n4 < mapWidth2; ++n4) {
                        if (cells[l][n4].type == 10 && cells[l][n4].stats[9] < array[2]) {
                            n = 0;
                        }
                    }
                }
                break;
            }
            n = checkCondition(array, b, n2);
            break;
        }
        }
        return n;
    }
    
    /**
     * Returns 2 when the comparison holds. Op 0 holds for value > threshold, op 1 for value <
     * threshold, and op 2 for value == threshold. When it does not hold, the result is 0, or 1 if
     * b is set. An unknown op counts as holding.
     */
    public int checkCondition(final short[] array, final boolean b, final int n) {
        if (Townsmen4.guardKey7 != GuardTable.keys[7]) return 0;
        int n2 = 2;
        switch (array[3]) {
        case 0:
            if (array[2] >= n) {
                n2 = 0;
                if (b) {
                    n2 = 1;
                }
            }
            break;
        case 1:
            if (array[2] <= n) {
                n2 = 0;
                if (b) {
                    n2 = 1;
                }
            }
            break;
        case 2:
            if (array[2] != n) {
                n2 = 0;
                if (b) {
                    n2 = 1;
                }
            }
            break;
        }
        return n2;
    }
    
    /**
     * True only when every stat listed in byteTables[0] is at most 0, no cell of type 5 or more
     * exists except type-12 cells at stage 0 with slot -1, canWinFlag is set and stats[9] is 0.
     */
    public boolean canWin() {
        if (Townsmen4.guardKey5 != GuardTable.keys[5]) return false;
        for (int i = 0; i < Townsmen4.byteTables[0].length; ++i) {
            if (player.stats[Townsmen4.byteTables[0][i]] > 0) {
                return false;
            }
        }
        for (int j = mapHeight2; --j >= 0; ) {
            for (int k = mapWidth2; --k >= 0; ) {
                if (cells[j][k].type >= 5 && cells[j][k].type != 12) {
                    return false;
                }
                if (cells[j][k].type >= 5 && cells[j][k].type == 12 && (cells[j][k].stage > 0 || cells[j][k].slot != -1)) {
                    return false;
                }
            }
        }
        if (canWinFlag && player.stats[9] == 0) {
            return true;
        }
        return false;
    }
    
    public int tickResources() {
        if (Townsmen4.guardKey7 != GuardTable.keys[7]) return 0;
        int n = 0;
        // In speed-up mode the quest costs are taken once per 4501 calls: 4500 countdown calls,
        // then one deduction.
        if (isSpeedUp) {
            if (maxTicks > 0) {
                --maxTicks;
                return n;
            }
            for (int i = 0; i < questRewards.length; ++i) {
                player.stats[i] -= questRewards[i];
                // A stat pushed below 0 is clamped to 0. Each such stat queues its own request and
                // sets busy.
                if (this.player.stats[i] < 0) {
                    this.player.stats[i] = 0;
                    n = 1;
                    queueRequest(2, 222);
                    busy = true;
                }
            }
            maxTicks = 4500;
        }
        return n;
    }
    
    public int runPendingActions() {
        if (Townsmen4.guardKey2 != GuardTable.keys[2]) return 0;
        final int checkStatus = checkStatus();
        // Nothing runs unless attackQueue is non-empty, even when a different list is chosen.
        if (checkStatus != 0 && attackQueue.size() > 0) {
            int n;
            Vector vector;
            // Status 2 runs attackQueue or barracks, and status 1 runs onDayRules or envoyList,
            // chosen by activeGroup from checkStatus.
            if (checkStatus == 2) {
                if (activeGroup == 1) {
                    vector = attackQueue;
                    n = vector.size();
                }
                else {
                    vector = barracks;
                    n = vector.size();
                }
            }
            else if (activeGroup == 1) {
                vector = onDayRules;
                n = vector.size();
            }
            else {
                vector = envoyList;
                n = vector.size();
            }
            if (n > 0) {
                // A fresh eventQueue2 collects what the commands produce. Commands run from last
                // to first. Level 32 starts only if entries were collected.
                eventQueue2 = new Vector();
                while (--n >= 0) {
                    applyCommand((short[])vector.elementAt(n));
                }
                if (eventQueue2.size() > 0) {
                    eventPending = true;
                    startLevel(32);
                }
            }
        }
        return checkStatus;
    }
    
    /**
     * Returns 1 on canWin, or 0/1/2 from the rule lists. A list's flag is 2 when every rule holds
     * and 0 when any rule fails. It is -1 when the list is empty or contains a rule of kind -1
     * anywhere.
     */
    public int checkStatus() {
        if (Townsmen4.guardKey4 != GuardTable.keys[4]) return 0;
        if (canWin()) {
            return 1;
        }
        int status = 2;
        if (buildQueue.size() > 0) {
            int n = 2;
            int n3 = 2;
            int n2 = buildQueue.size();
            if (n2 > 0) {
                while (--n2 >= 0) {
                    if (evaluateRule((short[])buildQueue.elementAt(n2), false) == 0) {
                        n = 0;
                    }
                }
            }
            else {
                n = -1;
            }
            int size1 = mills.size();
            if (size1 > 0) {
                while (--size1 >= 0) {
                    final short[] array = (short[])mills.elementAt(size1);
                    if (array[0] == -1) {
                        n3 = -1;
                        break;
                    }
                    if (evaluateRule(array, false) == 0) {
                        n3 = 0;
                    }
                }
            }
            else {
                n3 = -1;
            }
            // If neither the first pair of lists fully holds, the status is 0. Otherwise
            // activeGroup records which list held, preferring buildQueue.
            if ((n == 0 || n == -1) && (n3 == 0 || n3 == -1)) {
                status = 0;
            }
            else if (n == 2) {
                activeGroup = 1;
            }
            else if (n3 == 2) {
                activeGroup = 2;
            }
            int n4 = 2;
            int n5 = 2;
            int n6 = allianceList.size();
            if (n6 > 0) {
                while (--n6 >= 0) {
                    if (evaluateRule((short[])allianceList.elementAt(n6), false) == 0) {
                        n4 = 0;
                    }
                }
            }
            else {
                n4 = -1;
            }
            int size3 = fourthLayerRules.size();
            if (size3 > 0) {
                while (--size3 >= 0) {
                    final short[] array2 = (short[])fourthLayerRules.elementAt(size3);
                    if (array2[0] == -1) {
                        n5 = -1;
                        break;
                    }
                    if (evaluateRule(array2, false) == 0) {
                        n5 = 0;
                    }
                }
            }
            else {
                n5 = -1;
            }
            // If the second pair fully holds, it overrides the status with 1 and sets activeGroup
            // again. If it does not, the status from the first pair is kept.
            if ((n4 == 0 || n4 == -1) && (n5 == 0 || n5 == -1)) {
                if (status != 2) {
                    status = 0;
                }
            }
            else if (n4 == 2) {
                status = 1;
                activeGroup = 1;
            }
            else if (n5 == 2) {
                status = 1;
                activeGroup = 2;
            }
        }
        else {
            // An empty buildQueue always gives status 0 and skips the other lists.
            status = 0;
        }
        return status;
    }
    
    /**
     * The same two-list test for the current step. CaravanTarget must be a valid index in both
     * blockConditions and altLayerRules. It returns 0 or 2.
     */
    public int checkCurrentStep() {
        if (Townsmen4.guardKey1 != GuardTable.keys[1]) return 0;
        int status = 2;
        if (blockConditions.size() > 0) {
            final Vector vector = (Vector)blockConditions.elementAt(caravanTarget);
            final Vector vector2 = (Vector)altLayerRules.elementAt(caravanTarget);
            int n = 2;
            int n2 = 2;
            int i = vector.size();
            if (i > 0) {
                while (--i >= 0) {
                    if (evaluateRule((short[])vector.elementAt(i), false) == 0) {
                        n = 0;
                    }
                }
            }
            else {
                n = -1;
            }
            int j = vector2.size();
            if (j > 0) {
                while (--j >= 0) {
                    final short[] array = (short[])vector2.elementAt(j);
                    if (array[0] == -1) {
                        n2 = -1;
                        break;
                    }
                    if (evaluateRule(array, false) == 0) {
                        n2 = 0;
                    }
                }
            }
            else {
                n2 = -1;
            }
            if ((n == 0 || n == -1) && (n2 == 0 || n2 == -1)) {
                status = 0;
            }
            else if (n == 2) {
                activeGroup = 1;
            }
            else if (n2 == 2) {
                activeGroup = 2;
            }
        }
        else {
            status = 0;
        }
        return status;
    }
}
