package javaclient.niochannels;

import flex.messaging.io.MessageIOConstants;
import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.tcchunk.ChunkCommon;
import flex.messaging.io.tcchunk.TCChunkFlowControlListener;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCChunkOutputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.io.tcchunk.TCWriteRequest;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.StringUtils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javaclient.Channel;
import javaclient.ClientLogCategories;
import javaclient.MessageAgent;
import javaclient.Request;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.ChannelListener;
import javaclient.events.MessageEvent;

import nioload.Connection;
import nioload.Connector;
import nioload.ProtocolHandler;
import nioload.ProtocolHandlerListener;

/**
 * Channel that exchanges messages with the server over RTMP.
 */
public class NioRtmpChannel extends NioChannel
{

	//--------------------------------------------------------------------------
	//
	// Public Constructors
	//
	//--------------------------------------------------------------------------

	/**
	 * Constructor.
	 *
	 * @param id Channel id
	 * @param hostName the server hostname
	 * @param port the server port
	 * @param connector the <code>Connector</code> that manages the socket connection
	 */
	public NioRtmpChannel(String id, String hostName, int port, Connector connector)
	{
		super(id, hostName, port, connector);
	}

	//--------------------------------------------------------------------------
	//
	// Private Attributes
	//
	//--------------------------------------------------------------------------

	private RTMPProtocolHandler protocolHandler;

	/**
	 * Pending requests keyed by message id. An entry is removed only when an acknowledgement or
	 * error with that correlation id arrives, so one whose reply never comes stays here.
	 */
	private final ConcurrentHashMap<String, Request> requests = new ConcurrentHashMap<>();

	//--------------------------------------------------------------------------
	//
	// Overridden Methods
	//
	//--------------------------------------------------------------------------

	@Override
	protected void internalConnect()
	{
		// First sync to make sure we're the only one connecting.
		synchronized (lock)
		{
			// Bail if we're connected or already connecting.
			if (getState() != Channel.State.DISCONNECTED)
				return;

			setState(Channel.State.CONNECTING);
		}

		// Create the protocol handler for this channel.
		protocolHandler = new RTMPProtocolHandler();
		// The handler is created outside the lock; only the state change needs it, and a second
		// caller has already returned on CONNECTING.
		connector.connect(new InetSocketAddress(getHostName(), getPort()), protocolHandler, -1);
	}

	@Override
	protected void internalDisconnect(boolean rejected)
	{
		// First sync to make sure we're the only one disconnecting.
		synchronized (lock)
		{
			// Bail if we're disconnected or already disconnecting.
			if (getState() != Channel.State.CONNECTED)
				return;

			// We are now disconnecting.
			setState(Channel.State.DISCONNECTING);
		}

		// This only starts the close; the disconnect is reported from closed() or from the
		// server's "close" command.
		protocolHandler.getConnection().close();
	}

	@Override
	protected void internalSend(MessageAgent agent, Message message)
	{
		// Register before queueing so a reply read on the I/O thread can always find the request.
		requests.put(message.getMessageId(), new Request(agent, message));
		// Requires internalConnect to have created protocolHandler.
		protocolHandler.queueMessageToWrite(message);
	}

	//--------------------------------------------------------------------------
	//
	// Private Methods
	//
	//--------------------------------------------------------------------------

	private ActionContext getActionContext()
	{
		ActionContext context = new ActionContext();
		context.setVersion(MessageIOConstants.AMF3);
		return context;
	}

	//--------------------------------------------------------------------------
	//
	// Inner Classes
	//
	//--------------------------------------------------------------------------

