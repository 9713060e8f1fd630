import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map. Type 0 is the field worker of a field farm (state 1 at home, 2 going, 3 in
 * the field, 4 coming back), type 1 the carrier of a building (state 3 at home, 2 going to the
 * town, 4 coming back), types 17 and 18 walkers from a house (state 0 waiting, 2 going, 1 at the
 * target, 4 coming back, 3 done) and type 3 a fight for a cell held by the other side (state 0 to
 * start, 2 fought). Units walk from cell to cell the way lineSteps counts the steps.
 */
public class Task {
    // ticks for one step to the next cell
    static final int STEP = 8;

    private Townsmen4 midlet;
    // the cell it belongs to and goes back to, and the cell whose tasks hold it
    private Cell home;
    private Cell linked;
    private Cell next;
    private int lastTick = -1;
    // ticks a carrier waits at home before it looks again
    private int idle;
    public byte type;
    public byte state;
    public Cell location;
    public Cell secondLocation;
    public byte offsetX;
    public byte offsetY;
    public byte progress;
    public byte timer;
    public byte targetType;
    public byte step;
    public byte direction;
    public byte variant;
    public byte counter;
    public int delay;
    public byte group;
    public byte kind;
    public byte animation;
    public boolean attacking;
    public boolean armed;
    public boolean loaded;
    public int reload;
    public int amount;
    public int[] resources = new int[14];
    public int sprite = 26;
    public boolean won;
    public boolean finished;
    public boolean waiting;

    public Task(Townsmen4 midlet, int type, Cell location, Cell secondLocation) {
        this(midlet, type);
        this.location = this.home = location;
        this.secondLocation = secondLocation;
        this.state = (byte) (type == 0 ? 1 : type == 1 ? 3 : 0);
        link();
    }

    public Task(Townsmen4 midlet, int type) {
        this.midlet = midlet;
        this.type = (byte) type;
        if (type == 17) {
            this.sprite = 32;
        } else if (type == 18) {
            this.sprite = 35;
        }
    }

    // moves it into the tasks of the cell it stands on
    private void link() {
        if (this.linked != null) {
            this.linked.tasks.removeElement(this);
        }
        this.linked = this.location;
        if (this.linked != null) {
            this.linked.tasks.addElement(this);
        }
    }

    public void tick() {
        Townsmen4 m = this.midlet;
        if (this.lastTick == m.tickCount) {
            return;
        }
        this.lastTick = m.tickCount;
        if (this.finished || (this.type != 0 && this.type != 1 && this.state == 3)) {
            if (this.linked != null) {
                this.linked.tasks.removeElement(this);
            }
            m.walkers.removeElement(this);
            return;
        }
        switch (this.type) {
            case 0:
                if (this.state == 2) {
                    if (this.secondLocation.type != 3) {
                        this.state = 4;
                    } else if (walk(this.secondLocation)) {
                        this.state = 3;
                        this.sprite = 27;
                        this.timer = 60;
                    }
                } else if (this.state == 3 && --this.timer <= 0) {
                    restart();
                } else if (this.state == 4 && walk(this.home)) {
                    this.state = 1;
                    this.direction = 0;
                }
                break;
            case 1:
                carry();
                break;
            case 3:
                // a lost fight waits its delay, which a save keeps, then fights again
                if (this.delay > 0) {
                    if (--this.delay == 0) {
                        this.waiting = false;
                        this.state = 0;
                    }
                } else if (this.state == 0) {
                    fight();
                }
                break;
            default:
                if (this.state == 0) {
                    if (--this.delay < 0) {
                        start();
                    }
                } else if (this.state == 2) {
                    if (this.secondLocation == null || this.secondLocation.type != this.targetType) {
                        this.state = 4;
                    } else if (walk(this.secondLocation)) {
                        this.state = 1;
                        this.reload = 0;
                    }
                } else if (this.state == 1) {
                    this.reload += 15;
                    if (this.reload >= 1050) {
                        this.reload = 1050;
                        this.state = 4;
                    }
                } else if (this.state == 4) {
                    if (this.home == null) {
                        this.home = m.findNearestCell(this.location.col, this.location.row, 10, -1, false);
                    }
                    if (this.home == null || walk(this.home)) {
                        this.state = 3;
                    }
                }
        }
    }

