package javaclient.niochannels;

import flex.messaging.io.MessageDeserializer;
import flex.messaging.io.MessageIOConstants;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.http.ChunkedResponseBodyProcessor;
import flex.messaging.io.http.Cookie;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.ClassUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javaclient.Channel;
import javaclient.ClientLogCategories;
import javaclient.MessageAgent;
import javaclient.events.ChannelFaultEvent;

import nioload.Connector;

/**
 * <code>NioAmfChannel</code> is an implementation of
 * <code>javaclient.Channel</code> that communicates with endpoints that use
 * Flex's AMF protocol. This channel uses NIO-based HTTP communication with the
 * endpoint.
 */
public class NioAmfChannel extends NioChannel
{
  /**
   * Constructs an <code>NioAmfChannel</code> instance.
   * 
   * @param id
   *          The id of the channel.
   * @param hostName
   *          The name or IP address of the host of the endpoint.
   * @param port
   *          The port number of the endpoint.
   * @param endpointURI
   *          The URI for the endpoint.
   * @param connector
   *          The NIO connector used to connect to the endpoint.
   * @param timer
   *          The timer used to schedule Http connection idle timeout and polls
   *          (if the channel is polling).
   */
  public NioAmfChannel(String id, String hostName, int port, String endpointURI, Connector connector,
    ScheduledThreadPoolExecutor timer)
  {
    // Idle Http connections are closed after 2000 ms by default.
    this(id, hostName, port, endpointURI, connector, timer, 2000);
  }

  /**
   * Constructs an <code>NioAmfChannel</code> instance.
   * 
   * @param id
   *          The id of the channel.
   * @param hostName
   *          The name or IP address of the host of the endpoint.
   * @param port
   *          The port number of the endpoint.
   * @param endpointURI
   *          The URI for the endpoint.
   * @param connector
   *          The NIO connector used to connect to the endpoint.
   * @param scheduler
   *          The timer used to schedule Http connection idle timeout and polls
   *          (if the channel is polling).
   * @param idleHttpConnectionTimeoutMillis
   *          The timeout in milliseconds at which idle Http connections are
   *          closed.
   */
  public NioAmfChannel(String id, String hostName, int port, String endpointURI, Connector connector,
    ScheduledThreadPoolExecutor scheduler, int idleHttpConnectionTimeoutMillis)
  {
    super(id, hostName, port, connector);
    this.endpointURI = endpointURI;
    this.scheduler = scheduler;
    this.idleHttpConnectionTimeoutMillis = idleHttpConnectionTimeoutMillis;
  }

  /**
   * The timer used to schedule Http connection idle timeout and polls
   * (if the channel is polling).
   */
  protected final ScheduledThreadPoolExecutor scheduler;

  /**
   * Used to generate a request id.
   */
  protected final AtomicInteger requestSequence = new AtomicInteger();

  /**
   * Used to manage AMF request and response message processing state.
   */
  protected volatile ActionContext actionContext;

  /**
   * Used to configure AMF message serialization and deserialization.
   */
  protected volatile SerializationContext serializationContext;

  /**
   * The timeout in milliseconds at which idle Http connections are closed.
   */
  private final int idleHttpConnectionTimeoutMillis;

  /**
   * A pool of available Http connection protocol handlers used for sending
   * requests.
   */
  private final LinkedList<HttpProtocolHandler> httpConnections = new LinkedList<HttpProtocolHandler>();

  /**
   * The listener that will be added to all Http protocol handlers, removing
   * them from the available pool when they are closed.
   */
  private final HttpProtocolHandlerListener httpConnectionListener = new HttpProtocolHandlerListener()
  {
    // Attached once to every handler for its whole life. A close or a failed connect drops the
    // handler from the pool so it is not handed out again. Per-request events are left to each
    // request's own listener.
    public void protocolHandlerClosed(HttpProtocolHandler handler)
    {
      removeHttpConnection(handler);
    }

    public void protocolHandlerConnected(HttpProtocolHandler handler) { /* NO-OP */ }

    public void protocolHandlerConnectionEstablished(HttpProtocolHandler handler) { /* NO-OP */ }

    public void protocolHandlerConnectionFailed(HttpProtocolHandler handler, Exception reason)
    {
      removeHttpConnection(handler);
    }

    public void httpResponseReceived(HttpProtocolHandler handler, HttpResponse response) { /* NO-OP */ }

    public void httpRequestFailed(HttpProtocolHandler handler, Exception reason) { /* NO-OP */ }
  };

