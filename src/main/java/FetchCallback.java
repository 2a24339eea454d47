import java.io.InputStream;

/**
 * This interface receives the response of an HTTP request
 * made through the gateway.
 *
 **/

interface FetchCallback
{
	public void onResponse(int statusCode, String responseUrl, String httpMethod, InputStream stream);
}
