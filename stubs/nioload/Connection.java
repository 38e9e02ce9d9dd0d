/*
 * Stand-in for the nioload NIO client library, which no registry serves.
 * Written from its callers in javaclient.niochannels: one TCP connection of a
 * protocol handler, driven by the Connector's I/O thread.
 */
package nioload;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A TCP connection made by a <code>Connector</code>. Its methods may be
 * called from any thread; the work is done on the I/O thread.
 */
public class Connection
{
    static final int OPEN = 0;
    static final int CLOSE_AFTER_WRITES = 1;
    static final int CLOSE_NOW = 2;

    private static final AtomicInteger lastId = new AtomicInteger();

    private final String id = String.valueOf(lastId.incrementAndGet());
    final Connector connector;
    final ProtocolHandler<?, ?> handler;
    final InetSocketAddress address;
    final int timeoutMillis;
    final ByteBuffer output = ByteBuffer.allocate(Connector.BUFFER_SIZE);
    final AtomicBoolean scheduled = new AtomicBoolean();
    volatile boolean writeRequested;
    final AtomicInteger closeMode = new AtomicInteger(OPEN);

    // Touched by the I/O thread only.
    SocketChannel channel;
    SelectionKey key;
    long deadline;
    boolean established;
    boolean writing;
    boolean closed;

    Connection(Connector connector, ProtocolHandler<?, ?> handler, InetSocketAddress address, int timeoutMillis)
    {
        this.connector = connector;
        this.handler = handler;
        this.address = address;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Asks the I/O thread to call the handler's doWrite.
     */
    public void requestWrite()
    {
        writeRequested = true;
        connector.schedule(this);
    }

    /**
     * Closes the connection once pending writes are written.
     */
    public void close()
    {
        closeMode.compareAndSet(OPEN, CLOSE_AFTER_WRITES);
        connector.schedule(this);
    }

    /**
     * Closes the connection without writing what is pending.
     */
    public void closeImmediate()
    {
        closeMode.set(CLOSE_NOW);
        connector.schedule(this);
    }

    /**
     * Returns a short id for log text.
     */
    public String getId()
    {
        return id;
    }
}
