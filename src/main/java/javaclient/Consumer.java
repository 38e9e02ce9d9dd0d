package javaclient;

import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.StringUtils;

import javaclient.events.ChannelEvent;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.MessageEvent;
import javaclient.events.MessageFaultEvent;
import javaclient.events.MessageListener;

/**
 * Message agent that subscribes to its destination and redispatches pushed messages to its message
 * listeners. It counts as subscribed only once the server acknowledges the subscription.
 */
public class Consumer extends MessageAgent
{
    //--------------------------------------------------------------------------
    //
    //  Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a consumer with the specified id and destination.
     *
     * @param id The id used to identify the object.
     * @param destination The destination that the consumer will send all messages through.
     */
    public Consumer(String id, String destination)
    {
        super(id, destination);
    }

    //--------------------------------------------------------------------------
    //
    //  Variables
    //
    //--------------------------------------------------------------------------

    private final Object lock = new Object();

    /**
     * Subscription subtopic.
     */
    private String subtopic;

    /**
     * Maximum Frequency.
     */
    private int maxFrequency;

    /**
     * Is this Consumer subscribed?
     */
    private boolean subscribed;

    //--------------------------------------------------------------------------
    //
    //  Properties
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    //  subtopic
    //----------------------------------

    /**
     * Returns the current subscription subtopic, may return <code>null</code>.
     * An exception is thrown if a value is assigned when the Consumer is subscribed.
     *
     * @return The current subscription subtopic, may return <code>null</code>.
     */
    public String getSubtopic()
    {
        synchronized (lock)
        {
            return subtopic;
        }
    }
    /**
     * Between subscribe() and its ack, isSubscribed() is still false and the value can change. A
     * subscribe command already built keeps the subtopic it read.
     */
    public void setSubtopic(String value)
    {
        if (isSubscribed())
            throw new IllegalStateException("Subtopic value may not be assigned " +
                    "while the Consumer is actively subscribed.");

        synchronized(lock)
        {
            this.subtopic = value;
        }
    }

    //----------------------------------
    //  maxFrequency
    //----------------------------------

    /**
     * Returns the maximum frequency, the number of messages per second the Consumer receives.
     * A value less than or equal to 0 applies no bandwidth control.
     *
     * @return The maximum frequency, the number of messages per second the Consumer receives.
     */
    public int getMaxFrequency()
    {
        synchronized (lock)
        {
            return maxFrequency;
        }
    }
    /**
     * The old value is captured under the lock, and an event is dispatched only on an actual
     * change. Values of 0 or less make subscribe() omit the frequency header.
     */
    public void setMaxFrequency(int value)
    {
        boolean notifyChanged = false;
        int oldValue;
        synchronized(lock)
        {
            oldValue = this.maxFrequency;
            if (this.maxFrequency != value)
            {
                this.maxFrequency = value;
                notifyChanged = true;
            }
        }

        // Avoid notifying PropertyChangeListeners from the critical section inside the preceding lock.
        if (notifyChanged)
            dispatchPropertyChangeEvent("maxFrequency", oldValue, value);
    }

    //--------------------------------------------------------------------------
    //
    //  Properties
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    //  subscribed
    //----------------------------------

    /**
     * Returns <code>true</code> if the Consumer is subscribed to the service; otherwise, <code>false</code>.
     *
     * @return <code>true</code> if the Consumer is subscribed to the service; otherwise, <code>false</code>.
     */
    public boolean isSubscribed()
    {
        synchronized(lock)
        {
            return subscribed;
        }
    }

    /**
     * Sets subscribed state. Implicitly increments and decrements the polling use count
     * for a current PollingChannel.
     *
     * @param value Whether the Consumer is considered subscribed.
     */
    protected void setSubscribed(boolean value)
    {
        // The polling use count moves only on a real transition, so repeated calls with the same
        // value do not skew it.
        boolean notifyChanged = false;
        synchronized (lock)
        {
            if (subscribed != value)
            {
                this.subscribed = value;
                notifyChanged = true;

                // The channel is read at each transition. If the current channel changed between
                // subscribing and unsubscribing, the increment and the decrement land on different
                // channels.
                Channel currentChannel = getChannelSet().getCurrentChannel();
                if (currentChannel instanceof PollingChannel)
                {
                    if (value)
                        ((PollingChannel)currentChannel).incrementPollingUseCount();
                    else
                        ((PollingChannel)currentChannel).decrementPollingUseCount();
                }
            }
        }

        // Avoid notifying PropertyChangeListeners from the critical section inside the preceding lock.
        if (notifyChanged)
            dispatchPropertyChangeEvent("subscribed", !value, value);
    }

