/*
 * Builds and runs the in-game panel. open and setState pick a page; show fills items with [label
 * string id, target] pairs and wraps a text into lines; act applies an action to the chosen cell
 * or the town; and drawPanel paints the pairs as a row of sprites with the highlighted label and
 * the visible text. Opening a root page remembers the cell under the cursor and the page in kind,
 * so later pages and actions refer to that cell and BACK returns to that root page. Costs are
 * checked against the town cell's resources through covers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The in-game panel on screen 27: a page of [label, target] pairs and a text. The MIDlet keeps the
 * highlighted pair (panelSelection) and the back stack, and calls open with the target picked.
 * Targets below 100 are the root pages of the cell types, 100 closes, 101 to 199 are pages and 200
 * and above are actions.
 */
public class GameController {
    // labels, all string ids
    static final int CLOSE = 260, BUILD = 261, UPGRADE = 262, PRODUCTION = 263, DEMOLISH = 264,
            TOWN_INFO = 265, STOP = 266, OBJECTIVE = 267, CONTINUE = 268, RESUME = 269, ATTACK = 270,
            BACK = 271;

    private Townsmen4 midlet;
    /**
     * The cell under the cursor when the last root page opened; pages 126 and 168 and every action
     * use it.
     */
    private Cell cell;
    private String[] lines = {};
    public int state;
    /**
     * Stays -1 until a page is shown, and refresh does nothing until then.
     */
    public int current = -1;
    public int previous;
    public int mode = -1;
    public int kind = -1;
    public int[] items = {-1, 100};
    public int counter;
    public int autoSaveCount;
    /**
     * drawPanel draws at most this many wrapped lines, starting at scroll.
     */
    public int visibleLines;
    public int scroll;
    public boolean redraw;
    public boolean resumeFlag;

    public GameController(Townsmen4 midlet) {
        this.midlet = midlet;
    }

    public void open(int page) {
        Townsmen4 m = this.midlet;
        // Only root pages capture the cursor cell, so pages and actions of 100 and above keep
        // working on the cell their root page opened.
        if (page < 100) {
            this.cell = m.cells[m.cursorRow][m.cursorCol];
            this.kind = this.mode = page;
        }
        if (page >= 200) {
            act(page);
            return;
        }
        show(page);
        // The MIDlet switches to screen 27 only when it is not already there.
        if (m.screenId != 27) {
            m.switchScreen(27);
        }
    }

    public void setState(int page) {
        this.kind = this.mode = page;
        this.previous = 0;
        show(page);
        if (page == 145) {
            Townsmen4.releaseAll();
        }
        if (this.midlet.screenId != 27) {
            this.midlet.switchScreen(27);
        }
    }

