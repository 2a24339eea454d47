import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Interface for components that can receive an incoming HTTP response
 * and turn it into visual content. Implementors are given the response
 * headers, the content type, the length and a stream of the body bytes.
 */
interface ContentSink {
    /**
     * Gets the response headers and content type, while the body is read from stream.
     */
    void loadPart(Hashtable headers, String contentType, long length, InputStream stream) throws IOException;

    void onHide();

    void onShow();
}
