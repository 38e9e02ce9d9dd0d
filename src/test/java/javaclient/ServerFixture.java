package javaclient;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The stand-in server, serving "chat" and "news", started for the test class in its own process.
 */
public abstract class ServerFixture extends ClientFixture
{
    /**
     * Static, so one server process is shared by all tests of a class.
     */
    protected static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new TestServer("chat,news");
    }

    @AfterClass
    public static void stopServer()
    {
        server.close();
    }
}