    // the carrier takes the building's output to the town and brings back the inputs it lacks
    private void carry() {
        Townsmen4 m = this.midlet;
        Cell c = this.home;
        if (this.state == 3) {
            if (--this.idle > 0) {
                return;
            }
            this.idle = 30;
            if (c.isForeign || c.timer != 0 || c.production == -1) {
                return;
            }
            byte[] recipe = Townsmen4.recipes[c.type - 5][c.level * 3 + c.production];
            boolean trip = false;
            for (int v = 0; v < 14; v++) {
                if ((v == recipe[14] && c.resources[v] > 0)
                        || (c.resources[v] < need(recipe, v) && m.townCell.resources[v] > 0)) {
                    trip = true;
                }
            }
            if (trip && recipe[14] >= 0) {
                this.resources[recipe[14]] += c.resources[recipe[14]];
                c.resources[recipe[14]] = 0;
            }
            if (trip) {
                this.state = 2;
            }
        } else if (this.state == 2 && walk(m.townCell)) {
            byte[] recipe = Townsmen4.recipes[c.type - 5][c.level * 3 + Math.max(c.production, 0)];
            int[] town = m.townCell.resources;
            for (int v = 0; v < 14; v++) {
                int room = (v == 9 ? 99999 : Townsmen4.storageLimits[7][v][m.townCell.level]) - town[v];
                int put = Math.max(0, Math.min(this.resources[v], room));
                town[v] += put;
                this.resources[v] -= put;
                int take = Math.max(0, Math.min(need(recipe, v) - c.resources[v] - this.resources[v], town[v]));
                town[v] -= take;
                this.resources[v] += take;
            }
            this.state = 4;
        } else if (this.state == 4 && walk(c)) {
            for (int v = 0; v < 14; v++) {
                c.resources[v] = Math.min(c.resources[v] + this.resources[v],
                        Math.max(c.resources[v], Townsmen4.storageLimits[c.type - 5][v][c.level]));
                this.resources[v] = 0;
            }
            this.state = 3;
            this.direction = 0;
        }
    }

    // goods of one kind for two production runs, as hasEnoughResources counts them
    private int need(byte[] recipe, int v) {
        return 2 * (recipe[v] * 5 * this.home.rate / 100);
    }

    // sets up the duel for this cell and shows it
    private void fight() {
        Townsmen4 m = this.midlet;
        m.setCursor(this.location.col, this.location.row);
        m.leftLives = 3;
        m.rightLives = 2 + this.location.level;
        m.spinTicks = -1;
        m.resultTicks = -1;
        m.roundRunning = false;
        m.rightChoice = 0;
        m.duelFrame = 0;
        m.initSlots();
        this.state = 2;
        m.switchScreen(33);
    }

    // one tick of walking to the target; true once there
    private boolean walk(Cell target) {
        if (this.location == target) {
            return true;
        }
        Townsmen4 m = this.midlet;
        if (this.next == null) {
            int col = this.location.col;
            int row = this.location.row;
            boolean right = target.col >= col && !(target.col == col && (row & 1) > 0);
            boolean up = target.row < row || (target.row == row && row != 0);
            if (right == ((row & 1) > 0)) {
                col += right ? 1 : -1;
            }
            this.direction = (byte) ((up ? 0 : 2) + (right ? 1 : 0));
            this.next = m.cells[row + (up ? -1 : 1)][col];
            this.progress = 0;
        }
        this.progress++;
        this.offsetX = (byte) ((m.cellPixelX(this.next.col, this.next.row) - m.cellPixelX(this.location.col, this.location.row)) * this.progress / STEP);
        this.offsetY = (byte) ((this.next.row - this.location.row) * 18 * this.progress / STEP);
        if (this.progress >= STEP) {
            this.location = this.next;
            this.next = null;
            this.progress = 0;
            setOffset(0, 0);
        }
        return this.location == target;
    }

    public void draw(Graphics g) {
        if (this.finished || (this.type == 0 && this.state == 1) || (this.type == 1 && this.state == 3)) {
            return;
        }
        Townsmen4 m = this.midlet;
        m.drawFrame[this.sprite] = this.direction;
        m.spriteX[this.sprite] = (short) (m.cellPixelX(this.location.col, this.location.row) + 36 + this.offsetX);
        m.spriteY[this.sprite] = (short) (m.cellPixelY(this.location.row) + 36 + this.offsetY);
        m.drawSprite(g, this.sprite);
    }

    // a field worker goes to work, a walker sets off
    public boolean start() {
        if (this.type == 0) {
            if (this.state != 1) {
                return false;
            }
            this.secondLocation = this.midlet.findNearestCell(this.home.col, this.home.row, 3, -1, false);
            if (this.secondLocation == null) {
                return false;
            }
        } else if (this.secondLocation != null) {
            this.targetType = this.secondLocation.type;
        }
        this.state = 2;
        return true;
    }

    // the cell it works on changed: it goes home, or a carrier looks again at once
    public void restart() {
        if (this.type == 1) {
            this.idle = 0;
        } else if (this.type != 3) {
            this.state = 4;
            this.sprite = this.type == 0 ? 26 : this.sprite;
        }
    }

    public void complete() {
        dispose(true);
        this.midlet.fights.removeElement(this);
    }

    // ends it; the tick after unlinks it from its cell
    public void dispose(boolean release) {
        this.finished = true;
        this.state = 3;
        this.resources = new int[14];
        this.midlet.walkers.removeElement(this);
    }

    public void setOffset(int x, int y) {
        this.offsetX = (byte) x;
        this.offsetY = (byte) y;
        link();
    }
}
