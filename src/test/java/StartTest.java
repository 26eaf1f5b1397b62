import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsAndRunsFrames() throws Exception {
        Host.start();
        final long first = GameCanvas.frameCount;
        assertTrue(Host.waitFor(new Host.Check() {
            public boolean ok() { return GameCanvas.frameCount > first + 10; }
        }, 5000));
        assertTrue(GameCanvas.display.getCurrent() == GloftCRSM.game);
        assertEquals(480, GloftCRSM.game.getWidth());
        assertEquals(320, GloftCRSM.game.getHeight());
        assertEquals("1.0.0", GameCanvas.getAppProperty("MIDlet-Version"));
    }
}
