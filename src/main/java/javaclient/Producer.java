package javaclient;

import flex.messaging.messages.Message;

/**
 * <p>Sends messages to a destination.</p>
 *
 */
public class Producer extends MessageAgent
{
	private final Object lock = new Object();

	private String subtopic;
	
	//----------------------------------
	//  subtopic
	//----------------------------------
	/**
	 * The subtopic written to messages sent by this <code>Producer</code>.
	 * 
	 */
	public String getSubtopic()
	{
		synchronized (lock) 
		{
			return subtopic;
		}
	}

	public void setSubtopic(String value)
	{
		synchronized (lock) 
		{
			subtopic = value;			
		}
	}

	//**************************************************************************
	// Internal Interface
	//**************************************************************************    	
	/**
	 * Constructs a producer with the specified id and destination.
	 * 
	 * @param id identifying this producer.
	 * @param destination that the producer targets.
	 */
	public Producer(String id, String destination)
	{
		super(id, destination);		
	}
	
	@Override
	protected String getLogCategory()
	{
		return ClientLogCategories.PRODUCER;
	}
	
	/**
	 * <p>Sends a message.</p>
	 * 
	 */
	public void send(Message message)
	{
		String subtopic = getSubtopic();
		if (subtopic != null)
			message.setHeader("DSSubtopic", subtopic);
		
		internalSend(message);
	}	
}
