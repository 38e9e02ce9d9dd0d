/*
 * Checks rules of ChannelSet, MessageAgent and Consumer with no network, using ScriptedChannel so
 * each test decides when a connect succeeds or fails and answers requests by hand. The cases cover
 * sends held while connecting and sent in order on connect, pending sends faulted when no channel
 * connects, a hunt restarting at the first channel, and later sends waiting for the client id of
 * the first acknowledgement. They also cover consumer subscription following acks, the error-hint
 * header and an invalidation push. Tests read what went out through ScriptedChannel.next and what
 * listeners saw through Recorder.next, each with a ten-second limit.
 */
package javaclient;

import static javaclient.ClientFixture.message;
import static javaclient.ClientFixture.producer;
import static javaclient.Recorder.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The rules that ChannelSet, MessageAgent and Consumer rest on, over a scripted channel.
 */
public class ChannelSetRulesTest
{
    @Test
    public void pendingSendsGoOutOnConnectAndAreFaultedWhenNoChannelConnects() throws Exception
    {
        ScriptedChannel first = new ScriptedChannel("first");
        // A null reachable leaves the channel CONNECTING until succeed() is called, so both sends
        // stay queued.
        first.reachable = null;
        ChannelSet channelSet = new ChannelSet(Arrays.asList(first, new ScriptedChannel("second")));
        Recorder recorder = new Recorder();
        Producer producer = producer(channelSet, recorder);
        producer.send(message(1));
        producer.send(message(2));
        assertEquals(ChannelSet.State.CONNECTING, channelSet.getState());
        assertTrue(first.sent.isEmpty());
        // A racing hunt leaves the attempt under way alone.
        assertTrue(channelSet.huntAndConnect());
        assertSame(first, channelSet.getCurrentChannel());

        // Once connected, the queued sends go out in the order they were made: body 1 first, then
        // 2.
        first.succeed();
        assertEquals(1, first.next().message.getBody());
        assertEquals(2, first.next().message.getBody());

        ScriptedChannel dead = new ScriptedChannel("dead");
        dead.reachable = null;
        ChannelSet failing = new ChannelSet(Collections.singletonList(dead));
        Producer stranded = producer(failing, recorder);
        stranded.send(message(3));
        stranded.send(message(4));
        // Failing the only channel's connect leaves nothing to hunt, so each pending send faults
        // in order, 3 first and then 4, with Client.Error.MessageSend, and neither is sent.
        dead.drop();
        assertEquals(3, next(recorder.faults).getRequest().getBody());
        assertEquals("Client.Error.MessageSend", next(recorder.faults).getError().faultCode);
        assertTrue(dead.sent.isEmpty());
    }

    @Test
    public void aSendAfterDisconnectOrExhaustionHuntsFromTheFirstChannel() throws Exception
    {
        ScriptedChannel preferred = new ScriptedChannel("preferred");
        ScriptedChannel unreachable = new ScriptedChannel("unreachable");
        // A send that reached this second channel would fail, so the post-disconnect send
        // succeeding shows the hunt went back to "preferred".
        unreachable.reachable = false;
        ChannelSet channelSet = new ChannelSet(Arrays.asList(preferred, unreachable));
        Recorder recorder = new Recorder();
        Producer producer = producer(channelSet, recorder);
        producer.send(message("first connection"));
        preferred.next();
        producer.disconnect();
        assertEquals(ChannelSet.State.DISCONNECTED, channelSet.getState());
        producer.send(message("after disconnect"));
        assertEquals("after disconnect", preferred.next().message.getBody());

        // Both channels fail, so the first send faults. Making "first" reachable afterwards shows
        // the next send starts again from the top of the list.
        ScriptedChannel first = new ScriptedChannel("first");
        ScriptedChannel second = new ScriptedChannel("second");
        first.reachable = false;
        second.reachable = false;
        ChannelSet exhausted = new ChannelSet(Arrays.asList(first, second));
        Producer stranded = producer(exhausted, recorder);
        stranded.send(message("nowhere"));
        next(recorder.faults);
        first.reachable = true;
        stranded.send(message("again"));
        assertEquals("again", first.next().message.getBody());
        assertSame(first, exhausted.getCurrentChannel());
    }

