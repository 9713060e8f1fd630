import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Each save method and its load counterpart must keep the same field order and widths, since
 * nothing in the stream marks field boundaries.
 */
public class Townsmen4 extends MIDlet implements PlayerListener {

    short[][] shortGrid;
    public boolean flag;
    public int counter;
    private static char[] chars;
    static byte[] cellKinds;
    private int total;
    public static Random random;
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
    public Cell[][] cells;
    public int[] cellCodes;
    public Vector activeBuildings;
    Vector activeTasks;
    public short eventCooldown;
    public byte eraIndex;
    public int[][] gridCounts;
    public Cell[] cellRefs;

    // each method returns early unless its key matches the shared table in Guards
    public static int guardKey0 = 0xE010;
    public static int guardKey1 = 0xB6FE;
    public static int guardKey2 = 0x0291;
    public static int guardKey4 = 0xE010;
    public static int guardKey5 = 0xD363;
    public static int guardKey6 = 0xF1A5;
    public static int guardKey7 = 0xA795;

    public void loadBuildings(DataInputStream din) throws Exception {
        if (guardKey7 != Guards.keys[7]) { return; }
        int i, max;
        Task t;
        // The list is replaced before reading, so a failed read leaves only the entries read so
        // far.
        activeBuildings = new Vector();
        // The count is one signed byte. With cloc -1, every record here must be a full record with
        // a leading 0.
        max = din.readByte();
        for (i = 0; i < max; i++) {
            t = loadBuilding(din, 0, 0, -1);
            activeBuildings.addElement(t);
        }
    }
    public void saveUnits(DataOutputStream dout) throws Exception {
        if (guardKey2 != Guards.keys[2]) { return; }
        int i, max;
        max = activeTasks.size();
        // The count is cast to a byte, so more than 127 tasks do not read back as the same count;
        // 128 loads as -128 and none are read.
        dout.writeByte((byte) max);
        for (i = 0; i < max; i++) {
            saveBuilding((Task) activeTasks.elementAt(i), dout);
        }
    }
    public void loadUnits(DataInputStream din) throws Exception {
        if (guardKey6 != Guards.keys[6]) { return; }
        int i, max;
        Task t;
        activeTasks = new Vector();
        max = din.readByte();
        for (i = 0; i < max; i++) {
            t = loadBuilding(din, 0, 0, -1);
            activeTasks.addElement(t);
        }
    }
    public void saveResources(Cell c, Task t, DataOutputStream dos) throws Exception {
        if (guardKey6 != Guards.keys[6]) { return; }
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
        if (guardKey2 != Guards.keys[2]) { return; }
        int[] res = new int[14];
        boolean[] has_res = new boolean[14];
        byte mask;
        int i;
        mask = din.readByte();
        for (i = 0; i < 8; i++) {
            if (((mask >> i) & 1) == 1) { has_res[i] = true; }
            else { has_res[i] = false; }
        }
        mask = din.readByte();
        for (i = 8; i < 14; i++) {
            if (((mask >> (i - 8)) & 1) == 1) { has_res[i] = true; }
            else { has_res[i] = false; }
        }
        // This mirrors the rule in saveResources, so the mask bit alone does not decide whether a
        // byte follows.
        if ((c != null) && (c.type != 9)) { has_res[9] = false; }
        for (i = 0; i < 14; i++) {
            if (has_res[i]) { res[i] = din.readByte(); }
            else { res[i] = 0; }
        }

        String s1 = "have_resource: [ ", s2 = "resources: [ ";
        
        for (i = 0; i < 14; i++) {
            if (has_res[i]) { s1 += "t "; }
            else { s1 += "f "; }
            s2 += res[i] + " ";
        }
        s1 += "] ";
        s2 += "] ";
        
        if (t != null) { t.resources = res; }
        else { c.resources = res; }
    }
    public void saveBuilding(Task t, DataOutputStream dos) throws Exception {
        if (guardKey1 != Guards.keys[1]) { return; }
        byte code;

        // These two type/subtype pairs are saved as the single byte 1 and restored from the cell's
        // task slot on load.
        if (((t.type == 0) && (t.subtype == 1)) || ((t.type == 1) && (t.subtype == 3))) {
            code = 1;
            dos.writeByte(code);
            return;
        }

        code = 0;
        dos.writeByte(code);

        code = (byte) ((t.secondLocation == null) ? 0 : 1);
        dos.writeByte(code);
        dos.writeByte(t.type);
        dos.writeByte(t.subtype);
        dos.writeByte(t.location.column);
        dos.writeByte(t.location.row);
        if (t.secondLocation != null) {
            dos.writeByte(t.secondLocation.column);
            dos.writeByte(t.secondLocation.row);
        }
        dos.writeByte(t.offsetX);
        dos.writeByte(t.offsetY);
        dos.writeByte(t.progress);
        dos.writeByte(t.timer);
        dos.writeByte(t.stage);
        dos.writeByte(t.step);

        // bits 0-3: direction, bits 4-7: variant + 1
        dos.writeByte((byte) (t.direction | ((t.variant + 1) << 4)));

        dos.writeByte(t.counter);
        dos.writeShort(t.serial);

        dos.writeByte(t.group);

        // bits 0-3: animation
        // bit 4: attacking
        byte flags = t.animation;
        // The loader reads the high nibble as the attacking flag, so animation must stay within
        // 0..15.
        if (t.attacking) { flags |= 0x10; }
        dos.writeByte(flags);

        // Types 17-19 store armed, reload and loaded in place of amount and resources, and
        // loadBuilding branches on the same types.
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
    public Task loadBuilding(DataInputStream din, int tx, int ty,
                             int cloc // 0/1: task slot of the cell to use when no record is stored
                             ) throws Exception {
        if (guardKey6 != Guards.keys[6]) { return null; }
        byte code;
        Task t = null;
        int i;

        // A leading 1 is the one-byte form from saveBuilding, and the task then comes from slot
        // cloc of cells[ty][tx]. So cloc must be 0 or 1 wherever such a record can appear.
        code = din.readByte();
        if (code == 0) {
            boolean has_s2loc = false;
            int cc, cr, cc2, cr2;

            code = din.readByte();
            if (code == 1) { has_s2loc = true; }
            // code is now the type
            code = din.readByte();
            // Types 0 and 1 reuse the existing task or secondTask of cells[ty][tx] instead of
            // building a new Task, so those cell slots must already hold tasks.
            if (code == 0) {
                t = cells[ty][tx].task;
            }
            else if (code == 1) {
                t = cells[ty][tx].secondTask;
            }
            else {
                t = new Task(this, code);
            }

            t.subtype = din.readByte();
            cc = din.readByte();
            cr = din.readByte();
            t.location = cells[cr][cc];
            if (has_s2loc) {
                cc2 = din.readByte();
                cr2 = din.readByte();
                t.secondLocation = cells[cr2][cc2];
            }
            // Java evaluates arguments left to right, so the X offset is read before Y, matching
            // the write order in saveBuilding.
            t.setOffset(din.readByte(), din.readByte());
            t.progress = din.readByte();
            t.timer = din.readByte();
            t.stage = din.readByte();
            t.step = din.readByte();
            i = din.readByte();
            t.direction = (byte) (i & 0xF);
            // Masking after the shift undoes readByte's sign extension. A stored 0xF3 reads as
            // -13, and (-13 >> 4) & 0xF is 15, so variant comes back as 14 and direction as 3.
            t.variant = (byte) (((i >> 4) & 0xF) - 1);
            t.counter = din.readByte();
            t.serial = din.readShort();
            t.group = din.readByte();
            i = din.readByte();
            t.animation = (byte) (i & 0xF);
            t.attacking = (((i >> 4) & 0xF) == 1) ? true : false;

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
        else if (cloc == 0) {
            t = cells[ty][tx].task;
        }
        else if (cloc == 1) {
            t = cells[ty][tx].secondTask;
        }

        // The sprite is never stored but rebuilt from type here. Types 0 and 1 keep their current
        // sprite, except type 0 with subtype 3.
        if (t.type == 17) {
            t.sprite = 32;
        }
        else if (t.type == 18) {
            t.sprite = 35;
        }
        else if ((t.type != 0) && (t.type != 1)) {
            t.sprite = 26;
        }
        else if ((t.type == 0) && (t.subtype == 3)) {
            t.sprite = 27;
        }
        return t;
    }
    public void saveSlots(DataOutputStream dos) throws Exception {
        if (guardKey2 != Guards.keys[2]) { return; }
        byte count = (byte) 3;
        int i;
        
        dos.writeShort(eventCooldown);
        dos.writeByte(eraIndex);
        dos.writeByte((byte) 3);

        for (i = 0; i < count; i++) {
            dos.writeShort((short) gridCounts[i][1]);
            // A slot with gridCounts[i][1] of zero or less writes only that short. loadSlots then
            // leaves that slot's other fields and cellRefs[i] as they were.
            if (gridCounts[i][1] > 0) {
                dos.writeByte((byte) gridCounts[i][0]);
                dos.writeShort((short) gridCounts[i][2]);
                dos.writeByte((byte) gridCounts[i][3]);
                dos.writeInt(gridCounts[i][4]);

                dos.writeByte((byte) gridCounts[i][5]);
                dos.writeByte((byte) gridCounts[i][6]);
                dos.writeShort((short) gridCounts[i][7]);

                // Column 127, row 127 is the empty marker, so a real cell at that position would
                // load back as null.
                if (cellRefs[i] != null) {
                    dos.writeByte(cellRefs[i].column);
                    dos.writeByte(cellRefs[i].row);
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
        if (guardKey5 != Guards.keys[5]) { return; }
        byte count = (byte) 3;
        int i;
        int tx, ty;
        
        eventCooldown = din.readShort();
        eraIndex = din.readByte();
        // The count comes from the stream, so gridCounts and cellRefs must have at least that many
        // rows.
        count = din.readByte();

        for (i = 0; i < count; i++) {
            gridCounts[i][1] = din.readShort();
            if (gridCounts[i][1] > 0) {
                gridCounts[i][0] = din.readByte();
                gridCounts[i][2] = din.readShort();
                gridCounts[i][3] = din.readByte();
                gridCounts[i][4] = din.readInt();

                gridCounts[i][5] = din.readByte();
                gridCounts[i][6] = din.readByte();
                gridCounts[i][7] = din.readShort();

                tx = din.readByte();
                ty = din.readByte();
                if ((tx == 127) && (ty == 127)) { cellRefs[i] = null; }
                else { cellRefs[i] = cells[ty][tx]; }
            }
        }
    }
    public void loadLayers(DataInputStream din) throws Exception {
        if (guardKey4 != Guards.keys[4]) { return; }
        byte b;
        int i, k, n;
        Vector rules, data;
        short[] rule;

        // All twelve vectors are recreated first. If the stream has fewer than four entries, the
        // named vectors it does not reach stay empty rather than keeping old rules.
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
        
        n = din.readByte();
        for (i = 0; i < n; i++) {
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
            // blockConditions and craftQueue, and odd ones to altLayerRules and altLayerRuleData.
            // Entry 6 lands at index 1 and entry 5 at index 0.
            if (i == 0) { buildQueue = rules; attackQueue = data; }
            else if (i == 1) { mills = rules; barracks = data; }
            else if (i == 2) { allianceList = rules; onDayRules = data; }
            else if (i == 3) { fourthLayerRules = rules; envoyList = data; }
            else if (i % 2 == 0) // i=4/6/8/..
            {
                blockConditions.addElement(rules);
                craftQueue.addElement(data);
            }
            else { // i=5/7/9
                altLayerRules.addElement(rules);
                altLayerRuleData.addElement(data);
            }
        }
    }
    public Vector loadScript(DataInputStream din) throws Exception {
        if (guardKey7 != Guards.keys[7]) { return null; }
        Vector commands = new Vector();
        byte b;
        int k, l;
        short[] r = null;
        short code;

        k = din.readByte();
        for (; k > 0; k--) {
            b = (byte) din.read();
            // low 3 bits select the command layout
            code = (short) (b & 0x7);
            if (code == 0) {
                r = new short[2];
                r[0] = code;
                r[1] = (short) ((b >> 3) & 0xF);
            }
            else if (code == 1) {
                r = new short[3];
                r[0] = code;
                r[1] = (short) ((b >> 3) & 0xF);
                r[2] = din.readShort();
            }
            else if (code == 2) {
                r = new short[4];
                r[0] = code;
                r[1] = 0;
                r[3] = (short) ((b >> 3) & 0x3);

                l = din.readByte();
                r[2] = (short) l;
            }
            else if (code == 3) {
                r = new short[18];
                r[0] = code;
                r[1] = 0;
                r[2] = 0;

                r[3] = (short) ((b >> 3) & 3);
                // The stream holds this short before the thirteen bytes for r[4]-r[12] and
                // r[14]-r[17].
                r[13] = din.readShort();

                r[4] = din.readByte();
                r[5] = din.readByte();
                r[6] = din.readByte();
                r[7] = din.readByte();
                r[8] = din.readByte();
                r[9] = din.readByte();
                r[10] = din.readByte();
                r[11] = din.readByte();
                r[12] = din.readByte();
                r[14] = din.readByte();
                r[15] = din.readByte();
                r[16] = din.readByte();
                r[17] = din.readByte();
            }
            else if (code == 4) {
                r = new short[25];
                r[0] = code;
                r[1] = 0;
                r[2] = 0;
                // 2-bit values stored as value + 1
                
                b = (byte) din.read();
                r[3] = (short) ((b & 3) - 1);
                r[4] = (short) (((b >> 2) & 3) - 1);
                r[5] = (short) (((b >> 4) & 3) - 1);
                r[6] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                r[7] = (short) ((b & 3) - 1);
                r[8] = (short) (((b >> 2) & 3) - 1);
                r[9] = (short) (((b >> 4) & 3) - 1);
                r[10] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                r[11] = (short) ((b & 3) - 1);
                r[12] = (short) (((b >> 2) & 3) - 1);
                r[13] = (short) (((b >> 4) & 3) - 1);
                r[14] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                r[15] = (short) ((b & 3) - 1);
                r[16] = (short) (((b >> 2) & 3) - 1);
                r[17] = (short) (((b >> 4) & 3) - 1);
                r[18] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                r[19] = (short) ((b & 3) - 1);
                r[20] = (short) (((b >> 2) & 3) - 1);
                r[21] = (short) (((b >> 4) & 3) - 1);
                r[22] = (short) (((b >> 6) & 3) - 1);

                b = (byte) din.read();
                r[23] = (short) ((b & 3) - 1);
                r[24] = (short) (((b >> 2) & 3) - 1);
            }
            else if (code == 5) {
                r = new short[3];
                r[0] = code;

                r[1] = (short) ((b >> 3) & 0xF);
                // Bit 7 of the header becomes r[2]. The shift and mask give 0 or 1 even though b
                // is signed.
                r[2] = (short) ((b >> 7) & 0x1);
            }
            else if (code == 6) {
                r = new short[2];
                r[0] = code;
                r[1] = (short) ((b >> 3) & 0xF);
                // The nibble is scaled by 5, so r[1] is 0..75 in steps of 5; nibble 3 gives 15.
                r[1] *= 5;
            }
            else if (code == 7) {
                r = new short[3];
                r[0] = code;
                r[1] = (short) ((b >> 3) & 0xF);
                r[2] = (short) din.readByte();
            }
            commands.addElement(r);
        }
        return commands;
    }

    public static int randomBetween(int min, int max) {
        if (guardKey0 != Guards.keys[0]) { return 0; }
        int r, d;
        if (max < min) {
            r = max;
            max = min;
            min = r;
        }
        // Both ends are inclusive. randomBetween(5, 2) swaps to 2..5, giving d = 4 and results 2,
        // 3, 4 or 5.
        d = Math.abs(max - min + 1);
        // d is 0 only when max - min + 1 overflows int.
        if (d == 0) { return 0; }
        r = Math.abs(random.nextInt()) % d;
        return min + r;
    }

    // counts the steps from (sx, sy) to (dx, dy) on a grid whose odd rows are shifted
    public int lineSteps(int sx, int sy, int dx, int dy) {
        if (guardKey4 != Guards.keys[4]) { return 0; }
        int count = 0, d, xd;
        boolean right, up;

        d = dy - sy;
        xd = dx - sx;
        while ((xd != 0) || (d != 0)) {
            right = (xd >= 0);
            // With no column distance left, this picks the diagonal that keeps sx unchanged: left
            // from an odd row, right from an even one.
            if ((xd == 0) && (((sy) & 1) > 0)) { right = false; }
            if (d < 0) { up = true; }
            else if (d == 0) {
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

            d = dy - sy;
            xd = dx - sx;
        }
        return count;
    }

    public int cellIndex(Cell c) {
        if (guardKey1 != Guards.keys[1]) { return 0; }
        // State -1 maps to 16 for every type, before any type-specific case.
        if (c.state == -1) return 16;

        switch (c.type) {
        case 5: if (c.state == 2) { return 18; } break;
        case 9: if (c.state == 1) { return 8; } break;
        case 10: return 19;
        case 11: return 17;
        case 12: return 9;
        case 13: return 6;
        }
        // The table holds three entries per type, so state must be 0..2 here. An entry of -1 makes
        // the method return -1.
        byte val = cellKinds[c.type * 3 + c.state];
        if (val != -1) return cellCodes[val];
        return -1;
    }
}
