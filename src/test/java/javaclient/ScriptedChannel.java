package javaclient;

import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;

import java.util.concurrent.LinkedBlockingQueue;

import javaclient.events.ChannelFaultEvent;
import javaclient.events.ChannelListener;
import javaclient.events.MessageEvent;

/**
 * A channel whose endpoint the test plays: connects at once when reachable (or when the test
 * says so), records what is sent, and lets the test answer, push and drop the connection.
 */
public class ScriptedChannel extends Channel
{
    /**
     * Whether a connect succeeds; null leaves the channel connecting until the test calls {@link #succeed()}.
     */
    public volatile Boolean reachable = true;

    public final LinkedBlockingQueue<Request> sent = new LinkedBlockingQueue<Request>();

    public ScriptedChannel(String id)
    {
        super(id, "scripted", 0);
    }

    protected void internalConnect()
    {
        setState(State.CONNECTING);
        // A null reachable matches neither branch, so the channel stays CONNECTING until succeed
        // or drop is called.
        if (reachable == Boolean.TRUE)
            connectSucceeded();
        else if (reachable == Boolean.FALSE)
            drop();
    }

    protected void internalDisconnect(boolean rejected)
    {
        disconnectSucceeded(rejected);
    }

    protected void internalSend(MessageAgent agent, Message message)
    {
        // Nothing is transmitted. The request waits here until the test takes it and answers it.
        sent.add(new Request(agent, message));
    }

    public void succeed()
    {
        connectSucceeded();
    }

    /**
     * Fails the connect, or loses the connection when connected.
     */
    public void drop()
    {
        // The same fault event serves for a failed connect and for a lost connection.
        connectFailed(new ChannelFaultEvent(this, this, false, false, false, "Connection failed.", null, null, null));
    }

    /**
     * Takes the next request sent over the channel, failing after ten seconds.
     */
    public Request next() throws InterruptedException
    {
        Request request = sent.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        if (request == null)
            throw new AssertionError("Nothing was sent within ten seconds.");
        return request;
    }

    /**
     * Acknowledges a request as a server does, with the given headers (name, value pairs).
     */
    public static AcknowledgeMessage acknowledge(Request request, Object body, Object... headers)
    {
        AcknowledgeMessage ack = new AcknowledgeMessage();
        // The correlation id is the request's message id, which is how the agent matches the ack
        // to its request. The clientId is copied from the request, so a test picks the ack's
        // clientId by setting it on the request first.
        ack.setCorrelationId(request.message.getMessageId());
        ack.setClientId(request.message.getClientId());
        ack.setBody(body);
        // Headers come as name, value pairs. With an odd count, the last name's value index runs
        // past the end of the array and throws.
        for (int i = 0; i < headers.length; i += 2)
            ack.setHeader((String) headers[i], headers[i + 1]);
        // The agent is called directly on the test's thread.
        request.agent.acknowledge(ack, request.message);
        return ack;
    }

    /**
     * Pushes a message to the channel's listeners.
     */
    public void push(Message message)
    {
        MessageEvent event = new MessageEvent(this, message);
        // Listeners are called on the calling thread, so their effects are visible as soon as push
        // returns.
        for (ChannelListener listener : listeners)
            listener.messageReceived(event);
    }
}
