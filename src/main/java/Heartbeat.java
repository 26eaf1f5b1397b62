/**
 * Calls GameCanvas.onHeartbeat about once a second while GameCanvas.running stays true, ignoring
 * exceptions from the sleep.
 */
final class Heartbeat implements Runnable {
    public final void run() {
        while (GameCanvas.running) {
            GameCanvas.onHeartbeat();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
    }
}
