/*
 * Drives the Browser inside a MIDlet runner against Phone.Gateway, which records each request as a
 * table (Url, Key, ID, method, body, uri) and returns a prepared status and body. The tests run in
 * name order and share the record stores: job2 shows the batch job1 cached, and job6 builds on the
 * TOC left by earlier jobs. Helpers build response parts, wait for screens and the end of loading,
 * and fire commands on the event thread as the device would.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The ad browser's jobs through the hovr gateway, and the rules they rest on.
 */
@RunWith(InMidlet.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {

    /**
     * An hour after the run, so these ads do not expire during the tests.
     */
    static final long LATER = System.currentTimeMillis() + 3600000L;

    /**
     * The headers the AdCache reads: placement (st only at start, en only at exit, mx and empty at
     * both, as select shows), showings left, comma list of transaction ids, expiry in ms and
     * title.
     */
    static byte[] ad(String type, byte[] content, String placement, String count, String ids, long expiry,
            String title) throws Exception {
        return Phone.part(type, content, "GamePlacement", placement, "Count", count, "TransactionIDs", ids,
                "ExpiryDate", Long.toString(expiry), "Title", title);
    }

    /**
     * A one-item page: tag 1 and the text, with no end tag; the end of the part's bytes stops the
     * parser.
     */
    static byte[] xhtml(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF(text);
        return bytes.toByteArray();
    }

    static Browser browser() {
        Browser browser = new Browser(Phone.midlet());
        browser.setKey("key-1");
        // The test MIDlet stands as the wrapper, so proceed restarts or quits it.
        browser.attach(Phone.midlet());
        return browser;
    }

    static void dismiss(final Browser browser) throws Exception {
        // Taken before the event runs, so the command is fired at the screen shown now.
        final javax.microedition.lcdui.Displayable screen = Phone.current();
        Phone.serially(new Runnable() {
            public void run() {
                browser.commandAction(browser.dismissCommand, screen);
            }
        });
    }

    // Waits for the n-th request and for the browser to have read its answer.
    static Hashtable<String, String> answered(Phone.Gateway gateway, int n, Browser browser) throws Exception {
        Hashtable<String, String> request = gateway.request(n);
        // The ticker is up while a fetch runs; polling gives up after 100 × 50 ms = 5 s, then sync
        // lets pending display events finish.
        for (int i = 0; i < 100 && browser.getTicker() != null; i++) {
            Thread.sleep(50);
        }
        Phone.sync();
        return request;
    }

    /**
     * Record 5 holds the event log, 7 the interval in seconds, 8 the concurrent limit and 10 the
     * report count.
     */
    static String toc(int record) throws Exception {
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        try {
            return AdCache.readStringRecord(toc, record, null);
        } finally {
            toc.closeRecordStore();
        }
    }

    static void setToc(int record, String value) throws Exception {
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        AdCache.writeStringRecord(toc, record, value);
        toc.closeRecordStore();
    }

    /**
     * listRecordStores returns null when no store exists.
     */
    static boolean stored(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void job1_firstStartFetchesAndCachesABatchShowsTheStartAdThenTheGame() throws Exception {
        // A menu part (limit 5, entry home), a start image ad with 2 showings and ids s1,s2, and
        // an exit XHTML ad.
        Phone.Gateway gateway = new Phone.Gateway(200, Phone.join(Phone.menu(5, "home", "http://x/home"),
                ad("image/png", Phone.resource("/x.png"), "st", "2", "s1,s2", LATER, "start ad"),
                ad("application/vnd.hovr.binary+xhtml", xhtml("bye"), "en", "1", "e1", LATER, "exit ad")));
        Browser browser = browser();
        browser.begin();
        Hashtable<String, String> request = gateway.request(1);
        assertEquals("ads", request.get("Url"));
        assertEquals("key-1", request.get("Key"));
        assertEquals("GET", request.get("method"));

        MenuCanvas start = (MenuCanvas) Phone.until(MenuCanvas.class);
        assertEquals("start ad", Phone.field(start, "title"));
        assertTrue(AdCache.hasCachedAds());
        // The TOC header keeps key, MIDlet version and gateway.
        assertArrayEquals(new String[] {"key-1", "1.0", Phone.midlet().getAppProperty("Hovr-Gateway")},
                AdCache.readTocHeader());
        assertEquals("3600", toc(7));
        assertEquals("5", toc(8));
        assertFalse("a start ad stays in memory until the game starts", stored("AdCache1"));
        assertTrue(stored("AdCache2"));
        // The first showing takes the first transaction id.
        assertEquals("s1", Phone.field(browser, "id"));
        Vector<?> commands = (Vector<?>) Phone.field(start, "commands");
        // The menu entry comes before dismiss on the canvas.
        assertEquals("home", ((Command) commands.elementAt(0)).getLabel());
        assertSame(browser.dismissCommand, commands.elementAt(1));

        // Dismissing the only start ad starts the game; one of two showings is spent and an a=
        // entry for s1 is logged.
        dismiss(browser);
        Phone.until(FlyberCanvas2.class);
        RecordStore ad = RecordStore.openRecordStore("AdCache1", false);
        assertEquals("showings left", "1", AdCache.readStringRecord(ad, 4, null));
        ad.closeRecordStore();
        assertTrue(toc(5).indexOf("a=s1@") >= 0);
    }

    @Test
    public void job2_laterStartsShowTheCachedAdsUntilTheyAreSpent() throws Exception {
        // Any request would be recorded; none may come while the interval runs.
        Phone.Gateway gateway = new Phone.Gateway(200, new byte[0]);
        Browser browser = browser();
        browser.begin();
        Phone.until(MenuCanvas.class);
        // The second showing of the same cached ad takes s2.
        assertEquals("s2", Phone.field(browser, "id"));
        dismiss(browser);
        Phone.until(FlyberCanvas2.class);

        FlyberCanvas2 menu = BrowserMidlet.menu;
        // The ad's count is now 0 and its store is gone, so the game starts at once.
        browser().begin();
        assertTrue("the game starts at once", BrowserMidlet.menu != menu);
        assertFalse("the spent ad is not shown", stored("AdCache1"));
        assertEquals("no request while the interval lasts", 0, gateway.requests.size());
    }

    @Test
    public void job4_imageAdMenuListsItsCommandsByPriorityAndRunsTheChosenOne() throws Exception {
        // Priority, not order in the headers, decides the menu order.
        Phone.Gateway gateway = new Phone.Gateway(200, Phone.part("image/png", Phone.resource("/x.png"),
                "Title", "T", "Text0", "second", "Uri0", "http://x/2", "Priority0", "2",
                "Text1", "first", "Uri1", "http://x/1", "Priority1", "1"));
        Browser browser = browser();
        browser.setID("t9");
        browser.load("http://x/image");
        answered(gateway, 1, browser);
        MenuCanvas canvas = (MenuCanvas) Phone.until(MenuCanvas.class);
        Vector<?> commands = (Vector<?>) Phone.field(canvas, "commands");
        assertEquals("first", ((Command) commands.elementAt(0)).getLabel());
        assertEquals("second", ((Command) commands.elementAt(1)).getLabel());

        // The left soft key opens the menu; '2' picks its second entry.
        Phone.key(-6);
        assertEquals(Boolean.TRUE, Phone.field(canvas, "menuOpen"));
        Phone.key('2');
        Hashtable<String, String> request = answered(gateway, 2, browser);
        assertEquals("http://x/2", request.get("Url"));
        // A set ID travels as a header with every request.
        assertEquals("t9", request.get("ID"));

        canvas = (MenuCanvas) Phone.until(MenuCanvas.class);
        // Down then up returns to the first entry, which fire opens.
        Phone.key(-6);
        Phone.key(canvas.getKeyCode(Canvas.DOWN));
        Phone.key(canvas.getKeyCode(Canvas.UP));
        Phone.key(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("http://x/1", answered(gateway, 3, browser).get("Url"));
    }

    static void click(final Item item) throws Exception {
        // The item's listener and default command are private, so they are read by reflection and
        // fired on the event thread.
        final ItemCommandListener listener = (ItemCommandListener) Phone.field(item, "commandListener");
        final Command command = (Command) Phone.field(item, "defaultCommand");
        Phone.serially(new Runnable() {
            public void run() {
                listener.commandAction(command, item);
            }
        });
    }

    @Test
    public void job5_pageLinksAndFormsGoThroughTheGateway() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(xhtml("hello"));
        byte[] png = Phone.resource("/x.png");
        out.writeByte(3);
        out.writeInt(png.length);
        out.write(png);
        // A link with an empty target, a POST form with field n1 and hidden h1, then a GET form
        // with field q and hidden h2; one-digit strings are written as tag bytes, others as UTF.
        String[] page = {"2", "link", "http://x/link", "", "4", "post", "http://x/post", "5", "n1", "",
            "6", "h1", "v1", "7", "Send", "4", "GET", "http://x/get", "5", "q", "", "6", "h2", "v2", "7", "Find"};
        for (int i = 0; i < page.length; i++) {
            if (page[i].length() == 1 && Character.isDigit(page[i].charAt(0))) {
                out.writeByte(Integer.parseInt(page[i]));
            } else {
                out.writeUTF(page[i]);
            }
        }
        Phone.Gateway gateway = new Phone.Gateway(200, Phone.page(bytes.toByteArray(), "Title", "Page"));
        Browser browser = browser();
        browser.setID("t7");
        browser.load("http://x/page");
        answered(gateway, 1, browser);
        assertSame(browser, Phone.current());
        assertEquals("Page", browser.getTitle());
        // Text, image, link, n1, Send, q and Find; hidden values add no items.
        assertEquals(7, browser.size());
        assertEquals("hello", ((StringItem) browser.get(0)).getText());
        assertTrue(browser.get(1) instanceof ImageItem);
        assertEquals("link", ((StringItem) browser.get(2)).getText());

        click(browser.get(2));
        Hashtable<String, String> request = answered(gateway, 2, browser);
        assertEquals("http://x/link", request.get("Url"));
        assertEquals("t7", request.get("ID"));
        assertTrue("the page shown again keeps a focus for the keys", (Integer) Phone.field(browser, "focusItemIndex") >= 0);

        ((NamedTextField) browser.get(3)).setString("a b&c");
        click(browser.get(4));
        request = answered(gateway, 3, browser);
        assertEquals("POST", request.get("method"));
        assertEquals("http://x/post", request.get("Url"));
        assertEquals("n1=a%20b%26c&h1=v1", request.get("body"));

        click(browser.get(6));
        request = answered(gateway, 4, browser);
        // A GET form puts its pairs after ? in the URL instead of a body.
        assertEquals("an empty field goes too", "http://x/get?q=&h2=v2", request.get("Url"));
        assertEquals("GET", request.get("method"));
    }

    @Test
    public void job6_failingGatewayShowsTheErrorThenTheGameAndTheLogGoesWithTheNextBatch() throws Exception {
        // Saved time 0 makes the cache out of date, so a request is made.
        setToc(6, "0");
        Phone.Gateway gateway = new Phone.Gateway(503, "down".getBytes());
        Browser browser = browser();
        browser.begin();
        answered(gateway, 1, browser);
        assertSame(browser, Phone.current());
        assertEquals(Strings.errorTitle, browser.getTitle());
        dismiss(browser);
        Phone.until(FlyberCanvas2.class);
        // One report was counted for the failed batch.
        assertEquals("1", toc(10));

        // no more than MaxReports (2) errors are logged
        browser.reportError(new Exception("second"));
        browser.reportError(new Exception("third"));
        assertEquals("2", toc(10));
        String log = toc(5);
        assertTrue(log, log.indexOf("e=java.lang.Exception: second@") > 0 && log.indexOf("third") < 0);

        gateway = new Phone.Gateway(200, Phone.join(Phone.menu(1),
                ad("application/vnd.hovr.binary+xhtml", xhtml("ad"), "mx", "1", "m1", LATER, "ad")));
        browser().begin();
        Hashtable<String, String> request = gateway.request(1);
        assertEquals("POST", request.get("method"));
        assertEquals("log=" + log, URLDecoder.decode(request.get("body"), "UTF-8"));
    }

    @Test
    public void rule_parserReadsPartsUntilNoMagicFollowsAndRefusesAFailedStatus() throws Exception {
        Browser browser = browser();
        byte[] three = Phone.page(xhtml("three"));
        // One, two, then 64 zero bytes: parsing stops at the zeros, so three is never read.
        browser.handleResponse(200, null, null, new ByteArrayInputStream(Phone.join(Phone.page(xhtml("one")),
                Phone.page(xhtml("two")), new byte[64], three)));
        assertEquals(2, browser.size());
        assertEquals("two", ((StringItem) browser.get(1)).getText());

        // With its magic broken, three is skipped and four stands alone.
        three[0] = 'x';
        browser.handleResponse(200, null, null, new ByteArrayInputStream(Phone.join(Phone.page(xhtml("four")),
                three)));
        assertEquals(1, browser.size());
        try {
            // The failed status must leave four on the form.
            browser.handleResponse(404, null, null, new ByteArrayInputStream(Phone.page(xhtml("five"))));
            assertTrue("a status other than 200 fails", false);
        } catch (RuntimeException expected) {
            assertEquals("four", ((StringItem) browser.get(0)).getText());
        }
    }

    // Caches a batch with the AdCache and returns the ads it selects.
    static byte[] select(int concurrent, boolean atStart) throws Exception {
        // Each call makes a new browser but uses the same stores; with sink preset the batch goes
        // to the cache, and loadCachedAds writes the chosen store numbers to ads.
        Browser browser = browser();
        AdCache cache = (AdCache) Phone.field(browser, "adCache");
        // Stores are numbered by order: a=1 … f=6; d has no showings left and e expired long ago.
        byte[] batch = Phone.join(Phone.menu(concurrent),
                ad("image/png", new byte[0], "st", "1", "a", LATER, "1"),
                ad("image/png", new byte[0], "en", "1", "b", LATER, "2"),
                ad("image/png", new byte[0], "mx", "1", "c", LATER, "3"),
                ad("image/png", new byte[0], "", "0", "d", LATER, "spent"),
                ad("image/png", new byte[0], "", "1", "e", 1000L, "expired"),
                ad("image/png", new byte[0], "", "1", "f", LATER, "6"));
        Phone.setField(browser, "sink", cache);
        browser.handleResponse(200, null, null, new ByteArrayInputStream(batch));
        cache.loadCachedAds(browser, atStart);
        return (byte[]) Phone.field(browser, "ads");
    }

    @Test
    public void rule_adsAreChosenByCountExpiryPlacementAndTheConcurrentLimit() throws Exception {
        // Start takes st, mx and empty placements (1, 3, 6); exit takes en, mx and empty (2, 3,
        // 6).
        assertArrayEquals(new byte[] {1, 3, 6}, select(5, true));
        assertArrayEquals(new byte[] {2, 3, 6}, select(5, false));
        // With a limit of 1, any one of the eligible ads may be picked.
        byte[] one = select(1, true);
        assertEquals(1, one.length);
        assertTrue(one[0] == 1 || one[0] == 3 || one[0] == 6);
    }

    @Test
    public void rule_eachShowingLowersTheCountAndTakesTheNextTransactionId() throws Exception {
        Browser browser = browser();
        AdCache cache = new AdCache(browser);
        // onHide then onShow frame one batch, as handleResponse would, with a one-byte menu part
        // first.
        cache.onHide();
        cache.loadPart(new Hashtable<String, String>(), "application/vnd.hovr.menu+options", 1,
                new ByteArrayInputStream(new byte[1]));
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("Count", "3");
        // Spaces around the ids must not end up in them.
        headers.put("TransactionIDs", "a, b,c");
        headers.put("GamePlacement", "en");
        cache.loadPart(headers, "image/png", 0, new ByteArrayInputStream(new byte[0]));
        cache.onShow();
        String[] ids = {"a", "b", "c"};
        for (int i = 0; i < 3; i++) {
            Object[] ad = cache.loadAd(browser, "AdCache1");
            assertEquals("image/png", ad[0]);
            assertEquals(ids[i], Phone.field(browser, "id"));
            RecordStore store = RecordStore.openRecordStore("AdCache1", false);
            // Three showings leave 2, 1, then 0.
            assertEquals(Integer.toString(2 - i), AdCache.readStringRecord(store, 4, null));
            store.closeRecordStore();
        }
    }
}