    //--------------------------------------------------------------------------
    //
    //  Overridden Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the Consumer-specific logging category.
     * @return The Consumer-specific logging category.
     */
    @Override
    protected String getLogCategory()
    {
        return ClientLogCategories.CONSUMER;
    }

    //--------------------------------------------------------------------------
    //
    //  Overridden Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Processes an incoming acknowledge message for a client request message corresponding
     * to a CommandMessage subscribe or unsubscribe operation.
     * If the acknowledgement is not flagged as an error, the client id and subscribed state are updated and,
     * when using a PollingChannel, the polling use counter is updated as necessary.
     *
     * @param ackMessage Acknowledge message with header and body information associated to the server reply.
     * @param requestMessage The message that the server is acknowledging.
     */
    @Override
    public void acknowledge(AcknowledgeMessage ackMessage, Message requestMessage)
    {
        // An ack flagged as an error by this header skips all subscription bookkeeping and goes
        // straight to the base class. The header must hold a Boolean.
        boolean isError = false;
        Boolean errorHintHeader = (Boolean)ackMessage.getHeader(ChannelSet.MSG_HEADER_ERROR_HINT);
        if (errorHintHeader != null)
            isError = errorHintHeader.booleanValue();

        if (!isError && requestMessage instanceof CommandMessage)
        {
            CommandMessage command = (CommandMessage)requestMessage;
            switch (command.getOperation())
            {
                case CommandMessage.SUBSCRIBE_OPERATION:
                    // The client id is stored before subscribed becomes true, so listeners of the
                    // "subscribed" change already see the new id.
                    super.internalSetClientId((String)ackMessage.getClientId());
                    setSubscribed(true);

                    super.acknowledge(ackMessage, requestMessage);
                    break;
                case CommandMessage.UNSUBSCRIBE_OPERATION:
                    // The id is cleared here and on the ack itself before the base class handles
                    // it.
                    super.internalSetClientId(null);
                    setSubscribed(false);

                    ackMessage.setClientId(null);

                    super.acknowledge(ackMessage, requestMessage);
                    break;
                // An ack for any other command is only logged and is not passed on to the base
                // class.
                default:
                    if (Log.isWarn())
                    {
                        Log.getLogger(getLogCategory()).warn("'" + getId() + "' received an ack for an unrecognized command " +
                                "request: " +  requestMessage + StringUtils.NEWLINE + "Ack: " + ackMessage);
                    }
            }
        }
        else
        {
            super.acknowledge(ackMessage, requestMessage);
        }
    }

    /**
     * Processes a disconnection event received from the associated Channel.
     * Subscribed is set to <code>false</code> and the event is re-dispatched to all message listeners
     * for this Consumer.
     *
     * @param event Channel disconnect event details.
     */
    @Override
    public void channelDisconnected(ChannelEvent event)
    {
        // Set before the base class redispatches, so listeners already see the Consumer as
        // unsubscribed.
        setSubscribed(false);
        super.channelDisconnected(event);
    }

    /**
     * Processes a fault event received from the associated Channel.
     * If the Channel is no longer connected, subscribed is set to <code>false</code>.
     *
     * @param event Channel fault event details.
     */
    @Override
    public void channelFaulted(ChannelFaultEvent event)
    {
        // A fault that leaves the channel connected keeps the subscription.
        if (!event.isConnected())
            setSubscribed(false);

        super.channelFaulted(event);
    }