	/**
	 * Handles protocol events for RTMP streams.
	 */
	class RTMPProtocolHandler extends ProtocolHandler<RTMPProtocolHandler, RTMPProtocolHandlerListener>
		implements TCChunkFlowControlListener
	{

		//--------------------------------------------------------------------------
		//
		// Constructor
		//
		//--------------------------------------------------------------------------

		public RTMPProtocolHandler()
		{
			// Registers this handler for callbacks from the input stream and its ack context.
			tcInputStream.setCallbacks(this, this);
			tcInputStream.getAckContext().setCallbacks(this, this);

			// Create the output stream and start rock'in.
			tcOutputStream = new TCChunkOutputStream();
			tcMessageQueue = new TCMessageQueue(tcOutputStream);
			// Unblocked and enabled so messages are accepted right away, starting with "connect".
			tcMessageQueue.setBlocked(false);
			tcMessageQueue.setEnabled(true);

			serializationContext = new SerializationContext();
			serializationContext.setDeserializerClass(ClassUtil.createClass("flex.messaging.io.amf.AmfMessageDeserializer"));
			serializationContext.setSerializerClass(ClassUtil.createClass("flex.messaging.io.amf.AmfMessageSerializer"));
		}

		//--------------------------------------------------------------------------
		//
		// Private Attributes
		//
		//--------------------------------------------------------------------------

		private boolean rtmpHandshakeComplete = false;
		private final TCChunkInputStream tcInputStream = new TCChunkInputStream();
		private final TCChunkOutputStream tcOutputStream;
		private TCMessageQueue tcMessageQueue;
		private final SerializationContext serializationContext;

		//--------------------------------------------------------------------------
		//
		// Overridden Methods
		//
		//--------------------------------------------------------------------------

		@Override
		public void connected()
		{
			// Send the RTMP "connect" command carrying the Flex client id.
			SerializationContext.setSerializationContext(serializationContext);
			TCCommand command = new TCCommand();

			command.setMethodName("connect");
			// Transaction id 1 for "connect"; server "close" commands are recognised by id 0.
			command.setTrxID(1);
			command.setUserArg(false);
			// Two user arguments in this order: false, then the Flex client id.
			command.setUserArg(getChannelSet().getFlexClientId());

			ActionContext context = getActionContext();
			TCMessage binaryMessage = command.getCommandResponse(context);
			// Only queued here; the write is requested from connectionEstablished.
			tcMessageQueue.queueMessage(binaryMessage);
		}

		@Override
		public void connectionEstablished()
		{
			connection.requestWrite();
		}

		@Override
		public void connectionFailed(Exception reason)
		{
			connectFailed(new ChannelFaultEvent
				(NioRtmpChannel.this, NioRtmpChannel.this, false, false, false,
					"Connection failed.", reason.getClass().getName(), reason.getMessage(), reason
				)
			);
		}

		@Override
		public void closed()
		{
			if (getState() != Channel.State.DISCONNECTED)
				disconnectSucceeded();
		}

		public void doRead(ByteBuffer input)
		{
			// The serialization code looks up the SerializationContext through a thread local.
			SerializationContext.setSerializationContext(serializationContext);

			// Messages are collected under the lock and delivered after it is released, so agent
			// and listener callbacks never run while holding it.
			ArrayList<Message> messages = null;
			synchronized (lock)
			{
				boolean[] pbBytesRemaining = new boolean[]{true};
				TCMessage message = null;
				while ((message = tcInputStream.readMessage(pbBytesRemaining, input)) != null)
				{
					boolean bHandled = false;
					byte messageType = message.getMsgID();

					// AMF0 (20) and AMF3 (17) command messages.
					if (messageType == 20 ||
						messageType == 17)
					{
						TCCommand cmdObj = new TCCommand(message);
						ActionContext context = getActionContext();
						try
						{
							// This parses the message.
							cmdObj.readMessage(context);
						}
						catch (Exception e)
						{
							if (Log.isWarn())
							{
								Log.getLogger(ClientLogCategories.CHANNEL).warn("'" + getId() + "' failed to read a TCCommand which will be skipped: "
									+ cmdObj, e);
							}
							// Skipping here also bypasses the unhandled warning below, so a bad
							// command is logged once.
							continue;
						}

						String strCommand = cmdObj.getMethodName();
						// A missing transaction id counts as 0, which is what the "close" check
						// requires.
						int trxID = 0;
						if (cmdObj.getTrxID() != null)
							trxID = ((Number)cmdObj.getTrxID()).intValue();

						// The RTMP equivalent of "disconnect" is "close".
						if (trxID == 0 && strCommand != null && strCommand.equalsIgnoreCase("close"))
						{
							tcMessageQueue.setEnabled(false);
							tcMessageQueue = null;
							bHandled = true;

							// DISCONNECTING means we asked for the close; otherwise the server
							// closed on its own and we report that and close our side too.
							if (getState() == Channel.State.DISCONNECTING)
							{
								disconnectSucceeded();
								// Breaking stops reading the rest of this buffer, but messages
								// already collected are still delivered below.
								break;
							}
							else
							{
								// Disconnect.
								disconnectSucceeded(true);

								// Also close the connection to clean up.
								connection.close();
								break;
							}
						}

						// Handle the command's first argument.
						if (cmdObj.getArg(0) != null)
						{
							Object o = cmdObj.getArg(0);
							if (o instanceof ASObject)
							{
								ASObject netStatus = (ASObject) o;
								String level = (String) netStatus.get("level");
								String code = (String) netStatus.get("code");
								String details = (String) netStatus.get("details");

								// We have a connection failure if it's a netStatus "error".
								if (level.equals("error") && getState() == Channel.State.CONNECTING)
								{
									// All three status outcomes mark the handshake complete, which
									// writeComplete needs before it will ask for further writes.
									rtmpHandshakeComplete = true;
									connectFailed(new ChannelFaultEvent
										(NioRtmpChannel.this, NioRtmpChannel.this, false, false, false,
											"Failed to connect.", level + ": " + code, details, netStatus
										)
									);

									// Close immediately.
									connection.closeImmediate();
								}
								else if (level.equals("status") &&
										 !StringUtils.isEmpty(details) &&
										 details.equals("Connection Force Closed"))
								{
									rtmpHandshakeComplete = true;
									// Unlike the error branch, this marks the fault as a rejection
									// (fifth argument true) and leaves the connection open.
									connectFailed(new ChannelFaultEvent
										(NioRtmpChannel.this, NioRtmpChannel.this, false, false, true,
											"Connection rejected.", level + ": " + code, details, netStatus
										)
									);
								}
								else if (level.equals("status") &&
										 getState() == Channel.State.CONNECTING &&
										 code.equals("NetConnection.Connect.Success"))
								{
									// We use the Flex client id assigned by the server.
									getChannelSet().setFlexClientId((String) netStatus.get("id"));

									rtmpHandshakeComplete = true;
									connectSucceeded();
								}
								else
								{
									if (Log.isWarn())
										Log.getLogger(ClientLogCategories.CHANNEL).warn("'" + getId() + "' read an unexpected status object. State: " + getState() + ". Object: " + cmdObj);
								}
							}
							else if (!(o instanceof Message))
							{
								// RecoverableSerializationException is only logged; any other
								// RuntimeException closes the connection.
								if (o instanceof RuntimeException && !(o instanceof RecoverableSerializationException))
								{
									if (Log.isWarn())
										Log.getLogger(ClientLogCategories.CHANNEL).warn("'" + getId() + "' received an unrecoverable exception. The connection will close.", (RuntimeException) o);
									connection.close();
								}
								else
								{
									if (Log.isWarn())
										Log.getLogger(ClientLogCategories.CHANNEL).warn("'" + getId() + "' read an unexpected object from the connection: " + o);
								}
							}
							else
							{
								// Add the message to the list of incoming messages.
								if (messages == null)
									messages = new ArrayList<>();
								messages.add((Message) o);
							}
						}

						// Any command message counts as handled, even one without a first
						// argument.
						bHandled = true;
					}

					// Warn if we didn't process a message read from the input buffer.
					if (!bHandled && Log.isWarn())
						Log.getLogger(ClientLogCategories.CHANNEL).warn("'" + getId() + "' failed to process a message read from the connection: " + message);
				}

				// Trigger an ack when we're done processing the input buffer.
				tcInputStream.triggerAck();
			}

			// Deliver the messages read outside the lock.
			if (messages != null)
			{
				Request request;
				for (Message message : messages)
				{
					// Hand acknowledgements and faults of pending requests to their agents.
					if (message instanceof AcknowledgeMessage && (request =
						requests.remove(((AcknowledgeMessage)message).getCorrelationId())) != null)
					{
						// ErrorMessage is an AcknowledgeMessage, so it must be told apart here.
						// Unmatched acknowledgements fall through to listeners like pushed
						// messages.
						if (message instanceof ErrorMessage)
						{
							message.setHeader("DSErrorHint", true);
							request.agent.fault((ErrorMessage)message, request.message);
						}
						else
							request.agent.acknowledge((AcknowledgeMessage)message, request.message);
					}
					else
					{
						// Notify listeners of received messages.
						MessageEvent pushEvent = new MessageEvent(NioRtmpChannel.this, message);
						for (ChannelListener listener : NioRtmpChannel.this.listeners)
							listener.messageReceived(pushEvent);
					}
				}
			}
		}

		/**
		 * Queues a message to be written to the server via the associated connection.
		 */
		public void queueMessageToWrite(Message message)
		{
			SerializationContext.setSerializationContext(serializationContext);
			TCCommand command = new TCCommand();

			// Wrap up the message.
			command.setUserArg(message);

			ActionContext context = getActionContext();
			// Serialization happens outside the lock; only the queue insertion is guarded.
			TCMessage binaryMessage = command.getCommandResponse(context);

			synchronized (lock)
			{
				tcMessageQueue.queueMessage(binaryMessage);
			}

			connection.requestWrite();
		}

		public void doWrite(ByteBuffer output)
		{
			// The serialization code looks up the SerializationContext through a thread local.
			SerializationContext.setSerializationContext(serializationContext);

			synchronized (lock)
			{
				// Fill the buffer until it is full or the stream reports that nothing was written.
				boolean[] pbDidWrite = new boolean[]{true};
				while (output.position() < output.limit())
				{
					tcOutputStream.writeMessage(pbDidWrite, output);
					if (!pbDidWrite[0])
						break;
				}
			}
		}

		public void writeComplete()
		{
			// Before the handshake completes no follow-up write is requested here;
			// queueMessageToWrite still requests its own.
			boolean moreToWrite = false;
			synchronized (lock)
			{
				// Should I write now?
				if (!tcOutputStream.outputStalled() &&
					(tcMessageQueue.size() > 0 || tcOutputStream.pendingData()) &&
					rtmpHandshakeComplete)
					moreToWrite = true;
			}

			if (moreToWrite)
				connection.requestWrite();
		}

		public void onAck(Object context, int iEvent, Object pArg1, Object pArg2)
		{
			// Create a write request for the protocol to use to indicate it should schedule a write.
			final RTMPWriteRequest request = new RTMPWriteRequest(connection);
			// A fresh request per event. If the stream asked for a scheduled write, that wins over
			// the returned flag; both end in requestWrite.
			boolean result = tcOutputStream.handleFlowControlEvent(iEvent, pArg1, pArg2, request);
			if (request.isShouldScheduleWrite())
			{
				request.scheduleWrite();
			}
			else if (result)
			{
				// If we're supposed to write new data right away, then request a write.
				connection.requestWrite();
			}
		}

		@Override
		protected RTMPProtocolHandler getThis()
		{
			return this;
		}
	}

