/*
 * A full-screen MIDP canvas that forwards everything to the Townsmen4 MIDlet. Size changes update
 * its static screen size and its view size, and painting and key events go to its handlers, with
 * keys first mapped through normalize. Hiding the canvas pauses the MIDlet, and run drives
 * updateFrame and a synchronous repaint about every 80 ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: paints through paintScreen, hands keys to onKeyPressed and runs the
 * frame loop.
 */
public class Display2 extends Canvas implements Runnable {
    private Townsmen4 midlet;

    public Display2(Townsmen4 midlet, int x, int y) {
        this.midlet = midlet;
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        Townsmen4.screenWidth = w;
        Townsmen4.screenHeight = h;
        this.midlet.viewWidth = w;
        this.midlet.viewHeight = h;
    }

    protected void paint(Graphics g) {
        this.midlet.paintScreen(g);
    }

    protected void keyPressed(int keyCode) {
        this.midlet.onKeyPressed(normalize(keyCode));
    }

    protected void keyReleased(int keyCode) {
        this.midlet.onKeyReleased(normalize(keyCode));
    }

    protected void hideNotify() {
        this.midlet.pauseApp();
    }

    // digits, '*', '#' and the soft keys pass as they are; arrows and fire become -1 to -5
    int normalize(int keyCode) {
        if (keyCode == KEY_POUND || keyCode == KEY_STAR || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
                || keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        switch (getGameAction(keyCode)) {
            case UP: return -1;
            case DOWN: return -2;
            case LEFT: return -3;
            case RIGHT: return -4;
            case FIRE: return -5;
        }
        return keyCode;
    }

    public void run() {
        // The loop lasts while the MIDlet's canvas is this instance; setting another canvas ends
        // the thread after the current frame.
        while (this.midlet.canvas == this) {
            long start = System.currentTimeMillis();
            try {
                this.midlet.updateFrame();
                repaint();
                serviceRepaints();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // The sleep tops each frame up to 80 ms, with a floor of 10 ms; for example, a 30 ms
            // frame sleeps 50 ms, and a 75 ms frame still sleeps 10 ms.
            long rest = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }
}
