package javaclient;

import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import javaclient.events.ChannelEvent;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.ChannelListener;
import javaclient.events.MessageAckEvent;
import javaclient.events.MessageEvent;
import javaclient.events.MessageFaultEvent;
import javaclient.events.MessageListener;

/**
 * <p>Base class for client message agents such as {@link javaclient.Producer}.
 * MessageAgent implements the {@link javaclient.events.ChannelListener ChannelListener} interface, acting as the receiver of message
 * acknowledgements, faults and other events.
 *
 */
public abstract class MessageAgent implements ChannelListener
{
	/**
	 * Guards channelSet, clientId, state and clientIdWaitQueue.
	 */
	private final Object lock = new Object();

	protected ChannelSet channelSet;
	
	private String clientId;
	
	private final String destination;
	
	private final String id;
	
	/**
	 * Null means no message is waiting for a clientId. Non-null means one message has been sent to
	 * obtain a clientId and later messages are held here until it is assigned.
	 */
	private LinkedList<Message> clientIdWaitQueue;
	
	//----------------------------------
	//  channelSet
	//----------------------------------
	
	/**
	 * The {@link javaclient.ChannelSet ChannelSet} used by this agent.
	 * 
	 */
	public ChannelSet getChannelSet()
	{
		synchronized (lock) 
		{
			return channelSet;			
		}
	}
	
	public void setChannelSet(ChannelSet value)
	{
		synchronized (lock) 
		{
	        channelSet = value;			
		}
	}
	
	//----------------------------------
	//  clientId
	//----------------------------------

	/**
	 * The clientId that identifies messages from this MessageAgent.
	 * The clientId may only be assigned while {@link #getState() state} is {@link javaclient.MessageAgent.State#DISCONNECTED DISCONNECTED}.
	 * If the clientId is null, it is taken from the first acknowledgement or fault received.
	 * 
	 */	
	public String getClientId() 
	{
		synchronized (lock) 
		{
			return clientId;	
		}
	}
	
	public void setClientId(String value)
	{
		// A clientId can only be set from outside while disconnected; otherwise it comes from the
		// first response.
		if (getState() != State.DISCONNECTED)
			throw new IllegalStateException("ClientId may only be assigned when disconnected.");		
		
		internalSetClientId(value);
	}
	
	/**
	 * Sets the clientId and sends any messages that are waiting for a clientId to be present.
	 * 
	 */
	protected void internalSetClientId(String value)
	{
		Queue<Message> resumeSends = null;
		
		// Ensure we only assign the clientId under lock and don't send messages
		// until after assignment occurs.	
		synchronized (lock)
		{
			clientId = value;
			
			if (clientIdWaitQueue != null)
			{
				// Swap the queue out under the lock so that messages offered after this point are
				// sent directly and are never added to a queue that is already being drained.
				resumeSends = clientIdWaitQueue;
				clientIdWaitQueue = null;
			}			
		}
		
		// Dequeue any waiting messages.
		if (resumeSends != null)
		{
			// Pass false so these messages are sent as they are and not queued again, even when
			// value is null.
			for (Message message : resumeSends)
				internalSend(message, false /*waitForClientId*/);
		}
	}
	
	//----------------------------------
	//  destination
	//----------------------------------

	/**
	 * The destination this MessageAgent is bound to.
	 * 
	 */
	public String getDestination() 
	{
		return destination;
	}
	
	//----------------------------------
	//  id
	//----------------------------------
	
	public String getId()
	{
		return id;
	}
	
	//----------------------------------
	//  state
	//----------------------------------

	protected abstract String getLogCategory();
	
	public enum State
	{
		/**
		 * The MessageAgent is not connected.
		 * 
		 */
		DISCONNECTED,
		
		/**
		 * The MessageAgent is in the process of connecting.
		 * 
		 */		
		CONNECTING,
		
		/**
		 * The MessageAgent is connected.
		 * 
		 */		
		CONNECTED,
		
		/**
		 * The MessageAgent is in the process of reconnecting.
		 * 
		 */
		RECONNECTING,
				
		/**
		 * The MessageAgent is in the process of disconnecting.
		 * 
		 */
		DISCONNECTING,
	}
	
	private State state = State.DISCONNECTED;
	
	public State getState()
	{
		synchronized (lock) 
		{
			return state;	
		}
	}
	
	protected void setState(State value)
	{
		synchronized (lock) 
		{
			// The state is logged only when it actually changes.
			if (state != value)
			{
				state = value;

				// The guard skips building the message string when debug logging is off.
				if (Log.isDebug())
				{
					Log.getLogger(getLogCategory()).debug("'" + getId() + "' state: " + state);
				}				
			}
		}
	}
	
	//**************************************************************************
	// Internal Interface
	//**************************************************************************    
	
	/**
	 * Constructs a MessageAgent with the specified id and destination.
	 * 
	 * @param id identifying this agent.
	 * @param destination that the agent targets.
	 */
	public MessageAgent(String id, String destination)
	{
		this.id = id;
		this.destination = destination;
	}
	
