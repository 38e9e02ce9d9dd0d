/*
 * Tests ChannelSet against a real message server process that ServerFixture starts. The cases are
 * fail-over from an unreachable channel to a live one, faults when every channel is unreachable,
 * the teardown each channel type goes through when its last agent disconnects, server-side faults,
 * and an endpoint that answers 404. Each test builds channels on the fixture's Connector and
 * scheduler and attaches Recorder listeners. It then blocks on Recorder.next for the event it
 * expects and checks the server's printed output through awaitLine. State sequences come from the
 * property-change queue through states, which drains it until half a second passes with no new
 * change.
 */
package javaclient;

import static javaclient.Recorder.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.messaging.messages.AsyncMessage;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javaclient.events.ChannelEvent;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.MessageFaultEvent;
import javaclient.niochannels.NioAmfChannel;
import javaclient.niochannels.NioPollingAmfChannel;
import javaclient.niochannels.NioRtmpChannel;
import javaclient.niochannels.NioStreamingAmfChannel;


import org.junit.Test;

/**
 * ChannelSet fail-over, disconnection and the error paths against the stand-in server.
 */
public class ChannelSetJobsTest extends ServerFixture
{
    /**
     * Builds an AMF channel to loopback on the fixture's shared connector and scheduler; the port
     * may be one where nothing listens.
     */
    private NioAmfChannel amf(String id, int port, String endpoint)
    {
        return new NioAmfChannel(id, "127.0.0.1", port, endpoint, connector, scheduler);
    }

    /**
     * Keeps only the new values of "state" changes, in arrival order, and discards changes of any
     * other property from the same queue. It stops once 500 ms pass with no change, so each call
     * costs at least half a second and returns an empty list if nothing changed.
     */
    private static List<Object> states(Recorder recorder) throws InterruptedException
    {
        List<Object> states = new ArrayList<Object>();
        PropertyChangeEvent change;
        while ((change = recorder.changes.poll(500, TimeUnit.MILLISECONDS)) != null)
        {
            if (change.getPropertyName().equals("state"))
                states.add(change.getNewValue());
        }
        return states;
    }

    @Test
    public void failsOverToTheNextChannelAndFaultsWhenEveryChannelIsUnreachable() throws Exception
    {
        // freePort hands back a port that was free and is already closed again, so a connect to it
        // is expected to be refused.
        int deadPort = TestServer.freePort();
        ChannelSet channelSet = new ChannelSet(Arrays.asList(amf("dead", deadPort, "/messagebroker/amf"),
                amf("live", server.httpPort, "/messagebroker/amf")));
        Recorder setEvents = new Recorder();
        channelSet.addPropertyChangeListener(setEvents);
        Producer producer = new Producer("producer", "chat");
        producer.setChannelSet(channelSet);
        Recorder recorder = new Recorder();
        producer.addMessageListener(recorder);

        // The send starts a hunt: the first channel fails, the set moves on to "live", and the
        // queued send goes out there. That is why the states read CONNECTING, DISCONNECTED after
        // the failure, RECONNECTING on the second channel, then CONNECTED.
        producer.send(message("through the second channel"));
        assertEquals("through the second channel", next(recorder.acks).getRequest().getBody());
        assertEquals("live", channelSet.getCurrentChannel().getId());
        assertEquals(Arrays.asList(ChannelSet.State.CONNECTING, ChannelSet.State.DISCONNECTED,
                ChannelSet.State.RECONNECTING, ChannelSet.State.CONNECTED), states(setEvents));

        // Both channels point at ports nothing listens on, so the hunt runs out of channels.
        ChannelSet unreachable = new ChannelSet(Arrays.asList(amf("dead1", deadPort, "/messagebroker/amf"),
                amf("dead2", TestServer.freePort(), "/messagebroker/amf")));
        // The same recorder is reused; states() above has already drained its changes, so only
        // this set's events follow.
        unreachable.addPropertyChangeListener(setEvents);
        unreachable.addChannelListener(setEvents);
        Producer stranded = new Producer("stranded", "chat");
        stranded.setChannelSet(unreachable);
        stranded.addMessageListener(recorder);
        // Two rounds show that a set which ran out of channels starts again from the first channel
        // on the next send, with the same state sequence each time.
        for (int attempt = 0; attempt < 2; attempt++)
        {
            stranded.send(message("nowhere"));
            assertEquals("Client.Error.MessageSend", next(recorder.faults).getError().faultCode);
            // Reconnecting channel events from the first channel's failure are skipped, so the
            // event checked is the final fault, which must come from the last channel, dead2.
            ChannelEvent faulted;
            do
                faulted = next(setEvents.channelEvents);
            while (faulted.isReconnecting());
            assertTrue(faulted instanceof ChannelFaultEvent);
            assertEquals("dead2", faulted.getChannel().getId());
            // Each send hunts from the first channel again.
            assertEquals(Arrays.asList(ChannelSet.State.CONNECTING, ChannelSet.State.DISCONNECTED,
                    ChannelSet.State.RECONNECTING, ChannelSet.State.DISCONNECTED), states(setEvents));
        }
    }

