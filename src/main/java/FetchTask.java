import java.io.InputStream;

/**
 * Background task that performs an HTTP fetch and dispatches the response
 * back to the owning Browser.
 */
final class FetchTask extends Task implements FetchCallback {

    private final String url;
    private final String body;

    public FetchTask(Browser owner, String url, String body) {
        super(owner);
        this.url = url;
        this.body = body;
    }

    /**
     * This task is the callback, so the response comes back through onResponse.
     */
    protected final void execute() {
        Browser.fetch(owner, this, url, body);
    }

    /**
     * Forwards unchanged to the owner.
     */
    public final void onResponse(int statusCode, String responseUrl, String httpMethod, InputStream stream) {
        owner.handleResponse(statusCode, responseUrl, httpMethod, stream);
    }
}
