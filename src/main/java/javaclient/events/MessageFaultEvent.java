package javaclient.events;

import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

/**
 * <p>A MessageFaultEvent is dispatched when fault of messages are received by
 * {@link javaclient.Channel Channels}.</p>
 * 
 */
public class MessageFaultEvent extends MessageEvent
{
	private static final long serialVersionUID = 1101892474668815656L;
	
	protected final ErrorMessage error;
	
	/**
	 * The original outbound request associated with the asynchronous reply.
	 * 
	 */
	protected final Message request;
	
	public MessageFaultEvent(Object source, ErrorMessage error, Message request)
	{
		super(source, error);
		this.error = error;
		this.request = request;
	}
	
	public ErrorMessage getError()
	{
		return error;
	}
	
	public Message getRequest()
	{
		return request;
	}
}
