/*
 * Resets event 3 to 0 and re-enters state 20 so its dialogue box (active[7]) opens again. It
 * checks that the box shows string 4100 and that a menu tap under it leaves the state unchanged.
 * Tapping the box after half a second must close it, mark the event 2 and save that in the flags
 * record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void theMainMenusEventShowsItsDialogueUntilTappedAndIsKeptDone() throws Exception {
        Host.mainMenu();
        assertEquals(-1, GameState.currentEvent);
        GameState.eventStates[3] = 0;
        GameState.setState(20, true);
        assertTrue(Host.waitFor(new Host.Check() { public boolean ok() { return GameState.active[7]; } }, 5000));
        // The text is read from layout 23 element 5 when that element has text, and otherwise from
        // dialogueText.
        assertEquals(GameState.getText(4100), GameState.getElementText(23, 5) == null
                ? GameState.dialogueText : GameState.getElementText(23, 5));
        Host.tap(17, 4);
        assertEquals(20, GameState.state);

        // A tap before introTimer reaches 500 would be ignored.
        Host.waitFor(new Host.Check() { public boolean ok() { return GameState.introTimer >= 500; } }, 5000);
        Host.tap(23, 8);
        // The box closes a moment before its event is marked done, in the same frame.
        assertTrue(Host.waitFor(new Host.Check() {
            public boolean ok() { return !GameState.active[7] && GameState.currentEvent == -1; }
        }, 5000));
        assertEquals(2, GameState.eventStates[3]);
        assertEquals(-1, GameState.currentEvent);
        // Saves are written later, so the record is read only once none are pending.
        Host.waitFor(new Host.Check() { public boolean ok() { return GameState.pendingSaves == 0; } }, 5000);
        byte[] flags = GameState.loadRecord("Cars" + SlotNames.flagsSuffix);
        assertNotNull(flags);
        // The flags record holds event states after a 4-byte offset, so event 3 is byte 7.
        assertEquals(2, flags[4 + 3]);
        assertFalse(GameState.active[7]);
    }
}
