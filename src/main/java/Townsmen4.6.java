import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet holds the whole game state in fields and drives it by screen id. Screens above 23 are
 * the in-game group and get the in-game image layer and key rules. Screens 2 to 23 share the menu
 * image layer.
 */
public class Townsmen4 extends MIDlet implements PlayerListener
{
    short[][] grid;
    public int screenId;
    public int cursorY;
    public boolean paused;
    public int splashTimer;
    static String defaultLanguage;
    private Vector eventList;
    private Vector activeSprites;
    /**
     * Bytes 0 to 5 are on/off toggles flipped by handleAction. Index 5 gates tickAutoSave and
     * index 1 gates the hasSelection timer in updateFrame. settingsBackup has 6 bytes, so this
     * array must not grow beyond 6.
     */
    public static byte[] settings;
    public static byte[] settingsBackup;
    public int levelBefore;
    public int lastScreen;
    public int selectedIndex;
    public int scrollOffset;
    public String[] labels;
    public int drawCount;
    static short[] commandTable;
    static short[] jobIds;
    private boolean dirty2;
    private int savedCursor;
    private int cursor;
    private boolean active;
    public boolean dialogOpen;
    public Image[] images;
    public static String currentMessage;
    boolean fontLoaded;
    public int dialogIndex;
    public long lastMoveTime;
    public boolean hasSelection;
    public int coins;
    public int coinLevel;
    public Cell player;
    boolean eventPending;
    /**
     * 0 means no ending is pending. 2 leads to screen 30 and any other nonzero value leads to
     * screen 31, but only once eventQueue2 has drained.
     */
    int endingKind;
    boolean autoSaveMode;
    boolean isInMenu;
    boolean isInBattle;
    byte difficulty;
    boolean hasRounds;
    public boolean fastForward;
    public int hp;
    public int introFrames;
    public int energy;
    public boolean isWon;
    public GameController game;
    public byte demand;
    public byte budget;
    public byte autosaveInterval;
    public byte[][] eventTable;
    public boolean busy;
    int eventIndexB;
    int alertCooldown;
    /**
     * Holds short[] entries. Screen 32 shows the first one with initText, and checkDemand queues
     * {1, 0, 43}.
     */
    Vector eventQueue2;
    int caravanTimer;
    public int mapWidth2;
    public int mapHeight2;
    public Cell[][] cells;
    public byte animEnabled;
    public int cursorCol;
    public int cursorRow;
    byte[] forecastData;
    byte forecastDays;
    int forecastIndex;
    /**
     * -1 is idle. 0 enters screen 29 exactly once, and 1 or 2 are simply cleared back to -1 on the
     * next step.
     */
    byte animalState;
    /**
     * Each method that checks one of these keys returns at once, or returns 0 or false, unless the
     * key equals the matching GuardTable.keys entry. Changing a value here silently disables that
     * method.
     */
    public static int guardKey1 = 46846;
    public static int guardKey2 = 657;
    public static int guardKey3 = 47954;
    public static int guardKey4 = 57360;
    public static int guardKey5 = 54115;
    public static int guardKey7 = 42901;

