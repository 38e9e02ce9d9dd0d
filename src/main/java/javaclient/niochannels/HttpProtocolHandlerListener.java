package javaclient.niochannels;

import flex.messaging.io.http.HttpResponse;

import nioload.ProtocolHandlerListener;

public interface HttpProtocolHandlerListener extends ProtocolHandlerListener<HttpProtocolHandler, HttpProtocolHandlerListener>
{
    void protocolHandlerClosed(HttpProtocolHandler protocolHandler);
    void protocolHandlerConnected(HttpProtocolHandler protocolHandler);
    void protocolHandlerConnectionEstablished(HttpProtocolHandler protocolHandler);
    void protocolHandlerConnectionFailed(HttpProtocolHandler protocolHandler, Exception e);
    
    /**
     * Invoked when an HTTP response has been received.
     * 
     * @param protocolHandler
     *            The http protocol handler.
     * @param response
     *            The HTTP response.
     */
    public void httpResponseReceived(HttpProtocolHandler protocolHandler, HttpResponse response);

    /**
     * Invoked when an HTTP request on this protocol handler failed.
     * 
     * @param protocolHandler
     *            The http protocol handler.
     * @param cause
     *            The cause of the failure.
     */
    public void httpRequestFailed(HttpProtocolHandler protocolHandler, Exception cause);
}
