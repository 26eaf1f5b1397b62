import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator, headless, at 480x320 with the JAD.
 */
final class Host {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--resizableDevice", "480", "320", "--propertiesjad",
                    "src/main/jad/GloftCRSM.jad", "--appclassloader", "system", "GloftCRSM"});
        }
        waitFor(new Check() { public boolean ok() { return GameCanvas.frameCount > 0; } }, 20000);
    }

    interface Check {
        boolean ok();
    }

    static boolean waitFor(Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
