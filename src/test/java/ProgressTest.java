/*
 * Saves coins, a slot rank, a slot state and two event states with persistState, then clears them
 * in memory. It reruns the boot's load steps and checks they come back. Confirming element 10 of
 * layout 30 from the options screen must then reset them, and another boot must keep them reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void progressComesBackOnTheNextBootAndANewGameClearsIt() throws Exception {
        Host.mainMenu();
        GameFlow.setResource(0, 1234);
        GameState.slotRank[2] = 5;
        GameState.slotStates[1] = 1;
        // The first-start tutorial's events are done.
        GameState.eventStates[2] = 2;
        GameState.eventStates[3] = 2;
        // The values are wiped right after saving, so whatever startBoot restores can only come
        // from the record.
        GameState.persistState();
        GameFlow.setResource(0, 0);
        GameState.slotRank[2] = 0;
        GameState.slotStates[1] = 0;
        GameState.tutorialStep = 0;

        // The boot's load steps, as the MIDlet runs them when it starts again.
        GameState.startBoot();
        Host.mainMenu();
        assertEquals(1234, GameFlow.getResource(0));
        // A stored slotRank of 5 reads back through getStatusLevel as 3.
        assertEquals(3, RaceTrack.getStatusLevel(2));
        assertEquals(1, GameState.slotStates[1]);
        // tutorialStep was zeroed above, so this 1 comes from the boot.
        assertEquals(1, GameState.tutorialStep);

        Host.tap(17, 6);
        assertTrue(Host.waitState(9));
        Host.settle();
        Host.tap(30, 10);
        assertTrue(GameState.active[3]);
        Host.tap(9, 3);
        Host.mainMenu();
        assertEquals(0, GameFlow.getResource(0));
        assertEquals(0, RaceTrack.getStatusLevel(2));
        assertEquals(0, GameState.slotStates[1]);
        assertTrue(GameState.slotStates[0] != 0);
        // A new game's tutorial locks the car strip again.
        assertEquals(0, GameState.tutorialStep);
        // A second boot shows the reset was saved, not only applied in memory.
        GameState.startBoot();
        Host.mainMenu();
        assertEquals(0, GameFlow.getResource(0));
        assertEquals(0, GameState.slotStates[1]);
    }
}
