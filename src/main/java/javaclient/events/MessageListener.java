package javaclient.events;

import java.util.EventListener;

/**
 * <p>A MessageListener is notified when messages are acknowledged, faulted or when associated
 * {@link javaclient.MessageAgent MessageAgents} receive a new message.</p>
 * 
 *
 */
public interface MessageListener extends EventListener
{
	/**
	 * <p>A MessageEvent is dispatched when a {@link javaclient.MessageAgent MessageAgent} receives a message
	 * from an endpoint.</p>
	 * 
	 * 
	 * @see flex.messaging.messages.Message
	 * @see javaclient.MessageAgent
	 */
	public void messageReceived(MessageEvent event);

	/**
	 * <p>A MessageAckEvent is dispatched when acknowledgements of messages are received by
	 * {@link javaclient.Channel Channels}.</p>
	 * 
	 */
	public void messageAcknowledged(MessageAckEvent event);
	
	/**
	 * <p>A MessageFaultEvent is dispatched when messages experience faults on
	 * {@link javaclient.Channel Channels}.</p>
	 * 
	 */
	public void messageFaulted(MessageFaultEvent event);
}
