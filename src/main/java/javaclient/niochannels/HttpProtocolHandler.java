/*
 * Runs one HTTP request and response over a non-blocking connection. send stores the request and
 * asks the connection for write readiness. doWrite writes request bytes until the request reports
 * it is done, and writeComplete keeps asking for writes until then. doRead feeds bytes to the
 * response parser and passes a parsed response or a parse error to the listeners. The parser
 * object is also the lock that guards the request, the write flag, the last-use time and the
 * timeout task, because I/O callbacks and the scheduler thread both touch them.
 */
package javaclient.niochannels;

import flex.messaging.io.http.ChunkedResponseBodyProcessor;
import flex.messaging.io.http.HttpParseException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.io.http.HttpResponseParser;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nioload.Connection;
import nioload.ProtocolHandler;

public class HttpProtocolHandler extends ProtocolHandler<HttpProtocolHandler, HttpProtocolHandlerListener>
{
    /**
     * Idle limit in milliseconds. It is also used as the fallback delay when the computed
     * remaining time is not positive.
     */
    private final int idleTimeoutMillis;
    private final ScheduledThreadPoolExecutor scheduler;
    private final HttpResponseParser responseParser;
    private HttpRequest request;
    private boolean requestWritten;
    private ScheduledFuture<?> timeoutTask;
    /**
     * Wall-clock milliseconds of the last read or write. httpTimedOut measures idleness from this
     * value.
     */
    private long lastUseTimestamp;
    /**
     * Volatile, so isConnected can read it without taking the parser lock.
     */
    private volatile boolean connected;

    public HttpProtocolHandler(int idleTimeoutMillis, ScheduledThreadPoolExecutor scheduler)
    {
        this.idleTimeoutMillis = idleTimeoutMillis;
        this.scheduler = scheduler;
        this.responseParser = new HttpResponseParser();
    }

    /**
     * Checks if this protocol handler has an established socket connection.
     */
    public boolean isConnected()
    {
        return connected;
    }

    protected void setConnected(boolean value)
    {
        connected = value;
    }

    /**
     * Sends an HTTP request over the socket connection maintained by this
     * protocol handler.
     * 
     * @param request
     *            The HTTP request to be sent.
     */
    public void send(HttpRequest request)
    {
        send(request, null);
    }

    /**
     * Sends an HTTP request over the socket connection maintained by this
     * protocol handler. Allows for the provision of a
     * ChunkedResponseBodyProcessor that processes the body of the response in
     * chunks.
     * 
     * @param request
     *            The HTTP request to be sent.
     * @param bodyProcessor
     *            The body processor to which response body bytes are sent as
     *            they are received.
     */
    public void send(HttpRequest request, ChunkedResponseBodyProcessor bodyProcessor)
    {
        // The parser setup and the request are replaced together under the lock, so a concurrent
        // doRead or doWrite never pairs the new request with the old parser state.
        synchronized (responseParser)
        {
            responseParser.setHttpRequest(request);
            responseParser.setChunkedResponseBodyProcessor(bodyProcessor);
            this.request = request;
            this.requestWritten = false;
        }
        // There may be no connection yet. In that case connectionEstablished requests the write
        // for the pending request.
        Connection conn = getConnection();
        if (conn != null)
            conn.requestWrite();
    }

    @Override
    public void closed()
    {
        setConnected(false);
        // The timeout is cancelled before the base class handles the close, so no scheduled check
        // calls closeImmediate afterwards.
        cancelHttpTimeout();
        super.closed();
    }

    @Override
    public void connected()
    {
        super.connected();
    }

    @Override
    public void connectionEstablished()
    {
        setConnected(true);
        super.connectionEstablished();
        boolean needsWrite = false;
        synchronized (responseParser)
        {
            // A request sent before the socket was ready had no write requested for it, so the
            // write is requested here.
            needsWrite = request != null;
        }
        if (needsWrite)
        {
            getConnection().requestWrite();
        }
    }

