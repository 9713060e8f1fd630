import java.util.Vector;

/**
 * One tile of the map. Terrain cells (types 0 to 4) use amounts and capacities; buildings (types 5
 * to 15, 12 being the town) use level, production, the timers and resources.
 */
public class Cell {
    public byte type;
    public byte variant;
    public byte col;
    public byte row;
    // building level, 0 to 2
    public byte level;
    // 0 for none, otherwise the level being built plus one
    public byte pendingLevel;
    // -1 stopped, otherwise the chosen production option 0 to 2
    public byte production;
    public int rate;
    public short accumulated;
    public short rateOffset;
    public short upkeepTimer;
    public short actionTimer;
    // build or terrain countdown in ticks
    public short timer;
    public int[] resources = new int[14];
    public short[] amounts = new short[3];
    public short[] capacities = new short[3];
    public boolean isForeign;
    public boolean isMarked;
    public boolean reversing;
    public byte badge = -1;
    public Vector tasks = new Vector();
    public byte[] effectIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    public int effectCount;
    public Task firstTask;
    public Task secondTask;
}
