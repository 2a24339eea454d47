/**
 * The texts that the browser shows.
 *
 **/

final class Strings
{
	static final String errorTitle = "Error";
	static final String errorMessage = "The ads could not be loaded.";
	static final String loadingTitle = "Loading...";
	static final String dismiss = "Continue";
}
