import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class owns the cache of advertisements, which is kept in
 * a TOC RecordStore and several ad-specific RecordStores. The
 * entire download cycle is handled here.
 * 
 **/

public final class AdCache implements ContentSink, Callback
{
	private final Browser owner;
	// Ads kept in memory, keyed by their record store name
	private Hashtable adsByRecord = new Hashtable();
	// Temporary list of ads to be transferred into the RMS
	private Vector pendingIds;
	// Reference to the loader thread
	private AdWriter loader;
	// Header information for the current ad
	private Hashtable headers;
	// Menu data (also cached here)
	private byte[] menuData;
	// Number used for naming the next ad record store
	private byte recordCounter;
	// Flag for whether we should immediately show ads after fetching them
	private boolean showImmediately;

	/**
	 * This method is used to append the value associated with the key,
	 * together with the current time, to the list in the meta information
	 * record of TOC.
	 * 
	 **/
	
	public static void appendTocEntry(char key, String value)
	{
		// A null value leaves the log untouched.
		if(value == null)
			return;
		
		RecordStore tocStore = null;
		
		try
		{								
			// false means the TOC must already exist; if it doesn't, the exception is swallowed
			// and nothing is logged.
			tocStore = RecordStore.openRecordStore("AdCacheTOC", false);

			// Record 5 is a space-separated log of key=value@millis entries. Appending 'a', "0" at
			// 2000 to "a=0@1000" gives "a=0@1000 a=0@2000".
			StringBuffer newInfo = new StringBuffer(readStringRecord(tocStore, 5, ""));
								
			// The separator goes only between entries, so the first entry has no leading space.
			if(newInfo.length() > 0)
				newInfo.append(' ');
			
			newInfo.append(key).append('=').append(value).append('@').append(new Date().getTime());
			
			writeStringRecord(tocStore, 5, newInfo.toString());
		}
		
		catch(RecordStoreException rse) {}
		
		finally { Browser.closeStore(tocStore); }
	}
	
	/**
	 * Determines whether the AdCacheTOC stores a seemingly valid set of
	 * cached ads.
	 * 
	 **/
	
	public static boolean hasCachedAds()
	{
		RecordStore tocStore = null;
		
		try
		{
			tocStore = RecordStore.openRecordStore("AdCacheTOC", false);
			// Cached ads count as present only if all three header records (1 to 3) are readable.
			return (readStringRecord(tocStore, 1, null) != null
					&& readStringRecord(tocStore, 2, null) != null
					&& readStringRecord(tocStore, 3, null) != null);
		}
		catch(RecordStoreException rse) { return false; }
	}
	
	/**
	 * Reads in the TOC's header info and returns it in an array.
	 * 
	 **/
	
	public static String[] readTocHeader()
	{
		RecordStore tocStore = null;
		
		try
		{
			tocStore = RecordStore.openRecordStore("AdCacheTOC", false);
			// The order is records 1, 2, 3, which saveToc fills with key, version and gateway. Any
			// element may be null, and the whole result is null when the TOC is absent.
			return new String[] { readStringRecord(tocStore, 1, null),
			                      readStringRecord(tocStore, 2, null),
			                      readStringRecord(tocStore, 3, null) };
		}
		catch(RecordStoreException rse) { return null; }
	}
	
	/**
	 * Returns a DataInputStream for reading the content
	 * of the ad menu in the TOC RecordStore.
	 * 
	 **/
	
	public static DataInputStream readTocData()
	{
		RecordStore tocStore = null;
		byte[] data = null;
		
		try
		{
			tocStore = RecordStore.openRecordStore("AdCacheTOC", false);
			
			// Record 11 holds the menu bytes written by onShow.
			if((data = readRecordBytes(tocStore, 11, null)) == null)
				return null;
			else
				return new DataInputStream(new ByteArrayInputStream(data));
		}
		catch(Exception e) { return null; }
	}
	
	/**
	 * Selects the cached ads that may be shown now and passes them to
	 * the browser. If none qualify, the ad record stores are deleted.
	 * 
	 **/
	
