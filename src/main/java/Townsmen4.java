import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MIDlet that also listens to media player events. Save slots are record stores named "BS"
 * followed by the slot number, each holding its data in record 1.
 *
 * The MIDlet holds the whole game state in fields and drives it by screen id. Screens above 23 are
 * the in-game group and get the in-game image layer and key rules. Screens 2 to 23 share the menu
 * image layer.
 *
 * The MIDlet drives every screen: it paints by screenId, draws the HUD and cell bars, and
 * evaluates the rule lists that decide level status.
 *
 * MIDlet holding the map and its view. cells is indexed [row][col], and every full-map scan below
 * runs from the last row and column back to 0, so collected cells come out in reverse row-major
 * order.
 *
 * Each save method and its load counterpart must keep the same field order and widths, since
 * nothing in the stream marks field boundaries.
 */
public class Townsmen4 extends MIDlet implements PlayerListener {

    short[] mainMenuWithLink;
    short[][] screenTable;
    /**
     * 渲染视图控件。
     */
    public Display2 canvas;
    /**
     * 游戏主线程引用。
     */
    public Thread thread;
    public int screenId;
    public int fromScreen;
    public boolean paused;
    private int[] loaderScreens;
    public int splashTimer;
    static byte[] stringTable;
    static byte languageMode;
    static String defaultLanguage;
    static String[][] headerEntries;
    private Vector screenStack;
    private Vector cursorStack;
    /**
     * Bytes 0 to 5 are on/off toggles flipped by handleAction. Index 5 gates tickAutoSave and
     * index 1 gates the bubbleVisible timer in updateFrame. settingsBackup has 6 bytes, so this
     * array must not grow beyond 6.
     */
    public static byte[] settings;
    public static byte[] settingsBackup;
    // result code of the last record store operation
    int recordStatus;
    // characters after which a line may be broken
    private static char[] wrapSeparators;
    static byte[][] resourceGroups;
    static byte[] levelRates;
    static byte[][][] cubeData;
    static byte[] npcData;
    static byte[] terrainDays;
    static short[][] terrainMaxAmounts;
    static byte[][][] storageLimits;
    static byte[][] buildDays;
    static byte[][] downgradeDays;
    static short[][][] buildCosts;
    static byte[][][] upkeepCosts;
    static byte[][] actionDays;
    static byte[][][] recipes;
    static byte[][][] scoreWeights;
    static byte[] dialogText;
    static byte[] fontData;
    static byte[] menuText;
    static byte[] helpText;
    static short[] spriteIds;
    static short[] spriteFrames;
    static byte[] cursorData;
    static byte[] eventData;
    static byte[] helpData;
    static byte[] optionProducts;
    static byte[] betterTerrainTypes;
    static byte[] worseTerrainTypes;
    static short[] eraThresholds;
    static byte[] eventChances;
    static byte[] eventCheckDays;
    static short[] resourceNameIds;
    static short[] typeNameIds;
    InputStream resourceStream;
    public Thread loaderThread;
    public int nextScreen;
    public int leavingScreen;
    public int viewWidth;
    public int viewHeight;
    public int screenBeforeMenu;
    public byte[] topTicker;
    public byte topTickerFrame;
    public byte[] bottomTicker;
    public byte bottomTickerFrame;
    public int focusIndex;
    public int scrollOffset;
    public int restoredFocus;
    public int restoredScroll;
    public int itemIndex;
    int titleScrollOffset;
    int titleScrollStep;
    int titleScrollPause;
    int itemScrollOffset;
    int itemScrollStep;
    int itemScrollPause;
    public String[] labels;
    public int labelScroll;
    // five values per entry, starting with an index
    static short[] spriteInfo;
    static short[] menuSpriteIds;
    static short[] panelSpriteIds;
    static short[] mapSpriteIds;
    static short[] duelSpriteIds;
    private String[] revealedLines;
    private String[] textLines;
    private int charIndex;
    private int textX;
    private int textY;
    private int lineHeight;
    private boolean textRevealed;
    private short maxLines;
    private short textIcon;
    private int lineCount;
    private int textOffsetY;
    private int cursor;
    /** index of the first enabled item */
    private int boxRows;
    private boolean boxDirty;
    private int textIconY;
    /**
     * Filled by layoutBox: [0] x, [1] y, [2] inner width, [3] inner height, [4] text width, [5]
     * number of rows.
     */
    public short[] boxRect;
    int animFrame;
    public int[] choiceIcons;
    public int duelFrame;
    public int[] spinFrames;
    public int[][] choiceFrames;
    public int[] defeatFrames;
    public int leftLives;
    public int rightLives;
    public int cursorX;
    public int cameraX;
    public int leftChoice;
    public int rightChoice;
    public int spinTicks;
    public int resultTicks;
    public boolean roundRunning;
    public int[] leftSlots;
    public int[] rightSlots;
    public boolean dialogOpen;
    public boolean leftLost;
    public boolean hitSoundPending;
    public Image[] images;
    public boolean[] imageWanted;
    public boolean imagesReady;
    private boolean[] spriteMarked;
    byte[] drawFrame;
    short[] spriteX;
    short[] spriteY;
    /**
     * Seven values per row; the first value always equals the row's own index (0 to 45), so a type
     * id can index the table directly.
     */
    // per sound: [0] id, [1] file number, [2] mime index, [3] priority, [4] flag bits, [5] group
    public static final int[][] soundTable = {
            {0, 0, 0, 1, 7, -1, 1},
            {1, 0, 0, 1, 15, -1, 1},
            {2, 1, 0, 1, 15, 1, 1},
            {3, 2, 0, 1, 15, 1, 1},
            {4, 3, 0, 1, 15, 1, 1},
            {5, 4, 0, 1, 15, 1, 1},
            {6, 5, 0, 1, 15, 1, 1},
            {7, 6, 0, 1, 15, 1, 1},
            {8, 7, 0, 1, 15, 1, 1},
            {9, 8, 0, 1, 15, 1, 1},
            {10, 9, 0, 1, 15, 1, 1},
            {11, 30, 0, 1, 7, -1, 1},
            {12, 31, 0, 1, 7, -1, 1},
            {13, 32, 0, 1, 7, -1, 1},
            {14, 33, 0, 1, 7, -1, 1},
            {15, 34, 0, 1, 7, -1, 1},
            {16, 35, 0, 1, 7, -1, 1},
            {17, 36, 0, 1, 7, -1, 1},
            {18, 37, 1, 1, 7, -1, 1},
            {19, 38, 1, 1, 7, -1, 1},
            {20, 63, 1, 1, 7, -1, 1},
            {21, 54, 1, 1, 7, -1, 1},
            {22, 55, 1, 1, 7, -1, 1},
            {23, 53, 1, 1, 7, -1, 1},
            {24, 51, 1, 1, 7, -1, 1},
            {25, 52, 1, 1, 7, -1, 1},
            {26, 40, 1, 1, 7, -1, 1},
            {27, 41, 1, 1, 7, -1, 1},
            {28, 42, 1, 1, 7, -1, 1},
            {29, 43, 1, 1, 7, -1, 1},
            {30, 44, 1, 1, 7, -1, 1},
            {31, 45, 1, 1, 7, -1, 1},
            {32, 46, 1, 1, 7, -1, 1},
            {33, 47, 1, 1, 7, -1, 1},
            {34, 48, 1, 1, 7, -1, 1},
            {35, 49, 1, 1, 7, -1, 1},
            {36, 50, 1, 1, 7, -1, 1},
            {37, 60, 1, 1, 7, -1, 1},
            {38, 61, 1, 1, 7, -1, 1},
            {39, 62, 1, 1, 7, -1, 1},
            {40, 70, 1, 1, 7, -1, 1},
            {41, 71, 1, 1, 7, -1, 1},
            {42, 72, 1, 1, 7, -1, 1},
            {43, 73, 1, 1, 7, -1, 1},
            {44, 74, 1, 1, 7, -1, 1},
            {45, 75, 1, 1, 7, -1, 1},
    };
    public static Object[] soundPlayers;
    public static int[][] soundSlots;
    public static byte[] soundStates;
    public static int[] dayTable;
    public static long[] timeStamps;
    public static short volume;
    public static short altVolume;
    public static final String[] fileSuffixes;
    public static final String[] mimeTypes;
    public static int soundCount;
    public static SoundWorker soundWorker;
    static boolean equalPriorityWins;
    static boolean rewindOnPlay;
    static boolean deferSounds;
    static int loadRetries;
    public static int playAttempts;
    static boolean initialized;
    static int pendingSoundId;
    public static String platformUrl;
    static int screenWidth;
    static int screenHeight;
    boolean continuingGame;
    public static Font font;
    public static Random random;
    public static Font largeFont;
    /** key code of the pending key press, 0 when none */
    public int pendingKey;
    public long lastMoveTime;
    public boolean bubbleVisible;
    public int tickCount;
    public int daysPassed;
    public boolean bankruptcyEnabled;
    public boolean periodActive;
    public int periodLength;
    public int periodStart;
    public int nextPeriodTick;
    public boolean answerSelected;
    public boolean randomEventsOff;
    public String currentText;
    public Cell messageCell;
    public byte phaseValue;
    public boolean carryOver;
    public int populationCount;
    public int fightsWon;
    public int fightsLost;
    public byte phaseDirection;
    public byte scriptCounter;
    public boolean primaryEventsEnabled;
    public boolean secondaryEventsEnabled;
    public boolean isReady;
    public Cell townCell;
    byte[] unlockData;
    boolean eventPending;
    /**
     * 0 means no ending is pending. 2 leads to screen 30 and any other nonzero value leads to
     * screen 31, but only once messageQueue has drained.
     */
    int endingKind;
    boolean campaignMode;
    boolean autosavePending;
    boolean gameStarting;
    byte currentLevel;
    boolean levelWon;
    byte kindCycleTicks;
    String messageText;
    public boolean fastForward;
    public int fastForwardStartDay;
    public int introFrames;
    public int score;
    public boolean yearMessageShown;
    public GameController game;
    public static Townsmen4 instance;
    public byte workersAvailable;
    public byte workersUsed;
    public byte totalWorkerNeed;
    public byte[][] workersPerLevel;
    public boolean busy;
    // key sequence state
    boolean[] keySequenceHits;
    int keySequenceStep;
    /**
     * effect groups: [0] frames left, [1] particle count, [2]/[3] cell column/row,
     * [4..11] spawn parameters, [12..19] indexes of the particle slots
     */
    private short[][] effectGroups;
    /**
     * particle slots: [0] wait before showing, [1]/[2] offset, [3] frame,
     * [4] frame span, [5] ticks left of the current frame
     */
    private short[][] effectSlots;
    int dayIconStep;
    int[] dayIconFrames;
    int workersUsedIconStep;
    int[] workersUsedIconFrames;
    int workersAvailableIconStep;
    int[] workersAvailableIconFrames;
    int moneyIconStep;
    int[] moneyIconFrames;
    /**
     * Holds short[] entries. Screen 32 shows the first one with initText, and checkDemand queues
     * {1, 0, 43}.
     */
    Vector messageQueue;
    int pagesLeft;
    int stepIndex;
    int activeGroup;
    /**
     * Each row is one recorded message: [0] is the command's sub-type and [1] is command[2] minus
     * 167. objectiveCount is the count of rows in use.
     */
    byte[][] objectiveMessages;
    byte objectiveCount;
    Vector winRules;
    Vector altWinRules;
    Vector winScript;
    Vector altWinScript;
    Vector loseRules;
    Vector altLoseRules;
    Vector loseScript;
    Vector altLoseScript;
    Vector stepRules;
    Vector altStepRules;
    Vector stepScripts;
    Vector altStepScripts;
    boolean tributeEnabled;
    int tributeTimer;
    int[] tributeAmounts;
    public int mapCols;
    public int mapRows;
    /**
     * firstCol and firstRow are the first visible column and row. mapOffsetX and mapOffsetY are the pixel
     * offset at which that tile is drawn.
     */
    public int firstCol;
    public int firstRow;
    public int mapOffsetX;
    public int mapOffsetY;
    public int topShift;
    public int visibleCols;
    public int visibleRows;
    public Cell[][] cells;
    public byte animPhase;
    int[] cellSprites;
    byte animCounter;
    public int cursorCol;
    public int cursorRow;
    /**
     * lastCursorCol and lastCursorRow hold the cursor column and row seen by the last updateCursor.
     */
    public int lastCursorCol;
    public int lastCursorRow;
    int autoSaveTicks;
    public int[] resourceIcons;
    public Vector walkers;
    public Task secondaryWalker;
    public int primaryEventTimer;
    public int secondaryEventTimer;
    public boolean weeklySpawnDone;
    Vector fights;
    byte[] panelStack;
    byte panelDepth;
    int panelSelection;
    boolean backChosen;
    public short eventCooldown;
    public byte eraIndex;
    public int[][] notices;
    public Cell[] noticeCells;
    public int noticeIndex;
    public static byte[][] buildLimits;
    public int[] animalCounts;
    public static int[][][] animalRules;
    /**
     * -1 is idle. 0 enters screen 29 exactly once, and 1 or 2 are simply cleared back to -1 on the
     * next step.
     */
    byte animalState;
    Vector unitGroups;
    public static int startCount;
    // each routine runs only while its key matches the entry in GuardTable
    public static int guardKey0 = 57360;
    public static int guardKey1 = 46846;
    public static int guardKey2 = 657;
    public static int guardKey3 = 47954;
    public static int guardKey4 = 57360;
    public static int guardKey5 = 54115;
    public static int guardKey6 = 61861;
    public static int guardKey7 = 42901;

