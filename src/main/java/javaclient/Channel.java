package javaclient;

import flex.messaging.log.Log;
import flex.messaging.messages.Message;
import flex.messaging.util.StringUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import javaclient.events.ChannelEvent;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.ChannelListener;

/**
 * Channel classes implement the protocol-specific logic for connecting to their endpoints and for sending messages
 * based on agent requests.
 *
 * <p>Channels are endpoint-specific and shared among message agents associated with the same endpoint. Message
 * agents use ChannelSets - rather than channels directly - to manage ordered connection fail-over to members of the
 * ChannelSet and protect against Channel failures.</p>
 */
public abstract class Channel
{
    //--------------------------------------------------------------------------
    //
    //  Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a Channel to use when connecting to its endpoint.
     *
     * @param id The id of the channel.
     * @param hostName The host name that identifies the endpoint.
     * @param port The port number that identifies the endpoint.
     */
    public Channel(String id, String hostName, int port)
    {
        // Values are stored as given; the id is also written into every outgoing message as its
        // endpoint header by send().
        this.id = id;
        this.hostName = hostName;
        this.port = port;
    }

    //--------------------------------------------------------------------------
    //
    //  Enum: State
    //
    //--------------------------------------------------------------------------

    public enum State { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTING }

    //--------------------------------------------------------------------------
    //
    //  Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The lock used for state change synchronization.
     */
    protected final Object lock = new Object();

    /**
     * The id assigned to the client from the server.
     */
    protected volatile String flexClientId;

    //--------------------------------------------------------------------------
    //
    //  Properties
    //
    //--------------------------------------------------------------------------

    /**
     * The id used to identify the Channel.
     */
    protected final String id;

    /**
     * Returns the id used to identify the Channel.
     *
     * @return The id used to identify the Channel.
     */
    public String getId()
    {
        return id;
    }

    /**
     * The host name used when connecting to the endpoint.
     */
    protected final String hostName;

    /**
     * Returns the host name used when connecting to the endpoint.
     *
     * @return The host name used when connecting to the endpoint.
     */
    public String getHostName()
    {
        return hostName;
    }

    /**
     * The port number used when connecting to the endpoint.
     */
    protected final int port;

    /**
     * Returns the port number used when connecting to the endpoint.
     *
     * @return The port number used when connecting to the endpoint.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Guarded by lock. Null until connect() attaches a ChannelSet, and null again after
     * disconnect() detaches it.
     */
    private ChannelSet channelSet;

