/*
 * Checks that two main-menu routes each end in a message whose text ends with a URL from the JAD
 * properties. It also checks that the confirm box behind element 10 of layout 17 can first be
 * closed with the game still running, and then confirmed to stop it after the coins are saved. A
 * MicroEmulator message listener collects every message's text into a shared vector, and requested
 * polls that vector. Each part starts again from Host.mainMenu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class LinksAndExitTest {
    /**
     * The listener's thread fills it and the test thread reads it; Vector's methods are
     * synchronized. It is never cleared, so any earlier message in this JVM can still match.
     */
    static final Vector requests = new Vector();

    /**
     * Polls for up to 5 seconds for any collected text that ends with url, so a prefix before the
     * URL does not matter.
     */
    static boolean requested(final String url) throws InterruptedException {
        return Host.waitFor(new Host.Check() {
            public boolean ok() {
                for (int i = 0; i < requests.size(); i++) {
                    if (((String)requests.elementAt(i)).endsWith(url)) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
    }

    @Test
    public void supportAndMoreGamesOpenTheirLinksAndExitSavesAndLeaves() throws Exception {
        // Registered before the menu starts, so no message raised by the later taps is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.addElement(text);
            }
        });
        Host.mainMenu();
        Host.tap(17, 9);
        assertTrue(GameState.active[3]);
        Host.tap(9, 3);
        assertTrue(requested(GameCanvas.getAppProperty("URL-SUPPORT")));

        Host.mainMenu();
        Host.tap(17, 4);
        Host.waitState(25);
        Host.settle();
        Host.tap(6, 5);
        assertTrue(requested(GameCanvas.getAppProperty("URL-TEMPLATE-GAME")));

        Host.mainMenu();
        // Set just before the exit, so the garage record can only hold 4321 if leaving saved it.
        GameFlow.setResource(0, 4321);
        Host.tap(17, 10);
        assertTrue(GameState.active[3]);
        // Element 4 closes the box without leaving, and the canvas keeps running.
        Host.tap(9, 4);
        assertFalse(GameState.active[3]);
        assertTrue(GameCanvas.running);
        Host.tap(17, 10);
        Host.tap(9, 3);
        // Element 3 confirms; the canvas loop must stop within 5 seconds.
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return !GameCanvas.running; } }, 5000));
        byte[] garage = GameState.loadRecord("Cars" + SlotNames.garageSuffix);
        // The int at byte offset 1 of the garage record holds resource 0.
        assertTrue(GameCanvas.readInt(garage, 1) == 4321);
    }
}
