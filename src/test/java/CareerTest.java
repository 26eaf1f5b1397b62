/*
 * Walks the career flow: from the main menu it opens the career hub (state 25), where slot 0 is
 * open and slot 1 locked, checks that tapping the locked slot raises overlay 2 while staying in
 * state 25 and that tapping element 3 of group 9 closes it, then opens slot 0's race list (state
 * 26).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    @Test
    public void lockedSlotShowsItsMessageAndAnOpenSlotListsItsRaces() throws Exception {
        Host.mainMenu();
        Host.tap(17, 4);
        assertTrue(Host.waitState(25));
        Host.settle();
        assertTrue(GameState.active[34]);
        assertTrue(GameState.slotStates[0] != 0);
        assertEquals(0, GameState.slotStates[1]);

        Host.tap(39, 3);
        Host.waitFrames(5);
        assertTrue(GameState.active[2]);
        assertEquals(25, GameState.state);
        Host.tap(9, 3);
        Host.waitFrames(5);
        assertTrue(!GameState.active[2]);

        Host.tap(39, 2);
        assertTrue(Host.waitState(26));
        Host.settle();
        assertEquals(0, GameState.selectedSlot);
        assertTrue(GameState.active[35]);

        // The slot's race from the car screen, quit, and the car screen opens again and races.
        for (int run = 0; run < 2; run++) {
            // The loop runs twice, so the second pass proves that after key -7 and the tap on
            // element 3 of group 9 return to state 26, the same path through state 10 to state 5
            // still works.
            Host.tap(44, 3);
            assertTrue(Host.waitState(10));
            Host.settle();
            Host.tap(4, 72);
            assertTrue(Host.waitState(5));
            Host.key(-7);
            Host.waitFrames(10);
            Host.tap(9, 3);
            assertTrue(Host.waitState(26));
            Host.settle();
        }
        // Back in the title bar leads to the career hub.
        Host.tap(6, 2);
        assertTrue(Host.waitState(25));
    }
}
