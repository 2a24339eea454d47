/*
 * Fetches ads for a MIDlet through one gateway and shows them before the application starts and
 * after it quits. begin and start pick the cached ads or ask for a new batch, request runs the
 * fetch on its own thread, and handleResponse splits each answer into magic-prefixed parts for a
 * ContentSink. The sink is either preset or chosen by the first part's type. The sink field is
 * taken and cleared by every response, so it must be set just before request. ads lists the cached
 * ads to show; each dismiss moves to the next, and proceed hands control back to the wrapper.
 * Errors are logged into the TOC record store up to a limit and shown on this Form.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The hovr ad browser. Every request goes through the hovr gateway;
 * the response parts are handed to a ContentSink: the AdCache while
 * a batch of ads is fetched, a MenuCanvas for an image and this Form
 * for binary XHTML. The ads are shown before the application starts
 * and after it quits, then control goes back to the MIDlet.
 *
 **/

public final class Browser extends Form implements CommandListener, ContentSink
{
	// Magic bytes that open every part of a response
	static final byte[] recordHeader = { 'h', 'o', 'v', 'r' };

	/**
	 * Shared by every ad screen and the error screen; commandAction tests it by identity, so
	 * another instance with the same label would not move to the next ad.
	 */
	final Command dismissCommand = new NamedCommand(null, Strings.dismiss, Command.BACK, 100);

	private final MIDlet midlet;
	/**
	 * fetch opens this for every request, whatever url is asked for.
	 */
	private final String gateway;
	private final AdCache adCache;
	private WRAPPER wrapper;
	private String key;
	/**
	 * Sent as the ID header only when not null; loadAd sets it to the transaction id of the ad
	 * being shown.
	 */
	private String id;
	// Content type of the body being posted, null for a GET
	private String postType;
	// Sink for the next response; null lets its first part choose
	private ContentSink sink;
	// The screen of the ad being shown and the commands it gets
	private Displayable current;
	/**
	 * Dismiss first, then one command per TOC menu entry; rebuilt by showAds and added to each ad
	 * screen in turn.
	 */
	private Vector adCommands;
	/**
	 * Numbers of the AdCache record stores to show, in order; showAd opens "AdCache" + number, so
	 * 3 opens AdCache3.
	 */
	private byte[] ads;
	private int adIndex;
	/**
	 * Decides what proceed does: restart the application after start ads, quit after exit ads.
	 */
	private boolean atStart;

	public Browser(MIDlet m)
	{
		super(null);
		this.midlet = m;
		this.gateway = m.getAppProperty("Hovr-Gateway");
		this.adCache = new AdCache(this);
		this.setCommandListener(this);
	}

	public final void setKey(String k) { this.key = k; }

	public final void setID(String i) { this.id = i; }

	public final void attach(WRAPPER w) { this.wrapper = w; }

	final String getContext() { return this.key; }

	final Browser getController() { return this; }

	static MIDlet midlet(Browser b) { return b.midlet; }

	static String contentType(Browser b) { return b.postType; }

	/**
	 * Ads at start: the cached ads while the TOC's interval lasts,
	 * else a new batch from the gateway, carrying the event log.
	 *
	 **/

	public final void begin()
	{
		// Set first so that proceed, reached on any path below, restarts the application.
		this.atStart = true;

		String log = "";
		boolean cached = false;
		RecordStore tocStore = null;

		try
		{
			// Opened without creating it: if no TOC was ever saved, the exception leaves log empty
			// and cached false, so a batch is fetched.
			tocStore = RecordStore.openRecordStore("AdCacheTOC", false);
			log = AdCache.readStringRecord(tocStore, 5, "");
			// Cached ads count while now < record 6 (ms) + 1000 × record 7 (s); saved at T with
			// "3600" they last until T + 3 600 000. A missing interval parses as 0, so the cache
			// is then out of date at once.
			cached = AdCache.hasCachedAds() && new Date().getTime() < AdCache.readLongRecord(tocStore, 6, 0)
				+ 1000L * parseInt(AdCache.readStringRecord(tocStore, 7, null), 0);
		}
		catch(RecordStoreException rse) {}
		finally { closeStore(tocStore); }

		if(cached)
		{
			// A false result means nothing could be shown, so the application goes on at once.
			if(!this.adCache.loadCachedAds(this, true))
				this.proceed();
			return;
		}

		StringBuffer body = new StringBuffer();
		// The pending event log goes as a log= body, which makes the request a POST; with no log
		// the body stays null and a GET is sent.
		if(log.length() > 0)
			appendParam(body, "log", log);

		this.show(this);
		// Preset so that handleResponse hands the batch to the cache instead of building a screen
		// from it.
		this.sink = this.adCache;
		this.request("ads", body.length() > 0 ? body.toString() : null, new ChainedCallback(this, this.adCache));
	}

