import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The key table every guarded routine of Townsmen4 compares its own key with, and the start-up
 * thread the first startApp launches. readStream is a stand-in: it decodes nothing and hands the
 * language file's bytes back as they are.
 */
public class GuardTable extends Thread {
    static int[] keys = {57360, 46846, 657, 47954, 57360, 54115, 61861, 42901};

    private Townsmen4 midlet;

    public GuardTable() {
    }

    public GuardTable(Townsmen4 midlet) {
        this.midlet = midlet;
    }

    public void run() {
        this.midlet.restartGame();
        this.midlet.enterStartScreen();
    }

    // Stand-in: returns the stream's bytes unchanged, never null.
    public byte[] readStream(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }
}
