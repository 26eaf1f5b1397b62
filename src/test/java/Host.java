import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test class (each runs in a JVM of its own) in MicroEmulator,
 * headless, at 480x320 with the JAD, and plays it as a player would: keys and taps through the
 * canvas, reading the game's state.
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

    /**
     * Started, with the main menu up and the first start's tutorial box dismissed.
     */
    static void mainMenu() throws Exception {
        start();
        waitFor(new Check() { public boolean ok() { return GameState.stepsDone; } }, 20000);
        GameState.setState(20, true);
        waitFrames(3);
        waitState(20);
        settle();
        waitFor(new Check() {
            public boolean ok() {
                for (int i = 0; i < GameState.moveSlots.length; i++) {
                    if (GameState.moveSlots[i][0] != 0) {
                        return false;
                    }
                }
                return true;
            }
        }, 5000);
        waitFrames(5);
    }

    /**
     * Lets the screen come up and taps away the tutorial boxes that its events open.
     */
    static void settle() throws InterruptedException {
        waitFrames(30);
        while (GameState.active[7] || GameState.active[6]) {
            if (GameState.active[7]) {
                // The box takes a tap once it has been up for half a second.
                waitFor(new Check() { public boolean ok() { return GameState.introTimer >= 500; } }, 5000);
                tap(23, 8);
            } else {
                waitFrames(15);
                tap(20, 7);
            }
            waitFrames(30);
        }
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
            Thread.sleep(10);
        }
        return true;
    }

    static boolean waitState(final int state) throws InterruptedException {
        return waitFor(new Check() { public boolean ok() { return GameState.state == state; } }, 20000);
    }

    static void waitFrames(int n) throws InterruptedException {
        final long until = GameCanvas.frameCount + n;
        waitFor(new Check() { public boolean ok() { return GameCanvas.frameCount >= until; } }, 10000);
    }

    static void key(int code) throws InterruptedException {
        GloftCRSM.game.keyPressed(code);
        waitFrames(2);
        GloftCRSM.game.keyReleased(code);
        waitFrames(2);
    }

    static void tapAt(int x, int y) throws InterruptedException {
        GloftCRSM.game.pointerPressed(x, y);
        waitFrames(2);
        GloftCRSM.game.pointerReleased(x, y);
        waitFrames(3);
    }

    /**
     * Drives the player's car with the keys until it finishes, the race state ends or ms pass:
     * up held, left or right towards the car's next gate, up let go while a car is close ahead.
     */
    static void drive(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        int[] aim = new int[2];
        int steer = 0;
        boolean gas = false;
        while (System.currentTimeMillis() < end && GameState.state == 5
                && (GameState.playerCar == null || GameState.playerCar.controllable)) {
            RacerCar car = GameState.playerCar;
            int want = 0;
            boolean close = false;
            if (car != null && GameState.racerCount > 0) {
                SaveManager.computeOffset(car.gate, 0, 0, 0, aim);
                int turn = GameState.wrapAngle(GameState.angleBetween(car.x, car.y, aim[0], aim[1], true) - car.heading + 2048, 4096) - 2048;
                want = turn > 60 ? 1 : turn < -60 ? -1 : 0;
                for (int i = 0; i < RacerCar.racers.length; i++) {
                    RacerCar o = RacerCar.racers[i];
                    int dx = (o.x - car.x) >> 12;
                    int dy = (o.y - car.y) >> 12;
                    close |= o != car && dx * dx + dy * dy < 120 * 120
                            && dx * GameCanvas.cos(car.heading) + dy * GameCanvas.cos(car.heading - 1024) > 0;
                }
            }
            if (gas == close) {
                gas = !close;
                if (gas) {
                    GloftCRSM.game.keyPressed(-1);
                } else {
                    GloftCRSM.game.keyReleased(-1);
                }
            }
            if (want != steer) {
                if (steer != 0) {
                    GloftCRSM.game.keyReleased(steer > 0 ? -4 : -3);
                }
                if (want != 0) {
                    GloftCRSM.game.keyPressed(want > 0 ? -4 : -3);
                }
                steer = want;
            }
            Thread.sleep(30);
        }
        if (steer != 0) {
            GloftCRSM.game.keyReleased(steer > 0 ? -4 : -3);
        }
        if (gas) {
            GloftCRSM.game.keyReleased(-1);
        }
    }

    /**
     * Starts the race of stage level as the career (rankLocked) or a quick race would, and waits
     * until the cars drive.
     */
    static void startRace(int level, boolean career) throws InterruptedException {
        GameState.rankLocked = career;
        GameState.trackIndex = level;
        GameFlow.changeState(0, level);
        assertTrue(waitState(5));
        assertTrue(waitFor(new Check() { public boolean ok() { return GameState.raceStarted; } }, 10000));
    }

    /**
     * Drags the pointer from (x1, y1) to (x2, y2) in ten steps, a frame each, then lets it go.
     */
    static void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
        GloftCRSM.game.pointerPressed(x1, y1);
        waitFrames(2);
        for (int i = 1; i <= 10; i++) {
            GloftCRSM.game.pointerDragged(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            waitFrames(1);
        }
        waitFrames(1);
        GloftCRSM.game.pointerReleased(x2, y2);
        waitFrames(3);
    }

    /**
     * Taps the middle of element e of layout l.
     */
    static void tap(int l, int e) throws InterruptedException {
        int[] r = new int[4];
        GameState.getElementRect(r, l, e);
        tapAt((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
    }

    /**
     * Taps element e of layout l, waits for state and lets its screen come up.
     */
    static void open(int l, int e, int state) throws InterruptedException {
        tap(l, e);
        assertTrue(waitState(state));
        settle();
    }

    /**
     * Races from the car screen and ends the race at once with the debug menu's Instant Win
     * ('*' opens it in a race), until the result box is up.
     */
    static void raceAndWinAtOnce() throws InterruptedException {
        tap(4, 72);
        assertTrue(waitState(5));
        assertTrue(waitFor(new Check() { public boolean ok() { return GameState.raceStarted; } }, 10000));
        key(42);
        assertTrue(GameState.active[12]);
        tap(31, 1);
        assertTrue(waitFor(new Check() { public boolean ok() { return GameState.active[2]; } }, 5000));
    }
}
