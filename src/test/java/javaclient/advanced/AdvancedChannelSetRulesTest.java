/*
 * Drives an AdvancedChannelSet over a ScriptedChannel, where each test plays the server: it takes
 * requests with channel.next(), answers them with ScriptedChannel.acknowledge and injects pushes
 * with channel.push. Reliable tests first answer the operation 0 handshake with sequence "seq-1".
 * After that, reliable requests carry DSSeqId and DSSeqNum, and replies and pushes carry the
 * server's own DSSeqNum, so the set can order them, drop duplicates and report gaps as DSSeqAck
 * ranges. Results are read back from Recorder queues: acknowledgements and faults for producers,
 * received messages for consumers. The last test covers adaptive frequency reports on a set
 * without reliability.
 */
package javaclient.advanced;

import static javaclient.ClientFixture.message;
import static javaclient.ClientFixture.producer;
import static javaclient.Recorder.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import flex.messaging.log.LineFormattedTarget;
import flex.messaging.log.Log;
import flex.messaging.log.LogEvent;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javaclient.Channel;
import javaclient.Consumer;
import javaclient.Producer;
import javaclient.Recorder;
import javaclient.Request;
import javaclient.ScriptedChannel;
import javaclient.events.MessageAckEvent;
import javaclient.events.MessageEvent;
import javaclient.events.MessageFaultEvent;

import org.junit.Test;

/**
 * The rules that reliable messaging and adaptive message frequency rest on, over a scripted channel.
 */
public class AdvancedChannelSetRulesTest
{
    /**
     * Builds a set whose only channel is the given one, with reliability on, so the first request
     * sent over it is preceded by the sequence handshake.
     */
    private static AdvancedChannelSet reliableSet(ScriptedChannel channel)
    {
        AdvancedChannelSet channelSet = new AdvancedChannelSet(Collections.singletonList(channel));
        channelSet.setReliable(true);
        return channelSet;
    }

    /**
     * Subscribes a consumer and finishes the setup: the handshake is answered first, then the
     * subscribe request is answered as server message 0, so the next push the consumer expects is
     * numbered 1. The subscribe acknowledgement is taken off the recorder, so later assertions see
     * only new events.
     */
    private static Consumer subscribedConsumer(AdvancedChannelSet channelSet, ScriptedChannel channel, Recorder recorder)
        throws InterruptedException
    {
        Consumer consumer = new Consumer("consumer", "chat");
        consumer.setChannelSet(channelSet);
        consumer.addMessageListener(recorder);
        consumer.subscribe();
        openSequence(channel);
        reply(channel.next(), 0);
        next(recorder.acks);
        return consumer;
    }

    /**
     * Answers the opening handshake, which is the first thing sent over the channel.
     */
    private static void openSequence(ScriptedChannel channel) throws InterruptedException
    {
        Request handshake = channel.next();
        // Operation 0 opens a sequence, and the answer's body "seq-1" is the DSSeqId that later
        // requests and pushes are checked against.
        assertEquals(0, ((ReliabilityMessage) handshake.message).getOperation());
        ScriptedChannel.acknowledge(handshake, "seq-1");
    }

    /**
     * Answers a reliable request with the server's outbound number and the request's own number.
     */
    private static void reply(Request request, int seqNum)
    {
        // DSSeqNum numbers this answer in the server's outbound order, while DSSeqAck echoes the
        // request's own number so the set can match the two. For example, reply(c, 2) acknowledges
        // request 2 as server message 2.
        ScriptedChannel.acknowledge(request, null, "DSSeqNum", seqNum, "DSSeqAck", request.message.getHeader("DSSeqNum"));
    }

    /**
     * Builds a push on sequence "seq-1"; seqNum is its place in the server's outbound order, which
     * the set uses to order pushes and drop repeats.
     */
    private static AsyncMessage push(Object body, int seqNum)
    {
        AsyncMessage message = message(body);
        message.setDestination("chat");
        message.setHeader("DSSeqNum", seqNum);
        message.setHeader("DSSeqId", "seq-1");
        return message;
    }