    /**
     * Processes an incoming pushed message for this Consumer.
     * Any ErrorMessages received from the endpoint will result in a MessageFaultEvent being redispatched
     * to this Consumer's message listeners; other non-command messages are redispatched as MessageEvents.
     *
     * @param event MessageEvent containing the pushed message for this Consumer.
     */
    @Override
    public void messageReceived(MessageEvent event)
    {
        Message pushedMessage = event.getMessage();

        // Pushed commands are handled here and never reach message listeners.
        if (pushedMessage instanceof CommandMessage)
        {
            CommandMessage command = (CommandMessage)pushedMessage;
            if (Log.isInfo())
            {
                Log.getLogger(getLogCategory()).info("'" + getId() + "' received pushed command: "
                        + CommandMessage.operationToString(command.getOperation()));
            }

            switch (command.getOperation())
            {
                // Only the local flag changes; no unsubscribe is sent to the server.
                case CommandMessage.SUBSCRIPTION_INVALIDATE_OPERATION:
                    // The server invalidated the current subscription; update client state.
                    setSubscribed(false);

                    break;
                default:
                    if (Log.isError())
                        Log.getLogger(getLogCategory()).error("'" + getId() + "' received unsupported command: " + command);
                break;
            }

            return;
        }

        if (pushedMessage instanceof ErrorMessage)
        {
            // The pushed ErrorMessage serves as both the fault and the message it refers to.
            MessageFaultEvent faultEvent = new MessageFaultEvent(this, (ErrorMessage)pushedMessage, pushedMessage);
            for (MessageListener listener : messageListeners)
            {
                listener.messageFaulted(faultEvent);
            }
        }
        else
        {
            MessageEvent redispatch = new MessageEvent(this, pushedMessage);
            for (MessageListener listener : messageListeners)
            {
                listener.messageReceived(redispatch);
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Public methods
    //
    //--------------------------------------------------------------------------

    /**
     * Subscribe this Consumer instance to receive pushed data from the endpoint.
     *
     * This is an asynchronous call. The Consumer is marked as subscribed once the
     * subscription acknowledgement is received from the server.
     */
    public void subscribe()
    {
        subscribe(null);
    }

    /**
     * Subscribe this Consumer instance to receive pushed data from the endpoint using the supplied clientId.
     *
     * This is an asynchronous call. The Consumer is marked as subscribed once the
     * subscription acknowledgement is received from the server.
     *
     * @param clientId The clientId to set on the subscribe command.
     */
    public void subscribe(String clientId)
    {
        // No check for an existing subscription is made; each call sends a new subscribe command.
        // A null clientId leaves the id unset on the command.
        CommandMessage subscribeCommand = new CommandMessage();
        subscribeCommand.setOperation(CommandMessage.SUBSCRIBE_OPERATION);
        subscribeCommand.setClientId(clientId);
        subscribeCommand.setDestination(getDestination());

        String subtopic = getSubtopic();
        if (subtopic != null)
            subscribeCommand.setHeader(CommandMessage.SUBTOPIC_HEADER_NAME, subtopic);

        // The header is added only for positive values, so 0 or less sends no frequency limit.
        if (maxFrequency > 0)
            subscribeCommand.setHeader("DSMaxFrequency", maxFrequency);

        if (Log.isInfo())
        {
            Log.getLogger(getLogCategory()).info("'" + getId() + "' subscribing to " +
                    "destination '" + getDestination() + "': " + subscribeCommand);
        }

        internalSend(subscribeCommand);
    }

    /**
     * Unsubscribe this Consumer instance to stop receiving pushed data from the endpoint.
     *
     * This is an asynchronous call. The Consumer is marked as unsubscribed when the
     * unsubscribe acknowledgement is received from the server.
     */
    public void unsubscribe()
    {
        unsubscribe(false);
    }

    public void unsubscribe(boolean preserveDurableSubscription)
    {
        // A no-op while not subscribed, including the time between subscribe() and its ack.
        if (isSubscribed())
        {
            CommandMessage unsubscribeCommand = new CommandMessage();
            // Uses the client id stored from the subscribe acknowledgement.
            unsubscribeCommand.setClientId(getClientId());
            unsubscribeCommand.setDestination(getDestination());
            unsubscribeCommand.setOperation(CommandMessage.UNSUBSCRIBE_OPERATION);
            if (preserveDurableSubscription)
                unsubscribeCommand.setHeader(CommandMessage.PRESERVE_DURABLE_HEADER, Boolean.TRUE);

            if (Log.isInfo())
                Log.getLogger(getLogCategory()).info("'" + getId() + "' unsubscribing from destination " + getDestination());

            internalSend(unsubscribeCommand);
        }
    }
}
