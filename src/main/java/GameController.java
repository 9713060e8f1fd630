import javax.microedition.lcdui.Graphics;

/**
 * The in-game panel on screen 27.
 * Its behaviour is completed by the issue "The in-game panel (GameController)"; until then it only
 * holds the members the MIDlet uses.
 */
public class GameController {
    private Townsmen4 midlet;
    public int state;
    public int current = -1;
    public int previous;
    public int mode = -1;
    public int kind = -1;
    public int[] items = {-1, 100};
    public int counter;
    public int autoSaveCount;
    public int visibleLines;
    public int scroll;
    public boolean redraw;
    public boolean resumeFlag;

    public GameController(Townsmen4 midlet) {
        this.midlet = midlet;
    }

    public void open(int page) {
    }

    public void setState(int page) {
    }

    public void drawPanel(Graphics g) {
    }

    public int currentValue() {
        return 0;
    }

    public int currentValue(Cell cell) {
        return 0;
    }

    public int maxValue() {
        return 0;
    }

    public int maxValue(Cell cell) {
        return 0;
    }

    public void refresh() {
    }
}
