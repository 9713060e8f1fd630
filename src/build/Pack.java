/*
 * Builds the MIDlet's binary resource files from the list in SOURCE_DIR/resources.txt. For each
 * entry line, main picks an encoder by the first word, writes the bytes into an in-memory
 * DataOutputStream and saves them under OUTPUT_DIR at the path given by the second word. Most
 * encoders are inline. writeTables and writeLevels parse further text files through words and the
 * Level class, while png and writeLanguage generate blank images and placeholder string tables.
 * Multi-byte values go out big-endian through DataOutputStream, except the language table and the
 * stock masks, which are written low byte first.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the MIDlet's resources into the jar root from the readable list in resources.txt.
 * Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 */
public class Pack {
    static File outputDir;

    public static void main(String[] args) throws Exception {
        // Expects at least two arguments; with fewer, the args index throws before anything is
        // read.
        outputDir = new File(args[1]);
        List<String> lines = Files.readAllLines(new File(args[0], "resources.txt").toPath());
        for (String line : lines) {
            line = line.trim();
            // Lines are trimmed first, so indented lines starting with '#' are skipped too; a '#'
            // later in a line is not stripped here, unlike in words.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // w[0] selects the encoder and w[1] is the output path relative to OUTPUT_DIR; the
            // line is trimmed and non-empty, so the split has no empty leading word.
            String[] w = line.split("\\s+");
            // Each entry gets its own buffer, so each output file holds only that entry's bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            switch (w[0]) {
                case "ldf": // ignored byte, flag, default language name
                    // writeByte keeps only the low 8 bits, so the length byte of a name longer
                    // than 255 characters wraps, and writeBytes keeps only the low byte of each
                    // character.
                    data.writeByte(0);
                    data.writeByte(Integer.parseInt(w[2]));
                    data.writeByte(w[3].length());
                    data.writeBytes(w[3]);
                    break;
                case "lng": // placeholder text table: entry i is "#i"
                    writeLanguage(data, Integer.parseInt(w[2]));
                    break;
                case "bytes":
                    // Every word after the path becomes one byte; only the low 8 bits are kept, so
                    // 255 and -1 give the same byte.
                    for (int i = 2; i < w.length; i++) {
                        data.writeByte(Integer.parseInt(w[i]));
                    }
                    break;
                case "png":
                    data.write(png(w[2]));
                    break;
                case "images": // count, each size, then the images in order
                    // Every size must be known before any image data, hence the two passes; for
                    // example, "images a 8x8 16x16" writes count 2, the two PNG lengths, then both
                    // PNGs.
                    data.writeShort(w.length - 2);
                    byte[][] images = new byte[w.length - 2][];
                    for (int i = 0; i < images.length; i++) {
                        images[i] = png(w[i + 2]);
                        data.writeShort(images[i].length);
                    }
                    for (byte[] image : images) {
                        data.write(image);
                    }
                    break;
                case "tables": // the game tables, block after block
                    writeTables(data, new File(args[0], w[2]));
                    break;
                case "levels": // the size of each level, then the levels
                    writeLevels(data, new File(args[0], w[2]));
                    break;
                case "text": // big-endian length, then the text
                    // The text is a single whitespace-free word because the line was split on
                    // whitespace, and the length counts characters, one byte each.
                    data.writeShort(w[2].length());
                    data.writeBytes(w[2]);
                    break;
                case "midi": // a silent MIDI file: header and one empty track
                    // Header chunk of length 6: format 0, one track, 96 ticks per quarter note;
                    // the 4-byte track holds delta time 0 and the end-of-track meta event FF 2F
                    // 00.
                    data.writeBytes("MThd");
                    data.writeInt(6);
                    data.writeShort(0);
                    data.writeShort(1);
                    data.writeShort(96);
                    data.writeBytes("MTrk");
                    data.writeInt(4);
                    data.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
                    break;
                case "amr": // a silent AMR file: header and one frame with no data
                    data.writeBytes("#!AMR\n");
                    data.writeByte(0x7C);
                    break;
                default:
                    // An unknown kind stops the whole run; files written for earlier lines stay in
                    // place.
                    throw new IllegalArgumentException(line);
            }
            File file = new File(outputDir, w[1]);
            // The file always lies under outputDir, so it has a parent; mkdirs creates nested
            // folders for paths such as "a/b".
            file.getParentFile().mkdirs();
            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(bytes.toByteArray());
            }
        }
    }

    // Blocks of "byte|short vector|table|cube [sizes]" followed by their values, in read order.
    static void writeTables(DataOutputStream data, File source) throws Exception {
        // The whole file is flattened into one word list, so a block may span any number of lines.
        List<String> words = words(source);
        int i = 0;
        while (i < words.size()) {
            // Only the word "short" selects 16-bit values; any other first word, including "byte",
            // means single bytes.
            boolean isShort = words.get(i++).equals("short");
            String kind = words.get(i++);
            // "vector" takes no sizes, "table" two, and any other kind word three.
            int dims = kind.equals("vector") ? 0 : kind.equals("table") ? 2 : 3;
            int count = 1;
            for (int d = 0; d < dims; d++) {
                // Each size is written as a short and multiplied into count; for example, "byte
                // table 3 4" writes 3, 4, then 12 single-byte values.
                int size = Integer.parseInt(words.get(i++));
                data.writeShort(size);
                count *= size;
            }
            // A vector's length is found by counting consecutive integer words up to the next
            // block's first word or the end of the file, and is written as a short before the
            // values.
            if (dims == 0) {
                count = 0;
                while (i + count < words.size() && words.get(i + count).matches("-?\\d+")) {
                    count++;
                }
                data.writeShort(count);
            }
            for (int n = 0; n < count; n++) {
                // If a block has fewer values than its sizes promise, parseInt meets the next
                // block's word, or get runs past the end, and the run fails.
                int value = Integer.parseInt(words.get(i++));
                if (isShort) {
                    data.writeShort(value);
                } else {
                    data.writeByte(value);
                }
            }
        }
    }

    static List<String> words(File source) throws Exception {
        List<String> words = new java.util.ArrayList<String>();
        for (String line : Files.readAllLines(source.toPath())) {
            // Everything from '#' to the end of a line is dropped, so comments may trail values.
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                words.addAll(java.util.Arrays.asList(line.split("\\s+")));
            }
        }
        return words;
    }

    // Levels: "level", settings lines, then "map" and one line of cells a row, up to "end".
    static void writeLevels(DataOutputStream data, File source) throws Exception {
        List<byte[]> levels = new java.util.ArrayList<byte[]>();
        List<String> lines = Files.readAllLines(source.toPath());
        for (int i = 0; i < lines.size(); i++) {
            // Only lines starting with "level" open a level; all other lines outside a level are
            // ignored.
            if (lines.get(i).startsWith("level")) {
                Level level = new Level();
                // Settings lines run up to the "map" line, with comments stripped; a level without
                // "map" or "end" runs past the last line and throws.
                while (!lines.get(++i).startsWith("map")) {
                    level.set(lines.get(i).replaceAll("#.*", "").trim());
                }
                while (!lines.get(++i).startsWith("end")) {
                    // Map rows are trimmed but not comment-stripped, so every remaining character
                    // becomes a cell.
                    level.rows.add(lines.get(i).trim());
                }
                levels.add(level.bytes());
            }
        }
        // The layout is the same as for images: count, each level's size, then the levels in
        // order.
        data.writeShort(levels.size());
        for (byte[] level : levels) {
            data.writeShort(level.length);
        }
        for (byte[] level : levels) {
            data.write(level);
        }
    }

    static class Level {
        // rules and script of each entry: 0 and 1 win, 2 and 3 lose, then pairs of steps
        java.util.Map<Integer, String[]> rules = new java.util.TreeMap<Integer, String[]>();
        /**
         * One byte buffer per entry, holding its encoded script commands.
         */
        java.util.Map<Integer, ByteArrayOutputStream> scripts = new java.util.TreeMap<Integer, ByteArrayOutputStream>();
        /**
         * Number of commands in each entry's script, written as the byte before that script.
         */
        java.util.Map<Integer, Integer> scriptSizes = new java.util.TreeMap<Integer, Integer>();
        /**
         * The 14 goods amounts written for the town cell (type 12) through writeStock.
         */
        int[] stock = new int[14];
        int gold;
        /**
         * Written as an int after every type 10 cell.
         */
        int house;
        List<String> rows = new java.util.ArrayList<String>();

        void set(String line) throws Exception {
            // Blank lines and comment-only lines arrive here empty after stripping.
            if (line.isEmpty()) {
                return;
            }
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "rules": // rules N rule...
                    // A later "rules" line with the same N replaces the earlier list.
                    rules.put(Integer.valueOf(w[1]), java.util.Arrays.copyOfRange(w, 2, w.length));
                    break;
                case "say": // say N icon sid: a message in entry N's script
                    int entry = Integer.parseInt(w[1]);
                    DataOutputStream script = script(entry);
                    // The command byte is 1 in the low bits with the icon shifted left by 3; for
                    // example, icon 2 gives 1|16 = 17, followed by the 16-bit string id.
                    script.writeByte(1 | Integer.parseInt(w[2]) << 3);
                    script.writeShort(Integer.parseInt(w[3]));
                    // script(entry) has already put a count of 0 for a new entry, so get never
                    // returns null here.
                    scriptSizes.put(entry, scriptSizes.get(entry) + 1);
                    break;
                case "flag": // flag N which value: a flag command in entry N's script
                    // The byte is 5 | which<<3 | value<<7; for example, which 2 and value 1 give
                    // 5|16|128 = 149. Only the low 8 bits are written.
                    script(Integer.parseInt(w[1])).writeByte(5 | Integer.parseInt(w[2]) << 3 | Integer.parseInt(w[3]) << 7);
                    scriptSizes.put(Integer.parseInt(w[1]), scriptSizes.get(Integer.parseInt(w[1])) + 1);
                    break;
                case "stock": // stock R=n ...
                    for (int i = 1; i < w.length; i++) {
                        String[] kv = w[i].split("=");
                        // Each R=n pair sets one of the 14 goods; an index outside 0 to 13 throws.
                        stock[Integer.parseInt(kv[0])] = Integer.parseInt(kv[1]);
                    }
                    break;
                case "gold":
                    gold = Integer.parseInt(w[1]);
                    break;
                case "house":
                    house = Integer.parseInt(w[1]);
                    break;
                default:
                    throw new IllegalArgumentException(line);
            }
        }

        /**
         * Creates the buffer and a zero count on first use. Each call wraps the same buffer in a
         * new DataOutputStream, which writes straight through, so commands accumulate in order.
         */
        DataOutputStream script(int entry) {
            if (!scripts.containsKey(entry)) {
                scripts.put(entry, new ByteArrayOutputStream());
                scriptSizes.put(entry, 0);
            }
            return new DataOutputStream(scripts.get(entry));
        }

        byte[] bytes() throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // entries becomes the highest entry number used by rules or scripts, plus one.
            int entries = 0;
            for (int n : rules.keySet()) {
                entries = Math.max(entries, n + 1);
            }
            for (int n : scripts.keySet()) {
                entries = Math.max(entries, n + 1);
            }
            if (entries > 0) {
                // Rounded up to an even number and at least 4: a highest key of 4 gives 5, then 6;
                // a key of 0 gives 1, then 2, then 4; a level with no entries stays at 0.
                entries = Math.max(4, entries + entries % 2);
            }
            out.writeByte(entries);
            for (int n = 0; n < entries; n++) {
                if (!rules.containsKey(n) && !scripts.containsKey(n)) {
                    // An entry with neither rules nor script is marked by the single byte 0xFF.
                    out.writeByte(-1);
                    continue;
                }
                List<List<String>> groups = new java.util.ArrayList<List<String>>();
                for (int g = 0; g < 3; g++) {
                    groups.add(new java.util.ArrayList<String>());
                }
                for (String rule : rules.getOrDefault(n, new String[0])) {
                    // Rules are grouped by first letter: R into group 0, B into group 1, and S and
                    // day into group 2; each group is written as a count byte followed by its
                    // rules.
                    groups.get(rule.startsWith("R") ? 0 : rule.startsWith("B") ? 1 : 2).add(rule);
                }
                for (int g = 0; g < 3; g++) {
                    out.writeByte(groups.get(g).size());
                    for (String rule : groups.get(g)) {
                        writeRule(out, g, rule);
                    }
                }
                out.writeByte(scriptSizes.getOrDefault(n, 0));
                if (scripts.containsKey(n)) {
                    out.write(scripts.get(n).toByteArray());
                }
            }
            // Width comes from the first row and height from the row count. Rows are written cell
            // by cell without padding, so the width is only right when every row matches the
            // first; a level with no rows throws here.
            out.writeByte(rows.get(0).length());
            out.writeByte(rows.size());
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    writeCell(out, c);
                }
            }
            return bytes.toByteArray();
        }

        // R<resource>, B<type>[@level], day or S<subject>, then > < or =, then the operand
        void writeRule(DataOutputStream out, int group, String rule) throws Exception {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(R|B|S|day)(\\d*)(@\\d)?([<>=])(\\d+)").matcher(rule);
            if (!m.matches()) {
                throw new IllegalArgumentException(rule);
            }
            // "day" is subject 0; any other prefix needs digits, since parseInt of an empty string
            // throws.
            int subject = m.group(1).equals("day") ? 0 : Integer.parseInt(m.group(2));
            // '>' gives 0, '<' gives 1 and '=' gives 2.
            int op = "><=".indexOf(m.group(4));
            int operand = Integer.parseInt(m.group(5));
            if (group == 1) {
                // The "@d" suffix stores d+1, and no suffix stores 0; for example, "B7@1>2" writes
                // 2|0<<4 = 2, then 2|2<<6 = 130.
                int level = m.group(3) == null ? 0 : Integer.parseInt(m.group(3).substring(1)) + 1;
                out.writeByte(subject - 5 | op << 4);
                out.writeByte(operand | level << 6);
            } else {
                out.writeByte(subject | op << 4);
                // Only R9 and S0 or day get 16-bit operands; for example, "day>20" writes the byte
                // 0, then the short 20.
                boolean wide = group == 0 ? subject == 9 : subject == 0;
                if (wide) {
                    out.writeShort(operand);
                } else {
                    out.writeByte(operand);
                }
            }
        }

        // . free land, g grass, f forest, w field, r rock; A..K buildings of types 5..15
        // (F a house, H the town); X a hall held by the other side
        void writeCell(DataOutputStream out, char c) throws Exception {
            // The five terrain letters map to types 0 to 4, and 'X' to 11; other characters count
            // from 'A' as 5, so 'F' is 10, 'H' 12 and 'K' 15.
            int type = ".gfwr".indexOf(c);
            if (type < 0) {
                type = c == 'X' ? 11 : c - 'A' + 5;
            }
            out.writeByte(c == 'X' ? 0x18 : 0);
            out.writeByte(type);
            // The payload depends on type: free land writes nothing, grass a zero byte, forest 30,
            // field three 20s, and rock 3 followed by 10.
            switch (type) {
                case 1: out.writeByte(0); break;
                case 2: out.writeShort(30); break;
                case 3: out.writeShort(20); out.writeShort(20); out.writeShort(20); break;
                case 4: out.writeByte(3); out.writeShort(10); break;
                case 10: out.writeByte(0x10); out.writeInt(house); break;
                case 11: case 14: out.writeByte(0x10); break;
                case 6: // its goods 2 and 10 are the animal counts, at least 1
                    out.writeByte(0x10);
                    int[] animals = new int[14];
                    animals[2] = 1;
                    animals[10] = 1;
                    writeStock(out, animals);
                    break;
                // The town is written with flag 0, the level's stock, then its gold as an int.
                case 12:
                    out.writeByte(0);
                    writeStock(out, stock);
                    out.writeInt(gold);
                    break;
                default:
                    // Every other building gets flag 0x10 and an empty stock, which is just two
                    // zero mask bytes; types below 5 that reach here add nothing.
                    if (type >= 5) {
                        out.writeByte(0x10);
                        writeStock(out, new int[14]);
                    }
            }
        }

        /**
         * Writes a 14-bit mask, low byte first, then one byte per set bit in index order. Good 9
         * and values of 0 or less never go in; for example, goods 2 and 10 at 1 give mask 0x404,
         * so the bytes are 4, 4, 1, 1.
         */
        static void writeStock(DataOutputStream out, int[] stock) throws Exception {
            int mask = 0;
            for (int i = 0; i < 14; i++) {
                if (stock[i] > 0 && i != 9) {
                    mask |= 1 << i;
                }
            }
            out.writeByte(mask & 255);
            out.writeByte(mask >> 8);
            for (int i = 0; i < 14; i++) {
                if ((mask >> i & 1) == 1) {
                    out.writeByte(stock[i]);
                }
            }
        }
    }

    // a blank transparent image of WxH
    static byte[] png(String size) throws Exception {
        // Size is "WxH", such as "16x24"; new TYPE_INT_ARGB pixels are all zero, which makes them
        // fully transparent.
        String[] wh = size.split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]),
                BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // little-endian size, encoding 0, offsets, then the strings
    static void writeLanguage(DataOutputStream data, int count) throws Exception {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        // Slot 0 holds the count, slots 1 to count hold each string's start and the last slot
        // holds the end offset, so each string's length is the gap to the next offset and no
        // terminator is needed.
        int[] offsets = new int[count + 2];
        offsets[0] = count;
        // Offsets count from the byte after the size field: one encoding byte plus 2*(count+2)
        // offset bytes; for count 2, header is 9, strings "#0#1" give offsets 2, 9, 11, 13, and
        // total is 15, the whole file length.
        int header = 2 * count + 5;
        for (int i = 0; i < count; i++) {
            offsets[i + 1] = header + strings.size();
            strings.write(("#" + i).getBytes("US-ASCII"));
        }
        offsets[count + 1] = header + strings.size();
        int total = header + strings.size() + 2;
        data.writeByte(total & 255);
        data.writeByte(total >> 8);
        data.writeByte(0);
        for (int offset : offsets) {
            data.writeByte(offset & 255);
            data.writeByte(offset >> 8);
        }
        data.write(strings.toByteArray());
    }
}
