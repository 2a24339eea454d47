/*
 * Performs one HTTP exchange on a new thread: getResponseCode starts run and blocks until run
 * reports done, then rethrows any exception run caught or returns the status code. The caller must
 * set connection, browser, method and url beforehand; body is optional and, when present, is
 * written as form data. Exceptions pass back through the error field and are rethrown unchecked by
 * sneakyThrow.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Runs an HTTP request on its own thread while the caller waits
 * for the response code.
 */
final class HttpRequest implements Runnable {

    Browser browser;
    String method;
    String body;
    String url;
    int mode;
    OutputStream output = null;
    private int responseCode;
    HttpConnection connection = null;
    private boolean done = false;
    private Exception error;

    public final int getResponseCode() {
        try {
            synchronized (this) {
                try {
                    // The thread starts while this monitor is held, so run cannot reach notifyAll
                    // before wait releases it.
                    new Thread(this).start();
                    wait(0L);
                } catch (Exception e) {
                }
            }
            // wait(0) has no time limit, so done is false only if the wait ended some other way,
            // such as an interrupt.
            if (!done) {
                throw new IOException("TIMEOUT");
            }
            if (error != null) {
                throw error;
            }
            return responseCode;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void run() {
        try {
            browser.setTitle(Strings.loadingTitle);
            connection.setRequestMethod(method);

            StringBuffer encoded = new StringBuffer();
            Browser.encodeUrl(url, encoded);
            connection.setRequestProperty("Url", encoded.toString());
            connection.setRequestProperty("X-Hovr-User-Agent", "PlumeBrowserV3.3");

            String device;
            // A Device application property replaces the default user agent value.
            if ((device = Browser.midlet(browser).getAppProperty("Device")) != null) {
                connection.setRequestProperty("X-Hovr-User-Agent", device);
            }
            if (Browser.contentType(browser) != null) {
                connection.setRequestProperty("Content-Type-Hack", Browser.contentType(browser));
            }
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                output = connection.openOutputStream();
                output.write(body.getBytes());
            }
            responseCode = connection.getResponseCode();
        } catch (Exception e) {
            error = e;
        }
        synchronized (this) {
            try {
                done = true;
                notifyAll();
            } catch (Exception e) {
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
