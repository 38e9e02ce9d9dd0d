package javaclient.events;

import java.util.EventObject;

import flex.messaging.messages.Message;

/**
 * <p>A MessageEvent is dispatched when a {@link javaclient.Channel Channel} or a
 * {@link javaclient.MessageAgent MessageAgent} receives a message.</p>
 * 
 */
public class MessageEvent extends EventObject
{
	private static final long serialVersionUID = 2847392410623471285L;

	/**
	 * The associated message.
	 * 
	 */
	protected final transient Message message;

	public MessageEvent(Object source, Message message)
	{
		super(source);
		this.message = message;
	}

	public Message getMessage()
	{
		return message;
	}
}
