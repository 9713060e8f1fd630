/**
 * Loads a screen listed in loaderScreens off the frame thread, as switchScreen does for other screens.
 */
public class LevelLoader extends Thread {
    private Townsmen4 midlet;

    public LevelLoader(Townsmen4 midlet) {
        this.midlet = midlet;
    }

    public void run() {
        Townsmen4.callLeaveScreen(this.midlet, this.midlet.leavingScreen);
        Townsmen4.callEnterScreen(this.midlet, this.midlet.nextScreen);
        this.midlet.pendingKey = 0;
        if (this.midlet.restoredFocus != -1) {
            this.midlet.focusIndex = this.midlet.restoredFocus;
            this.midlet.restoredFocus = -1;
        }
        if (this.midlet.restoredScroll != -1) {
            this.midlet.scrollOffset = this.midlet.restoredScroll;
            this.midlet.restoredScroll = -1;
        }
        // read again: entering a screen may itself have started another one
        this.midlet.screenId = this.midlet.nextScreen;
    }
}
