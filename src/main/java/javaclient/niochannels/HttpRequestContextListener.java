package javaclient.niochannels;

import flex.messaging.io.http.HttpResponse;

/**
 * Provides status updates on the progress of an HTTP request. An HTTP request
 * context carries a listener of this type along with the request.
 */
public interface HttpRequestContextListener
{
    /**
     * Invoked when the request fails.
     * 
     * @param cause
     *            The cause of the failure.
     */
    public void requestFailed(Exception cause);

    /**
     * Invoked when the response for this request is received.
     * 
     * @param response
     *            The HTTP response.
     */
    public void responseReceived(HttpResponse response);
}
