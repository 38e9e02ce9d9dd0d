package javaclient.events;

import javaclient.Channel;

/**
 * <p>A ChannelFaultEvent is dispatched when a {@link javaclient.Channel Channel} has detected a communications problem
 * that results in the failure of an operation such as message sending, opening or closing of the {@link javaclient.Channel Channel}
 * connection.</p>
 * 
 *
 */
public class ChannelFaultEvent extends ChannelEvent
{
	private static final long serialVersionUID = 7226641283018868238L;
	
	protected final String faultCode;
	protected final String faultString;
	protected final String faultDetail;
	protected final Object rootCause;
	
	public ChannelFaultEvent(Object source, Channel channel, boolean connected, boolean reconnecting, boolean rejected,
							 String faultCode, String faultString, String faultDetail, Object rootCause)
	{
		super(source, channel, connected,reconnecting, rejected);
		this.faultCode = faultCode;
		this.faultString = faultString;
		this.faultDetail = faultDetail;
		this.rootCause = rootCause;
	}
	
	public ChannelFaultEvent(Object source, ChannelFaultEvent event)
	{
		this(source, event.getChannel(), event.isConnected(), event.isReconnecting(), event.isRejected(),
			event.getFaultCode(), event.getFaultString(), event.getFaultDetail(), event.getRootCause());
	}
	
	/**
	 * <p>Read the fault code describing the fault.</p>
	 * 
	 * 
	 */
	public String getFaultCode()
	{
		return faultCode;
	}
	
	/**
	 * <p>Read the fault string describing the fault.</p>
	 * 
	 * 
	 */
	public String getFaultString()
	{
		return faultString;
	}
	
	/**
	 * <p>Read the fault detail describing the fault.</p>
	 * 
	 * 
	 */
	public String getFaultDetail()
	{
		return faultDetail;
	}
	
	/**
	 * <p>Read any underlying exception surfaced as the root cause of this associate fault.</p>
	 * 
	 * 
	 */
	public Object getRootCause()
	{
		return rootCause;
	}
}
