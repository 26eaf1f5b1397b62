import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerProgressTest {
    @Test
    public void threeStarsInASlotOpenTheNextSlotWhoseRaceStarts() throws Exception {
        Host.mainMenu();
        Host.tap(17, 4);
        assertTrue(Host.waitState(25));
        Host.settle();
        assertEquals(0, GameState.slotStates[1]);
        Host.tap(39, 2);
        assertTrue(Host.waitState(26));
        Host.settle();
        Host.tap(44, 3);
        assertTrue(Host.waitState(10));
        Host.settle();
        Host.tap(4, 72);
        assertTrue(Host.waitState(5));
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.raceStarted; } }, 10000));
        // Instant Win forces the race won: three stars.
        Host.key(42);
        Host.tap(31, 1);
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[2]; } }, 5000));
        assertTrue(GameState.dialogueText.endsWith("stars 3."));
        Host.tap(9, 3);
        assertTrue(Host.waitState(26));
        Host.settle();
        Host.key(-7);
        assertTrue(Host.waitState(25));
        Host.settle();
        assertEquals(3, GameState.slotStates[0]);
        assertTrue(GameState.slotStates[1] != 0);

        // Slot 2 lists its own stage, and its race starts after another stage's race.
        Host.tap(39, 3);
        assertTrue(Host.waitState(26));
        Host.settle();
        assertEquals(1, SceneController.findSpawnX(1, 0));
        Host.tap(44, 3);
        assertTrue(Host.waitState(10));
        Host.settle();
        Host.tap(4, 72);
        assertTrue(Host.waitState(5));
        assertEquals(1, GameState.currentSlot);
    }
}
