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

        GameState.rankLocked = false;
        GameState.trackIndex = 2;
        GameFlow.changeState(0, 2);
        assertTrue(Host.waitState(5));
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.raceStarted; } }, 10000));
        Host.key(35);
        assertTrue(GameState.active[13]);
        int driftInput = RacerCar.getParam(GameState.playerCar.params, 4);
        Host.tap(37, 2);
        assertEquals(driftInput + 5, RacerCar.getParam(GameState.playerCar.params, 4));
        Host.tap(37, 5);
        assertFalse(GameState.active[13]);
    }
}
