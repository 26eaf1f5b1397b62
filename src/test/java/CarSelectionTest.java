/*
 * Drives the game through its test host: from the main menu it opens the stage carousel (state
 * 27), steps stages with keys -3 and -4 and checks the stage name shown, then goes to the car
 * screen (state 7), starts the race (state 5) on track index 1 and leaves it, and last loads a car
 * table directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarSelectionTest {
    @Test
    public void theCarouselPicksAStageAndTheCarScreensRaceButtonStartsIt() throws Exception {
        Host.mainMenu();
        Host.tap(17, 5);
        assertTrue(Host.waitState(27));
        Host.settle();
        assertEquals(0, GameState.currentStage);
        // At stage 0, key -3 keeps the stage at 0: the carousel does not step below the first
        // stage.
        Host.key(-3);
        assertEquals(0, GameState.currentStage);
        Host.key(-4);
        assertEquals(1, GameState.currentStage);
        assertEquals(GameState.getText(5140 + GameState.trackRows[SceneController.getStageRow(1)][3]),
                GameState.getElementText(45, 13));

        Host.key(-5);
        assertTrue(Host.waitState(7));
        Host.settle();
        assertFalse(GameState.rankLocked);
        Host.tap(4, 72);
        assertTrue(Host.waitState(5));
        assertEquals(1, GameState.trackIndex);
        Host.key(-7);
        Host.waitFrames(10);
        assertTrue(GameState.active[3]);
        Host.tap(9, 3);
        // A quick race leads back to the carousel.
        assertTrue(Host.waitState(27));

        // A car table whose first row names no car keeps the rows after it.
        RaceTrack.loadTrackTable(new int[][] {{999, 1}, {1, 2}});
        assertEquals(1, GameState.carList.length);
        assertEquals(2, RaceTrack.getTrackEntry(0, 1));
    }
}
