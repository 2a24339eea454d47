/*
 * Drives one whole session through the emulated phone, with the local gateway answering every
 * request with one batch of three ads. The start ads are dismissed, a game is started and left at
 * level 4, and after choose(5) the test checks that the game was saved, the exit ads were shown
 * and the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * Quitting ends the MIDlet, so it runs in an emulator of its own.
 */
@RunWith(InMidlet.class)
public class QuitTest {

    @Test
    public void quitSavesTheGameShowsTheExitAdsAndEndsTheMidlet() throws Exception {
        WRAPPER midlet = Phone.midlet();
        String xhtml = "application/vnd.hovr.binary+xhtml";
        Phone.Gateway gateway = new Phone.Gateway(200, Phone.join(Phone.menu(5),
                BrowserTest.ad(xhtml, BrowserTest.xhtml("s"), "st", "1", "s", BrowserTest.LATER, "start"),
                BrowserTest.ad(xhtml, BrowserTest.xhtml("e"), "en", "1", "e", BrowserTest.LATER, "exit"),
                BrowserTest.ad(xhtml, BrowserTest.xhtml("m"), "mx", "2", "m1,m2", BrowserTest.LATER, "both")));
        Browser start = BrowserTest.browser();
        start.begin();
        BrowserTest.answered(gateway, 1, start);
        assertEquals("start", start.getTitle());
        BrowserTest.dismiss(start);
        assertEquals("both", start.getTitle());
        BrowserTest.dismiss(start);
        // Phone.until polls up to 200 times 50 ms and returns without failing on timeout, so a
        // wrong state shows only in later steps.
        Phone.until(FlyberCanvas2.class, "state", Integer.valueOf(6));

        GameTest.newGame();
        Phone.key('5');
        FlyberCanvas.level = 4;
        Phone.key(-7);
        Phone.until(FlyberCanvas2.class, "state", Integer.valueOf(6));
        GameTest.choose(5);

        Browser exit = (Browser) Phone.until(Browser.class);
        assertEquals("exit", exit.getTitle());
        assertTrue(FlyberCanvas2.hasSavedGame);
        // Reset first, so that reading 4 after loadState proves the level came back from the saved
        // state.
        FlyberCanvas.level = 1;
        FlyberCanvas.loadState();
        assertEquals("the game was saved", 4, FlyberCanvas.level);
        BrowserTest.dismiss(exit);
        assertEquals("both", exit.getTitle());
        BrowserTest.dismiss(exit);
        assertNotSame("the MIDlet has ended", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
