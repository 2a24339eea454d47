import javax.microedition.lcdui.Command;

/**
 * This callback adds the given command to the client
 * object upon finishing execution of its inner process.
 * 
 **/

final class AddCommandCallback implements Callback
{
	private final Browser owner;
	private final Command command;
	
	public AddCommandCallback(Browser o, Command c)
	{
		this.owner = o;
		this.command = c;
	}
	
	/**
	 * The command is added only on success; failures are reported instead.
	 */
	public final void onComplete()
	{
		this.owner.addCommand(command);
	}
	
	public final void onStart() {}

	public final void onError(Exception e)
	{
		this.owner.reportError(e);
	}
}