    static {
        startCount = 0;
        languageMode = 0;
        defaultLanguage = "";
        headerEntries = null;
        // Order does not matter: wrapText breaks at whichever of these appears first in the
        // remaining text, and the separator stays on the left-hand word.
        wrapSeparators = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};
        spriteInfo = new short[]{0, 72, 36, 0, 0, 1, 72, 36, 0, 0, 3, 72, 36, 0, 0, 4, 52, 28, 10, 3, 2, 72, 61, 0, -25, 6, 52,
                44, 10, -13, 8, 53, 52, 9, -21, 9, 52, 31, 10, 0, 10, 58, 45, 5, -15, 11, 51, 55, 11, -24, 12, 52, 45,
                10, -15, 13, 52, 68, 10, -37, 14, 52, 45, 10, -14, 7, 52, 40, 10, -9, 15, 52, 39, 10, -8, 16, 52, 40,
                10, -9, 19, 82, 46, -5, -5, 31, 24, 24, 0, 0, 30, 28, 28, 0, 0, 29, 28, 28, 0, 0, 23, 7, 10, 1, -3, 27,
                16, 16, 0, 0, 28, 49, 24, 0, 0, 26, 9, 9, 0, 0, 17, 14, 14, 0, 0, 20, 52, 26, 10, 5, 21, 7, 10, -3, -11,
                22, 11, 14, -5, -16, 24, 25, 24, 0, 0, 25, 7, 15, -3, -18, 45, 7, 7, 0, 0, 46, 45, 45, 0, 0, 33, 6, 10,
                -3, -11, 32, 6, 10, -3, -11, 34, 6, 10, -3, -11, 35, 7, 10, -3, -11, 43, 45, 45, 0, 0, 44, 45, 45, 0, 0,
                59, 142, 57, -142, 0, 60, 17, 12, 4, 72, 61, 50, 204, 0, 0, 62, 190, 54, 0, 0, 63, 14, 14, 0, 0, 64, 12,
                21, 10, 168, 5, 72, 36, 0, 0, 53, 38, 42, 0, -6, 54, 41, 42, -41, -6, 55, 44, 81, 0, 0, 56, 6, 19, 0, 0,
                57, 25, 60, 0, 0, 47, 20, 13, 0, 0, 58, 63, 21, 0, 0, 48, 20, 2, 0, 0, 49, 6, 13, 0, 0, 50, 26, 16, 0,
                0, 51, 7, 10, 0, 0, 52, 7, 10, 0, 0, 18, 13, 13, 0, 0, 37, 77, 63, 0, 0, 40, 320, 36, 0, 0, 41, 320,
                248, 0, 0, 42, 320, 36, 0, 0};
        menuSpriteIds = new short[]{38, 39, 40, 41, 42, 43};
        panelSpriteIds = new short[]{24, 19, 18, 17, 47, 48, 49, 51, 58, 59, 60, 61};
        mapSpriteIds = new short[]{0, 1, 13, 2, 3, 4, 5, 44, 6, 7, 8, 9, 10, 11, 12, 14, 15, 57, 16, 25, 26, 27, 20, 28, 29, 23,
                22, 33, 32, 34, 35, 36, 37, 30, 31, 50, 52, 53, 54, 55, 56};
        duelSpriteIds = new short[]{0, 19, 17, 52, 53, 55, 45, 46, 47, 48, 49, 51};
        volume = 100;
        altVolume = 100;
        // Index-aligned with mimeTypes, so both arrays must keep the same length and order; ".ott"
        // and ".spf" map to an empty MIME type.
        fileSuffixes = new String[]{".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf"};
        mimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", ""};
        soundCount = 0;
        equalPriorityWins = true;
        rewindOnPlay = true;
        deferSounds = true;
        loadRetries = 0;
        playAttempts = 0;
        initialized = false;
        pendingSoundId = -1;
        random = new Random();
        instance = null;
        // Sixteen rows of two values each.
        buildLimits = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 1}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2},
                {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}};
        // Three groups of three rows, eight values per row.
        animalRules = new int[][][]{{{0, 1, 1, 2, 0, 0, 1, 1}, {-2, -1, 0, 1, 0, 1, 2, 3}, {-3, -2, -1, 0, 1, 2, 3, 4}},
                {{0, 1, 2, 3, -2, -1, 0, 0}, {0, 0, 1, 1, -1, 0, 0, 1}, {-1, 0, 1, 2, 0, 1, 2, 3}},
                {{1, 2, 3, 4, -2, -2, -1, -1}, {-1, 0, 1, 2, -1, -1, 0, 1}, {0, 0, 1, 1, 0, 0, 0, 1}}};
    }

    /**
     * True only if store "BS"+slot can be opened without creating it. Any exception while opening
     * gives false; errors on close are ignored.
     */
    private boolean recordExists(int slot) {
        if (guardKey7 != GuardTable.keys[7]) {
            return false;
        }
        boolean exists = false;

        RecordStore recordStore = null;

        try {
            // Passing false means a missing store throws instead of being created, so the check
            // never leaves an empty store behind.
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slot).toString(), false);
        } catch (Exception exception) {
            return false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
        }

        exists = true;
        return exists;
    }

    /**
     * Does nothing when recordExists reports no store, including when its own guard fails.
     */
    private void deleteRecordStore(int slot) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        if (recordExists(slot) == false) {
            return;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slot).toString(), false);
            int numRecords = recordStore.getNumRecords();
            // Record 1 is removed only when it is the sole record; the whole store is deleted
            // afterwards either way.
            if (numRecords == 1) {
                recordStore.deleteRecord(1);
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("BS").append(slot).toString());
        } catch (Exception exception) {
        }
    }

    /**
     * Returns record 1 of slot "BS"+slot, or null if the store or record cannot be read. frame
     * becomes 0 on success and -1 on failure; a guard mismatch returns null and leaves frame
     * unchanged.
     */
    private byte[] readRecord(int slot) {
        if (guardKey1 != GuardTable.keys[1]) {
            return null;
        }
        int resultCode = -1;
        byte[] data = null;
        RecordStore recordStore = null;

        try {
            // Opened without creating, so reading an unused slot fails rather than making an empty
            // store.
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slot).toString(), false);
            data = recordStore.getRecord(1);
            resultCode = 0;
        } catch (Exception exception) {
            resultCode = -1;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
        }
        recordStatus = resultCode;
        return data;

    }

    /**
     * Returns 0 on success, -2 when space is short or the store is not found, and -1 on any other
     * error. The same code goes into frame. A guard mismatch returns 0 without touching the store
     * or frame.
     */
    private int writeRecord(int slot, byte[] data) {
        if (guardKey0 != GuardTable.keys[0]) {
            return 0;
        }

        int resultCode = 0;

        RecordStore recordStore = null;
        // set while a placeholder record was added that must be removed again
        boolean mustCleanup = false;

        try {
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slot).toString(), true);

            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
                mustCleanup = true;
            }
            // Requires free space of twice the data size. For example, 300 bytes of data need at
            // least 600 bytes free. When this fails, nothing is written and a newly created store
            // is removed again.
            if (recordStore.getSizeAvailable() < (data.length * 2)) {
                resultCode = -2;
            } else {
                recordStore.setRecord(1, data, 0, data.length);
                mustCleanup = false;
            }
        } catch (RecordStoreNotFoundException exception) {
            resultCode = -2;
        } catch (Exception exception) {
            resultCode = -1;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                if (mustCleanup) {
                    deleteRecordStore(slot);
                }
            }
        } catch (Exception exception) {

        }
        recordStatus = resultCode;
        return resultCode;
    }

    // Splits the text into lines no wider than maxWidth, each indented by indentSpaces spaces.
    public static String[] wrapText(String source, Font font, int maxWidth, int indentSpaces) {
        if (guardKey6 != GuardTable.keys[6]) {
            return null;
        }
        int lineWidth = 0;
        int lineIndex = 0;
        String token = "";
        String result = "";

        // Indentation eats into the width. For example, maxWidth 100, a space width of 4 and
        // indentSpaces 2 leave 92 pixels for text.
        int lineWrapLimit = maxWidth;
        if (indentSpaces > 0) {
            lineWrapLimit -= (font.charWidth(' ') * indentSpaces);
        }
        while (source.length() > 0) {
            int sourceIndex = source.length();
            // Finds the earliest separator; if none is found, sourceIndex stays at the length and
            // the rest of the text becomes the last token.
            for (int separatorIndex = 0; separatorIndex < wrapSeparators.length; separatorIndex++) {
                int nextIndex = source.indexOf(wrapSeparators[separatorIndex]);
                if (nextIndex < sourceIndex && nextIndex != -1) {
                    sourceIndex = nextIndex;
                }
            }
            String word;
            if (sourceIndex == source.length()) {
                word = source.substring(0, sourceIndex);
                source = "";
            } else {
                word = source.substring(0, sourceIndex + 1);
                source = source.substring(sourceIndex + 1, source.length());
            }
            int wordWidth;
            // Words of more than one character are measured without surrounding blanks. The blank
            // is then counted once through leadWidth, so a lone space still has its width.
            if (word.length() <= 1) {
                wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
            } else {
                wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
            }
            int leadWidth = 0;
            if (word.trim().length() != word.length()) {
                leadWidth = font.charWidth(' ');
            }
            // The comparison is strict, so a word that would end exactly at the limit goes to the
            // next line. A token that already holds a newline is never extended.
            if ((lineWidth + wordWidth) < lineWrapLimit && token.indexOf('\n') == -1) {
                token = new StringBuffer().append(token).append(word).toString();
                lineWidth += wordWidth + leadWidth;
            } else {
                int charIndex = 0;
                // Word wider than a whole line: it is split across lines, and the inner loop keeps
                // cutting until the remainder fits.
                if (wordWidth > lineWrapLimit) {
                    while (charIndex < word.length()) {
                        if ((lineWidth + font.charWidth(word.charAt(charIndex))) < lineWrapLimit) {
                            lineWidth += font.charWidth(word.charAt(charIndex));
                            charIndex++;
                            continue;
                        }
                        // Cuts one character before the point of overflow, so the piece kept on
                        // the current line stays under the limit.
                        if (charIndex > 1) {
                            token = new StringBuffer().append(token).append(word.substring(0, charIndex - 1)).toString();
                            word = word.substring(charIndex - 1, word.length());
                            wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                        }
                        if (wordWidth < lineWrapLimit) {
                            if (token.indexOf('\n') == 0) lineIndex++;

                            result = new StringBuffer().append(result).append(token).toString();
                            if ((token.indexOf('\n') == -1) || token.indexOf('\n') == 0) {
                                result = new StringBuffer().append(result).append('\n').toString();
                            }
                            token = word;
                            lineWidth = wordWidth + leadWidth;
                            lineIndex++;
                            break;
                        }
                        if (token.indexOf('\n') == 0) lineIndex++;

                        result = new StringBuffer().append(result).append(token).toString();
                        if ((token.indexOf("\n") == -1) || token.indexOf('\n') == 0) {
                            result = new StringBuffer().append(result).append('\n').toString();
                        }
                        token = "";
                        lineIndex++;
                        lineWidth = 0;
                        charIndex = 0;
                    }
                } else {
                    if (token.length() > 0) {
                        result = new StringBuffer().append(result).append(token).toString();
                        if (token.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
                            result = new StringBuffer().append(result).append('\n').toString();
                            token = new StringBuffer().append(token).append('\n').toString();
                        }
                        // lineIndex counts line breaks. The array below gets lineIndex + 1
                        // entries, so each '\n' added to result must be matched by one increment
                        // here.
                        if (word.indexOf('\n') != 0 || source.indexOf('\n') == 0 && word.indexOf('\n') == 0 || token.indexOf('\n') != -1) {
                            if ((word.indexOf('\n') != -1) && (token.indexOf('\n') == -1)) {
                                lineIndex--;
                            }
                            lineIndex++;
                        }
                    }
                    token = word;
                    lineWidth = wordWidth + leadWidth;
                }
            }
            if ((source.length() == 0) && (word.length() > 0)) {
                result = new StringBuffer().append(result).append(token).toString();
            }
        }
        // Second pass: splits result at '\n', trims each piece and prepends the indent.
        String[] resultArray = new String[lineIndex + 1];
        String prefix = "";
        if (indentSpaces > 0) {
            for (int prefixIndex = 0; prefixIndex < indentSpaces; prefixIndex++) {
                prefix = new StringBuffer().append(prefix).append(' ').toString();
            }
        }
        int newlineIndex = 0;
        int resultCursor;
        // Stops after lineIndex + 1 entries even if result holds more breaks, so the array index
        // never exceeds its size.
        for (resultCursor = 0; newlineIndex != -1 && lineIndex + 1 != resultCursor; resultCursor++) {
            newlineIndex = result.indexOf("\n");
            String segment;
            if (newlineIndex == -1) {
                segment = result.substring(0, result.length());
            } else {
                segment = result.substring(0, newlineIndex);
            }
            resultArray[resultCursor] = segment.trim();
            if (indentSpaces > 0) {
                resultArray[resultCursor] = new StringBuffer().append(prefix).append(resultArray[resultCursor]).toString();
            }
            if (newlineIndex >= result.length() || newlineIndex == -1) {
                result = "";
                break;
            }
            result = result.substring(newlineIndex + 1, result.length());
        }
        // Text left over after the loop goes into the slot at resultCursor.
        if (lineIndex > 0 && result.length() > 0) {
            if (indentSpaces > 0) {
                resultArray[resultCursor] = new StringBuffer().append(prefix).append(result).toString();
            } else {
                resultArray[resultCursor] = result;
            }
        }
        return resultArray;
    }

    /**
     * Pixel width of text as the sum of per-character widths; null gives 0.
     */
    public static int textWidth(String text, Font font) {
        if (guardKey3 != GuardTable.keys[3]) {
            return 0;
        }
        int totalWidth = 0;
        if (text == null) {
            return 0;
        }
        int index = 0;
        for (index = 0; index < text.length(); index++) {
            totalWidth += font.charWidth(text.charAt(index));
        }
        return totalWidth;
    }

    /**
     * Width of the widest single character in text; null or an empty string gives 0.
     */
    public static int maxCharWidth(String text, Font font) {
        if (guardKey5 != GuardTable.keys[5]) {
            return 0;
        }
        int maxExtent = 0;
        int index = 0;
        if (text == null) {
            return 0;
        }
        for (index = 0; index < text.length(); index++) {
            if (maxExtent < font.charWidth(text.charAt(index))) {
                maxExtent = font.charWidth(text.charAt(index));
            }
        }
        return maxExtent;
    }

    /**
     * Reads "/ldf". The layout is: one skipped byte, a flag byte, a length-prefixed language name,
     * and, only when the flag is 3, a count followed by that many length-prefixed key/value pairs.
     * Returns 0 on success and -1 on any failure.
     */
    public int loadLanguageConfig() {
        if (guardKey3 != GuardTable.keys[3]) {
            return 0;
        }
        InputStream headerStream = null;
        try {
            headerStream = openResource(this.getClass(), "/ldf");
        } catch (Exception exception) {
            return -1;
        }
        if (headerStream == null) {
            return -1;
        }
        try {
            headerStream.read();
            languageMode = (byte) headerStream.read();
            // Lengths are read as signed bytes. A length of 128 or more, or -1 at end of stream,
            // becomes negative, so the array allocation throws and the method returns -1. Statics
            // set before that point keep their new values.
            byte languageLength = (byte) headerStream.read();
            byte[] languageBytes = new byte[languageLength];
            headerStream.read(languageBytes);
            // Decoded with the platform default character encoding.
            defaultLanguage = new String(languageBytes);
            if (languageMode == 3) {
                byte entryCount = (byte) headerStream.read();
                headerEntries = new String[entryCount][2];
                for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                    byte keyLength = (byte) headerStream.read();
                    byte[] keyBytes = new byte[keyLength];
                    headerStream.read(keyBytes);
                    headerEntries[entryIndex][0] = new String(keyBytes);
                    byte valueLength = (byte) headerStream.read();
                    byte[] valueBytes = new byte[valueLength];
                    headerStream.read(valueBytes);
                    headerEntries[entryIndex][1] = new String(valueBytes);
                }
            }
        } catch (Exception exception) {
            return -1;
        }
        try {
            headerStream.close();
        } catch (Exception exception) {
            return -1;
        }
        System.gc();
        return 0;
    }

   private int loadLanguage(String requested) {
      if (guardKey6 != GuardTable.keys[6]) {
         return 0;
      }
    
      byte result = 0;
    
      try {
         String lang = null;
      
         // Mode 0 loads nothing and reports -1; mode 1 always uses the default language; mode 2
         // uses the request as a file name; mode 3 maps the request through headerEntries, first
         // match wins.
         switch (languageMode) {
            case 0:
               result = -1;
               break;
            case 1:
               lang = defaultLanguage;
               break;
            case 2:
               lang = requested;
               break;
            case 3:
               boolean searching = true;
               int index = 0;
            
               while(index < headerEntries.length && searching) {
                  if (headerEntries[index][0].compareTo(requested) == 0) {
                     lang = headerEntries[index][1];
                     searching = false;
                  }
               
                  ++index;
               }
            default:
         }
         if (result != -1) {
            // An unmatched request, or a null one in mode 2, falls back to the default language.
            if (lang == null) {
               lang = defaultLanguage;
            }
         
            InputStream stream = openResource(this.getClass(), "/" + lang + "." + "lng");
            // The default file is retried only when a different language was tried first.
            if (stream == null && lang.compareTo(defaultLanguage) != 0) {
               stream = openResource(this.getClass(), "/" + defaultLanguage + "." + "lng");
            }
         
            if (stream == null) {
               result = -1;
            } else {
               byte[] header = new byte[2];
               stream.read(header, 0, 2);
               // The header is a little-endian 16-bit total size that counts its own two bytes, so
               // bytes 0x10 0x01 give 272 - 2 = 270 bytes of table.
               int length = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
               if (length < 0) {
                  result = -1;
               } else {
                  byte[] data = new byte[length];
                  stream.read(data);
                  stringTable = data;
               
                  try {
                     stream.close();
                  } catch (Exception closeError) {
                     result = -1;
                  }
               }
            }
         }
      } catch (Exception error) {
         result = -1;
      }
    
      return result;
   }

    public void exitIfNegative(int code) {
        if (guardKey0 != GuardTable.keys[0]) {
            return;
        }
    
        // Only negative codes end the app; zero and positive codes do nothing.
        if (code < 0) {
            this.destroyApp(true);
        }
    }

   public static String getString(int index) {
      if (guardKey5 != GuardTable.keys[5]) {
         return null;
      }
    
      String text = null;
      // With no table loaded, a fixed marker string comes back in place of any entry.
      if (languageMode == 0) {
         return "BAADFOOD";
      } else {
         ++index;
         int offset = index * 2;
         // An index whose offset falls past the table yields an empty string rather than null.
         if (offset >= 0 && offset < stringTable.length) {
            // Offsets are 16-bit little-endian pairs starting at byte 1, so string i spans pair
            // i+1 to pair i+2 and each string ends where the next begins; for i = 0 the start is
            // bytes 3-4 and the end is bytes 5-6.
            int end = (stringTable[offset + 4] + 256) % 256 << 8 | (stringTable[offset + 3] + 256) % 256;
            int start = (stringTable[offset + 2] + 256) % 256 << 8 | (stringTable[offset + 1] + 256) % 256;
            byte[] raw = new byte[end - start];
            System.arraycopy(stringTable, start, raw, 0, raw.length);
            // The first byte selects the encoding: 0 platform default, 1 16-bit little-endian chars, 2 UTF.
            switch (stringTable[0]) {
               case 0:
                  text = new String(raw, 0, raw.length).replace('\r', '\n');
                  break;
               case 1:
                  StringBuffer buffer = new StringBuffer(raw.length / 2);
                  start = 0;
               
                  // A trailing odd byte is dropped; each pair forms one char, low byte first.
                  while(start < raw.length - 1) {
                     buffer.append((char)((raw[start + 1] + 256) % 256 << 8 | (raw[start] + 256) % 256));
                     start += 2;
                  }
               
                  text = buffer.toString().replace('\r', '\n');
                  break;
               case 2:
                  // readUTF expects a 2-byte big-endian length before the bytes, so one is
                  // prepended; a 16-bit offset difference always fits. On a decoding error text
                  // stays null.
                  byte[] utf = new byte[raw.length + 2];
                  utf[0] = (byte)(raw.length >>> 8);
                  utf[1] = (byte)raw.length;
                  System.arraycopy(raw, 0, utf, 2, raw.length);
               
                  try {
                     DataInputStream input = new DataInputStream(new ByteArrayInputStream(utf));
                     text = input.readUTF().replace('\r', '\n');
                  } catch (Exception error) {
                     ;
                  }
            }
         
            return text;
         } else {
            return "";
         }
      }
   }

    byte[] readByteVector() {
        if (guardKey6 != GuardTable.keys[6]) {
            return null;
        }
    
        byte[] data = null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            // Counts in these readers are big-endian and unsigned, so 0 to 65535; note the
            // language header is little-endian instead.
            int length = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            data = new byte[length];

            for (int index = 0; index < length; ++index) {
                this.resourceStream.read(buffer, 0, 1);
                data[index] = buffer[0];
            }
        } catch (Exception error) {
        }

        return data;
    }

    byte[][] readByteTable() {
        if (guardKey5 != GuardTable.keys[5]) {
            return null;
        }
    
        byte[][] table = null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            // The row count is read before the column count; the file must keep this order.
            int rows = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int columns = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            table = new byte[rows][columns];

            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    this.resourceStream.read(buffer, 0, 1);
                    table[row][column] = buffer[0];
                }
            }
        } catch (Exception error) {    
        }

        return table;
    }

    byte[][][] readByteCube() {
        if (guardKey6 != GuardTable.keys[6]) {
            return null;
        }
    
        byte[][][] cube = null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            // Dimensions come outermost first, and the data follows in the same nesting order.
            int sizeA = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int sizeB = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int sizeC = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            cube = new byte[sizeA][sizeB][sizeC];

            for (int first = 0; first < sizeA; ++first) {
                for (int second = 0; second < sizeB; ++second) {
                    for (int third = 0; third < sizeC; ++third) {
                        this.resourceStream.read(buffer, 0, 1);
                        cube[first][second][third] = buffer[0];
                    }
                }
            }
        } catch (Exception error) {
        }

        return cube;
    }

    short[] readShortVector() {
        if (guardKey0 != GuardTable.keys[0]) {
            return null;
        }
    
        short[] data = null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            int length = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            data = new short[length];

            for (int index = 0; index < length; ++index) {
                this.resourceStream.read(buffer, 0, 2);
                // Values are big-endian and the cast makes them signed, so 0xFFFF becomes -1.
                data[index] = (short)(buffer[0] << 8 & '\uff00' | buffer[1] & 255);
            }
        } catch (Exception error) {
        }

        return data;
    }

    short[][] readShortTable() {
        if (guardKey7 != GuardTable.keys[7]) {
            return null;
        }
    
        short[][] table = null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            int rows = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int columns = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            table = new short[rows][columns];

            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    this.resourceStream.read(buffer, 0, 2);
                    table[row][column] = (short)(buffer[0] << 8 & '\uff00' | buffer[1] & 255);
                }
            }
        } catch (Exception error) {    
        }

        return table;
    }

    short[][][] readShortCube() {
        if (guardKey4 != GuardTable.keys[4]) {
            return null;
        }
    
        short[][][] cube = null;
    
        try {
            byte[] buffer = new byte[2];
            this.resourceStream.read(buffer, 0, 2);
            int sizeA = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int sizeB = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            this.resourceStream.read(buffer, 0, 2);
            int sizeC = buffer[0] << 8 & '\uff00' | buffer[1] & 255;
            cube = new short[sizeA][sizeB][sizeC];

            for (int first = 0; first < sizeA; ++first) {
                for (int second = 0; second < sizeB; ++second) {
                    for (int third = 0; third < sizeC; ++third) {
                        this.resourceStream.read(buffer, 0, 2);
                        cube[first][second][third] = (short)(buffer[0] << 8 & '\uff00' | buffer[1] & 255);
                    }
                }
            }
        } catch (Exception error) {
        }
    
        return cube;
    }

   protected void startApp() {
      // The first start launches GuardTable and bumps startCount; every later start, such as a
      // resume after pause, shows the start screen instead.
      if (startCount == 0) {
         (new GuardTable(this)).start();
         ++startCount;
      } else {
         this.showStartScreen();
      }
   }

    protected void pauseApp() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
    
        // Resources are kept only on screen 27 while the game is in state 145; everywhere else
        // pausing releases them and marks the app paused.
        if (this.screenId != 27 || this.game.state != 145) {
            releaseAll();
            this.paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
    
        // The display is cleared and resources released before notifyDestroyed, which must come
        // last.
        releaseAll();
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }

    public void switchScreen(int screen) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
    
        // The current screen is saved before any change so leaveScreen and the loader can see
        // where the move came from.
        this.fromScreen = this.screenId;
        this.nextScreen = screen;
        this.leavingScreen = this.screenId;
        this.pendingKey = 0;
        this.titleScrollOffset = 0;
        this.titleScrollPause = 15;
        this.itemScrollOffset = 0;
        this.itemScrollPause = 15;
        
        boolean found = false;
        // The byte counter limits loaderScreens to 127 entries; a longer array wraps negative and no
        // screen is ever found.
        byte index = (byte)this.loaderScreens.length;

        while(true) {
            --index;
            if (index <= -1) {
                break;
            }

            if (this.loaderScreens[index] == screen) {
                found = true;
                break;
            }
        }

        // Listed screens load on a separate thread with screenId 0 in the meantime; other screens
        // switch at once on this thread.
        if (found) {
            this.loaderThread = new LevelLoader(this);
            this.screenId = 0;
            this.loaderThread.start();
        } else {
            leaveScreen(this.leavingScreen);
            enterScreen(this.nextScreen);
            this.pendingKey = 0;
            // -1 in restoredFocus or restoredScroll means nothing to restore; a set value is applied once
            // and then cleared.
            if (this.restoredFocus != -1) {
                this.focusIndex = this.restoredFocus;
                this.restoredFocus = -1;
            }

            if (this.restoredScroll != -1) {
                this.scrollOffset = this.restoredScroll;
                this.restoredScroll = -1;
            }

            this.screenId = this.nextScreen;
        }
    }

    public void handleMenuInput() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
    
      // The action is taken and reset before dispatch, so handleAction can queue a new one without
      // it being lost.
      int key = this.pendingKey;
      this.pendingKey = 0;
      int screen;
      switch (key) {
         case -7:
            screen = this.screenId;
            if (screen != 0) {
               // Each screen row is a run of 4-short records: index 0 a string, 1 a target, 2 a
               // record type.
               int count = this.screenTable[screen].length / 4;

               for(int index = 0; index < count; ++index) {
                  // Type 6 records react to this key; a -1 target skips the first call but the
                  // second still runs.
                  switch (this.screenTable[screen][index * 4 + 2]) {
                     case 6:
                        if (this.screenTable[screen][index * 4 + 1] != -1) {
                           this.handleAction(-1, this.screenTable[screen][index * 4 + 1], false);
                        }
                     
                        this.handleAction(-1, -1, true);
                  }
               }
            }
            break;
         case -6:
         case -5:
         case 53:
            screen = this.screenId;
            // On screens whose word 1 is 1, keys 53 and -5 do nothing while -6 still acts.
            if (screen == 0 || this.screenTable[screen][1] == 1 && (key == 53 || key == -5)) {
               break;
            }
         
            int count = this.screenTable[screen].length / 4;
         
            for(int index = 0; index < count; ++index) {
               switch (this.screenTable[screen][index * 4 + 2]) {
                  case 5:
                     // Target 500 acts on the focused item, dispatched on its type; any other
                     // target is passed straight on.
                     if (this.screenTable[screen][index * 4 + 1] == 500) {
                        int type = this.getSelectedType(screen);
                        int selected = this.findSelectedIndex(screen);
                        switch (type) {
                           case 1:
                              this.handleAction(this.screenTable[screen][selected * 4 + 1], -1, false);
                              break;
                           case 2:
                              this.handleAction(-1, this.screenTable[screen][selected * 4 + 1], false);
                              break;
                           case 3:
                              // For type 3, -6 and -5 use the item's own target, while 53 sends
                              // target 26 and then the final call.
                              if (key != -6 && key != -5) {
                                 this.handleAction(-1, 26, false);
                                 this.handleAction(-1, -1, true);
                              } else {
                                 this.handleAction(-1, this.screenTable[screen][selected * 4 + 1], false);
                              }
                        }
                     
                        // Screens 19 and 16 also store the focus position as the currentLevel before
                        // moving on.
                        if (screen == 19) {
                           this.currentLevel = (byte)this.focusIndex;
                           this.handleAction(-1, 7, false);
                        } else if (screen == 16) {
                           this.currentLevel = (byte)this.focusIndex;
                           this.handleAction(-1, 29, false);
                        }
                     } else {
                        this.handleAction(-1, this.screenTable[screen][index * 4 + 1], false);
                     }
                  default:
               }
            }
         
            break;
         case -2:
         // 56 and 50 are the Canvas codes for number keys 8 and 2.
         case 56:
            // Word 1 of the row picks the behaviour: 0 moves the focus, 1 scrolls the wrapped
            // labels.
            switch (this.screenTable[this.screenId][1]) {
               case 0:
                  this.itemScrollOffset = 0;
                  this.itemScrollPause = 15;
                  ++this.focusIndex;
                  if (this.focusIndex > this.countItems(this.screenId) - 1) {
                     this.focusIndex = this.countItems(this.screenId) - 1;
                  }
               
                  if (this.screenTable[this.screenId][0] > -1) {
                     // Visible rows are derived from viewHeight; with viewHeight 320 and no title, (320
                     // - 57 - 16) / 19 = 13, so scrolling starts once focus passes scrollOffset +
                     // 12.
                     if (this.scrollOffset + (this.viewHeight - 57 - font.getHeight() - (font.getHeight() - font.getBaselinePosition()) / 2 - 16) / 19 - 1 < this.focusIndex) {
                        ++this.scrollOffset;
                     }
                  } else if (this.scrollOffset + (this.viewHeight - 57 - 16) / 19 - 1 < this.focusIndex) {
                     ++this.scrollOffset;
                  }
                  break;
               case 1:
                  // With viewHeight 320 and font height 16, (320 - 57 - 16 - 16 - 5) / 18 = 12 lines
                  // fit; 20 labels cap labelScroll at 8.
                  if (this.labels.length > (this.viewHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2)) {
                     ++this.labelScroll;
                     if (this.labelScroll > this.labels.length - (this.viewHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2)) {
                        this.labelScroll = this.labels.length - (this.viewHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2);
                     }
                  }
                  break;
               default:
                  break;
            }
         
            break;
         case -1:
         case 50:
            switch (this.screenTable[this.screenId][1]) {
               case 0:
                  this.itemScrollOffset = 0;
                  this.itemScrollPause = 15;
                  --this.focusIndex;
                  // Focus and labelScroll are clamped at 0, and scrollOffset never stays below the
                  // focus.
                  if (this.focusIndex < 0) {
                     this.focusIndex = 0;
                  }
               
                  if (this.scrollOffset > this.focusIndex) {
                     this.scrollOffset = this.focusIndex;
                  }
                  break;
               case 1:
                  --this.labelScroll;
                  if (this.labelScroll < 0) {
                     this.labelScroll = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   public int getFlag(int index) {
      if (guardKey1 != GuardTable.keys[1]) {
         return 0;
      }
    
      // No range check is made, so the index must lie within settings.
      return settings[index];
   }

   public int countItems(int screen) {
      if (guardKey4 != GuardTable.keys[4]) {
         return 0;
      }
    
      int items = 0;
      int count = this.screenTable[screen].length / 4;

      for(int index = 0; index < count; ++index) {
         switch (this.screenTable[screen][index * 4 + 2]) {
            case 1:
            case 2:
            case 3:
               ++items;
         }
      }

      // Screens 19 and 16 list extra entries beyond their records, so the count can exceed what
      // findSelectedIndex can locate.
      if (screen == 19) {
         items += this.unlockData[1];
      } else if (screen == 16) {
         items += 5;
      }

      return items;
   }

   /**
    * Returns the record position of the focused item, counting only types 1-3, or -1 when focus
    * lies past them.
    */
   public int findSelectedIndex(int screen) {
      if (guardKey7 != GuardTable.keys[7]) {
         return 0;
      }
    
      int items = 0;
      int count = this.screenTable[screen].length / 4;

      for(int index = 0; index < count; ++index) {
         switch (this.screenTable[screen][index * 4 + 2]) {
            case 1:
            case 2:
            case 3:
               if (items == this.focusIndex) {
                  return index;
               }
            
               ++items;
         }
      }

      return -1;
   }

    public int getSelectedType(int screen) {
        if (guardKey0 != GuardTable.keys[0]) {
            return 0;
        }
    
        int items = 0;
        int count = this.screenTable[screen].length / 4;

        for(int index = 0; index < count; ++index) {
            int type;
            switch (this.screenTable[screen][index * 4 + 2]) {
                case 1:
                case 2:
                case 3:
                    if (items == this.focusIndex) {
                        type = this.screenTable[screen][index * 4 + 2];
                        return type;
                    }

                    ++items;
            }
        }

        return -1;
    }

    public String getDescription(int screen) {
        if (guardKey7 != GuardTable.keys[7]) {
            return null;
        }
    
        String description = "";
        int count = this.screenTable[screen].length / 4;

        for(int index = 0; index < count; ++index) {
            switch (this.screenTable[screen][index * 4 + 2]) {
                case 4:
                    // Only type 4 records with a non-negative string index are used; parts are
                    // joined by a blank line and the result trimmed.
                    if (this.screenTable[screen][index * 4 + 0] > -1) {
                        if (!description.equals("")) {
                            description = description + "\n\n";
                        }

                        description = description + getString(this.screenTable[screen][index * 4 + 0]);
                    }
            }
        }

        return description.trim();
    }

    public void wrapLabels(String text) {
        if (guardKey3 != GuardTable.keys[3]) {
            return;
        }
    
        // Wrap width is viewWidth less 55 less 2 pixels.
        this.labels = wrapText(text, font, this.viewWidth - this.toScreenX(55) - 2, 0);
    }

    public void loadFont() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
    
        InputStream stream = null;
    
        try {
            // "/f" holds face, style and size; 255 for all three selects the default font.
            stream = openResource(this.getClass(), "/f");
            int face = (stream.read() + 256) % 256;
            int style = (stream.read() + 256) % 256;
            int size = (stream.read() + 256) % 256;
            if (face == 255 && style == 255 && size == 255) {
                font = Font.getDefaultFont();
            } else {
                font = Font.getFont(face, style, size);
            }
        } catch (Exception error) {
            font = Font.getDefaultFont();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeError) {
                    ;
                }
            }
        }
    }

    public int toScreenX(int value) {
        if (guardKey2 != GuardTable.keys[2]) {
            return 0;
        }
        
        // The value is returned unchanged; only a failed key check gives 0.
        return value + 0;
    }

    public int toScreenY(int value) {
        if (guardKey2 != GuardTable.keys[2]) {
            return 0;
        }
    
        return value + 0;
    }

    public void drawTextAligned(Graphics graphics, String text, int x, int y, int color, int topColor, int bottomColor, int outlineColor, int anchor) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
    
        // A single colour skips the band passes and draws outlined text only.
        if (color == topColor && color == bottomColor) {
            this.drawOutlinedText(graphics, text, x, y, color, outlineColor, anchor);
        } else {
            this.drawClippedText(graphics, text, x, y, color, topColor, bottomColor, outlineColor, anchor);
        }

    }

    /**
     * Draws outlined text, then repaints its top third in topColor and the third starting two
     * thirds down in bottomColor; the middle keeps color.
     */
    public void drawClippedText(Graphics graphics, String text, int x, int y, int color, int topColor, int bottomColor, int outlineColor, int anchor) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
    
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int maxWidth = graphics.getClipWidth() - 1;
        int clipHeight = graphics.getClipHeight() - 0;
        // Bands are placed from y downward, so they line up with the glyphs only when the anchor
        // puts y at the text top.
        int bandX = x;
        int bandY = y;
        int bandWidth = font.stringWidth(text) > maxWidth ? maxWidth : font.stringWidth(text);
        // With font height 18 each band is 6 rows: y to y+6 for the top (the +1 on setClip adds a
        // row) and y+12 to y+18 for the bottom.
        int bandHeight = font.getHeight() / 3;
        // Bands are kept inside the current clip so drawing never spills past it.
        if (bandX < clipX) {
            bandX = clipX;
            bandWidth = maxWidth;
        } else if (bandX > clipX + maxWidth) {
            bandX = clipX + maxWidth;
            bandWidth = maxWidth - (bandX - clipX);
        }

        if (bandY < clipY) {
            bandHeight -= clipY - bandY;
            bandY = clipY;
        } else if (bandY >= clipY + clipHeight - bandHeight && bandY <= clipY + clipHeight) {
            bandHeight = clipY + clipHeight - bandY - 1;
        } else if (bandY > clipY + clipHeight) {
            bandY = clipY + clipHeight;
            bandHeight = 0;
        }

        this.drawOutlinedText(graphics, text, x, y, color, outlineColor, anchor);
        graphics.setColor(topColor);
        graphics.setClip(bandX, bandY, bandWidth, bandHeight + 1);
        graphics.drawString(text, x, y, anchor);
        bandHeight = font.getHeight() / 3;
        bandY = y + bandHeight * 2;
        if (bandY < clipY) {
            bandHeight -= clipY - bandY;
            bandY = clipY;
        } else if (bandY >= clipY + clipHeight - bandHeight && bandY <= clipY + clipHeight) {
            bandHeight = clipY + clipHeight - bandY;
        } else if (bandY > clipY + clipHeight) {
            bandY = clipY + clipHeight;
            bandHeight = 0;
        }

        graphics.setColor(bottomColor);
        graphics.setClip(bandX, bandY, bandWidth, bandHeight);
        graphics.drawString(text, x, y, anchor);
        // The clip is restored to its size on entry; maxWidth was one less than the original
        // width.
        graphics.setClip(clipX, clipY, maxWidth + 1, clipHeight);
    }

    public void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
    
      // The text is stamped at all eight one-pixel offsets in the outline colour, then once on top
      // in the main colour.
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }


    public void paintMenuScreen(Graphics g) {
        if (guardKey4 != GuardTable.keys[4]) return;
        g.setColor(7977208);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        g.setColor(11458559);
        g.fillRect(50, 0, this.viewWidth - 50, this.viewHeight);
        // Sprite slots are set just before each drawSprite call. Slot 42 is reused for checkboxes,
        // icons and arrows.
        this.drawFrame[40] = 0;
        this.spriteX[40] = 0;
        this.spriteY[40] = (short) (screenHeight - 204);
        this.drawSprite(g, 40);
        // A ticker entry of -1 means no sprite on that frame. Both frame counters wrap with the
        // ticker length.
        if (this.topTicker[this.topTickerFrame] != -1) {
            this.drawFrame[39] = this.topTicker[this.topTickerFrame];
            this.spriteX[39] = 0;
            this.spriteY[39] = (short) (screenHeight - 204);
            this.drawSprite(g, 39);
        }
        this.topTickerFrame++;
        this.topTickerFrame = (byte) (this.topTickerFrame % this.topTicker.length);
        if (this.bottomTicker[this.bottomTickerFrame] != -1) {
            this.drawFrame[43] = this.bottomTicker[this.bottomTickerFrame];
            this.spriteX[43] = 0;
            this.spriteY[43] = (short) (screenHeight - 204);
            this.drawSprite(g, 43);
        }
        this.bottomTickerFrame++;
        this.bottomTickerFrame = (byte) (this.bottomTickerFrame % this.bottomTicker.length);
        this.drawFrame[41] = 0;
        this.spriteX[41] = 50;
        this.spriteY[41] = (short) (screenHeight - 54);
        this.drawSprite(g, 41);
        this.drawFrame[38] = 0;
        // Example: screenWidth 240 gives 240 - 49 = 191.
        this.spriteX[38] = (short) (screenWidth - (screenWidth - 142) / 2);
        this.spriteY[38] = 0;
        this.drawSprite(g, 38);

        this.paintMenuContent(g, this.screenId);
    }

    public void paintMenuContent(Graphics g, int screen) {
        if (guardKey6 != GuardTable.keys[6]) return;
        // Each screen's screenTable row is read as groups of 4 shorts. Offset 0 holds a string id, offset
        // 2 a type code and offset 3 a sprite frame. Group 0 also holds the title id at [0] and
        // the list/text mode at [1].
        final int count = this.screenTable[screen].length / 4;
        // itemIndex counts list items from zero on every paint. paintListItem advances it even for
        // rows it skips, so it lines up with focusIndex.
        this.itemIndex = 0;
        boolean menuDrawn = false;
        for (int i = 0; i < count; ++i) {
            // Type 0 is the title, 1 to 3 are list items, 4 is the scrolling menu text (drawn once
            // per paint), and 5 and 6 are corner icons.
            switch (this.screenTable[screen][i * 4 + 2]) {
                case 0:
                    this.paintMenuTitle(g, screen);
                    continue;
                case 1:
                case 2:
                case 3:
                    this.paintListItem(g, screen, i, 1);
                    // Screens 19 and 16 repeat one list entry: 19 draws it unlockData[1] more times,
                    // 16 five more times. Each copy is numbered by paintListItem.
                    if (screen == 19) {
                        for (int j = 1; j < this.unlockData[1] + 1; ++j) {
                            this.paintListItem(g, screen, i, j + 1);
                        }
                        continue;
                    }
                    if (screen == 16) {
                        for (int k = 1; k < 6; ++k) {
                            this.paintListItem(g, screen, i, k + 1);
                        }
                        continue;
                    }
                    continue;
                case 4:
                    if (!menuDrawn) {
                        this.paintMenuText(g);
                        menuDrawn = true;
                        continue;
                    }
                    continue;
                case 5:
                case 6:
                    this.paintIcon(g, screen, i);
                    continue;
                default:
                    continue;
            }
        }
        this.paintArrows(g, screen);
    }

    public void paintMenuTitle(Graphics graphics, int screen) {
        if (guardKey4 != GuardTable.keys[4]) return;
        if (this.screenTable[screen][0] > -1) {
            int y = this.toScreenY(57) + (font.getHeight() - font.getBaselinePosition()) / 2;
            String s = this.getString(this.screenTable[screen][0]);
            // Centres the title in the area right of the 50-pixel strip. For viewWidth 240 the
            // centre is 95 + 50 = 145.
            int titleX = this.toScreenX((this.viewWidth - 50) / 2 + 50 - textWidth(s, font) / 2);
            graphics.setClip(this.toScreenX(0) - 1, y - 1, this.viewWidth + 2, font.getHeight() + 2);
            // Titles wider than the clip scroll back and forth, pausing at each end
            if (textWidth(s, font) + 2 > graphics.getClipWidth()) {
                titleX = graphics.getClipX() + 1;
                if (this.titleScrollPause > 0) {
                    this.titleScrollPause--;
                    this.titleScrollStep = 0;
                } else if (titleX + this.titleScrollOffset <= titleX - (textWidth(s, font) + 2 - graphics.getClipWidth())) {
                    if (this.titleScrollStep < 0) {
                        this.titleScrollPause = 15;
                        this.titleScrollStep = 0;
                    } else {
                        this.titleScrollStep = 1;
                    }
                } else if (titleX + this.titleScrollOffset >= titleX) {
                    if (this.titleScrollStep > 0) {
                        this.titleScrollPause = 15;
                        this.titleScrollStep = 0;
                    } else {
                        this.titleScrollStep = -1;
                    }
                }
                this.titleScrollOffset += this.titleScrollStep;
            }
            this.drawTextAligned(graphics, s, titleX + this.titleScrollOffset, y, 20639, 20639, 20639, 16777215, 20);
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        }
    }

    public void paintListItem(Graphics graphics, int screen, int index, int number) {
        if (guardKey5 != GuardTable.keys[5]) return;
        // Rows are 19 pixels apart, and rows before scrollOffset land above the list top. A title,
        // when present, pushes the list down one font height.
        int y = this.toScreenY(57) + 19 * (this.itemIndex - this.scrollOffset) + font.getHeight() / 2 + (font.getHeight() - font.getBaselinePosition()) / 2;
        if (this.screenTable[screen][0] > -1) {
            y += font.getHeight() + 0;
        }
        String s = this.getString(this.screenTable[screen][index * 4 + 0]);
        if (screen == 19) {
            s = this.getString(123) + " " + number;
        } else if (screen == 16) {
            s = this.getString(252) + " " + number;
        }
        int x = this.toScreenX(55);
        // A row is drawn only when its bottom stays above the 16-pixel bottom band and it is not
        // scrolled off the top.
        if (y + 19 <= this.toScreenY(this.viewHeight - 16) && this.itemIndex >= this.scrollOffset) {
            if (this.screenTable[screen][index * 4 + 2] == 3) {
                // The flag index is the row index minus one. A set flag shows frame 0 and any
                // other value frame 1.
                final int checkboxFrame = (this.getFlag(index - 1) == 1) ? 0 : 1;
                x = this.toScreenX(55);
                this.drawFrame[42] = (byte) checkboxFrame;
                this.spriteX[42] = (short) x;
                this.spriteY[42] = (short) (y + (font.getHeight() + 0 - 14) / 2);
                this.drawSprite(graphics, 42);
                x += 19;
            }
            if (this.screenTable[screen][index * 4 + 2] == 3) {
                graphics.setClip(x - 1, y - 1, this.viewWidth - 1 - 19 - this.toScreenX(55), font.getHeight() + 2);
            } else {
                graphics.setClip(this.toScreenX(0) - 1, y - 1, this.viewWidth + 2, font.getHeight() + 2);
            }
            if (textWidth(s, font) + 2 > graphics.getClipWidth()) {
                x = graphics.getClipX() + 1;
            }
            // The focused row scrolls like the title but keeps its own state in itemScrollOffset, itemScrollStep and
            // itemScrollPause.
            if (this.focusIndex == this.itemIndex) {
                if (textWidth(s, font) + 2 > graphics.getClipWidth()) {
                    if (this.itemScrollPause > 0) {
                        --this.itemScrollPause;
                        this.itemScrollStep = 0;
                    } else if (x + this.itemScrollOffset <= x - (textWidth(s, font) + 2 - graphics.getClipWidth())) {
                        if (this.itemScrollStep < 0) {
                            this.itemScrollPause = 15;
                            this.itemScrollStep = 0;
                        } else {
                            this.itemScrollStep = 1;
                        }
                    } else if (x + this.itemScrollOffset >= x) {
                        if (this.itemScrollStep > 0) {
                            this.itemScrollPause = 15;
                            this.itemScrollStep = 0;
                        } else {
                            this.itemScrollStep = -1;
                        }
                    }
                    this.itemScrollOffset += this.itemScrollStep;
                }
                this.drawTextAligned(graphics, s, x + this.itemScrollOffset, y, 16711680, 16711680, 16711680, 16771584, 20);
            } else {
                this.drawTextAligned(graphics, s, x, y, 16777215, 16777215, 16777215, 20639, 20);
            }
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        }
        ++this.itemIndex;
    }

    public void paintMenuText(final Graphics graphics) {
        if (guardKey3 != GuardTable.keys[3]) return;
        // The visible line count is (viewHeight - 57 - fontHeight - 16 - 5) / (fontHeight + 2).
        // Example: height 320 with 16-pixel font gives 226 / 18 = 12 lines. paintArrows repeats
        // this formula, so both must change together.
        this.paintLines(graphics, this.labels, (this.viewHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2), this.toScreenX(this.toScreenX(55)), this.toScreenY(57) + font.getHeight() + 5, font.getHeight() + 2, 16777215, 16777215, 16777215, 20639, 20);
    }

    public void paintLines(final Graphics graphics, final String[] lines, final int lineLimit, final int x, final int y, final int lineSpacing, final int color, final int topColor, final int bottomColor, final int outlineColor, final int anchor) {
        if (guardKey4 != GuardTable.keys[4]) return;
        // Lines are read from labelScroll onward. labelScroll plus the drawn count must not exceed
        // the length of lines, or indexing throws.
        for (int count = Math.min(lines.length, lineLimit), i = 0; i < count; ++i) {
            this.drawTextAligned(graphics, lines[i + this.labelScroll], x, y + lineSpacing * i, color, topColor, bottomColor, outlineColor, anchor);
        }
    }

    public void paintIcon(Graphics surface, int screen, int index) {

        if (guardKey0 != GuardTable.keys[0]) return;
        int x = 0;
        switch (this.screenTable[screen][index * 4 + 2]) {
            case 5:
                x = this.toScreenX(1);
                break;
            case 6:
                x = this.toScreenX(this.viewWidth) - 14 - 1;
                break;
        }
        this.drawFrame[42] = (byte) this.screenTable[screen][index * 4 + 3];
        this.spriteX[42] = (short) x;
        this.spriteY[42] = (short) (this.toScreenY(this.viewHeight) - 14 - 1);
        this.drawSprite(surface, 42);
    }

    public void paintArrows(Graphics graphics, int screen) {
        if (guardKey1 != GuardTable.keys[1]) return;
        final int y = this.toScreenY(this.viewHeight) - 14 - 1;
        // In list mode ([1] == 0) the up arrow shows unless the first item is focused. In text
        // mode ([1] == 1) it shows unless the text is at its first line.
        if ((this.focusIndex != 0 && this.countItems(screen) > 0 && this.screenTable[screen][1] == 0) || (this.labelScroll != 0 && this.screenTable[screen][1] == 1)) {
            this.drawFrame[42] = 4;
            this.spriteX[42] = (short) (this.toScreenX(this.viewWidth / 2) - 14);
            this.spriteY[42] = (short) y;
            this.drawSprite(graphics, 42);
        }
        // The down arrow shows unless the last item is focused, or in text mode while lines remain
        // below the visible window.
        if ((this.focusIndex != this.countItems(screen) - 1 && this.countItems(screen) > 0 && this.screenTable[screen][1] == 0) || (this.labelScroll != this.labels.length - (this.viewHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2) && this.labels.length > (this.viewHeight - 57 - font.getHeight() - 16 - 5) / (font.getHeight() + 2) && this.screenTable[screen][1] == 1)) {
            this.drawFrame[42] = 3;
            this.spriteX[42] = (short) this.toScreenX(this.viewWidth / 2);
            this.spriteY[42] = (short) y;
            this.drawSprite(graphics, 42);
        }
    }

    /**
     * Opening with create set to false throws when the store is absent. Any open that succeeds
     * counts as existing, even if closing it fails.
     */
    public boolean recordStoreExists(final int slot) {
        if (guardKey4 != GuardTable.keys[4]) return false;
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + slot, false);
        } catch (Exception ex) {
            return false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
        return true;
    }

    /**
     * Record 1 is removed only when it is the store's single record, then the whole store is
     * deleted. Every failure is ignored.
     */
    private void deleteStorage(final int slot) {
        if (guardKey7 != GuardTable.keys[7]) return;
        if (!this.recordStoreExists(slot)) {
            return;
        }
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + slot, false);
            if (recordStore.getNumRecords() == 1) {
                recordStore.deleteRecord(1);
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + slot);
        } catch (Exception ex) {
        }
    }

    private byte[] loadStorage(final int slot) {
        if (guardKey3 != GuardTable.keys[3]) return null;
        return readStorage(slot, false);
    }

    /**
     * Any failure to open or read gives back a single zero byte. A missing store therefore reads
     * the same as a stored one-byte zero record.
     */
    private byte[] readStorage(int slot, final boolean b) {
        if (guardKey4 != GuardTable.keys[4]) return null;
        RecordStore recordStore = null;
        byte[] record;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + slot, false);
            record = recordStore.getRecord(1);
        } catch (Exception ex) {
            record = new byte[1];
            record[0] = 0;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
        return record;
    }

    private int writeStorage(final byte[] data, final int slot) {
        if (guardKey3 != GuardTable.keys[3]) return 0;
        return this.writeRecordStore(data, slot, -1, false);
    }

    /**
     * Returns 0 when the data was stored, 2 when free space is under twice the data size or the
     * exception message matches the not-found text, and 1 for any other exception. Only record 1
     * is ever written.
     */
    private int writeRecordStore(final byte[] data, int slot, final int n, final boolean b) {
        if (guardKey4 != GuardTable.keys[4]) return 0;
        int resultCode = 0;
        RecordStore recordStore = null;
        boolean mustCleanup = false;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + slot, true);
            // A new store has no record 1 yet, so a one-byte placeholder is added first. This lets
            // setRecord(1, ...) replace it.
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
                mustCleanup = true;
            }
            if (recordStore.getSizeAvailable() < data.length * 2) {
                resultCode = 2;
            } else {
                recordStore.setRecord(1, data, 0, data.length);
                mustCleanup = false;
            }
        } catch (Exception ex) {
            if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(ex.getMessage())) {
                resultCode = 2;
            } else {
                resultCode = 1;
            }
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                // a freshly created store that could not take the data is removed again
                if (mustCleanup) {
                    this.deleteStorage(slot);
                }
            } catch (Exception closeError) {
            }
        }
        return resultCode;
    }

    public void pushScreen(final int screen) {
        if (guardKey5 != GuardTable.keys[5]) return;
        this.screenStack.addElement(new Integer(screen));
        // focus in the low 4 bits, scroll position in the next 4
        final int cursorWord = this.focusIndex | this.scrollOffset << 4;
        this.cursorStack.addElement(new Integer(cursorWord));
    }

    /**
     * Screen ids and cursor words are pushed in pairs, so both stacks are popped together. With
     * nothing pushed, lastElement throws NoSuchElementException.
     */
    private int popScreen() {
        if (guardKey4 != GuardTable.keys[4]) return 0;
        final int screen = (Integer) this.screenStack.lastElement();
        this.screenStack.removeElementAt(this.screenStack.size() - 1);
        this.restoredFocus = ((Integer) this.cursorStack.lastElement()).intValue() & 0xF;
        this.restoredScroll = (((Integer) this.cursorStack.lastElement()).intValue() >> 4 & 0xF);
        this.cursorStack.removeElementAt(this.cursorStack.size() - 1);
        return screen;
    }

    public void resetView() {
        if (guardKey1 != GuardTable.keys[1]) return;
    }

    public int loadSettings() {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        settings = this.readRecord(1);
        return this.recordStatus;
    }

    public int saveSettings() {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        this.writeRecord(1, settings);
        return this.recordStatus;
    }

    private void layoutText(final String s, final int margin) {
        if (guardKey6 != GuardTable.keys[6]) return;
        int inset;
        if (this.boxRect[5] > 1) {
            // Boxes with more than one line lose 2 * margin pixels of wrap width, for example 10 when margin
            // is 5.
            inset = margin * 2;
        } else {
            inset = 0;
        }
        this.textLines = this.wrapLines(s, largeFont, this.boxRect[4] - inset);
        this.textLines = this.trimLines(this.textLines);
    }

    public String resolveText(final short textId) {
        if (guardKey2 != GuardTable.keys[2]) return null;
        String currentText;
        // -1 and -2 both reuse currentText. Only -1 also moves the cursor to messageCell's
        // position.
        if (textId == -1) {
            currentText = this.currentText;
            if (this.messageCell != null) {
                this.setCursor(this.messageCell.col, this.messageCell.row);
            }
        } else if (textId == -2) {
            currentText = this.currentText;
        } else {
            currentText = this.getString(textId);
        }
        return currentText;
    }

    /**
     * Codes 0, 1 and 2 map to 31, 36 and 37, and any other code to -1. animFrame is reset either
     * way.
     */
    public short mapIcon(final short code) {
        if (guardKey4 != GuardTable.keys[4]) return 0;
        this.animFrame = 0;
        if (code == 0) {
            return 31;
        }
        if (code == 1) {
            return 36;
        }
        if (code == 2) {
            return 37;
        }
        return -1;
    }

    private void setTextIconY(final int y) {
        if (guardKey2 != GuardTable.keys[2]) return;
        // Example: screenHeight 320 gives 137, which is kept as is. Other values move 45 up, or
        // 46 down while that stays clear of the bottom, else fall back to 7.
        if (y == (screenHeight - 45) / 2) {
            this.textIconY = (screenHeight - 45) / 2;
            return;
        }
        if (y - 45 > 0) {
            this.textIconY = y - 45;
        } else if (y + 46 + 45 < screenHeight) {
            this.textIconY = y + 46;
        } else {
            this.textIconY = 7;
        }
    }

    private boolean initText(final short[] event) {
        if (guardKey0 != GuardTable.keys[0]) return false;
        this.introFrames = 0;
        this.boxDirty = true;
        if (event == null) {
            return false;
        }
        final String text = this.resolveText(event[2]);
        if (text == null || text.length() == 0) {
            return false;
        }
        this.textIcon = this.mapIcon(event[1]);
        this.setTextIconY((screenHeight - 45) / 2);
        this.textOffsetY = 0;
        this.layoutBox(text, largeFont, this.textIcon);
        this.layoutText(text, 5);
        this.lineHeight = Townsmen4.largeFont.getHeight() + 1;
        // grow the box upwards when the text needs more lines than it has
        if (this.boxRect[5] < this.textLines.length && this.boxRect[5] < this.maxLines) {
            final short growth = (short) ((Math.min(this.textLines.length, this.maxLines) - this.boxRect[5]) * this.lineHeight);
            this.boxRect[3] += growth;
            this.boxRect[5] = (short) Math.min(this.textLines.length, this.maxLines);
            this.boxRect[1] -= growth;
            if (this.boxRect[1] < 0) {
                this.boxRect[1] -= this.boxRect[1];
            }
        }
        this.boxRows = this.boxRect[5];
        this.revealedLines = new String[this.textLines.length];
        this.revealedLines[0] = new String();
        // Starts at the last visible line index.
        this.cursor = this.boxRows - 1;
        this.textRevealed = true;
        this.revealedLines = this.textLines;
        this.textX = this.boxRect[0] + 3 + 0;
        this.charIndex = 0;
        this.boxDirty = true;
        // This is the y of the last visible line, 3 pixels of padding plus 2 below the top.
        this.textY = this.boxRect[1] + 3 + (this.boxRect[5] - 1) * this.lineHeight + 2;
        return true;
    }

    private String[] clearLines(String[] lines) {
        if (guardKey1 != GuardTable.keys[1]) return null;
        if (lines != null) {
            for (int i = 0; i < lines.length; ++i) {
                lines[i] = null;
            }
        }
        // Always returns null, after nulling every entry.
        return null;
    }

    private void closeTextBox() {
        if (guardKey2 != GuardTable.keys[2]) return;
        this.revealedLines = this.clearLines(this.revealedLines);
        this.textLines = this.clearLines(this.textLines);
        this.textRevealed = true;
    }

    /**
     * Returns the widest run ending at a space, counting that space. Example: "ab cde" gives the
     * larger of width("ab ") and width("cde").
     */
    public short widestWordWidth(final String s, final Font font) {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        short runWidth = 0;
        short maxWidth = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) != ' ') {
                runWidth += (short) font.charWidth(s.charAt(i));
            } else {
                runWidth = (short) (runWidth + font.charWidth(s.charAt(i)));
                if (maxWidth < runWidth) {
                    maxWidth = runWidth;
                }
                runWidth = 0;
            }
        }
        if (maxWidth < runWidth) {
            maxWidth = runWidth;
        }
        return maxWidth;
    }

    public int countWords(final String s) {
        if (guardKey6 != GuardTable.keys[6]) return 0;
        int count = 0;
        for (int i = 0; i < s.length(); ++i) {
            // Counts spaces plus one for the last character, which is counted once even when it is
            // a space. "a b" gives 2 and "" gives 0.
            if (s.charAt(i) == ' ' || i == s.length() - 1) {
                ++count;
            }
        }
        return count;
    }

    public String[] trimLines(final String[] lines) {
        if (guardKey2 != GuardTable.keys[2]) return null;
        final String[] trimmed = new String[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            final StringBuffer sb = new StringBuffer();
            sb.append(lines[i]);
            // Removes at most one trailing space per line.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
                sb.deleteCharAt(sb.length() - 1);
            }
            trimmed[i] = sb.toString();
        }
        return trimmed;
    }

    // Splits s into lines no wider than maxWidth, preferring breaks after spaces and punctuation
    public String[] wrapLines(final String s, final Font font, final int maxWidth) {
        if (guardKey7 != GuardTable.keys[7]) return null;
        final int textWidth = textWidth(s, font);
        // Returns a single " " when there is nothing to measure or maxWidth is narrower than the widest
        // character.
        if (maxWidth < this.maxCharWidth(s, font) || textWidth == 0) {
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
            if (ch == '\n' && i != s.length() - 1 && lineWidth <= maxWidth) {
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
                if (lineWidth <= maxWidth && overflowPos == -1) {
                    lastFit = i;
                }
            } else {
                lineWidth += font.charWidth(ch);
                if (overflowPos == -1) {
                    wordWidth += font.charWidth(ch);
                }
                if (lineWidth <= maxWidth && overflowPos == -1) {
                    lastFit = i;
                }
                if (lineWidth > maxWidth && i == s.length() - 1) {
                    overflowPos = i;
                }
                // A line is forced out when it exceeds twice maxWidth, exceeds maxWidth with no break point
                // seen, or the final character overflows.
                if (lineWidth > maxWidth * 2 || (lineWidth > maxWidth && breakPos == -1) || overflowPos != -1) {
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
                            if (overflowPos != -1 && s.charAt(overflowPos) == ' ' && wordWidth - font.charWidth(' ') <= maxWidth) {
                                wordWidth -= font.charWidth(' ');
                            }
                            // If the pending word fits, the line ends just after the break
                            // character, so punctuation stays on the upper line. Otherwise the cut
                            // falls after the last character that fit.
                            if (wordWidth <= maxWidth) {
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
                    if (lineWidth <= maxWidth && overflowPos == -1) {
                        lastFit = i;
                    }
                    result = new StringBuffer().append(line).append("\n").toString();
                    ++lineTotal;
                }
            }
            if (i != s.length() - 1) {
                for (int j = 0; j < breakChars.length; ++j) {
                    if (s.charAt(i) == breakChars[j]) {
                        if (lineWidth <= maxWidth) {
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


    public void paintTextBox(Graphics g) {
        if (guardKey2 != GuardTable.keys[2]) return;
        // The box is drawn before the text so the text lies on top.
        drawBox(g);

        drawLines(g, textLines);
    }
    
    public short[] layoutBox(String s, Font font, short icon)
    {

        if (guardKey0 != GuardTable.keys[0]) return null;


        int iconY = textIconY;


        int textwidth = textWidth(s, font);
        int textheight = font.getHeight();
        
        
        int widthFactor = 1;
        int padding = 8;
        int iconMargin = 45;
        // maxLines is how many text rows fit. In portrait it uses three quarters of the usable
        // width, otherwise the height less padding. For example, width 240, height 320 and font
        // height 15 give (240-45-1-8)/4*3 = 138, and 138/16 = 8 rows.
        maxLines = (short) ((screenWidth <= screenHeight ? (screenWidth - iconMargin - 1 - padding) / 4 * 3 : screenHeight - padding) / (textheight + 1));
        
        short boxWidth;
        if (textwidth > (screenWidth - iconMargin - 1 - padding) / 2 && (countWords(s) != 1 || textwidth > screenWidth - iconMargin - 1 - padding))
        {
            boxWidth = (short) (screenWidth - iconMargin - 1 - padding);
            // The factor 10 marks that the full-width box was chosen. A rowCount of 10 or more
            // sends the code to the last branch, which divides by 10 again.
            widthFactor = 10;
        }
        else
        {
            boxWidth = widestWordWidth(s, font);
        }
        

        // This is the row count rounded up, capped at maxLines. For example, textwidth 400 in a
        // box 186 wide gives 2 rows plus a remainder, so 3 rows, and rowCount becomes 30.
        short rows = (short)(textwidth / boxWidth); 
        
        if (textwidth % boxWidth > 0) rows++;
        if (rows > maxLines) rows = maxLines;
        short rowCount = (short) (rows * widthFactor);
        
        
        if (rowCount == 1)
        {
            boxRect[4] = (short) textwidth;
        }
        else if (rowCount < 10)
        {
            boxRect[4] = boxWidth;
        }
        else 
        {
            rowCount /= 10;
            boxRect[4] = (short) (screenWidth - iconMargin - 1 - padding);
        }

        // The width is rounded up to an even number, for example 185 becomes 186.
        boxRect[4] = (short) (boxRect[4] % 2 > 0 ? boxRect[4] + 1 : boxRect[4]);
        // boxRect[3] is the inner height between the 7-pixel top and bottom borders, hence the
        // minus 14. For example, 3 rows of height 15 give 3*16-1+8-14 = 41.
        boxRect[3] = (short) ((short) (rowCount * (textheight + 1) - 1 + padding) - 14);
        
        
        // The inner height never drops below 7. Half of the shortfall goes into textOffsetY, the vertical
        // text offset used by drawLines. Otherwise textOffsetY keeps its previous value.
        if (boxRect[3] < 7)
        {
            textOffsetY = (7 - boxRect[3]) / 2;
            boxRect[3] = 7;
        }
        
        short topOffset = (short) (boxRect[3] - 7);

        // boxRect[2] is the horizontal span between the two 7-pixel corners. It is clamped to 0
        // for very narrow text.
        boxRect[2] = (short) (boxRect[4] - 8);

        
        if (boxRect[2] < 0) boxRect[2] = 0;

        if (icon == -1)
        {
            boxRect[0] = (short) ((screenWidth - boxRect[4]) / 2 + 0);
            boxRect[1] = (short) ((screenHeight - boxRect[3] - 14) / 2);
        }
        else
        {
            boxRect[0] = 44;
            // With an explicit icon, the box's top is placed at textIconY minus (inner height - 7).
            boxRect[1] = (short) (iconY - topOffset);
        }
        
        if (boxRect[1] < 0) 
        {
            // This sets the top to 0, so the box never starts above the screen.
            boxRect[1] -= boxRect[1];
        }

        boxRect[5] = rowCount;

        return boxRect;
    }


    public void drawBox(Graphics g) {
        
        if (guardKey7 != GuardTable.keys[7]) return;



        drawFrame[30] = 0;
        spriteX[30] = boxRect[0];
        spriteY[30] = boxRect[1];
        drawSprite(g, 30);


        // The edges are drawn one pixel at a time from image 45, clipped to a 1-pixel strip.
        for (int i = 0; i < boxRect[2]; i++) {
            
            g.setClip(boxRect[0] + 7 + i, boxRect[1], 1, 7);
            g.drawImage(images[45], boxRect[0] + i + 1, boxRect[1], Graphics.TOP | Graphics.LEFT);
            
            g.setClip(boxRect[0] + 7 + i, boxRect[1] + boxRect[3] + 7, 1, 7);
            g.drawImage(images[45], boxRect[0] + 7 + i, boxRect[1] + boxRect[3] - 7, Graphics.TOP | Graphics.LEFT);
            
        }


        for (int i = 0; i < boxRect[3]; i++) {
            
            g.setClip(boxRect[0], boxRect[1] + 7 + i, 7, 1);
            g.drawImage(images[45], boxRect[0], boxRect[1] + i + 1, Graphics.TOP | Graphics.LEFT);

            g.setClip(boxRect[0] + 7 + boxRect[2], boxRect[1] + 7 + i, 7, 1);
            g.drawImage(images[45], boxRect[0] + 7 + boxRect[2], boxRect[1] + i - 7 + 1, Graphics.TOP | Graphics.LEFT);
            
        }



        drawFrame[30] = 2 + 1;
        spriteX[30] = boxRect[0];
        spriteY[30] = (short) (boxRect[1] + boxRect[3] + 7);
        drawSprite(g, 30);
        
        
        drawFrame[30] = 1;
        spriteX[30] = (short) (boxRect[0] + 7 + boxRect[2]);
        spriteY[30] = boxRect[1];
        drawSprite(g, 30);
        
        
        drawFrame[30] = 2;
        spriteX[30] = (short) (boxRect[0] + 7 + boxRect[2]);
        spriteY[30] = (short) (boxRect[1] + boxRect[3] + 7);
        drawSprite(g, 30);
        

        g.setColor(0xFFFFFF);
        // The fill must come after the corner sprites. drawSprite resets the clip to the full
        // screen, which undoes the 1-pixel strips set by the edge loops.
        g.fillRect(boxRect[0] + 7, boxRect[1] + 7, boxRect[2], boxRect[3]);

        // Arrows appear only after all text is revealed and there are more lines than boxRows.
        if (textRevealed && lineCount > boxRows) {
            if (cursor >= lineCount - 1) {
                drawArrows(g, 0);
            }
            else if (cursor < boxRows) {
                drawArrows(g, 1);
            }
            else {
                drawArrows(g, 2);
            }
        }
    }
    
    // direction 0: up arrow, 1: down arrow, 2: both
    private void drawArrows(Graphics g, int direction) {
        
        if (guardKey3 != GuardTable.keys[3]) return;

        int x, y;

        g.setColor(0);
        x = boxRect[0] + 7 + boxRect[2] + 7 - 2; 

        if (direction == 0 || direction == 2) { 
            
            y = boxRect[1] + 7 + 3; 

            // Each row j runs from x-5+j to x-1-j, giving widths 5, 3 and 1, a small triangle.
            // Here it narrows upward.
            for (int j = 0; j < 3; j++) g.drawLine(x - 2 - 3 + j - 1 + 1, y - j, x - 1 - j, y - j);
        }

        if (direction == 1 || direction == 2) { 

            y = boxRect[1] + boxRect[3] + 7 - 3; 

            // Same triangle, narrowing downward.
            for (int j = 0; j < 3; j++) g.drawLine(x - 2 - 3 + j - 1 + 1, y + j, x - 1 - j, y + j);
            
        }
    }


    /**
     * Reveals one character per call. At the end of a line it moves to the next line and starts it
     * as an empty string. It returns false once every line is shown, and sets textRevealed so drawBox
     * shows the scroll arrows.
     */
    private boolean advanceText() {
        
        if (guardKey0 != GuardTable.keys[0]) return false;
        

        if (textLines == null || revealedLines == null)
            return false;

        if (cursor >= lineCount) {
            textRevealed = true;
            return false;
        }
        
        if (charIndex == textLines[cursor].length()) {
            cursor++;
            if (cursor >= lineCount) {
                textRevealed = true;
                boxDirty = true;
                return false;
            }
            revealedLines[cursor] = new String();
            charIndex = 0;
        } else {
            char next = textLines[cursor].charAt(charIndex);
            if (revealedLines[cursor] != null) {
                revealedLines[cursor] = new StringBuffer().append(revealedLines[cursor]).append(next).toString();
                charIndex++;
            }
        }
        boxDirty = true;

        return true;
    }


    public void drawLines(Graphics g, String[] lines) {
        
        if (guardKey2 != GuardTable.keys[2]) return;
        
        if (lines == null) {
            return;
        }

        int i = 0;
        g.setFont(largeFont);
        g.setColor(0x0);

        // advanceText can leave cursor one past the last line, so it is pulled back to the last
        // index here.
        if (cursor == lines.length) cursor = lines.length - 1;
        
        // Draws up to boxRows lines ending at cursor, newest at textY and older ones lineHeight
        // higher each.
        while (i < boxRows) {
            if (i < lines.length) {
                if (cursor - i >= 0) {
                    
                    // Centering uses the full label width, not the revealed part, so text does not
                    // shift sideways while it is typed out.
                    int centerOffset = (boxRect[4] - textWidth(lines[cursor - i], largeFont)) / 2;
                    g.drawString(
                                revealedLines[cursor - i], 
                                textX + centerOffset + 0, 
                                textOffsetY + textY - i * lineHeight, 
                                Graphics.TOP | Graphics.LEFT
                                );
                }
            }
            i++;
        }
    }

    public void initSlots()
    {
        
        if (guardKey7 != GuardTable.keys[7]) return;

        // One slot per 18-pixel row above the bottom area. For example, height 320 gives 251/18+1
        // = 14 slots. Slots at or beyond the count are -1 (empty), and the rest stay 0.
        leftSlots = new int[(screenHeight - 28 - 2 - 21 - 18) / 18 + 1];  

        for (int i = 0; i < leftSlots.length; i++)
        {
            if (leftLives < i + 1)
            {
                leftSlots[i] = -1;
            }
        }       

        rightSlots = new int[(screenHeight - 28 - 2 - 21 - 18) / 18 + 1];  

        for (int i = 0; i < rightSlots.length; i++)
        {
            if (rightLives < i + 1)
            {
                rightSlots[i] = -1;
            }
        }       
    }

    public void updateDuel()
    {
        if (guardKey5 != GuardTable.keys[5]) return;
        
        
        handleDuelInput();

        if (roundRunning) {
            
            if (spinTicks > 0) {
                
                spinTicks--;
                
                rightChoice++;
                
                if (rightChoice > 2) rightChoice = 0;
                
                duelFrame++;
                
                if (duelFrame >= spinFrames.length) duelFrame = 0;
                
                leftSlots[0] = spinFrames[duelFrame];
                // During the spin, rightChoice cycles 0..2 and both slot 0 entries show the same
                // cycling card.
                rightSlots[0] = spinFrames[duelFrame];
                
            } else if (spinTicks == 0) {
                
                switch (rightChoice) {
                    case 0: requestPlay(41); break;
                    case 1: requestPlay(42); break;
                    case 2: requestPlay(43); break;
                    
                }
                
                // leftChoice is the left choice and rightChoice the result. rightChoice one step after
                // leftChoice (mod 3) costs leftLives, two steps after costs rightLives, and equal
                // changes nothing. leftLost records which side lost.
                switch (leftChoice) {
                    case 0:
                        if (rightChoice == 1) {
                            leftLives--;
                            leftLost = true;
                        } else if (rightChoice == 2){
                            rightLives--;
                            leftLost = false;
                        }
                        break;
                    case 1:
                        if (rightChoice == 2) {
                            leftLives--;
                            leftLost = true;
                        } else if (rightChoice == 0){
                            rightLives--;
                            leftLost = false;
                        }
                        break;
                    case 2:
                        if (rightChoice == 0) {
                            leftLives--;
                            leftLost = true;
                        } else if (rightChoice == 1){
                            rightLives--;
                            leftLost = false;
                        }
                        break;
                    
                }
                
                resultTicks = 30;
                // Setting -1 makes this branch run once per round. resultTicks then drives 30 more
                // frames.
                spinTicks = -1;
            }
            
            
            if (resultTicks > 0) {

                resultTicks--;
                
                // Frames 29..16 animate both sides. duelFrame is reset when resultTicks reaches 16,
                // so the loser's defeatFrames animation starts at its first frame.
                if (resultTicks > 15) {
                    
                    duelFrame++;
                    if (duelFrame >= choiceFrames[0].length) duelFrame = 0;
                    leftSlots[0] = choiceFrames[leftChoice][duelFrame];
                    rightSlots[0] = choiceFrames[rightChoice][duelFrame];
                    if ((resultTicks - 1) == 15) duelFrame = 0;
                    
                    hitSoundPending = true;
                } else {
                    
                    // On a tie neither slot animates and no sound plays.
                    if (leftChoice != rightChoice) { 
                        
                        duelFrame++;
                        
                        if (leftLost) {
                            
                            // hitSoundPending latches the sound so it plays once per round. The
                            // sound differs when the losing side has nothing left.
                            if (hitSoundPending) {
                                if (leftLives > 0) requestPlay(45);
                                else requestPlay(17);
                                hitSoundPending = false;
                            }
                            
                            if (duelFrame < defeatFrames.length) leftSlots[0] = defeatFrames[duelFrame];
                            
                            
                        } else {
                            
                            if (hitSoundPending) {
                                if (rightLives > 0) requestPlay(44);
                                else requestPlay(16);
                                hitSoundPending = false;
                            }
                            
                            
                            if (duelFrame < defeatFrames.length) rightSlots[0] = defeatFrames[duelFrame];
                            
                        }
                        
                    }
                    
                }
            } else if (resultTicks == 0) {
                
                // This runs on the frame after resultTicks reaches 0. Setting resultTicks to -1 below
                // keeps it from running again.
                roundRunning = false;
                
                
                if (leftSlots[0] == -1) {
                    
                    // Clears the topmost filled slot of the loser. The top slot is kept only when
                    // the count is at least the number of slots. Slot 0 is then reset to 0.
                    for (int i = leftSlots.length - 1; i >= 0; i--) {
                        if (leftSlots[i] != -1) {
                            
                            if (leftSlots.length > leftLives || i != leftSlots.length - 1) leftSlots[i] = -1;
                            leftSlots[0] = 0;
                            break;
                        }
                    }
                } else {
                    
                    leftSlots[0] = 0;
                }
                
                if (rightSlots[0] == -1) {
                    
                    for (int i = rightSlots.length - 1; i >= 0; i--) {
                        if (rightSlots[i] != -1) {
                            if (rightSlots.length > rightLives || i != rightSlots.length - 1) rightSlots[i] = -1;
                            rightSlots[0] = 0;
                            break;
                        }
                    }
                } else {
                    
                    rightSlots[0] = 0;
                }
                
                
                // The match ends when either side's count reaches zero. The result goes to the
                // type-3 task on the cursor cell.
                if (leftLives <= 0 || rightLives <= 0) {
                
                    Task task = null;
                    for (int i = 0; i < fights.size(); i++) {
                        task = (Task) fights.elementAt(i);
                        if (task.location == cells[cursorRow][cursorCol] && task.type == 3) {
                            break;
                        }
                    }

                    if (task != null) {
                        short[] event = new short[3];

                        event[0] = 1;

                        if (leftLives > 0) {
                            event[1] = 0; 
                            event[2] = 162; 
                            
                            task.location.isForeign = false;
                            task.location.isMarked = false;
                            task.won = true;

                            task.finished = true;
                            task.complete();
                            
                            fightsWon++;
                            
                        } else if (rightLives > 0) {
                            event[1] = 0; 
                            event[2] = 161; 

                            task.won = false;
                            // For example, secondLocation level 1 gives (7-2)*150 = 750, and level 3 gives
                            // 150.
                            task.delay = (short) ((7 - 2 * task.secondLocation.level) * 150);
                            task.waiting = true; 
                            
                            fightsLost++;
                            
                        }

                        messageQueue.addElement(event);
                        
                        // The event is queued before switchScreen(32) is called.
                        switchScreen(32);
                        
                    }
                }
                
                resultTicks = -1;
            }
        }     
    }


    /**
     * pendingKey holds the last key code and is cleared on every call, so each press acts once.
     * Keys are ignored while a round runs.
     */
    public void handleDuelInput() {
        
        if (guardKey0 != GuardTable.keys[0]) return;
                
        if (roundRunning) {
            
            pendingKey = 0;
            return;
        }

        if (!dialogOpen) {
            switch (pendingKey) {
                case -6:
                case -5:
                // 52, 53 and 54 are the Canvas KEY_NUM4, KEY_NUM5 and KEY_NUM6 codes.
                case 53:
                {
                    
                    requestPlay(40);

                    // Sets the number of spin frames before the result is taken.
                    spinTicks = randomBetween(5 * 2, 10 * 2);
                    
                    roundRunning = true;
                    
                    break;
                }
                case -4:
                case 54:
                {
                    
                    leftChoice++;
                    
                    // Choices wrap within 0..2.
                    if (leftChoice > 2) leftChoice = 0;
                    
                    break;
                }
                case -3:
                case 52:
                {
                    
                    leftChoice--;
                    
                    if (leftChoice < 0) leftChoice = 2;
                    
                    break;
                }
            }
        }
        pendingKey = 0;
    }


    public void drawDuel(Graphics g)
    {
        
        if (guardKey0 != GuardTable.keys[0]) return;
        
        
        int x, y;
        
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);



        // The first row starts far enough left to cover the screen edge, and alternate rows shift
        // by half a 72-pixel tile. For example, width 240 gives x = -96 and -60.
        x = screenWidth / 2 - 36 * 2 - 36 * 2 * ((screenWidth / 2 - 36) / (36 * 2) + 1);
        y = 0 - 18;


        // background rows, every other row shifted by half a tile
        while (y <= screenHeight)
        {
            int tileX = x;
            while (tileX <= screenWidth)
            {
                drawFrame[0] = 0;
                spriteX[0] = (short) tileX;
                spriteY[0] = (short) y;
                drawSprite(g, 0);

                tileX += 36 * 2;
            }
            if (x == screenWidth / 2 - 36 * 2 - 36 * 2 * ((screenWidth / 2 - 36) / (36 * 2) + 1)) x = screenWidth / 2 - 36 - 36 * 2 * ((screenWidth / 2 - 36) / (36 * 2) + 1);
            else x = screenWidth / 2 - 36 * 2 - 36 * 2 * ((screenWidth / 2 - 36) / (36 * 2) + 1); 
            y += 18;
        }


        // The number of rows matches the length set in initSlots. Index 0 is drawn in the bottom
        // row because the index counts down as y grows.
        int leftSlotIndex = (screenHeight - 28 - 2 - 21 - 18) / 18;
        
        
        x = screenWidth / 2 - 36 - 10;
        y = 0;
        
        while (y <= screenHeight - 28 - 2 - 21 - 18) 
        {
        
            if (leftSlots[leftSlotIndex] != -1)
            {
                drawFrame[45] = (byte)leftSlots[leftSlotIndex];
                spriteX[45] = (short) x;
                spriteY[45] = (short) y;
                drawSprite(g, 45);
            }
            leftSlotIndex--;
            // The slot column zig-zags between two x positions on each row.
            if (x == screenWidth / 2 - 36 - 10) x = screenWidth / 2 - 36 - 36;
            else x = screenWidth / 2 - 36 - 10;
            y += 18;
        }
    
        
        
        int rightSlotIndex = (screenHeight - 28 - 2 - 21 - 18) / 18;
        
        
        x = screenWidth / 2 + 36 + 10;
        y = 0;
        
        while (y <= screenHeight - 28 - 2 - 21 - 18) 
        {
        
            if (rightSlots[rightSlotIndex] != -1)
            {
                drawFrame[46] = (byte)rightSlots[rightSlotIndex];
                spriteX[46] = (short) x;
                spriteY[46] = (short) y;
                drawSprite(g, 46);
            }
            rightSlotIndex--;
            if (x == screenWidth / 2 + 36 + 10) x = screenWidth / 2 + 36 + 36;
            else x = screenWidth / 2 + 36 + 10;
            y += 18;
        }
        

        y = -12;
        
        
        drawFrame[47] = 0;
        spriteX[47] = 0;
        spriteY[47] = (short) y;
        drawSprite(g, 47);
            
        
        drawFrame[47] = 1;
        spriteX[47] = (short) (screenWidth - 44);
        spriteY[47] = (short) y;
        drawSprite(g, 47);
            
                
        drawFrame[47] = 0;
        spriteX[47] = (short) (screenWidth / 2);
        spriteY[47] = (short) y;
        drawSprite(g, 47);
            
     
        drawFrame[47] = 1;
        spriteX[47] = (short) (screenWidth / 2 - 44);
        spriteY[47] = (short) y;
        drawSprite(g, 47);


        x = screenWidth / 2 - 6;
        y+= 81;
        
        while(y < screenHeight - 28 - 20 - 40)
        {
            
            drawFrame[48] = 1;
            spriteX[48] = 0;
            spriteY[48] = (short) y;
            drawSprite(g, 48);
            
            
            drawFrame[48] = 0;
            spriteX[48] = (short) x;
            spriteY[48] = (short) y;
            drawSprite(g, 48);
            
            
            drawFrame[48] = 1;
            spriteX[48] = (short) (x + 6);
            spriteY[48] = (short) y;
            drawSprite(g, 48);
            
            
            drawFrame[48] = 0;
            spriteX[48] = (short) (screenWidth - 6);
            spriteY[48] = (short) y;
            drawSprite(g, 48);
    
            y+= 18 + 1;
        }

        y = screenHeight - 28 - 20 - 1;
        x = 12;
        while (x < screenWidth) 
        {
            drawFrame[51] = 0;
            spriteX[51] = (short) x;
            spriteY[51] = (short) y;
            drawSprite(g, 51);

            x+= 60 + 3;
        }

        x = -12;
        y = screenHeight - 28 - 20 - 40;
        
        drawFrame[49] = 0;
        spriteX[49] = (short) x;
        spriteY[49] = (short) y;
        drawSprite(g, 49);
    
     
        drawFrame[49] = 0;
        spriteX[49] = (short) (screenWidth - 12);
        spriteY[49] = (short) y;
        drawSprite(g, 49);
        

        drawFrame[49] = 0;
        spriteX[49] = (short) (screenWidth / 2 - 12);
        spriteY[49] = (short) y;
        drawSprite(g, 49);

        y = screenHeight - 28 -2;

        g.setColor(0x36271E);
        g.fillRect(0, y, screenWidth, screenHeight - y);

        x = 0;

        while (x < screenWidth)
        {
            drawFrame[52] = 0;
            spriteX[52] = (short) x;
            spriteY[52] = (short) y;
            drawSprite(g, 52);

            x += 20;
        }

        x = screenWidth / 2 - 3;
        y += 2;

        while (y < screenHeight)
        {
            drawFrame[53] = 0;
            spriteX[53] = (short) x;
            spriteY[53] = (short) y;
            drawSprite(g, 53);


            y += 12 + 1;
        }


        
        // Centers three 28-pixel icon steps (84 pixels) in the left half. For example, width 240
        // gives x = 18.
        x = (screenWidth / 2 - 84) / 2;
        y = screenHeight - 28;
        
        int iconGap = 7;
        
        for (int i = 0; i < 4-1; i++) {
        
            if (i == leftChoice) {
                
                drawFrame[19] = 0;
                spriteX[19] = (short) (x + (4 * iconGap) * i);
                spriteY[19] = (short) (y);
                drawSprite(g, 19);
            }
            
            drawFrame[17] = (byte)choiceIcons[i];
            spriteX[17] = (short) (x + (4 * iconGap) * i + 0 + 2);
            spriteY[17] = (short) (y + 2);
            drawSprite(g, 17);
        }
        
        drawNumber(g, leftLives, 0, y - 2 - 10 - 0, 55);
        
        x = screenWidth / 2 + (screenWidth / 2 - 84) / 2;
        y = screenHeight - 28;
        
        for (int i = 0; i < 4-1; i++) {
        
            // The right side's highlight shows only during a round.
            if (i == rightChoice && roundRunning) {
                
                drawFrame[19] = 0;
                spriteX[19] = (short) (x + (4 * iconGap) * i);
                spriteY[19] = (short) (y);
                drawSprite(g, 19);
            }
            
            drawFrame[17] = (byte)choiceIcons[i];
            spriteX[17] = (short) (x + (4 * iconGap) * i + 0 + 2);
            spriteY[17] = (short) (y + 2);
            drawSprite(g, 17);
        }
        
        drawNumber(g, rightLives, screenWidth - 0 - 7, y - 2 - 10 - 0, 55);
        
    }
    
    
    // Reads a big-endian count followed by that many big-endian shorts.
    public short[] readShortArray(InputStream inputstream) throws Exception {
        
        if (guardKey2 != GuardTable.keys[2]) return null;

        byte[] buffer = new byte[2];
        inputstream.read(buffer, 0, 2);
        // The count is read big-endian as a signed short. For example, bytes 0x01 0x2C give 300.
        short count = (short)(((buffer[0] << 8) & 0xFF00) | (buffer[1] & 0xFF));
        short[] values = new short[count];

        for (int i = 0; i < count; i++) {
            inputstream.read(buffer, 0, 2);
            values[i] = (short)(((buffer[0] << 8) & 0xFF00) | (buffer[1] & 0xFF));
        }
        return values;
    }


        
    public void resetImageFlags() {

        if (guardKey1 != GuardTable.keys[1]) return;
        

        // Marks all 65 images as wanted for the next loadImages.
        for (int j = 0; j < 65; j++)
            imageWanted[j] = true;
    }


    public void loadImages() {
        
        if (guardKey1 != GuardTable.keys[1]) return;
        

        if (imagesReady)
            return;

        InputStream inputstream = null;
        int i = -1;


        // Images with imageWanted false are released. i ends as the highest wanted index that is
        // still null, and reading stops there.
        for (int j = 0; j < 65; j++) {
            if (!imageWanted[j]) {
                
                images[j] = null;
                
                System.gc();
            } else if (images[j] == null)
                i = j;
        }

        System.gc(); 


        try {
            if (i >= 0) {
                
                inputstream = openResource(this.getClass(), "i");
                
                if (inputstream != null) {
                    // the resource starts with a table of image sizes, followed by the image data
                    short[] imageLengths = readShortArray(inputstream);
                    
    
                    // Entries follow the size table in order, so every entry that is not loaded
                    // must be skipped to stay aligned.
                    for (int l = 0; l <= i && l < imageLengths.length; l++) {
                        if (imageWanted[l] && images[l] == null) {
                            short imgSize = imageLengths[l];
                            if (imgSize > 0) {
                                byte[] imgData = new byte[imgSize];
                                inputstream.read(imgData, 0, imgSize);
                                images[l] = Image.createImage(imgData, 0, imgSize);
                            }
                        } else
                            inputstream.skip(imageLengths[l]);
                        
                        System.gc();
                    }
                }
            }


        } catch (Exception e) {
        } finally {
            if (inputstream != null) {
                try {inputstream.close();}catch(Exception e){}
            }
        }
    
        // This is set even when loading fails, and later calls then return at once until
        // imagesReady is cleared.
        imagesReady = true;
        
    }
    

    
    public void noop() {
        
        if (guardKey1 != GuardTable.keys[1]) return;

    }
    


    
    int frameCount(int sprite) {
        
        if (guardKey0 != GuardTable.keys[0]) return 0;
        

        // spriteInfo holds five shorts per sprite: image index, cell width, cell height, x offset
        // and y offset.
        sprite *= 5;

        Image image = images[spriteInfo[sprite + 0]];

        if (image != null) {
            
            short cellW = spriteInfo[sprite + 1];
            short cellH = spriteInfo[sprite + 2];
            
            int cols = image.getWidth() / cellW;
                  if (cols < 1) cols = 1;
                       int rows = image.getHeight() / cellH;
                  if (rows < 1) rows = 1;
            

            return cols * rows;
        }

        return 0;
    }
    
    
    void drawSprite(Graphics g, int sprite) {
        
        if (guardKey3 != GuardTable.keys[3]) return;
        

        int base = sprite * 5;

        Image image = images[spriteInfo[base + 0]];

        int drawX;
        int drawY;

        int frameX;
        int frameY;

        if (image != null) {
            short cellW = spriteInfo[base + 1];
            short cellH = spriteInfo[base + 2];
            
            int cols = image.getWidth() / cellW;
                  if (cols < 1) cols = 1;
                       int rows = image.getHeight() / cellH;
                  if (rows < 1) rows = 1;
            
            
            drawX = this.spriteX[sprite] + spriteInfo[base + 3];

            drawY = this.spriteY[sprite] + spriteInfo[base + 4];


            // drawFrame is the frame number, counted row by row. For example, frame 5 on a 4-column
            // sheet is column 1, row 1.
            frameX = drawFrame[sprite] % cols;

            frameY = (drawFrame[sprite] / cols) % rows;
            

            // Only one cell is shown. The whole sheet is drawn shifted under the clip.
            g.setClip(drawX, drawY, cellW, cellH);
            
            g.drawImage(image, drawX - frameX * cellW,
                    drawY - frameY * cellH,
                    Graphics.TOP | Graphics.LEFT);
            
            // Restoring the full-screen clip here lets callers draw without a clip.
            g.setClip(0, 0, screenWidth, screenHeight);
            
        }

    }

	public void markAllSpritesWanted() {
		if (guardKey1 != GuardTable.keys[1]) return;
		for (int i = 0; i < 62; i++) {
			spriteMarked[i] = true;
		}
	}

	public void markSpriteWanted(int sprite) {
		if (guardKey0 != GuardTable.keys[0]) return;
		if (sprite >= 0 && sprite < 62) {
			// spriteInfo holds 5 entries per button; the first gives the image index. Indices
			// outside 0..61 are ignored.
			short imageIndex = spriteInfo[sprite * 5 + 0];
			imageWanted[imageIndex] = true;
			spriteMarked[sprite] = true;
		}
	}

	public static void loadPlayer(int slot) {
		if (guardKey2 != GuardTable.keys[2]) return;
		try {
			if (slot >= 0) {
				int soundId = soundTable[slot][0];
				int fileIdx = soundTable[slot][1];
				int mimeIdx = soundTable[slot][2];
				// Column meaning: [0] sound id, [1] file number, [2] slot whose player is used. A
				// sound whose file is already loaded in slot k gets [2] = k and no player of its
				// own.
				boolean needLoad = soundSlots[slot][1] == -1;
				if (needLoad) {
					// reuse a player that already holds the same file
					for (int k = 0; k < soundCount; k++) {
						if (soundSlots[k][1] == fileIdx) {
							needLoad = false;
							soundSlots[slot][0] = soundId;
							soundSlots[slot][1] = soundSlots[k][1];
							soundSlots[slot][2] = k;
							break;
						}
					}
				}
				if (needLoad) {
					String prefix = "s";
					if (fileIdx < 10) {
						prefix = prefix + "0";
					}
					// For file 7 this gives "/s07" plus the suffix; for file 12 it gives "/s12"
					// plus the suffix.
					String resourcePath = "/" + prefix + fileIdx + fileSuffixes[mimeIdx];
					String mime = mimeTypes[mimeIdx];
					InputStream in = null;
					try {
						in = openResource("".getClass(), resourcePath);
					} catch (Exception e) {
						// ignore
					}
					try {
						in.available();
						soundPlayers[slot] = Manager.createPlayer(in, mime);
					} catch (Exception e) {
						// ignore
					}
					Player p = (Player) soundPlayers[slot];
					try {
						p.realize();
					} catch (Exception e) {
					}
					try {
						p.prefetch();
					} catch (Exception e) {
					}
					try {
						p.addPlayerListener(instance);
					} catch (Exception e) {
					}
					soundPlayers[slot] = p;
					soundSlots[slot][0] = soundId;
					soundSlots[slot][2] = slot;
					soundSlots[slot][1] = fileIdx;
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				// The slot's player index points at a slot without a player, so every entry
				// sharing this file number is reset to -1 and loading is retried. The recursion
				// continues only while loadRetries is at most 2.
				if (soundPlayers[soundSlots[slot][2]] == null) {
					for (int k = 0; k < soundCount; k++) {
						if (soundSlots[k][1] == soundSlots[slot][1]) {
							soundSlots[k][2] = -1;
							soundSlots[k][1] = -1;
							soundSlots[k][0] = -1;
						}
					}
					loadRetries++;
					if (loadRetries <= 2) {
						loadPlayer(slot);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void playSound(int soundId) {
		if (guardKey1 != GuardTable.keys[1]) return;
		Player p = null;
		try {
			int idx = findIndex(soundId);
			// Only slots in state 0 (started) count. With none playing, maxPri stays
			// Integer.MIN_VALUE, so almost any priority may play.
			int maxPri = Integer.MIN_VALUE;
			if (idx >= 0) {
				for (int k = 0; k < soundCount; k++) {
					if (soundStates[k] == 0) {
						int pri = soundTable[k][3];
						if (maxPri < pri) {
							maxPri = pri;
						}
					}
				}
				boolean canPlay = false;
				if (idx >= 0) {
					int myPri = soundTable[idx][3];
					if (equalPriorityWins) {
						// With equalPriorityWins, equal priority may interrupt; otherwise it must be
						// strictly higher.
						canPlay = myPri >= maxPri;
					} else {
						canPlay = myPri > maxPri;
					}
				}
				if (canPlay) {
					stopLowerPriority(soundId);
					int playerSlot = soundSlots[idx][2];
					boolean playing = false;
					// playAttempts counts attempts here, up to 3, and is reset to 0 afterwards.
					// A player that is not PREFETCHED causes all channels to be released before
					// the next try.
					while (!playing && playAttempts < 3) {
						if (playerSlot < 0 || soundPlayers[playerSlot] == null) {
							loadPlayer(idx);
							playerSlot = soundSlots[idx][2];
						}
						if (playerSlot >= 0 && soundPlayers[playerSlot] != null) {
							p = (Player) soundPlayers[playerSlot];
							playing = p.getState() == Player.PREFETCHED;
							if (!playing) {
								releaseAll();
							}
						}
						playAttempts++;
					}
					playAttempts = 0;
					if (playing) {
						try {
							int state = p.getState();
							if (state != Player.PREFETCHED && state != Player.CLOSED) {
								p.prefetch();
							}
						} catch (Exception ex) {
							return;
						}
						try {
							if (rewindOnPlay) {
								p.setMediaTime(0L);
							}
						} catch (Exception e) {
						}
						try {
							p.setLoopCount(1);
							p.start();
							soundStates[idx] = 0;
						} catch (Exception e) {
						}
						try {
							VolumeControl vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
							// Flag bit 5 selects altVolume instead of volume. Both are scaled from
							// 0..125 to the control's 0..100, multiplying first to keep precision:
							// volume 50 gives 100*50/125 = 40.
							boolean useStartY = (((1 << 5) & soundTable[idx][4]) >> 5) == 1;
							if (!useStartY) {
								vc.setLevel(0 + 100 * volume / 125);
							} else {
								vc.setLevel(0 + 100 * altVolume / 125);
							}
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopSound(int soundId) {
		if (guardKey2 != GuardTable.keys[2]) return;
		try {
			if (soundId >= 0) {
				int idx = findIndex(soundId);
				int playerSlot = soundSlots[idx][2];
				if (playerSlot >= 0) {
					Player p = (Player) soundPlayers[playerSlot];
					try {
						if (p.getState() != Player.CLOSED) {
							p.stop();
						}
					} catch (Exception e) {
						// ignore
					}
					soundStates[idx] = 1;
					// Flag bit 1 keeps the player loaded after stopping. Without it the player is
					// released and the slot is reset to -1, so loadPlayer must run again before
					// the next play.
					boolean shouldCleanup = !(((1 << 1) & soundTable[idx][4]) >> 1 == 1);
					if (shouldCleanup) {
						try {
							// Order matters: deallocate moves a PREFETCHED player back to
							// REALIZED, so the next check then closes it. A player that was never
							// prefetched is closed directly.
							if (p.getState() == Player.PREFETCHED) {
								p.deallocate();
							}
							if (p.getState() == Player.REALIZED || p.getState() == Player.UNREALIZED) {
								p.close();
							}
						} catch (Exception e) {
							// ignore
						}
						soundPlayers[playerSlot] = null;
						soundSlots[idx][0] = -1;
						soundSlots[idx][1] = -1;
						soundSlots[idx][2] = -1;
						soundStates[idx] = -1;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void playerUpdate(Player p, String event, Object data) {
		if (guardKey1 != GuardTable.keys[1]) return;
		try {
			int playerSlot = -1;
			for (int k = 0; k < soundCount; k++) {
				if (p == (Player) soundPlayers[k]) {
					playerSlot = k;
					break;
				}
			}
			int soundId = -1;
			int slot = -1;
			// Players can be shared between slots, so the slot is found through column [2], and
			// only a slot in state 0 counts.
			for (int k = 0; k < soundCount; k++) {
				if (playerSlot == soundSlots[k][2] && soundStates[k] == 0) {
					soundId = soundSlots[k][0];
					slot = findIndex(soundId);
					break;
				}
			}
			if (slot >= 0) {
				if (event == PlayerListener.STOPPED) {
					releaseChannel(soundId);
					return;
				}
				if (event == PlayerListener.END_OF_MEDIA) {
					releaseChannel(soundId);
					// State 2 marks a natural end. tryChainNext acts only on exclusive sounds in
					// this state.
					soundStates[slot] = 2;
					tryChainNext(slot);
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void initSounds() {
		if (guardKey1 != GuardTable.keys[1]) return;
		try {
			soundCount = soundTable.length;
			// The arrays are allocated once; each call resets every slot to -1 and drops all
			// players.
			if (soundPlayers == null) {
				soundPlayers = new Object[soundCount];
				soundSlots = new int[soundCount][4];
				soundStates = new byte[soundCount];
				dayTable = new int[soundCount];
				timeStamps = new long[soundCount];
			}
			for (int i = 0; i < soundCount; i++) {
				soundSlots[i][0] = -1;
				soundSlots[i][1] = -1;
				soundSlots[i][2] = -1;
				soundStates[i] = -1;
				dayTable[i] = -1;
				timeStamps[i] = -1;
				soundPlayers[i] = null;
			}
			System.gc();
			boolean needsAsync = false;
			for (int i = 0; i < soundCount; i++) {
				int flags = soundTable[i][4];
				// Flag bit 0 loads the player now; any bit 2 sound starts the SoundWorker thread.
				boolean usesWorker = ((1 << 2) & flags) >> 2 == 1;
				boolean shouldLoad = ((1 << 0) & flags) >> 0 == 1;
				if (shouldLoad && soundPlayers[i] == null) {
					loadPlayer(i);
				}
				if (usesWorker) {
					needsAsync = true;
				}
			}
			if (needsAsync) {
				if (soundWorker == null) {
					soundWorker = new SoundWorker();
				}
				soundWorker.start();
			}
			initialized = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void requestPlay(int soundId) {
		if (guardKey0 != GuardTable.keys[0]) return;
		try {
			if (soundId < 0) {
				return;
			}
			int idx = findIndex(soundId);
			if (idx < 0) {
				return;
			}
			int flags = soundTable[idx][4];
			boolean usesWorker = ((1 << 2) & flags) >> 2 == 1;
			boolean isExclusive = (((1 << 3) & flags) >> 3) == 1;
			if (settings[0] != 1) {
				return;
			}
			// Having passed the settings check, only slot 0 or exclusive sounds go on.
			boolean shouldPlay = idx <= 0 || isExclusive || settings[0] != 1;
			if (!shouldPlay) {
				return;
			}
			int targetId = soundId;
			// Group -1 means no group. Otherwise a random member, possibly the same sound, is
			// picked, unless the sound is exclusive.
			if (soundTable[idx][5] >= 0) {
				// pick a random sound from the same group
				Vector candidates = new Vector(1, 1);
				int group = soundTable[idx][5];
				for (int k = 0; k < soundCount; k++) {
					if (soundTable[idx][5] >= 0 && soundTable[k][5] == group) {
						candidates.addElement(new Integer(soundTable[k][0]));
					}
				}
				int cnt = candidates.size();
				if (cnt > 1 && !isExclusive) {
					targetId = ((Integer) candidates.elementAt(randomBetween(0, cnt - 1))).intValue();
				}
			}
			int chosenId = targetId;
			// Flag bit 2 routes playback through SoundWorker, restarting it if it is not running.
			// Other sounds go through setPending.
			if (usesWorker) {
				if (!SoundWorker.running) {
					soundWorker = new SoundWorker();
					soundWorker.start();
				}
				SoundWorker.play(chosenId);
			} else {
				setPending(chosenId);
			}
			// State 4 marks a requested sound that is not yet playing, so stopLowerPriority still
			// treats it as active.
			idx = findIndex(chosenId);
			if (soundStates[idx] != 0) {
				soundStates[idx] = 4;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopLowerPriority(int soundId) {
		if (guardKey3 != GuardTable.keys[3]) return;
		try {
			int idx = findIndex(soundId);
			if (idx >= 0) {
				int myPri = soundTable[idx][3];
				boolean myExclusive = (((1 << 3) & soundTable[idx][4]) >> 3) == 1;
				for (int k = 0; k < soundCount; k++) {
					boolean mustStop;
					if (equalPriorityWins) {
						mustStop = soundTable[k][3] <= myPri;
					} else {
						mustStop = soundTable[k][3] < myPri;
					}
					// Only started (0) or requested (4) sounds are stopped by priority; ended
					// sounds (2) are always stopped.
					if (soundStates[k] != 0 && soundStates[k] != 4) {
						mustStop = false;
					}
					if (soundStates[k] == 2) {
						mustStop = true;
					}
					if (mustStop) {
						int targetId = soundSlots[k][0];
						int otherFlags = soundTable[k][4];
						boolean otherExclusive = (((1 << 3) & otherFlags) >> 3) == 1;
						boolean sameKindOnly = (((1 << 4) & otherFlags) >> 4) == 1;
						boolean shouldStop = false;
						// Flag bit 4 limits stopping to sounds with the same exclusive bit (bit 3)
						// as the new one.
						if (sameKindOnly) {
							shouldStop = (otherExclusive && myExclusive) || (!otherExclusive && !myExclusive);
						} else {
							shouldStop = true;
						}
						if (shouldStop) {
							dispatchStop(targetId, soundId);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void dispatchStop(int soundId, int fromId) {
		if (guardKey0 != GuardTable.keys[0]) return;
		try {
			int idx = findIndex(soundId);
			// The test is idx > 0, so the sound in slot 0 is never stopped from here.
			if (idx > 0) {
				if (deferSounds) {
					releaseAll();
				} else {
					soundStates[idx] = 1;
					releaseChannel(soundId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void releaseChannel(int soundId) {
		if (guardKey5 != GuardTable.keys[5]) return;
		try {
			if (soundId >= 0) {
				int idx = findIndex(soundId);
				boolean usesWorker = ((1 << 2) & soundTable[idx][4]) >> 2 == 1;
				if (!usesWorker) {
					stopSound(soundId);
				} else {
					SoundWorker.stop(soundId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean tryChainNext(int idx) {
		if (guardKey5 != GuardTable.keys[5]) return false;
		boolean chained = false;
		try {
			int currentId = soundSlots[idx][0];
			if (idx >= 0) {
				boolean isExclusive = (((1 << 3) & soundTable[idx][4]) >> 3) == 1;
				boolean reachedEnd = soundStates[idx] == 2;
				if (isExclusive && reachedEnd) {
					int nextId = currentId;
					if (soundTable[idx][5] >= 0) {
						Vector choices = new Vector(1, 1);
						int group = soundTable[idx][5];
						for (int k = 0; k < soundCount; k++) {
							// The current id is excluded, so the loop below always ends on a
							// different sound. With fewer than two other members, nextId stays
							// currentId and the same sound is requested again.
							if (soundTable[idx][5] >= 0 && soundTable[k][5] == group && currentId != soundTable[k][0]) {
								choices.addElement(new Integer(soundTable[k][0]));
							}
						}
						int cnt = choices.size();
						if (cnt > 1) {
							for (nextId = currentId; nextId == currentId; nextId = ((Integer) choices.elementAt(randomBetween(0, cnt - 1))).intValue()) {
							}
						}
					}
					if (nextId < 0) {
						nextId = soundTable[idx][0];
					}
					soundStates[idx] = 2;
					requestPlay(nextId);
					chained = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return chained;
	}

	public static void releaseAll() {
		if (guardKey2 != GuardTable.keys[2]) return;
		try {
			for (int k = 0; k < soundCount; k++) {
				int id = soundSlots[k][0];
				releaseChannel(id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setPending(int soundId) {
		if (guardKey2 != GuardTable.keys[2]) return;
		try {
			// In group mode only one pending id is kept until flushPending plays it. A lower
			// priority never replaces it; an equal one replaces it only with equalPriorityWins.
			if (deferSounds) {
				boolean replace = true;
				if (pendingSoundId >= 0) {
					int curIdx = findIndex(pendingSoundId);
					int newIdx = findIndex(soundId);
					int curPri = soundTable[curIdx][3];
					int newPri = soundTable[newIdx][3];
					boolean worse = equalPriorityWins ? newPri < curPri : newPri <= curPri;
					if (worse) {
						replace = false;
					}
				}
				if (replace) {
					pendingSoundId = soundId;
				}
			} else {
				playSound(soundId);
			}
			findIndex(pendingSoundId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void flushPending() {
		if (guardKey1 != GuardTable.keys[1]) return;
		try {
			if (pendingSoundId >= 0) {
				findIndex(pendingSoundId);
				playSound(pendingSoundId);
				pendingSoundId = -1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static int findIndex(int soundId) {
		// Returns 0, not -1, when the guard check fails.
		if (guardKey6 != GuardTable.keys[6]) return 0;
		int idx = -1;
		try {
			for (int k = 0; k < soundCount; k++) {
				// Loaded ids in soundSlots are searched first, then the static table. The
				// result is -1 when neither holds the id.
				if (soundSlots[k][0] == soundId) {
					idx = k;
					break;
				}
			}
			if (idx == -1) {
				for (int k = 0; k < soundCount; k++) {
					if (soundTable[k][0] == soundId) {
						idx = k;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return idx;
	}

	public void loadMoreGamesUrl() {
		if (guardKey0 != GuardTable.keys[0]) return;
		InputStream in = null;
		platformUrl = null;
		try {
			in = openResource(getClass(), "/mi");
			byte[] buf = new byte[2];
			in.read(buf);
			// "/mi" starts with a two-byte big-endian length: bytes 0x01 0x2C give 300. The text
			// is kept only if a single read returns all of it.
			int len = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
			if (len > 0) {
				byte[] data = new byte[len];
				int got = in.read(data);
				if (got == len) {
					platformUrl = new String(data);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		// screenTable[3] is replaced only when a message was read.
		if (platformUrl != null) {
			screenTable[3] = mainMenuWithLink;
		}
	}

	public boolean requestPlatform() {
		if (guardKey2 != GuardTable.keys[2]) return false;
		boolean success = false;
		if (platformUrl != null) {
			try {
				success = platformRequest(platformUrl);
			} catch (Exception e) {
			}
		}
		return success;
	}

	public void initLocale() {
		if (guardKey7 != GuardTable.keys[7]) return;
		int result = loadLanguageConfig();
		exitIfNegative(result);
		String locale = System.getProperty("microedition.locale");
		// When the property is absent, null is passed to loadLanguage.
		if (locale != null) {
			locale = locale.toUpperCase();
		}
		result = loadLanguage(locale);
		exitIfNegative(result);
	}

	public void reserved() {
		if (guardKey3 != GuardTable.keys[3]) return;
	}

    private void enterScreen(int screen) {

		if (guardKey3 != GuardTable.keys[3]) return;

        // Text is only built and wrapped for screens whose screenTable row has 1 in column 1. Text
        // appended by other cases is discarded.
        String str = "";
        if (this.screenTable[screen][1] == 1)
            str = getDescription(screen);
        // fromScreen is compared here as a screen id. Entering 2 to 23 from outside that range
        // reloads the menu images. Entering above 23 from 23 or below reloads the in-game images
        // and the text layout.
        if ((screen > 1) && (screen <= 23))
            if ((this.fromScreen <= 1) || (this.fromScreen > 23)) {
                resetImageFlags();
                markAllSpritesWanted();
                markMenuSprites();
                loadImages();
            }
        if ((screen > 23) && (this.fromScreen <= 23)) {
            reserved();
            resetImageFlags();
            markAllSpritesWanted();
            markGameSprites();
            loadImages();
            layoutTextScreen();
        }
        int[] scorePair;
        switch (screen) {
            default:
                break;
            case 1:
                try {
                    // A failed load is ignored and leaves images[38] as it was.
                    this.images[38] = Image.createImage("/icon38.png");
                } catch (Exception e) {
                }
                break;
            case 3:
                this.images[38] = null;
                System.gc();
                // cursorStack is cleared together with screenStack, so both must be non-null at
                // the same time.
                if (this.screenStack != null) {
                    this.screenStack.removeAllElements();
                    this.cursorStack.removeAllElements();
                }
                break;
            case 4:
                // getAppProperty returns null when MIDlet-Version is absent, and the text then
                // reads "null".
                str = str + "\u00a9 2007,\n" + getString(250) + "\n" + getString(2) + "\nv." + getAppProperty("MIDlet-Version");
                break;
            case 7:
                str = str + "\n\n" + getString(252) + "\n" + getString(103) + ", " + getString(110) + ": " + getString(156) + "\n" + getString(104) + ", " + getString(112) + ": " + getString(157) + "\n" + getString(105) + ", " + getString(108) + ": " + getString(158) + "\n" + getString(102) + ", " + getString(114) + ": " + getString(153) + "\n" + getString(107) + ": " + getString(159) + "\n" + getString(109) + ": " + getString(160) + "\n" + getString(113) + ": " + getString(155) + "\n" + getString(115) + ": " + getString(154) + "\n" + getString(101) + ", " + getString(111) + ": " + getString(152) + "\n" + getString(106) + ": " + getString(129) + " / " + getString(234) + "\n" + getString(117) + ": " + getString(72) + "\n" + getString(116) + ": " + getString(22) + "\n" + getString(119) + ": " + getString(34) + " / " + getString(49) + "\n" + getString(120) + ": " + getString(31) + "\n\n" + getString(244) + "\n" + getString(103) + ", " + getString(110) + ": " + getString(156) + "\n" + getString(104) + ", " + getString(112) + ": " + getString(157) + "\n" + getString(101) + ", " + getString(119) + ", " + getString(111) + ": " + getString(152) + "\n" + getString(120) + ": " + getString(5);
                break;
            case 8:
                str = str + getString(22) + ":\n" + getString(23) + "\n\n" + getString(17) + ":\n" + getString(18) + "\n\n" + getString(24) + ":\n" + getString(25) + "\n\n" + getString(20) + ":\n" + getString(21) + "\n\n" + getString(28) + ":\n" + getString(29) + "\n\n" + getString(13) + ":\n" + getString(14) + "\n\n" + getString(7) + ":\n" + getString(8) + "\n\n" + getString(9) + ":\n" + getString(10) + "\n\n" + getString(15) + ":\n" + getString(16) + "\n\n" + getString(26) + ":\n" + getString(27) + "\n\n" + getString(11) + ":\n" + getString(12);
                break;
            case 12:
                // Element 0 of the stored pair is the best score, written by screens 30 and 31.
                scorePair = loadBestScore();
                str = str + " " + getString(62) + ": \n  " + scorePair[0];
                break;
            case 14:
                // The backup is allocated once and reused. The copy length is settings.length, so
                // it throws if settings holds more than 6 bytes.
                if (settingsBackup == null)
                    settingsBackup = new byte[6];
                System.arraycopy(settings, 0, settingsBackup, 0, settings.length);
                break;
            case 19:
                loadSaveData();
                break;
            case 25:
                resetImageFlags();
                markAllSpritesWanted();
                markGameSprites();
                loadImages();
                resetGameState();
                // Slot 5 pairs with campaignMode and slot 4 with the other mode, the same pairing
                // saveGame and deleteStorage use.
                if (this.campaignMode)
                    loadGame(5);
                else {
                    loadGame(4);
                }
                this.lastMoveTime = System.currentTimeMillis();
                // Both branches enter screen 26. The only difference is that the battle-start flag
                // continuingGame is consumed.
                if ((this.gameStarting) && (this.continuingGame)) {
                    switchScreen(26);
                    this.continuingGame = false;
                } else {
                    switchScreen(26);
                }
                break;
            case 26:
                reserved();
                this.eventPending = false;
                if (this.fromScreen != 28) {
                    resetImageFlags();
                    markAllSpritesWanted();
                    markGameSprites();
                    loadImages();
                }
                if (this.gameStarting || this.fromScreen == 22 || game.state == 145) {
                    requestPlay(randomBetween(2, 10));
                }
                // autosavePending requests one save, which is made and then cleared. gameStarting is
                // cleared whether or not a save happened.
                if (this.gameStarting) {
                    if (this.campaignMode) {
                        if (this.autosavePending) {
                            saveGame(5);
                            this.autosavePending = false;
                        }
                    } else if (this.autosavePending) {
                        saveGame(4);
                        this.autosavePending = false;
                    }
                    this.gameStarting = false;
                }
                break;
            case 27:
                this.panelStack = new byte[10];
                this.panelDepth = 0;
                this.panelSelection = 0;
                this.game.counter = 0;
                markPanelSprites();
                this.fastForward = false;
                this.busy = false;
                break;
            case 30:
                // This keeps a high score. Example: stored 120, score 100 plus a board value of
                // 30 gives 130, which is saved. Screen 30 keeps score and sets levelWon; screen
                // 31 resets score to 0.
                scorePair = loadBestScore();
                this.score += evaluateBoard();
                if (this.score > scorePair[0]) {
                    scorePair[0] = this.score;
                    saveBestScore(scorePair);
                }
                this.levelWon = true;
                this.game.setState(144);
                this.fastForward = false;
                this.busy = false;
                break;
            case 31:
                scorePair = loadBestScore();
                this.score += evaluateBoard();
                if (this.score > scorePair[0]) {
                    scorePair[0] = this.score;
                    saveBestScore(scorePair);
                }
                this.levelWon = false;
                this.game.setState(144);
                this.score = 0;
                this.fastForward = false;
                this.busy = false;
                break;
            case 32:
                markGameSprites();
                loadImages();
                idleStageTwo();
                this.boxDirty = true;
                this.eventPending = true;
                if (this.fromScreen != 28) {
                    resetImageFlags();
                    markAllSpritesWanted();
                    markGameSprites();
                    loadImages();
                }

                // pagesLeft records how many events were queued on entry.
                this.pagesLeft = this.messageQueue.size();
                if (this.messageQueue.size() > 0)
                    initText((short[])this.messageQueue.elementAt(0));
                reserved();
                this.fastForward = false;
                this.introFrames = 0;
                this.boxDirty = true;
                // resumeFlag restores the cursor once and is then cleared.
                if (this.game.resumeFlag) {
                    this.cursor = this.lineCount;
                    this.game.resumeFlag = false;
                }

                break;
            case 33:
                resetImageFlags();
                markAllSpritesWanted();
                // The image ids are marked after resetImageFlags and markAllSpritesWanted and before
                // loadImages. Marking them later would not load them.
                for (int i = 0; i < duelSpriteIds.length; ++i) {
                    markSpriteWanted(duelSpriteIds[i]);
                }
                loadImages();
                break;
        }

        if (this.screenTable[screen][1] == 1) {
            wrapLabels(str);
            // On screen 12, labels starting with '-' lose that character. An empty label would
            // throw on charAt.
            if (screen == 12) {
                for (int i = 0; i < this.labels.length; ++i) {
                    String label = this.labels[i];
                    if (label.charAt(0) != '-')
                        continue;
                    this.labels[i] = label.substring(1, label.length());
                } 
            }
        }

        this.labelScroll = 0;
    }

    private void leaveScreen(int previousScreen) {

		if (guardKey2 != GuardTable.keys[2]) return;

        // Leaving screen 32 for a menu screen while fromScreen is above 23 keeps the game active.
        if ( (previousScreen <= 23) && (this.fromScreen > 23) && (this.screenId == 32) ) this.boxDirty = true;
        
		switch (previousScreen) {
            case 26:
                idleStageTwo();
                break;
            case 27:
                idleStageThree();
                break;
            case 32:
                this.busy = false;
                this.fastForward = false;
                this.paused = false;
                closeTextBox();
                idleStageTwo();
                reserved();
                break;
            case 2:
                requestPlay(1);
                break;
            default:
                break;
        }
    }
	
    public void handleAction(int targetScreen, int action, boolean back) {
	
		if (guardKey7 != GuardTable.keys[7]) return;

        // The boolean means go back: pop the previous screen. It does nothing when screenStack is
        // empty.
        if (back) {
            if (this.screenStack.size() > 0)
                switchScreen(popScreen());
            return;
        }
        // A direct jump pushes leavingScreen so that going back returns here, and it resets the list
        // position.
        if (targetScreen != -1) {
            switchScreen(targetScreen);
            pushScreen(leavingScreen);
            this.focusIndex = 0;
            this.scrollOffset = 0;
            return;
        }
        switch (action) {
            case 1:
                saveSettings();
                destroyApp(false);
                return;
            case 3: {
                // The stored pair is zeroed, which also clears the best score. The method then
                // goes back through the back branch.
                int[] pair = new int[2];
                pair[0] = 0;
                pair[1] = 0;
                saveBestScore(pair);
                handleAction(-1, -1, true);
                return;
            }
            case 4:
                // Actions 4 and 8, after its save, leave the switch and reload the menuSpriteIds
                // images before showing screen 3. Every other action returns.
                break;
            case 5:
                if (recordStoreExists(5)) {
                    switchScreen(20);
                    pushScreen(leavingScreen);
                } else {
                    switchScreen(19);
                    pushScreen(leavingScreen);
                }
                this.focusIndex = 0;
                this.scrollOffset = 0;
                return;
            case 6:
                this.campaignMode = true;
                this.gameStarting = true;
                this.continuingGame = true;
                switchScreen(25);
                layoutTextScreen();
                return;
            case 7:
                this.campaignMode = true;
                this.gameStarting = true;
                this.tickCount = 0;
                try {
                    // A failing level load is ignored, and screen 25 is still entered. Action 29
                    // loads currentLevel + 14, so the two modes use separate level ranges.
                    loadLevel(this.currentLevel);
                    recenterView();
                } catch (Exception e) {
                }
                switchScreen(25);
                layoutTextScreen();
                return;
            case 8:
                if (this.campaignMode)
                    saveGame(5);
                else {
                    saveGame(4);
                }
                break;
            case 9:
                // screenBeforeMenu is set when -7 opens screen 22. Returning from a game on screen 27
                // restores state 145 instead of entering screen 26.
                if (screenBeforeMenu == 27) this.game.setState(145);
                else switchScreen(26);
                return;
            case 10:
                deleteStorage(5);
                this.score = 0;
                // Two stack entries are dropped and 15 is pushed, so going back from the new-save
                // screen leads to screen 15.
                popScreen();
                popScreen();
                switchScreen(19);
                pushScreen(15);
                this.focusIndex = 0;
                this.scrollOffset = 0;
                return;
            case 11:
                this.focusIndex = 0;
                this.scrollOffset = 0;
                switchScreen(3);
                return;
            case 12:
                switchScreen(23);
                pushScreen(leavingScreen);
                this.focusIndex = 0;
                this.scrollOffset = 0;
                return;
            case 13:
                switchScreen(13);
                pushScreen(12);
                this.focusIndex = 0;
                this.scrollOffset = 0;
                return;
            case 14:
                settings[0] = 1;
                saveSettings();
                switchScreen(3);
                return;
            case 15:
                settings[0] = 0;
                saveSettings();
                switchScreen(3);
                return;
            case 16:
                if (settings[0] == 1) {
                    settings[0] = 0;
                    releaseAll();
                } else {
                    settings[0] = 1;
                    requestPlay(1);
                }
                return;
            case 21:
                // Each toggle turns any value other than 1 into 1. Action 24 flips index 5 and
                // action 25 flips index 4.
                if (settings[1] == 1)
                    settings[1] = 0;
                else
                    settings[1] = 1;
                return;
            case 22:
                if (settings[2] == 1)
                    settings[2] = 0;
                else
                    settings[2] = 1;
                return;
            case 23:
                if (settings[3] == 1)
                    settings[3] = 0;
                else
                    settings[3] = 1;
                return;
            case 24:
                if (settings[5] == 1)
                    settings[5] = 0;
                else
                    settings[5] = 1;
                return;
            case 25:
                if (settings[4] == 1)
                    settings[4] = 0;
                else
                    settings[4] = 1;
                return;
            case 27:
                if (recordStoreExists(4)) {
                    switchScreen(17);
                    pushScreen(leavingScreen);
                } else {
                    switchScreen(16);
                    pushScreen(leavingScreen);
                }
                this.focusIndex = 0;
                this.scrollOffset = 0;
                return;
            case 28:
                this.campaignMode = false;
                this.gameStarting = true;
                this.continuingGame = true;
                switchScreen(25);
                layoutTextScreen();
                return;
            case 29:
                this.campaignMode = false;
                this.gameStarting = true;
                this.tickCount = 0;
                try {
                    loadLevel(this.currentLevel + 14);
                    recenterView();
                } catch (Exception e) {
                }
                switchScreen(25);
                layoutTextScreen();
                return;
            case 30:
                deleteStorage(4);
                this.score = 0;
                popScreen();
                popScreen();
                switchScreen(16);
                pushScreen(15);
                this.focusIndex = 0;
                this.scrollOffset = 0;
                return;
            case 31:
                requestPlatform();
                destroyApp(false);
                return;
            default:
                return;
        }
        noop();
        resetImageFlags();
        markAllSpritesWanted();
        for (int i = 0; i < menuSpriteIds.length; ++i) {
            markSpriteWanted(menuSpriteIds[i]);
        }
        loadImages();
        switchScreen(3);
    }


    public void updateFrame() {

        if (guardKey1 != GuardTable.keys[1]) return;

        // The simulation runs on screen 26 even while paused or with a dialog open, and on screen
        // 27 only in game state 145. In every other case a frame just marks the dialog open and
        // calls handleMapInput.
        if ((!this.paused && !this.dialogOpen) || (this.screenId == 26) || ((this.screenId == 27) && (game.state == 145))) {
            animPhase++;
            animPhase %= 3;
            switch (this.screenId) {
                case 1:
                    this.splashTimer--;
                    if (this.splashTimer <= 0) {
                        this.splashTimer = 10;
                        switchScreen(2);
                    }
                    break;
                case 26: {
                    // fast-forward runs many simulation steps per frame
                    int steps = 1;
                    if (this.fastForward)
                        steps = 150;
                    try {
                        for (int j = 0; j < steps; ++j) {
                            try {
                                if (this.townCell.resources[9] > 99999)
                                    this.townCell.resources[9] = 99999;
                            } catch (Exception e) {
                            }
                            try {
                                if (!messageQueue.isEmpty())
                                    switchScreen(32);
                            } catch (Exception e) {
                            }
                            try {
                                // A pause ends the whole frame here, not just this step. The
                                // remaining steps and the fastForwardStartDay check after the loop are skipped, and
                                // state 145 is set.
                                if (this.paused) {
                                    this.paused = false;
                                    this.game.setState(145);
                                    return;
                                }
                            } catch (Exception e) {
                            }
                            try {
                                updateEffects();
                            } catch (Exception e) {
                            }
                            try {
                                advanceTick();
                            } catch (Exception e) {
                            }
                            try {
                                updateWorldEvents();
                            } catch (Exception e) {
                            }
                            try {
                                tickEvents();
                            } catch (Exception e) {
                            }
                            try {
                                checkDemand();
                            } catch (Exception e) {
                            }
                            try {
                                if (settings[5] == 1)
                                    tickAutoSave();
                            } catch (Exception e) {
                            }
                            try {
                                if (!this.busy)
                                    handleMapInput();
                            } catch (Exception e) {
                            }
                            try {
                                // bubbleVisible stays true only within 5 s after lastMoveTime. A
                                // zero or negative gap, meaning the same millisecond or the clock
                                // going back, counts as expired.
                                if (settings[1] == 1) {
                                    long elapsed = System.currentTimeMillis() - this.lastMoveTime;
                                    if ((elapsed > 0L) && (elapsed < 5000L))
                                        this.bubbleVisible = true;
                                    else {
                                        this.bubbleVisible = false;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                switch (animalState) {
                                    case 0:
                                        switchScreen(29);
                                        animalState = -1;
                                        break;
                                    case 1:
                                        animalState = -1;
                                        break;
                                    case 2:
                                        animalState = -1;
                                } 
                            } catch (Exception e) {
                            }
                            try {
                                // yearly event on the first day of each 365-day year
                                if (((daysPassed + 1) % 365 == 1) && ((daysPassed + 1) != 1)) {
                                    if (!yearMessageShown) {
                                        queueMessage(0, 247);
                                        this.busy = true;
                                        yearMessageShown = true;
                                    }
                                } else if ((daysPassed + 1) % 365 == 0)
                                    yearMessageShown = false;
                            } catch (Exception e) {
                            }
                            try {
                                // runPendingActions is tried first, and tickResources only if it
                                // found no ending. The ending screen is delayed until every queued
                                // event has been shown.
                                if (this.endingKind == 0) {
                                    this.endingKind = runPendingActions();
                                    if (this.endingKind == 0)
                                        this.endingKind = tickResources();
                                    processQueue();
                                } else if ((this.endingKind != 0) && (this.messageQueue.size() == 0)) {
                                    if (this.endingKind == 2)
                                        switchScreen(30);
                                    else {
                                        switchScreen(31);
                                    }
                                    this.endingKind = 0;
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // If a step moved to another screen, the loop ends after this step
                                // so the remaining fast-forward steps do not run elsewhere.
                                if (this.screenId != 26)
                                    j = steps;
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // Fast-forward stops once fastForwardStartDay falls to 5 below daysPassed. For example, fastForwardStartDay
                        // 10 with daysPassed 15 stops it.
                        if (this.fastForwardStartDay <= this.daysPassed - 5) {
                            this.fastForward = false;
                            this.busy = false;
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                case 27:
                    if (this.townCell.resources[9] > 99999)
                        this.townCell.resources[9] = 99999;
                    if ((game.mode == 12) && (game.state == 111)) {
                        checkKeySequence();
                    }
                    handlePanelInput();
                    break;
                case 28:
                    // 48 is Canvas.KEY_NUM0, which returns to screen fromScreen. pendingKey is
                    // cleared every frame, so each key is used at most once.
                    if (this.pendingKey == 48) {
                        this.busy = false;
                        switchScreen(fromScreen);
                    }
                    this.pendingKey = 0;
                    break;
                case 32:
                    if (!textRevealed)
                        advanceText();
                    handleTextBoxInput();
                    break;
                case 33:
                    updateDuel();
                    break;
                default:
                    handleMenuInput();
                    break;
            }
            return;
        }
        this.dialogOpen = true;
        handleMapInput();
    }

    public void checkDemand() {

		if (guardKey3 != GuardTable.keys[3]) return;

        // -1 marks no previous demand, so the first computation raises no alert. An increase
        // requests 18 and a decrease requests 19.
        if ((workersAvailable != computeDemand()) &&  (workersAvailable != -1)) {
            workersAvailableIconStep = 0;
            if (workersAvailable < computeDemand())
                requestPlay(18);
            else {
                requestPlay(19);
            }
        }
        workersAvailable = computeDemand();
        recountSupply();
        // Production -1 removes the picked cell from workersUsed on the next recount, because only production >
        // -1 counts there. An event is then queued and screen 32 shows it.
        if ( workersUsed > workersAvailable) {
            Cell cell = pickRandomCell(2, 0);
            cell.production = -1;
            setCursor(cell.col, cell.row);
            updateCursor();

            short[] event = new short[3];
            event[0] = 1;
            event[1] = 0;
            event[2] = 43;
            messageQueue.addElement(event);
            switchScreen(32);
            workersUsedIconStep = 0;
        }
    }

    public byte computeDemand() {

		if (guardKey1 != GuardTable.keys[1]) return 0;

        // Demand starts at 5 and adds resources[9] * (level + 1) / 10 per cell, with integer division
        // for each cell. Example: resources[9] 25 at level 1 adds 5, while 7 at level 0 adds 0. The
        // byte += wraps past 127.
        byte total = 5;
        Vector houses = findCells(10, false, -1);
        for (int j = 0; j < houses.size(); ++j) {
            Cell house = (Cell)houses.elementAt(j);
            total += house.resources[9] * (house.level + 1) / 10;
        }
        return total;
    }

    public void recountSupply() {
		if (guardKey3 != GuardTable.keys[3]) return;

        // Cells of type below 5 or isForeign are skipped. Type t reads row t - 5 of workersPerLevel,
        // columns 0 to level. workersUsed counts only cells with production > -1, while totalWorkerNeed
        // counts them all. Both are bytes and wrap past 127.
        byte oldBudget = workersUsed;
		workersUsed = 0;
        totalWorkerNeed = 0;
        for (int i = 0; i < cells.length; ++i)
            for (int j = 0; j < cells[i].length; ++j) {
                Cell cell = cells[i][j];
                if ((cell.type < 5) || (cell.isForeign))
                    continue;
                for (int k = 0; k < cell.level + 1; ++k) {
                    if (cell.production > -1) {
                        workersUsed += workersPerLevel[(cell.type - 5)][k];
                    }
                    totalWorkerNeed += workersPerLevel[(cell.type - 5)][k];
                }
            }
        // A changed workersUsed restarts workersUsedIconStep.
        if (oldBudget != workersUsed)
            workersUsedIconStep = 0;
    }

    public boolean hasShortage() {

		if (guardKey5 != GuardTable.keys[5]) return false;

        boolean shortage = false;
        // True when the total of all cells, including those with production -1, exceeds workersAvailable.
        if (totalWorkerNeed > workersAvailable)
            shortage = true;
        return shortage;
    }

    public int workersNeeded(Cell cell) {

		if (guardKey2 != GuardTable.keys[2]) return 0;

        // This is the same per-cell sum as recountSupply but ignores production and isForeign. The type
        // must be at least 5, and level + 1 must not exceed the row length.
        int total = 0;
        for (int j = 0; j < cell.level + 1; ++j) {
            total += workersPerLevel[(cell.type - 5)][j];
        }
        return total;
    }

    public void onKeyPressed(int keyCode) {

		if (guardKey2 != GuardTable.keys[2]) return;

        // On in-game screens, busy swallows keys except on screens 28, 32 and 33.
        if (screenId > 23) {
            if ((busy) && (screenId != 33) && (screenId != 32) && (screenId != 28)) {
                return;
            }
            // -7 leaves the game for screen 22 and records screenBeforeMenu for the return. It is
            // ignored while an ending is pending, and it is passed on as a normal key on screen 27
            // outside state 145.
            if (keyCode == -7) {
                if (((screenId == 27) && (game.state == 144)) || (screenId == 32) || (screenId == 33)) {
                    return;
                }
                if ((screenId == 27) && (game.state != 145)) {
                    this.pendingKey = keyCode;
                } else {
                    if (endingKind != 0)
                        return;
                    screenBeforeMenu = screenId;
                    requestPlay(1);
                    switchScreen(22);
                    if (screenStack != null) {
                        screenStack.removeAllElements();
                        cursorStack.removeAllElements();
                    }
                    this.focusIndex = 0;
                    this.scrollOffset = 0;
                }
                return;
            }
        }

        // Screen 1 ignores keys. Everywhere else the key waits in pendingKey for the frame
        // update.
        if (screenId > 1)
            this.pendingKey = keyCode;
    }

    public void onKeyReleased(int keyCode) {

		if (guardKey3 != GuardTable.keys[3]) return;
    }

    // hex-grid cursor movement; odd and even rows are offset from each other
    public void moveCursorKeypad() {

		if (guardKey4 != GuardTable.keys[4]) return;

        switch (this.pendingKey) {
            // Here 6 and 4 zigzag across rows. Example: 6 from an even row goes to row + 1, and 6
            // again goes to column + 1 and back to the starting row, a net step of one column.
            case -4:
            case 54:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorCol < this.mapCols - 1 && this.cursorRow > 0) {
                        ++this.cursorCol;
                        --this.cursorRow;
                    }
                } else if (this.cursorRow < this.mapRows - 1)
                    ++this.cursorRow;
                break;
            case -3:
            case 52:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorRow > 0)
                        --this.cursorRow;
                } else if (this.cursorCol > 0 && this.cursorRow < this.mapRows - 1) {
                    --this.cursorCol;
                    ++this.cursorRow;
                }
                break;
            case -2:
            case 56:
                if (this.cursorRow < this.mapRows - 2)
                    this.cursorRow += 2;
                break;
            case -1:
            case 50:
                if (this.cursorRow > 1)
                    this.cursorRow -= 2;
                break;
            case 49:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorRow > 0)
                        --this.cursorRow;
                } else if (this.cursorCol > 0 && this.cursorRow > 0) {
                    --this.cursorCol;
                    --this.cursorRow;
                }
                break;
            case 51:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorCol < this.mapCols - 1 && this.cursorRow > 0) {
                        ++this.cursorCol;
                        --this.cursorRow;
                    }
                } else if (this.cursorRow > 0)
                    --this.cursorRow;
                break;
            case 55:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorRow < this.mapRows - 1)
                        ++this.cursorRow;
                } else if (this.cursorCol > 0 && this.cursorRow < this.mapRows - 1) {
                    --this.cursorCol;
                    ++this.cursorRow;
                }
                break;
            case 57:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorCol < this.mapCols - 1 && this.cursorRow < this.mapRows - 1) {
                        ++this.cursorCol;
                        ++this.cursorRow;
                    }
                } else if (this.cursorRow < this.mapRows - 1)
                    ++this.cursorRow;
                break;
            default:
                break;
        }
    }

    public void moveCursor() {

		if (guardKey5 != GuardTable.keys[5]) return;

        // Unlike moveCursorKeypad, 4 and 6 move straight along the row, and the diagonals follow
        // the half-cell offset of odd rows.
        switch (this.pendingKey) {
            case -4:
            case 54:
                if (this.cursorCol < this.mapCols - 1)
                    ++this.cursorCol;
                break;
            case -3:
            case 52:
                if (this.cursorCol > 0)
                    --this.cursorCol;
                break;
            case -2:
            case 56:
                if (this.cursorRow < this.mapRows - 2)
                    this.cursorRow += 2;
                break;
            case -1:
            case 50:
                if (this.cursorRow > 1)
                    this.cursorRow -= 2;
                break;
            case 49:
                if ((this.cursorRow & 0x1) == 0) {
                    if (this.cursorCol > 0 && this.cursorRow > 0) {
                        --this.cursorCol;
                        --this.cursorRow;
                    }
                } else if (this.cursorRow > 0)
                    --this.cursorRow;
                break;
            case 51:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorCol < this.mapCols - 1 && this.cursorRow > 0) {
                        ++this.cursorCol;
                        --this.cursorRow;
                    }
                } else if (this.cursorRow > 0)
                    --this.cursorRow;
                break;
            case 55:
                if ((this.cursorRow & 0x1) == 0) {
                    if ((this.cursorCol > 0) && (this.cursorRow < this.mapRows - 1)) {
                        --this.cursorCol;
                        ++this.cursorRow;
                    }
                } else if (this.cursorRow < this.mapRows - 1)
                    ++this.cursorRow;
                break;
            case 57:
                if ((this.cursorRow & 0x1) > 0) {
                    if ((this.cursorCol < this.mapCols - 1) && (this.cursorRow < this.mapRows - 1)) {
                        ++this.cursorCol;
                        ++this.cursorRow;
                    }
                } else if (this.cursorRow < this.mapRows - 1)
                    ++this.cursorRow;
                break;
            default:
                break;
        }
    }

	/**
	 * The cursor stays within boxRows-1 .. lineCount. Up and down keys are ignored, and left
	 * unconsumed, until the choices are shown.
	 */
	public void handleTextBoxInput()
	{
		if(guardKey2 != GuardTable.keys[2])
			return;

		switch(pendingKey)
		{
			case -5:
			case 53:
				// On the last page with the choices already shown, confirming closes the text and
				// drops all queued pages.
				if(pagesLeft <= 1 && textRevealed)
				{
					messageQueue = new Vector();
					paused = false;
					switchScreen(26);
					break;
				}

				if(!textRevealed)
				{
					// The first confirm on a page reveals the choice labels instead of advancing.
					cursor = boxRows-1;
					textRevealed = true;
					boxDirty = true;
					revealedLines = textLines;
					break;
				}

				// pagesLeft counts the pages still to show, including the current one, so pages
				// are read from the front. For example, with 3 queued and pagesLeft 3, this shows
				// element 3-2 = 1.
				pagesLeft--;
				initText((short[])messageQueue.elementAt(messageQueue.size()-pagesLeft));
				reserved();
				break;

			case -2:
			case 56:
				if(!textRevealed) return;

				// move cursor down
				if(cursor < lineCount)
				{
					cursor++;
					boxDirty = true;
				}

				break;

			case -1:
			case 50:
				if(!textRevealed) return;

				// move cursor up
				if(cursor >= boxRows)
				{
					cursor--;
					boxDirty = true;
				}

				break;
		}

		pendingKey = 0;
	}

	public void handleMapInput()
	{
		if(guardKey4 != GuardTable.keys[4])
			return;

		// Key -6 during fast forward only stops it. Clearing pendingKey keeps the -6 case below
		// from starting another round.
		if(fastForward && pendingKey == -6)
		{
			fastForward = false;
			busy = false;
			pendingKey = 0;
		}

		if(pendingKey == 48)
		{
			// A sound is played only on resume. Screens above 23 get a random one from 2..10, and
			// screens 3..23 get sound 1.
			if(paused)
			{
				if(screenId > 23)
					requestPlay(randomBetween(2, 10));
				else if(screenId > 2)
					requestPlay(1);
			}

			paused = !paused;
			dialogOpen = false;
			introFrames = 0;

			boxDirty = true;
			game.redraw = true;
		}

		// While paused, busy or showing a dialog, keys are swallowed without moving the cursor.
		if(busy || paused || dialogOpen)
		{
			pendingKey = 0;
			return;
		}

		// move the control
		if(settings[3] == 1)
			moveCursor();
		else moveCursorKeypad();

		switch(pendingKey)
		{
			case -6:
				// Shows the first of the 3 exclusive slots with a positive [1]. Setting [1] to 0
				// means each slot is shown once. If none is pending, fast forward starts instead.
				noticeIndex = -1;

				// Get the first exclusive unit
				for(int i = 0; i < 3; i++)
					if(notices[i][1] > 0)
					{
						noticeIndex = i;
						break;
					}

				if(noticeIndex != -1)
				{
					notices[noticeIndex][1] = 0;

					currentText =
							(new StringBuffer())
							.append(getString(33))
							.append(" ").append(notices[noticeIndex][2]+1).append(":\n")
							.append(getString(notices[noticeIndex][7]))
							.toString();
					int soundId = 38;

					// Message 45 also names an item ([3]) and an amount ([4]) and uses picture 37
					// instead of 38.
					if (notices[noticeIndex][7] == 45)
					{
						currentText =  (new StringBuffer()).append(currentText).append("\n").append(getString(resourceNameIds[notices[noticeIndex][3]])).append(" ").append(notices[noticeIndex][4]).toString();
						soundId = 37;
					}

					if ((noticeCells[noticeIndex]) != null)
					{
						setCursor(noticeCells[noticeIndex].col, noticeCells[noticeIndex].row);
						queueMessage(0, -2);
						busy = true;
					}

					requestPlay(soundId);
				}
				else
				{
					fastForward = true;
					fastForwardStartDay = daysPassed;
				}

				busy = true;
				break;

			case -5:
			case 53:
				game.previous = 0;
				game.open(cells[cursorRow][cursorCol].type);
				break;

			case 35:
				setCursor(townCell.col, townCell.row);
				break;

			case 42:
				game.open(143);
				break;
		}

		updateCursor();
		pendingKey = 0;
	}

	/** typing 0-8-3-6-7-5-2-7 raises the unlocked level in the save data to 13 */
	public void checkKeySequence()
	{
		if(guardKey6 != GuardTable.keys[6])
			return;

		switch(pendingKey)
		{
			// '0' always restarts the sequence and consumes the key, even in the middle of an
			// earlier attempt.
			case 48:
				for(int i = 0; i < keySequenceHits.length; i++)
					keySequenceHits[i] = false;

				keySequenceHits[0] = true;
				keySequenceStep = 1;
				pendingKey = 0;
				break;

			case 50:
				if((keySequenceStep != 0) && (keySequenceHits[(keySequenceStep - 1)] == true) && (keySequenceStep == 6))
				{
					keySequenceHits[keySequenceStep] = true;
					keySequenceStep += 1;
					pendingKey = 0;
					break;
				}

				for(int i = 0; i < keySequenceHits.length; i++)
					keySequenceHits[i] = false;

				keySequenceStep = 0;
				break;

			case 51:
				if((keySequenceStep != 0) && (keySequenceHits[(keySequenceStep - 1)] == true) && (keySequenceStep == 2))
				{
					keySequenceHits[keySequenceStep] = true;
					keySequenceStep += 1;
					pendingKey = 0;
					break;
				}

				for(int i = 0; i < keySequenceHits.length; i++)
					keySequenceHits[i] = false;

				keySequenceStep = 0;
				break;

			case 53:
				if((keySequenceStep != 0) && (keySequenceHits[(keySequenceStep - 1)] == true) && (keySequenceStep == 5))
				{
					keySequenceHits[keySequenceStep] = true;
					keySequenceStep += 1;
					pendingKey = 0;
					break;
				}

				for(int i = 0; i < keySequenceHits.length; i++)
					keySequenceHits[i] = false;

				keySequenceStep = 0;
				break;

			case 54:
				if((keySequenceStep != 0) && (keySequenceHits[(keySequenceStep - 1)] == true) && (keySequenceStep == 3))
				{
					keySequenceHits[keySequenceStep] = true;
					keySequenceStep += 1;
					pendingKey = 0;
					break;
				}

				for(int i = 0; i < keySequenceHits.length; i++)
					keySequenceHits[i] = false;

				keySequenceStep = 0;
				break;

			case 55:
				if((keySequenceStep != 0) && (keySequenceHits[(keySequenceStep - 1)] == true) && (keySequenceStep == 4))
				{
					keySequenceHits[keySequenceStep] = true;
					keySequenceStep += 1;
					pendingKey = 0;
					break;
				}
				else if((keySequenceStep != 0) && (keySequenceHits[(keySequenceStep - 1)] == true) && (keySequenceStep == 7))
				{
					unlockData[1] = 13;
					writeSaveData();
					Display.getDisplay(this).vibrate(300);

					for(int i = 0; i < keySequenceHits.length; i++)
						keySequenceHits[i] = false;

					keySequenceStep = 0;
					break;
				}

				for(int i = 0; i < keySequenceHits.length; i++)
					keySequenceHits[i] = false;

				keySequenceStep = 0;
				break;

			case 56:
				if((keySequenceStep != 0) && (keySequenceHits[(keySequenceStep - 1)] == true) && (keySequenceStep == 1))
				{
					keySequenceHits[keySequenceStep] = true;
					keySequenceStep += 1;
					pendingKey = 0;
					break;
				}

				for(int i = 0; i < keySequenceHits.length; i++)
					keySequenceHits[i] = false;

				keySequenceStep = 0;
				break;

			default:
				if(pendingKey != 0)
				{
					for(int i = 0; i < keySequenceHits.length; i++)
						keySequenceHits[i] = false;
					keySequenceStep = 0;
				}

				break;
		}
	}

	/**
	 * game.items holds pairs whose odd entries are target modes, so panelSelection always steps by
	 * 2 and points at a pair. panelStack is a stack of saved panelSelection values with panelDepth
	 * as its depth.
	 */
	public void handlePanelInput()
	{
		if(guardKey2 != GuardTable.keys[2])
			return;

		switch(pendingKey)
		{
			case -7:
				if(game.current == 115)
					break;

				// Target 100 ends the dialog instead of opening a mode.
				if(game.items[1] == 100)
				{
					closePanel();
					break;
				}

				// "save" current mode
				backChosen = true;
				game.previous = game.current;

				// set panelSelection to previous mode and retrieve it
				if(panelDepth > 0)
					panelDepth--;

				// Back pops one saved position and opens the mode in game.items[1]. The stack
				// never goes below depth 0.
				panelSelection = panelStack[panelDepth];
				game.open(game.items[1]);

				break;

			case -6:
			case -5:
			case 53:
				pendingKey = 0;

				if(panelSelection == 0)
					backChosen = true;
				else backChosen = false;

				if(game.items[(panelSelection + 1)] == 100)
				{
					closePanel();
					break;
				}

				// Targets 181..188 open directly and leave the stack untouched.
				if(((game.items[(panelSelection + 1)] >= 185) && (game.items[(panelSelection + 1)] <= 188)) ||
						((game.items[(panelSelection + 1)] >= 181) && (game.items[(panelSelection + 1)] <= 184)))
				{
					game.open(game.items[(panelSelection + 1)]);
					break;
				}

				// These modes replace the current one instead of nesting, so the stack is popped
				// rather than pushed. Leaving mode 174 from a non-first entry pops twice.
				if ((game.items[(panelSelection + 1)] != 111) && ((backChosen) || (game.items[(panelSelection + 1)] == cells[cursorRow][cursorCol].type) || ((game.current >= 168) && (game.current <= 173)) || ((game.current >= 126) && (game.current <= 138))))
				{
					// "save" current mode
					game.previous = game.current;
					game.open(game.items[(panelSelection + 1)]);

					// set panelSelection to previous mode and retrieve it
					if(panelDepth > 0)
					{
						panelDepth--;

						if((game.previous == 174) && (panelSelection != 0))
						{
							panelDepth--;
						}
					}

					panelSelection = panelStack[panelDepth];
					// The restored index is checked against game.items after the open and falls
					// back to 0 when out of range.
					if(game.items.length-1 < panelSelection)
					{
						panelSelection = 0;
					}

					break;
				}

				// "save" current mode
				game.previous = game.current;

				// set current mode without clear the mode list
				game.open(game.items[(panelSelection + 1)]);
				// The position is pushed only after the open. panelSelection still holds the entry
				// chosen in the old list.
				panelStack[panelDepth] = (byte)panelSelection;
				panelDepth++;
				panelSelection = 0;

				break;

			case -4:
			case 54:
				// The selection wraps: with 6 entries the indexes run 0, 2, 4, then back to 0.
				// Going back from 0 lands on 4.
				if(panelSelection >= (game.items.length-2))
				{
					panelSelection = 0;
					break;
				}

				panelSelection += 2;
				break;

			case -3:
			case 52:
				if(panelSelection <= 0)
				{
					panelSelection = game.items.length-2;
					break;
				}

				panelSelection -= 2;
				break;

			case -2:
			case 56:
				// Down and up jump straight to the entry whose target is 181 or 185, if the list
				// has one.
				for(int i = 0; i < game.items.length; i += 2)
				{
					if(game.items[i+1] == 181)
					{
						game.open(game.items[i+1]);
						break;
					}
				}

				break;

			case -1:
			case 50:
				for(int i = 0; i < game.items.length; i += 2)
				{
					if(game.items[i+1] == 185)
					{
						game.open(game.items[i+1]);
						break;
					}
				}

				break;

			case 42:
				if(game.current == 143)
					switchScreen(26);

				break;

			case 48:
				if(game.current == 145)
					switchScreen(26);

				break;
		}

		pendingKey = 0;
	}

	public void layoutTextScreen()
	{
		if(guardKey3 != GuardTable.keys[3])
			return;

		reserved();

		// number of text lines that fit on the screen
		game.visibleLines = (screenHeight - spriteInfo[92] - 72) / font.getHeight();

		paused = false;
		introFrames = 0;
		boxDirty = true;
	}

	/**
	 * Handles confirming the open dialog.
	 */
	public void closePanel() {
		if (guardKey6 != GuardTable.keys[6]) {
			return;
		}

		if (game.current == 144) {
			noop();

			// Mode 144 advances the campaign up to level 13. carryOver is set before
			// resetGameState so phaseValue and phaseDirection survive into the next level.
			if (levelWon && currentLevel < 13) {
				campaignMode = true;
				gameStarting = true;
				carryOver = true;

				currentLevel++;
				tickCount = 0;

				resetGameState();

				// Any exception while loading is ignored and play continues with whatever state
				// was set.
				try {
					loadLevel(currentLevel);
				} catch (Exception e) {
				}

				// The unlocked level in unlockData[1] only ever rises, and it is written out only
				// when it does.
				if (unlockData[1] < currentLevel) {
					unlockData[1] = currentLevel;

					writeSaveData();
				}

				autosavePending = true;

				switchScreen(26);
			}
			else {
				focusIndex = 0;
				scrollOffset = 0;

				switchScreen(3);
				requestPlay(1);
			}
		}
		else {
			if (game.kind == 11 && noticeIndex != -1) {
			}

			switchScreen(26);

			if (!messageQueue.isEmpty()) {
				switchScreen(32);
			}
		}

		// current -1 marks that no menu mode is open.
		game.previous = 0;
		game.current = -1;
	}

	public void markGameSprites() {
		if (guardKey2 != GuardTable.keys[2]) {
			return;
		}

		for (int i = 0; i < mapSpriteIds.length; i++) {
			markSpriteWanted(mapSpriteIds[i]);
		}
	}

	public void markMenuSprites() {
		if (guardKey6 != GuardTable.keys[6]) {
			return;
		}

		for (int i = 0; i < menuSpriteIds.length; i++) {
			markSpriteWanted(menuSpriteIds[i]);
		}
	}

	public void idleStageTwo() {
		if (guardKey2 != GuardTable.keys[2]) {
			return;
		}
	}

	public void markPanelSprites() {
		if (guardKey5 != GuardTable.keys[5]) {
			return;
		}

		for (int i = 0; i < panelSpriteIds.length; i++) {
			markSpriteWanted(panelSpriteIds[i]);
		}
	}

	public void idleStageThree() {
		if (guardKey5 != GuardTable.keys[5]) {
			return;
		}
	}

	/** gives a cell of an animated type its tasks */
	public void attachTasks(Cell cell) {
		if (guardKey5 != GuardTable.keys[5]) {
			return;
		}

		switch (cell.type) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 14:
				cell.secondTask = new Task(this, 1, cell, townCell);
				break;

			case 15:
				cell.secondTask = new Task(this, 1, cell, townCell);
				cell.firstTask = new Task(this, 0, cell, null);
				break;
		}
	}

	/**
	 * Only types 5 and above can have tasks. attachTasks gives tasks to types 5..9, 14 and 15
	 * and ignores the rest.
	 */
	public void attachAllTasks() {
		if (guardKey2 != GuardTable.keys[2]) {
			return;
		}

		int i = mapRows, j;

		while (--i >= 0) {
			j = mapCols;

			while (--j >= 0) {
				Cell cell = cells[i][j];

				if (cell.type >= 5) {
					attachTasks(cell);
				}
			}
		}
	}

	public void resetCell(Cell cell) {
		if (guardKey2 != GuardTable.keys[2]) {
			return;
		}

		cell.type = 0;
		if (cell.type >= 0 && cell.type < 5)
		{
			cell.variant = (byte)randomBetween(0, 3);
		}
		cell.production = 0;
		cell.level = 0;

		for (int i = 0; i < 3; i++) {
			cell.amounts[i] = 0;
			cell.capacities[i] = 0;
		}

		for (int i = 14; --i >= 0; )
			cell.resources[i] = 0;

		cell.rate = 0;
		cell.timer = 0;
		cell.accumulated = 0;
		cell.rateOffset = 0;

		cell.pendingLevel = 0;

		// Tasks are cancelled before being dropped so they stop acting on the reset cell.
		if (cell.firstTask != null) {
			cell.firstTask.dispose(true);
			cell.firstTask = null;
		}

		if (cell.secondTask != null) {
			cell.secondTask.dispose(true);
			cell.secondTask = null;
		}
	}

	/** reset game to afresh session */
	private void resetGameState() {
		if (guardKey3 != GuardTable.keys[3]) {
			return;
		}

		activeGroup = 0;
		unitGroups.removeAllElements();
		tickCount = 0;
		daysPassed = 0;
		resetSlots();
		noticeIndex = -1;
		periodActive = false;
		bankruptcyEnabled = false;
		tributeEnabled = false;
		randomEventsOff = true;
		periodLength = -1;
		periodStart = -1;
		nextPeriodTick = -1;
		answerSelected = true;
		// carryOver keeps phaseValue and phaseDirection for a single reset, then is cleared.
		if (!carryOver) {
			phaseValue = 50;
			phaseDirection = 0;
		}
		carryOver = false;
		populationCount = 0;
		fightsWon = 0;
		fightsLost = 0;
		scriptCounter = 0;
		game.scroll = 0;
		autoSaveTicks = 0;
		stepIndex = 0;
		busy = false;
		fastForward = false;
		currentText = null;
		messageCell = null;
		objectiveMessages = new byte[8][2];
		objectiveCount = 0;
		messageQueue = new Vector();
		walkers = new Vector();
		fights = new Vector();
		endingKind = 0;
		primaryEventsEnabled = true;
		secondaryEventsEnabled = false;
		primaryEventTimer = 450;
		secondaryEventTimer = 1050;
		workersAvailable = -1;
		tributeTimer = 4500;
	}

	private void initEffects()
	{
		if(guardKey7 != GuardTable.keys[7])
			return;

		effectGroups = new short[8][20];
		effectSlots = new short[64][6];
		clearEffectSlots();
	}

	/** marks all effect groups and particle slots as free */
	private void clearEffectSlots()
	{
		if(guardKey5 != GuardTable.keys[5])
			return;

		int i = 8;
		while(--i >= 0)
			effectGroups[i][0] = -1;

		int j = 64;
		while(--j >= 0)
			effectSlots[j][0] = -1;
	}

	private void tickEffectSlot(int effectSlotId)
	{
		if(guardKey2 != GuardTable.keys[2])
			return;

		// -1 in [0] marks a free slot. The slot first waits, then shows frames 3, 2, 1, 0 for
		// [4]+1 ticks each, then frees itself. For example, with a span of 2 a particle lasts 12
		// ticks after its wait.
		if(effectSlots[effectSlotId][0] != -1)
		{
			if(effectSlots[effectSlotId][0] > 0)
			{
				effectSlots[effectSlotId][0]--;
			}
			else if(effectSlots[effectSlotId][5] > 0)
			{
				effectSlots[effectSlotId][5]--;
			}
			else if(effectSlots[effectSlotId][3] == 0)
			{
				effectSlots[effectSlotId][0] = -1;
			}
			else
			{
				effectSlots[effectSlotId][3]--;
				effectSlots[effectSlotId][5] = effectSlots[effectSlotId][4];
			}
		}
	}

	/** recalculate params of effect by effectSlot index */
	private void spawnEffect(int effectSlotId, int baseX, int baseY, int rangeX, int rangeY, int minWait, int maxWait, int minFrameSpan, int maxFrameSpan)
	{
		if(guardKey3 != GuardTable.keys[3])
			return;

		effectSlots[effectSlotId][0] = (short)randomBetween(minWait, maxWait);
		effectSlots[effectSlotId][1] = (short)(baseX+randomBetween(0, rangeX));
		effectSlots[effectSlotId][2] = (short)(baseY+randomBetween(0, rangeY));
		effectSlots[effectSlotId][3] = 3;
		effectSlots[effectSlotId][4] = (short)randomBetween(minFrameSpan, maxFrameSpan);
		effectSlots[effectSlotId][5] = effectSlots[effectSlotId][4];
	}

	private void updateEffects()
	{
		if(guardKey6 != GuardTable.keys[6])
			return;

		int i = 8;
		int dropped;

		while(--i >= 0)
		{
			// dropped counts particle references already dropped. While [0] frames remain, finished
			// particles are respawned in the same slot. After that they are dropped, and the group
			// is freed once all are gone.
			if(effectGroups[i][0] != -1)
			{
				dropped = 0;

				for(int k = 0; k < effectGroups[i][1]; k++)
				{
					short effectSlotId = effectGroups[i][12+k];
					if(effectSlotId == -1)
					{
						dropped++;
					}
					else if(effectSlots[effectSlotId][0] != -1)
					{
						tickEffectSlot(effectSlotId);
					}
					else if(effectGroups[i][0] > 0)
					{
						spawnEffect(effectSlotId, effectGroups[i][4], effectGroups[i][5], effectGroups[i][6], effectGroups[i][7], effectGroups[i][8], effectGroups[i][9], effectGroups[i][10], effectGroups[i][11]);
					}
					else
					{
						effectGroups[i][12+k] = -1;
					}
				}

				if(effectGroups[i][0] > 0)
				{
					effectGroups[i][0]--;
					continue;
				}

				if(dropped == effectGroups[i][1])
				{
					effectGroups[i][0] = -1;
					unregisterEffectFromCell(i);
				}
			}
		}
	}

	private void drawEffectGroup(Graphics graphics, int effectGroupId)
	{
		if(guardKey5 != GuardTable.keys[5])
			return;

		if(effectGroups[effectGroupId][0] != -1)
		{
			for(int j = 0; j < effectGroups[effectGroupId][1]; j++)
			{
				short effectSlotId = effectGroups[effectGroupId][12 + j];

				// Particles are drawn only after their wait has run out. Sprite slot 28 is
				// overwritten as scratch for each one.
				if((effectSlotId != -1) && (effectSlots[effectSlotId][0] != -1) && (effectSlots[effectSlotId][0] == 0))
				{
					final int x = cellPixelX(effectGroups[effectGroupId][2], effectGroups[effectGroupId][3]) + effectSlots[effectSlotId][1];
					final int y = cellPixelY(effectGroups[effectGroupId][3]) + effectSlots[effectSlotId][2];

					drawFrame[28] = (byte)effectSlots[effectSlotId][3];
					spriteX[28] = (short)x;
					spriteY[28] = (short)y;

					drawSprite(graphics, 28);
				}
			}
		}
	}

	/** starts a group of at most 8 particles in a free group slot */
	public void spawnEffectGroup(int effectFrames, int particleCount, int cellCol, int cellRow, int baseX, int baseY, int rangeX, int rangeY, int minWait, int maxWait, int minFrameSpan, int maxFrameSpan)
	{
		if(guardKey1 != GuardTable.keys[1])
			return;

		int i = 8;
		int limit;

		// At most 8 particles, because the group has only entries [12..19] for slot indexes.
		if(particleCount < 8)
			limit = particleCount;
		else limit = 8;

		// The first free group is taken, searching from 7 down. If all 8 groups are busy, nothing
		// is started.
		while(--i >= 0)
		{
			if(effectGroups[i][0] != -1)
				continue;

			effectGroups[i][1] = 0;
			effectGroups[i][2] = (short)cellCol;
			effectGroups[i][3] = (short)cellRow;
			effectGroups[i][4] = (short)baseX;
			effectGroups[i][5] = (short)baseY;
			effectGroups[i][6] = (short)rangeX;
			effectGroups[i][7] = (short)rangeY;
			effectGroups[i][8] = (short)minWait;
			effectGroups[i][9] = (short)maxWait;
			effectGroups[i][10] = (short)minFrameSpan;
			effectGroups[i][11] = (short)maxFrameSpan;

			short spawned = 0;

			for(short slot = 0; (slot < 64) && (spawned < limit); slot++)
			{
				if(effectSlots[slot][0] == -1)
				{
					spawnEffect(slot, baseX, baseY, rangeX, rangeY, minWait, maxWait, minFrameSpan, maxFrameSpan);
					effectGroups[i][12+spawned] = slot;
					spawned++;
				}
			}

			// When no particle slot is free, [0] stays -1 and the group remains unused.
			if (spawned != 0)
			{
				effectGroups[i][0] = (short)effectFrames;
				effectGroups[i][1] = spawned;
				registerEffectOnCell(i);
			}

			for(; spawned < 8; spawned++)
				effectGroups[i][12+spawned] = -1;

			break;
		}
	}

	private void registerEffectOnCell(int effectGroupId)
	{
		if(guardKey7 != GuardTable.keys[7])
			return;

		Cell cell = cells[effectGroups[effectGroupId][3]][effectGroups[effectGroupId][2]];

		int i = 8;
		while(--i >= 0)
		{
			// A cell holds at most 8 effect ids. When all are taken, the group is not recorded and
			// effectCount does not change.
			if(cell.effectIds[i] == -1)
			{
				cell.effectIds[i] = (byte)effectGroupId;
				cell.effectCount++;
				break;
			}
		}
	}

	private void unregisterEffectFromCell(int effectGroupId)
	{
		if(guardKey1 != GuardTable.keys[1])
			return;

		// The cell is looked up only when the stored row and column pass this bounds check. An id
		// that is not found leaves the cell unchanged.
		if(effectGroups[effectGroupId][3] >= 0 && effectGroups[effectGroupId][3] < cells.length && effectGroups[effectGroupId][2] >= 0 && effectGroups[effectGroupId][2] < cells[0].length)
		{
			Cell cell = cells[effectGroups[effectGroupId][3]][effectGroups[effectGroupId][2]];

			int i = 8;
			do
			{
				i--;
				if(i < 0)
					return;
			}
			while (cell.effectIds[i] != effectGroupId);
			cell.effectIds[i] = -1;
			cell.effectCount--;
		}
	}

	public void paintScreen(Graphics graphics) {
		if (guardKey2 != GuardTable.keys[2]) {
			return;
		}

		graphics.setFont(font);

		switch(screenId) {
			case 0:
				String message = messageText;

				graphics.setColor(0x0000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xffffff);
				graphics.drawString(message, screenWidth / 2 - font.stringWidth(message) / 2, screenHeight / 2 - font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);

				break;

			case 1:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				if(images[38] != null)
				{
					graphics.drawImage(images[38], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				}

				break;
		}

		// Screens 0 and 1 are drawn here; every higher screen is drawn by paintMenuOrGameScreen.
		if (screenId > 1) {
			paintMenuOrGameScreen(graphics);
		}
	}

    /**
     * Paints the current frame. A dialog covers everything. ScreenIds up to 23 are menus, and
     * higher ids are game screens.
     */
    private void paintMenuOrGameScreen(Graphics g) {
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
                String resumePrompt = Townsmen4.getString(129);
                resumePrompt = resumePrompt + " '" + Townsmen4.getString(106) + "'";
                g.setColor(16777215);
                g.drawString(resumePrompt, Townsmen4.screenWidth / 2 - Townsmen4.font.stringWidth(resumePrompt) / 2, Townsmen4.screenHeight / 2 - Townsmen4.font.getHeight() / 2, 20);
                return;
            case 33:
                drawDuel(g);
                if (dialogOpen) {
                    String overlayPrompt = Townsmen4.getString(129);
                    overlayPrompt = overlayPrompt + " '" + Townsmen4.getString(106) + "'";
                    g.setColor(16777215);
                    g.drawString(overlayPrompt, Townsmen4.screenWidth / 2 - Townsmen4.font.stringWidth(overlayPrompt) / 2, Townsmen4.screenHeight / 2 - Townsmen4.font.getHeight() / 2, 20);
                    return;
                }
                break;
            case 32:
                if (boxDirty) {
                    // Only the first five frames after activation clear and repaint the whole map
                    // and HUD. After that, paintTextBox(g) redraws on top without clearing.
                    if (introFrames < 5) {
                        g.setColor(0);
                        g.fillRect(0, 0, Townsmen4.screenWidth, Townsmen4.screenHeight);
                        paintMap(g);
                        drawHud(g);
                        ++introFrames;
                    }
                    paintTextBox(g);
                    // Active is a one-shot flag. The full repaint happens once per activation.
                    boxDirty = false;
                }
                if (textIcon != -1) {
                    // Actions other than 31, 36 and 37 use a single frame, so animFrame returns to
                    // 0 after every draw.
                    byte[] frames = { 0 };
                    switch (textIcon) {
                    case 31:
                    case 36: {
                        frames = new byte[] { 0, 0, 1, 1, 2, 2, 1, 1 };
                        break;
                    }
                    case 37: {
                        frames = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 2, 2 };
                        break;
                    }
                    }
                    // AnimFrame indexes the frame table and must stay below its length. It is
                    // reset when it reaches the length, so each table loops.
                    drawFrame[textIcon] = frames[animFrame];
                    spriteX[textIcon] = 0;
                    spriteY[textIcon] = (short)textIconY;
                    drawSprite(g, textIcon);
                    ++animFrame;
                    if (animFrame >= frames.length) {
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
                    String waitText = messageText;
                    g.setColor(16777215);
                    g.drawString(waitText, Townsmen4.screenWidth / 2 - Townsmen4.font.stringWidth(waitText) / 2, Townsmen4.screenHeight / 2 - Townsmen4.font.getHeight() / 2, 20);
                }
                else {
                    paintMap(g);
                }
                drawHud(g);
                if (!fastForward) {
                    if (bubbleVisible) {
                        drawInfoBubble(g);
                    }
                    // iconSlot ends as the number of positive notices[i][1] minus one. Icons go from
                    // right to left: with two qualifying rows they are drawn at x=7, then at x=0.
                    int iconSlot = -1;
                    for (int i = 0; i < 3; ++i) {
                        if (notices[i][1] > 0) {
                            ++iconSlot;
                        }
                    }
                    // No qualifying row at all draws a single icon with frame 1 at x=0.
                    if (iconSlot == -1) {
                        drawFrame[57] = 1;
                        drawSprite(g, 57, 0, Townsmen4.screenHeight - 28);
                    }
                    for (int j = 0; j < 3; ++j) {
                        if (notices[j][1] > 0) {
                            drawFrame[57] = 0;
                            drawSprite(g, 57, 0 + iconSlot * 7, Townsmen4.screenHeight - 28);
                            --iconSlot;
                        }
                    }
                    return;
                }
                break;
            }
            }
        } else {
            paintMenuScreen(g);
        }
    }
    
    /**
     * Places sprite i at the given point plus a 2-pixel margin, then draws it.
     */
    private void drawSprite(Graphics g, int i, int x, int y) {
        if (Townsmen4.guardKey6 != GuardTable.keys[6]) return;
        spriteX[i] = (short)(x + 2);
        spriteY[i] = (short)(y + 2);
        drawSprite(g, i);
    }
    
    private void drawHud(Graphics g) {
        if (Townsmen4.guardKey2 != GuardTable.keys[2]) return;
        // Wraps the counter into 1..365. A remainder of 0 shows as 365, so daysPassed 364 gives 365
        // and 365 gives 1.
        int day = (daysPassed + 1) % 365;
        if (day == 0) {
            day = 365;
        }
        // Caps the shown value at 99999, five digits at 7 pixels each, so it fits against the
        // right edge.
        int money = (townCell.resources[9] < 99999) ? townCell.resources[9] : 99999;
        for (int i = 0; i < Townsmen4.screenWidth; i += 20) {
            drawFrame[50] = 0;
            spriteX[50] = (short)i;
            spriteY[50] = 0;
            drawSprite(g, 50);
            drawFrame[52] = 0;
            spriteX[52] = (short)i;
            spriteY[52] = 13;
            drawSprite(g, 52);
        }
        int x = 0;
        drawFrame[53] = 0;
        spriteX[53] = (short)0;
        spriteY[53] = 0;
        drawSprite(g, 53);
        int stepA = 0;
        // Each indicator is a one-shot animation. An index of -1 means idle and shows frame 0.
        // Otherwise the index steps forward one entry per paint. One step past the last entry it
        // returns to -1 and shows entry 0 again.
        if (dayIconStep == -1 || dayIconStep >= dayIconFrames.length - 1) {
            dayIconStep = -1;
        }
        else {
            stepA = ++dayIconStep;
        }
        drawFrame[54] = (byte)dayIconFrames[stepA];
        spriteX[54] = (short)0;
        spriteY[54] = (short)11;
        drawSprite(g, 54);
        drawNumber(g, day, 28, 2, 55);
        // The four HUD panels sit 36 pixels apart.
        x += 36;
        drawFrame[53] = 0;
        spriteX[53] = (short)x;
        spriteY[53] = 0;
        drawSprite(g, 53);
        int stepB = 0;
        if (workersUsedIconStep == -1 || workersUsedIconStep >= workersUsedIconFrames.length - 1) {
            workersUsedIconStep = -1;
        }
        else {
            stepB = ++workersUsedIconStep;
        }
        drawFrame[54] = (byte)workersUsedIconFrames[stepB];
        spriteX[54] = (short)x;
        spriteY[54] = (short)11;
        drawSprite(g, 54);
        int budgetSprite = 55;
        // The workersUsed number uses digit sprite 56 instead of 55 while hasShortage() is true.
        if (hasShortage()) {
            budgetSprite = 56;
        }
        drawNumber(g, workersUsed, x + 28, 2, budgetSprite);
        x += 36;
        drawFrame[53] = 0;
        spriteX[53] = (short)x;
        spriteY[53] = 0;
        drawSprite(g, 53);
        int stepC = 0;
        if (workersAvailableIconStep == -1 || workersAvailableIconStep >= workersAvailableIconFrames.length - 1) {
            workersAvailableIconStep = -1;
        }
        else {
            stepC = ++workersAvailableIconStep;
        }
        drawFrame[54] = (byte)workersAvailableIconFrames[stepC];
        spriteX[54] = (short)x;
        spriteY[54] = (short)11;
        drawSprite(g, 54);
        drawNumber(g, workersAvailable, x + 28, 2, 55);
        x += 36;
        drawFrame[53] = 0;
        spriteX[53] = (short)x;
        spriteY[53] = 0;
        drawSprite(g, 53);
        int stepD = 0;
        if (moneyIconStep == -1 || moneyIconStep >= moneyIconFrames.length - 1) {
            moneyIconStep = -1;
        }
        else {
            stepD = ++moneyIconStep;
        }
        drawFrame[54] = (byte)moneyIconFrames[stepD];
        spriteX[54] = (short)x;
        spriteY[54] = (short)11;
        drawSprite(g, 54);
        drawNumber(g, money, Townsmen4.screenWidth - 2 - 7, 2, 55);
    }
    
    /**
     * Draws value right-aligned, ending at x=rightX, one digit sprite per character, 7 pixels apart.
     */
    private void drawNumber(Graphics g, final int value, final int rightX, final int y, final int sprite) {
        if (Townsmen4.guardKey1 != GuardTable.keys[1]) return;
        String s = new StringBuffer().append("").append(value).toString();
        for (int i = 0; i < s.length(); ++i) {
            // Digit i is value % 10^(i+1) / 10^i. Power returns 0 for exponent 0, so 1 is used as the
            // divisor there. For 305: i=0 gives 5, i=1 gives 0, i=2 gives 3.
            drawFrame[sprite] = (byte)(value % power(10, i + 1) / ((power(10, i) == 0) ? 1 : power(10, i)));
            spriteX[sprite] = (short)(rightX - 7 * i);
            spriteY[sprite] = (short)y;
            drawSprite(g, sprite);
        }
    }
    
    /**
     * Returns base raised to exponent for exponent >= 1. It returns 0, not 1, when either argument is 0, and also
     * when the guard fails.
     */
    public int power(final int base, final int exponent) {
        if (Townsmen4.guardKey5 != GuardTable.keys[5]) return 0;
        if (base == 0 || exponent == 0) {
            return 0;
        }
        int result = base;
        for (int i = 1; i < exponent; ++i) {
            result *= base;
        }
        return result;
    }
    
    /**
     * Draws the info bubble over the cursor cell: a kind icon, stage dots and a 29-pixel progress
     * bar.
     */
    private void drawInfoBubble(final Graphics graphics) {
        if (Townsmen4.guardKey0 != GuardTable.keys[0]) return;
        final Cell cell = cells[cursorRow][cursorCol];
        // B is the cell's kind. Production -1 means none. Type 11 stores the kind in the production itself.
        // Other types look it up in optionProducts, which has three entries per type.
        byte kind = 0;
        if (cell.production == -1) {
            kind = -1;
        }
        else if (cell.type == 11) {
            kind = cell.production;
        }
        else {
            kind = optionProducts[cell.type * 3 + cell.production];
        }
        // Types below 5 with no kind and no running timer show nothing.
        if (cell.type < 5 && kind == -1 && cell.timer == 0) return;
        final int drawX = cellPixelX(cursorCol, cursorRow);
        final int drawY = cellPixelY(cursorRow) + lowestSpriteOffset(cell);
        final int bubbleX = drawX + 11;
        final int bubbleY = drawY - 24;
        if (cell.type >= 0 && cell.type < 5) {
            drawFrame[22] = 1;
        }
        else {
            drawFrame[22] = 0;
        }
        spriteX[22] = (short)bubbleX;
        spriteY[22] = (short)bubbleY;
        drawSprite(graphics, 22);
        int kindIndex = 0;
        if (cell.type != 0) {
            int icon = cellKindIcon(cell);
            if (cell.type >= 0 && cell.type < 5) {
                int kindCount = 0;
                for (int j = 0; j < 3; ++j) {
                    if (optionProducts[cell.type * 3 + j] != -1) {
                        ++kindCount;
                    }
                }
                // When a type below 5 has several kinds, the icon cycles every 15 ticks.
                // ProductionTicks 0..15 picks kind 0, 16..30 picks kind 1, and higher picks kind
                // 2.
                if (kindCount > 1) {
                    if (kindCycleTicks <= 15) {
                        kindIndex = 0;
                    }
                    else if (kindCycleTicks <= 30) {
                        kindIndex = 1;
                    }
                    else {
                        kindIndex = 2;
                    }
                }
                icon = resourceIcons[optionProducts[cell.type * 3 + kindIndex]];
                if (kindCount > 1) {
                    // The counter wraps at 15 times the kind count. With two kinds it wraps at 30,
                    // so kind 2 is never picked.
                    if (kindCycleTicks == 15 * kindCount) {
                        kindCycleTicks = -1;
                    }
                    ++kindCycleTicks;
                }
            }
            if (icon >= 0) {
                drawFrame[20] = (byte)icon;
                spriteX[20] = (short)(drawX + 15);
                spriteY[20] = (short)(drawY - 14);
                drawSprite(graphics, 20);
            }
        }
        int barColor = 16776960;
        int barValue = 0;
        int barMax = 0;
        // While the timer runs, the bar shows elapsed time out of a total of cost × 150 ticks. A
        // cost of 2 gives 300, so timer 100 shows 200/300.
        if (cell.timer > 0) {
            barColor = 255;
            if (cell.type >= 5) {
                if (cell.pendingLevel > 0) {
                    // Buildings being upgraded (pendingLevel > 0) take their cost from buildDays. New
                    // ones take it from downgradeDays at the next stage.
                    barMax = buildDays[cell.type - 5][cell.pendingLevel - 1] * 150;
                }
                else {
                    barMax = downgradeDays[cell.type - 5][cell.level + 1] * 150;
                }
            }
            else {
                barMax = terrainDays[cell.type] * 150;
            }
            barValue = barMax - cell.timer;
        }
        else if (cell.type >= 5) {
            int dotX = drawX + 25;
            final int dotY = drawY - 14;
            // Draws one dot per stage from 0 to cell.level inclusive, 11 pixels apart.
            for (int k = 0; k <= cell.level; ++k) {
                spriteX[23] = (short)dotX;
                spriteY[23] = (short)dotY;
                drawSprite(graphics, 23);
                dotX += 11;
            }
            if (cell.isForeign && walkers.size() > 0 && cell.type != 10) {
                // Working types 9 and 11 show a full bar. Other types show their task's reload
                // out of 1050, in a separate colour.
                switch (cell.type) {
                case 11:
                case 9:
                        barValue = 1;
                        barMax = 1;
                        break;
                    default:
                        for (int l = 0; l < walkers.size(); ++l) {
                            final Task task = (Task)walkers.elementAt(l);
                            if (cell == task.location) {
                                barValue = task.reload;
                                barMax = 1050;
                                barColor = 16711680;
                            }
                        }
                        break;
                }
            }
            else {
                switch (cell.type) {
                case 13:
                    barValue = game.currentValue(cell);
                    barMax = game.maxValue(cell);
                    break;
                case 12:
                    barValue = game.currentValue();
                    barMax = game.maxValue();
                    break;
                case 10:
                    barValue = cell.resources[9];
                    barMax = 100;
                    break;
                default:
                    if (cell.production == -1) {
                        barValue = (barMax = 0);
                        break;
                    }
                    else if ((cell.type == 5 && cell.production == 2) || (cell.type == 9 && cell.production == 1) || (cell.type == 11 && cell.production > -1)) {
                        // A type-11 cell whose resources[9] is negative shows an empty bar.
                        if (cell.type == 11 && cell.resources[9] < 0) {
                            barValue = (barMax = 0);
                            break;
                        }
                        barValue = (barMax = 1);
                        break;
                    }
                    else {
                        // The bar shows the stat named in column 14 of the crop layer for this
                        // level and production, against that stat's limit in storageLimits.
                        barValue = cell.resources[recipes[cell.type - 5][cell.level * 3 + cell.production][14]];
                        barMax = storageLimits[cell.type - 5][recipes[cell.type - 5][cell.level * 3 + cell.production][14]][cell.level];
                        break;
                    }
                }
            }
        }
        else {
            barValue = cell.amounts[kindIndex];
            barMax = cell.capacities[kindIndex];
        }
        final int barX = drawX + 26;
        final int barY = drawY - 18;
        int barWidth = 29;
        if (barMax > 0) {
            if (barValue >= 0) {
                // The percentage is truncated before scaling. 50 of 150 gives 33%, then 29 × 33 /
                // 100 = 9 pixels.
                barWidth = 29 * (100 * barValue / barMax) / 100;
            }
            else {
                barWidth = 29;
            }
        }
        else if (barMax == 0) {
            barWidth = 0;
        }
        graphics.setColor(barColor);
        graphics.fillRect(barX, barY, barWidth, 2);
        graphics.setColor(0);
        // The rest of the 29 pixels is filled with colour 0, so the bar's length is fixed.
        graphics.fillRect(barX + barWidth, barY, 29 - barWidth, 2);
    }
    
    /**
     * Rule layout: [0] kind, [1] subject, [2] threshold, [3] comparison, [4] stage. It returns 2
     * when the rule holds. It returns 0 when the rule fails, or the value from checkCondition. It
     * returns 0 when the guard fails.
     */
    private int evaluateRule(final short[] rule, final boolean softFail) {
        if (Townsmen4.guardKey5 != GuardTable.keys[5]) return 0;
        int result = 2;
        int value = 0;
        switch (rule[0]) {
        case 0:
            result = checkCondition(rule, softFail, townCell.resources[rule[1]]);
            break;
        case 1: {
            // Subject 7 (type 12) compares townCell.level with stage [4]-1 instead of counting
            // cells.
            if (rule[1] + 5 == 12) {
                if (townCell.level < rule[4] - 1) {
                    result = 0;
                    break;
                }
                break;
            }
            else {
                final Vector cells = findCells(rule[1] + 5, false, -1);
                // Counts cells per stage. Stage must be 0..2. If [4] > 0, only stage [4]-1 is
                // counted; otherwise all cells are.
                final int[] levelCounts = new int[3];
                int i = cells.size();
                while (--i >= 0) {
                    ++levelCounts[((Cell)cells.elementAt(i)).level];
                }
                int count;
                if (rule[4] > 0) {
                    count = levelCounts[rule[4] - 1];
                }
                else {
                    count = cells.size();
                }
                result = checkCondition(rule, softFail, count);
                break;
            }
        }
        case 2: {
            switch (rule[1]) {
            case 0:
                value = daysPassed + 1;
                break;
            case 2:
                value = fightsWon;
                break;
            case 3:
                value = fightsLost;
                break;
            case 4:
                value = populationCount;
                break;
            case 5:
                value = scriptCounter;
                break;
            case 6:
                value = phaseDirection;
                break;
            case 7:
                value = 0;
                break;
            case 8:
                value = 0;
                break;
            }
            // Subject 9 with threshold 0 holds only if no cell is marked. With threshold 1 it
            // holds as soon as any cell is marked, and fails if none is.
            if (rule[1] == 9) {
                for (int j = 0; j < mapRows; ++j) {
                    for (int k = 0; k < mapCols; ++k) {
                        if (cells[j][k].isMarked && rule[2] == 0) {
                            result = 0;
                        }
                        else if (rule[2] == 1) {
                            if (cells[j][k].isMarked) {
                                return 2;
                            }
                            result = 0;
                        }
                    }
                }
                break;
            }
            // Subject 1 fails if any type-10 cell has resources[9] below the threshold.
            if (rule[1] == 1) {
                for (int l = 0; l < mapRows; ++l) {
                    for (int col = 0; col < mapCols; ++col) {
                        if (cells[l][col].type == 10 && cells[l][col].resources[9] < rule[2]) {
                            result = 0;
                        }
                    }
                }
                break;
            }
            result = checkCondition(rule, softFail, value);
            break;
        }
        }
        return result;
    }
    
    /**
     * Returns 2 when the comparison holds. Op 0 holds for value > threshold, op 1 for value <
     * threshold, and op 2 for value == threshold. When it does not hold, the result is 0, or 1 if
     * softFail is set. An unknown op counts as holding.
     */
    public int checkCondition(final short[] rule, final boolean softFail, final int value) {
        if (Townsmen4.guardKey7 != GuardTable.keys[7]) return 0;
        int result = 2;
        switch (rule[3]) {
        case 0:
            if (rule[2] >= value) {
                result = 0;
                if (softFail) {
                    result = 1;
                }
            }
            break;
        case 1:
            if (rule[2] <= value) {
                result = 0;
                if (softFail) {
                    result = 1;
                }
            }
            break;
        case 2:
            if (rule[2] != value) {
                result = 0;
                if (softFail) {
                    result = 1;
                }
            }
            break;
        }
        return result;
    }
    
    /**
     * True only when every stat listed in resourceGroups[0] is at most 0, no cell of type 5 or more
     * exists except type-12 cells at level 0 with production -1, bankruptcyEnabled is set and resources[9] is 0.
     */
    public boolean isBankrupt() {
        if (Townsmen4.guardKey5 != GuardTable.keys[5]) return false;
        for (int i = 0; i < Townsmen4.resourceGroups[0].length; ++i) {
            if (townCell.resources[Townsmen4.resourceGroups[0][i]] > 0) {
                return false;
            }
        }
        for (int j = mapRows; --j >= 0; ) {
            for (int k = mapCols; --k >= 0; ) {
                if (cells[j][k].type >= 5 && cells[j][k].type != 12) {
                    return false;
                }
                if (cells[j][k].type >= 5 && cells[j][k].type == 12 && (cells[j][k].level > 0 || cells[j][k].production != -1)) {
                    return false;
                }
            }
        }
        if (bankruptcyEnabled && townCell.resources[9] == 0) {
            return true;
        }
        return false;
    }
    
    public int tickResources() {
        if (Townsmen4.guardKey7 != GuardTable.keys[7]) return 0;
        int status = 0;
        // With tributeEnabled the tributeAmounts are taken once per 4501 calls: 4500 countdown calls,
        // then one deduction.
        if (tributeEnabled) {
            if (tributeTimer > 0) {
                --tributeTimer;
                return status;
            }
            for (int i = 0; i < tributeAmounts.length; ++i) {
                townCell.resources[i] -= tributeAmounts[i];
                // A stat pushed below 0 is clamped to 0. Each such stat queues its own request and
                // sets busy.
                if (this.townCell.resources[i] < 0) {
                    this.townCell.resources[i] = 0;
                    status = 1;
                    queueMessage(2, 222);
                    busy = true;
                }
            }
            tributeTimer = 4500;
        }
        return status;
    }
    
    public int runPendingActions() {
        if (Townsmen4.guardKey2 != GuardTable.keys[2]) return 0;
        final int checkStatus = checkStatus();
        if (checkStatus != 0) {
            int i;
            Vector commands;
            // Status 2 runs winScript or altWinScript, and status 1 runs loseScript or altLoseScript,
            // chosen by activeGroup from checkStatus.
            if (checkStatus == 2) {
                if (activeGroup == 1) {
                    commands = winScript;
                    i = commands.size();
                }
                else {
                    commands = altWinScript;
                    i = commands.size();
                }
            }
            else if (activeGroup == 1) {
                commands = loseScript;
                i = commands.size();
            }
            else {
                commands = altLoseScript;
                i = commands.size();
            }
            if (i > 0) {
                // A fresh messageQueue collects what the commands produce. Commands run from last
                // to first. Level 32 starts only if entries were collected.
                messageQueue = new Vector();
                while (--i >= 0) {
                    applyCommand((short[])commands.elementAt(i));
                }
                if (messageQueue.size() > 0) {
                    eventPending = true;
                    switchScreen(32);
                }
            }
        }
        return checkStatus;
    }
    
    /**
     * Returns 1 on isBankrupt, or 0/1/2 from the rule lists. A list's flag is 2 when every rule holds
     * and 0 when any rule fails. It is -1 when the list is empty or contains a rule of kind -1
     * anywhere.
     */
    public int checkStatus() {
        if (Townsmen4.guardKey4 != GuardTable.keys[4]) return 0;
        if (isBankrupt()) {
            return 1;
        }
        int status = 2;
        if (winRules.size() > 0) {
            int firstWinResult = 2;
            int secondWinResult = 2;
            int i = winRules.size();
            if (i > 0) {
                while (--i >= 0) {
                    if (evaluateRule((short[])winRules.elementAt(i), false) == 0) {
                        firstWinResult = 0;
                    }
                }
            }
            else {
                firstWinResult = -1;
            }
            int j = altWinRules.size();
            if (j > 0) {
                while (--j >= 0) {
                    final short[] winRule = (short[])altWinRules.elementAt(j);
                    if (winRule[0] == -1) {
                        secondWinResult = -1;
                        break;
                    }
                    if (evaluateRule(winRule, false) == 0) {
                        secondWinResult = 0;
                    }
                }
            }
            else {
                secondWinResult = -1;
            }
            // If neither the first pair of lists fully holds, the status is 0. Otherwise
            // activeGroup records which list held, preferring winRules.
            if ((firstWinResult == 0 || firstWinResult == -1) && (secondWinResult == 0 || secondWinResult == -1)) {
                status = 0;
            }
            else if (firstWinResult == 2) {
                activeGroup = 1;
            }
            else if (secondWinResult == 2) {
                activeGroup = 2;
            }
            int firstLoseResult = 2;
            int secondLoseResult = 2;
            int k = loseRules.size();
            if (k > 0) {
                while (--k >= 0) {
                    if (evaluateRule((short[])loseRules.elementAt(k), false) == 0) {
                        firstLoseResult = 0;
                    }
                }
            }
            else {
                firstLoseResult = -1;
            }
            int m = altLoseRules.size();
            if (m > 0) {
                while (--m >= 0) {
                    final short[] loseRule = (short[])altLoseRules.elementAt(m);
                    if (loseRule[0] == -1) {
                        secondLoseResult = -1;
                        break;
                    }
                    if (evaluateRule(loseRule, false) == 0) {
                        secondLoseResult = 0;
                    }
                }
            }
            else {
                secondLoseResult = -1;
            }
            // If the second pair fully holds, it overrides the status with 1 and sets activeGroup
            // again. If it does not, the status from the first pair is kept.
            if ((firstLoseResult == 0 || firstLoseResult == -1) && (secondLoseResult == 0 || secondLoseResult == -1)) {
                if (status != 2) {
                    status = 0;
                }
            }
            else if (firstLoseResult == 2) {
                status = 1;
                activeGroup = 1;
            }
            else if (secondLoseResult == 2) {
                status = 1;
                activeGroup = 2;
            }
        }
        else {
            // An empty winRules always gives status 0 and skips the other lists.
            status = 0;
        }
        return status;
    }
    
    /**
     * The same two-list test for the current step. CaravanTarget must be a valid index in both
     * stepRules and altStepRules. It returns 0 or 2.
     */
    public int checkCurrentStep() {
        if (Townsmen4.guardKey1 != GuardTable.keys[1]) return 0;
        int status = 2;
        if (stepRules.size() > 0) {
            final Vector rules = (Vector)stepRules.elementAt(stepIndex);
            final Vector altRules = (Vector)altStepRules.elementAt(stepIndex);
            int rulesResult = 2;
            int altRulesResult = 2;
            int i = rules.size();
            if (i > 0) {
                while (--i >= 0) {
                    if (evaluateRule((short[])rules.elementAt(i), false) == 0) {
                        rulesResult = 0;
                    }
                }
            }
            else {
                rulesResult = -1;
            }
            int j = altRules.size();
            if (j > 0) {
                while (--j >= 0) {
                    final short[] rule = (short[])altRules.elementAt(j);
                    if (rule[0] == -1) {
                        altRulesResult = -1;
                        break;
                    }
                    if (evaluateRule(rule, false) == 0) {
                        altRulesResult = 0;
                    }
                }
            }
            else {
                altRulesResult = -1;
            }
            if ((rulesResult == 0 || rulesResult == -1) && (altRulesResult == 0 || altRulesResult == -1)) {
                status = 0;
            }
            else if (rulesResult == 2) {
                activeGroup = 1;
            }
            else if (altRulesResult == 2) {
                activeGroup = 2;
            }
        }
        else {
            status = 0;
        }
        return status;
    }

    public void processQueue() {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        // stepIndex counts processed steps. Once it reaches stepRules.size() the queue
        // is finished.
        if (stepIndex >= stepRules.size()) {
            return;
        }
        if (checkCurrentStep() != 2) {
            return;
        }
        // This size check gates both branches, including the one that reads altStepScripts.
        if (stepScripts.size() > 0) {
            Vector script;
            int count;
            if (activeGroup == 1) {
                script = (Vector) stepScripts.elementAt(stepIndex);
                count = script.size();
            } else {
                script = (Vector) altStepScripts.elementAt(stepIndex);
                count = script.size();
            }
            if (count > 0) {
                // A fresh vector is needed because type-1 commands append to messageQueue while the
                // script runs.
                messageQueue = new Vector();
                int j = 0;
                while (true) {
                    if (!(j < count)) break;
                    applyCommand((short[]) script.elementAt(j));
                    j++;
                }
                if (messageQueue.size() > 0) {
                    eventPending = true;
                    switchScreen(32);
                }
            }
        }
        // The step index advances whenever the step check passed, even if no command was queued,
        // so each step runs only once.
        stepIndex++;
    }

    /**
     * command[0] selects the action. The other slots are arguments whose meaning depends on that
     * action.
     */
    public void applyCommand(short[] command) {
        if (guardKey6 != GuardTable.keys[6]) {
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
                messageQueue.addElement(command);
                // The -167 offset is undone in restoreLastCommand. The stored byte only
                // round-trips when command[2] is 39..294.
                if (command[1] == 0) {
                    objectiveMessages[objectiveCount][0] = (byte) command[1];
                    objectiveMessages[objectiveCount][1] = (byte) (command[2] - 167);
                    objectiveCount++;
                }
                break;
            case 2:
                // command[3] is the mode: 0 sets, 1 adds, 2 subtracts. The byte wraps, so 120 + 10
                // gives -126.
                switch (command[3]) {
                    case 0:
                        scriptCounter = (byte) command[2];
                        break;
                    case 1:
                        scriptCounter = (byte) (scriptCounter + command[2]);
                        break;
                    case 2:
                        scriptCounter = (byte) (scriptCounter - command[2]);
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
                                townCell.resources[j] = command[j + 4];
                                break;
                            case 1:
                                townCell.resources[j] += command[j + 4];
                                break;
                            case 2:
                                townCell.resources[j] -= command[j + 4];
                                break;
                        }
                    }
                    j++;
                }
                break;
            case 4:
                // Copies 11 pairs into buildLimits rows 5..15. Row 5 reads command[3] and [4], row
                // 15 reads [23] and [24], so command needs at least 25 slots.
                for (int k = 5; k < 16; k++) {
                    buildLimits[k][0] = (byte) command[(k - 5) * 2 + 3];
                    buildLimits[k][1] = (byte) command[(k - 5) * 2 + 4];
                }
                break;
            case 5:
                // command[2] chooses the state; any other value leaves the flag as it was.
                // bankruptcyEnabled and randomEventsOff use the inverse sense, where 0 means true.
                switch (command[1]) {
                    case 0:
                        switch (command[2]) {
                            case 0:
                                bankruptcyEnabled = true;
                                break;
                            case 1:
                                bankruptcyEnabled = false;
                                break;
                        }
                        break;
                    case 1:
                        switch (command[2]) {
                            case 0:
                                tributeEnabled = false;
                                break;
                            case 1:
                                tributeEnabled = true;
                                break;
                        }
                        break;
                    case 2:
                        switch (command[2]) {
                            case 0:
                                primaryEventsEnabled = false;
                                break;
                            case 1:
                                primaryEventsEnabled = true;
                                break;
                        }
                        break;
                    case 3:
                        switch (command[2]) {
                            case 0:
                                secondaryEventsEnabled = false;
                                break;
                            case 1:
                                secondaryEventsEnabled = true;
                                break;
                        }
                        break;
                    case 4:
                        switch (command[2]) {
                            case 0:
                                randomEventsOff = true;
                                break;
                            case 1:
                                randomEventsOff = false;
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
                        ((Cell) result.elementAt(i)).resources[9] = command[1];
                    }
                }
                break;
            case 7:
                // Rounds tickCount down to a multiple of 150, then adds command[1] units of 150. For
                // example, tickCount 400 and command[1] 2 give (2 + 2) * 150 = 600.
                periodStart = (tickCount / 150 + command[1]) * 150;
                periodLength = command[2] * 150;
                game.refresh();
                break;
        }
    }

    /**
     * Puts the most recent objective message back at the front of messageQueue. objectiveCount is not
     * decremented, so repeated calls insert the same message again. Needs messageQueue to have been
     * created by processQueue.
     */
    public void restoreLastCommand() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        if (objectiveCount > 0) {
            short[] command = new short[3];
            command[0] = 1;
            command[1] = (short) objectiveMessages[objectiveCount - 1][0];
            command[2] = (short) (167 + objectiveMessages[objectiveCount - 1][1]);
            messageQueue.insertElementAt(command, 0);
        }
    }

    private void loadLevel(int level) throws Exception {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        clearEffectSlots();
        cursorCol = 0;
        cursorRow = 0;
        // 2,2 differs from the 0,0 cursor set above, so the first updateCursor after loading
        // always counts as a move.
        lastCursorCol = 2;
        lastCursorRow = 2;
        DataInputStream in = null;
        in = new DataInputStream(openResource(getClass(), "/m"));
        // Table of per-level byte lengths. Level n starts after the sum of the first n entries.
        short levelBytes[] = readShortArray(in);
        // Skip the data of all preceding levels
        for (int k = 0; k < level; k++) {
            in.skip(levelBytes[k]);
        }
        loadLevelRules(in);
        mapCols = in.readByte();
        mapRows = in.readByte();
        firstCol = 0;
        firstRow = 0;
        mapOffsetX = 0;
        mapOffsetY = 0;
        // Columns and rows needed to cover the screen plus margin. A 240x320 screen gives 312/72 +
        // 1 = 5 columns and 338/18 + 2 = 20 rows.
        visibleCols = (screenWidth + 72) / 72 + 1;
        visibleRows = (screenHeight + 18) / 18 + 2;
        // Must be allocated before readTiles fills it, and randomizeTerrainVariants and recenterView
        // rely on the filled grid.
        cells = new Cell[mapRows][mapCols];
        readTiles(in, (boolean[][]) null, (boolean[][]) null, true);
        randomizeTerrainVariants();
        recenterView();
        int y = mapRows;
        while (--y >= 0) {
            int x = mapCols;
            while (--x >= 0) {
                Cell cell = cells[y][x];
                if ((cell.type >= 5) && (cell.type != 11) && (cell.type != 10)) {
                    cell.upkeepTimer = 1050;
                    // Production -1 has no entry in actionDays. A table value of 4 gives a duration of
                    // 600.
                    if (cell.production != -1) {
                        cell.actionTimer = (short) (actionDays[cell.type - 5][cell.production] * 150);
                    }
                }
            }
        }
        in.close();
        in = null;
        attachAllTasks();
        updateEraIndex();
    }

    private void paintMap(Graphics g) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        // Rows advance 18 px and columns 72 px, with odd rows shifted 36 px, so tiles interlock.
        int row = firstRow;
        int endRow = (firstRow + visibleRows) < mapRows ? (firstRow + visibleRows) : mapRows;
        int selectedCol = cursorCol;
        int selectedRow = cursorRow;
        if ((endRow > 0) && (row < endRow)) {
            int drawY = mapOffsetY;
            for (; row < endRow; row++) {
                int col = firstCol;
                final int endCol = (firstCol + visibleCols) < mapCols ? (firstCol + visibleCols) : mapCols;
                // An empty visible window resets the view to the town cell and stops painting for
                // this frame.
                if (endCol <= 0) {
                    visibleCols = (screenWidth + 72) / 72 + 1;
                    mapCols = cells[0].length;
                    firstCol = 0;
                    setCursor(townCell.col, townCell.row);
                    recenterView();
                    return;
                }
                int drawX = mapOffsetX;
                if ((row & 1) > 0) {
                    drawX += 36;
                }
                for (; col < endCol; col++) {
                    // The cursor cell is skipped here and painted last, so it is drawn over its
                    // neighbours. Mode 1 adds the cursor sprite 16; mode 2 is used on screen 29.
                    if ((col != selectedCol) || (row != selectedRow)) {
                        paintCell(g, col, row, drawX, drawY, 0);
                    }
                    drawX += 72;
                }
                drawY += 18;
            }
            int cursorPixelX = mapOffsetX + (selectedCol - firstCol) * 72 + (((selectedRow & 1) > 0) ? 36 : 0);
            int cursorPixelY = mapOffsetY + (selectedRow - firstRow) * 18;
            if (screenId == 29) {
                paintCell(g, selectedCol, selectedRow, cursorPixelX, cursorPixelY, 2);
            } else {
                paintCell(g, selectedCol, selectedRow, cursorPixelX, cursorPixelY, 1);
            }
        } else {
            visibleRows = (screenHeight + 18) / 18 + 2;
            mapRows = cells.length;
            firstRow = 0;
            setCursor(townCell.col, townCell.row);
            recenterView();
        }
    }

    private void paintCell(Graphics g, int col, int row, int x, int y, int type) {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        // Any exception ends painting of this cell silently. Cells drawn before it are unaffected.
        try {
            final Cell cell = cells[row][col];
            int slot;
            // cellSprites holds a [ground, overlay] sprite pair per type, where -1 means none.
            // Occupied pendingLevel-1 buildings use pair 32/33 instead.
            if ((cell.timer > 0) && (cell.type >= 5) && (cell.pendingLevel == 1)) {
                slot = 32;
            } else {
                slot = cell.type * 2;
            }
            int idx = cellSprites[slot];
            if (idx != -1) {
                byte groundFrame = cell.variant;
                if (cell.type >= 5) {
                    groundFrame = 0;
                }
                drawFrame[idx] = groundFrame;
                spriteX[idx] = (short) x;
                spriteY[idx] = (short) y;
                drawSprite(g, idx);
            }
            if (type == 1) {
                drawFrame[16] = 0;
                spriteX[16] = (short) x;
                spriteY[16] = (short) y;
                drawSprite(g, 16);
            }
            idx = cellSprites[slot + 1];
            if (idx != -1) {
                if ((cell.timer == 0) && (cell.type >= 5) && (cell.type != 10)) {
                    // Only idle buildings animate. Most types ping-pong between frames 1 and 3,
                    // while types 5 to 8 and 12 only count up and wrap.
                    if ((cell.production > -1) && (screenId != 28) && (screenId != 33)) {
                        if (animPhase == 0) {
                            if ((cell.reversing) && (cell.type != 8) && (cell.type != 7) && (cell.type != 6)
                                    && (cell.type != 12) && (cell.type != 5)) {
                                cell.variant--;
                                if (cell.variant <= 1) {
                                    cell.reversing = false;
                                }
                            } else {
                                cell.variant++;
                                if (cell.variant >= 3) {
                                    cell.reversing = true;
                                }
                            }
                            // Frame 0 is never kept; after the modulo it becomes 1.
                            cell.variant = (byte) (cell.variant % frameCount(idx));
                            if (cell.variant == 0) {
                                cell.variant = 1;
                            }
                        }
                    } else {
                        cell.variant = 1;
                    }
                }
                byte frameOffset = 0;
                if ((cell.type >= 5) && (cell.type != 10)) {
                    drawFrame[idx] = 0;
                    spriteX[idx] = (short) x;
                    spriteY[idx] = (short) y;
                    drawSprite(g, idx);
                } else if ((cell.type == 4) && (cell.variant == 3)) {
                    // animCounter is shared by every cell and cycles 0..3, so the offset runs
                    // 0,0,1,1 across successive type-4 draws.
                    animCounter++;
                    if (animCounter > 3) {
                        animCounter = 0;
                    }
                    frameOffset = (byte) (animCounter / 2);
                }
                drawFrame[idx] = (byte) (cell.variant + frameOffset);
                spriteX[idx] = (short) x;
                spriteY[idx] = (short) y;
                drawSprite(g, idx);
            }
            if (cell.badge != -1) {
                drawFrame[20] = cell.badge;
                spriteX[20] = (short) (x + 32);
                spriteY[20] = (short) (y + 26);
                drawSprite(g, 20);
            }
            int remaining = cell.tasks.size();
            if ((screenId != 33) || (cells[cursorRow][cursorCol] != cell)) {
                while (--remaining >= 0) {
                    ((Task) cell.tasks.elementAt(remaining)).draw(g);
                }
            }
            remaining = cell.effectCount;
            // Scans effect slots 7 down to 0 and stops once effectCount occupied slots have been
            // drawn.
            for (int i = 8; (remaining > 0) && (--i >= 0);) {
                if (cell.effectIds[i] != -1) {
                    drawEffectGroup(g, cell.effectIds[i]);
                    remaining--;
                }
            }
            if ((cell.isForeign) && (cell.isMarked)) {
                // Returning here skips only the markers, because they are the last thing drawn.
                if (((screenId == 33) || (screenId == 28)) && (cells[cursorRow][cursorCol] == cell)) {
                    return;
                }
                drawFrame[29] = 0;
                spriteX[29] = (short) (x + 36);
                spriteY[29] = (short) (y + 36);
                drawSprite(g, 29);
                drawFrame[35] = 0;
                spriteX[35] = (short) (x + 36);
                spriteY[35] = (short) (y + 36);
                drawSprite(g, 35);
            }
        } catch (Exception e) {
        }
    }

    public void clampView() {
        if (guardKey6 != GuardTable.keys[6]) {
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
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // The overshoot is applied to the pixel offset first. Whole 72 px tiles are then folded
        // into firstCol, bounded by the map edge.
        int overshoot = cellPixelX(cursorCol, cursorRow) + 72 - screenWidth;
        if (overshoot >= 0) {
            mapOffsetX -= overshoot;
            while ((mapOffsetX <= -144) && (firstCol < mapCols - 1)) {
                mapOffsetX += 72;
                firstCol++;
            }
        } else {
            overshoot = cellPixelX(cursorCol, cursorRow);
            if (overshoot < 0) {
                mapOffsetX -= overshoot;
                while ((mapOffsetX > -36) && (firstCol > 0)) {
                    mapOffsetX -= 72;
                    firstCol--;
                }
            }
        }
        overshoot = cellPixelY(cursorRow) + 36 - screenHeight;
        if (overshoot >= 0) {
            mapOffsetY -= overshoot;
            while ((mapOffsetY < -36) && (firstRow < mapRows - 1)) {
                mapOffsetY += 36;
                firstRow++;
            }
        } else {
            overshoot = cellPixelY(cursorRow);
            if (overshoot < 0) {
                mapOffsetY -= overshoot;
                while ((mapOffsetY > -36) && (firstRow > 0)) {
                    mapOffsetY -= 36;
                    firstRow--;
                }
            }
        }
    }

    public void setCursor(int col, int row) {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        // A cursor outside the tile window re-centres the window on it, clamped to the map. For
        // example, col 10 with 5 columns gives firstCol 8; on an 11-wide map this becomes 6.
        if ((col < firstCol) || (col >= firstCol + visibleCols) || (row < firstRow)
                || (row >= firstRow + visibleRows)) {
            firstCol = col - visibleCols / 2;
            if (firstCol < 0) {
                firstCol = 0;
            } else if (firstCol + visibleCols >= mapCols) {
                firstCol = mapCols - visibleCols;
            }
            firstRow = row - visibleRows / 2;
            if (firstRow < 0) {
                firstRow = 0;
            } else if (firstRow + visibleRows >= mapRows) {
                firstRow = mapRows - visibleRows;
            }
        }
        cursorCol = col;
        cursorRow = row;
        clampView();
    }

    public int cellPixelX(int col, int row) {
        if (guardKey6 != GuardTable.keys[6]) {
            return 0;
        }
        // Odd rows are shifted by half a tile
        return mapOffsetX + (col - firstCol) * 72 + (((row & 1) > 0) ? 36 : 0);
    }

    public int cellPixelY(int row) {
        if (guardKey2 != GuardTable.keys[2]) {
            return 0;
        }
        // For example, mapOffsetY 0, firstRow 2 and row 5 give 54.
        return mapOffsetY + (row - firstRow) * 18;
    }

    // Smaller of the ground and overlay sprites' fifth attribute for the cell's type.
    public int lowestSpriteOffset(Cell cell) {
        if (guardKey2 != GuardTable.keys[2]) {
            return 0;
        }
        int slot = cell.type * 2;
        int idx = cellSprites[slot];
        short offset = 0;
        // With no ground sprite the offset stays 0, so the overlay only wins when its value is
        // negative.
        if (idx != -1) {
            offset = spriteInfo[5 * idx + 4];
        }
        int overlayIdx = cellSprites[slot + 1];
        if (overlayIdx != -1) {
            short overlayOffset = spriteInfo[5 * overlayIdx + 4];
            if (overlayOffset < offset) {
                offset = overlayOffset;
            }
        }
        return offset;
    }

    public int countCellsOfType(int atype) {
        if (guardKey3 != GuardTable.keys[3]) {
            return 0;
        }
        int result = 0;
        int y = mapRows;
        while (--y >= 0) {
            int x = mapCols;
            while (--x >= 0) {
                if (cells[y][x].type == atype) {
                    ++result;
                }
            }
        }
        return result;
    }

    /**
     * A cell normally matches when its type equals atype (17 matches any type except 10 and 1) and
     * it is unoccupied and unreserved. atype 20 yields only reserved type-11 cells, atype 19 only
     * reserved type-9 cells, and atype 4 without isOwned needs variant 3.
     */
    public Vector findCells(int atype, boolean isOwned, int resourceIndex) {
        if (guardKey1 != GuardTable.keys[1]) {
            return null;
        }
        Vector destVector = new Vector();
        int y = mapRows;
        while (--y >= 0) {
            int x = mapCols;
            while (--x >= 0) {
                final Cell cell = cells[y][x];
                if (((cell.type != atype) && (atype != 17)) || (cell.timer != 0)
                        || (cell.isForeign)) {
                    if (!((cell.type == atype) && (atype == 10))) {
                        if (!((cell.isForeign) && (atype == 20) && (cell.type == 11))) {
                            if (!((cell.isForeign) && (atype == 19) && (cell.type == 9))) {
                                continue;
                            }
                        }
                    }
                }
                if ((((cell.type == 10) || (cell.type == 1)) && (atype == 17))
                        || ((cell.type != 11) && (atype == 20)) || ((cell.type != 9) && (atype == 19))
                        || ((atype == 4) && !isOwned && (cell.variant != 3))) {
                    continue;
                }
                // With isOwned and a resource index, buildings are kept only when resources[resourceIndex]
                // is 0. Type 11 is kept only when resourceIndex is 9, production > -1 and resources[9] >= 0.
                // Smaller types are kept only when amounts[resourceIndex] is 0.
                if (cell.type >= 5) {
                    if ((isOwned) && (resourceIndex != -1)
                            && ((!isOwned) || (cell.resources[resourceIndex] != 0) || (cell.type == 11))
                            && ((!isOwned) || (cell.type != 11) || (cell.production <= -1) || (resourceIndex != 9)
                                    || (cell.resources[resourceIndex] < 0))) {
                        continue;
                    }
                    destVector.addElement(cell);
                } else {
                    if ((isOwned) && (resourceIndex != -1) && (!isOwned || (cell.amounts[resourceIndex] != 0))) {
                        continue;
                    }
                    destVector.addElement(cell);
                }
            }
        }
        return destVector;
    }

    public Cell findNearestCell(int fromCol, int fromRow, int atype, int resourceIndex, boolean isOwned) {
        if (guardKey1 != GuardTable.keys[1]) {
            return null;
        }
        Vector foundCells = findCells(atype, isOwned, resourceIndex);
        int arraySize = foundCells.size();
        if (arraySize == 0) {
            return null;
        }
        if (arraySize == 1) {
            return (Cell) foundCells.elementAt(0);
        }
        int distances[] = new int[arraySize];
        int count = arraySize;
        while (--count >= 0) {
            final Cell foundCell = (Cell) foundCells.elementAt(count);
            distances[count] = lineSteps(fromCol, fromRow, foundCell.col, foundCell.row);
        }
        // Bubble sort by distance; ties are ordered by the indexed stock
        count = 0;
        while (count < arraySize) {
            for (int i = 0; i < arraySize - 1; i++) {
                if (distances[i] < distances[i + 1]) {
                    count++;
                    continue;
                }
                Cell first = (Cell) foundCells.elementAt(i);
                Cell second = (Cell) foundCells.elementAt(i + 1);
                if ((distances[i] == distances[i + 1])
                        && ((resourceIndex == -1)
                                || ((atype >= 5) && ((first.resources[resourceIndex] == -1)
                                        || (second.resources[resourceIndex] != -1) && (first.resources[resourceIndex] >= second.resources[resourceIndex])))
                                || ((atype < 5) && ((first.amounts[resourceIndex] == -1)
                                        || (second.amounts[resourceIndex] != -1) && (first.amounts[resourceIndex] >= second.amounts[resourceIndex]))))) {
                    count++;
                    continue;
                }
                count = 0;
                int temp = distances[i];
                distances[i] = distances[i + 1];
                distances[i + 1] = temp;
                foundCells.setElementAt(second, i);
                foundCells.setElementAt(first, i + 1);
            }
        }
        return (Cell) foundCells.elementAt(0);
    }

    public Cell pickRandomCell(int maxLevel, int minProduction) {
        if (guardKey0 != GuardTable.keys[0]) {
            return null;
        }
        Vector foundCells = new Vector();
        int y = mapRows;
        while (--y >= 0) {
            int x = mapCols;
            while (--x >= 0) {
                Cell cell = cells[y][x];
                // Only idle, unreserved buildings with level <= maxLevel and production >= minProduction
                // qualify; types 10 and 12 are excluded.
                if ((cell.type >= 5) && (cell.level <= maxLevel) && (cell.production >= minProduction) && (cell.timer == 0)
                        && (!cell.isForeign) && (cell.type != 10) && (cell.type != 12)) {
                    foundCells.addElement(cell);
                }
            }
        }
        if (foundCells.size() > 0) {
            return (Cell) foundCells.elementAt(randomBetween(0, foundCells.size() - 1));
        }
        return null;
    }

    public Cell pickRandomCellOfType(byte types[]) {
        if (guardKey3 != GuardTable.keys[3]) {
            return null;
        }
        Vector destVector = new Vector();
        int y = mapRows;
        while (--y >= 0) {
            int x = mapCols;
            while (--x >= 0) {
                final Cell cell = cells[y][x];
                if (cell.timer != 0) {
                    continue;
                }
                int i = types.length;
                // A type listed twice adds the cell twice, so it is picked more often. Reserved
                // cells are not excluded here.
                while (--i >= 0) {
                    if (cell.type == types[i]) {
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

    public void randomizeTerrainVariants() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        int y = mapRows;
        while (--y >= 0) {
            int x = mapCols;
            while (--x >= 0) {
                // Only terrain types 0, 2 and 3 get a random variant. Type 4 keeps its variant because
                // variant 3 matters to findCells and paintCell.
                if (cells[y][x].type != 1) {
                    if (cells[y][x].type != 4) {
                        if (cells[y][x].type >= 0) {
                            if (cells[y][x].type < 5) {
                                cells[y][x].variant = (byte) randomBetween(0, 3);
                            }
                        }
                    }
                }
            }
        }
    }

    public void recenterView() {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        // The extra 36 px allows for the shifted odd rows. Rows are 18 px apart, so the map height
        // is height*18.
        int pixelW = mapCols * 72 + 36;
        if (pixelW < screenWidth) {
            mapOffsetX = (screenWidth - pixelW) / 2;
        }
        int pixelH = (mapRows * 36) / 2;
        if (pixelH < screenHeight) {
            mapOffsetY = (screenHeight - pixelH) / 2;
        }
        topShift = 0;
        // Keeps the cursor at least 61 px below the top. Whole rows are scrolled first and the
        // rest in pixels. For example, y 20 with firstRow 5 gives 41, firstRow drops by 2, and mapOffsetY
        // gains 5.
        int y = cellPixelY(cursorRow) - 61;
        if (y < 0) {
            topShift = -y;
            int diff = (firstRow < topShift / 18 ? firstRow : topShift / 18);
            firstRow -= diff;
            topShift -= (diff * 18);
            mapOffsetY += topShift;
        }
        clampView();
    }

    public void updateCursor() {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        if ((lastCursorCol != cursorCol) || (lastCursorRow != cursorRow)) {
            lastMoveTime = System.currentTimeMillis();
            bubbleVisible = false;
            recenterView();
            lastCursorCol = cursorCol;
            lastCursorRow = cursorRow;
        }
    }

    public void writeSaveData() {
        if (guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // Results 1 and 2 both restart the current screen; any other result leaves it as it is.
        int result = writeStorage(unlockData, 3);
        if (result == 2) {
            switchScreen(screenId);
        } else if (result == 1) {
            switchScreen(screenId);
        }
    }

    public void loadSaveData() {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        byte[] rms = loadStorage(3);
        // A one-byte record means no saved data, the same convention loadBestScore uses. Only the
        // overlapping length is copied, and the rest of unlockData is kept.
        if (rms.length > 1) {
            System.arraycopy(rms, 0, unlockData, 0, unlockData.length < rms.length ? unlockData.length
                    : rms.length);
        }
    }

    public void saveBestScore(int[] values) {
        if (guardKey7 != GuardTable.keys[7]) {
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
                switchScreen(this.screenId);
            } else if (result == 1) {
                switchScreen(this.screenId);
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

    public int[] loadBestScore() {
        if (guardKey0 != GuardTable.keys[0]) {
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
            ByteArrayInputStream bytesIn = null;
            DataInputStream in = null;
            try {
                bytesIn = new ByteArrayInputStream(rms);
                in = new DataInputStream(bytesIn);
                values[0] = in.readInt();
                values[1] = in.readInt();
            } catch (Exception e) {
            } finally {
                try {
                    bytesIn.close();
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return values;
    }

    public int evaluateBoard() {
        if (guardKey1 != GuardTable.keys[1]) {
            return 0;
        }
        int total = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                Cell cell = cells[row][col];
                // Only building cells (type 5 and up) count, except inactive type 9 cells.
                if (cell.type >= 5 && (cell.type != 9 || !cell.isMarked)) {
                    // Each of the 14 resource kinds counts both the cell's stock and its
                    // buildCosts tiers. Tiers 1 and 2 are added only at levels 1 and 2 or higher.
                    // Every kind except 9 is weighted by the current town level's row in
                    // scoreWeights.
                    for (int k = 0; k < 14; k++) {
                        if (k != 9) {
                            // buildCosts is indexed by type - 5, so it needs a row for every
                            // building type in use.
                            total = total + cell.resources[k] * scoreWeights[1][townCell.level][k] + buildCosts[cell.type - 5][0][k] * scoreWeights[1][townCell.level][k];
                            if (cell.level > 0) {
                                total += buildCosts[cell.type - 5][1][k] * scoreWeights[1][townCell.level][k];
                            }
                            if (cell.level > 1) {
                                total += buildCosts[cell.type - 5][2][k] * scoreWeights[1][townCell.level][k];
                            }
                        } else {
                            total = total + cell.resources[9] + buildCosts[cell.type - 5][0][k];
                            if (cell.level > 0) {
                                total += buildCosts[cell.type - 5][1][k];
                            }
                            if (cell.level > 1) {
                                total += buildCosts[cell.type - 5][2][k];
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
        // The game saves after every 1500 calls, to slot 5 in campaignMode and otherwise to slot
        // 4.
        if (autoSaveTicks >= 1500) {
            autoSaveTicks = 0;
            if (campaignMode) {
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
            // This write order must match the read order in loadGame. The currentLevel byte is
            // present only in campaignMode, which loadGame checks too.
            writeHeader(out);
            if (campaignMode) {
                out.writeByte(currentLevel);
            }
            writeTiles(out);
            writeCellTasks(out);
            saveBuildings(out);
            saveUnits(out);
            saveSlots(out);
            writeUnitLists(out);
            int result = writeStorage(bytes.toByteArray(), slot);
            // A storage result of 1 or 2 restarts the current screen's level. Any other result
            // leaves play running.
            if (result == 2) {
                switchScreen(screenId);
            } else if (result == 1) {
                switchScreen(screenId);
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
            switchScreen(screenId);
        } else {
            ByteArrayInputStream bytes = null;
            DataInputStream in = null;
            try {
                bytes = new ByteArrayInputStream(data);
                in = new DataInputStream(bytes);
                readHeader(in);
                // These are sized only after readHeader has set the map size. readTiles records in
                // them which cells carry tasks, and readCellTasks reads tasks only for those
                // cells.
                boolean[][] tileFlags = new boolean[mapRows][mapCols];
                boolean[][] extraFlags = new boolean[mapRows][mapCols];
                if (campaignMode) {
                    currentLevel = in.readByte();
                    DataInputStream layerIn = new DataInputStream(openResource(getClass(), "/m"));
                    short[] offsets = readShortArray(layerIn);
                    // The resource starts with a table of section sizes. Skipping the first
                    // level sizes puts the stream at that level's layer data.
                    for (int k = 0; k < currentLevel; k++) {
                        layerIn.skip(offsets[k]);
                    }
                    loadLevelRules(layerIn);
                    layerIn.close();
                } else {
                    // Without layer data, every rule and queue list starts empty.
                    winRules = new Vector();
                    altWinRules = new Vector();
                    winScript = new Vector();
                    altWinScript = new Vector();
                    loseRules = new Vector();
                    altLoseRules = new Vector();
                    loseScript = new Vector();
                    altLoseScript = new Vector();
                    stepRules = new Vector();
                    altStepRules = new Vector();
                    stepScripts = new Vector();
                    altStepScripts = new Vector();
                }
                // Each of these four sections is read under its own catch. A failure there is
                // ignored, and the next section starts wherever the stream stopped.
                try {
                    readTiles(in, tileFlags, extraFlags, false);
                } catch (Exception e) {
                }
                try {
                    readCellTasks(in, tileFlags, extraFlags);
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
                lastCursorRow = 2;
                // Example: a 240 x 320 screen gives 312/72 + 1 = 5 columns and 338/18 + 2 = 20
                // rows.
                visibleCols = (screenWidth + 72) / 72 + 1;
                visibleRows = (screenHeight + 18) / 18 + 2;
                firstCol = 0;
                firstRow = 0;
                mapOffsetX = 0;
                mapOffsetY = 0;
                // The townCell was set by readTiles from the type 12 cell. If the map has none,
                // it stays as it was before loading.
                setCursor(townCell.col, townCell.row);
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
        out.writeInt(primaryEventTimer);
        out.writeInt(secondaryEventTimer);
        out.writeInt(game.autoSaveCount);
        out.writeInt(score);
        out.writeInt(tickCount);
        out.writeByte((byte) mapCols);
        out.writeByte((byte) mapRows);
        out.writeInt(animalCounts[0]);
        out.writeInt(animalCounts[1]);
        out.writeInt(animalCounts[2]);
        out.writeByte((byte) stepIndex);
        out.writeByte((byte) activeGroup);
        out.writeInt(populationCount);
        out.writeInt(fightsWon);
        out.writeInt(fightsLost);
        out.writeShort(game.counter);
        // phaseDirection is saved as a single bit, so any nonzero phase comes back as 1.
        byte flags = 0;
        if (phaseDirection != 0) {
            flags = 1;
        }
        if (periodActive) {
            flags |= 2;
        }
        if (periodLength != -1) {
            flags |= periodLength / 150 << 2;
        }
        out.writeByte(flags);
        out.writeByte(scriptCounter);
        byte scriptFlags = 0;
        if (bankruptcyEnabled) {
            scriptFlags = 1;
        }
        if (tributeEnabled) {
            scriptFlags |= 2;
        }
        if (primaryEventsEnabled) {
            scriptFlags |= 4;
        }
        if (secondaryEventsEnabled) {
            scriptFlags |= 8;
        }
        if (randomEventsOff) {
            scriptFlags |= 0x10;
        }
        if (answerSelected) {
            scriptFlags |= 0x20;
        }
        out.writeByte(scriptFlags);
        out.writeInt(tributeTimer);
        // two-bit entries, stored offset by one, four to a byte
        out.writeByte((byte) ((byte) ((byte) ((byte) (buildLimits[5][0] + 1) | buildLimits[5][1] + 1 << 2) | buildLimits[6][0] + 1 << 4)
                | buildLimits[6][1] + 1 << 6));
        out.writeByte((byte) ((byte) ((byte) ((byte) (buildLimits[7][0] + 1) | buildLimits[7][1] + 1 << 2) | buildLimits[8][0] + 1 << 4)
                | buildLimits[8][1] + 1 << 6));
        out.writeByte((byte) ((byte) ((byte) ((byte) (buildLimits[9][0] + 1) | buildLimits[9][1] + 1 << 2) | buildLimits[10][0] + 1 << 4)
                | buildLimits[10][1] + 1 << 6));
        out.writeByte((byte) ((byte) ((byte) ((byte) (buildLimits[11][0] + 1) | buildLimits[11][1] + 1 << 2) | buildLimits[12][0] + 1 << 4)
                | buildLimits[12][1] + 1 << 6));
        out.writeByte((byte) ((byte) ((byte) ((byte) (buildLimits[13][0] + 1) | buildLimits[13][1] + 1 << 2) | buildLimits[14][0] + 1 << 4)
                | buildLimits[14][1] + 1 << 6));
        out.writeByte((byte) ((byte) (buildLimits[15][0] + 1) | buildLimits[15][1] + 1 << 2));
        out.writeByte(objectiveCount);
        for (int idx = 0; idx < objectiveMessages.length; idx++) {
            out.writeByte(objectiveMessages[idx][0]);
            out.writeByte(objectiveMessages[idx][1]);
        }
    }

    public void readHeader(DataInputStream in) throws Exception {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        primaryEventTimer = in.readInt();
        secondaryEventTimer = in.readInt();
        game.autoSaveCount = in.readInt();
        score = in.readInt();
        tickCount = in.readInt();
        // daysPassed is not saved but derived: tickCount 470 gives day 3.
        daysPassed = tickCount / 150;
        // Width and height are stored as single bytes and read back signed, so they must stay
        // within 0..127.
        mapCols = in.readByte();
        mapRows = in.readByte();
        cells = (Cell[][]) null;
        // The grid is rebuilt at the loaded size before readTiles fills it.
        cells = new Cell[mapRows][mapCols];
        animalCounts[0] = in.readInt();
        animalCounts[1] = in.readInt();
        animalCounts[2] = in.readInt();
        stepIndex = in.readByte();
        activeGroup = in.readByte();
        populationCount = in.readInt();
        fightsWon = in.readInt();
        fightsLost = in.readInt();
        game.counter = in.readShort();
        byte flags = in.readByte();
        phaseDirection = (byte) (flags >> 0 & 1);
        periodActive = (flags >> 1 & 1) == 1;
        // Only four bits are read back, so periodLength/150 must stay within 0..15 to round-trip.
        // Example: 400 is written as 2 and read back as 300. Any delay below 150 is written as 0
        // and comes back as -1.
        periodLength = (flags >> 2 & 0xf) * 150;
        if (periodLength == 0) {
            periodLength = -1;
        }
        scriptCounter = in.readByte();
        byte scriptFlags = in.readByte();
        bankruptcyEnabled = (scriptFlags >> 0 & 1) == 1;
        tributeEnabled = (scriptFlags >> 1 & 1) == 1;
        primaryEventsEnabled = (scriptFlags >> 2 & 1) == 1;
        secondaryEventsEnabled = (scriptFlags >> 3 & 1) == 1;
        randomEventsOff = (scriptFlags >> 4 & 1) == 1;
        answerSelected = (scriptFlags >> 5 & 1) == 1;
        tributeTimer = in.readInt();
        byte rows5And6 = in.readByte();
        buildLimits[5][0] = (byte) ((rows5And6 & 3) - 1);
        buildLimits[5][1] = (byte) ((rows5And6 >> 2 & 3) - 1);
        buildLimits[6][0] = (byte) ((rows5And6 >> 4 & 3) - 1);
        buildLimits[6][1] = (byte) ((rows5And6 >> 6 & 3) - 1);
        byte rows7And8 = in.readByte();
        buildLimits[7][0] = (byte) ((rows7And8 & 3) - 1);
        buildLimits[7][1] = (byte) ((rows7And8 >> 2 & 3) - 1);
        buildLimits[8][0] = (byte) ((rows7And8 >> 4 & 3) - 1);
        buildLimits[8][1] = (byte) ((rows7And8 >> 6 & 3) - 1);
        byte rows9And10 = in.readByte();
        buildLimits[9][0] = (byte) ((rows9And10 & 3) - 1);
        buildLimits[9][1] = (byte) ((rows9And10 >> 2 & 3) - 1);
        buildLimits[10][0] = (byte) ((rows9And10 >> 4 & 3) - 1);
        buildLimits[10][1] = (byte) ((rows9And10 >> 6 & 3) - 1);
        byte rows11And12 = in.readByte();
        buildLimits[11][0] = (byte) ((rows11And12 & 3) - 1);
        buildLimits[11][1] = (byte) ((rows11And12 >> 2 & 3) - 1);
        buildLimits[12][0] = (byte) ((rows11And12 >> 4 & 3) - 1);
        buildLimits[12][1] = (byte) ((rows11And12 >> 6 & 3) - 1);
        byte rows13And14 = in.readByte();
        buildLimits[13][0] = (byte) ((rows13And14 & 3) - 1);
        buildLimits[13][1] = (byte) ((rows13And14 >> 2 & 3) - 1);
        buildLimits[14][0] = (byte) ((rows13And14 >> 4 & 3) - 1);
        buildLimits[14][1] = (byte) ((rows13And14 >> 6 & 3) - 1);
        byte row15 = in.readByte();
        buildLimits[15][0] = (byte) ((row15 & 3) - 1);
        buildLimits[15][1] = (byte) ((row15 >> 2 & 3) - 1);
        objectiveCount = in.readByte();
        // No route count is saved, so objectiveMessages must already have the length it had when the
        // game was saved.
        for (int idx = 0; idx < objectiveMessages.length; idx++) {
            objectiveMessages[idx][0] = in.readByte();
            objectiveMessages[idx][1] = in.readByte();
        }
    }

    public void writeUnitLists(DataOutputStream out) throws Exception {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        out.writeInt(unitGroups.size());
        if (unitGroups.size() > 0) {
            for (int idx = 0; idx < unitGroups.size(); idx++) {
                // Each array length is one byte read back signed, so arrays must hold at most 127
                // tasks.
                out.writeByte((byte) ((Task[]) unitGroups.elementAt(idx)).length);
                for (int j = 0; j < ((Task[]) unitGroups.elementAt(idx)).length; j++) {
                    saveTask(((Task[]) unitGroups.elementAt(idx))[j], out);
                }
            }
        }
    }

    public void readUnitLists(DataInputStream in) throws Exception {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        unitGroups = new Vector();
        int count = in.readInt();
        if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
                byte groupSize = in.readByte();
                Task[] group = new Task[groupSize];
                for (int j = 0; j < groupSize; j++) {
                    // Tasks in these lists are loaded at position 0,0 with slot -1, unlike tile
                    // tasks, which use their cell and slot 0 or 1.
                    group[j] = loadTask(in, 0, 0, -1);
                }
                unitGroups.addElement(group);
            }
        }
    }

    public void writeTiles(DataOutputStream out) throws Exception {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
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
                if (cell.isForeign) {
                    flags |= 8;
                }
                if (cell.isMarked) {
                    flags |= 0x10;
                }
                if (cell.pendingLevel > 0) {
                    flags |= cell.pendingLevel << 5;
                }
                out.writeByte(flags);
                // The low five bits hold the type (0..31) and the top three the variant (0..7).
                out.writeByte((byte) (cell.type | cell.variant << 5));
                if (cell.timer > 0) {
                    out.writeShort(cell.timer);
                }
                if (cell.type >= 5) {
                    // The low nibble holds the level (0..15). The high nibble holds production +
                    // 1, so production must be within -1..14, where -1 means unassigned.
                    out.writeByte((byte) (cell.level | cell.production + 1 << 4));
                    out.writeShort(cell.actionTimer);
                    out.writeShort(cell.accumulated);
                    out.writeShort(cell.rateOffset);
                    switch (cell.type) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 13:
                        case 14:
                        case 15:
                            out.writeShort(cell.upkeepTimer);
                            saveResources(cell, null, out);
                            break;
                        case 10:
                            out.writeInt(cell.resources[9]);
                            // Type 10 stores the full variant byte as well, because the type byte
                            // keeps only its low three bits.
                            out.writeByte(cell.variant);
                            break;
                        case 11:
                            out.writeShort(cell.upkeepTimer);
                            out.writeInt(cell.resources[9]);
                            break;
                        case 12:
                            out.writeShort(cell.upkeepTimer);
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
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                Cell cell = new Cell();
                cell.col = (byte) col;
                cell.row = (byte) row;
                cells[row][col] = cell;
                byte flags = in.readByte();
                int hasTimer = (flags >> 0 & 1) == 1 ? 1 : 0;
                if (tileFlags != null) {
                    tileFlags[row][col] = (flags >> 1 & 1) == 1;
                }
                if (extraFlags != null) {
                    extraFlags[row][col] = (flags >> 2 & 1) == 1;
                }
                cell.isForeign = (flags >> 3 & 1) == 1;
                cell.isMarked = (flags >> 4 & 1) == 1;
                // The byte is sign-extended before masking, so only phases 0..3 read back
                // unchanged. With bit 7 set, the sign bit lands in bit 3 of the result.
                cell.pendingLevel = (byte) (flags >> 5 & 0xf);
                byte typeByte = in.readByte();
                cell.type = (byte) (typeByte & 0x1f);
                if (fast) {
                    // The fast layout is shorter than what writeTiles writes. It has no capacities
                    // and no actionTimer, accumulated, rateOffset or upkeepTimer. It also lacks the type 10
                    // variant byte and the resources for types 11 and 14. So fast must only be
                    // true for data written in that layout.
                    cell.variant = 1;
                } else {
                    cell.variant = (byte) (typeByte >> 5 & 7);
                }
                if (hasTimer != 0) {
                    cell.timer = in.readShort();
                    if (fast) {
                        // Fast timers are stored in units of 150: a stored 4 becomes 600.
                        cell.timer *= 150;
                    }
                    if (cell.type >= 5) {
                        if (cell.pendingLevel == 0) {
                            spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 6, 0, 2);
                        } else if (cell.pendingLevel == 1) {
                            spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 8, 0, 2);
                        } else {
                            spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47, 36, 0, 6, 0, 2);
                        }
                    } else {
                        spawnEffectGroup(cell.timer, 4, cell.col, cell.row, 0, -24, 47, 36, 0, 10, 0, 2);
                    }
                }
                if (cell.type >= 5) {
                    byte levelByte = in.readByte();
                    cell.level = (byte) (levelByte & 0xf);
                    // An unassigned building starts with rate 0, and an assigned one with 20.
                    cell.production = (byte) ((byte) (levelByte >> 4 & 0xf) - 1);
                    if (cell.production == -1) {
                        cell.rate = 0;
                    } else {
                        cell.rate = 20;
                    }
                    if (fast) {
                        cell.actionTimer = 0;
                        cell.accumulated = 0;
                        cell.rateOffset = 0;
                    } else {
                        cell.actionTimer = in.readShort();
                        cell.accumulated = in.readShort();
                        cell.rateOffset = in.readShort();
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
                                cell.upkeepTimer = 0;
                            } else {
                                cell.upkeepTimer = in.readShort();
                            }
                            // In fast mode, type 14 carries no resource block.
                            if (cell.type != 14 || cell.type == 14 && !fast) {
                                loadResources(cell, null, in);
                            }
                            if (fast) {
                                switch (cell.type) {
                                    case 5:
                                        if (cell.production == -1) {
                                            cell.production = 2;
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
                                        // unassigned gets production 1. An unassigned type 5 cell
                                        // gets 2.
                                        if (cell.isMarked) {
                                            cell.production = 1;
                                        }
                                        if (cell.production == -1) {
                                            cell.production = 1;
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
                                cell.upkeepTimer = 0;
                                break;
                            }
                            cell.upkeepTimer = in.readShort();
                            cell.resources[9] = in.readInt();
                            break;
                        case 12:
                            if (fast) {
                                cell.upkeepTimer = 0;
                            } else {
                                cell.upkeepTimer = in.readShort();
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
                // The townCell becomes the type 12 cell. If several exist, the last one in row-major
                // order wins.
                if (cells[row][col].type == 12) {
                    townCell = cells[row][col];
                    setCursor(townCell.col, townCell.row);
                }
            }
        }
    }

    public void writeCellTasks(DataOutputStream out) throws Exception {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                // Tasks are written row by row, first before second. readCellTasks reads them
                // back in that same order.
                if (cells[row][col].firstTask != null) {
                    saveTask(cells[row][col].firstTask, out);
                }
                if (cells[row][col].secondTask != null) {
                    saveTask(cells[row][col].secondTask, out);
                }
            }
        }
    }

    public void readCellTasks(DataInputStream in, boolean[][] tileFlags, boolean[][] extraFlags) throws Exception {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                // Every cell gets an animator, whether or not it carries tasks.
                attachTasks(cells[row][col]);
                if (tileFlags[row][col]) {
                    cells[row][col].firstTask = loadTask(in, col, row, 0);
                }
                if (extraFlags[row][col]) {
                    cells[row][col].secondTask = loadTask(in, col, row, 1);
                }
            }
        }
    }

    public void saveBuildings(DataOutputStream out) throws Exception {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        int size = walkers.size();
        int idx = 0;
        // The count is written as one byte, so any bits above the low eight are lost.
        out.writeByte((byte) size);
        for (; idx < size; idx++) {
            saveTask((Task) walkers.elementAt(idx), out);
        }
    }

    public void loadBuildings(DataInputStream din) throws Exception {
        if (guardKey7 != GuardTable.keys[7]) { return; }
        int i, max;
        Task t;
        // The list is replaced before reading, so a failed read leaves only the entries read so
        // far.
        walkers = new Vector();
        // The count is one signed byte. With taskSlot -1, every record here must be a full record with
        // a leading 0.
        max = din.readByte();
        for (i = 0; i < max; i++) {
            t = loadTask(din, 0, 0, -1);
            walkers.addElement(t);
        }
    }
    public void saveUnits(DataOutputStream dout) throws Exception {
        if (guardKey2 != GuardTable.keys[2]) { return; }
        int i, max;
        max = fights.size();
        // The count is cast to a byte, so more than 127 tasks do not read back as the same count;
        // 128 loads as -128 and none are read.
        dout.writeByte((byte) max);
        for (i = 0; i < max; i++) {
            saveTask((Task) fights.elementAt(i), dout);
        }
    }
    public void loadUnits(DataInputStream din) throws Exception {
        if (guardKey6 != GuardTable.keys[6]) { return; }
        int i, max;
        Task t;
        fights = new Vector();
        max = din.readByte();
        for (i = 0; i < max; i++) {
            t = loadTask(din, 0, 0, -1);
            fights.addElement(t);
        }
    }
    public void saveResources(Cell c, Task t, DataOutputStream dos) throws Exception {
        if (guardKey6 != GuardTable.keys[6]) { return; }
        byte mask;
        int i;
        int[] res;

        if (t != null) { res = t.resources; }
        else { res = c.resources; }

        mask = 0;
        // The first mask covers resources 0-7 and the second covers 8-13. The values then follow
        // in index order, one per set bit.
        for (i = 0; i < 8; i++) {
            if (res[i] > 0) { mask |= (1 << i); }
        }
        dos.writeByte(mask);
        mask = 0;
        for (i = 8; i < 14; i++) {
            // Resource 9 is written only for a task or a cell of type 9. loadResources applies the
            // same test, and both sides must agree or every later byte shifts.
            if ((res[i] > 0) && ((i != 9) || (c == null) || (c.type == 9))) { mask |= (1 << (i - 8)); }
        }
        dos.writeByte(mask);
        
        String s = "resources: [ ";

        for (i = 0; i < 14; i++) {
            if ((res[i] > 0) && ((i != 9) || (c == null) || (c.type == 9))) {
                // Only positive counts are written, one signed byte each, so a count must lie in
                // 1..127 to read back unchanged. Zero and negative counts load as 0.
                dos.writeByte((byte) res[i]);
                s += res[i] + " ";
            }
        }
        s += "] ";
    }
    public void loadResources(Cell c, Task t, DataInputStream din) throws Exception {
        if (guardKey2 != GuardTable.keys[2]) { return; }
        int[] res = new int[14];
        boolean[] hasResource = new boolean[14];
        byte mask;
        int i;
        mask = din.readByte();
        for (i = 0; i < 8; i++) {
            if (((mask >> i) & 1) == 1) { hasResource[i] = true; }
            else { hasResource[i] = false; }
        }
        mask = din.readByte();
        for (i = 8; i < 14; i++) {
            if (((mask >> (i - 8)) & 1) == 1) { hasResource[i] = true; }
            else { hasResource[i] = false; }
        }
        // This mirrors the rule in saveResources, so the mask bit alone does not decide whether a
        // byte follows.
        if ((c != null) && (c.type != 9)) { hasResource[9] = false; }
        for (i = 0; i < 14; i++) {
            if (hasResource[i]) { res[i] = din.readByte(); }
            else { res[i] = 0; }
        }

        String flagText = "have_resource: [ ", valueText = "resources: [ ";
        
        for (i = 0; i < 14; i++) {
            if (hasResource[i]) { flagText += "t "; }
            else { flagText += "f "; }
            valueText += res[i] + " ";
        }
        flagText += "] ";
        valueText += "] ";
        
        if (t != null) { t.resources = res; }
        else { c.resources = res; }
    }
    public void saveTask(Task t, DataOutputStream dos) throws Exception {
        if (guardKey1 != GuardTable.keys[1]) { return; }
        byte code;

        // These two type/state pairs are saved as the single byte 1 and restored from the cell's
        // task slot on load.
        if (((t.type == 0) && (t.state == 1)) || ((t.type == 1) && (t.state == 3))) {
            code = 1;
            dos.writeByte(code);
            return;
        }

        code = 0;
        dos.writeByte(code);

        code = (byte) ((t.secondLocation == null) ? 0 : 1);
        dos.writeByte(code);
        dos.writeByte(t.type);
        dos.writeByte(t.state);
        dos.writeByte(t.location.col);
        dos.writeByte(t.location.row);
        if (t.secondLocation != null) {
            dos.writeByte(t.secondLocation.col);
            dos.writeByte(t.secondLocation.row);
        }
        dos.writeByte(t.offsetX);
        dos.writeByte(t.offsetY);
        dos.writeByte(t.progress);
        dos.writeByte(t.timer);
        dos.writeByte(t.targetType);
        dos.writeByte(t.step);

        // bits 0-3: direction, bits 4-7: variant + 1
        dos.writeByte((byte) (t.direction | ((t.variant + 1) << 4)));

        dos.writeByte(t.counter);
        dos.writeShort(t.delay);

        dos.writeByte(t.group);

        // bits 0-3: animation
        // bit 4: attacking
        byte flags = t.animation;
        // The loader reads the high nibble as the attacking flag, so animation must stay within
        // 0..15.
        if (t.attacking) { flags |= 0x10; }
        dos.writeByte(flags);

        // Types 17-19 store armed, reload and loaded in place of amount and resources, and
        // loadTask branches on the same types.
        if ((t.type == 17) ||
            (t.type == 18) ||
            (t.type == 19)
            ) {
            if (t.armed) { code = (byte) 1; }
            else { code = (byte) 0; }
            dos.writeByte(code);
            dos.writeShort(t.reload);

            if (t.loaded) { code = (byte) 1; }
            else { code = (byte) 0; }
            dos.writeByte(code);
        }
        else {
            dos.writeByte((byte) t.amount); // stored in one byte

            // resources
            saveResources(null, t, dos);
        }
    }
    public Task loadTask(DataInputStream din, int tx, int ty,
                             int taskSlot // 0/1: task slot of the cell to use when no record is stored
                             ) throws Exception {
        if (guardKey6 != GuardTable.keys[6]) { return null; }
        byte code;
        Task t = null;
        int packed;

        // A leading 1 is the one-byte form from saveTask, and the task then comes from slot
        // taskSlot of cells[ty][tx]. So taskSlot must be 0 or 1 wherever such a record can appear.
        code = din.readByte();
        if (code == 0) {
            boolean hasSecondLocation = false;
            int col, row, secondCol, secondRow;

            code = din.readByte();
            if (code == 1) { hasSecondLocation = true; }
            // code is now the type
            code = din.readByte();
            // Types 0 and 1 reuse the existing firstTask or secondTask of cells[ty][tx] instead of
            // building a new Task, so those cell slots must already hold tasks.
            if (code == 0) {
                t = cells[ty][tx].firstTask;
            }
            else if (code == 1) {
                t = cells[ty][tx].secondTask;
            }
            else {
                t = new Task(this, code);
            }

            t.state = din.readByte();
            col = din.readByte();
            row = din.readByte();
            t.location = cells[row][col];
            if (hasSecondLocation) {
                secondCol = din.readByte();
                secondRow = din.readByte();
                t.secondLocation = cells[secondRow][secondCol];
            }
            // Java evaluates arguments left to right, so the X offset is read before Y, matching
            // the write order in saveTask.
            t.setOffset(din.readByte(), din.readByte());
            t.progress = din.readByte();
            t.timer = din.readByte();
            t.targetType = din.readByte();
            t.step = din.readByte();
            packed = din.readByte();
            t.direction = (byte) (packed & 0xF);
            // Masking after the shift undoes readByte's sign extension. A stored 0xF3 reads as
            // -13, and (-13 >> 4) & 0xF is 15, so variant comes back as 14 and direction as 3.
            t.variant = (byte) (((packed >> 4) & 0xF) - 1);
            t.counter = din.readByte();
            t.delay = din.readShort();
            t.group = din.readByte();
            packed = din.readByte();
            t.animation = (byte) (packed & 0xF);
            t.attacking = ((packed >> 4) & 0xF) == 1;

            if ((t.type == 17) ||
                (t.type == 18) ||
                (t.type == 19)
                ) {
                if (din.readByte() == 1) { t.armed = true; }
                else { t.armed = false; }
                t.reload = din.readShort();
                if (din.readByte() == 1) { t.loaded = true; }
                else { t.loaded = false; }
            }
            else {
                t.amount = din.readByte();
                // resources
                loadResources(null, t, din);
            }
        }
        else if (taskSlot == 0) {
            t = cells[ty][tx].firstTask;
        }
        else if (taskSlot == 1) {
            t = cells[ty][tx].secondTask;
        }

        // The sprite is never stored but rebuilt from type here. Types 0 and 1 keep their current
        // sprite, except type 0 with state 3.
        if (t.type == 17) {
            t.sprite = 32;
        }
        else if (t.type == 18) {
            t.sprite = 35;
        }
        else if ((t.type != 0) && (t.type != 1)) {
            t.sprite = 26;
        }
        else if ((t.type == 0) && (t.state == 3)) {
            t.sprite = 27;
        }
        return t;
    }
    public void saveSlots(DataOutputStream dos) throws Exception {
        if (guardKey2 != GuardTable.keys[2]) { return; }
        byte count = (byte) 3;
        int i;
        
        dos.writeShort(eventCooldown);
        dos.writeByte(eraIndex);
        dos.writeByte((byte) 3);

        for (i = 0; i < count; i++) {
            dos.writeShort((short) notices[i][1]);
            // A slot with notices[i][1] of zero or less writes only that short. loadSlots then
            // leaves that slot's other fields and noticeCells[i] as they were.
            if (notices[i][1] > 0) {
                dos.writeByte((byte) notices[i][0]);
                dos.writeShort((short) notices[i][2]);
                dos.writeByte((byte) notices[i][3]);
                dos.writeInt(notices[i][4]);

                dos.writeByte((byte) notices[i][5]);
                dos.writeByte((byte) notices[i][6]);
                dos.writeShort((short) notices[i][7]);

                // Column 127, row 127 is the empty marker, so a real cell at that position would
                // load back as null.
                if (noticeCells[i] != null) {
                    dos.writeByte(noticeCells[i].col);
                    dos.writeByte(noticeCells[i].row);
                }
                else {
                    // 127/127 marks an empty cell reference
                    dos.writeByte((byte) 127);
                    dos.writeByte((byte) 127);
                }
            }
        }
    }
    public void loadSlots(DataInputStream din) throws Exception {
        if (guardKey5 != GuardTable.keys[5]) { return; }
        byte count = (byte) 3;
        int i;
        int tx, ty;
        
        eventCooldown = din.readShort();
        eraIndex = din.readByte();
        // The count comes from the stream, so notices and noticeCells must have at least that many
        // rows.
        count = din.readByte();

        for (i = 0; i < count; i++) {
            notices[i][1] = din.readShort();
            if (notices[i][1] > 0) {
                notices[i][0] = din.readByte();
                notices[i][2] = din.readShort();
                notices[i][3] = din.readByte();
                notices[i][4] = din.readInt();

                notices[i][5] = din.readByte();
                notices[i][6] = din.readByte();
                notices[i][7] = din.readShort();

                tx = din.readByte();
                ty = din.readByte();
                if ((tx == 127) && (ty == 127)) { noticeCells[i] = null; }
                else { noticeCells[i] = cells[ty][tx]; }
            }
        }
    }
    public void loadLevelRules(DataInputStream din) throws Exception {
        if (guardKey4 != GuardTable.keys[4]) { return; }
        byte b;
        int i, k, entryCount;
        Vector rules, data;
        short[] rule;

        // All twelve vectors are recreated first. If the stream has fewer than four entries, the
        // named vectors it does not reach stay empty rather than keeping old rules.
        winRules = new Vector();
        altWinRules = new Vector();
        winScript = new Vector();
        altWinScript = new Vector();
        loseRules = new Vector();
        altLoseRules = new Vector();
        loseScript = new Vector();
        altLoseScript = new Vector();
        stepRules = new Vector();
        altStepRules = new Vector();
        stepScripts = new Vector();
        altStepScripts = new Vector();
        
        entryCount = din.readByte();
        for (i = 0; i < entryCount; i++) {
            rules = new Vector();
            data = new Vector();

            // a count of -1 leaves this entry empty
            k = din.readByte();
            // Only this first count is checked for -1. The later counts in the entry skip their
            // loop when zero or negative.
            if (k != -1) {
                for (; k > 0; k--) {
                    rule = new short[4];
                    rule[0] = 0;
                    b = (byte) din.read();
                    rule[1] = (short) (b & 0xF);
                    rule[3] = (short) ((b >> 4) & 0xF);
                    // rule[0] tags the group, the header's low nibble gives rule[1] and its high
                    // nibble rule[3]. Kind 9 takes a short operand instead of a byte.
                    if (rule[1] != 9) rule[2] = din.readByte();
                    else rule[2] = din.readShort();
                    rules.addElement(rule);
                }

                k = din.readByte();
                for (; k > 0; k--) {
                    rule = new short[5];
                    rule[0] = 1;
                    b = (byte) din.read();
                    rule[1] = (short) (b & 0xF);
                    rule[3] = (short) ((b >> 4) & 0xF);

                    b = (byte) din.read();
                    // In the second byte, the low 6 bits give rule[2] (0..63) and the top 2 bits
                    // give rule[4] (0..3).
                    rule[2] = (short) (b & 0x3F);
                    rule[4] = (short) ((b >> 6) & 3);
                    rules.addElement(rule);
                }

                k = din.readByte();
                for (; k > 0; k--) {
                    rule = new short[4];
                    rule[0] = 2;
                    b = (byte) din.read();
                    rule[1] = (short) (b & 0xF);
                    rule[3] = (short) ((b >> 4) & 0xF);
                    // In this third group, kind 0 is the one that takes a short operand.
                    if (rule[1] != 0) rule[2] = din.readByte();
                    else rule[2] = din.readShort();
                    rules.addElement(rule);
                }
                // script
                data = loadScript(din);
            }

            // Entries 0-3 replace the named vectors. From entry 4 on, even entries append to
            // stepRules and stepScripts, and odd ones to altStepRules and altStepScripts.
            // Entry 6 lands at index 1 and entry 5 at index 0.
            if (i == 0) { winRules = rules; winScript = data; }
            else if (i == 1) { altWinRules = rules; altWinScript = data; }
            else if (i == 2) { loseRules = rules; loseScript = data; }
            else if (i == 3) { altLoseRules = rules; altLoseScript = data; }
            else if (i % 2 == 0) // i=4/6/8/..
            {
                stepRules.addElement(rules);
                stepScripts.addElement(data);
            }
            else { // i=5/7/9
                altStepRules.addElement(rules);
                altStepScripts.addElement(data);
            }
        }
    }
    public Vector loadScript(DataInputStream din) throws Exception {
        if (guardKey7 != GuardTable.keys[7]) { return null; }
        Vector commands = new Vector();
        byte b;
        int k, l;
        short[] cmd = null;
        short code;

        k = din.readByte();
        for (; k > 0; k--) {
            b = (byte) din.read();
            // low 3 bits select the command layout
            code = (short) (b & 0x7);
            if (code == 0) {
                cmd = new short[2];
                cmd[0] = code;
                cmd[1] = (short) ((b >> 3) & 0xF);
            }
            else if (code == 1) {
                cmd = new short[3];
                cmd[0] = code;
                cmd[1] = (short) ((b >> 3) & 0xF);
                cmd[2] = din.readShort();
            }
            else if (code == 2) {
                cmd = new short[4];
                cmd[0] = code;
                cmd[1] = 0;
                cmd[3] = (short) ((b >> 3) & 0x3);

                l = din.readByte();
                cmd[2] = (short) l;
            }
            else if (code == 3) {
                cmd = new short[18];
                cmd[0] = code;
                cmd[1] = 0;
                cmd[2] = 0;

                cmd[3] = (short) ((b >> 3) & 3);
                // The stream holds this short before the thirteen bytes for cmd[4]-cmd[12] and
                // cmd[14]-cmd[17].
                cmd[13] = din.readShort();

                cmd[4] = din.readByte();
                cmd[5] = din.readByte();
                cmd[6] = din.readByte();
                cmd[7] = din.readByte();
                cmd[8] = din.readByte();
                cmd[9] = din.readByte();
                cmd[10] = din.readByte();
                cmd[11] = din.readByte();
                cmd[12] = din.readByte();
                cmd[14] = din.readByte();
                cmd[15] = din.readByte();
                cmd[16] = din.readByte();
                cmd[17] = din.readByte();
            }
            else if (code == 4) {
                cmd = new short[25];
                cmd[0] = code;
                cmd[1] = 0;
                cmd[2] = 0;
                // 2-bit values stored as value + 1
                
                b = (byte) din.read();
                cmd[3] = (short) ((b & 3) - 1);
                cmd[4] = (short) (((b >> 2) & 3) - 1);
                cmd[5] = (short) (((b >> 4) & 3) - 1);
                cmd[6] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                cmd[7] = (short) ((b & 3) - 1);
                cmd[8] = (short) (((b >> 2) & 3) - 1);
                cmd[9] = (short) (((b >> 4) & 3) - 1);
                cmd[10] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                cmd[11] = (short) ((b & 3) - 1);
                cmd[12] = (short) (((b >> 2) & 3) - 1);
                cmd[13] = (short) (((b >> 4) & 3) - 1);
                cmd[14] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                cmd[15] = (short) ((b & 3) - 1);
                cmd[16] = (short) (((b >> 2) & 3) - 1);
                cmd[17] = (short) (((b >> 4) & 3) - 1);
                cmd[18] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                cmd[19] = (short) ((b & 3) - 1);
                cmd[20] = (short) (((b >> 2) & 3) - 1);
                cmd[21] = (short) (((b >> 4) & 3) - 1);
                cmd[22] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                cmd[23] = (short) ((b & 3) - 1);
                cmd[24] = (short) (((b >> 2) & 3) - 1);
            }
            else if (code == 5) {
                cmd = new short[3];
                cmd[0] = code;

                cmd[1] = (short) ((b >> 3) & 0xF);
                // Bit 7 of the header becomes cmd[2]. The shift and mask give 0 or 1 even though b
                // is signed.
                cmd[2] = (short) ((b >> 7) & 0x1);
            }
            else if (code == 6) {
                cmd = new short[2];
                cmd[0] = code;
                cmd[1] = (short) ((b >> 3) & 0xF);
                // The nibble is scaled by 5, so cmd[1] is 0..75 in steps of 5; nibble 3 gives 15.
                cmd[1] *= 5;
            }
            else if (code == 7) {
                cmd = new short[3];
                cmd[0] = code;
                cmd[1] = (short) ((b >> 3) & 0xF);
                cmd[2] = (short) din.readByte();
            }
            commands.addElement(cmd);
        }
        return commands;
    }

    public static int randomBetween(int min, int max) {
        if (guardKey0 != GuardTable.keys[0]) { return 0; }
        int r, span;
        if (max < min) {
            r = max;
            max = min;
            min = r;
        }
        // Both ends are inclusive. randomBetween(5, 2) swaps to 2..5, giving span = 4 and results 2,
        // 3, 4 or 5.
        span = Math.abs(max - min + 1);
        // span is 0 only when max - min + 1 overflows int.
        if (span == 0) { return 0; }
        r = Math.abs(random.nextInt()) % span;
        return min + r;
    }

    // counts the steps from (sx, sy) to (dx, dy) on a grid whose odd rows are shifted
    public int lineSteps(int sx, int sy, int dx, int dy) {
        if (guardKey4 != GuardTable.keys[4]) { return 0; }
        int count = 0, rowDelta, colDelta;
        boolean right, up;

        rowDelta = dy - sy;
        colDelta = dx - sx;
        while ((colDelta != 0) || (rowDelta != 0)) {
            right = (colDelta >= 0);
            // With no column distance left, this picks the diagonal that keeps sx unchanged: left
            // from an odd row, right from an even one.
            if ((colDelta == 0) && (((sy) & 1) > 0)) { right = false; }
            if (rowDelta < 0) { up = true; }
            else if (rowDelta == 0) {
                // On the same row the walk must leave the row and come back, going up unless
                // already on row 0. From (0,0) to (1,0) it takes two steps: down to (0,1), then
                // up-right to (1,0).
                if (sy == 0) { up = false; }
                else { up = true; }
            }
            else { up = false; }

            // Every step changes the row by one. The column changes only when moving left from an
            // even row or right from an odd row.
            if (up) {
                if (!right) {
                    if (((sy) & 1) == 0) { sx--; }
                    sy--;
                }
                else {
                    if (((sy) & 1) > 0) { sx++; }
                    sy--;
                }
            }
            else {
                if (!right) {
                    if (((sy) & 1) == 0) { sx--; }
                    sy++;
                }
                else {
                    if (((sy) & 1) > 0) { sx++; }
                    sy++;
                }
            }
            count++;

            rowDelta = dy - sy;
            colDelta = dx - sx;
        }
        return count;
    }

    public int cellKindIcon(Cell c) {
        if (guardKey1 != GuardTable.keys[1]) { return 0; }
        // State -1 maps to 16 for every type, before any type-specific case.
        if (c.production == -1) return 16;

        switch (c.type) {
        case 5: if (c.production == 2) { return 18; } break;
        case 9: if (c.production == 1) { return 8; } break;
        case 10: return 19;
        case 11: return 17;
        case 12: return 9;
        case 13: return 6;
        }
        // The table holds three entries per type, so production must be 0..2 here. An entry of -1 makes
        // the method return -1.
        byte kind = optionProducts[c.type * 3 + c.production];
        if (kind != -1) return resourceIcons[kind];
        return -1;
    }

	public void updateWorldEvents() {
		if (guardKey0 != GuardTable.keys[0]) return;
		if(!primaryEventsEnabled && !secondaryEventsEnabled) return;
		if(secondaryWalker!=null) {
			if(secondaryWalker.state==3) secondaryWalker=null;
		}
		Vector sources = findCells(10, false, -1);
		if(primaryEventsEnabled) {
			// every seventh day each type-10 cell sends out five tasks
			if( (daysPassed+1)%7==0) {
				if(!weeklySpawnDone) {
					if(sources.size()>0) {
						for(int ct = 0; ct<sources.size(); ct++) {
							Cell source=(Cell)sources.elementAt(ct);
							for(int i=0; i<5; i++) {
								// Each task covers 20 units of resources[9]; with resources[9] = 30
								// tasks 0 and 1 go to type 9 and the other three pick type 19 or 4
								// at random.
								int unitsPerTask=5*4;
								int targetType;
								if(i*unitsPerTask<=source.resources[9]) targetType=9;
								else if(randomBetween(0,1)==0) targetType=19;
								else targetType=4;
								Cell target=findNearestCell(source.col, source.row, targetType, -1, false);
								if(target!=null) {
									Task task=new Task(this,17, source, target);
									task.kind=8;
									// Staggers the five tasks 5 ticks apart.
									task.delay=i*5;
									walkers.addElement(task);
								}
							}
						}
						// This method runs every tick, so the flag stops a second spawn within the
						// same seventh day; it is cleared on the next day.
						weeklySpawnDone=true;
					}
				}
			} else if((daysPassed+1)%7!=0) weeklySpawnDone=false;
		}
		if(primaryEventTimer>0) primaryEventTimer--;
		else {
			int chance=0;
			if(randomBetween(0,0)==0 && primaryEventsEnabled) chance=75;
			if(chance>0 && chance>=randomBetween(1,100)) {
				int kind=randomBetween(5,12);
				// Kinds 8 to 12 all become 12.
				if(kind>=8) kind=12;
				if(sources.size()>0) {
					Cell source=(Cell)sources.elementAt(randomBetween(0, sources.size()-1));
					int targetType=0, taskKind=0;
					Cell target;
					// kinds 5 and 6 fall through to share the spawn code
					switch(kind) {
						case 5:
							if(randomBetween(1,100)<=80) targetType=11;
							else targetType=20;
							taskKind=17;
						case 6:
							// Checking targetType keeps the choice made by an earlier case the
							// code fell through from.
							if(targetType==0) {
								targetType=5;
								taskKind=18;
							}
						case 12:
							if(targetType==0) {
								targetType=13;
								taskKind=6;
							}
							target=findNearestCell(source.col, source.row, targetType, -1, false);
							if(target!=null) {
								Task task=new Task(this,17, source, target);
								task.kind=(byte)taskKind;
								task.start();
								walkers.addElement(task);
							}
						break;
					}
				}
			}
			// 450 ticks is three days.
			primaryEventTimer=450;
		}
		if(secondaryEventTimer>0) secondaryEventTimer--;
		else {
			int chance=0;
			if(randomBetween(1,1)==1 && secondaryEventsEnabled) chance=75;
			if(chance>0 && chance>=randomBetween(1,100)) {
				int action=randomBetween(0,4);
				Vector sheepCells=findCells(20, false, -1);
				switch(action) {
					case 0:
						if(sheepCells.size()>0) {
							Vector seedCells=findCells(19, false, -1);
							if(seedCells.size()<sources.size() && randomBetween(0,1)==0) {
								Cell source=(Cell)sources.elementAt(randomBetween(0, sources.size()-1));
								Cell target=findNearestCell(source.col, source.row, 0, -1, false);
								if(target!=null) {
									target.isForeign=true;
									target.isMarked=true;
									startBuilding(target,9);
									target.production=1;
									setCursor(target.col,target.row);
									queueMessage(0,35);
								}
							} else if(seedCells.size()>0) {
								Cell cell=(Cell)seedCells.elementAt(randomBetween(0,seedCells.size()-1));
								if(cell.level<2 && cell.timer==0) {
									startUpgrade(cell);
									setCursor(cell.col, cell.row);
									queueMessage(0,36);
									busy=true;
								}
							}
						}
					break;
					case 1:
						if(sheepCells.size()>0) {
							Cell cell=(Cell)sheepCells.elementAt(randomBetween(0, sheepCells.size()-1));
							if(cell.level<2 && cell.timer==0) {
								startUpgrade(cell);
								setCursor(cell.col, cell.row);
								queueMessage(0,37);
								busy=true;
							}
						}
					break;
					case 2:
					case 3:
					case 4: {
						Cell marked=null;
						if(sheepCells!=null && sheepCells.size()>0) {
							for(int ct=0; ct<sheepCells.size(); ct++) {
								if(((Cell)sheepCells.elementAt(ct)).isMarked) {
									marked=(Cell)sheepCells.elementAt(ct);
									break;
								}
							}
							if(marked!=null) {
								Cell target=findNearestCell(marked.col, marked.row, 17, -1, false);
								if(target!=null && secondaryWalker==null) {
									secondaryWalker=new Task(this,18, marked, target);
									secondaryWalker.start();
									walkers.addElement(secondaryWalker);
								}
							}
						}
					}
					break;
				}
			}
			// Seven to ten days between secondary events.
			secondaryEventTimer=randomBetween(1050,1500);
		}
	}

	public void queueMessage(int category, int textId) {
		if (guardKey7 != GuardTable.keys[7]) return;
		// The entry holds {1, category, textId}.
		short event[] = new short[3];
		event[0]=1;
		event[1]=(short)category;
		event[2]=(short)textId;
		messageQueue.addElement(event);
	}

	void setTerrain(Cell cell, int type, short duration) {
		if (guardKey4 != GuardTable.keys[4]) return;
		cell.type=(byte)type;
		if(cell.type>=0 && cell.type<5) cell.variant=(byte)randomBetween(0,3);
		for(int r=0; r<3; r++ ) {
			// Each stat is random in the top third of the job's value; 30 gives 21 to 30.
			cell.amounts[r]=(short)randomBetween(terrainMaxAmounts[type][1]-terrainMaxAmounts[type][1]/3+1, terrainMaxAmounts[type][1]);
		}
		for(int r=0; r<3; r++ ) cell.capacities[r]=cell.amounts[r];
		cell.timer=duration;
		spawnEffectGroup(cell.timer, 4, cell.col, cell.row, 0,-24, 47,36,0, 10, 0, 2);
		// Tasks waiting on this cell in state 3 are restarted.
		for(int ct=cell.tasks.size(); --ct>=0;) {
			Task task=(Task)cell.tasks.elementAt(ct);
			if(task.state==3) task.restart();
		}
	}

	// starts the upgrade of a cell to its next level
	void startUpgrade(Cell cell) {
		if (guardKey4 != GuardTable.keys[4]) return;
		// Table times are in days; 150 ticks make one day, so a value of 2 gives 300 ticks.
		cell.timer=(short)(buildDays[cell.type-5][cell.level+1]*150);
		// pendingLevel stores the target level plus one, because advanceTick sets level to
		// pendingLevel-1 and treats 0 as nothing pending; from level 1 this stores 3 and the cell
		// becomes level 2 when its timer runs out.
		cell.pendingLevel=(byte)(cell.level+1+1);
		if(cell.type==15) {
			Cell neighbour=findNearestCell(cell.col, cell.row, 0, -1, false);
			if(neighbour!=null) setTerrain(neighbour,3,cell.timer);
		} else if(cell.type==10) {
			switch(cell.level) {
				// Type 10 cells gain resources[9] as they level, which raises how many weekly tasks
				// target type 9.
				case 0: cell.resources[9]+=10;
				break;
				case 1: cell.resources[9]+=20;
				break;
			}
		}
		spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47,36,0, 6, 0, 2);
		requestPlay(20);
	}

	// pays the build cost and starts building a new job on the cell
	void startBuilding(Cell cell, int type) {
		if (guardKey2 != GuardTable.keys[2]) return;
		// Only non-foreign cells charge the build cost to the town.
		if(!cell.isForeign) for(int v=0; v<14; v++) townCell.resources[v]-=buildCosts[type-5][0][v];
		cell.type=(byte)type;
		cell.level=0;
		// pendingLevel 1 makes the cell level 0 once the build timer expires.
		cell.pendingLevel=1;
		for(int r=0; r<3; r++) cell.amounts[r]=0;
		cell.rate=0;
		// && binds tighter than ||: a cell starts producing if its job has a flag and enough
		// workers are free, or if it is type 10 or foreign; otherwise production is -1 (stopped).
		if(buildLimits[cell.type][1]>-1 && workersUsed+workersPerLevel[cell.type-5][cell.level]<=workersAvailable || cell.type==10 || cell.isForeign) cell.production=0;
		else cell.production=-1;
		cell.timer=(short)(buildDays[cell.type-5][cell.level]*150);
		for(int v=0; v<14; v++) cell.resources[v]=0;
		attachTasks(cell);
		if(type==15) {
			Cell neighbour=findNearestCell(cell.col, cell.row, 0, -1, false);
			if(neighbour!=null) setTerrain(neighbour,3,cell.timer);
		}
		spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47,36,0, 8, 0, 2);
		requestPlay(20);
	}

	// drops the cell one level, or clears it when it is at the lowest level
	void downgradeCell(Cell cell, boolean showEffect) {
		if (guardKey0 != GuardTable.keys[0]) return;
		requestPlay(20);
		if(cell.level==0) {
			// Losing a level-0 type 12 cell ends the game with endingKind 1.
			if(cell.type==12) {
				endingKind=1;
				switchScreen(31);
				return;
			}
			cell.timer=(short)(terrainDays[0]*150);
			cell.type=0;
			cell.level=0;
			cell.pendingLevel=0;
			for(int r=0; r<3; r++) {
				cell.amounts[r]=0;
				cell.capacities[r]=0;
			}
			for(int v=0; v<14; v++) cell.resources[v]=0;
			cell.rate=0;
			cell.accumulated=0;
			cell.rateOffset=0;
			cell.production=0;
			if(cell.firstTask!=null) {
				cell.firstTask.dispose(true);
				cell.firstTask=null;
			}
			if(cell.secondTask !=null) {
				cell.secondTask.dispose(true);
				cell.secondTask=null;
			}
			if(fights!=null) {
				for(int ct=0; ct<fights.size(); ct++) {
					Task task=(Task)fights.elementAt(ct);
					if(task.secondLocation==cell) {
						task.dispose(true);
						fights.removeElementAt(ct);
						// Steps back so the element moved into this slot is not skipped.
						ct--;
					}
				}
			}
		} else {
			cell.timer=(short)(downgradeDays[cell.type-5][cell.level]*150);
			cell.level--;
			// Storage index 9 is clamped only for type 9 cells, and all other indices only for
			// cells of other types.
			for(int v=0; v<14; v++) if(v!=9 && cell.type!=9 && cell.resources[v]>storageLimits[cell.type-5][v][cell.level]) cell.resources[v]=storageLimits[cell.type-5][v][cell.level];
			else if(v==9 && cell.type==9 && cell.resources[v]>storageLimits[cell.type-5][v][cell.level]) cell.resources[v]=storageLimits[cell.type-5][v][cell.level];
			if(cell.production==-1) cell.rate=0;
			else cell.rate=20;
			// Books the earnings at the old rate up to now, then moves rateOffset to the current
			// point in the upkeep period so later sums count only from here.
			cell.accumulated+=cell.rate*(1050-cell.rateOffset-cell.upkeepTimer)*100/1050;
			cell.rateOffset=(short)(1050-cell.upkeepTimer);
		}
		if(showEffect) spawnEffectGroup(cell.timer, 8, cell.col, cell.row, 0, -24, 47,36,0, 6, 0, 2);
	}

	void updateDayPhase() {
		if (guardKey1 != GuardTable.keys[1]) return;
		// phaseDirection turns at 60 and at 20, so phaseValue swings between those bounds.
		if(phaseDirection==1 && phaseValue>=60) phaseDirection=0;
		else if(phaseDirection==0 && phaseValue<=20) phaseDirection=1;
	}

	// picks a random good (1-3) or bad (4-7) event and builds its message
	private void runRandomEvent() {
		if (guardKey2 != GuardTable.keys[2]) return;
		int harmful=randomBetween(0,100)>50?1:0;
		Cell target=null;
		currentText=null;
		messageCell=null;
		int kind;
		if(harmful!=0) kind=randomBetween(4,7);
		else kind=randomBetween(1,3);
		switch(kind) {
			case 1:
			case 4: {
				target=null;
				byte resource=(byte)randomBetween(0,13);
				int amount;
				int textId;
				if(harmful!=0) {
					amount=50;
					// Losses are capped by what the town holds, gains by the room left below
					// storageLimits[7] at the town's level.
					amount=amount<townCell.resources[resource]?amount:townCell.resources[resource];
					textId=47;
				} else {
					amount=50;
					amount=amount<storageLimits[7][resource][townCell.level]-townCell.resources[resource]?amount:storageLimits[7][resource][townCell.level]-townCell.resources[resource];
					textId=41;
				}
				if(amount>0) {
					amount=randomBetween(1,amount)*(harmful!=0?-1:1);
					townCell.resources[resource]+=amount;
					currentText=getString(textId)+"\n"+getString(132)+"\n"+getString(resourceNameIds[resource])+" "+amount;
				} else {
					// kind 0 with a null message makes the event silent.
					kind=0;
					currentText=null;
				}
			}
			break;
			case 2:
				target=pickRandomCell(1,-1);
				if(target!=null) {
					startUpgrade(target);
					currentText=getString(48) +"\n"+getString(typeNameIds[target.type]);
				} else {
					kind=0;
					currentText=null;
				}
			break;
			case 3:
				target=pickRandomCellOfType(worseTerrainTypes);
				if(target!=null) {
					byte newType=(byte)(target.type),oldType=newType;
					newType=betterTerrainTypes[randomBetween(0,betterTerrainTypes.length-1)];
					setTerrain(target,newType,(short)(terrainDays[newType]*150));
					currentText=getString(42)+"\n"+getString(typeNameIds[oldType])+" -> "+getString(typeNameIds[newType]);
				} else {
					kind=0;
					currentText=null;
				}
			break;
			case 5:
				target=pickRandomCell(2,-1);
				if(target!=null) {
					if(target.level==0) {
						byte type=target.type;
						currentText=getString(40)+ "\n"+getString(typeNameIds[type]);
					} else {
						byte type=target.type;
						currentText=getString(39)+ "\n"+getString(typeNameIds[type]);
					}
					downgradeCell(target, true);
				} else {
					kind=0;
					currentText=null;
				}
			break;
			case 6:
				target=pickRandomCellOfType(betterTerrainTypes);
				if(target!=null) {
					byte newType=(byte)(target.type),oldType=newType;
					newType=worseTerrainTypes[randomBetween(0,worseTerrainTypes.length-1)];
					setTerrain(target, newType,(short)(terrainDays[newType]*150));
					currentText=getString(42)+"\n"+getString(typeNameIds[oldType])+" -> "+getString(typeNameIds[newType]);
				} else {
					kind=0;
					currentText=null;
				}
			break;
			case 7:
				target=pickRandomCell(2,0);
				if(target!=null) {
					target.accumulated+=target.rate*(1050-target.rateOffset-target.upkeepTimer)*100/1050;
					target.rate=0;
					target.production=-1;
					target.rateOffset=(short)(1050-target.upkeepTimer);
					currentText=getString(46)+"\n"+getString(typeNameIds[ target.type]);
				} else {
					kind=0;
					currentText=null;
				}
			break;
		}
		messageCell=target;
		if(currentText!=null) {
			// Prefixes the message with the day number counted from 1.
			currentText=getString(33)+" "+(daysPassed+1)+":\n"+currentText;
			if( kind>=1 &&  kind<=3) requestPlay(14);
			else requestPlay(15);
			// Category 0 with text id -1 marks a request whose text is currentText.
			queueMessage(0,-1);
			busy=true;
		}
	}

	private void postUpkeepNotice(Cell cell) {
		if (guardKey7 != GuardTable.keys[7]) return;
		notices[0][0]=8;
		notices[0][1]=750;
		notices[0][2]=daysPassed;
		notices[0][7]=44;
		noticeCells[0]=cell;
	}

	public void postMissingGoodsNotice(int category, int value) {
		if (guardKey7 != GuardTable.keys[7]) return;
		notices[1][0]=9;
		notices[1][1]=750;
		notices[1][2]=daysPassed;
		notices[1][3]=(byte)category;
		notices[1][4]=value;
		notices[1][7]=45;
		noticeCells[1]=townCell;
	}

	// finds the current era from the day and resets the event countdown
	private void updateEraIndex() {
		if (guardKey0 != GuardTable.keys[0]) return;
		eraIndex=0;
		while(eraIndex<eraThresholds.length-1 && daysPassed>=eraThresholds[eraIndex]) eraIndex++;
		eventCooldown=(short)(eventCheckDays[eraIndex]*150);
	}

	private void tickEvents() {
		if (guardKey7 != GuardTable.keys[7]) return;
		// Notices count down one tick at a time; 750 ticks is five days.
		for(int i=3; --i>=0;) if(notices[i][1]>0) notices[i][1]--;
		if(eventCooldown>0) eventCooldown--;
		else {
			// The era and event countdown are recomputed whether or not an event fired.
			if(randomBetween(0,100)<eventChances[eraIndex] && !this.randomEventsOff) runRandomEvent();
			updateEraIndex();
		}
	}

	public void resetSlots() {
		if (guardKey5 != GuardTable.keys[5]) return;
		eventCooldown=0;
		eraIndex=0;
		for(int i=3; --i>=0;) {
			notices[i][0]=0;
			notices[i][1]=0;
		}
		for(int i=8; --i>=0;) noticeCells[i]=null;
	}

	public void advanceTick() {
		if (guardKey1 != GuardTable.keys[1]) return;
		tickCount++;
		// 150 ticks make one day; dayIconStep restarts at each day boundary.
		daysPassed=tickCount/150;
		if(tickCount%150==0) dayIconStep=0;
		if( periodStart==-1 && tickCount>=nextPeriodTick) {
			if(tickCount%2100!=0) {
				if(tickCount%2100==periodLength) {
					periodActive=false;
				}
			}
		} else if(periodStart>tickCount || periodStart==-1 || periodActive) {
			if(tickCount-periodStart==periodLength) {
				periodActive=false;
				periodStart=-1;
				// The next period cannot begin for 2100 ticks, fourteen days.
				nextPeriodTick=tickCount+2100;
			}
		}
		for(int row=mapRows; --row>=0;) {
			for(int col=mapCols; --col>=0;) {
				Cell cell=cells[row][col];
				if(cell.timer==0) {
					// Upkeep runs only for built jobs (type 5 and up), skipping type 10 and marked
					// type 9 cells.
					if(cell.type>=5 && (cell.type!=9 || !cell.isMarked) && cell.type!=10) {
						updateUpkeep(cell);
						if(cell.type!=5 || cell.production!=2) {
							if(cell.type!=9 || cell.production!=1) {
								tickProduction(cell);
							}
						}
					}
				} else {
					cell.timer--;
					if(cell.timer==0) {
						if(cell.pendingLevel>0) {
							// Level-up applies the new rate only if the upkeep so far is
							// affordable; otherwise the old rate stays.
							cell.level=(byte)(cell.pendingLevel-1);
							if(cell.production==-1) {	// no production selected for the cell
								cell.accumulated=0;
								cell.rate=0;
								cell.rateOffset=0;
							} else if( canAfford(cell)) {
								cell.accumulated+=cell.rate*(1050-cell.rateOffset-cell.upkeepTimer)*100/1050;
								cell.rate=levelRates[cell.level];
								cell.rateOffset=(short)(1050-cell.upkeepTimer);
							}
							cell.pendingLevel=0;
						}
					}
				}
				// Tasks advance every tick, even while the cell's timer runs.
				for(int ct=cell.tasks.size(); --ct>=0;) ((Task)cell.tasks.elementAt(ct)).tick();
			}
		}
	}

	// counts down the cell's upkeep period and charges the upkeep when it ends
	public void updateUpkeep(Cell cell) {
		if (guardKey6 != GuardTable.keys[6]) return;
		// Foreign cells pay no upkeep.
		if(cell.isForeign) return;
		if(cell.upkeepTimer>0) cell.upkeepTimer--;
		else {
			// Adds the rate earned over the ticks of this 1050-tick period not yet counted; rate
			// 20, rateOffset 0 and upkeepTimer 525 give 20*525*100/1050 = 1000.
			cell.accumulated+=cell.rate*(1050-cell.rateOffset-cell.upkeepTimer)*100/1050;
			if(canAfford(cell)) payUpkeep(cell);
			else {
				// The upkeep is charged even when it is not affordable, so the town pays what it
				// has (clamped at zero) before the cell's production stops.
				payUpkeep(cell);
				postUpkeepNotice(cell);
				cell.rate=0;
				cell.production=-1;
			}
			// 1050 ticks is seven days per upkeep period.
			cell.upkeepTimer=1050;
			cell.accumulated=0;
			cell.rateOffset=0;
		}
	}

	// checks if the town can pay the upkeep for a cell
	public boolean canAfford(Cell cell) {
		// A guard mismatch reports the cost as not affordable.
		if (guardKey3 != GuardTable.keys[3]) return false;
		for(int v=14; --v>=0; ) {
			// Cost per unit times accumulated, divided by 2000 and rounded half up; cost 3 with
			// accumulated 2000 gives (6000+1000)/2000 = 3.
			int amount=(upkeepCosts[cell.type-5][cell.level][v]*cell.accumulated+1000)/2000;
			if(townCell.resources[v]<amount) return false;
		}
		byte group=upkeepCosts[cell.type-5][cell.level][14];
		if(group>=0) {
			int amount=(upkeepCosts[cell.type-5][cell.level][15]*cell.accumulated+1000)/2000;
			int total=0;
			for(int ct=0; ct<resourceGroups[group].length; ct++) total+=townCell.resources[resourceGroups[group][ct]];
			if( total < amount ) return false;
		}
		return true;
	}

	// deducts the cell's upkeep from the town's storage
	public void payUpkeep(Cell cell) {
		if (guardKey7 != GuardTable.keys[7]) return;
		for(int v=14; --v>=0; ) {
			int amount=(upkeepCosts[cell.type-5][cell.level][v]*cell.accumulated+1000)/2000;
			townCell.resources[v]-=amount;
			if(townCell.resources[v]<0) townCell.resources[v]=0;
		}
		byte group=upkeepCosts[cell.type-5][cell.level][14];
		if(group>=0) {
			int amount=(upkeepCosts[cell.type-5][cell.level][15]*cell.accumulated+1000)/2000;
			// Takes one unit at a time from a random resource of the group; the total check ends
			// the loop once the whole group is empty, so it cannot spin forever.
			while(amount>0) {//randomly pay for upkeep from the group's resources
				int pick=randomBetween(0, resourceGroups[group].length-1);
				if(townCell.resources[resourceGroups[group][pick]]>0) {
					townCell.resources[resourceGroups[group][pick]]--;
					amount--;
				}
				int total=0;
				for(int ct=0; ct<resourceGroups[group].length; ct++) total+=townCell.resources[resourceGroups[group][ct]];
				if(total==0) amount=0;
			}
		}
	}

	public void tickProduction(Cell cell) {
		if (guardKey4 != GuardTable.keys[4]) return;
		if(cell.production==-1) return;
		if(cell.isForeign) return;
		// The row is level*3+production, so each level has three production options; column 14
		// holds the resource index, or -1 for none.
		if(recipes[cell.type-5][cell.level*3+cell.production][14]==-1) return; //no auto action defined
		// Type 9 cells pause while that resource is at its storage limit.
		if( (cell.type==9 && cell.resources[recipes[cell.type-5][cell.level*3+cell.production][14]] == storageLimits[cell.type-5][recipes[cell.type-5][cell.level*3+cell.production][14]][cell.level] ) ) return;
		switch(cell.type) {
			case 5: case 6: case 7: case 8: case 9: case 14:
				if(cell.actionTimer>0) cell.actionTimer--;
				else {
					if(hasEnoughResources(cell)) {
						produceOutput(cell);
						consumeInputs(cell);
						cell.actionTimer=(short)(actionDays[cell.type-5][cell.production]*150);
					}
				}
			break;
			case 15:
				if(cell.firstTask!=null) {
					if(cell.firstTask.state==1) {
						if(hasEnoughResources(cell)) {
							// Type 15 only acts when its unit is in state 1 and start() succeeds,
							// but the timer is reset either way.
							if(cell.firstTask.start()) produceOutput(cell);
							cell.actionTimer=(short)(actionDays[cell.type-5][cell.production]*150);
						}
					}
				}
			break;
		}
	}

    /**
     * 检查单元格的 14 项资源是否足够支付当前消耗。
     */
    public boolean hasEnoughResources(Cell cell) {
        // Uses the same need formula as consumeInputs, and the two must change together so that a check
        // that passes pays exactly what was checked. A cell whose production is -1 never has enough.
        if (guardKey1 != GuardTable.keys[1]) return false;
        if (cell.production == -1) return false;
        for (int i = 0; i < 14; i++) {
            // The need is the table value times 5 times rate over 100, truncated. A value of 4 with rate
            // = 50 gives 4*5*50/100 = 10. A value of 1 with rate = 10 gives 0, so it costs nothing.
            int need = recipes[cell.type - 5][cell.level * 3 + cell.production][i] * 5 * cell.rate / 100;
            // For cells whose type is 6, resources 2, 10 and 13 take their need from animalCounts
            // instead of the table.
            if (cell.type == 6) {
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
            if (cell.resources[i] < need) return false;
        }
        return true;
    }

    /**
     * 从单元格扣除 14 项资源的消耗，不低于 0。
     */
    public void consumeInputs(Cell cell) {
        // Subtracts the same need as hasEnoughResources and clamps each resource at 0, so a cost
        // larger than the stock leaves 0 rather than a negative amount.
        if (guardKey3 != GuardTable.keys[3]) return;
        for (int i = 0; i < 14; i++) {
            int need = recipes[cell.type - 5][cell.level * 3 + cell.production][i] * 5 * cell.rate / 100;
            if (cell.type == 6) {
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
            cell.resources[i] -= need;
            if (cell.resources[i] < 0) cell.resources[i] = 0;
        }
    }

    /**
     * 增加产出资源：表中 [14] 为资源下标，[15] 为产量；结果不超过上限。
     */
    public void produceOutput(Cell cell) {
        if (guardKey0 != GuardTable.keys[0]) return;
        // Entry 14 of the row names the output resource, and -1 means the row produces nothing.
        int resource = recipes[cell.type - 5][cell.level * 3 + cell.production][14];
        if (resource != -1) {
            int typeIndex = cell.type - 5;
            int gain = recipes[typeIndex][cell.level * 3 + cell.production][15] * 5 * cell.rate / 100;
            // The ternary binds tighter than +=, so the amount added is gain plus bonus, but never
            // less than 1. With gain 0 and bonus 0 the resource still rises by 1.
            cell.resources[resource] += gain + getExpBonus(0) < 1 ? 1 : gain + getExpBonus(0);
            // The cap comes from storageLimits for the same type-5 group, indexed by the output
            // resource and then by level.
            short max = (short) storageLimits[typeIndex][resource][cell.level];

            if (cell.resources[resource] > max) {
                cell.resources[resource] = max;
            }

        }
    }

    public int getExpBonus(int offset) {
        if (guardKey0 != GuardTable.keys[0]) return 0;
        Vector v = findCells(6, false, -1);
        // There is no bonus when findCells(6, false, -1) gives nothing, or when its first cell has
        // production == -1.
        if (v == null || v.size() <= 0 || ((Cell) v.elementAt(0)).production == -1) {
            return 0;
        }

        // animalCounts[0] and [1] are used minus one, so both must be at least 1 (initGame sets
        // {1, 1, 0}). The argument offset shifts the last index onward from animalCounts[2].
        return animalRules[animalCounts[0] - 1][animalCounts[1] - 1][animalCounts[2] + offset];
    }

    public int indexOfUnit(Vector groups, Cell location) {
        if (guardKey1 != GuardTable.keys[1]) return 0;
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                Task[] tasks = (Task[]) groups.elementAt(i);
                // each entry of groups is a Task[] group, and a group matches when its first task's location is the same
                // Cell object, not an equal one. The result is the first matching position, or -1
                // when groups is null or nothing matches.
                if (tasks[0].location == location) {
                    return i;
                }

            }


        }
        return -1;
    }

    public void removeUnit(Vector groups, Cell location) {
        if (guardKey7 != GuardTable.keys[7]) return;
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                Task[] tasks = (Task[]) groups.elementAt(i);
                // Only the first matching group is removed. Every task in it gets state = 5 before
                // removal, and the return that follows means the index shift after removeElementAt
                // is never observed.
                if (tasks[0].location == location) {
                    for (int j = 0; j < tasks.length; j++) {
                        tasks[j].state = 5;
                    }

                    groups.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Static forwarder to leaveScreen, guarded by guardKey6.
     */
    static void callLeaveScreen(Townsmen4 townsmen, int screen) {
        if (guardKey6 != GuardTable.keys[6]) return;
        townsmen.leaveScreen(screen);
    }

    /**
     * Static forwarder to enterScreen, guarded by guardKey7.
     */
    static void callEnterScreen(Townsmen4 townsmen, int screen) {
        if (guardKey7 != GuardTable.keys[7]) return;
        townsmen.enterScreen(screen);
    }

    public void initGame() {
        if (guardKey3 != GuardTable.keys[3]) return;

        this.mainMenuWithLink = new short[]{-1, 0, 0, -1, 166, 15, 1, -1, 62, 12, 1, -1, 127, 14, 1,
                -1, 254, 31, 2, -1, 51, 5, 1, -1, 0, 4, 1, -1, 131, 1,
                2, -1, -1, 500, 5, 0};
        this.screenTable = new short[][]{{-1, -1, 0, -1}, {-1, -1, 0, -1}, {163, 1, 0, -1, 164, -1, 4, -1,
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
        this.fromScreen = -1;
        this.loaderScreens = new int[]{6, 7, 8, 9, 10, 11, 25};
        this.splashTimer = 10;
        String[] logoNames = new String[]{"hg_logo", "splash"};
        int[] logoCounts = new int[]{16777215, 0, 0};
        this.recordStatus = 0;
        this.resourceStream = null;
        this.topTicker = new byte[]{-1, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, -1, 1, 1, 1,
                1};
        this.topTickerFrame = 0;
        this.bottomTicker = new byte[]{0, 1, 2, 3, 3, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1,
                -1};
        this.bottomTickerFrame = 0;
        this.focusIndex = 0;
        this.scrollOffset = 0;
        this.restoredFocus = -1;
        this.restoredScroll = -1;
        this.itemIndex = 0;
        this.titleScrollOffset = 0;
        this.titleScrollStep = 0;
        this.titleScrollPause = 0;
        this.itemScrollOffset = 0;
        this.itemScrollStep = 0;
        this.itemScrollPause = 0;
        this.labels = new String[]{""};
        this.labelScroll = 0;
        this.textRevealed = true;
        this.maxLines = 0;
        this.textOffsetY = 0;
        this.cursor = 0;
        this.boxRows = 0;
        this.boxDirty = true;
        // screenHeight is static and is read here before this method creates Display2. With 208 it
        // gives (208-45)/2 = 81.
        this.textIconY = (screenHeight - 45) / 2;
        this.boxRect = new short[6];
        this.animFrame = 0;
        this.choiceIcons = new int[]{19, 20, 26};
        this.duelFrame = 0;
        this.spinFrames = new int[]{1, 1, 2, 2};
        this.choiceFrames = new int[][]{{7, 7, 8, 8}, {3, 3, 4, 4}, {5, 5, 6, 6}};
        this.defeatFrames = new int[]{9, 9, 10, 10, 11, 11, -1};
        this.leftLives = 0;
        this.rightLives = 0;
        this.cursorX = 0;
        this.cameraX = 0;
        this.leftChoice = 0;
        this.rightChoice = 0;
        this.spinTicks = -1;
        this.resultTicks = -1;
        this.roundRunning = false;
        this.dialogOpen = false;
        this.leftLost = false;
        this.hitSoundPending = true;
        // images and imageWanted are parallel arrays of 65 slots. spriteMarked, drawFrame, spriteX
        // and spriteY share 62 slots.
        this.images = new Image[65];
        this.imageWanted = new boolean[65];
        this.imagesReady = false;
        this.spriteMarked = new boolean[62];
        this.drawFrame = new byte[62];
        this.spriteX = new short[62];
        this.spriteY = new short[62];
        this.continuingGame = false;
        this.bankruptcyEnabled = false;
        this.periodActive = false;
        this.periodLength = -1;
        this.periodStart = -1;
        this.nextPeriodTick = -1;
        this.answerSelected = true;
        this.randomEventsOff = true;
        this.currentText = null;
        this.messageCell = null;
        this.phaseValue = 50;
        this.carryOver = false;
        this.populationCount = 0;
        this.fightsWon = 0;
        this.fightsLost = 0;
        this.phaseDirection = 0;
        this.scriptCounter = 0;
        this.primaryEventsEnabled = true;
        this.secondaryEventsEnabled = false;
        this.isReady = false;
        this.unlockData = new byte[2];
        this.eventPending = false;
        this.endingKind = 0;
        this.campaignMode = true;
        this.autosavePending = false;
        this.gameStarting = false;
        this.currentLevel = 0;
        this.levelWon = false;
        this.kindCycleTicks = 0;
        this.fastForward = false;
        this.fastForwardStartDay = 0;
        this.introFrames = 0;
        this.score = 0;
        this.yearMessageShown = false;
        this.workersAvailable = -1;
        this.workersUsed = 0;
        this.totalWorkerNeed = 0;
        this.workersPerLevel = new byte[][]{{1, 1, 2}, {2, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1,
                0, 0}, {0, 0, 0}, {1, 2, 2}, {0, 0, 0}, {2, 0, 0}, {2, 0,
                0}, {1, 0, 0}};
        this.busy = false;
        this.keySequenceHits = new boolean[7];
        this.keySequenceStep = 0;
        this.dayIconStep = -1;
        this.dayIconFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
        this.workersUsedIconStep = -1;
        this.workersUsedIconFrames = new int[]{4, 4, 5, 5, 4, 4, 5, 5, 4, 4, 5, 5};
        this.workersAvailableIconStep = -1;
        this.workersAvailableIconFrames = new int[]{6, 7, 8, 9, 8, 9, 8, 7};
        this.moneyIconStep = -1;
        this.moneyIconFrames = new int[]{10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15};
        this.messageQueue = new Vector();
        this.pagesLeft = 0;
        this.stepIndex = 0;
        this.activeGroup = 0;
        this.objectiveMessages = new byte[8][2];
        this.objectiveCount = 0;
        this.winRules = new Vector();
        this.altWinRules = new Vector();
        this.winScript = new Vector();
        this.altWinScript = new Vector();
        this.loseRules = new Vector();
        this.altLoseRules = new Vector();
        this.loseScript = new Vector();
        this.altLoseScript = new Vector();
        this.stepRules = new Vector();
        this.altStepRules = new Vector();
        this.stepScripts = new Vector();
        this.altStepScripts = new Vector();
        this.tributeEnabled = false;
        this.tributeTimer = 4500;
        this.tributeAmounts = new int[]{20, 0, 20, 30, 30, 0, 0, 0, 20, 200, 0, 20, 0,
                0};
        this.animPhase = 0;
        this.cellSprites = new int[]{0, -1, 1, -1, 2, -1, 0, 3, -1, 4, 44, 5, 44, 6, 44, 7, 44, 8,
                44, 9, 44, 10, 44, 11, 44, 12, 44, 13, 44, 14, 44, 15, 44, 25
        };
        this.animCounter = 0;
        this.autoSaveTicks = 0;
        this.resourceIcons = new int[]{0, 10, 2, 3, 7, 1, 4, 11, 5, 6, 13, 12, 14, 15};
        this.walkers = new Vector();
        this.secondaryWalker = null;
        this.primaryEventTimer = 450;
        this.secondaryEventTimer = 1050;
        this.weeklySpawnDone = false;
        this.fights = new Vector();
        this.panelStack = null;
        this.panelDepth = 0;
        this.panelSelection = 0;
        this.backChosen = false;
        this.notices = new int[3][8];
        this.noticeCells = new Cell[8];
        this.animalCounts = new int[]{1, 1, 0};
        this.animalState = -1;
        this.unitGroups = new Vector(1);
        // instance is set before GameController and Display2 are constructed below.
        instance = this;
        try {
            Class cls = getClass();
            // The reads below must follow the exact order of the data in resource "a". The two
            // readByteVector calls whose results are dropped keep the stream position aligned for
            // the tables after them.
            this.resourceStream = openResource(cls, "a");
            resourceGroups = readByteTable();
            levelRates = readByteVector();
            readByteVector();
            cubeData = readByteCube();
            npcData = readByteVector();
            terrainDays = readByteVector();
            terrainMaxAmounts = readShortTable();
            storageLimits = readByteCube();
            buildDays = readByteTable();
            downgradeDays = readByteTable();
            buildCosts = readShortCube();
            upkeepCosts = readByteCube();
            actionDays = readByteTable();
            recipes = readByteCube();
            readByteVector();
            scoreWeights = readByteCube();
            dialogText = readByteVector();
            fontData = readByteVector();
            menuText = readByteVector();
            helpText = readByteVector();
            spriteIds = readShortVector();
            spriteFrames = readShortVector();
            cursorData = readByteVector();
            eventData = readByteVector();
            helpData = readByteVector();
            optionProducts = readByteVector();
            betterTerrainTypes = readByteVector();
            worseTerrainTypes = readByteVector();
            eraThresholds = readShortVector();
            eventChances = readByteVector();
            eventCheckDays = readByteVector();
            resourceNameIds = readShortVector();
            typeNameIds = readShortVector();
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
        this.screenStack = new Vector();
        this.cursorStack = new Vector();
        resetView();
        // When loadSettings returns nonzero, defaults are built and saved at once: six bytes set to
        // 1, except bytes 3 and 4, which are 0.
        if (loadSettings() != 0) {
            settings = new byte[6];
            for (int i = 0; i < settings.length; i++) {
                settings[i] = 1;
            }
            settings[3] = 0;
            settings[4] = 0;
            saveSettings();
        }
        this.game = new GameController(this);
        loadMoreGamesUrl();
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
            switchScreen(1);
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
