package javaclient;

import flex.messaging.messages.AsyncMessage;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import nioload.Connector;

import org.junit.After;
import org.junit.Before;

/**
 * A Connector and a scheduler for each test, as a program using the library makes them.
 */
public abstract class ClientFixture
{
    protected Connector connector;

    protected ScheduledThreadPoolExecutor scheduler;

    /**
     * Each test gets a fresh Connector and a one-thread scheduler. The scheduler is shut down
     * first, and its running tasks are interrupted before the connector stops.
     */
    @Before
    public void startClient()
    {
        connector = new Connector();
        connector.start();
        scheduler = new ScheduledThreadPoolExecutor(1);
    }

    @After
    public void stopClient()
    {
        scheduler.shutdownNow();
        connector.stop();
    }

    public static AsyncMessage message(Object body)
    {
        AsyncMessage message = new AsyncMessage();
        message.setBody(body);
        return message;
    }

    /**
     * A Producer on "chat" with a clientId of its own, reporting to the recorder.
     */
    public static Producer producer(ChannelSet channelSet, Recorder recorder)
    {
        Producer producer = new Producer("producer", "chat");
        producer.setChannelSet(channelSet);
        // Because the clientId is set up front, later sends need not wait for one to come back in
        // a first acknowledgement.
        producer.setClientId("producer-client");
        producer.addMessageListener(recorder);
        return producer;
    }
}
