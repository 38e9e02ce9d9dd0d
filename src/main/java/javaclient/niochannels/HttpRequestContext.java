/*
 * Holds one HTTP request together with its two listeners and an optional chunked-body processor,
 * all fixed at construction, plus a response slot filled in later.
 */
package javaclient.niochannels;

import flex.messaging.io.http.ChunkedResponseBodyProcessor;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;

/**
 * The HTTP request context.
 */
public class HttpRequestContext
{
    private final HttpRequest request;
    private final HttpRequestContextListener requestListener;
    private final HttpProtocolHandlerListener protocolListener;
    private final ChunkedResponseBodyProcessor bodyProcessor;
    /**
     * Volatile so a response stored by one thread is visible to another thread calling
     * getHttpResponse without locking; it stays null until setHttpResponse runs.
     */
    private volatile HttpResponse response;

    public HttpRequestContext(HttpRequest request, HttpRequestContextListener requestListener, HttpProtocolHandlerListener protocolListener)
    {
        // Passes null as the body processor, so getChunkedResponseBodyProcessor returns null for
        // contexts built this way.
        this(request, requestListener, protocolListener, null);
    }

    public HttpRequestContext(HttpRequest request, HttpRequestContextListener requestListener, HttpProtocolHandlerListener protocolListener, ChunkedResponseBodyProcessor bodyProcessor)
    {
        this.request = request;
        this.requestListener = requestListener;
        this.protocolListener = protocolListener;
        this.bodyProcessor = bodyProcessor;
    }

    public HttpRequest getHttpRequest()
    {
        return request;
    }

    public HttpRequestContextListener getHttpRequestContextListener()
    {
        return requestListener;
    }

    public HttpProtocolHandlerListener getHttpProtocolHandlerListener()
    {
        return protocolListener;
    }

    public ChunkedResponseBodyProcessor getChunkedResponseBodyProcessor()
    {
        return bodyProcessor;
    }

    public HttpResponse getHttpResponse()
    {
        return response;
    }

    /**
     * Replaces any earlier response; passing null clears it.
     */
    public void setHttpResponse(HttpResponse value)
    {
        response = value;
    }
}
