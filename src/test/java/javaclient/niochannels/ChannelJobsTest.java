/*
 * Runs producers and consumers against the test server from ServerFixture over each NIO channel:
 * request-response AMF, polling AMF, streaming AMF and RTMP. Each consumer subscribes through its
 * own channel set and waits for the subscribe acknowledgement before any message is sent.
 * Producers use a fresh AMF channel set, except in the RTMP test, where the producer shares the
 * consumer's set. Results come from Recorder queues and from lines the server reports, which
 * awaitLine waits for.
 */
package javaclient.niochannels;

import static javaclient.Recorder.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import flex.messaging.messages.AsyncMessage;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javaclient.Channel;
import javaclient.ChannelSet;
import javaclient.Consumer;
import javaclient.Producer;
import javaclient.Recorder;
import javaclient.ServerFixture;
import javaclient.TestServer;
import javaclient.events.MessageAckEvent;


import org.junit.Test;

/**
 * Sending and receiving over each channel against the stand-in server.
 */
public class ChannelJobsTest extends ServerFixture
{
    /**
     * Each call builds a new set with a new request-response AMF channel to the server's HTTP
     * port, so a producer never shares a connection with the consumer.
     */
    private ChannelSet amfChannelSet()
    {
        return new ChannelSet(Collections.singletonList(
                new NioAmfChannel("amf", "127.0.0.1", server.httpPort, "/messagebroker/amf", connector, scheduler)));
    }

    /**
     * Blocks until the subscribe acknowledgement arrives, so the consumer is registered on the
     * server before a test sends. Taking that ack leaves recorder.acks empty for later checks.
     */
    private Consumer subscribe(Channel channel, String destination, String subtopic, Recorder recorder) throws Exception
    {
        Consumer consumer = new Consumer("consumer", destination);
        consumer.setChannelSet(new ChannelSet(Collections.singletonList(channel)));
        consumer.setSubtopic(subtopic);
        consumer.addMessageListener(recorder);
        consumer.subscribe();
        next(recorder.acks);
        assertTrue(consumer.isSubscribed());
        return consumer;
    }

    private Producer producer(String destination, Recorder recorder)
    {
        Producer producer = new Producer("producer", destination);
        producer.setChannelSet(amfChannelSet());
        producer.addMessageListener(recorder);
        return producer;
    }

    @Test
    public void producerSendsOverAmfChannelAndEachMessageIsAcknowledged() throws Exception
    {
        Recorder consumed = new Recorder();
        Consumer consumer = subscribe(new NioAmfChannel("amf-sub", "127.0.0.1", server.httpPort, "/messagebroker/amf", connector, scheduler),
                "news", null, consumed);
        Recorder recorder = new Recorder();
        Producer producer = producer("news", recorder);
        AsyncMessage first = message("one");
        AsyncMessage second = message("two");
        producer.send(first);
        producer.send(second);

        MessageAckEvent ack1 = next(recorder.acks);
        MessageAckEvent ack2 = next(recorder.acks);
        // Each acknowledgement is correlated to the message id of the request it answers, and the
        // two acks belong to different requests.
        assertEquals(ack1.getRequest().getMessageId(), ack1.getAck().getCorrelationId());
        assertNotEquals(ack1.getRequest(), ack2.getRequest());
        // The server reports each delivery by message id, and the line for the first message names
        // the subscribed consumer's client id.
        assertTrue(server.awaitLine("delivered " + first.getMessageId()).contains(consumer.getClientId()));
        server.awaitLine("delivered " + second.getMessageId());
        assertTrue(recorder.faults.isEmpty());
    }

