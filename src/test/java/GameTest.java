/*
 * Plays the game through its screens in the MIDlet runner by pressing keys, setting static fields
 * by reflection and running single turns of the game loop. It checks the menu, pausing, saving,
 * high scores, score sending, options, and the rules for levels, bags and bonuses. The tests run
 * in name order and share static state and record stores; menu() reaches the main menu from
 * wherever the last test left it. Menu state 6 is the main menu; screen states 1 to 7 are playing,
 * tutorial, paused, failed, completed, congratulation and end picture.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordComparator;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs as the player meets them, and the rules they rest on.
 */
@RunWith(InMidlet.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    // The main menu: after the start-up ads the first time (here the gateway fails, so an error screen).
    static FlyberCanvas2 menu() throws Exception {
        // Only the first run meets the start-up ads; dismiss on their error form starts the game.
        if (BrowserMidlet.menu == null) {
            Browser ads = (Browser) Phone.until(Browser.class);
            Phone.command(ads.dismissCommand);
        } else {
            // Later runs force the menu state and show the existing menu canvas.
            FlyberCanvas2.state = 6;
            Display.getDisplay(Phone.midlet()).setCurrent(BrowserMidlet.menu);
        }
        Phone.until(FlyberCanvas2.class);
        Phone.until(FlyberCanvas2.class, "state", Integer.valueOf(6));
        return BrowserMidlet.menu;
    }

    static void choose(int menuItem) throws Exception {
        // Sets the cursor directly, then '5' selects the entry.
        Phone.setField(FlyberCanvas2.class, "menuIndex", Integer.valueOf(menuItem));
        Phone.key('5');
    }

    // A new game, paused after the tutorial page.
    static FlyberCanvas newGame() throws Exception {
        menu();
        // A score of 0 keeps the high-score prompt away (job4 uses 5000).
        FlyberCanvas.score = 0;
        choose(0);
        FlyberCanvas game = (FlyberCanvas) Phone.until(FlyberCanvas.class);
        // The tutorial page shows only while the tutorial is on; '1' moves from it to the pause.
        if (screen() == 2) {
            Phone.key('1');
        }
        return game;
    }

    static Command commandOf(Displayable screen, String label) throws Exception {
        // Displayable has no public accessor for its commands, so the private getCommands is
        // called by reflection; null when no label matches.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector<?> all = (Vector<?>) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        return null;
    }

    private static int screen() throws Exception {
        return ((Integer) Phone.field(FlyberCanvas.class, "screenState")).intValue();
    }

    private static void setScreen(int state) throws Exception {
        Phone.setField(FlyberCanvas.class, "screenState", Integer.valueOf(state));
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) Phone.field(FlyberCanvas.class, name);
    }

    private static int intField(String name) throws Exception {
        return ((Number) Phone.field(FlyberCanvas.class, name)).intValue();
    }

    // One turn of the game loop on the event thread; the loop stays stopped afterwards.
    private static int tick(final FlyberCanvas game) throws Exception {
        final int[] state = new int[1];
        Phone.serially(new Runnable() {
            public void run() {
                try {
                    // Playing lets run do one turn; paused afterwards keeps the loop still until
                    // the state is restored below.
                    setScreen(1);
                    game.run();
                    state[0] = screen();
                    setScreen(3);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Phone.sync();
        setScreen(state[0]);
        return state[0];
    }

    @Test
    public void job1_startShowsTheMenuWhoseCursorMovesWithTheKeys() throws Exception {
        FlyberCanvas2 menu = menu();
        assertEquals(0, Phone.field(FlyberCanvas2.class, "menuIndex"));
        Phone.key('8');
        // Item 1 (continue) is skipped while no game is saved.
        assertEquals("continue is skipped without a saved game", 2, Phone.field(FlyberCanvas2.class, "menuIndex"));
        Phone.key(menu.getKeyCode(Canvas.DOWN));
        assertEquals(3, Phone.field(FlyberCanvas2.class, "menuIndex"));
        Phone.key('2');
        Phone.key(menu.getKeyCode(Canvas.UP));
        assertEquals(0, Phone.field(FlyberCanvas2.class, "menuIndex"));
        Phone.key('2');
        // Up from the first item wraps to the last.
        assertEquals("the cursor wraps to quit", 5, Phone.field(FlyberCanvas2.class, "menuIndex"));
    }

    @Test
    public void job2_newGameShowsTutorialPauseThenPlaysAndDropsBags() throws Exception {
        menu();
        choose(0);
        FlyberCanvas game = (FlyberCanvas) Phone.until(FlyberCanvas.class);
        assertEquals("tutorial page", 2, screen());
        Phone.key('1');
        assertEquals("paused", 3, screen());
        assertEquals(2, FlyberCanvas2.tutorialStep);

        Phone.key('5');
        assertEquals("playing", 1, screen());
        // A non-zero time marks a bag that has been dropped; there are 9 bags.
        long[] times = (long[]) Phone.field(FlyberCanvas.class, "bagTime");
        int dropped = 0;
        for (int i = 0; i < 9; i++) {
            dropped += times[i] != 0 ? 1 : 0;
        }
        Phone.key('5');
        int now = 0;
        for (int i = 0; i < 9; i++) {
            now += times[i] != 0 ? 1 : 0;
        }
        assertEquals("5 lets one bag fly", dropped + 1, now);

        Phone.key(-6);
        assertEquals("left soft key pauses", 3, screen());
        setScreen(1);
        // 6 raises direction by one, the left key lowers it again.
        Phone.setField(FlyberCanvas.class, "direction", Integer.valueOf(1));
        Phone.key('6');
        assertEquals("6 speeds up to the right", 2, intField("direction"));
        Phone.key(game.getKeyCode(Canvas.LEFT));
        assertEquals("4 slows down again", 1, intField("direction"));
        // Left paused so no turn runs between tests.
        setScreen(3);
    }

    @Test
    public void job3_savedGameContinuesAfterARestart() throws Exception {
        FlyberCanvas game = newGame();
        int sunk = building();
        // One tick with cooldown 1 at 203 removes the building, leaving its slot empty.
        ints("slotY")[sunk] = 203;
        ints("slotCooldown")[sunk] = 1;
        tick(game);
        Phone.key('5');
        FlyberCanvas.level = 7;
        FlyberCanvas.score = 1234;
        // The right soft key leaves to the menu, saving the game.
        Phone.key(-7);
        Phone.until(FlyberCanvas2.class);
        Phone.until(FlyberCanvas2.class, "state", Integer.valueOf(6));
        assertTrue(FlyberCanvas2.hasSavedGame);
        int[] field = ints("slotY").clone();
        String buildings = buildings();
        assertEquals('-', buildings.charAt(sunk));

        // the program starts again: settings and the saved game come from the record stores
        FlyberCanvas.level = 1;
        FlyberCanvas.score = 0;
        FlyberCanvas2.hasSavedGame = false;
        // Dropping the game object makes startApp rebuild everything from the stores.
        BrowserMidlet.game = null;
        Phone.midlet().startApp();
        Phone.until(FlyberCanvas2.class, "state", Integer.valueOf(6));
        // With a saved game the cursor starts on continue.
        assertEquals("continue is offered", 1, Phone.field(FlyberCanvas2.class, "menuIndex"));
        Phone.key('5');
        Phone.until(FlyberCanvas.class);
        assertEquals(7, FlyberCanvas.level);
        assertEquals(1234, FlyberCanvas.score);
        assertArrayEquals(field, ints("slotY"));
        assertEquals("a sunk building and an empty slot stay empty", buildings, buildings());
    }

    @Test
    public void job4_newHighScoreAsksForANameAndEntersIt() throws Exception {
        menu();
        FlyberCanvas.score = 5000;
        choose(0);
        assertEquals("asks before the high score is dropped", 11, FlyberCanvas2.state);
        Phone.key(-6);
        NameForm form = (NameForm) Phone.until(NameForm.class);
        // The name form is accepted with its text still empty.
        Phone.command(commandOf(form, "ok"));

        String[] names = (String[]) Phone.field(FlyberCanvas2.class, "playerNames");
        int[] scores = (int[]) Phone.field(FlyberCanvas2.class, "scores");
        // Memory is overwritten first, so loadScores must bring the entry back from the store.
        names[0] = "x";
        scores[0] = 0;
        BrowserMidlet.menu.loadScores();
        assertEquals("an empty name is taken", "", names[0]);
        assertEquals(5000, scores[0]);
        Phone.until(FlyberCanvas.class);
    }

    @Test
    public void job5_highScoresAreSentToTheScoreServer() throws Exception {
        Phone.Gateway server = new Phone.Gateway(200, "OK".getBytes());
        menu();
        choose(2);
        assertEquals(9, FlyberCanvas2.state);
        final boolean[] free = new boolean[1];
        synchronized (server.requests) { // the server answers no second request until it has recorded the first
            // Inside the lock the server cannot finish the first request, yet the event thread
            // still runs the job below, so the send happens off it.
            Phone.key(-6);
            Phone.serially(new Runnable() {
                public void run() {
                    free[0] = true;
                }
            });
            assertEquals("wait screen", 10, FlyberCanvas2.state);
        }
        assertTrue("the phone goes on while the score is sent", free[0]);
        Alert alert = (Alert) Phone.until(Alert.class);
        assertEquals("Score sent successfully...", alert.getString());
        Phone.until(FlyberCanvas2.class, "state", Integer.valueOf(9));

        // the first of four entries, as the server receives it
        String uri = server.request(1).get("uri");
        assertTrue(uri, uri.startsWith("http://www.examplesoft.example/score.php?a=0x"));
        // Each byte, two hex digits, is XORed with the previous plain character; the first byte
        // uses the byte count instead.
        String hex = uri.substring(uri.indexOf("a=0x") + 4);
        StringBuffer plain = new StringBuffer();
        int key = hex.length() / 2;
        for (int i = 0; i < hex.length(); i += 2) {
            key = Integer.parseInt(hex.substring(i, i + 2), 16) ^ key;
            plain.append((char) key);
        }
        String[] names = (String[]) Phone.field(FlyberCanvas2.class, "playerNames");
        int[] scores = (int[]) Phone.field(FlyberCanvas2.class, "scores");
        assertEquals("Flyber;" + names[0] + ";" + scores[0] + ";nokia;EN", plain.toString());
        // Four table entries make four requests.
        assertEquals(4, server.requests.size());

        // A port bound and then closed gives a proxy port that refuses connections, so the next
        // send fails.
        ServerSocket closed = new ServerSocket(0);
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        closed.close();
        try {
            menu();
            choose(2);
            Phone.key(-6);
            Phone.sync();
            assertEquals("Score send failed!", ((Alert) Phone.until(Alert.class)).getString());
            Phone.until(FlyberCanvas2.class, "state", Integer.valueOf(9));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void job6_optionsToggleAndAreKeptAcrossARestart() throws Exception {
        menu();
        choose(3);
        assertEquals(8, FlyberCanvas2.state);
        boolean vibration = FlyberCanvas2.vibrationOn;
        boolean lights = FlyberCanvas2.backlightsOn;
        // -6 toggles vibration, 8 moves to lights, -6 toggles them; with the tutorial at step 5, 8
        // and -6 reset it, and -7 goes back.
        Phone.key(-6);
        Phone.key('8');
        Phone.key(-6);
        FlyberCanvas2.tutorialStep = 5;
        Phone.key('8');
        Phone.key(-6);
        Phone.key(-7);
        assertEquals(6, FlyberCanvas2.state);

        // The values in memory are put back, so only the stores can make them flipped after the
        // restart.
        FlyberCanvas2.vibrationOn = vibration;
        FlyberCanvas2.backlightsOn = lights;
        FlyberCanvas2.tutorialStep = 5;
        Phone.midlet().startApp();
        Phone.until(FlyberCanvas2.class, "state", Integer.valueOf(6));
        assertEquals(!vibration, FlyberCanvas2.vibrationOn);
        assertEquals(!lights, FlyberCanvas2.backlightsOn);
        assertEquals("tutorial reset", 1, FlyberCanvas2.tutorialStep);
        // Backlight on means level 100, off means 0.
        assertEquals("the backlight level reached the device", lights ? 0 : 100,
                Phone.field(com.nokia.mid.ui.DeviceControl.class, "lights"));
    }

    @Test
    public void job7_aboutScreenAndBack() throws Exception {
        menu();
        choose(4);
        assertEquals(7, FlyberCanvas2.state);
        Phone.key(-7);
        assertEquals(6, FlyberCanvas2.state);
    }

    @Test
    public void rule_levelCompletedGoesOnAndAfterLevel15EndsTheGameWithTheNameForm() throws Exception {
        newGame();
        // On the completed screen -6 moves to the next level, paused.
        FlyberCanvas.level = 3;
        setScreen(5);
        Phone.key(-6);
        assertEquals(4, FlyberCanvas.level);
        assertEquals(3, screen());

        // After level 15 the game ends: congratulation, end picture, then the name form, and the
        // save is cleared.
        FlyberCanvas.level = 15;
        FlyberCanvas.score = 9000;
        setScreen(5);
        Phone.key(-6);
        assertEquals("congratulation screen", 6, screen());
        Phone.key('1');
        assertEquals("end picture", 7, screen());
        assertNotNull(Phone.field(FlyberCanvas.class, "endImage"));
        Phone.key('1');
        Phone.until(NameForm.class);
        assertFalse(FlyberCanvas2.hasSavedGame);
    }

    @Test
    public void rule_levelFailedRepeatsAtHalfTheScoreAndABalloonTooLowFails() throws Exception {
        FlyberCanvas game = newGame();
        FlyberCanvas.score = 101;
        setScreen(4);
        // Another screen comes up and goes, as an incoming call would.
        Display.getDisplay(Phone.midlet()).setCurrent(new Form("a call"));
        Phone.until(Form.class);
        Display.getDisplay(Phone.midlet()).setCurrent(game);
        Phone.until(FlyberCanvas.class);
        assertEquals("an interruption keeps the end screen", 4, screen());
        Phone.key(-6);
        // Integer halving: 101 / 2 = 50.
        assertEquals(50, FlyberCanvas.score);
        assertEquals(3, screen());

        Phone.setField(FlyberCanvas.class, "direction", Integer.valueOf(1));
        // From y 100 one turn lowers the balloon by 8; at y 165 the turn fails the level (state
        // 4).
        Phone.setField(FlyberCanvas.class, "balloonX", Integer.valueOf(177));
        Phone.setField(FlyberCanvas.class, "balloonY", Integer.valueOf(100));
        assertEquals("still playing", 1, tick(game));
        assertEquals("one step lower", 108, intField("balloonY"));
        Phone.setField(FlyberCanvas.class, "balloonX", Integer.valueOf(177));
        Phone.setField(FlyberCanvas.class, "balloonY", Integer.valueOf(165));
        assertEquals("too low", 4, tick(game));
    }

    // Drops bag 8 onto building i, raised to 150: its bottom 'depth' pixels below the building's top.
    private static void dropOn(int i, int depth) throws Exception {
        // Bag 8 falls (state 2) straight down at the slot's x with no target; the balloon is moved
        // aside so only the building is hit.
        ints("slotY")[i] = 150;
        ints("bagState")[8] = 2;
        ints("bagX")[8] = ints("slotX")[i];
        ints("bagY")[8] = ints("slotY")[i] - intField("bagFrameH") + depth;
        ints("bagVx")[8] = 0;
        ints("bagVy")[8] = 0;
        ints("bagTarget")[8] = -1;
        ((long[]) Phone.field(FlyberCanvas.class, "bagTime"))[8] = System.currentTimeMillis();
        Phone.setField(FlyberCanvas.class, "crashed", Boolean.FALSE);
        Phone.setField(FlyberCanvas.class, "balloonY", Integer.valueOf(0));
        Phone.setField(FlyberCanvas.class, "balloonX", Integer.valueOf(80));
    }

    // The slots as a string: x holds a building, - holds none.
    private static String buildings() throws Exception {
        SpriteFrame[] items = (SpriteFrame[]) Phone.field(FlyberCanvas.class, "slotItems");
        StringBuffer slots = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            slots.append(items[i] != null ? 'x' : '-');
        }
        return slots.toString();
    }

    private static int building() throws Exception {
        SpriteFrame[] items = (SpriteFrame[]) Phone.field(FlyberCanvas.class, "slotItems");
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void rule_bagOnABuildingSinksItAndScoresButBurstsOnItsSide() throws Exception {
        FlyberCanvas game = newGame();
        int i = building();
        // 3 px into the top: the bag sticks and the building gets cooldown 5.
        dropOn(i, 3);
        int top = ints("slotY")[i];
        tick(game);
        assertEquals("stuck to the building", i, ints("bagTarget")[8]);
        assertEquals(5, ints("slotCooldown")[i]);
        int score = FlyberCanvas.score;
        tick(game);
        // The next turn sinks the building 1 px and adds 1 point.
        assertEquals(top + 1, ints("slotY")[i]);
        assertEquals(score + 1, FlyberCanvas.score);

        ints("slotCooldown")[i] = -1;
        // 20 px down means the side: the bag bursts (state 4) and the cooldown stays untouched.
        dropOn(i, 20);
        tick(game);
        assertEquals("bursts", 4, ints("bagState")[8]);
        assertEquals(-1, ints("bagTarget")[8]);
        assertEquals(-1, ints("slotCooldown")[i]);
    }

    @Test
    public void rule_bonusesTakeEffectWhenABagLandsOnThem() throws Exception {
        FlyberCanvas game = newGame();
        int i = building();
        String[] effect = {"score", "heavyTimer", "bagModeTimer", "balloonVy", "balloonVy", "allBagsTimer", "direction"};
        // Types 22 to 28 in order: score rises by level × 20, heavyTimer 239, bagModeTimer 239,
        // balloonVy 1 and -1, allBagsTimer 119, direction -1.
        int[] expected = {FlyberCanvas.level * 20, 239, 239, 1, -1, 119, -1};
        for (int type = 22; type <= 28; type++) {
            Phone.setField(FlyberCanvas.class, "direction", Integer.valueOf(1));
            Phone.setField(FlyberCanvas.class, "basketX", Integer.valueOf(100));
            int before = intField(effect[type - 22]);
            SpriteFrame bonus = BrowserMidlet.resources.pieces[type];
            // columns carries the bonus type and rows its countdown.
            bonus.columns = type;
            bonus.rows = 100;
            ((SpriteFrame[]) Phone.field(FlyberCanvas.class, "bonusSprites"))[i] = bonus;
            dropOn(i, 3);
            tick(game);
            int after = intField(effect[type - 22]);
            // Score is checked by its gain, the other effects by their value.
            assertEquals("bonus " + type, expected[type - 22], type == 22 ? after - before : after);
        }

        // two buildings given the same bonus count down on their own
        FlyberCanvas.level = 15;
        // Fails and retries level 15 up to 300 times until two buildings share a bonus type, then
        // checks one turn lowers the later one's countdown by exactly 1.
        SpriteFrame[] bonus = (SpriteFrame[]) Phone.field(FlyberCanvas.class, "bonusSprites");
        for (int n = 0; n < 300; n++) {
            setScreen(4);
            Phone.key(-6);
            for (int j = 0; j < bonus.length; j++) {
                for (int k = j + 1; k < bonus.length; k++) {
                    if (bonus[j] != null && bonus[k] != null && bonus[j].columns == bonus[k].columns) {
                        int rows = bonus[k].rows;
                        tick(game);
                        assertEquals(rows - 1, bonus[k].rows);
                        return;
                    }
                }
            }
        }
        fail("no two buildings got the same bonus");
    }

    @Test
    public void rule_scoreTableKeepsTheFourHighestInOrder() throws Exception {
        String[] names = (String[]) Phone.field(FlyberCanvas2.class, "playerNames");
        int[] scores = (int[]) Phone.field(FlyberCanvas2.class, "scores");
        System.arraycopy(new int[] {400, 300, 200, 100}, 0, scores, 0, 4);
        System.arraycopy(new String[] {"a", "b", "c", "d"}, 0, names, 0, 4);
        // Beating the lowest of the four is needed; equalling it is not enough.
        assertTrue(FlyberCanvas2.isHighScore(101));
        assertFalse(FlyberCanvas2.isHighScore(100));

        FlyberCanvas2.addScore("e", 250);
        FlyberCanvas2.addScore("f", 500);
        FlyberCanvas2.addScore("g", 260);
        FlyberCanvas2.addScore("h", 450);
        // Each entry goes in by order and the lowest falls out; 301 then replaces 300.
        assertArrayEquals(new int[] {500, 450, 400, 300}, scores);
        assertArrayEquals(new String[] {"f", "h", "a", "b"}, names);
        FlyberCanvas2.addScore("i", 301);
        assertArrayEquals(new int[] {500, 450, 400, 301}, scores);

        FlyberCanvas2 menu = menu();
        // Higher scores come first: 5 follows 9.
        assertEquals(RecordComparator.FOLLOWS, menu.compare(record(5), record(9)));
        assertEquals(RecordComparator.PRECEDES, menu.compare(record(9), record(5)));
        assertEquals(0, menu.compare(record(5), record(5)));
    }

    /**
     * The record layout compare reads: a 4-byte score, then a UTF name.
     */
    private static byte[] record(int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        out.writeUTF("n");
        return bytes.toByteArray();
    }
}
