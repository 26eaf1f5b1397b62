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
        GameState.rankLocked = true;
        GameState.trackIndex = 2;
        GameFlow.changeState(0, 2);
        assertTrue(Host.waitState(5));
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.raceStarted; } }, 10000));
        assertNotNull(GameState.playerCar);
        int lapsToRun = GameState.getLapCount();

        Host.drive(150000);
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
}
