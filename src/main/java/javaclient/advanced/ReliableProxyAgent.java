/*
 * Wraps a MessageAgent under the same id and destination, so replies to tracked messages reach
 * this proxy instead of the wrapped agent. Its acknowledge and fault overrides hand each reply to
 * the channel set's processReliableReply. proxyAcknowledge and proxyFault then deliver a reply
 * twice: first to the inherited MessageAgent handling, then to the wrapped agent.
 */
package javaclient.advanced;

import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import javaclient.MessageAgent;

// ReliableProxyAgent acts as the tracked agent in our bookkeeping system
// and relays acknowledgements and faults to its targetAgent when they occur.
public class ReliableProxyAgent extends MessageAgent
{
	private static final String LOG_CATEGORY = "flex.messaging.client.ReliableProxyAgent";
	
	private MessageAgent agent;
	
	public ReliableProxyAgent(MessageAgent agent)
	{
		super(agent.getId(), agent.getDestination());
		this.agent = agent;
	}
	
	public MessageAgent getTargetAgent()
	{
		return agent;
	}

	/**
	 * The cast requires channelSet to be an AdvancedChannelSet; any other channel set makes this
	 * throw a ClassCastException.
	 */
	@Override
	public void acknowledge(AcknowledgeMessage ackMsg, Message msg)
	{
		((AdvancedChannelSet)channelSet).processReliableReply(ackMsg, msg, this);
	}
	
	@Override
	public void fault(ErrorMessage errMsg, Message msg)
	{
		((AdvancedChannelSet)channelSet).processReliableReply(errMsg, msg, this);
	}
	
	public void proxyAcknowledge(AcknowledgeMessage ackMsg, Message message)
	{		
		// The base handler runs before the wrapped agent's, so the proxy handles each reply first.
		super.acknowledge(ackMsg, message);
		agent.acknowledge(ackMsg, message);		
	}
	
	public void proxyFault(ErrorMessage errMsg, Message message)
	{
		super.fault(errMsg, message);
		agent.fault(errMsg, message);		
	}

	@Override
	protected String getLogCategory()
	{
		return LOG_CATEGORY;		
	}	
}
