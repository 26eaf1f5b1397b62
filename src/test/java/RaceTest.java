import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void aCareerRaceDrivenByKeysEndsWithTheRankItsTimeEarns() throws Exception {
        Host.mainMenu();
        // The career race of stage 2: a time race of three laps, goals 60, 70 and 80 s.
        Host.startRace(2, true);
        assertNotNull(GameState.playerCar);
        int lapsToRun = GameState.getLapCount();

        Host.drive(150000);
        // Three stars open the next career level, whose reward box comes before the result.
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[2] || GameState.active[4]; } }, 10000));
        if (GameState.active[4]) {
            // It names the car that the next level gives.
            assertEquals(RacerCar.getCarName(4), GameState.panelText);
            Host.tap(9, 3);
        }
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[2]; } }, 10000));
        assertEquals(lapsToRun, GameState.playerCar.lap);
        assertFalse(GameState.playerCar.controllable);
        int seconds = GameState.playerCar.finishTime / 1000;
        int rank = seconds < 60 ? 3 : seconds < 70 ? 2 : seconds < 80 ? 1 : 0;
        assertEquals(rank, RaceTrack.getStatusLevel(2));
        assertTrue(GameState.dialogueText.endsWith("stars " + rank + "."));
        Host.tap(9, 3);
        assertTrue(Host.waitState(26));
        Host.settle();
        Host.waitFor(new Host.Check() { public boolean ok() { return GameState.pendingSaves == 0; } }, 5000);
        assertNotNull(GameState.loadRecord("Cars" + SlotNames.tableSuffix));
    }

    @Test
    public void aRaceAgainstRivalsRunsItsLapsThroughContactsAndItsPlaceGivesTheStars() throws Exception {
        Host.mainMenu();
        // The boot's load steps, as after a start, so every stage row is there.
        GameState.startBoot();
        Host.mainMenu();
        // The career race of stage 0: two rivals side by side ahead of the player, three laps.
        Host.startRace(0, true);
        assertEquals(3, RacerCar.racers.length);

        Host.drive(150000);
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[2]; } }, 10000));
        assertEquals(3, GameState.playerCar.lap);
        assertEquals("Lap 3/3", GameState.getElementText(2, 3));
        int stars = 3 - RaceTrack.indexOfCar(GameState.playerCar);
        assertEquals(stars, RaceTrack.getStatusLevel(0));
        assertTrue(GameState.dialogueText.endsWith("stars " + stars + "."));
    }
}
