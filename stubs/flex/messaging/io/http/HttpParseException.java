/*
 * Stand-in for the LiveCycle Data Services
 * flex.messaging.io.http.HttpParseException, which no registry serves.
 * Written from its callers in javaclient.niochannels.
 */
package flex.messaging.io.http;

/**
 * Thrown when an HTTP response cannot be parsed.
 */
public class HttpParseException extends Exception
{
    private static final long serialVersionUID = 6075304387530329532L;

    /**
     * Creates the exception with a message.
     */
    public HttpParseException(String message)
    {
        super(message);
    }
}
