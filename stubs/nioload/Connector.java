/*
 * Stand-in for the nioload NIO client library, which no registry serves.
 * Written from its callers in javaclient.niochannels: a java.nio selector
 * loop on one daemon thread that connects, reads and writes for protocol
 * handlers.
 */
package nioload;

import flex.messaging.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Makes TCP connections for protocol handlers and runs their I/O on one
 * thread.
 */
public class Connector
{
    static final int BUFFER_SIZE = 64 * 1024;
    private static final String LOG_CATEGORY = "nioload.Connector";

    private final ConcurrentLinkedQueue<Connection> pendingConnects = new ConcurrentLinkedQueue<Connection>();
    private final ConcurrentLinkedQueue<Connection> scheduled = new ConcurrentLinkedQueue<Connection>();
    private final List<Connection> connecting = new ArrayList<Connection>();
    private final ByteBuffer input = ByteBuffer.allocate(BUFFER_SIZE);
    private volatile Selector selector;
    private volatile boolean running;
    private Thread thread;

    /**
     * Creates a connector; call start() to run it.
     */
    public Connector()
    {
    }

    /**
     * Starts the I/O thread.
     */
    public synchronized void start()
    {
        if (thread != null)
            return;
        final Selector newSelector;
        try
        {
            newSelector = Selector.open();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        selector = newSelector;
        running = true;
        thread = new Thread(() -> run(newSelector), "nioload.Connector");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the I/O thread and closes its connections.
     */
    public void stop()
    {
        Thread stopped;
        synchronized (this)
        {
            stopped = thread;
            thread = null;
            running = false;
        }
        if (stopped == null)
            return;
        wakeup();
        if (stopped != Thread.currentThread())
        {
            try
            {
                stopped.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Connects the handler to the address on a new connection. Returns at
     * once; the handler is told the outcome on the I/O thread.
     *
     * @param timeoutMillis the connect timeout, or -1 for none
     */
    public void connect(InetSocketAddress address, ProtocolHandler<?, ?> handler, int timeoutMillis)
    {
        Connection connection = new Connection(this, handler, address, timeoutMillis);
        handler.connection = connection;
        pendingConnects.add(connection);
        wakeup();
    }

    void schedule(Connection connection)
    {
        if (connection.scheduled.compareAndSet(false, true))
        {
            scheduled.add(connection);
            wakeup();
        }
    }

    private void wakeup()
    {
        Selector current = selector;
        if (current != null)
            current.wakeup();
    }

    //--------------------------------------------------------------------------
    //
    // I/O thread
    //
    //--------------------------------------------------------------------------

    private void run(Selector selector)
    {
        while (running)
        {
            Connection connection;
            while ((connection = pendingConnects.poll()) != null)
                register(selector, connection);

            // Only what was scheduled before this turn; callbacks that ask
            // again are served in the next turn.
            for (int n = scheduled.size(); n > 0 && (connection = scheduled.poll()) != null; n--)
            {
                connection.scheduled.set(false);
                service(connection);
            }

            long timeout = expireConnects();
            try
            {
                selector.select(timeout);
            }
            catch (IOException e)
            {
                warn(null, "select", e);
            }
            for (SelectionKey key : selector.selectedKeys())
                handleKey(key);
            selector.selectedKeys().clear();
        }
        shutdown(selector);
    }

    private void register(Selector selector, Connection connection)
    {
        try
        {
            connection.channel = SocketChannel.open();
            connection.channel.configureBlocking(false);
            connection.key = connection.channel.register(selector, 0, connection);
        }
        catch (IOException e)
        {
            failConnect(connection, e);
            return;
        }
        try
        {
            connection.handler.connected();
        }
        catch (RuntimeException e)
        {
            warn(connection, "connected", e);
        }
        try
        {
            if (connection.channel.connect(connection.address))
            {
                established(connection);
            }
            else
            {
                connection.key.interestOps(SelectionKey.OP_CONNECT);
                if (connection.timeoutMillis > 0)
                    connection.deadline = System.currentTimeMillis() + connection.timeoutMillis;
                connecting.add(connection);
            }
        }
        catch (Exception e)
        {
            // IOException, or UnresolvedAddressException for an unknown host.
            failConnect(connection, e);
            return;
        }
        if (connection.closeMode.get() != Connection.OPEN)
            schedule(connection);
    }

    private void established(Connection connection)
    {
        connecting.remove(connection);
        connection.established = true;
        connection.key.interestOps(SelectionKey.OP_READ);
        try
        {
            connection.handler.connectionEstablished();
        }
        catch (RuntimeException e)
        {
            warn(connection, "connectionEstablished", e);
        }
        if (connection.writeRequested || connection.closeMode.get() != Connection.OPEN)
            schedule(connection);
    }

    /**
     * Fails the connects whose deadline has passed and returns how long the
     * selector may wait for the next deadline (0: no deadline).
     */
    private long expireConnects()
    {
        long now = System.currentTimeMillis();
        long next = 0;
        for (Connection connection : new ArrayList<Connection>(connecting))
        {
            if (connection.deadline == 0)
                continue;
            long left = connection.deadline - now;
            if (left <= 0)
                failConnect(connection, new SocketTimeoutException("Connect timed out"));
            else if (next == 0 || left < next)
                next = left;
        }
        return next;
    }

    private void handleKey(SelectionKey key)
    {
        Connection connection = (Connection) key.attachment();
        try
        {
            if (!key.isValid())
                return;
            if (key.isConnectable())
            {
                try
                {
                    connection.channel.finishConnect();
                }
                catch (IOException e)
                {
                    failConnect(connection, e);
                    return;
                }
                established(connection);
                return;
            }
            if (key.isReadable())
            {
                input.clear();
                if (connection.channel.read(input) < 0)
                {
                    closeNow(connection);
                    return;
                }
                input.flip();
                if (input.hasRemaining())
                    connection.handler.doRead(input);
            }
            if (key.isValid() && key.isWritable())
                service(connection);
        }
        catch (IOException e)
        {
            closeNow(connection);
        }
        catch (RuntimeException e)
        {
            warn(connection, "I/O", e);
        }
    }

    /**
     * Carries out what was asked of the connection: a close, a write, or the
     * rest of an unfinished write.
     */
    private void service(Connection connection)
    {
        if (connection.closed || connection.key == null)
            return;
        try
        {
            if (connection.closeMode.get() == Connection.CLOSE_NOW)
            {
                closeNow(connection);
                return;
            }
            if (!connection.established)
                return;
            if (!connection.writing && connection.writeRequested)
            {
                connection.writeRequested = false;
                connection.output.clear();
                connection.handler.doWrite(connection.output);
                connection.output.flip();
                connection.writing = true;
            }
            if (connection.writing)
            {
                connection.channel.write(connection.output);
                if (connection.output.hasRemaining())
                {
                    connection.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    return;
                }
                connection.key.interestOps(SelectionKey.OP_READ);
                connection.writing = false;
                connection.handler.writeComplete();
            }
            if (connection.closeMode.get() == Connection.CLOSE_AFTER_WRITES && !connection.writeRequested)
                closeNow(connection);
        }
        catch (IOException e)
        {
            closeNow(connection);
        }
        catch (RuntimeException e)
        {
            warn(connection, "write", e);
        }
    }

    private void failConnect(Connection connection, Exception e)
    {
        connecting.remove(connection);
        connection.closed = true;
        closeChannel(connection);
        try
        {
            connection.handler.connectionFailed(e);
        }
        catch (RuntimeException re)
        {
            warn(connection, "connectionFailed", re);
        }
    }

    private void closeNow(Connection connection)
    {
        if (connection.closed)
            return;
        connecting.remove(connection);
        connection.closed = true;
        closeChannel(connection);
        try
        {
            connection.handler.closed();
        }
        catch (RuntimeException e)
        {
            warn(connection, "closed", e);
        }
    }

    private void closeChannel(Connection connection)
    {
        if (connection.key != null)
            connection.key.cancel();
        if (connection.channel != null)
        {
            try
            {
                connection.channel.close();
            }
            catch (IOException ignore)
            {
            }
        }
    }

    private void shutdown(Selector selector)
    {
        for (SelectionKey key : new ArrayList<SelectionKey>(selector.keys()))
            closeNow((Connection) key.attachment());
        Connection connection;
        while ((connection = pendingConnects.poll()) != null)
            failConnect(connection, new IOException("Connector stopped"));
        scheduled.clear();
        try
        {
            selector.close();
        }
        catch (IOException ignore)
        {
        }
    }

    private void warn(Connection connection, String what, Exception e)
    {
        if (Log.isWarn())
        {
            String where = connection == null ? "" : " on connection " + connection.getId();
            Log.getLogger(LOG_CATEGORY).warn("Handling " + what + where + " failed.", e);
        }
    }
}
