/*
 * Bundles a message with its agent in two final fields fixed at construction.
 */
package javaclient;

import flex.messaging.messages.Message;

public class Request
{
	public final MessageAgent agent;
	
	public final Message message;
	
	public Request(MessageAgent agent, Message message)
	{
		this.agent = agent;
		this.message = message;		
	}
}