	/**
	 * Ads at exit.
	 *
	 **/

	public final void start()
	{
		// Exit ads come only from the cache; no request is made.
		this.atStart = false;
		if(!this.adCache.loadCachedAds(this, false))
			this.proceed();
	}

	final void showAds(byte[] ids, boolean start)
	{
		this.ads = ids;
		this.adIndex = 0;
		this.atStart = start;
		this.adCommands = new Vector();
		this.adCommands.addElement(this.dismissCommand);

		// The menu data is an unsigned byte count, then for each entry a label and then a URL,
		// both UTF; a short or missing stream keeps the entries read so far.
		DataInputStream menu = AdCache.readTocData();
		try
		{
			for(int i = 0, n = menu.readUnsignedByte(); i < n; i++)
			{
				String label = menu.readUTF();
				this.adCommands.addElement(new NamedCommand(menu.readUTF(), label, Command.SCREEN, i));
			}
		}
		catch(Exception e) {} // no menu data

		this.showAd();
	}

	private void showAd()
	{
		try
		{
			// Element 1 holds the ad's bytes; loadAd also sets id, which the log entry below uses.
			Object[] ad = this.adCache.loadAd(this, "AdCache" + this.ads[this.adIndex]);
			// sink is null here, so the ad's own type picks its screen: an image gets a
			// MenuCanvas, anything else this Form.
			this.handleResponse(HttpConnection.HTTP_OK, null, null, new ByteArrayInputStream((byte[])ad[1]));
			// The commands go on the screen handleResponse just made current.
			for(int i = 0; i < this.adCommands.size(); i++)
				this.current.addCommand((Command)this.adCommands.elementAt(i));
			AdCache.appendTocEntry('a', this.id);
		}
		catch(RuntimeException e) { this.handleError(e); }
	}

	final void proceed()
	{
		if(this.atStart)
		{
			this.adCache.runAll();
			this.wrapper.restart();
		}
		else
			this.wrapper.quit();
	}

	public final void commandAction(Command c, Displayable d)
	{
		if(c == this.dismissCommand)
		{
			// After the last ad, or on the error screen when no ads were set, control leaves the
			// browser; with ads {1, 3} the first dismiss shows 3 and the second proceeds.
			if(this.ads != null && ++this.adIndex < this.ads.length)
				this.showAd();
			else
				this.getController().proceed();
		}
		else if(c instanceof NamedCommand)
			this.navigate(((NamedCommand)c).getTargetUrl(), ((NamedCommand)c).getClickHint());
	}

	final void navigate(String url, String target)
	{
		// _blank hands the URL to the platform and keeps the current screen; any other target is
		// fetched through the gateway.
		if("_blank".equals(target))
		{
			try { this.midlet.platformRequest(url); }
			catch(ConnectionNotFoundException cnfe) { this.handleError(cnfe); }
		}
		else
			this.load(url);
	}

	public final void load(String url) { this.post(url, null); }

	public final void post(String url, String body)
	{
		this.request(url, body, new ChainedCallback(this, new AddCommandCallback(this, this.dismissCommand)));
	}

	private void request(String url, String body, Callback callback)
	{
		// A null body means a GET, so no content type; contentType returns this value.
		this.postType = body == null ? null : "application/x-www-form-urlencoded";
		// Task.run calls onStart, then the fetch, then onComplete, or onError if it throws.
		new FetchTask(this, url, body).start(callback);
	}

	/**
	 * Sends one request through the gateway and hands the response
	 * to the callback; the connection is closed afterwards.
	 *
	 **/

	static void fetch(Browser owner, FetchCallback callback, String url, String body)
	{
		HttpRequest request = new HttpRequest();
		// The closer gathers the connection and both streams; finally starts it whether or not the
		// callback failed.
		StreamCloser closer = new StreamCloser();

		try
		{
			HttpConnection connection = (HttpConnection)Connector.open(owner.gateway);
			closer.connection = connection;
			connection.setRequestProperty("Key", owner.key);
			if(owner.id != null)
				connection.setRequestProperty("ID", owner.id);

			request.browser = owner;
			request.connection = connection;
			request.url = url;
			request.body = body;
			// A body makes it a POST, e.g. form fields or the event log.
			request.method = body == null ? HttpConnection.GET : HttpConnection.POST;

			// Any status is passed on; handleResponse rejects all but 200.
			int status = request.getResponseCode();
			closer.input = connection.openInputStream();
			// The callback reads the stream on this thread while the connection is still open.
			callback.onResponse(status, url, request.method, closer.input);
		}
		catch(IOException ioe) { throw new RuntimeException(ioe.toString()); }
		finally
		{
			// The output may still be null if no body was written; the close helpers skip nulls.
			closer.output = request.output;
			closer.start();
		}
	}

