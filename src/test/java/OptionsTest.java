/*
 * Opens state 9 from the main menu and checks that elements 3 and 9 of layout 30 each flip one
 * setting and relabel themselves to match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void musicAndSoundTogglesFlipTheirSettingAndLabel() throws Exception {
        Host.mainMenu();
        Host.tap(17, 6);
        assertTrue(Host.waitState(9));
        Host.settle();
        assertTrue(GameState.active[18]);
        // Kept so the test holds from either starting setting and can check that a second tap
        // restores it.
        boolean music = GameState.musicEnabled;
        boolean sound = GameState.soundEnabled;

        Host.tap(30, 3);
        assertEquals(!music, GameState.musicEnabled);
        // An enabled setting shows text 2129 and a disabled one shows text 2130.
        assertEquals(GameState.getText(GameState.musicEnabled ? 2129 : 2130), GameState.getElementText(30, 3));
        Host.tap(30, 9);
        assertEquals(!sound, GameState.soundEnabled);
        assertEquals(GameState.getText(GameState.soundEnabled ? 2129 : 2130), GameState.getElementText(30, 9));

        Host.tap(30, 3);
        Host.tap(30, 9);
        assertEquals(music, GameState.musicEnabled);
        assertEquals(sound, GameState.soundEnabled);
        Host.key(-7);
        assertTrue(Host.waitState(20));
    }
}
