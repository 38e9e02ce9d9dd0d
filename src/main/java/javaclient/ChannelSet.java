package javaclient;

import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javaclient.events.ChannelEvent;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.ChannelListener;
import javaclient.events.MessageEvent;

/**
 * ChannelSets manage connection and fail-over logic for messages agents. The ChannelSet connects all
 * message agents to their channels in order of precedence for the ChannelSet. MessageAgents do not
 * interact with channels directly; they use the ChannelSet - acting as an agent - which delegates the connection
 * to the current channel. So if a connection is disconnected or experiences a failure while one or more
 * MessageAgents are still connected, the ChannelSet iterates through the list of channels used during
 * initial connection attempts until the next successfully connected channel without requiring intervention on the
 * MessageAgent(s).
 * <p>
 * Note: All MessageAgents that want to connect to the messaging system will connect through a ChannelSet.
 * </p>
 */
public class ChannelSet implements ChannelListener
{
    //--------------------------------------------------------------------------
    //
    //  Public Constants
    //
    //--------------------------------------------------------------------------

    public static final String MSG_HEADER_ERROR_HINT = "DSErrorHint";

    /**
     * Fault code indicating a message could not be confirmed as sent successfully before disconnection.
     * Resubmitting a message with this fault code could duplicate the message contents as known by the server.
     */
    public static final String MSG_FAULT_CODE_DELIVERY_IN_DOUBT = "Client.Error.DeliveryInDoubt";

    //--------------------------------------------------------------------------
    //
    //  Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a ChannelSet with an automatically generated id containing one or more channels.
     *
     * @param channels One or more channels accepting connection attempts from the agents associated with this channel set.
     */
    public ChannelSet(List<? extends Channel> channels)
    {
        // The counter is shared by all instances and incremented atomically, so generated ids are
        // distinct within the process, for example "ChannelSet-1", then "ChannelSet-2".
        this(ChannelSet.class.getSimpleName() + "-" + instanceCounter.incrementAndGet(), channels);
    }

    /**
     * Constructs a ChannelSet containing one or more channels.
     *
     * @param id The id for the ChannelSet. This id can be used by the client to select a ChannelSet from a map of ChannelSet
     * instances maintained by the application.
     * @param channels One or more channels accepting connection attempts from the agents associated with this channel set.
     */
    public ChannelSet(String id, List<? extends Channel> channels)
    {
        // An empty list is rejected because huntAndConnect() needs at least one channel to try.
        // The list is kept by reference, and its order is the fail-over order.
        if (channels.isEmpty())
            throw new IllegalArgumentException("Channels argument must not be empty.");

        this.id = id;
        this.channels = channels;
    }

    //--------------------------------------------------------------------------
    //
    //  Enum: State
    //
    //--------------------------------------------------------------------------

    public enum State { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTING }

    //--------------------------------------------------------------------------
    //
    //  Class Variables
    //
    //--------------------------------------------------------------------------

    protected static final AtomicInteger instanceCounter = new AtomicInteger();
    /**
     * Placeholder client id sent in message headers until setFlexClientId() stores a
     * server-assigned one.
     */
    private static final String NULL_FLEXCLIENT_ID = "nil";

    //--------------------------------------------------------------------------
    //
    //  Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Any message agents currently associated with the ChannelSet.
     */
    private final CopyOnWriteArraySet<MessageAgent> agents = new CopyOnWriteArraySet<MessageAgent>();

    /**
     * The current set of channels to attempt connection through based on order of precedence.
     */
    private final List<? extends Channel> channels;

    //--------------------------------------------------------------------------
    //
    //  Properties
    //
    //--------------------------------------------------------------------------

    /**
     * The index of the current channel in the channel list; -1 when no channel is selected.
     * Only modified inside the lock, in huntAndConnect() and in channelConnected().
     */
    private int channelIndex = -1;

    /**
     * The lock used for synchronization.
     */
    private final Object lock = new Object();

    /**
     * The current queue of pending sends.
     */
    private final ConcurrentLinkedQueue<PendingSend> pendingSends = new ConcurrentLinkedQueue<PendingSend>();

    /**
     * The id for the ChannelSet.
     */
    protected final String id;

    /**
     * Returns the id for the ChannelSet.
     *
     * @return The id for the ChannelSet.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Guarded by lock. Stays on the last channel tried after a disconnect; it is null only before
     * the first connection attempt.
     */
    private Channel currentChannel;

    /**
     * Returns the current channel being used.
     *
     * @return The current channel being used.
     */
    public Channel getCurrentChannel()
    {
        synchronized (lock)
        {
            return currentChannel;
        }
    }
    protected void setCurrentChannel(Channel value)
    {
        synchronized (lock)
        {
            if (currentChannel != value)
            {
                currentChannel = value;
            }
        }
    }