	public final boolean loadCachedAds(Browser browser, boolean atStart)
	{
		RecordStore tocStore = null;
		
		try
		{
			tocStore = RecordStore.openRecordStore("AdCacheTOC",
				false);
			
			// Record 8 is the ConcurrentAds limit; it is 1 when missing or non-numeric.
			int maxCache = readIntRecord(tocStore, 8, 1);
			// Record 4 holds one byte per ad, and each ad lives in the store named "AdCache" plus
			// that byte.
			byte[] ids = readRecordBytes(tocStore, 4, null);
			byte[] selected = selectAdIds(ids, maxCache, atStart);
			
			// With nothing showable, every listed ad store is deleted.
			if(selected.length == 0)
			{				
				if(ids != null)
					for(int i = 0; i < ids.length; i++) {
						RecordStore.deleteRecordStore("AdCache" + ids[i]);
					}
				return false;
			}
			
			browser.showAds(selected, atStart);
			return true;
		}
		catch(RecordStoreFullException rsfe)
		{ browser.reportError(rsfe); return false; }
		catch(RecordStoreNotFoundException rsnfe) { return false; }
		catch(RecordStoreException rse)
		{ browser.reportError(rse); return false; }
		finally
		{ Browser.closeStore(tocStore); }
	}
	
	/**
	 * Decrements an ad's remaining count, sets the browser's ID from
	 * the ad's transaction IDs and returns the ad's stored content.
	 * 
	 **/
	
	public final Object[] loadAd(Browser browser, String id)
	{
		AdWriter existing;
		int repeats;
		String ids;
		String contentType;
		byte[] content;
				
		// Ads with "mx" or "st" placement are read from their in-memory writer; both paths
		// decrement the remaining count.
		if((existing = (AdWriter)adsByRecord.get(id)) == null)
		{
			RecordStore adStore = null;
			
			try
			{
				adStore = RecordStore.openRecordStore(id, false);
				// Record 4 of an ad store is its remaining count, taken as 1 when missing. It is
				// written back before the other reads.
				repeats = readIntRecord(adStore, 4, 1) - 1;
				writeIntRecord(adStore, 4, repeats);
				// Record 2 holds comma-separated transaction IDs, record 6 the content type and
				// record 7 the content.
				ids = readStringRecord(adStore, 2, null);
				contentType = readStringRecord(adStore, 6, null);
				content = readRecordBytes(adStore, 7, null);
			}
			catch(RecordStoreException rse)
			{ browser.reportError(rse); return null; }
			finally { Browser.closeStore(adStore); }
		}
		else
		{
			repeats = parseIntOr(existing.count, 1) - 1;
			existing.count = Integer.toString(repeats);
			ids = existing.transactionIds;
			contentType = existing.contentType;
			content = existing.content;
		}
		
		if(ids != null)
		{
			Vector params = new Vector();
			StringBuffer param = new StringBuffer();
			// Empty pieces are kept, so "a,,b" yields three IDs.
			for(int pos = 0; pos < ids.length(); pos++)
			{	char b;
				if((b = ids.charAt(pos)) == ',')
				{ params.addElement(param.toString()); param.setLength(0); }
				else
					param.append(b);
			}
			
			// The last piece has no trailing comma, so it is added here; a string without commas
			// yields one ID.
			params.addElement(param.toString());
			int targetIndex;
			// The ID is picked from the front by shows used. With 3 IDs, remaining counts 2, 1, 0
			// give indices 0, 1, 2. Any out-of-range result falls back to 0.
			if((targetIndex = params.size() - repeats - 1) >= params.size()
					|| targetIndex < 0)
				targetIndex = 0;
			
			browser.setID(((String)params.elementAt(targetIndex)).trim());
		}
		
		// Either element may be null if its record is missing.
		return new Object[] { contentType, content };
	}
	
