import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Closes a connection and its streams on a separate thread.
 *
 **/

final class StreamCloser extends Thread {
	HttpConnection connection;
	OutputStream output;
	InputStream input;
	
	/**
	 * The connection is closed first, then output, then input. Running via start() keeps a
	 * blocking close off the caller's thread.
	 */
	public final void run() {
		Browser.closeConnection(this.connection);
		Browser.closeOutput(this.output);
		Browser.closeInput(this.input);
	}
	
	StreamCloser() {}
}
