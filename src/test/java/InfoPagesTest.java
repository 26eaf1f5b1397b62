import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoPagesTest {
    @Test
    public void aboutShowsTheVersionAndHelpItsPagesAndBackClosesThem() throws Exception {
        Host.mainMenu();
        Host.tap(17, 8);
        Host.waitFrames(5);
        assertTrue(GameState.active[22]);
        boolean version = false;
        for (int e = 0; e < GameState.getCellSize(26); e++) {
            String text = GameState.getElementText(26, e);
            version |= text != null && text.indexOf("1.0.0") >= 0;
        }
        assertTrue(version);
        // A heading's shadow lies on its heading.
        assertTrue(Math.abs(GameState.elements[26][1][3] - GameState.elements[26][2][3]) <= 2);
        // The lines move with the finger, both ways.
        GameState.infoList.setOffsetY(-40);
        Host.drag(240, 250, 240, 150);
        assertEquals(-140, GameState.infoList.getOffsetY(), 10);
        Host.drag(240, 100, 240, 160);
        assertEquals(-80, GameState.infoList.getOffsetY(), 10);
        Host.key(-7);
        assertFalse(GameState.active[22]);
        assertEquals(20, GameState.state);

        Host.tap(17, 7);
        Host.waitFrames(5);
        assertTrue(GameState.active[23]);
        assertEquals(GameState.getText(303), GameState.getElementText(28, 0));
        assertEquals(GameState.getText(296), GameState.getElementText(6, 0));
        // A drag to the left turns the page.
        Host.drag(400, 150, 100, 150);
        assertEquals(1, GameState.statsY);
        Host.tap(6, 2);
        assertFalse(GameState.active[23]);
        assertTrue(GameState.active[27]);

        // A grid's content is as tall as its rows: two columns, rows 10 and 30 high.
        ScrollLayout grid = new ScrollLayout(0, 0, 0);
        grid.allocate(4);
        grid.setSpacing(2);
        grid.setHeightAt(0, 10);
        grid.setHeightAt(1, 30);
        assertEquals(40, grid.computeHeight());
    }
}