    /**
     * Returns the ChannelSet associated with the Channel. The value is set when connecting to the ChannelSet
     * associated with the client. It should not be modified directly.
     *
     * @return The ChannelSet associated with the Channel.
     */
    public ChannelSet getChannelSet()
    {
        synchronized (lock)
        {
            return channelSet;
        }
    }
    /**
     * Normally set only by connect() and disconnect(). send() reads the client id through this
     * set, so it must be non-null whenever send() runs.
     */
    public void setChannelSet(ChannelSet value)
    {
        synchronized (lock)
        {
            channelSet = value;
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Event Handling
    //
    //--------------------------------------------------------------------------

    /**
     * Added listeners are notified when the Channel connects, disconnects or faults.
     */
    protected final CopyOnWriteArrayList<ChannelListener> listeners = new CopyOnWriteArrayList<ChannelListener>();

    /**
     * Adds a ChannelListener to the Channel.
     *
     * @param listener The listener to add.
     */
    public void addChannelListener(ChannelListener listener)
    {
        // addIfAbsent keeps duplicates out, so a ChannelSet that connects more than once still
        // receives each event only once.
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes a ChannelListener from the Channel.
     *
     * @param listener The listener to remove from the Channel.
     */
    public void removeChannelListener(ChannelListener listener)
    {
        listeners.remove(listener);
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
     * Only a real transition is stored and logged; setting the current state again does nothing.
     * The lock is reentrant, so callers that already hold it may call this.
     */
    protected void setState(State value)
    {
        synchronized (lock)
        {
            if (state != value)
            {
                state = value;

                if (Log.isDebug())
                    Log.getLogger(ClientLogCategories.CHANNEL).debug("'" + getId() + "' channel state: " + state);
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Sends a message request on behalf of a MessageAgent.
     *
     * @param agent The MessageAgent sending the message request.
     * @param message The message.
     */
    public void send(MessageAgent agent, Message message)
    {
        // Ensure a destination endpoint is specified on the outgoing message.
        if (StringUtils.isEmpty(message.getDestination()))
        {
            // A destination already on the message wins; the agent's destination fills it only
            // when the message has none. If both are empty, the call throws before any header is
            // set.
            if (StringUtils.isEmpty(agent.getDestination()))
            {
                throw new IllegalArgumentException("Message or agent must specify a destination.");
            }
            message.setDestination(agent.getDestination());
        }

        // The endpoint header is this channel's id. The client id header is the ChannelSet's
        // current value, which is a placeholder until the server assigns one.
        message.setHeader(Message.ENDPOINT_HEADER, getId());
        message.setHeader(Message.FLEX_CLIENT_ID_HEADER, getChannelSet().getFlexClientId());

        if (Log.isDebug())
        {
            Log.getLogger(ClientLogCategories.CHANNEL).debug("'" + getId() +
                    "' channel sending message for '" + agent.getId() + "'. Message: " + message);
        }

        internalSend(agent, message);
    }

    //--------------------------------------------------------------------------
    //
    //  Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Initiates a connection from the channel to its configured endpoint.
     *
     * @param channelSet The ChannelSet managing connection attempts for the message agent.
     */
    protected void connect(ChannelSet channelSet)
    {
        // The set is attached and registered as a listener before internalConnect() runs. A
        // connect or fault event raised during the attempt, even synchronously, then reaches it.
        setChannelSet(channelSet);
        addChannelListener(channelSet);
        internalConnect();
    }

    /**
     * Detaches the given ChannelSet from the Channel, notifies it of the disconnection and disconnects
     * from the endpoint.
     *
     * @param channelSet The channel set requesting disconnection.
     */
    public void disconnect(ChannelSet channelSet)
    {
        // Only the attached ChannelSet may disconnect. It is detached and unregistered before it
        // is told, so it gets exactly this one event and not the one from a later
        // disconnectSucceeded(). The event is neither reconnecting nor rejected, and this
        // channel's own state is left for disconnectSucceeded() to change.
        if (channelSet.equals(getChannelSet()))
        {
            setChannelSet(null);
            removeChannelListener(channelSet);
            channelSet.channelDisconnected(new ChannelEvent(this, this, false, false, false));
            internalDisconnect();
            return;
        }
        else
            throw new IllegalArgumentException("ChannelSet is not connected to the Channel.");
    }

    /**
     * Dispatches a ChannelEvent.CONNECT event when a connection is established.
     */
    protected void connectSucceeded()
    {
        // Check and transition happen under the lock, so of several concurrent callers only one
        // moves to CONNECTED and dispatches. Listeners are called after the lock is released. The
        // copy-on-write list gives a snapshot, so listeners added or removed during dispatch do
        // not affect this loop.
        synchronized (lock)
        {
            if (getState() == State.CONNECTED)
            {
                // Already connected; nothing to dispatch.
                return;
            }
            else
            {
                setState(State.CONNECTED);
            }
        }

        ChannelEvent connectEvent = new ChannelEvent(this, this, true, false, false);
        for (ChannelListener listener : listeners)
        {
            listener.channelConnected(connectEvent);
        }
    }

    /**
     * Dispatches a ChannelFaultEvent that indicates a connection failure before the channel was connected.
     *
     * @param event The fault event.
     */
    protected void connectFailed(ChannelFaultEvent event)
    {
        // Ignored when already DISCONNECTED, so a repeated failure is dispatched at most once per
        // attempt. The caller's event is passed on unchanged.
        synchronized (lock)
        {
            if (getState() == State.DISCONNECTED)
                return;
            else
                setState(State.DISCONNECTED);
        }
        for (ChannelListener listener : listeners)
        {
            listener.channelFaulted(event);
        }
    }

    /**
     * Dispatches a ChannelEvent event that indicates a successful disconnection.
     */
    protected void disconnectSucceeded()
    {
        disconnectSucceeded(false);
    }

    /**
     * Dispatches a ChannelEvent event that indicates a successful disconnection.
     *
     * @param rejected Whether the disconnection was rejected.
     */
    protected void disconnectSucceeded(boolean rejected)
    {
        // Same guard as connectSucceeded(): only the first caller to reach DISCONNECTED
        // dispatches.
        synchronized (lock)
        {
            if (getState() == State.DISCONNECTED)
            {
                // Already disconnected; nothing to dispatch.
                return;
            }
            else
            {
                setState(State.DISCONNECTED);
            }
        }

        // The rejected flag is passed through. ChannelSet does not fail over to another channel
        // for a rejected disconnect.
        ChannelEvent disconnectEvent = new ChannelEvent(this, this, false, false, rejected);
        for (ChannelListener listener : listeners)
        {
            listener.channelDisconnected(disconnectEvent);
        }
    }

    /**
     * Dispatches a FAULT event that optionally contains data with details.
     *
     * @param event The fault event.
     */
    protected void disconnectFailed(ChannelFaultEvent event)
    {
        // Unlike the other handlers, this leaves the state unchanged and always dispatches.
        if (Log.isInfo())
            Log.getLogger(ClientLogCategories.CHANNEL).info("'" + getId() + "' channel disconnect failed.");

        for (ChannelListener listener : listeners)
        {
            listener.channelFaulted(event);
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Protected Abstract Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Implementation specific logic for connecting the Channel.
     */
    protected abstract void internalConnect();

    /**
     * A plain disconnect is never treated as a rejection.
     */
    protected void internalDisconnect()
    {
        internalDisconnect(false);
    }

    /**
     * Implementation specific logic for disconnecting the Channel.
     *
     * @param rejected Whether the disconnection is due to a rejection.
     */
    protected abstract void internalDisconnect(boolean rejected);

    /**
     * Implementation specific logic for sending a message request on behalf of a MessageAgent.
     *
     * @param agent The MessageAgent sending the message request.
     * @param message The message.
     */
    protected abstract void internalSend(MessageAgent agent, Message message);
}
