package javaclient.niochannels;

import flex.messaging.io.http.Cookie;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javaclient.PollingChannel;
import javaclient.events.ChannelListener;
import javaclient.events.MessageEvent;

import nioload.Connector;

/**
 * <code>NioPollingAmfChannel</code> extends <code>NioAmfChannel</code> to
 * support polling AMF requests to the endpoint. This channel uses NIO-based
 * HTTP communication with the endpoint.
 */
public class NioPollingAmfChannel extends NioAmfChannel implements PollingChannel
{
  /**
   * Constructs an <code>NioPollingAmfChannel</code> instance.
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
  public NioPollingAmfChannel(String id, String hostName, int port, String endpointURI, Connector connector,
    ScheduledThreadPoolExecutor timer)
  {
    this(id, hostName, port, endpointURI, connector, timer, 2000);
  }

  /**
   * Constructs an <code>NioPollingAmfChannel</code> instance.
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
  public NioPollingAmfChannel(String id, String hostName, int port, String endpointURI, Connector connector,
    ScheduledThreadPoolExecutor scheduler, int idleHttpConnectionTimeoutMillis)
  {
    super(id, hostName, port, endpointURI, connector, scheduler, idleHttpConnectionTimeoutMillis);
  }

  /**
   * The number of channel sets that are currently using this channel to poll
   * their endpoint. Polling only occurs when this value is 1 or more.
   */
  private int pollingUseCount;

  /**
   * The timer task that issues the next poll to the endpoint.
   */
  private ScheduledFuture<?> pollTask;

  /**
   * Read outside the lock when the next poll is scheduled.
   */
  private volatile int pollingIntervalMillis = 3000;

  /**
   * Default time in milliseconds between polls required by this channel.
   */
  public int getPollingIntervalMillis()
  {
    return pollingIntervalMillis;
  }

  /**
   * Default time in milliseconds between polls required by this channel.
   */
  public void setPollingIntervalMillis(int value)
  {
    pollingIntervalMillis = value;
  }

  /**
   * Indicates whether the channel is currently polling the endpoint. Polling
   * occurs when the polling use count is 1 or more.
   */
  public boolean isPolling()
  {
    synchronized (lock)
    {
      return pollingUseCount > 0;
    }
  }

  /**
   * Increments the count of ChannelSet instances using this polling channel to poll the endpoint.
   */
  public void incrementPollingUseCount()
  {
    synchronized (lock)
    {
      // From any non-negative count this is always true, so every increment asks for a poll.
      // schedulePoll ignores the call when one is already pending.
      if (++pollingUseCount > 0)
      {
        schedulePoll(pollingIntervalMillis);
      }
    }
  }

  /**
   * Decrements the count of ChannelSet instances using this polling channel to poll the endpoint.
   */
  public void decrementPollingUseCount()
  {
    synchronized (lock)
    {
      // Polling stops only when the last user leaves. A poll already in flight still completes,
      // but schedules no next poll because isPolling() is then false.
      if (--pollingUseCount == 0)
      {
        cancelPoll();
      }

      if (pollingUseCount < 0)
      {
        throw new IllegalStateException("Polling use count has been decremented below 0.");
      }
    }
  }