    // builds the page's pairs and text
    private void show(int page) {
        Townsmen4 m = this.midlet;
        Cell c = this.cell;
        this.current = this.state = page;
        this.scroll = 0;
        StringBuffer text = new StringBuffer();
        // Room for 17 pairs; the longest page here, 126, needs at most 11 (BACK and ten building
        // types).
        int[] list = new int[34];
        int n = 0;
        if (page < 100) {
            list[n++] = CLOSE;
            list[n++] = 100;
            text.append(Townsmen4.getString(Townsmen4.typeNameIds[page]));
            // ATTACK appears only for a foreign, marked cell that has no type-3 fight on it yet.
            if (c.isForeign && c.isMarked && fightFor(c) == null) {
                list[n++] = ATTACK;
                list[n++] = 233;
            }
            // Only own, idle free land offers BUILD; foreign or busy free land, like pages 1 to 4,
            // shows the three amounts against their capacities instead.
            if (page == 0 && !c.isForeign && c.timer == 0) {
                list[n++] = BUILD;
                list[n++] = 126;
            } else if (page < 5) {
                for (int k = 0; k < 3; k++) {
                    text.append("\n").append(c.amounts[k]).append(" / ").append(c.capacities[k]);
                }
            } else {
                text.append(" ").append(c.level + 1).append("\n").append(m.workersNeeded(c));
                if (!c.isForeign && c.timer == 0) {
                    // UPGRADE needs no pending build, a level below 2, and a next level within
                    // buildLimits; for example, with a limit of 1, level 0 may upgrade, but level
                    // 1 may not.
                    if (c.pendingLevel == 0 && c.level < 2 && c.level + 1 <= Townsmen4.buildLimits[page][0]) {
                        list[n++] = UPGRADE;
                        list[n++] = 230;
                    }
                    if (hasOption(page)) {
                        list[n++] = PRODUCTION;
                        list[n++] = 168;
                    }
                    if (page != 12) {
                        list[n++] = DEMOLISH;
                        list[n++] = 231;
                    }
                }
                if (page == 12) {
                    list[n++] = TOWN_INFO;
                    list[n++] = 111;
                }
                appendGoods(text, c.resources);
            }
        } else if (page == 126) {
            list[n++] = BACK;
            list[n++] = this.kind;
            // The town (12) and types whose limit is -1 are left out; act later turns target 200+b
            // back into type b.
            for (int b = 5; b < 16; b++) {
                if (b != 12 && Townsmen4.buildLimits[b][0] > -1) {
                    list[n++] = Townsmen4.typeNameIds[b];
                    list[n++] = 200 + b;
                }
            }
        } else if (page == 168) {
            list[n++] = BACK;
            list[n++] = this.kind;
            for (int k = 0; k < 3; k++) {
                // Production options are stored three per type at type*3+k, with -1 for none; they
                // become targets 220 to 222, and STOP is 223.
                if (Townsmen4.optionProducts[this.kind * 3 + k] != -1) {
                    list[n++] = Townsmen4.resourceNameIds[Townsmen4.optionProducts[this.kind * 3 + k]];
                    list[n++] = 220 + k;
                }
            }
            list[n++] = STOP;
            list[n++] = 223;
        } else if (page == 111 || page == 143) {
            // town info, nested under the town's page, and the overview
            list[n++] = page == 111 ? BACK : CLOSE;
            list[n++] = page == 111 ? 12 : 100;
            if (page == 143 && m.objectiveCount > 0) {
                list[n++] = OBJECTIVE;
                list[n++] = 232;
            }
            text.append(Townsmen4.getString(33)).append(" ").append(m.daysPassed + 1).append("\n")
                    .append(m.workersUsed).append(" / ").append(m.workersAvailable);
            appendGoods(text, m.townCell.resources);
        } else if (page == 144) {
            list[n++] = CONTINUE;
            list[n++] = 100;
            // Shows the won or lost string, the score, and the first value of the stored best
            // score.
            text.append(Townsmen4.getString(m.levelWon ? 160 : 161)).append("\n").append(m.score)
                    .append("\n").append(m.loadBestScore()[0]);
        } else if (page == 145) {
            list[n++] = RESUME;
            list[n++] = 100;
        }
        // items is trimmed to exactly the pairs used, so drawPanel can derive the pair count from
        // its length.
        int[] pairs = new int[n];
        System.arraycopy(list, 0, pairs, 0, n);
        this.items = pairs;
        this.lines = Townsmen4.wrapText(text.toString(), Townsmen4.font, Townsmen4.screenWidth - 8, 0);
    }

    private boolean hasOption(int type) {
        for (int k = 0; k < 3; k++) {
            if (Townsmen4.optionProducts[type * 3 + k] != -1) {
                return true;
            }
        }
        return false;
    }

    private void appendGoods(StringBuffer text, int[] goods) {
        for (int v = 0; v < 14; v++) {
            if (goods[v] != 0) {
                text.append("\n").append(Townsmen4.getString(Townsmen4.resourceNameIds[v])).append(" ").append(goods[v]);
            }
        }
    }

    // carries out an action, then closes the panel or goes back to the root page
    private void act(int action) {
        Townsmen4 m = this.midlet;
        Cell c = this.cell;
        // Targets 200 to 219 build type action-200, whose cost row is buildCosts[type-5]. If
        // covers fails, control falls through to show(kind).
        if (action < 220) {
            // startBuilding charges the town itself
            if (covers(Townsmen4.buildCosts[action - 205][0])) {
                m.startBuilding(c, action - 200);
                m.closePanel();
                return;
            }
        } else if (action < 224) {
            int option = action == 223 ? -1 : action - 220;
            // Stopping, or switching an already running production, needs no free workers;
            // starting one does.
            if (option == -1 || c.production != -1 || m.workersUsed + m.workersNeeded(c) <= m.workersAvailable) {
                // Banks the share of the old rate already earned; for example, rate 10, rateOffset
                // 50 and upkeepTimer 500 add 10*500*100/1050 = 476 by integer division.
                c.accumulated += c.rate * (1050 - c.rateOffset - c.upkeepTimer) * 100 / 1050;
                c.production = (byte) option;
                c.rate = option == -1 ? 0 : Townsmen4.levelRates[c.level];
                c.rateOffset = (short) (1050 - c.upkeepTimer);
                m.recountSupply();
            }
        } else if (action == 230) {
            // Upgrades are charged here, before startUpgrade, from cost row level+1 of the cell's
            // type.
            short[] cost = Townsmen4.buildCosts[c.type - 5][c.level + 1];
            if (covers(cost)) {
                for (int v = 0; v < 14; v++) {
                    m.townCell.resources[v] -= cost[v];
                }
                m.startUpgrade(c);
                m.closePanel();
                return;
            }
        } else if (action == 231) {
            m.downgradeCell(c, true);
            m.closePanel();
            return;
        } else if (action == 233) {
            // the town's side fights for the cell
            m.fights.addElement(new Task(m, 3, c, m.townCell));
            m.closePanel();
            return;
        } else if (action == 232) {
            m.restoreLastCommand();
            m.closePanel();
            return;
        }
        // Production changes, and builds or upgrades the town cannot afford, return to the root
        // page of kind.
        show(this.kind);
    }

