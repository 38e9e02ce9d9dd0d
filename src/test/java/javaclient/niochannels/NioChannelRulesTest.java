/*
 * Checks NIO channel rules without the full server, using connector and scheduler from
 * ClientFixture. It covers polling use counting against the scheduler queue, stream chunks fed
 * straight into a streaming channel's listener, idle-timer cleanup after a failed connect, and
 * RTMP connect status handling. RtmpPeer plays the server side of one RTMP connection on a daemon
 * thread: it answers the client's connect with a chosen status object and can then send one more
 * command. connectThrough starts a connect by sending from a producer and returns the first
 * channel event.
 */
package javaclient.niochannels;

import static javaclient.Recorder.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.io.tcchunk.ChunkCommon;
import flex.messaging.io.tcchunk.TCChunkFlowControlListener;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCChunkOutputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javaclient.Channel;
import javaclient.ChannelSet;
import javaclient.ClientFixture;
import javaclient.Producer;
import javaclient.Recorder;
import javaclient.TestServer;
import javaclient.events.ChannelEvent;
import javaclient.events.ChannelFaultEvent;


import org.junit.Test;

/**
 * The rules the NIO channels rest on: polling use counting, stream chunks, failed connects and RTMP status commands.
 */
public class NioChannelRulesTest extends ClientFixture
{
    @Test
    public void pollingRunsWhileItsUseCountIsPositive()
    {
        // Port 1 is only a placeholder here, and the 60 s interval keeps the scheduled poll from
        // running while the test inspects the scheduler queue.
        NioPollingAmfChannel channel = new NioPollingAmfChannel("polling", "127.0.0.1", 1, "/messagebroker/amfpolling", connector, scheduler);
        channel.setPollingIntervalMillis(60000);
        // Two uses schedule only one poll task. Polling continues until the count returns to 0,
        // which removes the task, and one more decrement throws IllegalStateException.
        channel.incrementPollingUseCount();
        channel.incrementPollingUseCount();
        assertTrue(channel.isPolling());
        assertEquals(1, scheduler.getQueue().size());
        channel.decrementPollingUseCount();
        assertTrue(channel.isPolling());
        channel.decrementPollingUseCount();
        assertFalse(channel.isPolling());
        assertTrue(scheduler.getQueue().isEmpty());
        try
        {
            channel.decrementPollingUseCount();
            fail("The use count went below 0.");
        }
        catch (IllegalStateException expected)
        {
        }
    }

    /**
     * Frames data as one HTTP chunk: length in hex, CRLF, data, CRLF, flipped for reading. For 1
     * byte of data that is "1\r\n", the byte and "\r\n", 6 bytes in all; a 26-byte body would
     * start with "1a".
     */
    private static ByteBuffer chunk(byte[] data)
    {
        byte[] head = (Integer.toHexString(data.length) + "\r\n").getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(head.length + data.length + 2);
        buffer.put(head).put(data).put("\r\n".getBytes()).flip();
        return buffer;
    }

