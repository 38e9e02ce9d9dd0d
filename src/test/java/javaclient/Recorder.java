/*
 * Collects each listener callback into a queue for its kind of event, so a test thread can block
 * on the result it expects while the library delivers events from its own threads. Messages, acks,
 * faults, channel events and property changes each go to their own unbounded LinkedBlockingQueue,
 * and next takes from any of them with a ten-second limit.
 */
package javaclient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javaclient.events.ChannelEvent;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.ChannelListener;
import javaclient.events.MessageAckEvent;
import javaclient.events.MessageEvent;
import javaclient.events.MessageFaultEvent;
import javaclient.events.MessageListener;

/**
 * Records the events a listener gets, each kind in its own queue.
 */
public class Recorder implements MessageListener, ChannelListener, PropertyChangeListener
{
    public final LinkedBlockingQueue<MessageEvent> received = new LinkedBlockingQueue<MessageEvent>();

    public final LinkedBlockingQueue<MessageAckEvent> acks = new LinkedBlockingQueue<MessageAckEvent>();

    public final LinkedBlockingQueue<MessageFaultEvent> faults = new LinkedBlockingQueue<MessageFaultEvent>();

    /**
     * Connected, disconnected and faulted events share this queue, so tests skip kinds they don't
     * want by looping on next.
     */
    public final LinkedBlockingQueue<ChannelEvent> channelEvents = new LinkedBlockingQueue<ChannelEvent>();

    public final LinkedBlockingQueue<PropertyChangeEvent> changes = new LinkedBlockingQueue<PropertyChangeEvent>();

    public void messageReceived(MessageEvent event)
    {
        received.add(event);
    }

    public void messageAcknowledged(MessageAckEvent event)
    {
        acks.add(event);
    }

    public void messageFaulted(MessageFaultEvent event)
    {
        faults.add(event);
    }

    public void channelConnected(ChannelEvent event)
    {
        channelEvents.add(event);
    }

    public void channelDisconnected(ChannelEvent event)
    {
        channelEvents.add(event);
    }

    public void channelFaulted(ChannelFaultEvent event)
    {
        channelEvents.add(event);
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        changes.add(event);
    }

    /**
     * Takes the next event of a queue, failing after ten seconds.
     */
    public static <T extends EventObject> T next(LinkedBlockingQueue<T> queue) throws InterruptedException
    {
        // poll returns null on timeout; that becomes an AssertionError so a missing event fails
        // the test instead of hanging it.
        T event = queue.poll(10, TimeUnit.SECONDS);
        if (event == null)
            throw new AssertionError("No event within ten seconds.");
        return event;
    }
}
