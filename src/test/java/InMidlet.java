import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the emulator starts the Flyber
 * MIDlet (WRAPPER) headless, with memory record stores, and the test class
 * is loaded by the MIDlet's class loader, so that it shares the MIDlet's
 * classes and resources (JUnit's annotations and MIDletBridge stay shared).
 * The gateway address of the MIDlet and the HTTP proxy (the score server)
 * lead to one local server: it adds each request, as a Hashtable, to the
 * Vector in "gateway.requests" and answers with "gateway.status" and the
 * bytes in "gateway.answer" (404 while there are none).
 */
public class InMidlet extends BlockJUnit4ClassRunner {

    /**
     * Counts the responses sent so far, guarded by the lock on InMidlet.class. load waits on it
     * until the first response has gone out.
     */
    private static int answered;

    public InMidlet(Class<?> test) throws InitializationError {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws InitializationError {
        try {
            // Port 0 lets the system pick a free port. It is read back after start and written
            // into both the JAD and the proxy settings.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    // State passes through system properties because the tests' Phone is loaded by
                    // the MIDlet class loader, so its static fields are not the ones this class
                    // sees. The JVM's properties are the one table both can reach.
                    Properties shared = System.getProperties();
                    Hashtable<String, String> request = new Hashtable<String, String>();
                    String[] names = {"Url", "Key", "ID"};
                    for (String name : names) {
                        String value = exchange.getRequestHeaders().getFirst(name);
                        if (value != null) {
                            request.put(name, URLDecoder.decode(value, "UTF-8"));
                        }
                    }
                    request.put("method", exchange.getRequestMethod());
                    request.put("uri", exchange.getRequestURI().toString());
                    request.put("body", new String(Phone.readAll(exchange.getRequestBody()), "UTF-8"));
                    // Until a Phone.Gateway has put its properties, every request gets 404 and is
                    // not recorded anywhere.
                    byte[] answer = (byte[]) shared.get("gateway.answer");
                    if (answer == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders((Integer) shared.get("gateway.status"), answer.length);
                        exchange.getResponseBody().write(answer);
                    }
                    // The count goes up only after the response is closed, so load does not go on
                    // while the start-up request is still open.
                    exchange.close();
                    synchronized (InMidlet.class) {
                        answered++;
                        InMidlet.class.notifyAll();
                    }
                    @SuppressWarnings("unchecked")
                    Vector<Object> requests = (Vector<Object>) shared.get("gateway.requests");
                    if (requests != null) {
                        synchronized (requests) {
                            requests.addElement(request);
                            requests.notifyAll();
                        }
                    }
                }
            });
            server.start();
            int port = server.getAddress().getPort();
            // These proxy settings are JVM-wide, so every HTTP connection of the emulator,
            // including the score server's, reaches this server.
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", Integer.toString(port));

            File jad = File.createTempFile("flyber", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: Flyber, /l.png, WRAPPER\nMIDlet-Name: Flyber\nMIDlet-Vendor: examplesoft\n"
                    + "MIDlet-Version: 1.0\nHovr-Gateway: http://localhost:" + port + "/\n");
            out.close();
            Headless.main(new String[] {"--appclasspath", "target/classes", "--appclasspath", "target/test-classes",
                "--propertiesjad", jad.getPath(), "WRAPPER"});
            // Waits at most 100 × 100 ms = 10 s, and goes on without error if nothing has been
            // answered.
            synchronized (InMidlet.class) {
                // the start-up ads' request has been refused
                for (int i = 0; i < 100 && answered == 0; i++) {
                    InMidlet.class.wait(100);
                }
            }
            // This is the loader that loaded the running MIDlet.
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit must read the annotations of its own classes
            loader.disableClassPreporcessing("org.junit.Test");
            loader.disableClassPreporcessing("org.junit.FixMethodOrder");
            loader.disableClassPreporcessing("org.junit.runner.RunWith");
            loader.disableClassPreporcessing("org.junit.runners.MethodSorters");
            // MIDletBridge is excluded too, so the tests read the same current MIDlet as the
            // emulator.
            loader.disableClassPreporcessing("org.microemu.MIDletBridge");
            // Loading by name through this loader makes the test's references to Phone, WRAPPER
            // and the game classes resolve in the MIDlet's class space.
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
