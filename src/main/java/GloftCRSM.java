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
        // startApp runs again after every pause, so the game is built only once and later starts
        // reuse it.
        if (game == null)
            (game = new a(this, Display.getDisplay(this))).g();
        a.e_8();
        game.i();
    }
    public final void pauseApp() 
    {
        if (game != null)
            e.h();
    }
    public final void destroyApp(boolean unconditional)
    {
        if (game != null)
        {
            if (a.a_19 != 2)
                a.c_7();
            e.B = -1;
        }
    }

    public static GloftCRSM instance;
    public static a game;
        
}
