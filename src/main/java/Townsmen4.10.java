import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {

    short[][] grid;
    public Display2 canvas;
    public int screenId;
    public int selectedIndex;
    private static char[] charBuffer;
    static short[][][] effectTable;
    static byte[][][] animalLayers;
    public static String currentMessage;
    static int screenWidth;
    static int screenHeight;
    public int coins;
    public int coinLevel;
    public boolean canWinFlag;
    public boolean eventPending2;
    public int eventDelay;
    public boolean answerSelected;
    public boolean answerConfirmed;
    public int populationCount;
    public int foodCount;
    public int playerCount;
    public byte dayPhase;
    public byte dayPhase2;
    public boolean flagN;
    public boolean autumn;
    public Cell player;
    boolean autoSaveMode;
    byte difficulty;
    public int energy;
    public GameController game;
    int caravanTarget;
    int activeGroup;
    byte[][] caravanRoutes;
    byte caravanState;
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
    Vector craftQueue;
    Vector altLayerRuleData;
    boolean isSpeedUp;
    int maxTicks;
    public int mapWidth2;
    public int mapHeight2;
    public int prestige;
    public int morale;
    public int dragX2;
    public int dragY2;
    public int visibleCols;
    public int visibleRows;
    public Cell[][] cells;
    public int cursorCol;
    public int cursorRow;
    public int lastCursorCol;
    public int fuelStock;
    int autoSaveTicks;
    public Vector activeBuildings;
    public int minDelay;
    public int autumnCooldown;
    public static byte[][] animalTable;
    public int[] animalCounts;
    Vector animalEvents;
    // integrity keys; each method runs only while its key matches the entry in GuardTable.keys
    public static int guardKey1 = 46846;
    public static int guardKey2 = 657;
    public static int guardKey3 = 47954;
    public static int guardKey4 = 57360;
    public static int guardKey5 = 54115;
    public static int guardKey7 = 42901;

    public int evaluateBoard() {
        if (guardKey1 != GuardTable.keys[1]) {
            return 0;
        }
        int total = 0;
        for (int row = 0; row < mapHeight2; row++) {
            for (int col = 0; col < mapWidth2; col++) {
                Cell cell = cells[row][col];
                // Only building cells (type 5 and up) count, except inactive type 9 cells.
                if (cell.type >= 5 && (cell.type != 9 || !cell.inactive)) {
                    // Each of the 14 resource kinds counts both the cell's stock and its
                    // effectTable tiers. Tiers 1 and 2 are added only at levels 1 and 2 or higher.
                    // Every kind except 9 is weighted by the current player level's row in
                    // animalLayers.
                    for (int k = 0; k < 14; k++) {
                        if (k != 9) {
                            // effectTable is indexed by type - 5, so it needs a row for every
                            // building type in use.
                            total = total + cell.resources[k] * animalLayers[1][player.level][k] + effectTable[cell.type - 5][0][k] * animalLayers[1][player.level][k];
                            if (cell.level > 0) {
                                total += effectTable[cell.type - 5][1][k] * animalLayers[1][player.level][k];
                            }
                            if (cell.level > 1) {
                                total += effectTable[cell.type - 5][2][k] * animalLayers[1][player.level][k];
                            }
                        } else {
                            total = total + cell.resources[9] + effectTable[cell.type - 5][0][k];
                            if (cell.level > 0) {
                                total += effectTable[cell.type - 5][1][k];
                            }
                            if (cell.level > 1) {
                                total += effectTable[cell.type - 5][2][k];
                            }
                        }
                    }
                }
            }
        }
        return total;
    }

    public void tickAutoSave() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        autoSaveTicks++;
        // The game saves after every 1500 calls, to slot 5 in autoSaveMode and otherwise to slot
        // 4.
        if (autoSaveTicks >= 1500) {
            autoSaveTicks = 0;
            if (autoSaveMode) {
                saveGame(5);
            } else {
                saveGame(4);
            }
        }
    }

    public void saveGame(int slot) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // This write order must match the read order in loadGame. The difficulty byte is
            // present only in autoSaveMode, which loadGame checks too.
            writeHeader(out);
            if (autoSaveMode) {
                out.writeByte(difficulty);
            }
            writeTiles(out);
            writeTileExtras(out);
            writeQueue(out);
            saveUnits(out);
            saveSlots(out);
            writeUnitLists(out);
            int result = writeStorage(bytes.toByteArray(), slot);
            // A storage result of 1 or 2 restarts the current screen's level. Any other result
            // leaves play running.
            if (result == 2) {
                startLevel(screenId);
            } else if (result == 1) {
                startLevel(screenId);
            }
        } catch (Exception e) {
        } finally {
            try {
                bytes.close();
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public void loadGame(int slot) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // Effect slots are cleared first because readTiles spawns effect groups for every cell
        // that has a timer.
        clearEffectSlots();
        byte[] data = readStorage(slot, true);
        // A one-byte result is treated as no save, and the current level is started instead.
        if (data.length == 1) {
            startLevel(screenId);
        } else {
            ByteArrayInputStream bytes = null;
            DataInputStream in = null;
            try {
                bytes = new ByteArrayInputStream(data);
                in = new DataInputStream(bytes);
                readHeader(in);
                // These are sized only after readHeader has set the map size. readTiles records in
                // them which cells carry tasks, and readTileExtras reads tasks only for those
                // cells.
                boolean[][] tileFlags = new boolean[mapHeight2][mapWidth2];
                boolean[][] extraFlags = new boolean[mapHeight2][mapWidth2];
                if (autoSaveMode) {
                    difficulty = in.readByte();
                    Class cls = getClass();
                    String resourcePath = "/m";
                    Class cls1 = cls;
                    Object unused = null;
                    Object unused1 = null;
                    InputStream resourceStream = openResource(cls1, resourcePath);
                    DataInputStream layerIn = new DataInputStream(resourceStream);
                    short[] offsets = readShortArray((InputStream) layerIn);
                    // The resource starts with a table of section sizes. Skipping the first
                    // difficulty sizes puts the stream at that difficulty's layer data.
                    for (int k = 0; k < difficulty; k++) {
                        layerIn.skip(offsets[k]);
                    }
                    loadLayers(layerIn);
                } else {
                    // Without layer data, every rule and queue list starts empty.
                    buildQueue = new Vector();
                    mills = new Vector();
                    attackQueue = new Vector();
                    barracks = new Vector();
                    allianceList = new Vector();
                    fourthLayerRules = new Vector();
                    onDayRules = new Vector();
                    envoyList = new Vector();
                    blockConditions = new Vector();
                    altLayerRules = new Vector();
                    craftQueue = new Vector();
                    altLayerRuleData = new Vector();
                }
                // Each of these four sections is read under its own catch. A failure there is
                // ignored, and the next section starts wherever the stream stopped.
                try {
                    readTiles(in, tileFlags, extraFlags, false);
                } catch (Exception e) {
                }
                try {
                    readTileExtras(in, tileFlags, extraFlags);
                } catch (Exception e) {
                }
                try {
                    loadBuildings(in);
                } catch (Exception e) {
                }
                try {
                    loadUnits(in);
                } catch (Exception e) {
                }
                loadSlots(in);
                readUnitLists(in);
                cursorCol = 0;
                cursorRow = 0;
                lastCursorCol = 2;
                fuelStock = 2;
                // Example: a 240 x 320 screen gives 312/72 + 1 = 5 columns and 338/18 + 2 = 20
                // rows.
                visibleCols = (screenWidth + 72) / 72 + 1;
                visibleRows = (screenHeight + 18) / 18 + 2;
                prestige = 0;
                morale = 0;
                dragX2 = 0;
                dragY2 = 0;
                // The player cell was set by readTiles from the type 12 cell. If the map has none,
                // it stays as it was before loading.
                setCursor(player.col, player.row);
                recenterView();
            } catch (Exception e) {
            } finally {
                try {
                    bytes.close();
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void writeHeader(DataOutputStream out) throws Exception {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
        out.writeInt(minDelay);
        out.writeInt(autumnCooldown);
        out.writeInt(game.autoSaveCount);
        out.writeInt(energy);
        out.writeInt(coins);
        out.writeByte((byte) mapWidth2);
        out.writeByte((byte) mapHeight2);
        out.writeInt(animalCounts[0]);
        out.writeInt(animalCounts[1]);
        out.writeInt(animalCounts[2]);
        out.writeByte((byte) caravanTarget);
        out.writeByte((byte) activeGroup);
        out.writeInt(populationCount);
        out.writeInt(foodCount);
        out.writeInt(playerCount);
        out.writeShort(game.counter);
        // dayPhase is saved as a single bit, so any nonzero phase comes back as 1.
        byte flags = 0;
        if (dayPhase != 0) {
            flags = 1;
        }
        if (eventPending2) {
            flags |= 2;
        }
        if (eventDelay != -1) {
            flags |= eventDelay / 150 << 2;
        }
        out.writeByte(flags);
        out.writeByte(dayPhase2);
        byte flags2 = 0;
        if (canWinFlag) {
            flags2 = 1;
        }
        if (isSpeedUp) {
            flags2 |= 2;
        }
        if (flagN) {
            flags2 |= 4;
        }
        if (autumn) {
            flags2 |= 8;
        }
        if (answerConfirmed) {
            flags2 |= 0x10;
        }
        if (answerSelected) {
            flags2 |= 0x20;
        }
        out.writeByte(flags2);
        out.writeInt(maxTicks);
        // two-bit entries, stored offset by one, four to a byte
        out.writeByte((byte) ((byte) ((byte) ((byte) (animalTable[5][0] + 1) | animalTable[5][1] + 1 << 2) | animalTable[6][0] + 1 << 4)
                | animalTable[6][1] + 1 << 6));
        out.writeByte((byte) ((byte) ((byte) ((byte) (animalTable[7][0] + 1) | animalTable[7][1] + 1 << 2) | animalTable[8][0] + 1 << 4)
                | animalTable[8][1] + 1 << 6));
        out.writeByte((byte) ((byte) ((byte) ((byte) (animalTable[9][0] + 1) | animalTable[9][1] + 1 << 2) | animalTable[10][0] + 1 << 4)
                | animalTable[10][1] + 1 << 6));
        out.writeByte((byte) ((byte) ((byte) ((byte) (animalTable[11][0] + 1) | animalTable[11][1] + 1 << 2) | animalTable[12][0] + 1 << 4)
                | animalTable[12][1] + 1 << 6));
        out.writeByte((byte) ((byte) ((byte) ((byte) (animalTable[13][0] + 1) | animalTable[13][1] + 1 << 2) | animalTable[14][0] + 1 << 4)
                | animalTable[14][1] + 1 << 6));
        out.writeByte((byte) ((byte) (animalTable[15][0] + 1) | animalTable[15][1] + 1 << 2));
        out.writeByte(caravanState);
        for (int idx = 0; idx < caravanRoutes.length; idx++) {
            out.writeByte(caravanRoutes[idx][0]);
            out.writeByte(caravanRoutes[idx][1]);
        }
    }

    public void readHeader(DataInputStream in) throws Exception {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        minDelay = in.readInt();
        autumnCooldown = in.readInt();
        game.autoSaveCount = in.readInt();
        energy = in.readInt();
        coins = in.readInt();
        // coinLevel is not saved but derived: 470 coins give level 3.
        coinLevel = coins / 150;
        // Width and height are stored as single bytes and read back signed, so they must stay
        // within 0..127.
        mapWidth2 = in.readByte();
        mapHeight2 = in.readByte();
        cells = (Cell[][]) null;
        // The grid is rebuilt at the loaded size before readTiles fills it.
        cells = new Cell[mapHeight2][mapWidth2];
        animalCounts[0] = in.readInt();
        animalCounts[1] = in.readInt();
        animalCounts[2] = in.readInt();
        caravanTarget = in.readByte();
        activeGroup = in.readByte();
        populationCount = in.readInt();
        foodCount = in.readInt();
        playerCount = in.readInt();
        game.counter = in.readShort();
        byte flags = in.readByte();
        dayPhase = (byte) (flags >> 0 & 1);
        eventPending2 = (flags >> 1 & 1) == 1;
        // Only four bits are read back, so eventDelay/150 must stay within 0..15 to round-trip.
        // Example: 400 is written as 2 and read back as 300. Any delay below 150 is written as 0
        // and comes back as -1.
        eventDelay = (flags >> 2 & 0xf) * 150;
        if (eventDelay == 0) {
            eventDelay = -1;
        }
        dayPhase2 = in.readByte();
        byte flags2 = in.readByte();
        canWinFlag = (flags2 >> 0 & 1) == 1;
        isSpeedUp = (flags2 >> 1 & 1) == 1;
        flagN = (flags2 >> 2 & 1) == 1;
        autumn = (flags2 >> 3 & 1) == 1;
        answerConfirmed = (flags2 >> 4 & 1) == 1;
        answerSelected = (flags2 >> 5 & 1) == 1;
        maxTicks = in.readInt();
        byte packed0 = in.readByte();
        animalTable[5][0] = (byte) ((packed0 & 3) - 1);
        animalTable[5][1] = (byte) ((packed0 >> 2 & 3) - 1);
        animalTable[6][0] = (byte) ((packed0 >> 4 & 3) - 1);
        animalTable[6][1] = (byte) ((packed0 >> 6 & 3) - 1);
        byte packed1 = in.readByte();
        animalTable[7][0] = (byte) ((packed1 & 3) - 1);
        animalTable[7][1] = (byte) ((packed1 >> 2 & 3) - 1);
        animalTable[8][0] = (byte) ((packed1 >> 4 & 3) - 1);
        animalTable[8][1] = (byte) ((packed1 >> 6 & 3) - 1);
        byte packed2 = in.readByte();
        animalTable[9][0] = (byte) ((packed2 & 3) - 1);
        animalTable[9][1] = (byte) ((packed2 >> 2 & 3) - 1);
        animalTable[10][0] = (byte) ((packed2 >> 4 & 3) - 1);
        animalTable[10][1] = (byte) ((packed2 >> 6 & 3) - 1);
        byte packed3 = in.readByte();
        animalTable[11][0] = (byte) ((packed3 & 3) - 1);
        animalTable[11][1] = (byte) ((packed3 >> 2 & 3) - 1);
        animalTable[12][0] = (byte) ((packed3 >> 4 & 3) - 1);
        animalTable[12][1] = (byte) ((packed3 >> 6 & 3) - 1);
        byte packed4 = in.readByte();
        animalTable[13][0] = (byte) ((packed4 & 3) - 1);
        animalTable[13][1] = (byte) ((packed4 >> 2 & 3) - 1);
        animalTable[14][0] = (byte) ((packed4 >> 4 & 3) - 1);
        animalTable[14][1] = (byte) ((packed4 >> 6 & 3) - 1);
        byte packed5 = in.readByte();
        animalTable[15][0] = (byte) ((packed5 & 3) - 1);
        animalTable[15][1] = (byte) ((packed5 >> 2 & 3) - 1);
        caravanState = in.readByte();
        // No route count is saved, so caravanRoutes must already have the length it had when the
        // game was saved.
        for (int idx = 0; idx < caravanRoutes.length; idx++) {
            caravanRoutes[idx][0] = in.readByte();
            caravanRoutes[idx][1] = in.readByte();
        }
    }

    public void writeUnitLists(DataOutputStream out) throws Exception {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        out.writeInt(animalEvents.size());
        if (animalEvents.size() > 0) {
            for (int idx = 0; idx < animalEvents.size(); idx++) {
                // Each array length is one byte read back signed, so arrays must hold at most 127
                // tasks.
                out.writeByte((byte) ((Task[]) animalEvents.elementAt(idx)).length);
                for (int j = 0; j < ((Task[]) animalEvents.elementAt(idx)).length; j++) {
                    saveBuilding(((Task[]) animalEvents.elementAt(idx))[j], out);
                }
            }
        }
    }

    public void readUnitLists(DataInputStream in) throws Exception {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        animalEvents = new Vector();
        int count = in.readInt();
        if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
                byte n = in.readByte();
                Task[] buildings = new Task[n];
                for (int j = 0; j < n; j++) {
                    // Tasks in these lists are loaded at position 0,0 with slot -1, unlike tile
                    // tasks, which use their cell and slot 0 or 1.
                    buildings[j] = loadBuilding(in, 0, 0, -1);
                }
                animalEvents.addElement(buildings);
            }
        }
    }

    public void writeTiles(DataOutputStream out) throws Exception {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        for (int row = 0; row < mapHeight2; row++) {
            for (int col = 0; col < mapWidth2; col++) {
                Cell cell = cells[row][col];
                byte flags = 0;
                if (cell.timer > 0) {
                    flags = 1;
                }
                if ((cell.firstTask != null ? 1 : 0) == 1) {
                    flags |= 2;
                }
                if ((cell.secondTask != null ? 1 : 0) == 1) {
                    flags |= 4;
                }
                if (cell.marked) {
                    flags |= 8;
                }
                if (cell.inactive) {
                    flags |= 0x10;
                }
                if (cell.phase > 0) {
                    flags |= cell.phase << 5;
                }
                out.writeByte(flags);
                // The low five bits hold the type (0..31) and the top three the variant (0..7).
                out.writeByte((byte) (cell.type | cell.variant << 5));
                if (cell.timer > 0) {
                    out.writeShort(cell.timer);
                }
                if (cell.type >= 5) {
                    // The low nibble holds the level (0..15). The high nibble holds assignment +
                    // 1, so assignment must be within -1..14, where -1 means unassigned.
                    out.writeByte((byte) (cell.level | cell.assignment + 1 << 4));
                    out.writeShort(cell.progress);
                    out.writeShort(cell.production);
                    out.writeShort(cell.reserve);
                    switch (cell.type) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 13:
                        case 14:
                        case 15:
                            out.writeShort(cell.stock);
                            saveResources(cell, null, out);
                            break;
                        case 10:
                            out.writeInt(cell.resources[9]);
                            // Type 10 stores the full variant byte as well, because the type byte
                            // keeps only its low three bits.
                            out.writeByte(cell.variant);
                            break;
                        case 11:
                            out.writeShort(cell.stock);
                            out.writeInt(cell.resources[9]);
                            break;
                        case 12:
                            out.writeShort(cell.stock);
                            saveResources(cell, null, out);
                            out.writeInt(cell.resources[9]);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (cell.type) {
                        case 1:
                        case 4:
                            out.writeByte(cell.variant);
                            break;
                        default:
                            break;
                    }
                    switch (cell.type) {
                        case 2:
                        case 4:
                            out.writeShort(cell.amounts[0]);
                            out.writeShort(cell.capacities[0]);
                            break;
                        case 3:
                            for (int k = 0; k < 3; k++) {
                                out.writeShort(cell.amounts[k]);
                                out.writeShort(cell.capacities[k]);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public void readTiles(DataInputStream in, boolean[][] tileFlags, boolean[][] extraFlags, boolean fast) throws Exception {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        for (int row = 0; row < mapHeight2; row++) {
            for (int col = 0; col < mapWidth2; col++) {
                Cell cell = new Cell();
                cell.col = (byte) col;
                cell.row = (byte) row;
                cells[row][col] = cell;
                byte flags = in.readByte();
                int hasImage = (flags >> 0 & 1) == 1 ? 1 : 0;
                if (tileFlags != null) {
                    tileFlags[row][col] = (flags >> 1 & 1) == 1;
                }
                if (extraFlags != null) {
                    extraFlags[row][col] = (flags >> 2 & 1) == 1;
                }
                cell.marked = (flags >> 3 & 1) == 1;
                cell.inactive = (flags >> 4 & 1) == 1;
                // The byte is sign-extended before masking, so only phases 0..3 read back
                // unchanged. With bit 7 set, the sign bit lands in bit 3 of the result.
                cell.phase = (byte) (flags >> 5 & 0xf);
                byte typeByte = in.readByte();
                cell.type = (byte) (typeByte & 0x1f);
                if (fast) {
                    // The fast layout is shorter than what writeTiles writes. It has no capacities
                    // and no progress, production, reserve or stock. It also lacks the type 10
                    // variant byte and the resources for types 11 and 14. So fast must only be
                    // true for data written in that layout.
                    cell.variant = 1;
                } else {
                    cell.variant = (byte) (typeByte >> 5 & 7);
                }
                if (hasImage != 0) {
                    cell.timer = in.readShort();
                    if (fast) {
                        // Fast timers are stored in units of 150: a stored 4 becomes 600.
                        cell.timer *= 150;
                    }
                    if (cell.type >= 5) {
                        if (cell.phase == 0) {
                            spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 6, 0, 2);
                        } else if (cell.phase == 1) {
                            spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 8, 0, 2);
                        } else {
                            spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 6, 0, 2);
                        }
                    } else {
                        spawnEffectGroup(cell.timer, 4, cell.col, cell.row, 0, -24, 47, 36, 0, 10, 0, 2);
                    }
                }
                if (cell.type >= 5) {
                    byte readByte2 = in.readByte();
                    cell.level = (byte) (readByte2 & 0xf);
                    // An unassigned building starts with activity 0, and an assigned one with 20.
                    cell.assignment = (byte) ((byte) (readByte2 >> 4 & 0xf) - 1);
                    if (cell.assignment == -1) {
                        cell.activity = 0;
                    } else {
                        cell.activity = 20;
                    }
                    if (fast) {
                        cell.progress = 0;
                        cell.production = 0;
                        cell.reserve = 0;
                    } else {
                        cell.progress = in.readShort();
                        cell.production = in.readShort();
                        cell.reserve = in.readShort();
                    }
                    switch (cell.type) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 13:
                        case 14:
                        case 15:
                            if (fast) {
                                cell.stock = 0;
                            } else {
                                cell.stock = in.readShort();
                            }
                            // In fast mode, type 14 carries no resource block.
                            if (cell.type != 14 || cell.type == 14 && !fast) {
                                loadResources(cell, null, in);
                            }
                            if (fast) {
                                switch (cell.type) {
                                    case 5:
                                        if (cell.assignment == -1) {
                                            cell.assignment = 2;
                                        }
                                        break;
                                    case 6:
                                        // Animal counts are taken from the type 6 cell's resources
                                        // 2, 10 and 13.
                                        animalCounts[0] = cell.resources[2];
                                        animalCounts[1] = cell.resources[10];
                                        animalCounts[2] = cell.resources[13];
                                        break;
                                    case 9:
                                        // In fast mode, a type 9 cell that is inactive or
                                        // unassigned gets assignment 1. An unassigned type 5 cell
                                        // gets 2.
                                        if (cell.inactive) {
                                            cell.assignment = 1;
                                        }
                                        if (cell.assignment == -1) {
                                            cell.assignment = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 10:
                            cell.resources[9] = in.readInt();
                            if (fast) {
                                cell.variant = (byte) randomBetween(0, 3);
                                break;
                            }
                            cell.variant = in.readByte();
                            break;
                        case 11:
                            if (fast) {
                                cell.stock = 0;
                                break;
                            }
                            cell.stock = in.readShort();
                            cell.resources[9] = in.readInt();
                            break;
                        case 12:
                            if (fast) {
                                cell.stock = 0;
                            } else {
                                cell.stock = in.readShort();
                            }
                            loadResources(cell, null, in);
                            cell.resources[9] = in.readInt();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (cell.type) {
                        case 1:
                        case 4:
                            cell.variant = in.readByte();
                            break;
                        default:
                            break;
                    }
                    switch (cell.type) {
                        case 2:
                        case 4:
                            cell.amounts[0] = in.readShort();
                            if (fast) {
                                cell.capacities[0] = cell.amounts[0];
                            } else {
                                cell.capacities[0] = in.readShort();
                            }
                            for (int k = 1; k < 3; k++) {
                                cell.capacities[k] = 0;
                                cell.amounts[k] = 0;
                            }
                            break;
                        case 3:
                            for (int k = 0; k < 3; k++) {
                                cell.amounts[k] = in.readShort();
                                if (fast) {
                                    cell.capacities[k] = cell.amounts[k];
                                } else {
                                    cell.capacities[k] = in.readShort();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The player becomes the type 12 cell. If several exist, the last one in row-major
                // order wins.
                if (cells[row][col].type == 12) {
                    player = cells[row][col];
                    setCursor(player.col, player.row);
                }
            }
        }
    }

    public void writeTileExtras(DataOutputStream out) throws Exception {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        for (int row = 0; row < mapHeight2; row++) {
            for (int col = 0; col < mapWidth2; col++) {
                // Tasks are written row by row, first before second. readTileExtras reads them
                // back in that same order.
                if (cells[row][col].firstTask != null) {
                    saveBuilding(cells[row][col].firstTask, out);
                }
                if (cells[row][col].secondTask != null) {
                    saveBuilding(cells[row][col].secondTask, out);
                }
            }
        }
    }

    public void readTileExtras(DataInputStream in, boolean[][] tileFlags, boolean[][] extraFlags) throws Exception {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        for (int row = 0; row < mapHeight2; row++) {
            for (int col = 0; col < mapWidth2; col++) {
                // Every cell gets an animator, whether or not it carries tasks.
                attachAnimator(cells[row][col]);
                if (tileFlags[row][col]) {
                    cells[row][col].firstTask = loadBuilding(in, col, row, 0);
                }
                if (extraFlags[row][col]) {
                    cells[row][col].secondTask = loadBuilding(in, col, row, 1);
                }
            }
        }
    }

    public void writeQueue(DataOutputStream out) throws Exception {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        int size = activeBuildings.size();
        int idx = 0;
        // The count is written as one byte, so any bits above the low eight are lost.
        out.writeByte((byte) size);
        for (; idx < size; idx++) {
            saveBuilding((Task) activeBuildings.elementAt(idx), out);
        }
    }

}