  /**
   * The cookies received during request processing with the endpoint. Cookies are captured and kept on an "as-is" basis, eg. no inspection or special treatment if "$Version" or "$Path" are included.
   */
  private final LinkedHashMap<String, Cookie> cookies = new LinkedHashMap<String, Cookie>(1);

  /**
   * Tracks the <code>HttpRequestContext</code> instances associated with each
   * Http connection protocol handler that currently has a pending request.
   */
  private final ConcurrentHashMap<HttpProtocolHandler, HttpRequestContext> activeRequests =
    new ConcurrentHashMap<HttpProtocolHandler, HttpRequestContext>();

  /**
   * The relative URI of the endpoint servicing the AMF protocol.
   */
  private final String endpointURI;

  /**
   * Retrieves the relative URI of the endpoint servicing the AMF protocol.
   * 
   * @return The relative URI of the endpoint servicing the AMF protocol.
   */
  public String getEndpointURI()
  {
    return endpointURI;
  }

  /**
   * Internal implementation of the connect operation to the endpoint. Sets the
   * state of the channel to "connecting" and sends a ping request to the
   * endpoint using a pooled Http connection protocol handler.
   */
  @Override
  protected void internalConnect()
  {
    synchronized (lock)
    {
      // The check and the state change share the lock, so concurrent calls send only one ping. A
      // call made while already connecting returns without doing anything.
      if (getState() == Channel.State.CONNECTING)
      {
        return;
      }
      setState(Channel.State.CONNECTING);
    }

    // Initialize AMF message serialization/deserialization context objects.
    getActionContext();
    getSerializationContext();

    // Build a 'connect' message.
    CommandMessage handshake = new CommandMessage();
    handshake.setOperation(CommandMessage.CLIENT_PING_OPERATION);
    // The ping carries the channel set's id. The ping response replaces it with the id the server
    // returns.
    handshake.setHeader("DSId", getChannelSet().getFlexClientId());

    // Convert the message to a Http request.
    HttpRequest request = buildAmfRequest(handshake);

    // Create a new request context using the 'ping' protocol listener.
    HttpRequestContext context = new HttpRequestContext(request, null, newPingProtocolListener());

    // Send the request using a pooled Http connection protocol handler.
    sendHttpRequest(context);
  }

  /**
   * Creates a new ping protocol listener.
   * @return The new ping protocol listener.
   */
  protected HttpProtocolHandlerListener newPingProtocolListener()
  {
    return new PingProtocolListener();
  }

  /**
   * Internal implementation of the disconnect operation. Unless the channel was
   * rejected, sends a disconnect message to the endpoint, then frees the AMF
   * context objects and cookies and sets the state to "disconnected".
   */
  @Override
  protected void internalDisconnect(boolean rejected)
  {
    synchronized (lock)
    {
      if (getState() == Channel.State.DISCONNECTING)
      {
        return;
      }
      setState(Channel.State.DISCONNECTING);
    }

    // A rejected channel sends nothing to the endpoint.
    if (!rejected)
    {
      // Build a 'disconnect' message.
      CommandMessage disconnect = new CommandMessage();
      disconnect.setOperation(CommandMessage.DISCONNECT_OPERATION);
      // flexClientId is the id stored from the last successful ping.
      disconnect.setHeader("DSId", flexClientId);
      
      // Convert the message to a Http request.
      HttpRequest request = buildAmfRequest(disconnect);

      // Create a new request context using the 'disconnect' protocol listener.
      HttpRequestContext context = new HttpRequestContext(request, null, new DisconnectListener());

      // Send the request using a pooled Http connection protocol handler.
      sendHttpRequest(context);
    }

    // Free AMF message serialization/deserialization objects.
    actionContext = null;
    // The disconnect request was serialized above, so the contexts can be dropped.
    // DisconnectListener never deserializes its response, and a reconnect recreates both contexts
    // lazily.
    serializationContext = null;

    // Make sure cookies are cleared out in case the channel is reconnected.
    clearCookies();

    // Set without waiting for the disconnect response.
    setState(Channel.State.DISCONNECTED);
  }