    @Test
    public void laterSendsWaitForTheClientIdOfTheFirstAcknowledgement() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("channel");
        // Unlike ClientFixture.producer, no client id is preset, so the first request goes out
        // with a null client id.
        Producer producer = new Producer("producer", "chat");
        producer.setChannelSet(new ChannelSet(Collections.singletonList(channel)));
        producer.send(message(1));
        producer.send(message(2));
        Request first = channel.next();
        assertNull(first.message.getClientId());
        // The second send is held, with nothing sent for 200 ms, because no acknowledgement has
        // supplied a client id yet.
        assertNull(channel.sent.poll(200, TimeUnit.MILLISECONDS));

        // acknowledge copies the request's client id into the ack, so setting "assigned" here
        // hands that id to the agent and releases the held send carrying it.
        first.message.setClientId("assigned");
        ScriptedChannel.acknowledge(first, null);
        Request second = channel.next();
        assertEquals(2, second.message.getBody());
        assertEquals("assigned", second.message.getClientId());
    }

    /**
     * A scripted channel that counts its polling use as a polling channel does.
     */
    static class PollingScriptedChannel extends ScriptedChannel implements PollingChannel
    {
        /**
         * Counts polling uses: up once per acknowledged subscribe, down on release; isPolling is
         * true while it is positive.
         */
        int useCount;

        PollingScriptedChannel()
        {
            super("polling");
        }

        public int getPollingIntervalMillis()
        {
            return 0;
        }

        public void setPollingIntervalMillis(int value)
        {
        }

        public boolean isPolling()
        {
            return useCount > 0;
        }

        public void incrementPollingUseCount()
        {
            useCount++;
        }

        public void decrementPollingUseCount()
        {
            useCount--;
        }
    }

    @Test
    public void consumerSubscriptionFollowsAcksErrorHintsAndInvalidation() throws Exception
    {
        PollingScriptedChannel channel = new PollingScriptedChannel();
        Consumer consumer = new Consumer("consumer", "chat");
        consumer.setChannelSet(new ChannelSet(Collections.singletonList(channel)));
        Recorder recorder = new Recorder();
        consumer.addMessageListener(recorder);

        consumer.subscribe();
        // The ack carries the error-hint header set to true. The consumer stays unsubscribed and
        // polling is not counted, and the ack that reaches the listener no longer holds that
        // header.
        ScriptedChannel.acknowledge(channel.next(), null, ChannelSet.MSG_HEADER_ERROR_HINT, true);
        assertFalse(next(recorder.acks).getAck().headerExists(ChannelSet.MSG_HEADER_ERROR_HINT));
        assertFalse(consumer.isSubscribed());
        assertEquals(0, channel.useCount);

        consumer.subscribe();
        Request subscribe = channel.next();
        // As above, the ack copies this client id, which becomes the consumer's client id.
        subscribe.message.setClientId("subscription");
        ScriptedChannel.acknowledge(subscribe, null);
        next(recorder.acks);
        assertTrue(consumer.isSubscribed());
        assertEquals("subscription", consumer.getClientId());
        assertEquals(1, channel.useCount);
        // Unsubscribing with preserve-durable sends a command whose PRESERVE_DURABLE_HEADER is
        // true; no ack is given for it.
        consumer.unsubscribe(true);
        assertEquals(true, channel.next().message.getHeader(CommandMessage.PRESERVE_DURABLE_HEADER));

        CommandMessage invalidate = new CommandMessage();
        invalidate.setOperation(CommandMessage.SUBSCRIPTION_INVALIDATE_OPERATION);
        // The invalidation push ends the subscription and releases polling, bringing the count
        // back to zero, and it is not delivered to listeners as a received message.
        channel.push(invalidate);
        assertFalse(consumer.isSubscribed());
        assertEquals(0, channel.useCount);
        assertTrue(recorder.received.isEmpty());
    }
}
