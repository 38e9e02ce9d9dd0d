/*
 * Stand-in for the LiveCycle Data Services flex.messaging.io.http.Cookie,
 * which no registry serves. Written from its callers in
 * javaclient.niochannels: a cookie's name and value, nothing more.
 */
package flex.messaging.io.http;

/**
 * An HTTP cookie: a name and a value.
 */
public class Cookie
{
    private final String name;
    private final String value;

    /**
     * Creates a cookie.
     */
    public Cookie(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the cookie's name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the cookie's value.
     */
    public String getValue()
    {
        return value;
    }
}
