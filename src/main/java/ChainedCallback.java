/**
 * This callback updates the owner's progress state and then
 * forwards each event to the next callback in the chain, if any.
 *  
 **/

final class ChainedCallback implements Callback
{
	private final Browser owner;
	private final Callback next;
	
	public ChainedCallback(Browser o, Callback n)
	{
		this.owner = o;
		this.next = n;
	}

	public final void onComplete() {
		this.owner.hideProgress();
		if(this.next != null)
			this.next.onComplete();
	}
	
	/**
	 * Without a next callback, the owner handles the error itself.
	 */
	public final void onError(Exception e)
	{
		this.owner.hideProgress();
		if(this.next != null)
			this.next.onError(e);
		else
			this.owner.handleError(e);
	}
	
	/**
	 * Progress is shown before the next callback's onStart runs.
	 */
	public final void onStart() {
		this.owner.showProgress();
		if(this.next != null)
			this.next.onStart();
	}
}
