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
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args[1]);
        List<String> lines = Files.readAllLines(new File(args[0], "resources.txt").toPath());
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            switch (w[0]) {
                case "ldf": // ignored byte, flag, default language name
                    data.writeByte(0);
                    data.writeByte(Integer.parseInt(w[2]));
                    data.writeByte(w[3].length());
                    data.writeBytes(w[3]);
                    break;
                case "lng": // placeholder text table: entry i is "#i"
                    writeLanguage(data, Integer.parseInt(w[2]));
                    break;
                case "bytes":
                    for (int i = 2; i < w.length; i++) {
                        data.writeByte(Integer.parseInt(w[i]));
                    }
                    break;
                case "png":
                    data.write(png(w[2]));
                    break;
                case "images": // count, each size, then the images in order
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
                default:
                    throw new IllegalArgumentException(line);
            }
            File file = new File(out, w[1]);
            file.getParentFile().mkdirs();
            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(bytes.toByteArray());
            }
        }
    }

    // a blank transparent image of WxH
    static byte[] png(String size) throws Exception {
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
        int[] offsets = new int[count + 2];
        offsets[0] = count;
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