    @Override
    public void connectionFailed(Exception e)
    {
        cancelHttpTimeout();
        super.connectionFailed(e);
    }

    public void doRead(ByteBuffer input)
    {
        HttpResponse response = null;
        try
        {
            synchronized (responseParser)
            {
                responseParser.addResponseBytes(input);
                // Bytes are parsed after each read. A null result means the response is still
                // incomplete and nothing is reported.
                response = responseParser.parse();
                lastUseTimestamp = System.currentTimeMillis();
            }
        }
        catch (HttpParseException e)
        {
            // A parse error leaves response null, so only httpRequestFailed fires. Listeners are
            // called outside the lock.
            for (HttpProtocolHandlerListener listener : listeners)
                listener.httpRequestFailed(this, e);
        }
        if (response != null)
        {
            for (HttpProtocolHandlerListener listener : listeners)
                listener.httpResponseReceived(this, response);
        }
    }

    public void doWrite(ByteBuffer output)
    {
        synchronized (responseParser)
        {
            // This needs send to have set a request first. The flag becomes true once the request
            // reports all its bytes are written.
            requestWritten = this.request.doWrite(output);
            lastUseTimestamp = System.currentTimeMillis();
        }
    }

    public void timedOut()
    {
    }

    public void writeComplete()
    {
        boolean writeComplete = false;
        synchronized (responseParser)
        {
            writeComplete = requestWritten;
        }
        // While the request is still unfinished, another write is requested so the next doWrite
        // continues it.
        if (!writeComplete)
            getConnection().requestWrite();
    }

    @Override
    protected HttpProtocolHandler getThis()
    {
        return this;
    }

    public void cancelHttpTimeout()
    {
        ScheduledFuture<?> future = null;
        synchronized (responseParser)
        {
            future = timeoutTask;
            timeoutTask = null;
        }
        if (future != null)
        {
            // cancel(false) does not interrupt a check that is already running. remove and purge
            // then drop the cancelled entry from the executor's queue.
            future.cancel(false);
            if (future instanceof Runnable)
                scheduler.remove((Runnable) future);
            scheduler.purge();
        }
    }

    public void scheduleHttpTimeout(int delay)
    {
        synchronized (responseParser)
        {
            // Only one timeout task exists at a time, so calls made while one is pending are
            // ignored.
            if (timeoutTask == null)
                timeoutTask = scheduler.schedule(new HttpTimeoutTask(this), delay, TimeUnit.MILLISECONDS);
        }
    }

    private void httpTimedOut()
    {
        long now = System.currentTimeMillis();
        synchronized (responseParser)
        {
            // The connection closes only when the request is fully written and no read or write
            // has happened for at least the idle limit.
            if (requestWritten && ((now - lastUseTimestamp) >= idleTimeoutMillis))
            {
                getConnection().closeImmediate();
            }
            else
            {
                // the request isn't fully written or the connection hasn't
                // been idle long enough; wait a while longer
                timeoutTask = null;
                // Example: with a limit of 30000 and a last use 10000 ms ago, remaining is 20000
                // and the check runs again 20000 ms later.
                long remaining = idleTimeoutMillis - (now - lastUseTimestamp);
                // timeoutTask was cleared just before, so the null check in scheduleHttpTimeout
                // lets this reschedule go ahead.
                scheduleHttpTimeout(remaining > 0 ? (int) remaining : idleTimeoutMillis);
            }
        }
    }

    /**
     * Runs on the scheduler thread and calls back into its handler's httpTimedOut.
     */
    static class HttpTimeoutTask implements Runnable
    {
        private HttpProtocolHandler httpProtocolHandler;

        public HttpTimeoutTask(HttpProtocolHandler httpProtocolHandler)
        {
            this.httpProtocolHandler = httpProtocolHandler;
        }

        public void run()
        {
            httpProtocolHandler.httpTimedOut();
        }
    }
}
