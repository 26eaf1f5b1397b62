import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {
    @Test
    public void instantWinFromTheDebugMenuKeepsTheStagesRecordAndTheCarPicksTheRivals() throws Exception {
        Host.mainMenu();
        // The player's car picks the rivals' tier: the first car the first, a better car a later one.
        GameState.selectedCar = 1;
        assertEquals(1, RaceTrack.findStageIndex(0));
        GameState.selectedCar = 0;
        assertEquals(0, RaceTrack.findStageIndex(0));

        Host.open(17, 5, 27);
        Host.key(-4);
        assertEquals(GameState.getText(5139), GameState.getElementText(45, 11));
        Host.key(-5);
        assertTrue(Host.waitState(7));
        Host.settle();
        // '*' opens the debug menu in a race; Instant Win ends it won, with its result.
        Host.raceAndWinAtOnce();
        assertTrue(GameState.dialogueText.startsWith("Place 1,"));
        // A finished quick race pays the coins that its card shows.
        assertEquals(800, GameFlow.getResource(0));
        Host.open(9, 3, 27);
        Host.key(-4);
        assertEquals(1, GameState.currentStage);
        assertEquals(GameState.formatRecord(99999), GameState.getElementText(45, 11));
    }
}
