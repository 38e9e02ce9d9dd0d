/*
 * Stand-in for the nioload NIO client library, which no registry serves.
 * Written from its callers in javaclient.niochannels: the events a protocol
 * handler tells its listeners about.
 */
package nioload;

/**
 * Receives the connection events of a protocol handler.
 */
public interface ProtocolHandlerListener<H extends ProtocolHandler<H, L>, L extends ProtocolHandlerListener<H, L>>
{
    /**
     * Invoked once when the handler's connection has closed.
     */
    void protocolHandlerClosed(H protocolHandler);

    /**
     * Invoked when a connection was created for the handler, before the TCP
     * connect completes.
     */
    void protocolHandlerConnected(H protocolHandler);

    /**
     * Invoked when the TCP connect has completed.
     */
    void protocolHandlerConnectionEstablished(H protocolHandler);

    /**
     * Invoked when the TCP connect failed.
     */
    void protocolHandlerConnectionFailed(H protocolHandler, Exception e);
}
