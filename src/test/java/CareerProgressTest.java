import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerProgressTest {
    @Test
    public void threeStarsInASlotOpenTheNextSlotWhoseRaceStarts() throws Exception {
        Host.mainMenu();
        Host.open(17, 4, 25);
        assertEquals(0, GameState.slotStates[1]);
        Host.open(39, 2, 26);
        Host.open(44, 3, 10);
        // Instant Win forces the race won: three stars.
        Host.raceAndWinAtOnce();
        assertTrue(GameState.dialogueText.endsWith("stars 3."));
        Host.open(9, 3, 26);
        Host.key(-7);
        assertTrue(Host.waitState(25));
        Host.settle();
        assertEquals(3, GameState.slotStates[0]);
        assertTrue(GameState.slotStates[1] != 0);

        // Slot 2 lists its own stage, and its race starts after another stage's race.
        Host.open(39, 3, 26);
        assertEquals(1, SceneController.findSpawnX(1, 0));
        Host.open(44, 3, 10);
        Host.tap(4, 72);
        assertTrue(Host.waitState(5));
        assertEquals(1, GameState.currentSlot);
    }
}
