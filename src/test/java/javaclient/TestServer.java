/*
 * Runs messageserver.MessageServer in a child JVM with the test classpath, on two ports chosen up
 * front, and lets tests wait for what it prints. A reader thread echoes each output line and
 * appends it under the list's monitor, then notifies waiters; awaitLine and count search that
 * list. The constructor returns only after a line containing "listening" has appeared.
 */
package javaclient;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in message server, started in its own process on free loopback ports.
 */
public class TestServer implements Closeable
{
    public final int httpPort = freePort();

    public final int rtmpPort = freePort();

    private final List<String> lines = new ArrayList<String>();

    private final Process process;

    public TestServer(String destinations) throws Exception
    {
        // Uses the same java executable that runs the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The arguments are the HTTP port, the RTMP port and the comma-separated destinations;
        // stderr is merged into stdout so the reader sees both.
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "messageserver.MessageServer",
                String.valueOf(httpPort), String.valueOf(rtmpPort), destinations).redirectErrorStream(true).start();
        Thread reader = new Thread(() ->
        {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = in.readLine()) != null)
                {
                    System.out.println(line);
                    // Lines are never removed, so awaitLine also matches lines printed before it
                    // was called, including ones an earlier wait already matched.
                    synchronized (lines)
                    {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            }
            catch (Exception ignore)
            {
            }
        });
        reader.setDaemon(true);
        reader.start();
        awaitLine("listening");
    }

    /**
     * Waits up to ten seconds for a printed line holding the fragment and returns it.
     */
    public String awaitLine(String fragment) throws InterruptedException
    {
        // The deadline is fixed once; each wake rescans the whole list and waits only for the time
        // still left.
        long end = System.currentTimeMillis() + 10000;
        synchronized (lines)
        {
            while (true)
            {
                for (String line : lines)
                {
                    if (line.contains(fragment))
                        return line;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("The server printed no line with: " + fragment);
                // wait releases the monitor so the reader can append; it returns on notifyAll or
                // when the remaining time runs out.
                lines.wait(left);
            }
        }
    }

    /**
     * Counts the printed lines holding the fragment.
     */
    public int count(String fragment)
    {
        synchronized (lines)
        {
            return (int) lines.stream().filter(line -> line.contains(fragment)).count();
        }
    }

    /**
     * Stops the server as a user does, which runs its shutdown.
     */
    public void close()
    {
        // waitFor blocks until the process exits; an interrupt while waiting is swallowed.
        process.destroy();
        try
        {
            process.waitFor();
        }
        catch (InterruptedException ignore)
        {
        }
    }

    public static int freePort()
    {
        // Port 0 asks the system for a free port; the socket closes on return, so the port is free
        // but not held.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