  @Override
  protected void internalSend(MessageAgent agent, Message message)
  {
    // Convert the message to a Http request.
    HttpRequest request = buildAmfRequest(message);

    // Create a new request context using the 'AMF request' protocol listener.
    HttpRequestContext context = new HttpRequestContext(request, new AmfRequestListener(agent, message),
      new DefaultHttpProtocolHandlerListener());

    // Send the request using a pooled Http connection protocol handler.
    sendHttpRequest(context);
  }

  /**
   * Sequence ids start at 1 and are unique per channel. buildAmfRequest also uses them as the AMF
   * response URI.
   */
  protected HttpRequest newHttpRequest()
  {
    // Create a request and assign it an id.
    HttpRequest request = new HttpRequest(requestSequence.incrementAndGet(), null, null);
    // Host name and port joined by a colon, for example port 8400 gives "<host>:8400".
    request.addHeader("Host", hostName + ":" + port);
    return request;
  }

  /**
   * Converts a Flex message to a Http request for sending to the server.
   * Serialization of the message uses the AMF protocol.
   * 
   * @param message The message to be sent to the server.
   *
   * @return A <code>HttpRequest</code> representing the request.
   */
  protected HttpRequest buildAmfRequest(Message message)
  {
    // Create a request and assign it an id.
    HttpRequest request = newHttpRequest();
    request.setMethod("POST");
    request.setRequestURI(getEndpointURI());
    request.setHttpVersion("HTTP/1.1");

    // Wrap the message to be serialized in an AMF request.
    ActionMessage requestMessage = new ActionMessage(MessageIOConstants.AMF3);
    // The response URI is "/" plus the request's sequence id, for example "/5" for the channel's
    // fifth request.
    MessageBody amfMessage = new MessageBody(null, "/" + request.getSequenceId(), new Object[]{message});
    requestMessage.addBody(amfMessage);

    // Register the request message with the ActionContext.
    getActionContext().setRequestMessage(requestMessage);

    // Prepare an AMF request serialzier.
    ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();        
    AmfMessageSerializer amfMessageSerializer = new AmfMessageSerializer();
    // The ActionContext and SerializationContext are shared by every request and response of the
    // channel.
    amfMessageSerializer.initialize(getSerializationContext(), outBuffer, null);

    byte[] bytes = null;
    try
    {
      // Serialize the AMF request to a byte array.
      amfMessageSerializer.writeMessage(requestMessage);
      bytes = outBuffer.toByteArray();
      outBuffer.close();
    }
    catch (IOException e)
    {
      // Nothing has been pooled or sent yet, so the failure goes straight to the caller.
      throw new RuntimeException("Amf serialization failed.", e);
    }

    // Use the serialized bytes as the Http request body.
    request.addHeader("Content-Type", "application/x-amf");
    request.addIntHeader("Content-Length", bytes.length);
    request.setBody(bytes);
    return request;
  }

  /**
   * Deserializes a Flex message received from the server as a Http response.
   * This method uses the AMF protocol to deserialize the message.
   * 
   * @param amfBytes The serialized Flex message data received from the server.
   * @return A Flex message resulting from the deserialization of the response.
   */
  protected Message deserializeAmfMessage(byte[] amfBytes)
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(amfBytes);
    DataInputStream  din = new DataInputStream(bin);

    // Create an ActionMessage to receive the response. Setup the action
    // context with the request message (must exist for response parsing).
    ActionMessage message = new ActionMessage();
    ActionContext context = getActionContext();
    // Replaces the shared ActionContext's request message with this empty one, because response
    // parsing needs one to exist.
    context.setRequestMessage(message);

