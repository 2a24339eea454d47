/*
 * Opens or creates a record store named by the first argument and writes six string fields and
 * then the content bytes into it, at record positions 1 to 7. Any failure is caught and kept, not
 * thrown, so a caller reads getError() once run() has returned. The store is passed to
 * Browser.closeStore whether or not the writes succeeded.
 */
import javax.microedition.rms.RecordStore;

/**
 * Writes one ad into its own RecordStore. It runs as a thread
 * while the rest of the batch is read, or directly through run().
 *
 **/

final class AdWriter extends Thread
{
	private final String name;
	private final String context;
	String transactionIds;
	String placement;
	String count;
	String expiryDate;
	String contentType;
	byte[] content;
	/**
	 * Stays null unless run() caught a Throwable.
	 */
	private Throwable error;

	public AdWriter(String n, String ctx, String ids, String mode, String cnt, String expiry, String type, byte[] data)
	{
		this.name = n;
		this.context = ctx;
		this.transactionIds = ids;
		this.placement = mode;
		this.count = cnt;
		this.expiryDate = expiry;
		this.contentType = type;
		this.content = data;
	}

	public final void run()
	{
		// Starts as null so the finally block still has a value to pass on if opening the store
		// fails.
		RecordStore adStore = null;

		try
		{
			// The true argument creates the store if none with this name exists.
			adStore = RecordStore.openRecordStore(this.name, true);
			AdCache.writeStringRecord(adStore, 1, this.context);
			AdCache.writeStringRecord(adStore, 2, this.transactionIds);
			AdCache.writeStringRecord(adStore, 3, this.placement);
			AdCache.writeStringRecord(adStore, 4, this.count);
			AdCache.writeStringRecord(adStore, 5, this.expiryDate);
			AdCache.writeStringRecord(adStore, 6, this.contentType);
			AdCache.writeRecord(adStore, 7, this.content);
		}
		catch(Throwable t) { this.error = t; }
		finally { Browser.closeStore(adStore); }
	}

	public final Throwable getError() { return this.error; }
}
