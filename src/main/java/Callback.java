/**
 * This interface is used to handle "callbacks."
 * Objects implementing this interface inform a client
 * object when enclosed asynchronous activities start,
 * finish or fail.
 *
 **/

interface Callback
{
	public void onStart();
	public void onComplete();
	/**
	 * Receives the exception that ended the enclosed activity.
	 */
	public void onError(Exception e);
}
