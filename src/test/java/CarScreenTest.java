import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarScreenTest {
    @Test
    public void afterTheTutorialTheStripMovesBetweenCarsAndRaceChecksTheCarShown() throws Exception {
        Host.mainMenu();
        // A quick race raced before the career's tutorial box leaves the car screen by Race.
        Host.open(17, 5, 27);
        Host.key(-5);
        assertTrue(Host.waitState(7));
        Host.settle();
        Host.raceAndWinAtOnce();
        Host.mainMenu();
        Host.open(17, 4, 25);
        assertEquals(1, GameState.tutorialStep);
        Host.open(39, 2, 26);
        Host.open(44, 3, 10);
        assertEquals(0, GameState.currentIndex);

        Host.key(-4);
        assertEquals(1, GameState.currentIndex);
        // From an owned car to one not won: the upgrade buttons 36, 41, 46 and 51 are active again.
        for (int e = 36; e <= 51; e += 5) {
            assertTrue((GameState.elements[4][e][1] & GameState.FLAG_ACTIVE) != 0);
        }
        assertEquals(RacerCar.getCarName(2), GameState.getElementText(4, 4));
        Host.tap(4, 9);
        assertEquals(0, GameState.currentIndex);
        Host.tap(4, 10);
        assertEquals(1, GameState.currentIndex);
        Host.waitFrames(20);
        Host.drag(330, 80, 40, 80);
        Host.waitFrames(20);
        assertEquals(2, GameState.currentIndex);

        // The car shown is not owned: Race asks for its stars.
        Host.tap(4, 72);
        Host.waitFrames(5);
        assertTrue(GameState.active[2]);
        assertEquals(10, GameState.state);

        // After a new game the car screen opens on the first car, not on the car raced last.
        Host.tap(9, 3);
        GameState.pendingStage = RaceTrack.getTrackEntry(2, 0);
        Host.mainMenu();
        Host.open(17, 6, 9);
        Host.tap(30, 10);
        Host.tap(9, 3);
        Host.mainMenu();
        Host.open(17, 5, 27);
        Host.key(-5);
        assertTrue(Host.waitState(7));
        assertEquals(0, GameState.currentIndex);
    }
}