    private Task fightFor(Cell c) {
        for (int i = 0; i < this.midlet.fights.size(); i++) {
            Task task = (Task) this.midlet.fights.elementAt(i);
            // Returns the first type-3 task located at c, or null.
            if (task.location == c && task.type == 3) {
                return task;
            }
        }
        return null;
    }

    // whether the town holds the whole cost; if not, a notice names what is missing
    private boolean covers(short[] cost) {
        int[] goods = this.midlet.townCell.resources;
        for (int v = 0; v < 14; v++) {
            // Checking stops at the first shortfall, so only one good is named; for example,
            // holding 3 of a good that costs 5 posts (v, 2).
            if (goods[v] < cost[v]) {
                this.midlet.postMissingGoodsNotice(v, cost[v] - goods[v]);
                return false;
            }
        }
        return true;
    }

    public void drawPanel(Graphics g) {
        Townsmen4 m = this.midlet;
        int w = Townsmen4.screenWidth;
        int h = Townsmen4.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        place(g, 59, 0, 0, 0);
        place(g, 60, 0, 36, 0);
        place(g, 61, 0, h - 36, 0);
        int selected = m.panelSelection;
        // selected is the index of a pair's label; anything outside 0 to length-2 resets to the
        // first pair.
        if (selected < 0 || selected > this.items.length - 2) {
            selected = m.panelSelection = 0;
        }
        for (int k = 0; k < this.items.length; k += 2) {
            // One marker per pair, 30 pixels apart (x = 4, 34, 64 and so on), with sprite 19 for
            // the highlighted pair.
            place(g, k == selected ? 19 : 18, 4 + k * 15, 36, 0);
        }
        int fh = Townsmen4.font.getHeight();
        m.drawTextAligned(g, Townsmen4.getString(this.items[selected]), w / 2, 10, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
        // Text starts at y 68, one font height per line, from line scroll onward.
        for (int i = 0; i < this.visibleLines && this.scroll + i < this.lines.length; i++) {
            m.drawTextAligned(g, this.lines[this.scroll + i], 4, 68 + i * fh, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.redraw = false;
    }

    private void place(Graphics g, int sprite, int x, int y, int frame) {
        Townsmen4 m = this.midlet;
        m.drawFrame[sprite] = (byte) frame;
        m.spriteX[sprite] = (short) x;
        m.spriteY[sprite] = (short) y;
        m.drawSprite(g, sprite);
    }

    // fill of the store's goods against its caps
    public int currentValue(Cell c) {
        // The fill is capped at the store's maximum, so goods above the caps still read as full.
        return Math.min(sum(c.resources), maxValue(c));
    }

    public int maxValue(Cell c) {
        int max = 0;
        for (int v = 0; v < 14; v++) {
            // Adds the storage caps of the cell's building type and level over every good except
            // 9; cells below type 5 give a negative index.
            max += v == 9 ? 0 : Townsmen4.storageLimits[c.type - 5][v][c.level];
        }
        return max;
    }

    public int currentValue() {
        return currentValue(this.midlet.townCell);
    }

    public int maxValue() {
        return maxValue(this.midlet.townCell);
    }

    private int sum(int[] goods) {
        int total = 0;
        for (int v = 0; v < 14; v++) {
            total += v == 9 ? 0 : goods[v];
        }
        return total;
    }

    public void refresh() {
        // Rebuilds only while the panel is on screen and after a page has been shown.
        if (this.midlet.screenId == 27 && this.current >= 0) {
            show(this.current);
        }
    }
}
