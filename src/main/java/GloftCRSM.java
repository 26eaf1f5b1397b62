/*
 * Runs the game's MIDlet lifecycle: the first start builds the shared GameState and starts its
 * threads, each start resumes and shows the canvas, pause pauses the canvas, and destroy saves
 * state unless the state is 2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCRSM extends MIDlet
{

    public GloftCRSM()
    {
        instance = this;
    }
    public final void startApp() 
    {
        // The null check creates the GameState only once, so a restart after a pause reuses the
        // same game and threads.
        if (game == null)
            (game = new GameState(this, Display.getDisplay(this))).startThreads();
        GameState.resumeGame();
        game.showCanvas();
    }
    public final void pauseApp() 
    {
        if (game != null)
            GameCanvas.pause();
    }
    public final void destroyApp(boolean unconditional)
    {
        if (game != null)
        {
            if (GameState.state != 2)
                GameState.persistState();
            GameCanvas.exitCode = -1;
        }
    }

    public static GloftCRSM instance;
    public static GameState game;
        
}
