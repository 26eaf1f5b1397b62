/*
 * Goes from the main menu through states 25 and 26 to the upgrade screen (state 10) and reads the
 * car, its level in table column 8 and that level's price. A tap on element 36 of layout 4 with
 * one coin too few must change nothing and open box 2. With enough coins it raises the level and
 * takes exactly the price.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseTest {
    @Test
    public void anUpgradeIsPaidWithCoinsAndRaisesTheCarsLevel() throws Exception {
        Host.mainMenu();
        Host.tap(17, 4);
        Host.waitState(25);
        Host.settle();
        Host.tap(39, 2);
        Host.waitState(26);
        Host.settle();
        Host.tap(44, 3);
        assertTrue(Host.waitState(10));
        Host.settle();
        int car = RaceTrack.getTrackEntry(GameState.currentIndex, 0);
        int level = GameFlow.getTableValue(car, 8);
        // The price is track entry 17 + level * 5, so level 0 reads entry 17 and level 2 reads
        // entry 27.
        int price = RaceTrack.getTrackEntry(GameState.currentIndex, 17 + level * 5);

        GameFlow.setResource(0, price - 1);
        Host.tap(4, 36);
        assertEquals(level, GameFlow.getTableValue(car, 8));
        assertEquals(price - 1, GameFlow.getResource(0));
        assertTrue(GameState.active[2]);
        Host.tap(9, 3);
        Host.waitFrames(5);

        // Seven coins over the price must leave exactly 7 once it is paid.
        GameFlow.setResource(0, price + 7);
        Host.tap(4, 36);
        assertEquals(level + 1, GameFlow.getTableValue(car, 8));
        assertEquals(7, GameFlow.getResource(0));

        // The fourth slot's last level, paid in rims, leaves its button empty like the others.
        GameFlow.setTableValue(car, 10, 4);
        GameFlow.setResource(1, 100);
        Host.tap(4, 51);
        assertEquals(5, GameFlow.getTableValue(car, 10));
        // FLAG_EMPTY is tested as a bit in word 1 of the element's data.
        assertTrue((GameState.elements[4][51][1] & GameState.FLAG_EMPTY) != 0);
    }
}