    /**
     * Polls without waiting, so it collects only events already queued when called and leaves the
     * queue empty. With requests true it takes the body of each acknowledged request, otherwise
     * the body of each received message.
     */
    private static List<Object> drain(LinkedBlockingQueue<? extends MessageEvent> queue, boolean requests)
    {
        List<Object> bodies = new ArrayList<Object>();
        MessageEvent event;
        while ((event = queue.poll()) != null)
            bodies.add(requests ? ((MessageAckEvent) event).getRequest().getBody() : event.getMessage().getBody());
        return bodies;
    }

    /**
     * Renders the DSSeqAck header, an array of from-to pairs, as text; with 0 to 2 and 4 received
     * it reads "[[0, 2], [4, 4]]".
     */
    private static String ranges(Message message)
    {
        return Arrays.deepToString((Object[]) message.getHeader("DSSeqAck"));
    }

    /**
     * Drops the connection, pushes what arrives meanwhile, and lets the set reconnect on its own; returns its
     * operation 1 handshake.
     */
    private static Request dropAndReconnect(ScriptedChannel channel, String sequenceId, Message... pushedMeanwhile)
        throws InterruptedException
    {
        channel.reachable = null;
        channel.drop();
        // Pushes made while the channel is down let a test check what the set does with messages
        // that arrive before the sequence resumes.
        for (Message message : pushedMeanwhile)
            channel.push(message);
        // Waits, polling every 5 ms for at most 10 s, until the set's reconnect puts the channel
        // in CONNECTING; succeed() then completes that connect, and the first request after it
        // must be an operation 1 resume of the same sequence.
        long end = System.currentTimeMillis() + 10000;
        while (channel.getState() != Channel.State.CONNECTING && System.currentTimeMillis() < end)
            Thread.sleep(5);
        channel.succeed();
        channel.reachable = true;
        Request handshake = channel.next();
        assertEquals(1, ((ReliabilityMessage) handshake.message).getOperation());
        assertEquals(sequenceId, handshake.message.getHeader("DSSeqId"));
        return handshake;
    }

    @Test
    public void pushesAreDeliveredInSequenceOnceAndAGapIsAcknowledgedByRanges() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("scripted");
        AdvancedChannelSet channelSet = reliableSet(channel);
        Recorder recorder = new Recorder();
        subscribedConsumer(channelSet, channel, recorder);

        // The subscribe answer was server message 0, so 1 and 2 are in order and are delivered at
        // once.
        channel.push(push("one", 1));
        channel.push(push("two", 2));
        assertEquals(List.of("one", "two"), drain(recorder.received, false));

        // With 3 missing, 4 is held, and the set sends an operation 2 acknowledgement listing what
        // it has as ranges: 0 to 2, and 4.
        channel.push(push("four", 4));
        assertTrue(recorder.received.isEmpty());
        Request gapAck = channel.next();
        assertEquals(2, ((ReliabilityMessage) gapAck.message).getOperation());
        assertEquals("seq-1", gapAck.message.getHeader("DSSeqId"));
        assertEquals("[[0, 2], [4, 4]]", ranges(gapAck.message));

        // The gap request is answered with no body; the missing message arrives as a push below.
        ScriptedChannel.acknowledge(gapAck, null);

        // 3 closes the gap, so 3 and the held 4 are delivered together, in order.
        channel.push(push("three", 3));
        assertEquals(List.of("three", "four"), drain(recorder.received, false));

        // 2 was already delivered, so the repeat is dropped.
        channel.push(push("two", 2));
        assertTrue(recorder.received.isEmpty());

