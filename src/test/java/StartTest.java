/*
 * After the boot reaches the main menu, checks the state, the load flag, panel 27, the 480x320
 * size from Host's device arguments, a zero exit code, loaded text and cars, and that frames keep
 * coming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootLoadsThePacksAndOpensTheMainMenu() throws Exception {
        Host.mainMenu();
        assertEquals(20, GameState.state);
        assertTrue(GameState.stepsDone);
        assertTrue(GameState.active[27]);
        assertEquals(480, GloftCRSM.game.getWidth());
        assertEquals(320, GloftCRSM.game.getHeight());
        assertEquals(0, GameCanvas.exitCode);
        assertNotNull(GameState.getText(2090));
        assertTrue(GameState.carList.length > 0);
        // Frames must pass this snapshot by more than ten within 5 seconds, so the loop still
        // runs.
        final long frames = GameCanvas.frameCount;
        assertTrue(Host.waitFor(new Host.Check() {
            public boolean ok() { return GameCanvas.frameCount > frames + 10; }
        }, 5000));
    }
}