  /**
   * Schedules a timer task to execute a poll to the endpoint after the specified delay.
   * @param delay Length of time in milliseconds before the poll will be issued.
   */
  protected void schedulePoll(int delay)
  {
    synchronized (lock)
    {
      // At most one poll is pending. The field stays set while the poll request is in flight and
      // is cleared only by PollProtocolListener, so a call in that window is ignored and its delay
      // is not applied.
      if (pollTask == null)
      {
        pollTask = scheduler.schedule(new PollTask(), delay, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * Cancels the channel's current poll timer task, if it exists.
   */
  protected void cancelPoll()
  {
    ScheduledFuture<?> future = null;
    synchronized (lock)
    {
      // Taken and cleared under the lock, then cancelled outside it.
      future = pollTask;
      pollTask = null;
    }

    if (future != null)
    {
      // false: a poll already running is not interrupted. remove and purge then take the cancelled
      // task out of the executor's queue.
      future.cancel(false);
      if (future instanceof Runnable)
      {
        scheduler.remove((Runnable)future);
      }
      scheduler.purge();
    }
  }

  /**
   * Task that sends a polling request to the endpoint using a pooled Http protocol handler.
   */
  protected class PollTask implements Runnable
  {
    public void run()
    {
      // Build a 'poll' message.
      CommandMessage poll = new CommandMessage();
      poll.setOperation(CommandMessage.POLL_OPERATION);
      // flexClientId is the id stored by the last successful ping.
      poll.setHeader("DSId", flexClientId);

      // Convert the message to a Http request.
      HttpRequest request = buildAmfRequest(poll);

      // Create a new request context using the 'poll' protocol listener.
      HttpRequestContext context = new HttpRequestContext(request, null, new PollProtocolListener());

      // Send the request using a pooled Http connection protocol handler.
      sendHttpRequest(context);
    }
  }

  /**
   * Protocol listener that handles logic upon receipt of a poll response and issues the next poll to the endpoint (if polling is required).
   */
  protected class PollProtocolListener extends DefaultHttpProtocolHandlerListener
  {
    protected PollProtocolListener() { /* NO-OP */ }

    @Override
    public void httpRequestFailed(HttpProtocolHandler handler, Exception reason)
    {
      // Disconnect the scheduled poll task object, as it is no longer valid.
      synchronized (lock)
      {
        // Cleared so a later schedulePoll can start a new poll. No next poll is scheduled after a
        // failure, so polling resumes only when schedulePoll is called again. Passing false below
        // keeps the connection in the pool, and the poll context has no request listener, so no
        // agent is faulted.
        pollTask = null;
      }

      // Poll attempt failed. Return the connection to the pool and fail the outstanding request.
      triggerFault(handler, false, reason);
    }

    @Override
    public void httpResponseReceived(HttpProtocolHandler handler, HttpResponse response)
    {
      // Disconnect the scheduled poll task object, as it is no longer valid.
      synchronized (lock)
      {
        pollTask = null;
      }

      if (response.getStatusCode() == 200)
      {
        // super keeps the cookies and returns the handler to the pool before the body is handled.
        super.httpResponseReceived(handler, response);

        // Deserialize AMF response back into a Flex message.
        Message amfResponse = deserializeAmfMessage(response.getBody());

        // Special case: If the response is flagged with the DSNoOpPoll header, then no message is sent to the
        // listeners and no next poll is scheduled.
        if (amfResponse.getHeader("DSNoOpPoll") != null)
        {
          // No next poll is scheduled on this path, so polling stops here as well.
          return;
        }

        // Dispatch event so each agent in the channelset can receive the messages.
        Object responseBody = amfResponse.getBody();
        if (responseBody != null && responseBody instanceof Object[])
        {
          // Notify all channel listeners that messages have been received.
          Object[] messages = (Object[])responseBody;
          // Each element is cast to Message and delivered to every channel listener, in array
          // order.
          for (Object message : messages)
          {
            MessageEvent pushEvent = new MessageEvent(NioPollingAmfChannel.this, (Message)message);
            for (ChannelListener listener : listeners)
            {
              listener.messageReceived(pushEvent);
            }
          }

        }
        else if (!(amfResponse instanceof AcknowledgeMessage))
        {
          // A response without a message array must be a plain acknowledgement.
          throw new IllegalArgumentException("Unsupported poll response.");
        }

        // Schedule the next poll, if polling is still needed.
        if (isPolling())
        {
          // Use the server's adaptive poll wait if one was sent.
          Integer pollWait = (Integer)amfResponse.getHeader("DSPollWait");
          // DSPollWait overrides the interval for this one poll only. For example, 500 gives the
          // next poll after 500 ms, while a missing or 0 value falls back to pollingIntervalMillis
          // (3000 by default).
          int adaptivePollWait = pollWait == null ? 0 : pollWait.intValue();
          if (adaptivePollWait != 0)
          {
            // Next poll interval differs from the channel's polling interval.
            schedulePoll(adaptivePollWait);
          }
          else
          {
            // Use the polling interval specified on the channel.
            schedulePoll(pollingIntervalMillis);
          }
        }
      }
      else
      {
        // Cookies are kept even when a poll fails. Unlike a failed ping, this fails only the poll
        // request, not the channel.
        List<Cookie> cookies = response.getCookies();
        for (Cookie cookie : cookies)
        {
          registerCookie(cookie);
        }
        httpRequestFailed(handler, new RuntimeException("Poll attempt failed. Server returned Http status code: "
          + response.getStatusCode()));
      }
    }
  }
}