        // A gap inside a gap keeps the ranges in order.
        channel.push(push("eight", 8));
        // This answers the gap request raised by 8; the one raised by 6 then lists three ranges in
        // ascending order.
        ScriptedChannel.acknowledge(channel.next(), null);
        channel.push(push("six", 6));
        assertEquals("[[0, 4], [6, 6], [8, 8]]", ranges(channel.next().message));
        channel.push(push("five", 5));
        channel.push(push("seven", 7));
        // The second 6 repeats a held message, so it is not delivered twice.
        channel.push(push("six", 6));
        channel.push(push("nine", 9));
        assertEquals(List.of("five", "six", "seven", "eight", "nine"), drain(recorder.received, false));
    }

    @Test
    public void repliesAcknowledgeTheirRequestsInTheServersOrder() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("scripted");
        Recorder recorder = new Recorder();
        Producer producer = producer(reliableSet(channel), recorder);
        // Sends made before the handshake wait for it, then go out numbered 0, 1 and 2 on seq-1,
        // in send order.
        producer.send(message("a"));
        producer.send(message("b"));
        producer.send(message("c"));
        openSequence(channel);
        Request a = channel.next();
        Request b = channel.next();
        Request c = channel.next();
        assertEquals(List.of(0, 1, 2), List.of(a.message.getHeader("DSSeqNum"), b.message.getHeader("DSSeqNum"),
                c.message.getHeader("DSSeqNum")));
        assertEquals("seq-1", c.message.getHeader("DSSeqId"));

        // Acknowledgements follow the server's numbers: c arrives as server message 2 while 1 is
        // missing, so it is held until b, as message 1, releases both.
        reply(a, 0);
        assertEquals(List.of("a"), drain(recorder.acks, true));
        reply(c, 2);
        assertTrue(recorder.acks.isEmpty());
        reply(b, 1);
        assertEquals(List.of("b", "c"), drain(recorder.acks, true));
    }

    @Test
    public void aBatchAnswerAcknowledgesItsRequestAndDeliversItsPushOnce() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("scripted");
        AdvancedChannelSet channelSet = reliableSet(channel);
        Recorder consumed = new Recorder();
        subscribedConsumer(channelSet, channel, consumed);
        Recorder produced = new Recorder();
        producer(channelSet, produced).send(message("request"));
        // The subscribe took client number 0, so this request is 1.
        Request request = channel.next();
        assertEquals(1, request.message.getHeader("DSSeqNum"));

        // The reply (1) and a push (2) are lost; push 3 opens a gap and the set asks for what it missed.
        channel.push(push("three", 3));
        Request gapAck = channel.next();
        assertEquals("[[0, 0], [3, 3]]", ranges(gapAck.message));
        // The batch answer to the gap request carries the lost reply (server message 1,
        // acknowledging request 1 and correlated by message id) and the lost push 2. Together they
        // fill the gap, so push 2 and the held 3 follow in order.
        AcknowledgeMessage lostReply = new AcknowledgeMessage();
        lostReply.setCorrelationId(request.message.getMessageId());
        lostReply.setHeader("DSSeqNum", 1);
        lostReply.setHeader("DSSeqAck", 1);
        ScriptedChannel.acknowledge(gapAck, new Object[] { lostReply, push("two", 2) });

        assertEquals(List.of("request"), drain(produced.acks, true));
        assertEquals(List.of("two", "three"), drain(consumed.received, false));

        // The original reply arriving late is not delivered again.
        reply(request, 1);
        assertTrue(produced.acks.isEmpty());
        assertTrue(produced.faults.isEmpty());
    }

    @Test
    public void aReconnectResumesAKnownSequenceAndFaultsWhatWasPendingOnAReset() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("scripted");
        Recorder recorder = new Recorder();
        Producer producer = producer(reliableSet(channel), recorder);
        producer.send(message("answered"));
        producer.send(message("unanswered"));
        openSequence(channel);
        // Request 0 is answered as server message 0; request 1 stays unanswered across the drop.
        reply(channel.next(), 0);
        Request unanswered = channel.next();
        next(recorder.acks);

        Request resume = dropAndReconnect(channel, "seq-1");
        // The resume handshake reports what the set has received from the server, only message 0.
        assertEquals("[[0, 0]]", ranges(resume.message));
        ScriptedChannel.acknowledge(resume, null);
        // Once the resume is answered, the unanswered request is resent as the same message
        // object, keeping its number 1.
        Request resent = channel.next();
        assertSame(unanswered.message, resent.message);
        assertEquals(1, resent.message.getHeader("DSSeqNum"));
        reply(resent, 1);
        assertEquals("unanswered", next(recorder.acks).getRequest().getBody());

        producer.send(message("lost in the reset"));
        channel.next();
        // Answering the resume with a different id, "seq-2", resets the sequence: the pending
        // request is faulted with the reset detail, loses its DSSeqNum and is not resent.
        ScriptedChannel.acknowledge(dropAndReconnect(channel, "seq-1"), "seq-2");
        MessageFaultEvent fault = next(recorder.faults);
        assertEquals("lost in the reset", fault.getRequest().getBody());
        assertEquals("Client.Error.MessageSend", fault.getError().faultCode);
        assertEquals("Existing reliable sequence was reset to a new sequence upon reconnect to remote host.",
                fault.getError().faultDetail);
        assertNull(fault.getRequest().getHeader("DSSeqNum"));
        assertTrue(channel.sent.isEmpty());

        // Numbering restarts at 0 on the new sequence.
        producer.send(message("on the new sequence"));
        Request fresh = channel.next();
        assertEquals("seq-2", fresh.message.getHeader("DSSeqId"));
        assertEquals(0, fresh.message.getHeader("DSSeqNum"));

        // The new sequence is repaired after a drop too.
        ScriptedChannel.acknowledge(dropAndReconnect(channel, "seq-2"), null);
        assertSame(fresh.message, channel.next().message);
    }

    @Test
    public void aPushArrivingBeforeTheSequenceResumesIsLeftUnacknowledgedAndDeliveredOnceWhenResent() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("scripted");
        Recorder recorder = new Recorder();
        subscribedConsumer(reliableSet(channel), channel, recorder);
        channel.push(push("one", 1));

        // Push 2 arrives while the channel is down, before the resume. The resume's ranges stop at
        // 1, so it was not acknowledged, and its copy in the batch answer is delivered just once.
        Request resume = dropAndReconnect(channel, "seq-1", push("two", 2));
        assertEquals("[[0, 1]]", ranges(resume.message));
        ScriptedChannel.acknowledge(resume, new Object[] { push("two", 2) });
        assertEquals(List.of("one", "two"), drain(recorder.received, false));
    }

    @Test
    public void aRepairRetriesForTheReconnectDurationThenFaultsEachUnacknowledgedRequestOnce() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("scripted");
        Recorder recorder = new Recorder();
        Producer producer = producer(reliableSet(channel), recorder);
        producer.send(message("in flight"));
        openSequence(channel);
        channel.next();

        // Failed attempts within the duration are retried until one resumes the sequence.
        channel.reachable = false;
        channel.drop();
        Thread.sleep(300);
        channel.reachable = true;
        // Answers the resume, then the resent request as server message 0.
        ScriptedChannel.acknowledge(channel.next(), null);
        reply(channel.next(), 0);
        assertEquals("in flight", next(recorder.acks).getRequest().getBody());

        // Once the duration has passed, a request in flight and one whose reply is held behind a gap are faulted once.
        producer.send(message("held"));
        // Answered as server message 2 while 1 is missing, so the acknowledgement for "held" stays
        // behind the gap.
        reply(channel.next(), 2);
        producer.send(message("in flight again"));
        channel.reachable = false;
        long dropped = System.currentTimeMillis();
        channel.drop();
        // The first fault must come no sooner than 1000 ms after the drop. Another 300 ms then
        // collects any further faults, and the list must hold each request exactly once, the one
        // in flight first.
        List<Object> faulted = new ArrayList<Object>(List.of(next(recorder.faults).getRequest().getBody()));
        assertTrue(System.currentTimeMillis() - dropped >= 1000);
        Thread.sleep(300);
        for (MessageFaultEvent fault : recorder.faults)
            faulted.add(fault.getRequest().getBody());
        assertEquals(List.of("in flight again", "held"), faulted);
        assertTrue(recorder.acks.isEmpty());
    }

    @Test
    public void anAckRequestBeforeAnythingWasReceivedIsAnsweredWithDebugLoggingOn() throws Exception
    {
        // Debug logging is on for javaclient classes so the ack-request path runs with its debug
        // output. The target is removed in finally so that later tests do not log.
        LineFormattedTarget debugLog = new LineFormattedTarget();
        debugLog.setLevel(LogEvent.DEBUG);
        debugLog.addFilter("javaclient.*");
        Log.createLog();
        Log.addTarget(debugLog);
        try
        {
            ScriptedChannel channel = new ScriptedChannel("scripted");
            producer(reliableSet(channel), new Recorder()).send(message("unanswered"));
            openSequence(channel);
            channel.next();
            // Push 0 is the first numbered server message the set sees, and DSReqSeqAck asks for
            // an acknowledgement; the set must answer with an operation 2 message.
            AsyncMessage first = push("first", 0);
            first.setHeader("DSReqSeqAck", true);
            channel.push(first);
            assertEquals(2, ((ReliabilityMessage) channel.next().message).getOperation());
        }
        finally
        {
            Log.removeTarget(debugLog);
        }
    }

    @Test
    public void disconnectingTheLastAgentFaultsOnlyUnacknowledgedRequests() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("scripted");
        Recorder recorder = new Recorder();
        Producer producer = producer(reliableSet(channel), recorder);
        producer.send(message("first"));
        producer.send(message("second"));
        producer.send(message("unacknowledged"));
        openSequence(channel);
        reply(channel.next(), 0);
        reply(channel.next(), 1);
        channel.next();
        assertEquals(List.of("first", "second"), drain(recorder.acks, true));

        // Disconnecting the only agent faults only the third request, which was never answered;
        // the two acknowledged requests produce nothing more.
        producer.disconnect();
        MessageFaultEvent fault = next(recorder.faults);
        assertEquals("unacknowledged", fault.getRequest().getBody());
        assertEquals("Client.Error.MessageSend", fault.getError().faultCode);
        assertTrue(recorder.faults.isEmpty());
        assertTrue(recorder.acks.isEmpty());
    }

    @Test
    public void aReceiveRateBelowTheServerSendRateIsReported() throws Exception
    {
        ScriptedChannel channel = new ScriptedChannel("scripted");
        // No setReliable call here, so the subscribe is answered with no sequence headers.
        AdvancedChannelSet channelSet = new AdvancedChannelSet(Collections.singletonList(channel));
        Recorder recorder = new Recorder();
        Consumer consumer = new Consumer("consumer", "chat");
        consumer.setChannelSet(channelSet);
        consumer.addMessageListener(recorder);
        consumer.subscribe();
        ScriptedChannel.acknowledge(channel.next(), null);
        next(recorder.acks);

        AsyncMessage start = message("start");
        // The start and stop headers bracket about 200 ms of receiving; the stop header also
        // carries a send rate, here 1000.0.
        start.setHeader("DSAdaptiveFrequency", "start");
        channel.push(start);
        Thread.sleep(200);
        AsyncMessage stop = message("stop");
        stop.setHeader("DSAdaptiveFrequency", "stop_;_1000.0");
        channel.push(stop);
        // The report goes back as an AcknowledgeMessage to destination "_DSAF", with the
        // difference as a whole number in its body. With only two messages in about 200 ms, the
        // difference is expected between 985 and 1000.
        Request report = channel.next();
        assertTrue(report.message instanceof AcknowledgeMessage);
        assertEquals("_DSAF", report.message.getDestination());
        int difference = Integer.parseInt((String) report.message.getBody());
        assertTrue("difference " + difference, difference >= 985 && difference <= 1000);

        channel.push(start);
        Thread.sleep(200);
        // With a send rate of 1.0, the receive rate is not below it, so no report is sent.
        stop.setHeader("DSAdaptiveFrequency", "stop_;_1.0");
        channel.push(stop);
        assertTrue(channel.sent.isEmpty());
        // The start and stop messages are also delivered to the consumer, two per round.
        assertEquals(4, drain(recorder.received, false).size());
    }
}
