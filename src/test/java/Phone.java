import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * What the tests inside the emulator use: the running MIDlet, its keys and
 * screens, private fields, a recording gateway and the wire format of the
 * gateway's responses. Only plain anonymous classes here: the MIDlet class
 * loader reads no lambdas.
 */
final class Phone {

    static WRAPPER midlet() {
        return (WRAPPER) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    // Runs on the event thread, as the phone runs key presses and commands, and waits for it.
    static void serially(final Runnable event) throws InterruptedException {
        // done is locked before the event is queued, so its notify cannot come before wait has
        // started.
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet()).callSerially(new Runnable() {
                public void run() {
                    try {
                        event.run();
                    } finally {
                        synchronized (done) {
                            done.notify();
                        }
                    }
                }
            });
            // After 10 s this returns even if the event has not run, and nothing reports the
            // timeout.
            done.wait(10000);
        }
    }

    // Presses a key on the current canvas.
    static void key(final int keyCode) throws Exception {
        // keyPressed is protected, hence reflection; invoke still dispatches to the screen's own
        // override.
        final Method press = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        press.setAccessible(true);
        // The screen is taken before queuing, so the key goes to the canvas that is current at the
        // call, even if the event thread changes screens first.
        final Displayable screen = current();
        serially(new Runnable() {
            public void run() {
                try {
                    press.invoke(screen, Integer.valueOf(keyCode));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        sync(); // lets a game turn queued meanwhile see the key's effect
    }

    // Chooses a command of the current screen, which is its own listener.
    static void command(final Command command) throws InterruptedException {
        final Displayable screen = current();
        serially(new Runnable() {
            public void run() {
                ((CommandListener) screen).commandAction(command, screen);
            }
        });
    }

    // Waits until the events queued so far have been handled.
    static void sync() throws InterruptedException {
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    // Waits until the current screen is of the given class.
    static Displayable until(Class<?> screen) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s, then returns the current screen whatever its class.
        // A caller's cast then fails, not this method.
        for (int i = 0; i < 200 && !screen.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        sync();
        return current();
    }

    // Waits until a static field holds the given value.
    static void until(Class<?> owner, String name, Object value) throws Exception {
        // value must not be null. A boxed value such as Integer.valueOf(6) matches an int field,
        // because field boxes it on reading.
        for (int i = 0; i < 200 && !value.equals(field(owner, name)); i++) {
            Thread.sleep(50);
        }
        sync();
    }

    // Reads a field, a static one where owner is a class.
    static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        declared(owner, name).set(owner, value);
    }

    private static Field declared(Object owner, String name) throws NoSuchFieldException {
        // Searches the class and then its superclasses, so a field in a subclass hides one of the
        // same name further up. When no class declares it, the exception from the topmost class is
        // thrown.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static byte[] resource(String name) throws IOException {
        return readAll(Phone.class.getResourceAsStream(name));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read gives -1 at the end of the stream. With a 4096-byte buffer it does not return 0
        // here.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // One part of a gateway response: magic, headers (name, value, ...), type, length, content.
    static byte[] part(String type, byte[] content, String... headers) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(Browser.recordHeader);
        // Names and values alternate, so headers needs an even length. The empty name written next
        // ends the list, and the content length follows as an 8-byte long.
        for (int i = 0; i < headers.length; i++) {
            out.writeUTF(headers[i]);
        }
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(content.length);
        out.write(content);
        return bytes.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            out.write(parts[i], 0, parts[i].length);
        }
        return out.toByteArray();
    }

    // The menu-data part of a batch, with the TOC settings in its headers.
    static byte[] menu(int concurrentAds, String... labelsAndUrls) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One byte counts the label and URL pairs: six strings give 3. Past 255 pairs only the low
        // byte is written.
        out.writeByte(labelsAndUrls.length / 2);
        for (int i = 0; i < labelsAndUrls.length; i++) {
            out.writeUTF(labelsAndUrls[i]);
        }
        return part("application/vnd.hovr.menu+options", bytes.toByteArray(), "Interval", "3600",
                "ConcurrentAds", Integer.toString(concurrentAds), "MaxReports", "2", "ShowAdsImmediately", "true");
    }

    // A binary XHTML ad or page.
    static byte[] page(byte[] xhtml, String... headers) throws IOException {
        return part("application/vnd.hovr.binary+xhtml", xhtml, headers);
    }

    /**
     * The local gateway (and score server) of InMidlet: from now on it answers
     * with this status and body, and records the requests here.
     */
    static final class Gateway {
        final Vector<Hashtable<String, String>> requests = new Vector<Hashtable<String, String>>();

        /**
         * Each Gateway replaces the properties of the one before, so the earlier one's requests
         * stop growing.
         */
        Gateway(int status, byte[] answer) {
            System.getProperties().put("gateway.requests", requests);
            // Boxed as Integer because the handler casts it to Integer.
            System.getProperties().put("gateway.status", Integer.valueOf(status));
            System.getProperties().put("gateway.answer", answer);
        }

        // Waits for the n-th request (from 1) and returns it.
        Hashtable<String, String> request(int n) throws InterruptedException {
            synchronized (requests) {
                // Waits up to 100 × 100 ms = 10 s. If fewer than n requests came, elementAt throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 100 && requests.size() < n; i++) {
                    requests.wait(100);
                }
                return requests.elementAt(n - 1);
            }
        }
    }
}
