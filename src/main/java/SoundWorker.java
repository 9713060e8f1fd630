/**
 * The sound thread: requestPlay hands sounds over with play, and run plays the pending one.
 */
public class SoundWorker implements Runnable {
    public static boolean running;

    public void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public static void play(int id) {
        Townsmen4.setPending(id);
    }

    // Stops at once: a stop queued behind a play would cut the new sound off.
    public static void stop(int id) {
        if (Townsmen4.pendingSoundId == id) {
            Townsmen4.pendingSoundId = -1;
        }
        Townsmen4.stopSound(id);
    }

    public void run() {
        try {
            while (running) {
                Townsmen4.flushPending();
                Thread.sleep(30);
            }
        } catch (InterruptedException e) {
        }
        running = false;
    }
}
