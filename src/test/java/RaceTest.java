import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void aCareerRaceDrivenByKeysEndsWithTheRankItsTimeEarns() throws Exception {
        Host.mainMenu();
        // The boot's load steps, as after a start, so every stage row is there.
        GameState.startBoot();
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

    @Test
    public void checkpointAndScoreRacesEndByTheirGoalsAForcedResultLastsOneRaceAndSlot5ListsBoth() throws Exception {
        Host.mainMenu();
        GameState.startBoot();
        Host.mainMenu();
        // Slot 4's checkpoint race: the HUD counts them down, and the last one ends the race.
        Host.startRace(3, true);
        Host.drive(150000);
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[2] || GameState.active[4]; } }, 10000));
        assertTrue(GameState.targetCheckpoints > 0);
        assertEquals(GameState.targetCheckpoints, GameState.playerCar.getCheckpoints());
        assertEquals("0", GameState.getElementText(2, 10));
        assertTrue(GameState.playerCar.lap < GameState.getLapCount());
        finishWith(3);

        // Instant Win forces one race won; slot 5's score race after it gives its own stars.
        Host.startRace(3, true);
        Host.key(42);
        Host.tap(31, 1);
        finishWith(3);
        Host.startRace(4, true);
        Host.drive(150000);
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[2]; } }, 10000));
        assertTrue(GameState.playerCar.scoreTotal >= GameState.targetScore);
        assertEquals(100, GameState.elements[2][5][21]);
        int time = GameState.playerCar.finishTime;
        finishWith(time <= 20000 ? 3 : time <= 30000 ? 2 : time <= 45000 ? 1 : 0);

        // Slot 5, opened by the checkpoint race, lists its second race below the first: a drag
        // brings it up, and a tap on it races the beat-the-leader stage.
        Host.key(-7);
        assertTrue(Host.waitState(25));
        Host.settle();
        Host.open(39, 6, 26);
        Host.drag(80, 200, 80, 40);
        Host.waitFrames(20);
        Host.tapAt(85, GameState.elements[42][10][3] + GameState.elements[42][10][5] / 2 + GameState.upgradeList.getOffsetY());
        assertTrue(Host.waitState(10));
        Host.settle();
        Host.tap(4, 72);
        assertTrue(Host.waitState(5));
        assertEquals(10, GameState.raceType);
    }

    /**
     * Waits for the race's result box (after a reward box, if any) and checks its stars.
     */
    private static void finishWith(int stars) throws InterruptedException {
        if (Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[4]; } }, 3000)) {
            Host.tap(9, 3);
        }
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[2]; } }, 10000));
        assertTrue(GameState.dialogueText.endsWith("stars " + stars + "."));
        Host.tap(9, 3);
        assertTrue(Host.waitState(26));
        Host.settle();
    }
}
