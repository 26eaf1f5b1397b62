import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The core: the game's static state and logic. The MIDlet creates the one instance, the canvas
 * on which the game runs; the screens extend it for its statics.
 */
class GameState extends GameCanvas {
    /**
     * The current state of the game.
     */
    static int state;
    /**
     * The link that the support task opens.
     */
    static String linkTarget;

    GameState() {
    }

    GameState(MIDlet m, Display d) {
        super(m, d);
    }

    /**
     * Takes the game up again after the MIDlet was paused.
     */
    static void resumeGame() {
        paused = false;
    }

    /**
     * Writes every part of the progress to the record stores.
     */
    static void persistState() {
    }

    final void applyInput(int kind, int a, int b) {
    }

    final void updateFrame() {
    }

    final void drawFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    static int wrapAngle(int angle, int turn) {
        angle %= turn;
        return angle < 0 ? angle + turn : angle;
    }

    /**
     * Heading from (x1, y1) to (x2, y2) in fullCircle units.
     */
    static int angleBetween(int x1, int y1, int x2, int y2, boolean wrap) {
        int a = Trig.angleOf(x2 - x1, y2 - y1);
        return wrap ? wrapAngle(a, fullCircle) : a;
    }
}