    /**
     * The server-assigned id of a connected client.
     */
    private String flexClientId = NULL_FLEXCLIENT_ID;

    /**
     * Returns the server-assigned id of a connected client.
     *
     * @return The server-assigned id of a connected client.
     */
    public String getFlexClientId()
    {
        synchronized (lock)
        {
            return flexClientId;
        }
    }
    /**
     * The comparison is by reference, and no property change event is dispatched for this
     * property.
     */
    public void setFlexClientId(String value)
    {
        synchronized (lock)
        {
            if (flexClientId != value)
            {
                flexClientId = value;
            }
        }
    }

    /**
     * Returns the set of the current message agents. The internal set is returned directly.
     *
     * @return A set of the current message agents.
     */
    public Set getMessageAgents() {
        // Adding to the returned set directly skips the listener registration done in
        // connect(MessageAgent).
        return agents;
    }

    //--------------------------------------------------------------------------
    //
    //  Event Handling
    //
    //--------------------------------------------------------------------------

    /**
     * Listeners are notified when the ChannelSet has connected, disconnected or faulted to its endpoint.
     */
    private final CopyOnWriteArrayList<ChannelListener> listeners = new CopyOnWriteArrayList<ChannelListener>();

    /**
     * Adds a ChannelListener to the ChannelSet.
     *
     * @param listener The listener to add.
     */
    public void addChannelListener(ChannelListener listener)
    {
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes a ChannelListener from the ChannelSet.
     *
     * @param listener The listener to remove from the ChannelSet.
     */
    public void removeChannelListener(ChannelListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Added PropertyChangeListeners are notified when public properties for the ChannelSet are modified.
     */
    protected final CopyOnWriteArrayList<PropertyChangeListener> propertyChangeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();

    /**
     * Adds a PropertyChangeListener.
     *
     * @param listener The listener to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        propertyChangeListeners.addIfAbsent(listener);
    }

    /**
     * Removes a PropertyChangeListener.
     *
     * @param listener The listener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propertyChangeListeners.remove(listener);
    }

    //--------------------------------------------------------------------------
    //
    //  State Management
    //
    //--------------------------------------------------------------------------

    private State state = State.DISCONNECTED;

    public State getState()
    {
        synchronized (lock)
        {
            return state;
        }
    }
    /**
     * oldState stays null when the value is unchanged, so a no-op sends no event. When
     * huntAndConnect() calls this it already holds the lock, so on that path listeners run with
     * the lock held.
     */
    protected void setState(State value)
    {
        State oldState = null;
        synchronized (lock)
        {
            if (state != value)
            {
                oldState = state;
                state = value;

                if (Log.isDebug())
                    Log.getLogger(ClientLogCategories.CHANNELSET).debug("State: " + state);
            }
        }

        // Dispatch the PropertyChangeEvent outside the preceding lock to keep the critical section short.
        if (oldState != null)
            dispatchPropertyChangeEvent("state", oldState, value);
    }

    //--------------------------------------------------------------------------
    //
    //  Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Associates a message agent with the ChannelSet. The agent is added as a ChannelListener so that it
     * receives results from connection attempts, and is notified immediately if the ChannelSet is already connected.
     *
     * @param agent The agent to connect.
     */
    public void connect(MessageAgent agent)
    {
        // add() returns false for an agent already present, so a repeated connect neither
        // registers the agent twice nor sends it a second event. This does not start a connection;
        // the first send() does. An agent joining an already connected set missed the real connect
        // event, so it gets its own.
        if (agents.add(agent))
        {
            // Channel listeners are the message agents.
            addChannelListener(agent);

            if (getState() == State.CONNECTED)
               agent.channelConnected(new ChannelEvent(this, getCurrentChannel(), true, false, false));
        }
    }

    /**
     * Disconnects a message agent from its endpoint. MessageChannels in this ChannelSet are disconnected when no
     * message agents remain connected to this ChannelSet.
     *
     * @param agent The agent being disconnected.
     */
    public void disconnect(MessageAgent agent)
    {
        // Listener removal comes first, so the agent does not also receive the set-wide disconnect
        // that may follow. While not connected, the agent's queued sends are dropped without a
        // fault.
        if (agents.remove(agent))
        {
            removeChannelListener(agent);
            State currentState = getState();
            if (currentState == State.CONNECTED)
                agent.channelDisconnected(new ChannelEvent(this, getCurrentChannel(), false, false, false));
            else
            {
                // Remove any pending sends originating from the disconnecting agent.
                Iterator<PendingSend> iter = pendingSends.iterator(); 
                // ConcurrentLinkedQueue iterators support remove() and tolerate concurrent offers
                // and polls.
                while (iter.hasNext())
                {
                    PendingSend pending = iter.next();
                    if (pending.agent.equals(agent))
                       iter.remove();
                }
            }

            // Only disconnect the current channel when we're connected somewhere.
            if (agents.isEmpty() && currentState == State.CONNECTED)
            {
                // The last agent leaving a connected set tears down the channel.
                // Channel.disconnect() calls back into channelDisconnected(), which sets
                // DISCONNECTED and, with no agents left, does not fail over.
                setState(State.DISCONNECTING);
                getCurrentChannel().disconnect(this);
            }
        }
    }

    /**
     * Sends a message based on a request from a message agent.
     *
     * @param agent The agent sending the message.
     * @param message The message.
     */
    public void send(MessageAgent agent, Message message)
    {
        // The message is sent exactly once: either directly here, or by the channelConnected()
        // drain, or removed by this thread's remove(). remove() succeeds for only one party.
        if (getState() == State.CONNECTED)
        {
            internalSend(agent, message);
        }
        else
        {
            PendingSend pending = new PendingSend(agent, message);
            pendingSends.offer(pending);

            // Connected since the check above; the connect handler may have drained the queue before this send.
            if (getState() == State.CONNECTED && pendingSends.remove(pending))
            {
                internalSend(agent, message);
                return;
            }

            // While connecting or reconnecting the message stays queued. channelConnected() later
            // sends it, or faultPendingSends() faults it if every channel fails.
            if (getState() != State.DISCONNECTED)
            {
                // If we are connecting / reconnecting.. just add message to queue.
                return;
            }

            // Otherwise, we're disconnected; start connecting, from the first channel again when the last hunt ran out.
            if (!huntAndConnect())
                huntAndConnect();
        }
    }

    //--------------------------------------------------------------------------
    //
    //  ChannelListener Implementation
    //
    //--------------------------------------------------------------------------

    public void channelConnected(ChannelEvent event)
    {
        // Reset the index so that a later hunt starts from the first channel again.
        synchronized (lock)
        {
            channelIndex = -1;
        }

        // Send any pending messages queued while not connected.
        PendingSend pending = null;
        // Queued messages are sent before the state becomes CONNECTED, so they leave ahead of
        // messages that send() passes straight through afterwards.
        while ((pending = pendingSends.poll()) != null)
        {
            internalSend(pending.agent, pending.message);
        }

        setState(State.CONNECTED);

        // Send what another thread queued while the state was changing.
        while ((pending = pendingSends.poll()) != null)
            internalSend(pending.agent, pending.message);

        // Agents are told only after both drains, with the set as the event source.
        ChannelEvent redispatch = new ChannelEvent(this, event);
        for (ChannelListener listener : listeners)
        {
            listener.channelConnected(redispatch);
        }
    }

    /**
     * The state must be DISCONNECTED before huntAndConnect(), whose guard only proceeds from that
     * state.
     */
    public void channelDisconnected(ChannelEvent event)
    {
        setState(State.DISCONNECTED);

        // huntAndConnect() is evaluated last, so no attempt starts when there are no agents or the
        // event is reconnecting or rejected. When every channel has failed it returns false and
        // the index is back at -1, so the next send() starts from the first channel.
        if (!agents.isEmpty() && !event.isReconnecting() && !event.isRejected()
                && huntAndConnect())
        {
            // ChannelSet is attempting reconnection to a fail over channel;
            // notify listeners with the reconnecting flag set.
            ChannelEvent redispatch = new ChannelEvent (this, event.getChannel(), event.isConnected(), true, event.isRejected());
            for (ChannelListener listener : listeners)
            {
                listener.channelDisconnected(redispatch);
            }
        }
        else
        {
            // No more channels or explicit disconnection; propagate the
            // disconnect event and flush pending sends.
            ChannelEvent redispatch = new ChannelEvent(this, event);
            // Fault any pending sends before notifying message agents.
            faultPendingSends(redispatch);
            for (ChannelListener listener : listeners)
            {
                listener.channelDisconnected(redispatch);
            }
        }
    }

    /**
     * Same fail-over rules as channelDisconnected(). The redispatched fault keeps the original
     * code, string, detail and root cause.
     */
    public void channelFaulted(ChannelFaultEvent event)
    {
        setState(State.DISCONNECTED);

        if (!agents.isEmpty() && !event.isReconnecting()
                && !event.isRejected() && huntAndConnect())
        {
            // ChannelSet is attempting reconnection to a fail over channel;
            // notify listeners with the reconnecting flag set.
            ChannelFaultEvent redispatch = new ChannelFaultEvent(
                this, event.getChannel(), event.isConnected(), true, event.isRejected(),
                event.getFaultCode(), event.getFaultString(), event.getFaultDetail(), event.getRootCause());

            for (ChannelListener listener : listeners)
            {
                listener.channelFaulted(redispatch);
            }
        }
        else
        {
            // No more channels or explicit disconnection; we're disconnecting,
            // propagate the fault and flush pending sends.
            ChannelFaultEvent redispatch = new ChannelFaultEvent(this, event);

            for (ChannelListener listener : listeners)
            {
                listener.channelFaulted(redispatch);
            }

            // Fault any pending sends after being notified.
            faultPendingSends(redispatch);
        }
    }

    /**
     * Messages arriving while not CONNECTED are dropped without notice.
     */
    public void messageReceived(MessageEvent event)
    {
        if (getState() == State.CONNECTED)
        {
            for (ChannelListener listener : listeners)
                listener.messageReceived(event);
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Continues connection attempts on the next channel in the list.
     *
     * @return <code>true</code> if a connection attempt on the next channel was started, or another caller had
     * started one already; <code>false</code> if all channels have been exhausted.
     */
    protected boolean huntAndConnect()
    {
        // The state check and index advance are under one lock, so concurrent callers cannot start
        // two attempts. With three channels the index runs 0, 1, 2; the fourth call resets it to
        // -1 and returns false.
        synchronized (lock)
        {
            // Another caller has started connecting already.
            if (state != State.DISCONNECTED)
                return true;

            // Attempt failing over with each channel.
            ++channelIndex;

            if (channelIndex >= channels.size())
            {
                // All channels have been exhausted.
                channelIndex = -1;
                return false;
            }

            // Only the first channel in the list counts as CONNECTING; every later one counts as a
            // fail-over attempt.
            setState(channelIndex == 0 ? State.CONNECTING: State.RECONNECTING);
            setCurrentChannel(channels.get(channelIndex));
        }

        // Called outside the lock, so the lock is not held for the attempt or for the callbacks it
        // triggers.
        getCurrentChannel().connect(this);
        return true;
    }

    /**
     * Only reached once a channel has been selected, because the send path needs
     * getCurrentChannel() to be non-null.
     */
    protected void internalSend(MessageAgent agent, Message message)
    {
        // A trigger-connect command is acknowledged locally instead of being sent over the channel.
        if (message instanceof CommandMessage
                && ((CommandMessage)message).getOperation() == CommandMessage.TRIGGER_CONNECT_OPERATION)
        {
            // The local ack carries the request's client id and uses its message id as the
            // correlation id, so the agent matches it to this request.
            AcknowledgeMessage ack = new AcknowledgeMessage();
            ack.setClientId(message.getClientId());
            ack.setCorrelationId(message.getMessageId());
            agent.acknowledge(ack, message);
            return;
        }

        getCurrentChannel().send(agent, message);
    }

    /**
     * Flushes out any pending sends on behalf of message agents and notifies each agent via a fault.
     *
     * @param event The associated channel event.
     */
    protected void faultPendingSends(ChannelEvent event)
    {
        // Empties the queue, including entries offered while this loop runs. Each request is
        // answered with an error correlated by its message id, with the channel event as root
        // cause.
        PendingSend pending = null;
        while ((pending = pendingSends.poll()) != null)
        {
            Message request = pending.message;
            ErrorMessage err = new ErrorMessage();
            err.setClientId(request.getClientId());
            err.setCorrelationId(request.getMessageId());
            err.faultCode = "Client.Error.MessageSend";
            err.faultString = "Send failed because a connection could not be established.";
            err.rootCause = event;
            pending.agent.fault(err, request);
        }
    }

    /**
     * Dispatches a property change event to PropertyChangeListeners for properties on the ChannelSet.
     *
     * @param propertyName The property name.
     * @param oldValue The old property value.
     * @param newValue The new property value.
     */
    protected void dispatchPropertyChangeEvent(String propertyName, Object oldValue, Object newValue)
    {
        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        for (PropertyChangeListener listener : propertyChangeListeners)
        {
            listener.propertyChange(event);
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Protected Classes
    //
    //--------------------------------------------------------------------------

    /**
     * A PendingSend captures a message related to a message agent until it is successfully sent or before
     * the message is faulted during a disconnection.
     */
    static class PendingSend
    {
        //--------------------------------------------------------------------------
        //
        //  Properties
        //
        //--------------------------------------------------------------------------

        public final MessageAgent agent;

        /**
         * Both fields are final, so an entry does not change while queued and drained from several
         * threads.
         */
        public final Message message;

        public PendingSend (MessageAgent agent, Message message)
        {
            this.agent = agent;
            this.message = message;
        }
    }
}
