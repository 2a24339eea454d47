import javax.microedition.lcdui.Command;

/**
 * This class allows the MIDlet to pinpoint the origin
 * of certain artificial commands, removing the need
 * to check for labels to determine the command type.
 *
 **/

final class NamedCommand extends Command
{
	/**
	 * Null for commands made with the four-argument constructor.
	 */
	private final String adUrl;
	private final String targetUrl;
	private final String clickHint;
	private final Runnable onSelect;

	private NamedCommand(String originUrl, int type, int prio, String destination, String clickHint, String label, Runnable r)
	{
		super(label, type, prio);
		this.adUrl = originUrl;
		this.targetUrl = destination;
		this.clickHint = clickHint;
		this.onSelect = null;
	}
	
	public NamedCommand(String orig, int type, int prio, String dest, String clickHint, String label)
	{
		this(orig, type, prio, dest, clickHint, label, null);
	}
	
	/**
	 * getAdUrl and getClickHint return null for these.
	 */
	public NamedCommand(String dest, String label, int type, int prio)
	{
		this(null, type, prio, dest, null, label, null);
	}
	
	public final String getAdUrl()		{ return this.adUrl; }
	
	public final String getClickHint()	{ return this.clickHint; }
	
	public final String getTargetUrl()	{ return this.targetUrl; }
	
	public final Runnable getOnSelect()	{ return this.onSelect; }
}
