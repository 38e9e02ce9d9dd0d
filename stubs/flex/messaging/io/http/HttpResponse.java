/*
 * Stand-in for the LiveCycle Data Services flex.messaging.io.http.HttpResponse,
 * which no registry serves. Written from its callers in
 * javaclient.niochannels: a parsed response's status, body and cookies.
 */
package flex.messaging.io.http;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP response, as built by <code>HttpResponseParser</code>.
 */
public class HttpResponse
{
    private final int statusCode;
    private final List<Cookie> cookies = new ArrayList<Cookie>();
    private byte[] body = new byte[0];

    HttpResponse(int statusCode)
    {
        this.statusCode = statusCode;
    }

    /**
     * Returns the status code.
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Returns the whole body; an empty array if there is none.
     */
    public byte[] getBody()
    {
        return body;
    }

    /**
     * Returns the cookies of the Set-Cookie headers.
     */
    public List<Cookie> getCookies()
    {
        return cookies;
    }

    void setBody(byte[] value)
    {
        body = value;
    }

    void addCookie(Cookie cookie)
    {
        cookies.add(cookie);
    }
}
