/*
 * Relays bytes both ways between clients and a loopback target port, so a test can cut live
 * connections with cutAll while the target keeps running. An acceptor thread takes each client
 * connection, opens a matching connection to the target and starts two pump threads, one per
 * direction; all of them are daemon threads. Open sockets are tracked in a copy-on-write list so
 * cutAll can iterate while pumps remove sockets.
 */
package javaclient;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TCP relay on a free loopback port whose connections a test can cut.
 */
public class Relay implements Closeable
{
    /**
     * Port 0 makes the system choose a free port; the socket is bound to loopback only, with a
     * backlog of 50.
     */
    private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    public Relay(int targetPort) throws IOException
    {
        Thread acceptor = new Thread(() ->
        {
            try
            {
                while (true)
                {
                    // accept throws once close() shuts the server socket, which ends this loop.
                    Socket client = serverSocket.accept();
                    Socket target = new Socket(InetAddress.getLoopbackAddress(), targetPort);
                    sockets.add(client);
                    sockets.add(target);
                    pipe(client, target);
                    pipe(target, client);
                }
            }
            catch (IOException closed)
            {
                // The relay was closed.
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    private void pipe(Socket from, Socket to)
    {
        Thread pump = new Thread(() ->
        {
            byte[] buffer = new byte[8192];
            // Closing a socket's stream closes the socket, so leaving this block shuts both ends.
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream())
            {
                int n;
                // read returns -1 at end of stream and throws on a cut socket; either way both
                // sockets are then closed, which ends the opposite pump's read too.
                while ((n = in.read(buffer)) >= 0)
                    out.write(buffer, 0, n);
            }
            catch (IOException cut)
            {
                // The connection was cut.
            }
            cut(from);
            cut(to);
        });
        pump.setDaemon(true);
        pump.start();
    }

    /**
     * Close errors are ignored, and removal keeps the list to open sockets. Both pumps and cutAll
     * may cut the same socket, and a second close has no effect.
     */
    private void cut(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException ignore)
        {
        }
        sockets.remove(socket);
    }

    /**
     * Cuts every connection made through the relay so far.
     */
    public void cutAll()
    {
        for (Socket socket : sockets)
            cut(socket);
    }

    public void close() throws IOException
    {
        // Connections are cut before the server socket closes, and that close then ends the
        // acceptor.
        cutAll();
        serverSocket.close();
    }
}
