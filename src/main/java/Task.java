import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map: a field worker, a carrier, a walker or a fight.
 * Its behaviour is completed by the issue "Units on the map (Task)"; until then it only holds the
 * members the MIDlet uses.
 */
public class Task {
    private Townsmen4 midlet;
    public byte type;
    public byte state;
    public Cell location;
    public Cell secondLocation;
    public byte offsetX;
    public byte offsetY;
    public byte progress;
    public byte timer;
    public byte stage;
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
    public int sprite;
    public boolean won;
    public boolean finished;
    public boolean waiting;

    public Task(Townsmen4 midlet, int type, Cell location, Cell secondLocation) {
        this(midlet, type);
        this.location = location;
        this.secondLocation = secondLocation;
    }

    public Task(Townsmen4 midlet, int type) {
        this.midlet = midlet;
        this.type = (byte) type;
    }

    public void tick() {
    }

    public void draw(Graphics g) {
    }

    public boolean start() {
        return false;
    }

    public void restart() {
    }

    public void complete() {
    }

    public void dispose(boolean release) {
    }

    public void setOffset(int x, int y) {
        this.offsetX = (byte) x;
        this.offsetY = (byte) y;
    }
}
