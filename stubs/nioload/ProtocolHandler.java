/*
 * Stand-in for the nioload NIO client library, which no registry serves.
 * Written from its callers in javaclient.niochannels: the base of
 * HttpProtocolHandler and NioRtmpChannel.RTMPProtocolHandler.
 */
package nioload;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speaks a protocol over a connection made by a <code>Connector</code>. All
 * callbacks run on the connector's I/O thread.
 */
public abstract class ProtocolHandler<H extends ProtocolHandler<H, L>, L extends ProtocolHandlerListener<H, L>>
{
    /**
     * The current connection; set by the connector on each connect.
     */
    protected volatile Connection connection;

    /**
     * The listeners told about connection events.
     */
    protected final List<L> listeners = new CopyOnWriteArrayList<L>();

    /**
     * Adds a listener.
     */
    public void addListener(L listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes a listener.
     */
    public void removeListener(L listener)
    {
        listeners.remove(listener);
    }

    /**
     * Returns the current connection, or null before the first connect.
     */
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Returns this handler as its own type.
     */
    protected abstract H getThis();

    /**
     * Invoked when a connection was created for this handler, before the TCP
     * connect completes.
     */
    public void connected()
    {
        for (L listener : listeners)
            listener.protocolHandlerConnected(getThis());
    }

    /**
     * Invoked when the TCP connect has completed.
     */
    public void connectionEstablished()
    {
        for (L listener : listeners)
            listener.protocolHandlerConnectionEstablished(getThis());
    }

    /**
     * Invoked when the TCP connect failed.
     */
    public void connectionFailed(Exception e)
    {
        for (L listener : listeners)
            listener.protocolHandlerConnectionFailed(getThis(), e);
    }

    /**
     * Invoked once when the connection has closed.
     */
    public void closed()
    {
        for (L listener : listeners)
            listener.protocolHandlerClosed(getThis());
    }

    /**
     * Handles bytes read from the connection; the buffer holds just those
     * bytes and is reused after the call returns.
     */
    public abstract void doRead(ByteBuffer input);

    /**
     * Fills the cleared buffer with bytes to write; may write nothing.
     */
    public abstract void doWrite(ByteBuffer output);

    /**
     * Invoked when the bytes of the last doWrite have all been written.
     */
    public abstract void writeComplete();
}
