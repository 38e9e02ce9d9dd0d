package javaclient.niochannels;

import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.http.ChunkedResponseBodyProcessor;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpUtils;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javaclient.ClientLogCategories;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.ChannelListener;
import javaclient.events.MessageEvent;

import nioload.Connection;
import nioload.Connector;

/**
 * Connects in two steps: the ping opens a streaming HTTP connection, and the channel connects only
 * when the server's "open" acknowledgement arrives over it.
 */
public class NioStreamingAmfChannel extends NioAmfChannel
{
	//--------------------------------------------------------------------------
	//
	// Public Constructors
	//
	//--------------------------------------------------------------------------

	/**
	 * Constructor for a channel with an idle timeout of 2 seconds on 
	 * durable HTTP connections.
	 * 
	 * @param id Channel id
	 * @param hostName the server hostname
	 * @param port the server port
	 * @param endpointURI the endpoint URI
	 * @param connector the <code>Connector</code> that manages the socket connections.
	 * @param scheduler the scheduler used by the channel
	 */
	public NioStreamingAmfChannel(String id, String hostName, int port, String endpointURI, 
			Connector connector, ScheduledThreadPoolExecutor scheduler)
	{
		// Default idle timeout of 2000 ms, i.e. 2 seconds.
		this(id, hostName, port, endpointURI, connector, scheduler, 2000);
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param id Channel id
	 * @param hostName the server hostname
	 * @param port the server port
	 * @param endpointURI the endpoint URI
	 * @param connector the <code>Connector</code> that manages the socket connections.
	 * @param scheduler the scheduler used by the channel
	 * @param idleHttpConnectionTimeoutMillis the idle timeout for socket connections used to send HTTP requests.
	 */
	public NioStreamingAmfChannel(String id, String hostName, int port, String endpointURI, 
			Connector connector, ScheduledThreadPoolExecutor scheduler, int idleHttpConnectionTimeoutMillis)
	{
		super(id, hostName, port, endpointURI, connector, scheduler, idleHttpConnectionTimeoutMillis);
	}

	//--------------------------------------------------------------------------
	//
	// Private Attributes
	//
	//--------------------------------------------------------------------------

	private HttpProtocolHandler streamingConnection;
	/**
	 * Set from the body of the "open" acknowledgement; null until then.
	 */
	private String streamId;
	
	//--------------------------------------------------------------------------
	//
	// Overridden Methods
	//
	//--------------------------------------------------------------------------
	
	@Override
	protected HttpProtocolHandlerListener newPingProtocolListener()
	{
		return new PreStreamPingProtocolListener();
	}

	@Override
	protected void connectFailed(ChannelFaultEvent event)
	{
		// The superclass handles the failure first; the stream is then closed.
		super.connectFailed(event);
		// Close our streaming HTTP connection; not needed.
		if (Log.isDebug())
		{
			String connectionId = null;
			
			if (streamingConnection != null)
			{
				Connection connection = streamingConnection.getConnection();
				connectionId = connection != null ? connection.getId() : null;
			}
			
			Log.getLogger(ClientLogCategories.CHANNEL).debug("'" + getId() + "' closing stream '" + streamId + "' over connection '" + connectionId + "'");
		}
		closeStream();
	}
	
	@Override
	protected void internalDisconnect(boolean rejected)
	{
		super.internalDisconnect(rejected);
		// Close our streaming HTTP connection; not needed.
		closeStream();
	}
	
	//--------------------------------------------------------------------------
	//
	// Private Methods
	//
	//--------------------------------------------------------------------------
	
	private void openStream()
	{
    	// Send an outbound HTTP command, opening a new streaming connection.
    	HttpRequest request = newHttpRequest();
    	request.setMethod("POST");
    	request.setRequestURI(getEndpointURI() + "?command=open&version=1");
    	request.setHttpVersion("HTTP/1.1");
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");
    	byte[] bodyBytes = null;
    	try
    	{
    		// ASCII is among the charsets every Java platform supports, so bodyBytes is set by the
    		// time its length is read.
    		bodyBytes = ("DSId=" + flexClientId).getBytes("ASCII");
    	}
    	catch (UnsupportedEncodingException ignore)
    	{
    	}
		// E.g. a 36-character client id gives "DSId=" plus 36 bytes, a length of 41.
		request.addIntHeader("Content-Length", bodyBytes.length);
    	request.setBody(bodyBytes);
    	
    	// Prepare our response listener for the open command.
    	StreamOpenProtocolListener streamListener = new StreamOpenProtocolListener();
    	HttpRequestContext context = new HttpRequestContext(request, null, streamListener, streamListener);
    	HttpProtocolHandler handler = sendHttpRequest(context);
    	// Stored under the lock because closeStream reads it under the same lock from other
    	// threads.
    	synchronized (lock)
    	{
    		streamingConnection = handler;
    	}
	}
	
    private void closeStream()
    {
    	synchronized (lock)
    	{
    		// Only a connected handler is closed, and immediately.
    		if (streamingConnection != null && streamingConnection.isConnected())
    			streamingConnection.getConnection().closeImmediate();
    	}
    }
	
	//--------------------------------------------------------------------------
    //
    // Protected Inner Classes
    //
    //--------------------------------------------------------------------------
	
    /**
     * Protocol listener that opens the stream after a successful ping.
     */
	protected class PreStreamPingProtocolListener extends PingProtocolListener
	{
		protected PreStreamPingProtocolListener()
		{
			super();
		}

		@Override
		protected void pingSucceeded()
		{
			// A successful ping does not connect the channel yet; it opens the stream.
			openStream();
		}
	}
	
	/**
	 * Protocol listener that parses streamed responses and attempts to process
	 * them as valid Flex messages.
	 */
	protected class StreamOpenProtocolListener extends DefaultHttpProtocolHandlerListener 
		implements ChunkedResponseBodyProcessor
	{
		protected StreamOpenProtocolListener()
		{
			super();
		}

		public void beginChunks()
		{
			// nothing to do.
		}
		
		public void processChunk(ByteBuffer chunk)
		{
			// Skip any 0 bytes at the beginning.
			int i = chunk.position();
			// Leading zeros are skipped with no limit check; an all-zero chunk reaches past the
			// limit and get throws IndexOutOfBoundsException.
			byte current = chunk.get(i++);
			while (current == 0)
			{
				current = chunk.get(i++);
			}
			
			// Assemble the hex digits indicating the length of the chunk.
			StringBuilder size = new StringBuilder();
			// Any letter is collected, so a letter beyond a–f, or no digits at all, makes parseInt
			// throw NumberFormatException.
			while (i < chunk.limit() && (HttpUtils.isAlpha(current) || HttpUtils.isDigit(current)))
			{
				size.append((char)current);
				current = chunk.get(i++);
			}
			
			// Swallow trailing WS.
			if (HttpUtils.isWS(current))
				current = chunk.get(i++);
			
			// Retrieve the numeric size of the rest of the data in this chunk.
			int chunkSize = Integer.parseInt(size.toString(), 16);

			// Skip the EOL sequence.
			current = chunk.get(i++);

			// Check for the single-byte heartbeat.
			if (chunkSize == 1 && (current = chunk.get(i++)) == 0)
			{
				if (Log.isDebug())
				{
					Log.getLogger(ClientLogCategories.CHANNEL).debug("'" + getId() + "' received heartbeat stream byte.");
				}
				return;
			}
			
			// Read the amf message from this chunk.
			Amf3Input amfInput = new Amf3Input(getSerializationContext());
			// Reads the backing array directly, so the chunk must be array-backed and i is treated
			// as an absolute array index.
			amfInput.setInputStream(new ByteArrayInputStream(chunk.array(), i, chunkSize));
			
			Message message = null;
			try
			{
				message = (Message) amfInput.readObject();
			}
			catch (ClassNotFoundException e)
			{
				// processChunk declares no checked exceptions, so deserialization failures are
				// rethrown unchecked.
				throw new RuntimeException("Amf deserialization failed.", e);
			}
			catch (IOException e)
			{
				throw new RuntimeException("Amf deserialization failed.", e);
			}
			
			// See if this is an acknowledgement of the Open HTTP command.
			if (message instanceof AcknowledgeMessage && 
				((AcknowledgeMessage) message).getCorrelationId().equals("open"))
			{
				// The stream id arrives as the body of the acknowledgement correlated to "open".
				streamId = (String) message.getBody();
				// We have now opened the stream.
				connectSucceeded();
			}
			else if (message instanceof CommandMessage &&
					 ((CommandMessage) message).getOperation() == CommandMessage.DISCONNECT_OPERATION)
			{
				// Handle server-sent disconnect command.
				internalDisconnect(true);
			}
			else
			{
				// Notify listeners of received messages.
				MessageEvent pushEvent = new MessageEvent(NioStreamingAmfChannel.this, message);
				for (ChannelListener listener : listeners)
					listener.messageReceived(pushEvent);
			}
		}
		
		public void endChunks()
		{
			// nothing to do.
		}
	}
}
