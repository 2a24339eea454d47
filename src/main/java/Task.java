/**
 * An activity of the browser that runs on its own thread and
 * informs a Callback when it starts, finishes or fails.
 *
 **/

abstract class Task implements Runnable
{
	protected final Browser owner;
	private Callback callback;

	public Task(Browser o) { this.owner = o; }

	protected abstract void execute();

	public final void start(Callback c)
	{
		this.callback = c;
		new Thread(this).start();
	}

	public final void run()
	{
		this.callback.onStart();
		try { this.execute(); }
		catch(Exception e) { this.callback.onError(e); return; }
		this.callback.onComplete();
	}
}