    /**
     * Serializes the message with AMF3, giving the body of a stream chunk.
     */
    private static byte[] amf3(Message message) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf3Output output = new Amf3Output(new SerializationContext());
        output.setOutputStream(bytes);
        output.writeObject(message);
        return bytes.toByteArray();
    }

    @Test
    public void streamChunksSkipHeartbeatsDeliverMessagesAndObeyServerDisconnect() throws Exception
    {
        NioStreamingAmfChannel channel = new NioStreamingAmfChannel("streaming", "127.0.0.1", 1, "/messagebroker/streamingamf", connector, scheduler);
        Recorder recorder = new Recorder();
        channel.addChannelListener(recorder);
        // The inner listener is created directly, so chunks are fed in without any connection.
        NioStreamingAmfChannel.StreamOpenProtocolListener stream = channel.new StreamOpenProtocolListener();

        // A one-byte chunk holding zero produces no event.
        stream.processChunk(chunk(new byte[]{0}));
        assertTrue(recorder.received.isEmpty());

        AsyncMessage pushed = new AsyncMessage();
        pushed.setBody("pushed");
        stream.processChunk(chunk(amf3(pushed)));
        assertEquals("pushed", next(recorder.received).getMessage().getBody());

        CommandMessage disconnect = new CommandMessage();
        disconnect.setOperation(CommandMessage.DISCONNECT_OPERATION);
        // A disconnect command from the server closes the channel instead of being delivered as a
        // message.
        stream.processChunk(chunk(amf3(disconnect)));
        assertEquals(Channel.State.DISCONNECTED, channel.getState());
        assertTrue(recorder.received.isEmpty());
    }

    @Test
    public void aFailedConnectStopsTheIdleTimerOfItsConnection() throws Exception
    {
        // TestServer.freePort supplies the port, and the test expects the connect to fail, so the
        // send faults.
        ChannelSet channelSet = new ChannelSet(Collections.singletonList(
                new NioAmfChannel("dead", "127.0.0.1", TestServer.freePort(), "/messagebroker/amf", connector, scheduler)));
        Producer producer = new Producer("producer", "chat");
        producer.setChannelSet(channelSet);
        Recorder recorder = new Recorder();
        producer.addMessageListener(recorder);
        producer.send(new AsyncMessage());
        next(recorder.faults);
        // Waits past the fault so the check sees the scheduler after the failed connect; an idle
        // timer left running would still be queued.
        Thread.sleep(200);
        assertTrue(scheduler.getQueue().isEmpty());

        // An idle timer that fires before the request is written waits a whole idle timeout again.
        new HttpProtocolHandler(1000, scheduler).scheduleHttpTimeout(0);
        Thread.sleep(200);
        // Peeks at the one queued task; with a 1000 ms timeout and 200 ms already waited, a delay
        // above 500 ms shows that a full timeout was scheduled again.
        long delay = ((ScheduledFuture<?>) scheduler.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS);
        assertTrue("Rescheduled in " + delay + " ms.", delay > 500 && delay <= 1000);
    }

    /**
     * Plays the server side of one RTMP connection: the handshake, then the given answer to "connect",
     * then an optional command.
     */
    static class RtmpPeer extends Thread implements TCChunkFlowControlListener
    {
        /**
         * Port 0 picks a free port, with a backlog of 1 on loopback; connectThrough reads it back
         * through getLocalPort.
         */
        final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        final TCChunkInputStream input;

        final TCChunkOutputStream output;

        final TCMessageQueue queue;

        final ASObject status;

        final String then;

        RtmpPeer(ASObject status, String then) throws Exception
        {
            // ChunkCommon.TINCAN_SERVER is true only while these two streams are built and goes
            // back to false right after, since it is a static flag that would otherwise also apply
            // to streams the client builds later in the same JVM.
            ChunkCommon.TINCAN_SERVER = true;
            input = new TCChunkInputStream();
            output = new TCChunkOutputStream();
            ChunkCommon.TINCAN_SERVER = false;
            queue = new TCMessageQueue(output);
            // The peer takes the input side's callbacks, including flow-control events through
            // onAck.
            input.setCallbacks(this, this);
            input.getAckContext().setCallbacks(this, this);
            this.status = status;
            this.then = then;
            // Daemon, so a peer still waiting in accept does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        public void onAck(Object context, int event, Object arg1, Object arg2)
        {
            // Passes each flow-control event to the output stream, with a no-op for its value
            // callback.
            output.handleFlowControlEvent(event, arg1, arg2, value -> { });
        }

        /**
         * Queues one command response with the given method and transaction id, adding arg as the
         * user argument only when it is not null and encoding with AMF version 3, then writes it
         * out at once.
         */
        private void send(Socket socket, String method, Object trxID, Object arg) throws Exception
        {
            TCCommand command = new TCCommand();
            command.setMethodName(method);
            command.setTrxID(trxID);
            if (arg != null)
                command.setUserArg(arg);
            ActionContext context = new ActionContext();
            context.setVersion(3);
            queue.queueMessage(command.getCommandResponse(context));
            flush(socket);
        }

        private void flush(Socket socket) throws Exception
        {
            // writeMessage fills the 64 KiB buffer and reports in didWrite[0] whether it wrote
            // anything; the loop stops when the buffer is full or nothing was written, and then
            // buffer.position() bytes are sent.
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            boolean[] didWrite = new boolean[]{true};
            while (buffer.hasRemaining() && didWrite[0])
                output.writeMessage(didWrite, buffer);
            socket.getOutputStream().write(buffer.array(), 0, buffer.position());
        }

        public void run()
        {
            // Gives the peer thread a serialization context before it reads or writes any AMF.
            SerializationContext.setSerializationContext(new SerializationContext());
            // Serves exactly one connection; try-with-resources closes it when the read loop ends.
            try (Socket socket = serverSocket.accept())
            {
                InputStream in = socket.getInputStream();
                byte[] bytes = new byte[65536];
                int n;
                while ((n = in.read(bytes)) >= 0)
                {
                    ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, n);
                    TCMessage message;
                    // Reads every message the bytes received so far complete; null ends the inner
                    // loop.
                    while ((message = input.readMessage(new boolean[1], buffer)) != null)
                    {
                        TCCommand command = new TCCommand(message);
                        command.readMessage(new ActionContext());
                        // Only connect is answered: _result echoes its transaction id and carries
                        // status, then the optional follow-up command goes out with transaction id
                        // 0 and no argument.
                        if ("connect".equals(command.getMethodName()))
                        {
                            send(socket, "_result", command.getTrxID(), status);
                            if (then != null)
                                send(socket, then, 0, null);
                        }
                    }
                    // Flushing after every read also sends anything else queued on the output
                    // while reading, not only command replies.
                    flush(socket);
                }
            }
            catch (Exception closed)
            {
                // The client closed the connection.
            }
        }
    }

    /**
     * The id entry is what the test expects the channel set to take as its flex client id after a
     * successful connect.
     */
    private static ASObject status(String level, String code, String details)
    {
        ASObject status = new ASObject();
        status.put("level", level);
        status.put("code", code);
        status.put("details", details);
        status.put("id", "peer-client");
        return status;
    }

    /**
     * The producer's send starts the RTMP connect; the set's first channel event reports the
     * outcome, and the send's own ack or fault lands in the same recorder.
     */
    private ChannelEvent connectThrough(RtmpPeer peer, Recorder recorder) throws Exception
    {
        NioRtmpChannel channel = new NioRtmpChannel("rtmp", "127.0.0.1", peer.serverSocket.getLocalPort(), connector);
        ChannelSet channelSet = new ChannelSet(Collections.singletonList(channel));
        channelSet.addChannelListener(recorder);
        Producer producer = new Producer("producer", "chat");
        producer.setChannelSet(channelSet);
        producer.addMessageListener(recorder);
        producer.send(new AsyncMessage());
        return next(recorder.channelEvents);
    }

    @Test
    public void rtmpStatusErrorsFailTheConnectAndCloseDisconnects() throws Exception
    {
        Recorder recorder = new Recorder();
        ChannelFaultEvent error = (ChannelFaultEvent) connectThrough(
                new RtmpPeer(status("error", "NetConnection.Connect.Failed", "refused"), null), recorder);
        // A status at level "error" fails the connect with a fault string joining level and code,
        // is not marked rejected, and the pending send faults.
        assertEquals("Failed to connect.", error.getFaultCode());
        assertEquals("error: NetConnection.Connect.Failed", error.getFaultString());
        assertFalse(error.isRejected());
        assertEquals("Client.Error.MessageSend", next(recorder.faults).getError().faultCode);

        ChannelFaultEvent forced = (ChannelFaultEvent) connectThrough(
                new RtmpPeer(status("status", "NetConnection.Connect.Closed", "Connection Force Closed"), null), recorder);
        // A Closed status with "Connection Force Closed" details marks the connect as rejected
        // rather than failed.
        assertTrue(forced.isRejected());
        assertEquals("Connection rejected.", forced.getFaultCode());
        next(recorder.faults);

        // A fresh recorder keeps events from the earlier connects out of this check.
        Recorder closing = new Recorder();
        ChannelEvent connected = connectThrough(
                new RtmpPeer(status("status", "NetConnection.Connect.Success", null), "close"), closing);
        assertTrue(connected.isConnected());
        assertEquals("peer-client", ((ChannelSet) connected.getSource()).getFlexClientId());
        // The close command sent after a successful connect ends the connection with a plain
        // event, not a fault; that event is still marked rejected and leaves the channel
        // disconnected.
        ChannelEvent closed = next(closing.channelEvents);
        assertFalse(closed instanceof ChannelFaultEvent);
        assertFalse(closed.isConnected());
        assertTrue(closed.isRejected());
        assertEquals(Channel.State.DISCONNECTED, closed.getChannel().getState());
    }
}