    // Prepare an AMF response deserialzier.
    MessageDeserializer deserializer = new AmfMessageDeserializer();
    deserializer.initialize(getSerializationContext(), din, null);

    try
    {
      // Deserialize response and close streams.
      deserializer.readMessage(message, context);
      din.close();
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException("Amf deserialization failed.", e);
    }
    catch (IOException e)
    {
      throw new RuntimeException("Amf deserialization failed.", e);
    }

    // The message body received will contain a single message.
    List<MessageBody> bodyParts = message.getBodies();
    // Only the first body is returned. Further bodies are ignored, and a response without bodies
    // throws IndexOutOfBoundsException.
    return (Message)bodyParts.get(0).getData();
  }

  protected HttpProtocolHandler sendHttpRequest(HttpRequestContext context)
  {
    HttpRequest request = context.getHttpRequest();
    
    // First copy request.getCokies() to safely get cookies for comparison with registered cookies to find cookie name differences.
    ArrayList<Cookie> currentCookies = new ArrayList<Cookie>(request.getCookies());
    TreeSet<String> requestCookieNames = new TreeSet<String>();
    for (Cookie cookie : currentCookies)
    {
      requestCookieNames.add(cookie.getName());
    }

    // Add cookies registered during the connection process to the requests that does not use them.
    TreeSet<String> commonCookieNames = null;
    // Cookies already on the request take precedence. A registered cookie is added only when the
    // request has no cookie of that name. For example, if the request has A and the registry has A
    // and B, only B is added.
    synchronized (lock)
    {
      commonCookieNames = new TreeSet<String>(cookies.keySet());
      commonCookieNames.removeAll(requestCookieNames);
      for (String name : commonCookieNames)
      {
        request.addCookie(cookies.get(name));
      }
    }

    // Send the request using a Http connection protocol handler borrowed from the pool of available handlers.
    HttpProtocolHandler httpHandler = acquireHttpConnection();

    // Listener for items the channel needs to process (cookies, harvest
    // the used httpHandler back to the pool, etc.) before passing the
    // response back to the calling agent via the request context's listener.
    httpHandler.addListener(context.getHttpProtocolHandlerListener());

    // Track the pending request for this handler.
    activeRequests.put(httpHandler, context);

    // The listener and the activeRequests entry are both in place before send, so a response
    // arriving on another thread always finds them.
    ChunkedResponseBodyProcessor bodyProcessor = context.getChunkedResponseBodyProcessor();
    if (bodyProcessor == null)
    {
      httpHandler.send(request);
    }
    else
    {
      httpHandler.send(request, bodyProcessor);
    }

    // A pooled handler may still be connected and is reused as is. A new handler is given the
    // request first and is connected afterwards.
    if (!httpHandler.isConnected())
    {
      connector.connect(new InetSocketAddress(getHostName(), getPort()), httpHandler, -1);
    }
    return httpHandler;
  }

  protected void registerCookie(Cookie cookie)
  {
    synchronized (lock)
    {
      // Cookies are stored on an "unvalidated" as-is basis.
      cookies.put(cookie.getName(), cookie);
    }
  }

  protected void clearCookies()
  {
    synchronized (lock)
    {
      cookies.clear();
    }
  }

  protected void releaseHttpConnection(HttpProtocolHandler httpHandler)
  {
    synchronized (lock)
    {
      httpConnections.offer(httpHandler);

      if (Log.isDebug())
      {
        String msg = "'" + getId() + "' returned Http connection to its connection pool.";
        if (httpHandler.getConnection() != null)
        {
          msg += (" Connection id: " + httpHandler.getConnection().getId());
        }
        Log.getLogger(ClientLogCategories.CHANNEL).debug(msg);
      }
    }
  }

  @Override
  protected void connectFailed(ChannelFaultEvent event)
  {
    super.connectFailed(event);
    
    // Trigger a fault on all active Http connection protocol handlers with pending requests.
    ArrayList<HttpRequestContext> pendingRequests = new ArrayList<HttpRequestContext>(activeRequests.values());
    // Snapshot, then clear, so each pending request is failed here and a late response for the
    // same handler finds no context. Handlers are not returned to the pool here.
    activeRequests.clear(); 
    for (HttpRequestContext requestContext : pendingRequests)
    { 
      HttpRequestContextListener requestListener = requestContext.getHttpRequestContextListener();
      if (requestListener != null)
      {
        Object rootCause = event.getRootCause();
        // Only an Exception is passed on. Any other root cause, or none, reaches the request
        // listeners as null.
        if (rootCause != null && rootCause instanceof Exception)
        {
          requestListener.requestFailed((Exception)rootCause);
        }
        else
        {
          requestListener.requestFailed(null);
        }
      }
    }
  }

  /**
   * Lazily creates the ActionContext instance used by the channel during both
   * serialization and deserialization of AMF messages.
   * 
   * @return The ActionContext instance used by the channel during both
   *         serialization and deserialization of AMF messages.
   */
  protected ActionContext getActionContext()
  {
    if (actionContext == null)
    {
      actionContext = new ActionContext();
    }
    return actionContext;
  }

  /**
   * Lazily creates the SerializationContext instance used by the channel during
   * both serialization and deserialization of AMF messages.
   * 
   * @return The SerializationContext instance used by the channel during both
   *         serialization and deserialization of AMF messages.
   */
  protected SerializationContext getSerializationContext()
  {
    if (serializationContext == null)
    {
      serializationContext = new SerializationContext();
      // Serializer and deserializer classes are set by name to the same AMF classes used by
      // buildAmfRequest and deserializeAmfMessage.
      serializationContext.setDeserializerClass(ClassUtil.createClass("flex.messaging.io.amf.AmfMessageDeserializer"));
      serializationContext.setSerializerClass(ClassUtil.createClass("flex.messaging.io.amf.AmfMessageSerializer"));
    }
    return serializationContext;
  }

  private void removeHttpConnection(HttpProtocolHandler httpHandler)
  {
    // Remove this connection from the list of available http connections.
    synchronized (lock)
    {
      // A handler that is currently lent out is not in the pool, so its close removes nothing and
      // logs nothing.
      boolean removed = httpConnections.remove(httpHandler);
      if (removed)
      {
        if (Log.isDebug())
        {
          String msg = "'" + getId() + "' removed closed Http connection from its connection pool.";
          if (httpHandler.getConnection() != null)
          {
            msg += (" Connection id: " + httpHandler.getConnection().getId());
          }
          Log.getLogger(ClientLogCategories.CHANNEL).debug(msg);
        }
      }
    }
  }

  private HttpProtocolHandler acquireHttpConnection()
  {
    // Get an available HttpProtocolHandler or create a new one.
    HttpProtocolHandler httpHandler = null;
    synchronized (lock)
    {
      // Only the pool access is locked, and a new handler is created outside the lock. The pool is
      // FIFO: release offers to the tail and this polls the head.
      httpHandler = httpConnections.poll();
    }

    if (httpHandler == null)
    {
      // A handler is created only here, so the idle timeout and the pool listener are set up once
      // per handler. Pooled handlers already carry both.
      httpHandler = new HttpProtocolHandler(idleHttpConnectionTimeoutMillis, scheduler);
      httpHandler.scheduleHttpTimeout(idleHttpConnectionTimeoutMillis);
      httpHandler.addListener(httpConnectionListener);
    }

    if (Log.isDebug())
    {
      String msg = "'" + getId() + "' acquired Http connection from its connection pool.";
      if (httpHandler.getConnection() != null)
      {
        msg += (" Connection id: " + httpHandler.getConnection().getId());
      }
      Log.getLogger(ClientLogCategories.CHANNEL).debug(msg);
    }

    return httpHandler;
  }

  /**
   * Request listener that handles an AMF response by passing the deserialized
   * response message to the sending <code>MessageAgent</code>, or faulting the
   * agent if the request failed.
   */
  protected class AmfRequestListener implements HttpRequestContextListener
  {
    private final MessageAgent agent;
    private final Message message;

    public AmfRequestListener(MessageAgent agent, Message message)
    {
      this.agent = agent;
      this.message = message;
    }

    public void requestFailed(Exception reason)
    {
      // Trigger a fault on the message agent.
      ErrorMessage err = new ErrorMessage();
      err.setCorrelationId(message.getMessageId());
      err.faultString = "Channel failed before a reply was received for the sent message.";
      err.rootCause = reason;
      // The request was sent but no reply came, so whether the server processed it is unknown. The
      // correlation id ties the fault to the sent message.
      err.faultCode = "Client.Error.DeliveryInDoubt";

      agent.fault(err, message);
    }

    public void responseReceived(HttpResponse response)
    {
      if (response.getStatusCode() == 200)
      {
        // Deserialize AMF response back into a Flex message.
        Message amfResponse = deserializeAmfMessage(response.getBody());

        // Process the message based on its type.
        if (amfResponse instanceof ErrorMessage)
        {
          // Flag the message as an error.
          amfResponse.setHeader("DSErrorHint", true);

          // Trigger both ack and fault events.
          agent.acknowledge((AcknowledgeMessage)amfResponse, message);
          // An ErrorMessage is also an AcknowledgeMessage, which is why the cast above works and
          // why the error branch must be tested before the plain acknowledgement branch. The agent
          // gets the acknowledgement first, then the fault.
          agent.fault((ErrorMessage)amfResponse, message);
        }
        else if (amfResponse instanceof AcknowledgeMessage)
        {
          // Trigger the ack event.
          agent.acknowledge((AcknowledgeMessage)amfResponse, message);
        }
        else
        {
          // Thrown on the thread delivering the response, after the handler is already back in the
          // pool.
          throw new RuntimeException("Unsupported Amf response message type: " + amfResponse.getClass().getName());
        }
      }
      else
      {
        // A non-200 status is reported to the agent as the same delivery-in-doubt fault.
        requestFailed(new RuntimeException(
          "Message send failed. Server returned Http status code: " + response.getStatusCode()));
      }
    }
  }

  /**
   * Protocol listener that handles logic upon receipt of a the ping response
   * from the endpoint.
   */
  protected class PingProtocolListener extends DefaultHttpProtocolHandlerListener
  {
    protected PingProtocolListener() { /* NO-OP */ }

    /**
     * Passing true turns any ping failure into a channel connect fault rather than a single failed
     * request.
     */
    @Override
    public void httpRequestFailed(HttpProtocolHandler handler, Exception reason)
    {
      // Connect failed. Fail the channel's connect so that its ChannelSet moves on.
      triggerFault(handler, true, reason);
    }

    @Override
    public void httpResponseReceived(HttpProtocolHandler handler, HttpResponse response)
    {
      if (response.getStatusCode() == 200)
      {
        // super keeps the cookies and returns the handler to the pool. The ping context has no
        // request listener, so nothing else is notified.
        super.httpResponseReceived(handler, response);

        // Deserialize AMF response back into a Flex message.
        Message amfResponse = deserializeAmfMessage(response.getBody());

        // Assume the message is an ack for the ping.
        // Store the DSId returned by the server on the channel and its channel set.
        flexClientId = (String)amfResponse.getHeader("DSId");
        // The server's DSId is stored on both the channel and its channel set. Later disconnect
        // and poll messages carry it.
        getChannelSet().setFlexClientId(flexClientId);

        // Complete the channel connection.
        pingSucceeded();
      }
      else
      {
        // Cookies from a rejected ping are kept so a reconnect sends them. super is not called
        // here, so the handler is not returned to the pool.
        List<Cookie> cookies = response.getCookies();
        for (Cookie cookie : cookies)
        {
          registerCookie(cookie);
        }
        // Ends in triggerFault with connectionClosed true, so the channel's connect fails.
        httpRequestFailed(handler,
          new RuntimeException("Connect attempt failed. Server returned Http status code: " + response.getStatusCode()));
      }
    }

    /**
     * Subclasses can override this to add steps before the connect completes.
     */
    protected void pingSucceeded()
    {
      connectSucceeded();
    }
  }

  /**
   * Does not call super. The response is not deserialized, no cookies are kept, the handler is not
   * put back in the pool, and failures are ignored.
   */
  protected class DisconnectListener extends DefaultHttpProtocolHandlerListener
  {
    protected DisconnectListener() { /* NO-OP */ }

    @Override
    public void httpResponseReceived(HttpProtocolHandler handler, HttpResponse response)
    {
      // NO-OP: NioAmfChannel.this.internalDisconnect will complete the shutdown process.
    }

    /**
     * NO-OP: NioAmfChannel.this.internalDisconnect will complete the shutdown process.
     */
    @Override
    protected void triggerFault(HttpProtocolHandler handler, boolean connectionClosed, Exception reason) { /* NO-OP */ }
  }

  protected class DefaultHttpProtocolHandlerListener implements HttpProtocolHandlerListener
  {
    /**
     * This listener is attached only while a request is pending, so a close here means that
     * request was lost with the connection.
     */
    public void protocolHandlerClosed(HttpProtocolHandler handler)
    {
      // An unexpected close has occurred. Trigger a channel failure.
      triggerFault(handler, true, null);
    }

    public void protocolHandlerConnected(HttpProtocolHandler handler) { /* NO-OP */ }

    public void protocolHandlerConnectionEstablished(HttpProtocolHandler handler) { /* NO-OP */ }

    public void protocolHandlerConnectionFailed(HttpProtocolHandler handler, Exception reason)
    {
      // Connect failed. Trigger a channel failure.
      triggerFault(handler, true, reason);
    }

    public void httpResponseReceived(HttpProtocolHandler handler, HttpResponse response)
    {
      // Cookies are kept for every response, whatever its status. The request listener decides
      // what the status means.
      List<Cookie> cookies = response.getCookies();
      for (Cookie cookie : cookies)
      {
        registerCookie(cookie);
      }

      // Detach the listener from the handler and return it to the pool.
      handler.removeListener(this);
      // The handler goes back to the pool before the request listener runs, so a send made from
      // that callback can reuse this same connection. Cookies are registered first, so such a send
      // already carries them.
      releaseHttpConnection(handler);
      // Null when connectFailed has already drained the map. That request was failed there and is
      // not answered again.
      HttpRequestContext outstandingRequest = activeRequests.remove(handler);
      if (outstandingRequest != null)
      {
        outstandingRequest.setHttpResponse(response);
        
        HttpRequestContextListener requestListener = outstandingRequest.getHttpRequestContextListener();
        if (requestListener != null)
        {
          requestListener.responseReceived(response);
        }
      }
    }

    /**
     * The connection is still usable, so only this request fails.
     */
    public void httpRequestFailed(HttpProtocolHandler handler, Exception reason)
    {
      // Request failed. Return the connection to the pool and fail the outstanding request.
      triggerFault(handler, false, reason);
    }

    protected void triggerFault(HttpProtocolHandler handler, boolean connectionClosed, Exception reason)
    {
      // Detach the listener from the handler.
      handler.removeListener(this);

      // false: the connection is still usable, so it returns to the pool and only this request's
      // listener sees the failure. true: the connection is gone, so the whole channel faults and
      // connectFailed fails every pending request, this one included.
      if (!connectionClosed)
      {
        // Request failed. Return the connection to the pool and fail the outstanding request.
        releaseHttpConnection(handler);

        HttpRequestContext outstandingRequest = activeRequests.remove(handler);
        if (outstandingRequest != null)
        {
          HttpRequestContextListener requestListener = outstandingRequest.getHttpRequestContextListener();
          if (requestListener != null)
          {
            requestListener.requestFailed(reason);
          }
        }
      }
      else
      {
        // An unexpected close has occurred. Trigger a channel failure.
        connectFailed(new ChannelFaultEvent(NioAmfChannel.this, NioAmfChannel.this, false, false, false, "Connection failed.",
          reason == null ? null : reason.getClass().getName(), reason == null ? null : reason.getMessage(), reason));
      }
    }
  }
}
