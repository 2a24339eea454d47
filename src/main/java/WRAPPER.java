/*
 * Starts the browser before the application: the first startApp creates a Browser for this MIDlet,
 * attaches it and begins it, and sets checking so later startApp calls skip the game. restart
 * clears checking, loads the logo and runs the inherited startApp; quit clears checking and ends
 * the MIDlet. launch, reached through exit, starts a browser again only for a WRAPPER instance.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Wrapper MIDlet that hands control to the browser before the
 * application itself is started.
 */
public class WRAPPER extends BrowserMidlet {

    private boolean initialized;
    private static boolean checking;

    public static void launch(MIDlet mlet) {
        if (mlet instanceof WRAPPER) {
            checking = true;
            Browser target = new Browser(mlet);
            target.setKey("0000000000000000");
            target.attach((WRAPPER) mlet);
            target.start();
        } else {
            mlet.notifyDestroyed();
        }
    }

    public final void quit() {
        checking = false;
        notifyDestroyed();
    }

    public void startApp() {
        if (initialized) {
            if (!checking) {
                try {
                    super.startApp();
                } catch (Exception e) {
                }
            }
        } else {
            checking = true;
            initialized = true;
            Browser target = new Browser(this);
            target.setKey("0000000000000000");
            target.attach(this);
            target.begin();
        }
    }

    public final void restart() {
        checking = false;
        try {
            // loadLogo sets instance, which the inherited startApp needs to find its display.
            loadLogo();
        } catch (Exception e) {
            throw new Error(e.toString());
        }
        try {
            startApp();
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
