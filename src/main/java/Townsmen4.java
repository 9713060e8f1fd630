import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MIDlet that also listens to media player events. Save slots are record stores named "BS"
 * followed by the slot number, each holding its data in record 1.
 */
public class Townsmen4 extends MIDlet implements PlayerListener {
    short[] commandTable;
    short[][] grid;
    public Display2 canvas;
    public Thread thread;
    public int screenId;
    public int cursorY;
    public boolean paused;
    private int[] levelIds;
    public int selectedIndex;
    static byte[] bytesA;
    static byte byteFlag;
    static String defaultLanguage;
    static String[][] headerEntries;
    private Vector eventList;
    private Vector activeSprites;
    public static byte[] bytesP;
    public static byte[] bytesQ;
    // result code of the last record store operation
    int frame;
    // characters after which a line may be broken
    private static char[] charBuffer;
    static byte[][] byteTables;
    static byte[] baseCosts;
    static byte[][][] cubeData;
    static byte[] dialogText;
    static byte[] fontData;
    static short[][] shortTables;
    static byte[][][] byteLayers;
    static byte[][] byteMatrix;
    static byte[][] byteGrid;
    static short[][][] shortCubes;
    static byte[][][] byteBlocks;
    static byte[][] byteLists;
    static byte[][][] byteStacks;
    static byte[][][] byteVolumes;
    static byte[] byteValues;
    static byte[] byteCodes;
    static byte[] byteFlags;
    static byte[] byteCounts;
    static short[] spriteIds;
    static short[] shortValues;
    static byte[] cursorData;
    static byte[] byData;
    static byte[] byteData;
    static byte[] npcData;
    static byte[] byteLimits;
    static byte[] byteOffsets;
    static short[] shortOffsets;
    static byte[] byteSizes;
    static byte[] byteLevels;
    static short[] shortCodes;
    static short[] shortLimits;
    InputStream resourceStream;
    public Thread workerThread;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int viewStep;
    public byte[] stateBytes;
    public byte stateIndex;
    public byte[] modeBytes;
    public byte modeIndex;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int panelOffset;
    int scrollX;
    int scrollY;
    int scrollMin;
    int scrollMax;
    int scrollStep;
    int scrollTick;
    public String[] textLines;
    public int textLineCount;
    // five values per entry, starting with an index
    static short[] spriteInfo;
    static short[] overlayIds;
    static short[] iconIds;
    static short[] sceneIds;
    static short[] menuIds;
    private String[] menuItems;
    private String[] menuLabels;
    private int menuIndex;
    private int menuCount;
    private int menuTop;
    private int menuScroll;
    private boolean menuActive;
    private short menuStartX;
    private short menuStartY;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private boolean boxVisible;
    private int boxTimer;
    public short[] layoutData;
    int animFrame;
    public int[] tileValues;
    public int tileCount;
    public int[] tileIndices;
    public int[][] tileGrid;
    public int[] tileFlags;
    public int focusX;
    public int cursorX;
    public int cameraX;
    public int cameraX2;
    public int cameraY;
    public int cameraStep;
    public int mapWidth;
    public int mapHeight;
    public boolean dirty;
    public int[] costTable2;
    public int[] rightSlots;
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
    /**
     * Seven values per row; the first value always equals the row's own index (0 to 45), so a type
     * id can index the table directly.
     */
    public static final int[][] buildingTypes = {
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
    public static Object[] eventQueue;
    public static int[][] resourceTable;
    public static byte[] states;
    public static int[] dayTable;
    public static long[] timeStamps;
    public static short startX;
    public static short startY;
    public static final String[] fileSuffixes;
    public static final String[] mimeTypes;
    public static int soundCount;
    public static SoundWorker audioPlayer;
    static boolean reverseOrder;
    static boolean musicEnabled;
    static boolean useGroupMode;
    static int lastSoundId;
    public static int currentMusicId;
    static boolean initialized;
    static int lastMusicId;
    public static String currentMessage;
    static int screenWidth;
    static int screenHeight;
    boolean fontLoaded;
    public static Font font;
    public static Random random;
    public static Font largeFont;
    public int dialogIndex;
    public long lastMoveTime;
    public boolean hasSelection;
    public int coins;
    public int coinLevel;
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
    public Cell player;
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
    private short[][] effectGroups;
    private short[][] effectSlots;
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
    Vector animalEvents;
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
    public int mapWidth2;
    public int mapHeight2;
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
    public int lastCursorCol;
    public int fuelStock;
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
    public short eventCooldown;
    public byte eraIndex;
    public int[][] gridCounts;
    public Cell[] cellRefs;
    public int activeUnit;
    public static byte[][] animalTable;
    public int[] animalCounts;
    public static int[][][] animalRules;
    byte animalState;
    Vector pendingItems;
    public static int debugFlag;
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
        debugFlag = 0;
        byteFlag = 0;
        defaultLanguage = "";
        headerEntries = null;
        // Order does not matter: wrapText breaks at whichever of these appears first in the
        // remaining text, and the separator stays on the left-hand word.
        charBuffer = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};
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
        overlayIds = new short[]{38, 39, 40, 41, 42, 43};
        iconIds = new short[]{24, 19, 18, 17, 47, 48, 49, 51, 58, 59, 60, 61};
        sceneIds = new short[]{0, 1, 13, 2, 3, 4, 5, 44, 6, 7, 8, 9, 10, 11, 12, 14, 15, 57, 16, 25, 26, 27, 20, 28, 29, 23,
                22, 33, 32, 34, 35, 36, 37, 30, 31, 50, 52, 53, 54, 55, 56};
        menuIds = new short[]{0, 19, 17, 52, 53, 55, 45, 46, 47, 48, 49, 51};
        startX = 100;
        startY = 100;
        // Index-aligned with mimeTypes, so both arrays must keep the same length and order; ".ott"
        // and ".spf" map to an empty MIME type.
        fileSuffixes = new String[]{".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf"};
        mimeTypes = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", ""};
        soundCount = 0;
        reverseOrder = true;
        musicEnabled = true;
        useGroupMode = true;
        lastSoundId = 0;
        currentMusicId = 0;
        initialized = false;
        lastMusicId = -1;
        random = new Random();
        instance = null;
        // Sixteen rows of two values each.
        animalTable = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 1}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 2},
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
        int tmp_flag = -1;
        byte[] data = null;
        RecordStore recordStore = null;

        try {
            // Opened without creating, so reading an unused slot fails rather than making an empty
            // store.
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slot).toString(), false);
            data = recordStore.getRecord(1);
            tmp_flag = 0;
        } catch (Exception exception) {
            tmp_flag = -1;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
        }
        frame = tmp_flag;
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
        frame = resultCode;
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
            for (int separatorIndex = 0; separatorIndex < charBuffer.length; separatorIndex++) {
                int nextIndex = source.indexOf(charBuffer[separatorIndex]);
                if (nextIndex < sourceIndex && nextIndex != -1) {
                    sourceIndex = nextIndex;
                }
            }
            String token2;
            if (sourceIndex == source.length()) {
                token2 = source.substring(0, sourceIndex);
                source = "";
            } else {
                token2 = source.substring(0, sourceIndex + 1);
                source = source.substring(sourceIndex + 1, source.length());
            }
            int charWidth;
            // Words of more than one character are measured without surrounding blanks. The blank
            // is then counted once through leadWidth, so a lone space still has its width.
            if (token2.length() <= 1) {
                charWidth = font.charsWidth(token2.toCharArray(), 0, token2.length());
            } else {
                charWidth = font.charsWidth(token2.trim().toCharArray(), 0, token2.trim().length());
            }
            int leadWidth = 0;
            if (token2.trim().length() != token2.length()) {
                leadWidth = font.charWidth(' ');
            }
            // The comparison is strict, so a word that would end exactly at the limit goes to the
            // next line. A token that already holds a newline is never extended.
            if ((lineWidth + charWidth) < lineWrapLimit && token.indexOf('\n') == -1) {
                token = new StringBuffer().append(token).append(token2).toString();
                lineWidth += charWidth + leadWidth;
            } else {
                int charIndex = 0;
                // Word wider than a whole line: it is split across lines, and the inner loop keeps
                // cutting until the remainder fits.
                if (charWidth > lineWrapLimit) {
                    while (charIndex < token2.length()) {
                        if ((lineWidth + font.charWidth(token2.charAt(charIndex))) < lineWrapLimit) {
                            lineWidth += font.charWidth(token2.charAt(charIndex));
                            charIndex++;
                            continue;
                        }
                        // Cuts one character before the point of overflow, so the piece kept on
                        // the current line stays under the limit.
                        if (charIndex > 1) {
                            token = new StringBuffer().append(token).append(token2.substring(0, charIndex - 1)).toString();
                            token2 = token2.substring(charIndex - 1, token2.length());
                            charWidth = font.charsWidth(token2.trim().toCharArray(), 0, token2.trim().length());
                        }
                        if (charWidth < lineWrapLimit) {
                            if (token.indexOf('\n') == 0) lineIndex++;

                            result = new StringBuffer().append(result).append(token).toString();
                            if ((token.indexOf('\n') == -1) || token.indexOf('\n') == 0) {
                                result = new StringBuffer().append(result).append('\n').toString();
                            }
                            token = token2;
                            lineWidth = charWidth + leadWidth;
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
                        if (token.indexOf('\n') == -1 && token2.indexOf('\n') != 0) {
                            result = new StringBuffer().append(result).append('\n').toString();
                            token = new StringBuffer().append(token).append('\n').toString();
                        }
                        // lineIndex counts line breaks. The array below gets lineIndex + 1
                        // entries, so each '\n' added to result must be matched by one increment
                        // here.
                        if (token2.indexOf('\n') != 0 || source.indexOf('\n') == 0 && token2.indexOf('\n') == 0 || token.indexOf('\n') != -1) {
                            if ((token2.indexOf('\n') != -1) && (token.indexOf('\n') == -1)) {
                                lineIndex--;
                            }
                            lineIndex++;
                        }
                    }
                    token = token2;
                    lineWidth = charWidth + leadWidth;
                }
            }
            if ((source.length() == 0) && (token2.length() > 0)) {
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
        int sourceCursor = 0;
        int resultCursor;
        // Stops after lineIndex + 1 entries even if result holds more breaks, so the array index
        // never exceeds its size.
        for (resultCursor = 0; sourceCursor != -1 && lineIndex + 1 != resultCursor; resultCursor++) {
            sourceCursor = result.indexOf("\n");
            String segment;
            if (sourceCursor == -1) {
                segment = result.substring(0, result.length());
            } else {
                segment = result.substring(0, sourceCursor);
            }
            resultArray[resultCursor] = segment.trim();
            if (indentSpaces > 0) {
                resultArray[resultCursor] = new StringBuffer().append(prefix).append(resultArray[resultCursor]).toString();
            }
            if (sourceCursor >= result.length() || sourceCursor == -1) {
                result = "";
                break;
            }
            result = result.substring(sourceCursor + 1, result.length());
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
    public int loadHeader() {
        if (guardKey3 != GuardTable.keys[3]) {
            return 0;
        }
        InputStream headerStream = null;
        try {
            headerStream = openResource(((Object) this).getClass(), "/ldf");
        } catch (Exception exception) {
            return -1;
        }
        if (headerStream == null) {
            return -1;
        }
        try {
            headerStream.read();
            byteFlag = (byte) headerStream.read();
            // Lengths are read as signed bytes. A length of 128 or more, or -1 at end of stream,
            // becomes negative, so the array allocation throws and the method returns -1. Statics
            // set before that point keep their new values.
            byte languageLength = (byte) headerStream.read();
            byte[] languageBytes = new byte[languageLength];
            headerStream.read(languageBytes);
            // Decoded with the platform default character encoding.
            defaultLanguage = new String(languageBytes);
            if (byteFlag == 3) {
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

}
