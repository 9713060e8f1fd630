/**
 * Loads a screen listed in levelIds off the frame thread, as startLevel does for other screens.
 */
public class LevelLoader extends Thread {
    private Townsmen4 midlet;

    public LevelLoader(Townsmen4 midlet) {
        this.midlet = midlet;
    }

    public void run() {
        Townsmen4.dispatchTick(this.midlet, this.midlet.levelBefore);
        Townsmen4.dispatchClick(this.midlet, this.midlet.loadProgress);
        this.midlet.dialogIndex = 0;
        if (this.midlet.restoredFocus != -1) {
            this.midlet.focusIndex = this.midlet.restoredFocus;
            this.midlet.restoredFocus = -1;
        }
        if (this.midlet.restoredScroll != -1) {
            this.midlet.scrollOffset = this.midlet.restoredScroll;
            this.midlet.restoredScroll = -1;
        }
        // read again: entering a screen may itself have started another one
        this.midlet.screenId = this.midlet.loadProgress;
    }
}
