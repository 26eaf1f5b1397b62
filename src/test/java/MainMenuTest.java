/*
 * Taps elements 4, 5 and 6 of layout 17, expects states 25, 27 and 9, and expects back (-7) to
 * return to state 20; element 7 opens panel 23 without leaving state 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void eachButtonLeadsToItsScreenAndBackReturns() throws Exception {
        int[][] routes = {{4, 25}, {5, 27}, {6, 9}};
        for (int i = 0; i < routes.length; i++) {
            Host.mainMenu();
            Host.tap(17, routes[i][0]);
            assertTrue("button " + routes[i][0], Host.waitState(routes[i][1]));
            Host.settle();
            Host.key(-7);
            assertTrue(Host.waitState(20));
        }
        Host.mainMenu();
        Host.tap(17, 7);
        Host.waitFrames(5);
        assertTrue(GameState.active[23]);
        assertEquals(20, GameState.state);
    }
}