	/**
	 * Copy-on-write lets listeners be added or removed while events are being dispatched.
	 * addIfAbsent means each listener is registered once and gets each event once.
	 */
	protected final CopyOnWriteArrayList<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
    
	/**
	 * <p>Adds a <code>MessageListener</code>, which receives message acknowledgements and faults
	 * for messages sent by this MessageAgent.</p>
	 * 
	 */
    public void addMessageListener(MessageListener listener)
	{
    	messageListeners.addIfAbsent(listener);
	}
    
    /**
     * Removes the <code>MessageListener</code>.
     * 
     */    
    public void removeMessageListener(MessageListener listener)
    {
    	messageListeners.remove(listener);
    }
    
	protected final CopyOnWriteArrayList<PropertyChangeListener> propertyChangeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeListeners.addIfAbsent(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeListeners.remove(listener);
	}

	public void acknowledge(AcknowledgeMessage ackMessage, Message requestMessage)
	{
		if (Log.isInfo())
		{
			Log.getLogger(getLogCategory()).info("'" + getId() + "' received an acknowledgement for request message " + requestMessage.getMessageId());
		}
		
    	// Remove the error hint header from the acknowledgement.
		ackMessage.getHeaders().remove("DSErrorHint");
		
        synchronized( lock )
        {
            // The check and the assignment happen under one lock, so only the first
            // acknowledgement or fault sets the clientId and later responses leave it unchanged.
            if (getClientId() == null)
                internalSetClientId((String)ackMessage.getClientId());
        }
    	
		MessageAckEvent ackEvent = new MessageAckEvent(this, ackMessage, requestMessage);
		for (MessageListener listener : messageListeners)		
			listener.messageAcknowledged(ackEvent);
	}
	
	public void fault(ErrorMessage errMessage, Message requestMessage)
	{
		if (Log.isError())
		{
			Log.getLogger(getLogCategory()).error("'" + getId() + "' received a fault for request message " + requestMessage.getMessageId());
		}
        
		synchronized( lock )
        {
            // Same rule as for acknowledgements: a fault can also supply the first clientId.
            if (getClientId() == null)
                internalSetClientId((String)errMessage.getClientId());
        }
		
		MessageFaultEvent faultEvent = new MessageFaultEvent(this, errMessage, requestMessage);
		for (MessageListener listener : messageListeners)		
			listener.messageFaulted(faultEvent);
	}
	
	/**
	 * Intentionally empty. Subclasses that handle incoming messages override this.
	 */
	public void messageReceived(MessageEvent event)
	{
	}
	
	public void channelConnected(ChannelEvent event)
	{		
		setState(State.CONNECTED);
	}

	public void channelDisconnected(ChannelEvent event)
	{
		setState(State.DISCONNECTED);
	}

	public void channelFaulted(ChannelFaultEvent event)
	{
		if (Log.isWarn())
		{
			Log.getLogger(getLogCategory()).warn("'" + getId() + "' channel faulted: " + event.getFaultCode() + " " + event.getFaultString() + " " + event.getFaultDetail());
		}
		// A fault that leaves the channel connected does not change the state.
		if (!event.isConnected())
			setState(State.DISCONNECTED);
	}
	
	public void disconnect()
	{
		// Does nothing unless the state is CONNECTED, so it has no effect while connecting or
		// reconnecting.
		if (getState() == State.CONNECTED)
		{
			setState(State.DISCONNECTING);
			channelSet.disconnect(this);
		}
	}
	
	//**************************************************************************
	// Private Interface
	//**************************************************************************    
	
	protected void internalSend(Message message)
	{
		internalSend(message, true /*waitForClientId*/);
	}
	
	protected void internalSend(Message message, boolean waitForClientId)
	{
		// Every sent message gets an id, and an id that is already set is kept.
		if (message.getMessageId() == null)
			message.setMessageId(UUIDUtils.createUUID(false));
		
		String clientId = getClientId();
		
		if (waitForClientId && (clientId == null))
		{
			synchronized (lock) 
			{
				// Read again under the lock; the first acknowledgement may have assigned it meanwhile.
				clientId = this.clientId;
				if (clientIdWaitQueue != null)
				{
					clientIdWaitQueue.offer(message);
					return;
				}
				
				// The first message without a clientId is sent to obtain one;
				// later messages wait in the queue until it is assigned.
				if (clientId == null)
					clientIdWaitQueue = new LinkedList<Message>();
			}
		}
		
		// Can still be null here for the first message, which is sent to obtain a clientId.
		message.setClientId(clientId);			
		
        // Connect first if not already connected.
        if (getState() != State.CONNECTED)
        {
            // This runs on every send made while not CONNECTED, including while already
            // CONNECTING.
            setState(State.CONNECTING);
            getChannelSet().connect(this);
        }	        
        
		getChannelSet().send(this, message);						
	}
	
	protected void dispatchPropertyChangeEvent(String propertyName, Object oldValue, Object newValue)
	{
		PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
		for (PropertyChangeListener listener : propertyChangeListeners)
			listener.propertyChange(event);		
	}
}
