package javaclient.events;

import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;

/**
 * <p>A MessageAckEvent is dispatched when acknowledgements of messages are received by
 * {@link javaclient.Channel Channels}.</p>
 * 
 */
public class MessageAckEvent extends MessageEvent
{
	private static final long serialVersionUID = 697082118916358026L;

	protected final AcknowledgeMessage ack;
	
	/**
	 * The original outbound request associated with the asynchronous reply.
	 * 
	 */
	protected final Message request;
	
	public MessageAckEvent(Object source, AcknowledgeMessage ack, Message request)
	{
		super(source, ack);
		this.ack = ack;
		this.request = request;
	}
	
	public AcknowledgeMessage getAck()
	{
		return ack;
	}
	
	public Message getRequest()
	{
		return request;
	}
}