	/**
	 * A write request implementation.
	 */
	static class RTMPWriteRequest implements TCWriteRequest
	{
		public RTMPWriteRequest(Connection conn)
		{
			this.connection = conn;
		}

		private final Connection connection;
		private boolean shouldScheduleWrite;

		public boolean isShouldScheduleWrite()
		{
			return shouldScheduleWrite;
		}

		public void setShouldScheduleWrite(boolean value)
		{
			shouldScheduleWrite = value;
		}

		public void scheduleWrite()
		{
			connection.requestWrite();
		}
	}

	/**
	 * Implemented by classes interested in the significant events of the
	 * RTMP protocol handler. Extends the <code>ProtocolHandlerListener</code>
	 * interface.
	 */
	interface RTMPProtocolHandlerListener extends ProtocolHandlerListener<RTMPProtocolHandler, RTMPProtocolHandlerListener>
	{
		void protocolHandlerClosed(RTMPProtocolHandler handler);

		void protocolHandlerConnected(RTMPProtocolHandler handler);

		void protocolHandlerConnectionEstablished(RTMPProtocolHandler handler);

		void protocolHandlerConnectionFailed(RTMPProtocolHandler handler, Exception reason);
	}

	/**
	 * Static field, so this applies to every ChunkCommon user in the JVM, not just this channel.
	 */
	static
	{
		// We are the client side of the RTMP connection.
		ChunkCommon.TINCAN_SERVER = false;
	}
}
