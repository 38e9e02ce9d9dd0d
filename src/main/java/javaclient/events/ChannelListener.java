package javaclient.events;

import java.util.EventListener;

/**
 * <p>The ChannelListener interface is implemented by any type that wants to react to events from a
 * {@link javaclient.Channel Channel} or {@link javaclient.ChannelSet ChannelSet}.</p>
 * 
 *
 */
public interface ChannelListener extends EventListener
{
	/**
	 * <p>A channelConnected event indicates the successful connection of a client
	 * {@link javaclient.Channel Channel}.</p>
	 * 
	 */
	public void channelConnected(ChannelEvent event);
	
	/**
	 * <p>A channelDisconnected event indicates the disconnection of a client
	 * {@link javaclient.Channel Channel} from an endpoint.</p>
	 * 
	 */
	public void channelDisconnected(ChannelEvent event);
	
	/**
	 * <p>A channelFault event indicates that the client {@link javaclient.Channel Channel} encountered an error
	 * connecting to or sending information to an endpoint.</p>
	 * 
	 */
	public void channelFaulted(ChannelFaultEvent event);
	
	/**
	 * <p>A MessageEvent is dispatched when messages are received by a {@link javaclient.Channel Channel}.</p>
	 * 
	 * @see flex.messaging.messages.Message
	 * @see javaclient.Channel
	 */
	public void messageReceived(MessageEvent event);
}
