/*
 * Stand-in for the LiveCycle Data Services flex.messaging.io.http.HttpRequest,
 * which no registry serves. Written from its callers in
 * javaclient.niochannels: an HTTP/1.1 request that writes itself into NIO
 * buffers.
 */
package flex.messaging.io.http;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request: request line, headers, cookies and body.
 */
public class HttpRequest
{
    private final int sequenceId;
    private String method;
    private String requestURI;
    private String httpVersion = "HTTP/1.1";
    private final List<String[]> headers = new ArrayList<String[]>();
    private final List<Cookie> cookies = new ArrayList<Cookie>();
    private byte[] body = new byte[0];
    private byte[] bytes;
    private int written;

    /**
     * Creates a request.
     *
     * @param sequenceId an id for the request
     * @param method the method, or null to set it later
     * @param requestURI the request URI, or null to set it later
     */
    public HttpRequest(int sequenceId, String method, String requestURI)
    {
        this.sequenceId = sequenceId;
        this.method = method;
        this.requestURI = requestURI;
    }

    /**
     * Returns the id given at construction.
     */
    public int getSequenceId()
    {
        return sequenceId;
    }

    /**
     * Sets the method.
     */
    public void setMethod(String value)
    {
        method = value;
    }

    /**
     * Sets the request URI.
     */
    public void setRequestURI(String value)
    {
        requestURI = value;
    }

    /**
     * Sets the HTTP version, "HTTP/1.1" by default.
     */
    public void setHttpVersion(String value)
    {
        httpVersion = value;
    }

    /**
     * Adds a header.
     */
    public void addHeader(String name, String value)
    {
        headers.add(new String[]{name, value});
    }

    /**
     * Adds a header with an int value.
     */
    public void addIntHeader(String name, int value)
    {
        addHeader(name, Integer.toString(value));
    }

    /**
     * Sets the body.
     */
    public void setBody(byte[] value)
    {
        body = value == null ? new byte[0] : value;
    }

    /**
     * Returns the cookies sent in the Cookie header.
     */
    public List<Cookie> getCookies()
    {
        return cookies;
    }

    /**
     * Adds a cookie to send.
     */
    public void addCookie(Cookie cookie)
    {
        cookies.add(cookie);
    }

    /**
     * Writes as much of the request as fits into the buffer.
     *
     * @return true once the whole request has been written
     */
    public boolean doWrite(ByteBuffer output)
    {
        if (bytes == null)
            bytes = serialize();
        int count = Math.min(output.remaining(), bytes.length - written);
        output.put(bytes, written, count);
        written += count;
        return written == bytes.length;
    }

    private byte[] serialize()
    {
        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(requestURI).append(' ').append(httpVersion).append("\r\n");
        for (String[] header : headers)
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        if (!cookies.isEmpty())
        {
            head.append("Cookie: ");
            for (int i = 0; i < cookies.size(); i++)
            {
                if (i > 0)
                    head.append("; ");
                head.append(cookies.get(i).getName()).append('=').append(cookies.get(i).getValue());
            }
            head.append("\r\n");
        }
        head.append("\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream(head.length() + body.length);
        out.writeBytes(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(body);
        return out.toByteArray();
    }
}