    @Test
    public void pollingConsumerReceivesItsSubtopicAndStopsPollingAfterUnsubscribe() throws Exception
    {
        NioPollingAmfChannel polling = new NioPollingAmfChannel("polling", "127.0.0.1", server.httpPort, "/messagebroker/amfpolling", connector, scheduler);
        // A 200 ms interval keeps polls frequent enough for the waits below.
        polling.setPollingIntervalMillis(200);
        Recorder consumed = new Recorder();
        Consumer consumer = subscribe(polling, "chat", "sports", consumed);
        assertTrue(polling.isPolling());
        Recorder pushed = new Recorder();
        // A channel listener on the set sees pushes at channel level, which lets the test check
        // which channel carried them.
        consumer.getChannelSet().addChannelListener(pushed);

        Recorder recorder = new Recorder();
        Producer producer = producer("chat", recorder);
        producer.setSubtopic("weather");
        // Only the sports subtopic is subscribed, so "rain" must never arrive; the 700 ms wait
        // below spans three polling intervals.
        producer.send(message("rain"));
        producer.setSubtopic("sports");
        producer.send(message("goal"));

        assertEquals("goal", next(consumed.received).getMessage().getBody());
        assertSame(polling, next(pushed.received).getSource());
        assertTrue(consumed.received.poll(700, TimeUnit.MILLISECONDS) == null);

        // Unsubscribing is acknowledged, and with no subscription left the channel stops polling.
        consumer.unsubscribe();
        next(consumed.acks);
        assertFalse(consumer.isSubscribed());
        assertFalse(polling.isPolling());
    }

    @Test
    public void streamingConsumerReceivesPushesAndTheStreamOutlivesTheIdleTimeout() throws Exception
    {
        // The last argument is a 1000 ms idle timeout, which the 2500 ms sleep below outlasts
        // twice over.
        NioStreamingAmfChannel streaming = new NioStreamingAmfChannel("streaming", "127.0.0.1", server.httpPort, "/messagebroker/streamingamf", connector, scheduler, 1000);
        Recorder consumed = new Recorder();
        Consumer consumer = subscribe(streaming, "chat", null, consumed);
        server.awaitLine("opened for flex client " + consumer.getChannelSet().getFlexClientId());
        Recorder pushed = new Recorder();
        consumer.getChannelSet().addChannelListener(pushed);

        // Heartbeats keep the stream past the 1 s idle timeout.
        Thread.sleep(2500);
        Recorder recorder = new Recorder();
        Producer producer = producer("chat", recorder);
        producer.send(message("first"));
        producer.send(message("second"));

        assertEquals("first", next(consumed.received).getMessage().getBody());
        assertEquals("second", next(consumed.received).getMessage().getBody());
        assertSame(streaming, next(pushed.received).getSource());
        // The server's delivery line must say the message went out over the stream, and the
        // channel must still be connected after the sleep.
        assertTrue(server.awaitLine("delivered").contains("by stream"));
        assertEquals(Channel.State.CONNECTED, streaming.getState());
    }

    @Test
    public void rtmpConnectsAndExchangesAcknowledgementsAndPushes() throws Exception
    {
        // The RTMP channel takes no scheduler and connects to the server's RTMP port.
        NioRtmpChannel rtmp = new NioRtmpChannel("rtmp", "127.0.0.1", server.rtmpPort, connector);
        Recorder consumed = new Recorder();
        Consumer consumer = subscribe(rtmp, "chat", null, consumed);
        String flexClientId = consumer.getChannelSet().getFlexClientId();
        server.awaitLine("rtmp connect of flex client " + flexClientId);
        Recorder pushed = new Recorder();
        consumer.getChannelSet().addChannelListener(pushed);

        Recorder recorder = new Recorder();
        Producer producer = new Producer("rtmp-producer", "chat");
        // The producer shares the consumer's set, so its send and the resulting push travel over
        // the same RTMP channel.
        producer.setChannelSet(consumer.getChannelSet());
        producer.addMessageListener(recorder);
        AsyncMessage sent = message("over rtmp");
        producer.send(sent);

        assertEquals(sent.getMessageId(), next(recorder.acks).getAck().getCorrelationId());
        assertEquals("over rtmp", next(consumed.received).getMessage().getBody());
        assertSame(rtmp, next(pushed.received).getSource());
        assertEquals(ChannelSet.State.CONNECTED, consumer.getChannelSet().getState());
    }
}