    /**
     * Subscribes one consumer over a single-channel set and disconnects it as the only agent. It
     * then checks that the set goes down without a fault and that the server logs the client
     * leaving. The first property change the consumer reports carries true, and the one after
     * disconnect carries false.
     */
    private void disconnectLastAgent(Channel channel) throws Exception
    {
        ChannelSet channelSet = new ChannelSet(Collections.singletonList(channel));
        Recorder setEvents = new Recorder();
        channelSet.addChannelListener(setEvents);
        Consumer consumer = new Consumer("consumer", "chat");
        consumer.setChannelSet(channelSet);
        Recorder recorder = new Recorder();
        consumer.addMessageListener(recorder);
        consumer.addPropertyChangeListener(recorder);
        consumer.subscribe();
        next(recorder.acks);
        // The id is read after the subscribe ack because the server's output lines are matched on
        // it below.
        String flexClientId = channelSet.getFlexClientId();
        assertTrue(next(recorder.changes).getNewValue().equals(true));

        consumer.disconnect();
        assertEquals(false, next(recorder.changes).getNewValue());
        assertFalse(consumer.isSubscribed());
        assertEquals(MessageAgent.State.DISCONNECTED, consumer.getState());
        assertEquals(ChannelSet.State.DISCONNECTED, channelSet.getState());
        // Connected events still queued from the subscribe are skipped, so the assertion sees the
        // disconnect event and checks it is not a fault.
        ChannelEvent event;
        do
            event = next(setEvents.channelEvents);
        while (event.isConnected());
        assertFalse(event instanceof ChannelFaultEvent);
        // The server prints a different line for a closed RTMP connection than for an HTTP client
        // disconnect.
        if (channel instanceof NioRtmpChannel)
            server.awaitLine("rtmp connection of flex client " + flexClientId + " closed");
        else
            server.awaitLine("flex client " + flexClientId + " disconnected");
    }

    @Test
    public void disconnectingTheLastAgentDisconnectsEachChannel() throws Exception
    {
        disconnectLastAgent(amf("amf", server.httpPort, "/messagebroker/amf"));

        // A 200 ms interval keeps the channel polling while subscribed; after the disconnect it
        // must report that it no longer polls.
        NioPollingAmfChannel polling = new NioPollingAmfChannel("polling", "127.0.0.1", server.httpPort, "/messagebroker/amfpolling", connector, scheduler);
        polling.setPollingIntervalMillis(200);
        disconnectLastAgent(polling);
        assertFalse(polling.isPolling());

        NioStreamingAmfChannel streaming = new NioStreamingAmfChannel("streaming", "127.0.0.1", server.httpPort, "/messagebroker/streamingamf", connector, scheduler);
        disconnectLastAgent(streaming);
        // Takes the third space-separated word of the server's line as the stream id, then waits
        // for that stream to be reported ended.
        String streamId = server.awaitLine("opened for flex client").split(" ")[2];
        server.awaitLine("stream " + streamId + " ended");

        disconnectLastAgent(new NioRtmpChannel("rtmp", "127.0.0.1", server.rtmpPort, connector));
    }

    @Test
    public void serverFaultsAndMissingDestinationsReachTheAgent() throws Exception
    {
        // The same checks run over an HTTP AMF channel and an RTMP channel.
        for (Channel channel : new Channel[]{amf("amf", server.httpPort, "/messagebroker/amf"),
                new NioRtmpChannel("rtmp", "127.0.0.1", server.rtmpPort, connector)})
        {
            ChannelSet channelSet = new ChannelSet(Collections.singletonList(channel));
            // The server serves only "chat" and "news", so this subscribe is answered with a
            // Server.Processing fault and the consumer stays unsubscribed.
            Consumer consumer = new Consumer("consumer", "no-such-destination");
            consumer.setChannelSet(channelSet);
            Recorder recorder = new Recorder();
            consumer.addMessageListener(recorder);
            consumer.subscribe();
            MessageFaultEvent fault = next(recorder.faults);
            assertEquals("Server.Processing", fault.getError().faultCode);
            assertFalse(consumer.isSubscribed());

            // Neither the agent nor the message names a destination, so send throws at once
            // instead of faulting through the listener.
            Producer anonymous = new Producer("anonymous", null);
            anonymous.setChannelSet(channelSet);
            try
            {
                anonymous.send(message("to nowhere"));
                fail("A message without a destination was sent.");
            }
            catch (IllegalArgumentException expected)
            {
                assertEquals("Message or agent must specify a destination.", expected.getMessage());
            }
        }
    }

    @Test
    public void anEndpointTheServerDoesNotServeFailsItsConnect() throws Exception
    {
        // The first path is not served on this port and gets a 404, which counts as a failed
        // connect, so the set fails over to the second channel on the same port.
        ChannelSet channelSet = new ChannelSet(Arrays.asList(amf("wrong", server.httpPort, "/no/such/endpoint"),
                amf("right", server.httpPort, "/messagebroker/amf")));
        Producer producer = new Producer("producer", "chat");
        producer.setChannelSet(channelSet);
        Recorder recorder = new Recorder();
        producer.addMessageListener(recorder);
        producer.send(message("after a 404"));
        next(recorder.acks);
        assertEquals("right", channelSet.getCurrentChannel().getId());
        server.awaitLine("404 for POST /no/such/endpoint");

        // With only the 404 channel, the send faults with Client.Error.MessageSend and the set
        // ends DISCONNECTED.
        ChannelSet onlyWrong = new ChannelSet(Collections.singletonList(amf("wrong", server.httpPort, "/no/such/endpoint")));
        Producer stranded = new Producer("stranded", "chat");
        stranded.setChannelSet(onlyWrong);
        stranded.addMessageListener(recorder);
        stranded.send(message("faulted"));
        assertEquals("Client.Error.MessageSend", next(recorder.faults).getError().faultCode);
        assertEquals(ChannelSet.State.DISCONNECTED, onlyWrong.getState());
    }
}