	/**
	 * Returns the ads with count above 0, not expired and allowed at this moment. If more than
	 * maxCache qualify, a random subset of maxCache is returned.
	 */
	private byte[] selectAdIds(byte[] ids, int maxCache, boolean atStart)
	{
		if(ids == null)
			return new byte[0];
		
		// current time for the expiry check
		long then = new Date().getTime();
		
		// collect ads that have repeats left, have not expired and fit the placement
		RecordStore adStore = null;
		Vector adIds = new Vector();
		
		for(int pos = 0; pos < ids.length; pos++) {
			byte id = ids[pos];
			String tmpId = "AdCache" + id;
			String mode = null;
			long expiry = 0;
			int repeat = 0;
			AdWriter o;
			
			if((o = (AdWriter)adsByRecord.get(tmpId)) == null)
			{
				try
				{
					// If the store can't be read, repeat stays 0 and the ad is dropped.
					adStore = RecordStore.openRecordStore("AdCache" + id, false);
					repeat = readIntRecord(adStore, 4, 1);
					mode = readStringRecord(adStore, 3, null);
					// A missing expiry means the ad never expires.
					expiry = readLongRecord(adStore, 5, Long.MAX_VALUE);
				}
				catch(RecordStoreException rse) {}
				finally { Browser.closeStore(adStore); }
			}
			else
			{
				repeat = parseIntOr(o.count, 1);
				expiry = parseLongOr(o.expiryDate, Long.MAX_VALUE);
				mode = o.placement;
			}
			
			// "st" ads show only at start and "en" ads only when not at start; any other placement
			// shows at either time.
			if(repeat > 0 && expiry >= then)
				if(!"st".equals(mode) || atStart)
					if(!"en".equals(mode) || !atStart)
						adIds.addElement(new Byte(id));
		}
			
		// A maxCache of 0 or less with any qualifying ad yields an empty selection.
		if(maxCache >= adIds.size())
			// all ads fit into cache
			return toByteArray(adIds);
		
		// too many ads, we must make a choice
		else
		{
			Vector finalAdIds = new Vector();
			Random rand = new Random();
			for(int i = 0; i < maxCache; i++)
			{
				// pick an ad that has not been chosen yet
				Byte nextId;
				// Draws are repeated until an unchosen ID appears. Byte compares by value, and
				// maxCache is below the list size here.
				do { nextId = (Byte)adIds.elementAt(Browser.randomInt(rand, adIds.size())); }
				while(finalAdIds.contains(nextId));
				
				finalAdIds.addElement(nextId);
			}
				
			// cached ads have been selected by random approach
			return toByteArray(finalAdIds);
		}
	}

	/**
	 * Returns null on any failure.
	 */
	private static byte[] readRecordBytes(RecordStore store, int index, byte[] err)
	{
		try { return store.getRecord(index); }
		catch(Exception e) { return null; }
	}
	
	/**
	 * A missing or non-numeric record yields 1.
	 */
	private static int readIntRecord(RecordStore store, int index, int err)
	{ return parseIntOr(readStringRecord(store, index, null), 1); }
	
	private static int parseIntOr(String value, int err)
	{
		try { return Integer.parseInt(value); }
		catch(Exception e) { return err; }
	}
	
	public static long readLongRecord(RecordStore store, int index, long err)
	{ return parseLongOr(readStringRecord(store, index, null), err); }
	
	private static long parseLongOr(String value, long err)
	{
		try { return Long.parseLong(value); }
		catch(Exception e) { return err; }
	}
	
	/**
	 * Bytes are decoded with the platform default encoding, matching getBytes in
	 * writeStringRecord. Any failure returns err.
	 */
	public static String readStringRecord(RecordStore store, int index, String err)
	{
		try { return new String(store.getRecord(index)); }
		catch(Exception e) { return err; }
	}
	
	/**
	 * This method saves the three header strings into records 1 to 3
	 * of the TOC.
	 * 
	 **/
	
	public static boolean saveToc(String key, String gateway, String version) throws RecordStoreException
	{
		// If any argument is null, the TOC is left untouched.
		if(key == null || gateway == null || version == null)
			return false;
		
		RecordStore tocStore = null;
		
		try
		{			
			// true creates the TOC if it doesn't exist.
			tocStore = RecordStore.openRecordStore("AdCacheTOC", true);
			
			// Version goes to record 2 and gateway to record 3, which is not the parameter order.
			writeStringRecord(tocStore, 1, key);
			writeStringRecord(tocStore, 2, version);
			writeStringRecord(tocStore, 3, gateway);
		}
		
		finally { Browser.closeStore(tocStore); }
		return true;
	}
	
