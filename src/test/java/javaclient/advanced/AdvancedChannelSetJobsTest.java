/*
 * Tests AdvancedChannelSet against the real server. The first case is a reliable sequence that
 * loses no message when the connection is cut, over streaming AMF and RTMP. The second is a
 * consumer with a maximum frequency that reports receiving more slowly than it is sent to. The cut
 * tests route the channel through a Relay so connections can be severed while the server stays up.
 * They compare the bodies of acks and deliveries in order and check the server's lines for the
 * sequence opening and resuming.
 */
package javaclient.advanced;

import static javaclient.Recorder.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javaclient.Channel;
import javaclient.ChannelSet;
import javaclient.Consumer;
import javaclient.Producer;
import javaclient.Recorder;
import javaclient.Relay;
import javaclient.ServerFixture;
import javaclient.TestServer;
import javaclient.events.MessageAckEvent;
import javaclient.events.MessageEvent;
import javaclient.events.MessageFaultEvent;
import javaclient.niochannels.NioRtmpChannel;
import javaclient.niochannels.NioStreamingAmfChannel;


import org.junit.Test;

/**
 * Reliable messaging and adaptive message frequency against the stand-in server.
 */
public class AdvancedChannelSetJobsTest extends ServerFixture
{
    /**
     * With requests true, reads the body of each acknowledged request; otherwise reads the body of
     * each delivered message.
     */
    private static List<Object> bodies(List<? extends MessageEvent> events, boolean requests)
    {
        List<Object> bodies = new ArrayList<Object>();
        for (MessageEvent event : events)
            bodies.add(requests ? ((MessageAckEvent) event).getRequest().getBody() : event.getMessage().getBody());
        return bodies;
    }

    /**
     * Blocks until exactly count events arrive, with ten seconds allowed for each.
     */
    private static <T extends MessageEvent> List<T> take(java.util.concurrent.LinkedBlockingQueue<T> queue, int count) throws InterruptedException
    {
        List<T> events = new ArrayList<T>();
        for (int i = 0; i < count; i++)
            events.add(next(queue));
        return events;
    }

    private void sendReliablyAcrossACut(Channel channel, Relay relay) throws Exception
    {
        AdvancedChannelSet channelSet = new AdvancedChannelSet(Collections.singletonList(channel));
        channelSet.setReliable(true);
        Consumer consumer = new Consumer("consumer", "chat");
        consumer.setChannelSet(channelSet);
        Recorder consumed = new Recorder();
        consumer.addMessageListener(consumed);
        consumer.subscribe();
        next(consumed.acks);
        // The greedy ".* " strips everything up to the last space, leaving the line's final word
        // as the sequence id.
        String sequenceId = server.awaitLine("opened reliable sequence").replaceAll(".* ", "");

        Producer producer = new Producer("producer", "chat");
        producer.setChannelSet(channelSet);
        Recorder produced = new Recorder();
        producer.addMessageListener(produced);
        for (int i = 1; i <= 3; i++)
            producer.send(message(i));
        // Before the cut, the producer's acks and the consumer's deliveries both arrive in send
        // order.
        assertEquals(List.of(1, 2, 3), bodies(take(produced.acks, 3), true));
        assertEquals(List.of(1, 2, 3), bodies(take(consumed.received, 3), false));

        // The cut comes while sends are in flight.
        for (int i = 4; i <= 9; i++)
            producer.send(message(i));
        // The 20 ms pause lets some of sends 4 to 9 be under way when the connections are cut.
        Thread.sleep(20);
        relay.cutAll();
        // After reconnecting, each of 4 to 9 is acknowledged and delivered once, in order, and the
        // server must report resuming the same sequence.
        assertEquals(List.of(4, 5, 6, 7, 8, 9), bodies(take(produced.acks, 6), true));
        assertEquals(List.of(4, 5, 6, 7, 8, 9), bodies(take(consumed.received, 6), false));
        server.awaitLine("resumed reliable sequence " + sequenceId);

        // An explicit disconnect faults only what was never acknowledged.
        AsyncMessage last = message(10);
        producer.send(last);
        consumer.disconnect();
        producer.disconnect();
        // Waits for late events before reading the queues; earlier takes drained them, so only
        // message 10's ack or fault can be there.
        Thread.sleep(500);
        Set<Message> acknowledged = new HashSet<Message>();
        for (MessageAckEvent ack : produced.acks)
            acknowledged.add(ack.getRequest());
        for (MessageFaultEvent fault : produced.faults)
            assertFalse(acknowledged.contains(fault.getRequest()));
        // Message 10 ends either acknowledged or faulted, never both, while the consumer may or
        // may not have received it.
        assertEquals(1, acknowledged.size() + produced.faults.size());
        assertTrue(consumed.received.size() <= 1);
        assertTrue(consumed.faults.isEmpty());
    }

    @Test
    public void reliableSequenceSurvivesACutStream() throws Exception
    {
        try (Relay relay = new Relay(server.httpPort))
        {
            sendReliablyAcrossACut(new NioStreamingAmfChannel("streaming", "127.0.0.1", relay.getPort(),
                    "/messagebroker/streamingamf", connector, scheduler, 1000), relay);
        }
    }

    @Test
    public void reliableSequenceSurvivesACutRtmpConnection() throws Exception
    {
        try (Relay relay = new Relay(server.rtmpPort))
        {
            sendReliablyAcrossACut(new NioRtmpChannel("rtmp", "127.0.0.1", relay.getPort(), connector), relay);
        }
    }

    @Test
    public void slowConsumerReportsItsReceiveRateDifference() throws Exception
    {
        AdvancedChannelSet channelSet = new AdvancedChannelSet(Collections.singletonList(
                new NioStreamingAmfChannel("streaming", "127.0.0.1", server.httpPort, "/messagebroker/streamingamf", connector, scheduler)));
        Consumer consumer = new Consumer("slow", "chat");
        consumer.setChannelSet(channelSet);
        // The consumer asks for at most 5 messages per second.
        consumer.setMaxFrequency(5);
        // The listener sleeps 100 ms per message on the delivering thread, so the consumer takes
        // messages in more slowly than the producer sends them.
        Recorder consumed = new Recorder()
        {
            @Override
            public void messageReceived(MessageEvent event)
            {
                super.messageReceived(event);
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ignore)
                {
                }
            }
        };
        consumer.addMessageListener(consumed);
        consumer.subscribe();
        next(consumed.acks);

        Producer producer = new Producer("fast", "chat");
        // The producer uses its own plain ChannelSet, so the server sees it as a separate flex
        // client.
        producer.setChannelSet(new ChannelSet(Collections.singletonList(
                new NioStreamingAmfChannel("producer", "127.0.0.1", server.httpPort, "/messagebroker/streamingamf", connector, scheduler))));
        for (int i = 0; i < 5; i++)
            producer.send(message(i));
        // The server prints a report tagged with the slow consumer's flex client id.
        String report = server.awaitLine("adaptive frequency report from flex client " + channelSet.getFlexClientId());
        // Extracts the number after "receives"; it must be at least 1, and all five messages must
        // still be delivered.
        int difference = Integer.parseInt(report.replaceAll(".*receives (\\d+) .*", "$1"));
        assertTrue(difference >= 1);
        assertEquals(5, take(consumed.received, 5).size());
    }
}
