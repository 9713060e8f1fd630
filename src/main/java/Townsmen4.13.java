import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
    short[] commandTable;
    short[][] grid;
    /**
     * 渲染视图控件。
     */
    public Display2 canvas;

    /**
     * 游戏主线程引用。
     */
    public Thread thread;
    public int screenId;
    public int cursorY;
    private int[] levelIds;
    public int selectedIndex;
    private Vector eventList;
    private Vector activeSprites;
    public static byte[] bytesP;
    int frame;
    private static char[] charBuffer;
    static byte[][] byteTables;
    static byte[] byteData;
    static byte[][][] cubeData;
    static byte[] npcData;
    static byte[] baseCosts;
    static short[][] rangeTable;
    static byte[][][] buildingRules;
    static byte[][] bonusTable;
    static byte[][] bonusIndexTable;
    static short[][][] effectTable;
    static byte[][][] costTable;
    static byte[][] delayTable;
    static byte[][][] cropLayers;
    static byte[][][] animalLayers;
    static byte[] dialogText;
    static byte[] fontData;
    static byte[] menuText;
    static byte[] helpText;
    static short[] spriteIds;
    static short[] spriteFrames;
    static byte[] cursorData;
    static byte[] eventData;
    static byte[] helpData;
    static byte[] cellKinds;
    static byte[] eventData2;
    static byte[] itemCodes2;
    static short[] eraThresholds;
    static byte[] ambientData;
    static byte[] colorData;
    static short[] messageIds;
    static short[] damageTable;
    InputStream resourceStream;
    public byte[] dirDx;
    public byte facing;
    public byte[] bottomTicker;
    public byte bottomTickerPos;
    public int focusIndex;
    public int scrollOffset;
    public int pendingSelection;
    public int food;
    public int itemIndex;
    int dayCounter;
    int hourCounter;
    int animDelay;
    int dragX;
    int dragY;
    int animLimit;
    public String[] labels;
    public int drawCount;
    private boolean dirty2;
    private short maxLines;
    private int gold;
    private int cursor;
    private int minCursor;
    private boolean active;
    private int animSpeed;
    public short[] boxRect;
    int animFrame;
    public int[] cardIds;
    public int cardCount;
    public int[] cardTypes;
    public int[][] cardFrames;
    public int[] cardRows;
    public int districtCount;
    public int focusX;
    public int cursorX;
    public int cameraX;
    public int cameraX2;
    public int cameraY;
    public int mapWidth;
    public int mapHeight;
    public boolean dirty;
    public boolean dialogOpen;
    public boolean isPlaying;
    public boolean musicEnabled2;
    public Image[] images;
    public boolean[] imageLoaded;
    public boolean iconsReady;
    private boolean[] buttonStates;
    byte[] drawType;
    short[] spriteX;
    short[] spriteY;
    static int screenHeight;
    boolean fontLoaded;
    public static Font font;
    public static Font largeFont;
    public boolean canWinFlag;
    public boolean eventPending2;
    public int eventDelay;
    public int eventStartTick;
    public int answerIndex;
    public boolean answerSelected;
    public boolean answerConfirmed;
    public String currentText;
    public Cell command;
    public byte dayLevel;
    public boolean isDirty;
    public int populationCount;
    public int foodCount;
    public int playerCount;
    public byte dayPhase;
    public byte dayPhase2;
    public boolean flagN;
    public boolean autumn;
    public boolean isReady;
    byte[] saveData;
    boolean eventPending;
    int endingKind;
    boolean autoSaveMode;
    boolean isInMenu;
    boolean isInBattle;
    byte difficulty;
    boolean hasRounds;
    byte productionTicks;
    String messageText;
    public boolean fastForward;
    public int hp;
    public int introFrames;
    public int energy;
    public boolean isWon;
    public GameController game;
    public static Townsmen4 instance;
    public byte demand;
    public byte budget;
    public byte autosaveInterval;
    public byte[][] eventTable;
    public boolean busy;
    boolean[] eventFlags;
    int eventTimer;
    int eventIndexA;
    int[] eventListA;
    int eventIndexB;
    int[] eventListB;
    int alertCooldown;
    int[] eventListC;
    int dragSlot;
    int[] eventListD;
    Vector eventQueue2;
    int caravanTimer;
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
    int[] questRewards;
    public byte animEnabled;
    int[] slotCosts;
    byte animCounter;
    int autoSaveTicks;
    public int[] cellCodes;
    public Vector activeBuildings;
    public Task activeTask;
    public int minDelay;
    public int autumnCooldown;
    public boolean isDirtyView;
    Vector activeTasks;
    byte[] forecastData;
    byte forecastDays;
    int forecastIndex;
    boolean fastScroll;
    public int[][] gridCounts;
    public Cell[] cellRefs;
    public int[] animalCounts;
    public static int[][][] animalRules;
    byte animalState;
    Vector animalEvents;

    /**
     * Each method below returns early (false, 0 or nothing) unless its guardKey field equals the
     * matching GuardTable.keys entry. Changing either side disables those methods.
     */
    public static int guardKey0 = 57360;
    public static int guardKey1 = 46846;
    public static int guardKey3 = 47954;
    public static int guardKey4 = 57360;
    public static int guardKey6 = 61861;
    public static int guardKey7 = 42901;

    /**
     * 检查单元格的 14 项资源是否足够支付当前消耗。
     */
    public boolean hasEnoughResources(Cell cell) {
        // Uses the same need formula as payCost2, and the two must change together so that a check
        // that passes pays exactly what was checked. A cell whose e is -1 never has enough.
        if (guardKey1 != GuardTable.keys[1]) return false;
        if (cell.e == -1) return false;
        for (int i = 0; i < 14; i++) {
            // The need is the table value times 5 times j over 100, truncated. A value of 4 with j
            // = 50 gives 4*5*50/100 = 10. A value of 1 with j = 10 gives 0, so it costs nothing.
            int need = cropLayers[cell.a - 5][cell.c * 3 + cell.e][i] * 5 * cell.j / 100;
            // For cells whose a is 6, resources 2, 10 and 13 take their need from animalCounts
            // instead of the table.
            if (cell.a == 6) {
                switch (i) {
                    case 2:
                        need = animalCounts[0];
                        break;
                    case 10:
                        need = animalCounts[1];
                        break;
                    case 13:
                        need = animalCounts[2];
                        break;
                }
            }
            if (cell.h[i] < need) return false;
        }
        return true;
    }

    /**
     * 从单元格扣除 14 项资源的消耗，不低于 0。
     */
    public void payCost2(Cell cell) {
        // Subtracts the same need as hasEnoughResources and clamps each resource at 0, so a cost
        // larger than the stock leaves 0 rather than a negative amount.
        if (guardKey3 != GuardTable.keys[3]) return;
        for (int i = 0; i < 14; i++) {
            int need = cropLayers[cell.a - 5][cell.c * 3 + cell.e][i] * 5 * cell.j / 100;
            if (cell.a == 6) {
                switch (i) {
                    case 2:
                        need = animalCounts[0];
                        break;
                    case 10:
                        need = animalCounts[1];
                        break;
                    case 13:
                        need = animalCounts[2];
                        break;
                }
            }
            cell.h[i] -= need;
            if (cell.h[i] < 0) cell.h[i] = 0;
        }
    }

    /**
     * 增加产出资源：表中 [14] 为资源下标，[15] 为产量；结果不超过上限。
     */
    public void healUnit(Cell cell) {
        if (guardKey0 != GuardTable.keys[0]) return;
        // Entry 14 of the row names the output resource, and -1 means the row produces nothing.
        int i = cropLayers[cell.a - 5][cell.c * 3 + cell.e][14];
        if (i != -1) {
            int idx = cell.a - 5;
            int gain = cropLayers[idx][cell.c * 3 + cell.e][15] * 5 * cell.j / 100;
            // The ternary binds tighter than +=, so the amount added is gain plus bonus, but never
            // less than 1. With gain 0 and bonus 0 the resource still rises by 1.
            cell.h[i] += gain + getExpBonus(0) < 1 ? 1 : gain + getExpBonus(0);
            // The cap comes from buildingRules for the same a-5 group, indexed by the output
            // resource and then by c.
            short max = (short) buildingRules[idx][i][cell.c];

            if (cell.h[i] > max) {
                cell.h[i] = max;
            }

        }
    }

    public int getExpBonus(int i) {
        if (guardKey0 != GuardTable.keys[0]) return 0;
        Vector v = findCells(6, false, -1);
        // There is no bonus when findCells(6, false, -1) gives nothing, or when its first cell has
        // e == -1.
        if (v == null || v.size() <= 0 || ((Cell) v.elementAt(0)).e == -1) {
            return 0;
        }

        // animalCounts[0] and [1] are used minus one, so both must be at least 1 (initGame sets
        // {1, 1, 0}). The argument i shifts the last index onward from animalCounts[2].
        return animalRules[animalCounts[0] - 1][animalCounts[1] - 1][animalCounts[2] + i];
    }

    public int indexOfUnit(Vector v, Cell prevCell) {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                Task[] tasks = (Task[]) v.elementAt(i);
                // v holds Task[] groups, and a group matches when its first task's e is the same
                // Cell object, not an equal one. The result is the first matching position, or -1
                // when v is null or nothing matches.
                if (tasks[0].e == prevCell) {
                    return i;
                }

            }


        }
        return -1;
    }

    public void removeUnit(Vector v, Cell prevCell) {
        if (guardKey7 != GuardTable.keys[7]) return;
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                Task[] tasks = (Task[]) v.elementAt(i);
                // Only the first matching group is removed. Every task in it gets d = 5 before
                // removal, and the return that follows means the index shift after removeElementAt
                // is never observed.
                if (tasks[0].e == prevCell) {
                    for (int j = 0; j < tasks.length; j++) {
                        tasks[j].d = 5;
                    }

                    v.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Static forwarder to applyScreenRules, guarded by guardKey6.
     */
    static void dispatchTick(Townsmen4 townsmen, int i) {
        if (guardKey6 != GuardTable.keys[6]) return;
        townsmen.applyScreenRules(i);
    }

    /**
     * Static forwarder to enterScreen, guarded by guardKey7.
     */
    static void dispatchClick(Townsmen4 townsmen, int submenuIdx) {
        if (guardKey7 != GuardTable.keys[7]) return;
        townsmen.enterScreen(submenuIdx);
    }

    public void initGame() {
        if (guardKey3 != GuardTable.keys[3]) return;

        this.commandTable = new short[]{-1, 0, 0, -1, 166, 15, 1, -1, 62, 12, 1, -1, 127, 14, 1,
                -1, 254, 31, 2, -1, 51, 5, 1, -1, 0, 4, 1, -1, 131, 1,
                2, -1, -1, 500, 5, 0};
        this.grid = new short[][]{{-1, -1, 0, -1}, {-1, -1, 0, -1}, {163, 1, 0, -1, 164, -1, 4, -1,
                -1, 14, 5, 0, -1, 15, 6, 1}, {-1, 0, 0, -1, 166, 15, 1, -1, 62, 12, 1, -1,
                127, 14, 1, -1, 51, 5, 1, -1, 0, 4, 1, -1, 131, 1, 2,
                -1, -1, 500, 5, 0}, {0, 1, 0, -1, -1, -1, 4, -1, -1, -1, 6, 5}, {51, 0,
                0, -1, 2, 6, 1, -1, 53, 7, 1, -1, 57, 11, 1, -1, 52, 8, 1,
                -1, 55, 9, 1, -1, 60, 10, 1, -1, -1, 500, 5, 0, -1, -1,
                6, 5}, {2, 1, 0, -1, 59, -1, 4, -1, -1, -1, 6, 5}, {53, 1, 0, -1, 54,
                -1, 4, -1, -1, -1, 6, 5}, {52, 1, 0, -1, -1, -1, 4, -1, -1, -1, 6,
                5}, {55, 1, 0, -1, 56, -1, 4, -1, -1, -1, 6, 5}, {60, 1, 0, -1, 61,
                -1, 4, -1, -1, -1, 6, 5}, {57, 1, 0, -1, 58, -1, 4, -1, -1, -1, 6,
                5}, {62, 1, 0, -1, -1, -1, 4, -1, -1, 13, 5, 2, -1, -1, 6, 5}, {30,
                1, 0, -1, 3, -1, 4, -1, -1, 3, 5, 0, -1, -1, 6, 1}, {127, 0, 0, -1,
                6, 16, 3, -1, 50, 21, 3, -1, 122, 22, 3, -1, 1, 23, 3, -1, 238, 25, 3,
                -1, 4, 24, 3, -1, -1, 500, 5, 6, -1, 26, 6, 5}, {166, 0, 0, -1, 124, 5, 2, -1, 126,
                27, 2, -1, -1, 500, 5, 0, -1, -1, 6, 5}, {126, 0, 0, -1, 252, -1, 2, -1, -1, 500, 5, 0, -1, -1, 6, 5}, {126, 0, 0, -1, 32, 28, 2, -1,
                125, 18, 1, -1, -1, 500, 5, 0, -1, -1, 6, 5}, {126, 1, 0, -1, 128, -1, 4, -1, -1, 30,
                5, 0, -1, -1, 6, 1}, {124, 0, 0, -1, 123, -1, 2, -1, -1, 500, 5, 0, -1, -1, 6, 5}, {124, 0, 0, -1, 32,
                6, 2, -1, 125, 21, 1, -1, -1, 500, 5, 0, -1, -1, 6, 5}, {124, 1, 0, -1, 128, -1, 4, -1, -1, 10,
                5, 0, -1, -1, 6, 1}, {31, 0, 0, -1, 32, 9, 2, -1, 31, 12, 2, 0, 127, 14, 1, -1,
                51, 5, 1, -1, 0, 4, 1, -1, -1, 500, 5, 0, -1, 9, 6, 5}, {31, 1, 0, -1, 3, -1, 4, -1, -1,
                8, 5, 0, -1, -1, 6, 1}, {-1, -1, 0, -1}, {-1, -1, 0, -1}, {-1, -1, 0, -1}, {-1, -1, 0, -1}, {-1, -1, 0, -1},
                {-1, -1, 0, -1}, {-1, -1, 0, -1}, {-1, -1, 0, -1}, {-1, -1, 0, -1}, {-1, -1, 0, -1}, {-1, -1, 0, -1}};
        this.cursorY = -1;
        this.levelIds = new int[]{6, 7, 8, 9, 10, 11, 25};
        this.selectedIndex = 10;
        String[] logoNames = new String[]{"hg_logo", "splash"};
        int[] logoCounts = new int[]{16777215, 0, 0};
        this.frame = 0;
        this.resourceStream = null;
        this.dirDx = new byte[]{-1, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, -1, 1, 1, 1,
                1};
        this.facing = 0;
        this.bottomTicker = new byte[]{0, 1, 2, 3, 3, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1,
                -1};
        this.bottomTickerPos = 0;
        this.focusIndex = 0;
        this.scrollOffset = 0;
        this.pendingSelection = -1;
        this.food = -1;
        this.itemIndex = 0;
        this.dayCounter = 0;
        this.hourCounter = 0;
        this.animDelay = 0;
        this.dragX = 0;
        this.dragY = 0;
        this.animLimit = 0;
        this.labels = new String[]{""};
        this.drawCount = 0;
        this.dirty2 = true;
        this.maxLines = 0;
        this.gold = 0;
        this.cursor = 0;
        this.minCursor = 0;
        this.active = true;
        // screenHeight is static and is read here before this method creates Display2. With 208 it
        // gives (208-45)/2 = 81.
        this.animSpeed = (screenHeight - 45) / 2;
        this.boxRect = new short[6];
        this.animFrame = 0;
        this.cardIds = new int[]{19, 20, 26};
        this.cardCount = 0;
        this.cardTypes = new int[]{1, 1, 2, 2};
        this.cardFrames = new int[][]{{7, 7, 8, 8}, {3, 3, 4, 4}, {5, 5, 6, 6}};
        this.cardRows = new int[]{9, 9, 10, 10, 11, 11, -1};
        this.districtCount = 0;
        this.focusX = 0;
        this.cursorX = 0;
        this.cameraX = 0;
        this.cameraX2 = 0;
        this.cameraY = 0;
        this.mapWidth = -1;
        this.mapHeight = -1;
        this.dirty = false;
        this.dialogOpen = false;
        this.isPlaying = false;
        this.musicEnabled2 = true;
        // images and imageLoaded are parallel arrays of 65 slots. buttonStates, drawType, spriteX
        // and spriteY share 62 slots.
        this.images = new Image[65];
        this.imageLoaded = new boolean[65];
        this.iconsReady = false;
        this.buttonStates = new boolean[62];
        this.drawType = new byte[62];
        this.spriteX = new short[62];
        this.spriteY = new short[62];
        this.fontLoaded = false;
        this.canWinFlag = false;
        this.eventPending2 = false;
        this.eventDelay = -1;
        this.eventStartTick = -1;
        this.answerIndex = -1;
        this.answerSelected = true;
        this.answerConfirmed = true;
        this.currentText = null;
        this.command = null;
        this.dayLevel = 50;
        this.isDirty = false;
        this.populationCount = 0;
        this.foodCount = 0;
        this.playerCount = 0;
        this.dayPhase = 0;
        this.dayPhase2 = 0;
        this.flagN = true;
        this.autumn = false;
        this.isReady = false;
        this.saveData = new byte[2];
        this.eventPending = false;
        this.endingKind = 0;
        this.autoSaveMode = true;
        this.isInMenu = false;
        this.isInBattle = false;
        this.difficulty = 0;
        this.hasRounds = false;
        this.productionTicks = 0;
        this.fastForward = false;
        this.hp = 0;
        this.introFrames = 0;
        this.energy = 0;
        this.isWon = false;
        this.demand = -1;
        this.budget = 0;
        this.autosaveInterval = 0;
        this.eventTable = new byte[][]{{1, 1, 2}, {2, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1,
                0, 0}, {0, 0, 0}, {1, 2, 2}, {0, 0, 0}, {2, 0, 0}, {2, 0,
                0}, {1, 0, 0}};
        this.busy = false;
        this.eventFlags = new boolean[7];
        this.eventTimer = 0;
        this.eventIndexA = -1;
        this.eventListA = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
        this.eventIndexB = -1;
        this.eventListB = new int[]{4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5};
        this.alertCooldown = -1;
        this.eventListC = new int[]{6, 7, 8, 9, 8, 9, 8, 7};
        this.dragSlot = -1;
        this.eventListD = new int[]{10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15};
        this.eventQueue2 = new Vector();
        this.caravanTimer = 0;
        this.caravanTarget = 0;
        this.activeGroup = 0;
        this.caravanRoutes = new byte[8][2];
        this.caravanState = 0;
        this.buildQueue = new Vector();
        this.mills = new Vector();
        this.attackQueue = new Vector();
        this.barracks = new Vector();
        this.allianceList = new Vector();
        this.fourthLayerRules = new Vector();
        this.onDayRules = new Vector();
        this.envoyList = new Vector();
        this.blockConditions = new Vector();
        this.altLayerRules = new Vector();
        this.craftQueue = new Vector();
        this.altLayerRuleData = new Vector();
        this.isSpeedUp = false;
        this.maxTicks = 4500;
        this.questRewards = new int[]{20, 0, 20, 30, 30, 0, 0, 0, 20, 200, 0, 20, 0,
                0};
        this.animEnabled = 0;
        this.slotCosts = new int[]{0, -1, 1, -1, 2, -1, 0, 3, -1, 4, 44, 5, 44, 6, 44, 7, 44, 8,
                44, 9, 44, 10, 44, 11, 44, 12, 44, 13, 44, 14, 44, 15, 44, 25
        };
        this.animCounter = 0;
        this.autoSaveTicks = 0;
        this.cellCodes = new int[]{0, 10, 2, 3, 7, 1, 4, 11, 5, 6, 13, 12, 14, 15};
        this.activeBuildings = new Vector();
        this.activeTask = null;
        this.minDelay = 450;
        this.autumnCooldown = 1050;
        this.isDirtyView = false;
        this.activeTasks = new Vector();
        this.forecastData = null;
        this.forecastDays = 0;
        this.forecastIndex = 0;
        this.fastScroll = false;
        this.gridCounts = new int[3][8];
        this.cellRefs = new Cell[8];
        this.animalCounts = new int[]{1, 1, 0};
        this.animalState = -1;
        this.animalEvents = new Vector(1);
        // instance is set before GameController and Display2 are constructed below.
        instance = this;
        try {
            Class cls = getClass();
            // The reads below must follow the exact order of the data in resource "a". The two
            // readByteVector calls whose results are dropped keep the stream position aligned for
            // the tables after them.
            this.resourceStream = openResource(cls, "a");
            byteTables = readByteTable();
            byteData = readByteVector();
            readByteVector();
            cubeData = readByteCube();
            npcData = readByteVector();
            baseCosts = readByteVector();
            rangeTable = readShortTable();
            buildingRules = readByteCube();
            bonusTable = readByteTable();
            bonusIndexTable = readByteTable();
            effectTable = readShortCube();
            costTable = readByteCube();
            delayTable = readByteTable();
            cropLayers = readByteCube();
            readByteVector();
            animalLayers = readByteCube();
            dialogText = readByteVector();
            fontData = readByteVector();
            menuText = readByteVector();
            helpText = readByteVector();
            spriteIds = readShortVector();
            spriteFrames = readShortVector();
            cursorData = readByteVector();
            eventData = readByteVector();
            helpData = readByteVector();
            cellKinds = readByteVector();
            eventData2 = readByteVector();
            itemCodes2 = readByteVector();
            eraThresholds = readShortVector();
            ambientData = readByteVector();
            colorData = readByteVector();
            messageIds = readShortVector();
            damageTable = readShortVector();
        } catch (Exception e) {

        } finally {
            // The inner catch also absorbs a close on a null stream, which happens when
            // openResource fails before assignment.
            try {
                resourceStream.close();
            } catch (Exception er) {
            }
        }

        System.out.println("Compiled on 09-03-2007");
        initLocale();
        this.screenId = -1;
        this.eventList = new Vector();
        this.activeSprites = new Vector();
        resetView();
        // When loadState returns nonzero, defaults are built and saved at once: six bytes set to
        // 1, except bytes 3 and 4, which are 0.
        if (loadState() != 0) {
            bytesP = new byte[6];
            for (int i = 0; i < bytesP.length; i++) {
                bytesP[i] = 1;
            }
            bytesP[3] = 0;
            bytesP[4] = 0;
            saveState();
        }
        this.game = new GameController(this);
        loadDescriptor();
        initSounds();
        this.canvas = new Display2(this, 0, 0);
        loadFont();
        // largeFont and font end up as the same Font object.
        largeFont = font;
        initEffects();
        getString(33);
        this.messageText = getString(130);
        reserved();
        Display.getDisplay(this).setCurrent(this.canvas);
        try {
            this.thread = new Thread(this.canvas);
            this.thread.start();
        } catch (Error er) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void showStartScreen() {
        if (guardKey4 != GuardTable.keys[4]) return;
        // screenId is -1 only until a level starts (initGame sets it), so repeated calls after
        // that do nothing.
        if (this.screenId == -1) {
            startLevel(1);
        }
    }


    public void restartGame() {
        if (guardKey3 != GuardTable.keys[3]) return;
        // Re-runs the whole setup: all fields are reassigned, resources are read again, and a new
        // game thread is started.
        initGame();
    }

    public void enterStartScreen() {
        if (guardKey4 != GuardTable.keys[4]) return;
        showStartScreen();
    }

    /**
     * 打开资源；语言文件 EN.lng 先整体读入并处理后再以内存流返回。
     */
    public static InputStream openResource(Class cls, String resName) {
        // Only the final path segment is compared, so both "EN.lng" and "x/EN.lng" go through
        // GuardTable.readStream. That file is read fully into memory and returned as a
        // ByteArrayInputStream, while every other resource is the raw stream.
        if (resName.substring(resName.lastIndexOf('/') + 1).equals("EN.lng")) {
            byte[] encrypted = new GuardTable().readStream(cls.getResourceAsStream(resName));
            return new ByteArrayInputStream(encrypted);
        }
        // getResourceAsStream returns null for a missing resource, and callers receive that null
        // unchanged.
        return cls.getResourceAsStream(resName);
    }

}