	/**
	 * Record IDs are 1-based and sequential. An existing index is overwritten; otherwise empty
	 * records pad up to it. For example, next ID 3 and index 5 adds empty records 3 and 4, then
	 * the data as 5. Null is stored as empty.
	 */
	public static void writeRecord(RecordStore store, int index, byte[] bytes) throws RecordStoreException
	{
		if(bytes == null)
			bytes = new byte[0];
		
		if(store.getNextRecordID() > index)
			store.setRecord(index, bytes, 0, bytes.length);
		else
		{
			while(store.getNextRecordID() < index)
				try { store.addRecord(new byte[0], 0, 0); }
				catch(RecordStoreException rse) {
					throw new RecordStoreException("Failed at addRecord part 1.\n\n"
							+ rse);
				}
			try {
				// consider 1 based index
				store.addRecord(bytes, 0, bytes.length);
			}
			catch(RecordStoreException rse) {
				throw new RecordStoreException("Failed at addRecord part 2.\n\n"
						+ rse);
			}
		}
	}
	
	private static void writeIntRecord(RecordStore store, int index, int value) throws RecordStoreException
	{ writeStringRecord(store, index, Integer.toString(value)); }
	
	public static void writeStringRecord(RecordStore store, int index, String value) throws RecordStoreException
	{
		byte[] bytes = null;
		
		if(value != null)
			bytes = value.getBytes();
		
		writeRecord(store, index, bytes);
	}
	
	private static byte[] toByteArray(Vector nums)
	{
		byte[] ret = new byte[nums.size()];
		for(int i = 0; i < ret.length; i++)
			ret[i] = ((Byte)nums.elementAt(i)).byteValue();
		return ret;
	}
	
	public AdCache(Browser o) { this.owner = o; }
	
	/**
	 * Rejects negative lengths and any length that would overflow int once extra is added; with
	 * extra 64 the maximum is Integer.MAX_VALUE - 64.
	 */
	private static int checkedLength(long length, int extra) throws IOException
	{
		if(length < 0 || length > (long)Integer.MAX_VALUE - extra)
			throw new IOException("Invalid content length: " + length);
		return (int)length;
	}
	
	public final void loadPart(Hashtable headers, String type, long length,
			InputStream content) throws IOException
	{
		if(type.equals("application/vnd.hovr.menu+options"))
		{
			// onShow reads Interval, ConcurrentAds and other values from these headers, so a menu
			// part must arrive before onShow.
			this.headers = headers;
			this.menuData = new byte[checkedLength(length, 0)];
			Browser.readFully(content, 0, this.menuData);
		}
		else if(type.equals("application/vnd.hovr.binary+xhtml")
				|| type.startsWith("image"))
		{
			String count = (String)headers.get("Count");
			String urls = (String)headers.get("TransactionIDs");
			String mode = (String)headers.get("GamePlacement");
			String expiry = (String)headers.get("ExpiryDate");
					
			// The initial size guesses 30 bytes per header.
			ByteArrayBuffer staging = new ByteArrayBuffer(headers.size()*30);
			DataOutputStream wr = new DataOutputStream(staging);
			// Record layout is recordHeader bytes, UTF key/value pairs, an empty key as
			// terminator, the UTF type, a long length, then the content, plus 64 spare bytes.
			for(int h = 0; h < Browser.recordHeader.length; h++)
				wr.writeByte(Browser.recordHeader[h]);
			for(Enumeration enu = headers.keys(); enu.hasMoreElements();) {
				String key = (String)enu.nextElement();
				String value = (String)headers.get(key);
				wr.writeUTF(key);
				wr.writeUTF(value);
			}
			
			wr.writeUTF("");
			wr.writeUTF(type);
			wr.writeLong(length);
			
			final byte[] contentBytes = new byte[staging.getCount()
			                                     + checkedLength(length, staging.getCount() + 64) + 64];
			System.arraycopy(staging.getBuffer(), 0, contentBytes, 0, staging.getCount());
			Browser.readFully(content, staging.getCount(), contentBytes);
			// The counter is incremented first, so the first ad is AdCache1. As a byte it wraps
			// from 127 to -128. pendingIds must be set by onHide before any ad part arrives.
			recordCounter++;
			this.pendingIds.addElement(new Byte(recordCounter));

			AdWriter writer = new AdWriter
				("AdCache" + recordCounter, owner.getContext(), urls, mode, count, expiry, type, contentBytes);
			
			// Other placements are written by one loader thread at a time. waitForLoader finishes
			// the previous writer, rethrowing its error, before the next one starts.
			if("mx".equals(mode) || "st".equals(mode))
			{
				// kept in memory; runAll() runs these later
				this.adsByRecord.put("AdCache" + recordCounter, writer);
			}
			else
			{
				this.waitForLoader();
				this.loader = writer;
				this.loader.start();
			}
		}
	}

