/*
 * Key code 35 ('#') raises overlay 12 on the main menu, whose element 3 adds 100 to resource 0 and
 * element 5 opens a locked slot; in a race the same key raises overlay 13, the tuning menu of
 * group 37, where element 2 adds 5 to parameter 4 (Drift Input Time) and element 5 closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DebugMenuTest {
    @Test
    public void hashOpensTheDebugMenuAndInARaceTheTuningMenu() throws Exception {
        Host.mainMenu();
        Host.key(35);
        assertTrue(GameState.active[12]);
        int coins = GameFlow.getResource(0);
        Host.tap(31, 3);
        assertEquals(coins + 100, GameFlow.getResource(0));
        // The loop counts down and keeps overwriting, so locked ends as the lowest slot index
        // still at 0, or -1 when no slot is locked; only that slot is checked.
        int locked = -1;
        for (int i = GameState.slotStates.length - 1; i >= 0; i--) {
            if (GameState.slotStates[i] == 0) {
                locked = i;
            }
        }
        Host.tap(31, 5);
        assertTrue(locked < 0 || GameState.slotStates[locked] == 2);
        // Back closes the menu alone: the main menu stays, with the coins added.
        Host.key(-7);
        Host.waitFrames(5);
        assertFalse(GameState.active[12]);
        assertEquals(20, GameState.state);
        assertEquals(coins + 100, GameFlow.getResource(0));

        Host.startRace(2, false);
        Host.key(35);
        assertTrue(GameState.active[13]);
        // Each setting is a row of its own: no two boxes overlap and every text fits its box.
        int[] a = new int[4];
        int[] b = new int[4];
        // Each pair of elements 1 to 65 is compared once (j starts at i + 1); the overlap test
        // needs strict intersection on both axes, so boxes that only share an edge pass.
        for (int i = 1; i < 66; i++) {
            GameState.getElementRect(a, 37, i);
            assertTrue("element " + i, GameState.getElementWidth(37, i) <= a[2] - a[0]);
            for (int j = i + 1; j < 66; j++) {
                GameState.getElementRect(b, 37, j);
                assertFalse(i + " " + j, a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3]);
            }
        }
        int driftInput = RacerCar.getParam(GameState.playerCar.params, 4);
        Host.tap(37, 2);
        assertEquals(driftInput + 5, RacerCar.getParam(GameState.playerCar.params, 4));
        Host.tap(37, 5);
        assertFalse(GameState.active[13]);
    }
}