	/**
	 * Reads the parts of a response into their sink and shows them.
	 *
	 **/

	final void handleResponse(int status, String url, String method, InputStream stream)
	{
		ContentSink target = this.sink;
		// Cleared before anything can fail, so a later response never reuses this sink.
		this.sink = null;

		try
		{
			// Checked before onHide, so a failed status leaves the screen's content as it was.
			if(status != HttpConnection.HTTP_OK)
				throw new IOException("HTTP status " + status);

			DataInputStream in = new DataInputStream(stream);
			// A preset sink is emptied once, before its first part.
			if(target != null)
				target.onHide();

			// Each part is the magic, name/value headers ended by an empty name, a UTF type, an
			// 8-byte length and that many bytes.
			for(Hashtable headers; (headers = readPartHeaders(in)) != null;)
			{
				String type = in.readUTF();
				// A stream that ends early makes readFully throw EOFException, which becomes a
				// RuntimeException.
				byte[] content = new byte[(int)in.readLong()];
				in.readFully(content);

				// With no preset sink the first part chooses one for the whole response; later
				// parts go to the same sink.
				if(target == null)
				{
					if(type.startsWith("image"))
					{
						MenuCanvas canvas = new MenuCanvas(this);
						canvas.setCommandListener(this);
						target = canvas;
					}
					else
						target = this;
					target.onHide();
				}
				target.loadPart(headers, type, content.length, new ByteArrayInputStream(content));
			}

			// A response with no parts and no preset sink leaves the current screen.
			if(target == null)
				return;
			target.onShow();

			// After a batch the TOC is saved with key, gateway and the MIDlet-Version property,
			// and the screen stays.
			if(target == this.adCache)
				AdCache.saveToc(this.key, this.gateway, this.midlet.getAppProperty("MIDlet-Version"));
			else
			{
				// Kept so showAd can add commands to it; this Form showed itself in onShow, a
				// canvas is shown here.
				this.current = (Displayable)target;
				if(target != this)
					this.show(this.current);
			}
		}
		catch(IOException ioe) { throw new RuntimeException(ioe.toString()); }
		catch(RecordStoreException rse) { throw new RuntimeException(rse.toString()); }
	}

	// The headers of the next part, or null where no part begins
	private static Hashtable readPartHeaders(DataInputStream in) throws IOException
	{
		byte[] magic = new byte[recordHeader.length];
		// Fewer bytes than the magic, or any byte that differs, ends the response quietly;
		// trailing zero bytes therefore hide any parts after them.
		if(readFully(in, 0, magic) < magic.length)
			return null;
		for(int i = 0; i < magic.length; i++)
			if(magic[i] != recordHeader[i])
				return null;

		Hashtable headers = new Hashtable();
		// An empty name ends the headers; a repeated name keeps its last value.
		for(String name; (name = in.readUTF()).length() > 0;)
			headers.put(name, in.readUTF());
		return headers;
	}

	/**
	 * Turns a binary XHTML part into the items of this form.
	 *
	 **/

	public final void loadPart(Hashtable headers, String type, long length, InputStream stream) throws IOException
	{
		// Any other type, e.g. an image, leaves the form as onHide emptied it.
		if(!type.equals("application/vnd.hovr.binary+xhtml"))
			return;

		this.setTitle((String)headers.get("Title"));
		DataInputStream in = new DataInputStream(stream);
		FormSubmitAction form = null;

		// A 0 tag or the end of the stream (-1) stops the page; a tag with no case reads nothing
		// more.
		for(int tag; (tag = in.read()) > 0;)
		{
			switch(tag)
			{
			case 1:
				this.append(new StringItem(null, in.readUTF()));
				break;
			case 2:
				String label = in.readUTF();
				// Link: text, then URL, then target hint, which "_blank" sends to the platform.
				this.append(button(label, new LinkAction(this, in.readUTF(), in.readUTF()), Item.HYPERLINK));
				break;
			case 3:
				// Image: a 4-byte length, then the image bytes.
				byte[] image = new byte[in.readInt()];
				in.readFully(image);
				this.append(Image.createImage(image, 0, image.length));
				break;
			case 4:
				// Starts a form from two strings (a method and a URL in the tests); fields and
				// buttons up to the next tag 4 belong to it.
				form = new FormSubmitAction(this, in.readUTF(), in.readUTF());
				break;
			case 5:
				// Text field: name, then initial text, up to 256 characters; shown and submitted.
				NamedTextField field = new NamedTextField(in.readUTF(), in.readUTF(), 256, TextField.ANY);
				this.append(field);
				form.addElement(field);
				break;
			case 6:
				// Hidden name and value, submitted but not shown.
				form.addElement(new NamedValue(in.readUTF(), in.readUTF()));
				break;
			case 7:
				// The submit button for the form opened by the last tag 4.
				this.append(button(in.readUTF(), form, Item.BUTTON));
				break;
			}
		}
	}

