/*
 * Timer task that, each time it runs, wakes one thread waiting on the midlet's frame lock; notify
 * requires holding that lock.
 */
package unnamed;

import java.util.TimerTask;

public class WakeTask extends TimerTask {
    public final GameMidlet midlet;

    public WakeTask(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        synchronized(GameMidlet.getFrameLock(this.midlet)) {
            GameMidlet.getFrameLock(this.midlet).notify();
        }
    }
}
