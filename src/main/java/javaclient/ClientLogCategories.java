package javaclient;

/**
 * Defines logging categories used by the client.
 */
public final class ClientLogCategories
{
    public static String CHANNEL = "javaclient.Channel";

    public static String CHANNELSET = "javaclient.ChannelSet";

    public static String CONSUMER = "javaclient.Consumer";

    public static String PRODUCER = "javaclient.Producer";
}
