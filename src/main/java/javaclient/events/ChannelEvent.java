package javaclient.events;

import java.util.EventObject;

import javaclient.Channel;

/**
 * <p>A ChannelEvent is dispatched when a {@link javaclient.Channel Channel} becomes connected, reconnecting or disconnected.
 * It is also dispatched when a Channel is refused access due to faults.</p>
 * 
 */
public class ChannelEvent extends EventObject
{
	private static final long serialVersionUID = 395152708436291750L;

    /**
     * The event ChannelConnect is dispatched when the {@link javaclient.Channel Channel} has successfully connected.
     * 
     */
	public static final String CONNECT = "channelConnect";
	
    /**
     * The event ChannelDisconnect is dispatched when the {@link javaclient.Channel Channel} has successfully disconnected or has
     * lost its connection.
     * 
     * 
     */	
	public static final String DISCONNECT = "channelDisconnect";
	
	/**
	 * The associated {@link javaclient.Channel Channel}.
	 * 
	 */	
	protected final transient Channel channel;
	
	/**
	 * Read the connected state of the {@link javaclient.Channel Channel}.
	 * True if the associated {@link javaclient.Channel Channel} is connected.
	 * 
	 */	
	protected final boolean connected;	
	
	/**
	 * A flag indicating whether the {@link javaclient.Channel Channel} is reconnecting.
	 * 
	 */	
	protected boolean reconnecting;
	
	/**
	 * A flag indicating whether the associated {@link javaclient.Channel Channel} was
	 * rejected when denied access to the remote endpoint.
	 * 
	 */
	protected final boolean rejected;

	public ChannelEvent(Object source, Channel channel, boolean connected, boolean reconnecting, boolean rejected)
	{
		super(source);
		this.channel = channel;
		this.connected = connected;
		this.reconnecting = reconnecting;
		this.rejected = rejected;
	}
	
	public ChannelEvent(Object source, ChannelEvent event)
	{
		this(source, event.getChannel(), event.isConnected(), event.isReconnecting(), event.isRejected());
	}	
	
	public Channel getChannel()
	{
		return channel;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public boolean isReconnecting()
	{
		return reconnecting;
	}
	
	public void setReconnecting(boolean value)
	{
		reconnecting = value;
	}
	
	public boolean isRejected()
	{
		return rejected;
	}
}
