/*
 * The RTMP endpoint of the stand-in message server (see MessageServer): it stands in for the
 * LiveCycle Data Services RTMP endpoint. It takes the server side of the handshake with the
 * stubs' tcchunk streams, answers "connect" with a NetConnection status, answers each Flex
 * message sent as a command argument as the HTTP endpoint does, pushes subscribed messages as
 * commands, and sends "close" to each client when the server stops.
 */
package messageserver;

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
import flex.messaging.messages.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Accepts RTMP connections, one thread each.
 */
public class RtmpEndpoint
{
    static
    {
        // This is the server side of the RTMP connection.
        ChunkCommon.TINCAN_SERVER = true;
    }

    private final MessageServer server;

    private final InetSocketAddress address;

    private final Set<RtmpConnection> connections = new CopyOnWriteArraySet<>();

    private ServerSocketChannel serverChannel;

    /**
     * Creates the endpoint for a server and an address.
     */
    public RtmpEndpoint(MessageServer server, InetSocketAddress address)
    {
        this.server = server;
        this.address = address;
    }

    /**
     * Binds and starts accepting.
     */
    public void start() throws IOException
    {
        serverChannel = ServerSocketChannel.open();
        serverChannel.bind(address);
        Thread acceptor = new Thread(() ->
        {
            try
            {
                while (true)
                {
                    RtmpConnection connection = new RtmpConnection(serverChannel.accept());
                    connections.add(connection);
                    new Thread(connection::run, "rtmp-connection").start();
                }
            }
            catch (IOException closed)
            {
                // The endpoint stopped.
            }
        }, "rtmp-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Sends "close" to each connected client and stops accepting.
     */
    public void stop()
    {
        for (RtmpConnection connection : connections)
            connection.close();
        try
        {
            serverChannel.close();
        }
        catch (IOException ignore)
        {
        }
    }

    /**
     * One client connection: its chunk streams and its flex client.
     */
    class RtmpConnection implements TCChunkFlowControlListener, TCWriteRequest
    {
        private final SocketChannel socket;

        private final SerializationContext serializationContext = MessageServer.newSerializationContext();

        private final TCChunkInputStream input = new TCChunkInputStream();

        private final TCChunkOutputStream output = new TCChunkOutputStream();

        private final TCMessageQueue queue = new TCMessageQueue(output);

        private MessageServer.FlexClient flexClient;

        RtmpConnection(SocketChannel socket)
        {
            this.socket = socket;
            input.setCallbacks(this, this);
            input.getAckContext().setCallbacks(this, this);
            queue.setBlocked(false);
            queue.setEnabled(true);
        }

        void run()
        {
            SerializationContext.setSerializationContext(serializationContext);
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            try
            {
                while (socket.read(buffer) >= 0)
                {
                    buffer.flip();
                    boolean[] remaining = new boolean[]{true};
                    TCMessage message;
                    while ((message = read(remaining, buffer)) != null)
                    {
                        if (message.getMsgID() == 20 || message.getMsgID() == 17)
                            command(new TCCommand(message));
                    }
                    buffer.compact();
                    synchronized (this)
                    {
                        input.triggerAck();
                    }
                    flush();
                }
            }
            catch (Exception e)
            {
                if (socket.isOpen())
                    MessageServer.log("rtmp connection failed: " + e);
            }
            connections.remove(this);
            if (flexClient != null)
            {
                server.rtmpClosed(flexClient, this);
                MessageServer.log("rtmp connection of flex client " + flexClient.id + " closed");
            }
            try
            {
                socket.close();
            }
            catch (IOException ignore)
            {
            }
        }

        private synchronized TCMessage read(boolean[] remaining, ByteBuffer buffer)
        {
            return input.readMessage(remaining, buffer);
        }

        private void command(TCCommand command) throws Exception
        {
            command.readMessage(actionContext());
            Object trxID = command.getTrxID();
            if ("connect".equals(command.getMethodName()))
            {
                flexClient = server.connect((String) command.getArg(1), this);
                ASObject status = new ASObject();
                status.put("level", "status");
                status.put("code", "NetConnection.Connect.Success");
                status.put("id", flexClient.id);
                send("_result", trxID, status);
                MessageServer.log("rtmp connect of flex client " + flexClient.id);
            }
            else if (command.getArg(0) instanceof Message)
            {
                send("_result", trxID, server.process((Message) command.getArg(0)));
            }
        }

        /**
         * Pushes a message to the client as a command.
         */
        void push(Message message)
        {
            send("receive", 0, message);
            flush();
        }

        /**
         * Sends the "close" command and closes once it is written.
         */
        void close()
        {
            send("close", 0, null);
            flush();
            MessageServer.log("sent close to the rtmp connection of flex client " + (flexClient == null ? null : flexClient.id));
            try
            {
                socket.close();
            }
            catch (IOException ignore)
            {
            }
        }

        private void send(String method, Object trxID, Object arg)
        {
            SerializationContext.setSerializationContext(serializationContext);
            TCCommand command = new TCCommand();
            command.setMethodName(method);
            command.setTrxID(trxID == null ? 0 : trxID);
            if (arg != null)
                command.setUserArg(arg);
            TCMessage message = command.getCommandResponse(actionContext());
            synchronized (this)
            {
                queue.queueMessage(message);
            }
        }

        /**
         * Writes what the output stream has to send.
         */
        synchronized void flush()
        {
            try
            {
                while (true)
                {
                    ByteBuffer buffer = ByteBuffer.allocate(65536);
                    boolean[] didWrite = new boolean[]{true};
                    while (buffer.hasRemaining())
                    {
                        output.writeMessage(didWrite, buffer);
                        if (!didWrite[0])
                            break;
                    }
                    buffer.flip();
                    if (!buffer.hasRemaining())
                        break;
                    while (buffer.hasRemaining())
                        socket.write(buffer);
                }
            }
            catch (IOException e)
            {
                // The read loop sees the closed connection.
            }
        }

        private ActionContext actionContext()
        {
            ActionContext context = new ActionContext();
            context.setVersion(3);
            return context;
        }

        public synchronized void onAck(Object context, int event, Object arg1, Object arg2)
        {
            output.handleFlowControlEvent(event, arg1, arg2, this);
        }

        public void setShouldScheduleWrite(boolean value)
        {
            // Each read is followed by a flush.
        }
    }
}