	public final void onShow() {
		// The last writer must finish before the TOC lists its ID.
		this.waitForLoader();
		
		RecordStore tocStore = null;
		try {
			tocStore = RecordStore.openRecordStore("AdCacheTOC", true);
			writeRecord(tocStore, 4, toByteArray(this.pendingIds));
			// Starts a fresh log for the new cache.
			writeStringRecord(tocStore, 5, "");
			
			long then = new Date().getTime();
			
			// time of caching
			writeStringRecord(tocStore, 6, Long.toString(then));
			// next update interval
			writeStringRecord(tocStore, 7, (String)this.headers.get("Interval"));
			// concurrent ad limit
			writeStringRecord(tocStore, 8, (String)this.headers.get("ConcurrentAds"));
			// report limit
			writeStringRecord(tocStore, 9, (String)this.headers.get("MaxReports"));
			// reset report counter
			writeIntRecord(tocStore, 10, 0);
			// accompanying menu
			writeRecord(tocStore, 11, this.menuData);
			
			// Defaults to true when the header is absent or unparsable.
			this.showImmediately = Browser.parseBoolean((String)this.headers
				.get("ShowAdsImmediately"), true);
			
		} catch(RecordStoreException rse) {
			throw new RuntimeException("Failed to create record store.\n\n" + rse.toString());
		} catch(Exception e) {
			throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
		} finally {
			// These fields are cleared even on failure, so the next cycle needs onHide again.
			this.menuData = null;
			this.headers = null;
			this.pendingIds = null;
			Browser.closeStore(tocStore);
		}
	}

	/**
	 * Starts the pending list that loadPart appends to.
	 */
	public final void onHide() { this.pendingIds = new Vector(); }

	public final void onComplete() {
		// When ads aren't shown now or none qualify, 'a'=0 is logged and the controller proceeds.
		if(!this.showImmediately
		|| !this.loadCachedAds(this.owner, true)) {
			appendTocEntry('a', "0");
			this.owner.getController().proceed();
		}
	}
	
	public final void onError(Exception e) {
		if(e instanceof SecurityException) {
			this.owner.handleSecurityException();
		} else {
			appendTocEntry('a', "0");
			this.owner.reportError(e);
			this.owner.deleteAll();
			this.owner.setTitle(Strings.errorTitle);
			this.owner.append(Strings.errorMessage);
			this.owner.addCommand(this.owner.dismissCommand);
		}
	}
	public final void onStart() {}
	
	/**
	 * Failures surface as RuntimeException. The loader is cleared only on success, so a failed
	 * writer rethrows on every later call.
	 */
	private void waitForLoader()
	{
		if(this.loader != null) {
			if(this.loader.isAlive()) {
				try { this.loader.join();
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie.toString());
				}
			}
			
			Throwable thr;
			if((thr = this.loader.getError()) != null)
				throw new RuntimeException(thr.toString());
			// prepare for next loader cycle
			this.loader = null;
		}
	}
	
	/**
	 * Runs each in-memory writer on the caller's thread, in Hashtable order.
	 */
	public final void runAll() {
		for(Enumeration enu = this.adsByRecord.elements(); enu.hasMoreElements();) {
			((AdWriter)enu.nextElement()).run();
		}
	}
}