	private static StringItem button(String label, ItemCommandListener listener, int appearance)
	{
		StringItem item = new StringItem(null, label, appearance);
		// Selecting the item fires this command, labelled like the item, at the listener.
		item.setDefaultCommand(new Command(label, Command.ITEM, 1));
		item.setItemCommandListener(listener);
		return item;
	}

	public final void onHide() { this.deleteAll(); }

	public final void onShow() { this.show(this); }

	// Setting the current screen again, even while the first setting is
	// pending, costs a Form its focus in MicroEmulator: ask once per screen
	private void show(Displayable screen)
	{
		Display display = Display.getDisplay(this.midlet);
		if(display.getCurrent() != screen)
			display.setCurrent(screen);
	}

	/**
	 * The tests wait for this ticker to go before they read the page.
	 */
	final void showProgress() { this.setTicker(new Ticker(Strings.loadingTitle)); }

	final void hideProgress() { this.setTicker(null); }

	/**
	 * Logs an error in the TOC while fewer than MaxReports were logged.
	 *
	 **/

	final void reportError(Exception e)
	{
		RecordStore tocStore = null;

		try
		{
			tocStore = RecordStore.openRecordStore("AdCacheTOC", false);
			// Record 10 counts reports and record 9 holds the limit; both parse as 0 when missing,
			// so with no limit nothing is logged. With a limit of 2, the first two calls log and
			// the third does not.
			int reports = parseInt(AdCache.readStringRecord(tocStore, 10, null), 0);
			if(reports < parseInt(AdCache.readStringRecord(tocStore, 9, null), 0))
			{
				AdCache.writeStringRecord(tocStore, 10, Integer.toString(reports + 1));
				AdCache.appendTocEntry('e', e.toString());
			}
		}
		catch(RecordStoreException rse) {}
		finally { closeStore(tocStore); }
	}

	final void handleError(Exception e)
	{
		this.reportError(e);
		// Replaces whatever was on the form; dismiss then shows the next ad, if any, or proceeds.
		this.deleteAll();
		this.setTitle(Strings.errorTitle);
		this.append(Strings.errorMessage);
		this.addCommand(this.dismissCommand);
		this.show(this);
	}

	// The user refused the connection: go on without ads
	final void handleSecurityException() { this.proceed(); }

	/**
	 * The close helpers skip null and swallow any failure, so they can run in finally blocks.
	 */
	static void closeStore(RecordStore store)
	{
		try { if(store != null) store.closeRecordStore(); }
		catch(Exception e) {}
	}

	static void closeConnection(HttpConnection connection)
	{
		try { if(connection != null) connection.close(); }
		catch(Exception e) {}
	}

	static void closeOutput(OutputStream output)
	{
		try { if(output != null) output.close(); }
		catch(Exception e) {}
	}

	static void closeInput(InputStream input)
	{
		try { if(input != null) input.close(); }
		catch(Exception e) {}
	}

	// Reads until buf is full or the stream ends; returns the bytes read
	static int readFully(InputStream in, int offset, byte[] buf) throws IOException
	{
		int start = offset;
		// Stops when buf is full or read returns 0 or -1; a 4-byte buf and a 2-byte stream return
		// 2.
		for(int n; offset < buf.length && (n = in.read(buf, offset, buf.length - offset)) > 0;)
			offset += n;
		return offset - start;
	}

	/**
	 * The unsigned shift clears the sign bit, so for n > 0 the result lies in 0..n-1.
	 */
	static int randomInt(Random r, int n) { return (r.nextInt() >>> 1) % n; }

	static int parseInt(String s, int d)
	{
		// Null, blank or malformed text gives d.
		try { return Integer.parseInt(s); }
		catch(Exception e) { return d; }
	}

	/**
	 * Only the exact text "true" is true; null gives d.
	 */
	static boolean parseBoolean(String s, boolean d) { return s == null ? d : "true".equals(s); }

	static void encodeUrl(String s, StringBuffer sb)
	{
		byte[] bytes;
		try { bytes = s.getBytes("UTF-8"); }
		catch(UnsupportedEncodingException uee) { bytes = s.getBytes(); }

		for(int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xff;
			// Letters, digits and -_.* pass; every other UTF-8 byte, space included, becomes %XX,
			// so "a b&c" gives a%20b%26c.
			if((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
				sb.append((char)b);
			else
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
		}
	}

	static void appendParam(StringBuffer sb, String name, String value)
	{
		// An & goes before every pair but the first: n1=a%20b%26c&h1=v1.
		if(sb.length() > 0)
			sb.append('&');
		encodeUrl(name, sb);
		sb.append('=');
		encodeUrl(value, sb);
	}
}
