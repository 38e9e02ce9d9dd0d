/*
 * Stand-in for the LiveCycle Data Services flex.messaging.io.http.HttpUtils,
 * which no registry serves. Written from its caller,
 * javaclient.niochannels.NioStreamingAmfChannel, which reads chunk size lines
 * with these tests.
 */
package flex.messaging.io.http;

/**
 * Byte tests used when reading HTTP text.
 */
public class HttpUtils
{
    private HttpUtils()
    {
    }

    /**
     * Tells whether the byte is an ASCII letter.
     */
    public static boolean isAlpha(byte b)
    {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
    }

    /**
     * Tells whether the byte is an ASCII digit.
     */
    public static boolean isDigit(byte b)
    {
        return b >= '0' && b <= '9';
    }

    /**
     * Tells whether the byte is a space or a tab (not CR or LF).
     */
    public static boolean isWS(byte b)
    {
        return b == ' ' || b == '\t';
    }
}