    private void enterScreen(int paramInt) {

		if (guardKey3 != GuardTable.keys[3]) return;

        // Text is only built and wrapped for screens whose grid row has 1 in column 1. Text
        // appended by other cases is discarded.
        String str = "";
        if (this.grid[paramInt][1] == 1)
            str = getDescription(paramInt);
        // cursorY is compared here as a screen id. Entering 2 to 23 from outside that range
        // reloads the menu images. Entering above 23 from 23 or below reloads the in-game images
        // and the text layout.
        if ((paramInt > 1) && (paramInt <= 23))
            if ((this.cursorY <= 1) || (this.cursorY > 23)) {
                resetImageFlags();
                markAllLoaded();
                renderXLayer();
                loadImages();
            }
        if ((paramInt > 23) && (this.cursorY <= 23)) {
            reserved();
            resetImageFlags();
            markAllLoaded();
            renderZLayer();
            loadImages();
            layoutTextScreen();
        }
        int[] arrayOfInt;
        switch (paramInt) {
            default:
                break;
            case 1:
                try {
                    // A failed load is ignored and leaves images[38] as it was.
                    this.images[38] = Image.createImage("/icon38.png");
                } catch (Exception localException1) {
                }
                break;
            case 3:
                this.images[38] = null;
                System.gc();
                // activeSprites is cleared together with eventList, so both must be non-null at
                // the same time.
                if (this.eventList != null) {
                    this.eventList.removeAllElements();
                    this.activeSprites.removeAllElements();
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
                // Element 0 of the stored pair is the best energy, written by screens 30 and 31.
                arrayOfInt = loadIntPair();
                str = str + " " + getString(62) + ": \n  " + arrayOfInt[0];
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
                markAllLoaded();
                renderZLayer();
                loadImages();
                resetGameState();
                // Slot 5 pairs with autoSaveMode and slot 4 with the other mode, the same pairing
                // saveGame and deleteStorage use.
                if (this.autoSaveMode)
                    layoutTextScreen(5);
                else {
                    layoutTextScreen(4);
                }
                this.lastMoveTime = System.currentTimeMillis();
                // Both branches enter screen 26. The only difference is that the battle-start flag
                // fontLoaded is consumed.
                if ((this.isInBattle) && (this.fontLoaded)) {
                    startLevel(26);
                    this.fontLoaded = false;
                } else {
                    startLevel(26);
                }
                break;
            case 26:
                reserved();
                this.eventPending = false;
                if (this.cursorY != 28) {
                    resetImageFlags();
                    markAllLoaded();
                    renderZLayer();
                    loadImages();
                }
                if (this.isInBattle || this.cursorY == 22 || game.state == 145) {
                    requestPlay(randomBetween(2, 10));
                }
                // isInMenu requests one save, which is made and then cleared. isInBattle is
                // cleared whether or not a save happened.
                if (this.isInBattle) {
                    if (this.autoSaveMode) {
                        if (this.isInMenu) {
                            saveGame(5);
                            this.isInMenu = false;
                        }
                    } else if (this.isInMenu) {
                        saveGame(4);
                        this.isInMenu = false;
                    }
                    this.isInBattle = false;
                }
                break;
            case 27:
                this.forecastData = new byte[10];
                this.forecastDays = 0;
                this.forecastIndex = 0;
                this.game.counter = 0;
                renderYLayer();
                this.fastForward = false;
                this.busy = false;
                break;
            case 30:
                // This keeps a high score. Example: stored 120, energy 100 plus a board value of
                // 30 gives 130, which is saved. Screen 30 keeps energy and sets hasRounds; screen
                // 31 resets energy to 0.
                arrayOfInt = loadIntPair();
                this.energy += evaluateBoard();
                if (this.energy > arrayOfInt[0]) {
                    arrayOfInt[0] = this.energy;
                    saveIntPair(arrayOfInt);
                }
                this.hasRounds = true;
                this.game.setState(144);
                this.fastForward = false;
                this.busy = false;
                break;
            case 31:
                arrayOfInt = loadIntPair();
                this.energy += evaluateBoard();
                if (this.energy > arrayOfInt[0]) {
                    arrayOfInt[0] = this.energy;
                    saveIntPair(arrayOfInt);
                }
                this.hasRounds = false;
                this.game.setState(144);
                this.energy = 0;
                this.fastForward = false;
                this.busy = false;
                break;
            case 32:
                renderZLayer();
                loadImages();
                idleStageTwo();
                this.active = true;
                this.eventPending = true;
                if (this.cursorY != 28) {
                    resetImageFlags();
                    markAllLoaded();
                    renderZLayer();
                    loadImages();
                }

                // caravanTimer records how many events were queued on entry.
                this.caravanTimer = this.eventQueue2.size();
                if (this.eventQueue2.size() > 0)
                    initText((short[])this.eventQueue2.elementAt(0));
                reserved();
                this.fastForward = false;
                this.introFrames = 0;
                this.active = true;
                // resumeFlag restores the cursor once and is then cleared.
                if (this.game.resumeFlag) {
                    this.cursor = this.savedCursor;
                    this.game.resumeFlag = false;
                }

                break;
            case 33:
                resetImageFlags();
                markAllLoaded();
                // The image ids are marked after resetImageFlags and markAllLoaded and before
                // loadImages. Marking them later would not load them.
                for (int i = 0; i < jobIds.length; ++i) {
                    markFlagged(jobIds[i]);
                }
                loadImages();
                break;
        }

        if (this.grid[paramInt][1] == 1) {
            wrapText(str);
            // On screen 12, labels starting with '-' lose that character. An empty label would
            // throw on charAt.
            if (paramInt == 12) {
                for (int i = 0; i < this.labels.length; ++i) {
                    String str2 = this.labels[i];
                    if (str2.charAt(0) != '-')
                        continue;
                    this.labels[i] = str2.substring(1, str2.length());
                } 
            }
        }

        this.drawCount = 0;
    }

    private void applyScreenRules(int paramInt) {

		if (guardKey2 != GuardTable.keys[2]) return;

        // Leaving screen 32 for a menu screen while cursorY is above 23 keeps the game active.
        if ( (paramInt <= 23) && (this.cursorY > 23) && (this.screenId == 32) ) this.active = true;
        
		switch (paramInt) {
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
                closeEvent();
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
	
    public void handleAction(int paramInt1, int paramInt2, boolean paramBoolean) {
	
		if (guardKey7 != GuardTable.keys[7]) return;

        // The boolean means go back: pop the previous screen. It does nothing when eventList is
        // empty.
        if (paramBoolean) {
            if (this.eventList.size() > 0)
                startLevel(popValue());
            return;
        }
        // A direct jump pushes levelBefore so that going back returns here, and it resets the list
        // position.
        if (paramInt1 != -1) {
            startLevel(paramInt1);
            pushValue(levelBefore);
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            return;
        }
        switch (paramInt2) {
            case 1:
                saveState();
                destroyApp(false);
                return;
            case 3: {
                // The stored pair is zeroed, which also clears the best energy. The method then
                // goes back through the back branch.
                int[] arrayOfInt = new int[2];
                arrayOfInt[0] = 0;
                arrayOfInt[1] = 0;
                saveIntPair(arrayOfInt);
                handleAction(-1, -1, true);
                return;
            }
            case 4:
                // Actions 4 and 8, after its save, leave the switch and reload the commandTable
                // images before showing screen 3. Every other action returns.
                break;
            case 5:
                if (recordStoreExists(5)) {
                    startLevel(20);
                    pushValue(levelBefore);
                } else {
                    startLevel(19);
                    pushValue(levelBefore);
                }
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                return;
            case 6:
                this.autoSaveMode = true;
                this.isInBattle = true;
                this.fontLoaded = true;
                startLevel(25);
                layoutTextScreen();
                return;
            case 7:
                this.autoSaveMode = true;
                this.isInBattle = true;
                this.coins = 0;
                try {
                    // A failing level load is ignored, and screen 25 is still entered. Action 29
                    // loads difficulty + 14, so the two modes use separate level ranges.
                    loadLevel(this.difficulty);
                    recenterView();
                } catch (Exception localException1) {
                }
                startLevel(25);
                layoutTextScreen();
                return;
            case 8:
                if (this.autoSaveMode)
                    saveGame(5);
                else {
                    saveGame(4);
                }
                break;
            case 9:
                // lastScreen is set when -7 opens screen 22. Returning from a game on screen 27
                // restores state 145 instead of entering screen 26.
                if (lastScreen == 27) this.game.setState(145);
                else startLevel(26);
                return;
            case 10:
                deleteStorage(5);
                this.energy = 0;
                // Two stack entries are dropped and 15 is pushed, so going back from the new-save
                // screen leads to screen 15.
                popValue();
                popValue();
                startLevel(19);
                pushValue(15);
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                return;
            case 11:
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                startLevel(3);
                return;
            case 12:
                startLevel(23);
                pushValue(levelBefore);
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                return;
            case 13:
                startLevel(13);
                pushValue(12);
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                return;
            case 14:
                settings[0] = 1;
                saveState();
                startLevel(3);
                return;
            case 15:
                settings[0] = 0;
                saveState();
                startLevel(3);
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
                    startLevel(17);
                    pushValue(levelBefore);
                } else {
                    startLevel(16);
                    pushValue(levelBefore);
                }
                this.selectedIndex = 0;
                this.scrollOffset = 0;
                return;
            case 28:
                this.autoSaveMode = false;
                this.isInBattle = true;
                this.fontLoaded = true;
                startLevel(25);
                layoutTextScreen();
                return;
            case 29:
                this.autoSaveMode = false;
                this.isInBattle = true;
                this.coins = 0;
                try {
                    loadLevel(this.difficulty + 14);
                    recenterView();
                } catch (Exception localException2) {
                }
                startLevel(25);
                layoutTextScreen();
                return;
            case 30:
                deleteStorage(4);
                this.energy = 0;
                popValue();
                popValue();
                startLevel(16);
                pushValue(15);
                this.selectedIndex = 0;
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
        markAllLoaded();
        for (int i = 0; i < commandTable.length; ++i) {
            markFlagged(commandTable[i]);
        }
        loadImages();
        startLevel(3);
    }


    public void updateFrame() {

        if (guardKey1 != GuardTable.keys[1]) return;

        // The simulation runs on screen 26 even while paused or with a dialog open, and on screen
        // 27 only in game state 145. In every other case a frame just marks the dialog open and
        // calls handleFire.
        if ((!this.paused && !this.dialogOpen) || (this.screenId == 26) || ((this.screenId == 27) && (game.state == 145))) {
            animEnabled++;
            animEnabled %= 3;
            switch (this.screenId) {
                case 1:
                    this.splashTimer--;
                    if (this.splashTimer <= 0) {
                        this.splashTimer = 10;
                        startLevel(2);
                    }
                    break;
                case 26: {
                    // fast-forward runs many simulation steps per frame
                    int i = 1;
                    if (this.fastForward)
                        i = 150;
                    try {
                        for (int j = 0; j < i; ++j) {
                            try {
                                if (this.player.values[9] > 99999)
                                    this.player.values[9] = 99999;
                            } catch (Exception localException1) {
                            }
                            try {
                                if (!eventQueue2.isEmpty())
                                    startLevel(32);
                            } catch (Exception localException2) {
                            }
                            try {
                                // A pause ends the whole frame here, not just this step. The
                                // remaining steps and the hp check after the loop are skipped, and
                                // state 145 is set.
                                if (this.paused) {
                                    this.paused = false;
                                    this.game.setState(145);
                                    return;
                                }
                            } catch (Exception localException4) {
                            }
                            try {
                                updateEffects();
                            } catch (Exception localException6) {
                            }
                            try {
                                advanceTick();
                            } catch (Exception localException8) {
                            }
                            try {
                                updateAutoEvents();
                            } catch (Exception localException10) {
                            }
                            try {
                                tickEvents();
                            } catch (Exception localException12) {
                            }
                            try {
                                checkDemand();
                            } catch (Exception localException14) {
                            }
                            try {
                                if (settings[5] == 1)
                                    tickAutoSave();
                            } catch (Exception localException16) {
                            }
                            try {
                                if (!this.busy)
                                    handleFire();
                            } catch (Exception localException18) {
                            }
                            try {
                                // hasSelection stays true only within 5 s after lastMoveTime. A
                                // zero or negative gap, meaning the same millisecond or the clock
                                // going back, counts as expired.
                                if (settings[1] == 1) {
                                    long l = System.currentTimeMillis() - this.lastMoveTime;
                                    if ((l > 0L) && (l < 5000L))
                                        this.hasSelection = true;
                                    else {
                                        this.hasSelection = false;
                                    }
                                }
                            } catch (Exception localException20) {
                            }
                            try {
                                switch (animalState) {
                                    case 0:
                                        startLevel(29);
                                        animalState = -1;
                                        break;
                                    case 1:
                                        animalState = -1;
                                        break;
                                    case 2:
                                        animalState = -1;
                                } 
                            } catch (Exception localException22) {
                            }
                            try {
                                // yearly event on the first day of each 365-day year
                                if (((coinLevel + 1) % 365 == 1) && ((coinLevel + 1) != 1)) {
                                    if (!isWon) {
                                        queueRequest(0, 247);
                                        this.busy = true;
                                        isWon = true;
                                    }
                                } else if ((coinLevel + 1) % 365 == 0)
                                    isWon = false;
                            } catch (Exception localException24) {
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
                                } else if ((this.endingKind != 0) && (this.eventQueue2.size() == 0)) {
                                    if (this.endingKind == 2)
                                        startLevel(30);
                                    else {
                                        startLevel(31);
                                    }
                                    this.endingKind = 0;
                                }
                            } catch (Exception localException26) {
                            }
                            try {
                                // If a step moved to another screen, the loop ends after this step
                                // so the remaining fast-forward steps do not run elsewhere.
                                if (this.screenId != 26)
                                    j = i;
                            } catch (Exception localException27) {
                            }
                        }
                    } catch (Exception localException3) {
                    }
                    try {
                        // Fast-forward stops once hp falls to 5 below coinLevel. For example, hp
                        // 10 with coinLevel 15 stops it.
                        if (this.hp <= this.coinLevel - 5) {
                            this.fastForward = false;
                            this.busy = false;
                        }
                        break;
                    } catch (Exception localException28) {
                        break;
                    }
                }
                case 27:
                    if (this.player.values[9] > 99999)
                        this.player.values[9] = 99999;
                    if ((game.mode == 12) && (game.state == 111)) {
                        checkKeySequence();
                    }
                    processArrowKeys();
                    break;
                case 28:
                    // 48 is Canvas.KEY_NUM0, which returns to screen cursorY. dialogIndex is
                    // cleared every frame, so each key is used at most once.
                    if (this.dialogIndex == 48) {
                        this.busy = false;
                        startLevel(cursorY);
                    }
                    this.dialogIndex = 0;
                    break;
                case 32:
                    if (!dirty2)
                        advanceText();
                    navigateMenu();
                    break;
                case 33:
                    updateAnimation();
                    break;
                default:
                    handlePendingAction();
                    break;
            }
            return;
        }
        this.dialogOpen = true;
        handleFire();
    }

    public void checkDemand() {

		if (guardKey3 != GuardTable.keys[3]) return;

        // -1 marks no previous demand, so the first computation raises no alert. An increase
        // requests 18 and a decrease requests 19.
        if ((demand != computeDemand()) &&  (demand != -1)) {
            alertCooldown = 0;
            if (demand < computeDemand())
                requestPlay(18);
            else {
                requestPlay(19);
            }
        }
        demand = computeDemand();
        recountSupply();
        // State -1 removes the picked cell from budget on the next recount, because only state >
        // -1 counts there. An event is then queued and screen 32 shows it.
        if ( budget > demand) {
            Cell localCell = pickRandomCell(2, 0);
            localCell.state = -1;
            setCursor(localCell.col, localCell.row);
            updateCursor();

            short[] arrayOfShort = new short[3];
            arrayOfShort[0] = 1;
            arrayOfShort[1] = 0;
            arrayOfShort[2] = 43;
            eventQueue2.addElement(arrayOfShort);
            startLevel(32);
            eventIndexB = 0;
        }
    }

    public byte computeDemand() {

		if (guardKey1 != GuardTable.keys[1]) return 0;

        // Demand starts at 5 and adds values[9] * (level + 1) / 10 per cell, with integer division
        // for each cell. Example: values[9] 25 at level 1 adds 5, while 7 at level 0 adds 0. The
        // byte += wraps past 127.
        byte i = 5;
        Vector localVector = findCells(10, false, -1);
        for (int j = 0; j < localVector.size(); ++j) {
            Cell localCell = (Cell)localVector.elementAt(j);
            i += localCell.values[9] * (localCell.level + 1) / 10;
        }
        return i;
    }

    public void recountSupply() {
		if (guardKey3 != GuardTable.keys[3]) return;

        // Cells of type below 5 or disabled are skipped. Type t reads row t - 5 of eventTable,
        // columns 0 to level. budget counts only cells with state > -1, while autosaveInterval
        // counts them all. Both are bytes and wrap past 127.
        byte b = budget;
		budget = 0;
        autosaveInterval = 0;
        for (int i = 0; i < cells.length; ++i)
            for (int j = 0; j < cells[i].length; ++j) {
                Cell localCell = cells[i][j];
                if ((localCell.type < 5) || (localCell.disabled))
                    continue;
                for (int k = 0; k < localCell.level + 1; ++k) {
                    if (localCell.state > -1) {
                        budget += eventTable[(localCell.type - 5)][k];
                    }
                    autosaveInterval += eventTable[(localCell.type - 5)][k];
                }
            }
        // A changed budget restarts eventIndexB.
        if (b != budget)
            eventIndexB = 0;
    }

    public boolean hasShortage() {

		if (guardKey5 != GuardTable.keys[5]) return false;

        boolean i = false;
        // True when the total of all cells, including those with state -1, exceeds demand.
        if (autosaveInterval > demand)
            i = true;
        return i;
    }

    public int yieldOf(Cell paramCell) {

		if (guardKey2 != GuardTable.keys[2]) return 0;

        // This is the same per-cell sum as recountSupply but ignores state and disabled. The type
        // must be at least 5, and level + 1 must not exceed the row length.
        int i = 0;
        for (int j = 0; j < paramCell.level + 1; ++j) {
            i += eventTable[(paramCell.type - 5)][j];
        }
        return i;
    }

    public void onKeyPressed(int paramInt) {

		if (guardKey2 != GuardTable.keys[2]) return;

        // On in-game screens, busy swallows keys except on screens 28, 32 and 33.
        if (screenId > 23) {
            if ((busy) && (screenId != 33) && (screenId != 32) && (screenId != 28)) {
                return;
            }
            // -7 leaves the game for screen 22 and records lastScreen for the return. It is
            // ignored while an ending is pending, and it is passed on as a normal key on screen 27
            // outside state 145.
            if (paramInt == -7) {
                if (((screenId == 27) && (game.state == 144)) || (screenId == 32) || (screenId == 33)) {
                    return;
                }
                if ((screenId == 27) && (game.state != 145)) {
                    this.dialogIndex = paramInt;
                } else {
                    if (endingKind != 0)
                        return;
                    lastScreen = screenId;
                    requestPlay(1);
                    startLevel(22);
                    if (eventList != null) {
                        eventList.removeAllElements();
                        activeSprites.removeAllElements();
                    }
                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                }
                return;
            }
        }

        // Screen 1 ignores keys. Everywhere else the key waits in dialogIndex for the frame
        // update.
        if (screenId > 1)
            this.dialogIndex = paramInt;
    }

    public void onKeyEvent(int paramInt) {

		if (guardKey3 != GuardTable.keys[3]) return;
    }

    // hex-grid cursor movement; odd and even rows are offset from each other
    public void moveCursorKeypad() {

		if (guardKey4 != GuardTable.keys[4]) return;

        switch (this.dialogIndex) {
            // Here 6 and 4 zigzag across rows. Example: 6 from an even row goes to row + 1, and 6
            // again goes to column + 1 and back to the starting row, a net step of one column.
            case -4:
            case 54:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorCol < this.mapWidth2 - 1 && this.cursorRow > 0) {
                        ++this.cursorCol;
                        --this.cursorRow;
                    }
                } else if (this.cursorRow < this.mapHeight2 - 1)
                    ++this.cursorRow;
                break;
            case -3:
            case 52:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorRow > 0)
                        --this.cursorRow;
                } else if (this.cursorCol > 0 && this.cursorRow < this.mapHeight2 - 1) {
                    --this.cursorCol;
                    ++this.cursorRow;
                }
                break;
            case -2:
            case 56:
                if (this.cursorRow < this.mapHeight2 - 2)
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
                    if (this.cursorCol < this.mapWidth2 - 1 && this.cursorRow > 0) {
                        ++this.cursorCol;
                        --this.cursorRow;
                    }
                } else if (this.cursorRow > 0)
                    --this.cursorRow;
                break;
            case 55:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorRow < this.mapHeight2 - 1)
                        ++this.cursorRow;
                } else if (this.cursorCol > 0 && this.cursorRow < this.mapHeight2 - 1) {
                    --this.cursorCol;
                    ++this.cursorRow;
                }
                break;
            case 57:
                if ((this.cursorRow & 0x1) > 0) {
                    if (this.cursorCol < this.mapWidth2 - 1 && this.cursorRow < this.mapHeight2 - 1) {
                        ++this.cursorCol;
                        ++this.cursorRow;
                    }
                } else if (this.cursorRow < this.mapHeight2 - 1)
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
        switch (this.dialogIndex) {
            case -4:
            case 54:
                if (this.cursorCol < this.mapWidth2 - 1)
                    ++this.cursorCol;
                break;
            case -3:
            case 52:
                if (this.cursorCol > 0)
                    --this.cursorCol;
                break;
            case -2:
            case 56:
                if (this.cursorRow < this.mapHeight2 - 2)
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
                    if (this.cursorCol < this.mapWidth2 - 1 && this.cursorRow > 0) {
                        ++this.cursorCol;
                        --this.cursorRow;
                    }
                } else if (this.cursorRow > 0)
                    --this.cursorRow;
                break;
            case 55:
                if ((this.cursorRow & 0x1) == 0) {
                    if ((this.cursorCol > 0) && (this.cursorRow < this.mapHeight2 - 1)) {
                        --this.cursorCol;
                        ++this.cursorRow;
                    }
                } else if (this.cursorRow < this.mapHeight2 - 1)
                    ++this.cursorRow;
                break;
            case 57:
                if ((this.cursorRow & 0x1) > 0) {
                    if ((this.cursorCol < this.mapWidth2 - 1) && (this.cursorRow < this.mapHeight2 - 1)) {
                        ++this.cursorCol;
                        ++this.cursorRow;
                    }
                } else if (this.cursorRow < this.mapHeight2 - 1)
                    ++this.cursorRow;
                break;
            default:
                break;
        }
    }
}
