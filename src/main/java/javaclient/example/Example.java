/*
 * Drives one Consumer and one Producer over a single channel and uses three CountDownLatches to
 * turn the asynchronous acks, faults and pushed messages into waits on the main thread. The
 * consumer's listener releases the subscribe latch on either an ack or a fault. The producer's
 * listener counts one answer per sent message, whether ack or fault, and the consumer counts each
 * message pushed back to it. Each wait is bounded at ten seconds and its result goes unchecked, so
 * the run always goes on to unsubscribe, disconnect and shut down.
 */
package javaclient.example;

import flex.messaging.messages.AsyncMessage;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javaclient.Channel;
import javaclient.ChannelSet;
import javaclient.Consumer;
import javaclient.Producer;
import javaclient.events.MessageAckEvent;
import javaclient.events.MessageEvent;
import javaclient.events.MessageFaultEvent;
import javaclient.events.MessageListener;
import javaclient.niochannels.NioAmfChannel;
import javaclient.niochannels.NioPollingAmfChannel;
import javaclient.niochannels.NioRtmpChannel;
import javaclient.niochannels.NioStreamingAmfChannel;

import nioload.Connector;

/**
 * Subscribes a Consumer, sends a few messages with a Producer over the channel kind named on the
 * command line, prints what comes back, then unsubscribes and disconnects.
 *
 * <p>Usage: {@code Example <amf|polling|streaming|rtmp> <host> <httpPort> <rtmpPort> <destination>}</p>
 */
public class Example
{
    /**
     * Runs the example.
     *
     * @param args channel kind, host, HTTP port, RTMP port and destination.
     */
    public static void main(String[] args) throws Exception
    {
        // Arguments are read by position with no length check, so fewer than five gives an
        // ArrayIndexOutOfBoundsException, and a non-numeric port gives a NumberFormatException.
        String kind = args[0];
        String host = args[1];
        int httpPort = Integer.parseInt(args[2]);
        int rtmpPort = Integer.parseInt(args[3]);
        String destination = args[4];
        // Sets the number of messages sent and the starting count of the acknowledgement latch;
        // except for plain AMF, it is also the count of the received latch.
        final int count = 3;

        Connector connector = new Connector();
        connector.start();
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

        Channel channel;
        // Any kind other than "amf", "polling" or "streaming", a misspelling included, falls
        // through to RTMP and uses the RTMP port instead of the HTTP one.
        if (kind.equals("amf"))
            channel = new NioAmfChannel("my-amf", host, httpPort, "/messagebroker/amf", connector, scheduler);
        else if (kind.equals("polling"))
        {
            NioPollingAmfChannel polling = new NioPollingAmfChannel("my-polling-amf", host, httpPort, "/messagebroker/amfpolling", connector, scheduler);
            // The polling interval is set on the concrete polling type before the channel is
            // widened to the Channel variable.
            polling.setPollingIntervalMillis(500);
            channel = polling;
        }
        else if (kind.equals("streaming"))
            channel = new NioStreamingAmfChannel("my-streaming-amf", host, httpPort, "/messagebroker/streamingamf", connector, scheduler);
        else
            channel = new NioRtmpChannel("my-rtmp", host, rtmpPort, connector);
        // The consumer and the producer are both given this one set, so they share the same
        // channel.
        ChannelSet channelSet = new ChannelSet(Collections.singletonList(channel));

        final CountDownLatch subscribed = new CountDownLatch(1);
        // Plain request/response AMF gets a count of zero, so the later wait on this latch returns
        // at once instead of waiting for pushed messages.
        final CountDownLatch received = new CountDownLatch(kind.equals("amf") ? 0 : count);
        final CountDownLatch acknowledged = new CountDownLatch(count);

        Consumer consumer = new Consumer("example-consumer", destination);
        consumer.setChannelSet(channelSet);
        consumer.addMessageListener(new MessageListener()
        {
            public void messageReceived(MessageEvent event)
            {
                System.out.println("received: " + event.getMessage().getBody());
                received.countDown();
            }

            public void messageAcknowledged(MessageAckEvent event)
            {
                System.out.println("consumer ack: subscribed=" + ((Consumer) event.getSource()).isSubscribed());
                // Both ack and fault count down this latch, so a failed subscribe still lets the
                // main thread go on without waiting out the full timeout.
                subscribed.countDown();
            }

            public void messageFaulted(MessageFaultEvent event)
            {
                System.out.println("consumer fault: " + event.getError().faultCode + " " + event.getError().faultString);
                subscribed.countDown();
            }
        });

        Producer producer = new Producer("example-producer", destination);
        producer.setChannelSet(channelSet);
        producer.addMessageListener(new MessageListener()
        {
            public void messageReceived(MessageEvent event)
            {
            }

            public void messageAcknowledged(MessageAckEvent event)
            {
                System.out.println("ack for " + event.getRequest().getBody());
                acknowledged.countDown();
            }

            public void messageFaulted(MessageFaultEvent event)
            {
                System.out.println("fault for " + event.getRequest().getBody() + ": " + event.getError().faultCode);
                // A fault counts toward the same latch as an ack, so this wait ends once every
                // send has had an answer of some kind.
                acknowledged.countDown();
            }
        });

        consumer.subscribe();
        // Sending starts once the subscribe is answered or ten seconds have passed; a false result
        // from a timeout is ignored.
        subscribed.await(10, TimeUnit.SECONDS);
        for (int i = 1; i <= count; i++)
        {
            AsyncMessage message = new AsyncMessage();
            message.setBody("hello " + i);
            producer.send(message);
        }
        acknowledged.await(10, TimeUnit.SECONDS);
        received.await(10, TimeUnit.SECONDS);

        consumer.unsubscribe();
        Thread.sleep(500);
        producer.disconnect();
        consumer.disconnect();
        System.out.println("channel set " + channelSet.getState());
        Thread.sleep(500);
        // Runs only after both disconnects, because the HTTP channels were given this scheduler;
        // shutdownNow also drops any tasks still queued.
        scheduler.shutdownNow();
        connector.stop();
    }
}
