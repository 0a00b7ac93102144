/**
 * Sends the per-host request statistics and clears them once the server has accepted them.
 */
public final class Cleanup implements Runnable {
    public void run() {
        try {
            // On failure, or if syncStats throws, the stats are kept for the next run.
            if (Callback.syncStats()) {
                Callback.getStats().clear();
            }
        } catch (Throwable t) {
        }
    }
}
