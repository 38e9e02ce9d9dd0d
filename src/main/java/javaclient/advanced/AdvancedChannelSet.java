package javaclient.advanced;

import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;
import flex.messaging.util.UUIDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javaclient.Channel;
import javaclient.ChannelSet;
import javaclient.ClientLogCategories;
import javaclient.Consumer;
import javaclient.MessageAgent;
import javaclient.Producer;
import javaclient.events.ChannelEvent;
import javaclient.events.ChannelFaultEvent;
import javaclient.events.MessageAckEvent;
import javaclient.events.MessageEvent;
import javaclient.events.MessageFaultEvent;
import javaclient.events.MessageListener;

/**
 * <p>The AdvancedChannelSet class extends ChannelSet with reliable messaging
 * (sequenced, acknowledged delivery that survives reconnects) and adaptive
 * message frequency reporting.</p>
 *
 * @see javaclient.ChannelSet
 */
public class AdvancedChannelSet extends ChannelSet
{
    //--------------------------------------------------------------------------
    //
    //  Class constants
    //
    //--------------------------------------------------------------------------
    
    public static final double ONE_SECOND_MILLIS = 1000;
    
    /**
     * Upper bound for the pending-reply fetch backoff in handlePendingReply; starting from 1000 ms
     * and quadrupling, the delays run 1000, 4000, 16000, then 64000 capped to 30000.
     */
    public static final int MAX_REPLY_FETCH_INTERVAL_MILLIS = 30000;

    /**
     * The delay before the first fetch of a pending reply; each later fetch waits four times longer, up to MAX_REPLY_FETCH_INTERVAL_MILLIS.
     */
    private static final long INITIAL_REPLY_FETCH_INTERVAL_MILLIS = 1000;
    
    /**
     * Prefix of an adaptive frequency header value that opens a measurement window in
     * handleAdaptiveFrequency.
     */
    public static final String START = "start";
    
    /**
     * Prefix of an adaptive frequency header value that closes the window; the value must also
     * carry the server send rate after RATE_SEPERATOR.
     */
    public static final String STOP = "stop";
    
    /**
     * Splits a stop header from the server rate; for a value "stop_;_12.5", indexOf finds the
     * separator at 4, so the text from index 7, "12.5", is parsed as the server rate.
     */
    public static final String RATE_SEPERATOR = "_;_";

    /**
     * The name of the header containing adaptive frequency monitoring information.
     * This header is used by client/servers to monitor/adjust the frequency at which
     * messages are being consumed or published by the client.
     */
    public static final String ADAPTIVE_FREQUENCY_HEADER = "DSAdaptiveFrequency";
    
    /**
     * Destination of the acknowledgement that reportMessageRateDifference sends through the
     * internal producer.
     */
    public static final String ADAPTIVE_FREQUENCY_DESTINATION = "_DSAF";
    
    /**
     * Close reason used when the channel fails; it is the only reason whose error carries a retry
     * hint and a root cause.
     */
    private static final int CLOSE_DUE_TO_CONNECTION_FAILURE = 0;
    
    /**
     * Close reason used when a reconnect handshake is answered with a new sequence id; subscribed
     * consumers then see a disconnect and connect.
     */
    private static final int CLOSE_DUE_TO_RESET = 1;
    
    /**
     * Close reason used when the last caller agent disconnects and only the internal producer
     * remains.
     */
    private static final int CLOSE_DUE_TO_EXPLICIT_DISCONNECT = 2;

    /**
     * The name of the header flagging a resent request that is only meant to
     * fetch a pending reply, so it is not added to the outbound queue again.
     */
    private static final String FETCH_PENDING_REPLY_HEADER = "DSFetchPendingReply";

    /**
     * The delay between reconnect attempts while a reliable sequence is repaired.
     */
    private static final long RELIABLE_RECONNECT_INTERVAL_MILLIS = 100;
    
    //--------------------------------------------------------------------------
    //
    //  Constructor
    //
    //--------------------------------------------------------------------------
    
    /**
     * Creates a new AdvancedChannelSet instance.
     * 
     * @param channels List of channels assigned to the ChannelSet.
     */
    public AdvancedChannelSet(List<? extends Channel> channels)
    {
        // The default id appends the incremented instanceCounter, so a counter moving from 2 to 3
        // yields "AdvancedChannelSet-3".
        this("AdvancedChannelSet-" + instanceCounter.incrementAndGet(), channels);
    }

    /**
     * Creates a new AdvancedChannelSet instance.
     * 
     * @param id Id of the ChannelSet.
     * @param channels List of channels assigned to the ChannelSet.
     */
    public AdvancedChannelSet(String id, List<? extends Channel> channels)
    {
        // The base set is set up first so the producer can be wired to it afterward.
        super(id, channels);
        // The internal producer carries handshakes, explicit acks, connect triggers and rate
        // reports; none of them go through the reliable sequence.
        producer = new Producer("DSAdvMsg", null);
        producer.setClientId("DSAdvMsg");
        // Acks and faults for internal messages are routed to handlers that look up the one-shot
        // listener registered in outstandingMessages by correlation id.
        producer.addMessageListener(new MessageListener() {
            @Override
            public void messageFaulted(MessageFaultEvent event)
            {
                producerFaultHandler(event);
            }
            
            @Override
            public void messageAcknowledged(MessageAckEvent event)
            {
                producerAckHandler(event);
            }

            // The producer only expects replies, so pushed messages to it are ignored.
            @Override
            public void messageReceived(MessageEvent event)
            {
            }
        });
        
        //pre-create connect msg for later reuse
        connectMsg = new CommandMessage();
        // The same command object is reused by every triggerConnect call, which only updates its
        // destination before sending it.
        connectMsg.setMessageId("trigger-connect");
        // send recognizes this operation and keeps the trigger off the reliable path, so
        // connecting never depends on an open sequence.
        connectMsg.setOperation(CommandMessage.TRIGGER_CONNECT_OPERATION);
    }

    
    //--------------------------------------------------------------------------
    //
    //  Variables
    //
    //--------------------------------------------------------------------------
    
    //--------------------------------------------------------------------------
    //  System Strategy Messaging
    //--------------------------------------------------------------------------
    
    /**
     * Producer used to send internal messages.
     */
    protected Producer producer;
    
    /**
     * Map of message ids to message listeners for command responses.
     */
    private final Map<String, MessageListener> outstandingMessages = new HashMap<String, MessageListener>();
    
    /**
     * Count of messages received since the start header, including the start and stop messages
     * themselves.
     */
    private int adaptiveMessages;

    /**
     * Wall-clock start of the current measurement window; zero means no window is open, so
     * messages are not counted.
     */
    private long adaptiveStartTime;
    
    /**
     * Destination of the most recent message that forced a connect, copied onto connectMsg by
     * triggerConnect.
     */
    private String connectableDestination;
    
    /**
     * Connect trigger command built once in the constructor and resent by triggerConnect.
     */
    private CommandMessage connectMsg;

    /**
     * Latched fill-tail request; it survives while the ack barrier blocks an explicit ack and is
     * consumed by the next ack that is actually sent.
     */
    private boolean fillTail;
    
    /**
     * True from sending a handshake until its ack or fault arrives; while set, reliable sends are
     * queued and further handshakes are skipped.
     */
    private boolean handshaking;

    //--------------------------------------------------------------------------
    //  Reliable sequence messaging
    //--------------------------------------------------------------------------

    private List<Tuple> inQueue;

    /**
     * Next inbound sequence number processInQueue may dispatch; it wraps to zero on reaching
     * Integer.MAX_VALUE.
     */
    private int inSequenceNumber;
    
    /**
     * Last fault that started a repair, used by generateErrorMessageForReliableMessage as the
     * default root cause for connection-failure errors.
     */
    private ChannelFaultEvent mostRecentChannelFaultEvent;
    
    /**
     * Reliable requests sent but not yet acknowledged, in send order; null while no sequence is
     * open.
     */
    private List<RequestTuple> outQueue;
    
    /**
     * Next number handed to a new outbound reliable message, wrapping to zero at
     * Integer.MAX_VALUE.
     */
    private int outSequenceNumber;
    
    /**
     * Requests the server reported as having a pending reply; each fetch timer tick resends them
     * with the fetch header.
     */
    private List<PendingReliableTuple> pendingReliableReplies = new ArrayList<PendingReliableTuple>();
    
    /**
     * Daemon timer for pending-reply fetches; null when no fetch is scheduled.
     */
    private Timer pendingReplyFetchTimer;
    
    /**
     * Current fetch delay, quadrupled per later pending-reply notice up to the maximum and reset
     * to 1000 ms when the timer is cleaned up.
     */
    private long pendingReplyFetchTimerDelay = INITIAL_REPLY_FETCH_INTERVAL_MILLIS;

    /**
     * Messages waiting for a connection, handshake or end of the send barrier, kept in arrival
     * order so replay preserves it.
     */
    private List<PendingReliableTuple> pendingReliableSends = new ArrayList<PendingReliableTuple>();
    
    /**
     * Membership guard for pendingReliableSends so the same message is not queued twice.
     */
    private Set<Message> pendingReliableMessages = new HashSet<Message>();
    
    /**
     * True while an explicit sequence ack is awaiting its reply; it keeps sendReliableAck from
     * sending another ack in the meantime.
     */
    private boolean reliableAckBarrier;
    
    /**
     * Maps each caller's agent to the proxy that sends its reliable messages in the current
     * sequence; null when no sequence is open.
     */
    private Map<MessageAgent, ReliableProxyAgent> reliableProxyAgents;
    
    /**
     * Number of proxies in reliableProxyAgents, kept in step with every put and remove.
     */
    private int reliableProxyAgentCount;
    
    /**
     * Non-null while repair reconnect attempts are scheduled; disconnect and fault events are then
     * absorbed instead of closing the sequence.
     */
    private Timer reliableReconnectTimer;
    
    /**
     * True from the start of a repair until a handshake succeeds or the sequence closes; sends are
     * queued and explicit acks suppressed meanwhile.
     */
    private boolean repairingSequence;

    /**
     * True only while the base class handles a connect, so sends made during that notification are
     * queued and replayed afterward.
     */
    private boolean sendBarrier;

    /**
     * Set when an inbound message is accepted; the next message through setAckHeader carries the
     * received ranges and clears it.
     */
    private boolean sendReliableAck;

    /**
     * Sorted, non-overlapping inclusive ranges of inbound numbers already received; null until
     * number 0 arrives.
     */
    private List<SelectiveReliableAckTuple> selectiveReliableAck;

    /**
     * Id of the open sequence; null means no sequence, which switches most reliable handling off.
     */
    private String sequenceId;
    
    /**
     * Whether the client wants the connection up; a repair starts only when this is true.
     */
    private boolean shouldBeConnected;
    
    //--------------------------------------------------------------------------
    //
    //  Properties
    //
    //--------------------------------------------------------------------------
    
    //------------------------------------
    //  reliable
    //------------------------------------
    
    private boolean reliable = false;

    /**
     * Gets whether the AdvancedChannelSet sends and receives messages through
     * a reliable messaging sequence.
     * 
     * @return true if the AdvancedChannelSet is reliable
     */
    public boolean isReliable()
    {
        return reliable;
    }
    
    /**
     * isDestinationReliable reads this flag on each call, so a change applies to the next send or
     * receive.
     */
    public void setReliable(boolean reliable)
    {
        this.reliable = reliable;
    }
    
    //------------------------------------
    //  reliableReconnectDuration
    //------------------------------------
    
    private int reliableReconnectDuration = 0;
    
    /**
     * Stays 0 until set or until the first handshake replaces 0 with 1000 ms.
     */
    public int getReliableReconnectDuration()
    {
        return reliableReconnectDuration;
    }
    
    /**
     * Zero is accepted and means reliableHandshake will use 1000 ms; negative values throw.
     */
    public void setReliableReconnectDuration(int value)
    {
        if (value < 0)
            throw new IllegalArgumentException("reliableReconnectDuration cannot be negative.");
        
        reliableReconnectDuration = value;
    }
    

    //--------------------------------------------------------------------------
    //
    //  Methods
    //
    //--------------------------------------------------------------------------
    
    //--------------------------------------------------------------------------
    //  Methods : Event Handlers
    //--------------------------------------------------------------------------
    
    @Override
    public synchronized void channelConnected(ChannelEvent event)
    {
        // A successful connect ends any repair retry loop so its timer stops triggering connects.
        shutdownReliableReconnect();
        // The producer is told first so the handshake below can travel through it.
        producer.channelConnected(event);
        
        // An open sequence must be rejoined with a reconnect handshake before queued sends are
        // numbered against it.
        if (sequenceId != null)
            reliableHandshake();
        
        // Any message an agent sends while the base class notifies listeners lands in
        // pendingReliableSends instead of going out ahead of earlier queued messages.
        sendBarrier = true;
        super.channelConnected(event);

        sendBarrier = false;
        
        // The replay iterates a copy because send may add a tuple back to pendingReliableSends,
        // for example while the handshake above is still running.
        List<PendingReliableTuple> snapshot = new ArrayList<PendingReliableTuple>(pendingReliableSends.size());
        snapshot.addAll(pendingReliableSends);
        
        Iterator<PendingReliableTuple> iter = snapshot.iterator();
        while (iter.hasNext())
        {
            PendingReliableTuple sendTuple = iter.next();
            // Each tuple leaves both pending structures before it is resent, so send can queue it
            // again without the duplicate guard rejecting it.
            iter.remove();
            pendingReliableSends.remove(sendTuple);
            pendingReliableMessages.remove(sendTuple.message);
            send(sendTuple.agent, sendTuple.message);
        }
    }

    @Override
    public synchronized void channelDisconnected(ChannelEvent event)
    {
        // With a sequence open, an unexpected drop while connected, not already repairing, wanted,
        // and not rejected by the server starts a repair instead of reporting the disconnect.
        if (sequenceId != null)
        {
            if (getState() == ChannelSet.State.CONNECTED && !repairingSequence && shouldBeConnected && !event.isRejected())
                repairSequence(event);
            else
            {
                // Without a pending reconnect the drop is final: listeners hear of it and the
                // sequence is closed, faulting queued and outstanding messages.
                if (reliableReconnectTimer == null)
                {
                    repairingSequence = false;
                    super.channelDisconnected(event);
                    closeSequence();
                }
                else
                {
                    // A retry is still scheduled, so only the state changes; the next timer tick
                    // sees DISCONNECTED and triggers another connect.
                    setState(ChannelSet.State.DISCONNECTED);
                    if (Log.isDebug())
                        Log.getLogger(ClientLogCategories.CHANNELSET).debug("Ignoring ChannelEvent.DISCONNECT; reliable reconnect attempt pending.");
                }
            }
        }
        else
        {
            super.channelDisconnected(event);
        }
    }

    @Override
    public synchronized void channelFaulted(ChannelFaultEvent event)
    {
        // Faults that leave the channel connected never disturb the sequence and go straight to
        // the base class.
        if (sequenceId != null && !event.isConnected())
        {
            if (getState() == ChannelSet.State.CONNECTED && !repairingSequence && shouldBeConnected && !event.isRejected())
            {    
                // Kept so errors generated later for this failure can describe what went wrong.
                mostRecentChannelFaultEvent = event;
                repairSequence(event);
            }
            else
            {
                if (reliableReconnectTimer == null)
                {
                    repairingSequence = false;
                    super.channelFaulted(event);
                    closeSequence();
                }
                else
                {
                    setState(ChannelSet.State.DISCONNECTED);
                    if (Log.isDebug())
                        Log.getLogger(ClientLogCategories.CHANNELSET).debug("Ignoring ChannelFaultEvent; reliable reconnect attempt pending.");
                }
            }
        }
        else
        {
            super.channelFaulted(event);
        }
    }

    //--------------------------------------------------------------------------
    //  Methods
    //--------------------------------------------------------------------------

    /**
     * @inheritDoc
     */
    @Override
    public void disconnect(MessageAgent agent)
    {
        // When a caller's agent disconnects, the proxy carrying its reliable messages is
        // disconnected and dropped too.
        if (!(agent instanceof ReliableProxyAgent)
            && reliableProxyAgents != null)
        {
            ReliableProxyAgent proxyAgent = reliableProxyAgents.get(agent);
            if (proxyAgent != null)
            {
                reliableProxyAgents.remove(agent);
                reliableProxyAgentCount--;
                super.disconnect(proxyAgent);
            }
        }
        
        // The caller's agent itself is detached after its proxy.
        super.disconnect(agent);
        
        // Once only the internal producer is left, nothing needs the sequence, so everything
        // pending is faulted with the explicit-disconnect reason.
        if (getMessageAgents().size() == 1 && getMessageAgents().contains(producer))
        {
            shouldBeConnected = false;
            producer.disconnect();
            closeSequence(CLOSE_DUE_TO_EXPLICIT_DISCONNECT);
        }
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public void send(MessageAgent agent, Message message)
    {
        // Before a connection exists, or during repair, every message waits; only outside repair
        // does the send also trigger a connect, since repair retries on its own timer.
        if (getState() != ChannelSet.State.CONNECTED || repairingSequence)
        {
            queuePendingReliableMessage(agent, message);
            
            if (!repairingSequence)
            {
                // The trigger targets the waiting message's destination.
                connectableDestination = message.getDestination();
                triggerConnect();
            }
        }
        else if (sendBarrier)
        {
            // Sent while the base class is handling a connect; channelConnected replays it once
            // that call returns.
            queuePendingReliableMessage(agent, message);
        }
        // The trigger-connect command is never sent reliably.
        else if (isDestinationReliable(agent.getDestination()) 
            && !((message instanceof CommandMessage) && ((CommandMessage)message).getOperation() == CommandMessage.TRIGGER_CONNECT_OPERATION))
        {
            // A message is numbered only when a sequence is open and no handshake is in flight;
            // otherwise it waits and a handshake starts, which is a no-op if one is already
            // running.
            if (sequenceId != null && !handshaking)
                processReliableSend(agent, message);
            else
            {
                queuePendingReliableMessage(agent, message);
                reliableHandshake();
            }
        }
        else
        {
            // Unreliable traffic still picks up any ack owed to the server.
            superSend(agent, message);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public synchronized void messageReceived(MessageEvent event)
    {
        // Messages stamped with a different sequence id are dropped, while messages without the
        // header pass through.
        String seqId = (String)event.getMessage().getHeader("DSSeqId");
        
        if (seqId != null && !seqId.equals(sequenceId))
            return;
        
        // The server can ask for an ack explicitly; the answer is sent only while a sequence is
        // open.
        if (event.getMessage().headerExists("DSReqSeqAck") && sequenceId != null)
            sendReliableAck(true);

        // Rate measurement sees every accepted message, reliable or not, before dispatch.
        handleAdaptiveFrequency(event);

        // Reliable messages are held for ordering; the rest go directly to the base class.
        if (isDestinationReliable(event.getMessage().getDestination()))
            processReliableReceive(event);
        else
            super.messageReceived(event);
    }

    @Override
    protected void faultPendingSends(ChannelEvent event)
    {
        // The base class faults its own queued sends first; the reliable queue is then faulted
        // with this event as the root cause.
        super.faultPendingSends(event);
        
        Iterator<PendingReliableTuple> iter = pendingReliableSends.iterator();
        while (iter.hasNext())
        {
            PendingReliableTuple tupleToRemove = iter.next();
            iter.remove();
            Message msg = tupleToRemove.message;
            pendingReliableMessages.remove(msg);

            // Dropping the assigned number means a later send of the same message is numbered
            // afresh instead of reusing it.
            if (msg.headerExists("DSSeqNum"))
                msg.getHeaders().remove("DSSeqNum");
            
            ErrorMessage errMsg = generateErrorMessageForReliableMessage(msg.getMessageId(), CLOSE_DUE_TO_CONNECTION_FAILURE, event);
            tupleToRemove.agent.fault(errMsg, msg);
        }
    }

    protected void handleAdaptiveFrequency(MessageEvent event)
    {
        // Counting happens before the header check, so a stop message is counted and a start
        // message resets the count to 1.
        if (adaptiveStartTime != 0)
            adaptiveMessages++;
            
        String value = (String)event.getMessage().getHeader(ADAPTIVE_FREQUENCY_HEADER);
        if (value != null)
        {
            if (value.startsWith(START))
            {
                if (Log.isDebug())
                    Log.getLogger(ClientLogCategories.CHANNELSET).debug(id + " is starting to measure its message receive rate.");
                
                adaptiveStartTime = System.currentTimeMillis();
                adaptiveMessages = 1;
            }
            else if (value.startsWith(STOP))
            {
                // Trace: start at t=0, nine more messages, stop at t=2000 ms with server rate 8.0
                // gives 11 messages over 2.0 s, a receive rate of 5.5.
                int index = value.indexOf(RATE_SEPERATOR);
                String rateString = value.substring(index + RATE_SEPERATOR.length());
                double serverSendRate = Double.parseDouble(rateString);
                
                // The window length comes from adaptiveStartTime, which is zero whenever no start
                // header has opened a window.
                double intervalSeconds = (System.currentTimeMillis() - adaptiveStartTime) / ONE_SECOND_MILLIS;
                double messageReceiveRate = adaptiveMessages / intervalSeconds;
                
                //shorten the rate - easier to read
                messageReceiveRate = Math.round(messageReceiveRate * 100) / 100.0;
                
                reportMessageRateDifference(serverSendRate, messageReceiveRate);
            }
        } 
    }
    
    protected void reportMessageRateDifference(double serverSendRate, double messageReceiveRate)
    {
        if (Log.isDebug())
            Log.getLogger(ClientLogCategories.CHANNELSET).debug("AdvancedChannelSet message receive rate for the window is " + messageReceiveRate + " while server send rate is " + serverSendRate + ".");

        // Only a shortfall that rounds to at least 1 is reported; server 10.0 against 9.6 rounds
        // to 0 and nothing is sent, while 8.0 against 5.5 rounds 2.5 up to 3.
        int diff = (int)Math.round(serverSendRate - messageReceiveRate);
        if (diff >= 1)
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("AdvancedChannel is reporting rate difference of " + diff + " to the server.");
            
            // Send the message rate difference back to the server through the
            // internal producer.
            AcknowledgeMessage ack = new AcknowledgeMessage(); 
            // The body carries the rounded difference as text, e.g. "3".
            ack.setBody(Integer.toString(diff));
            ack.setClientId(producer.getClientId());
            ack.setDestination(ADAPTIVE_FREQUENCY_DESTINATION);
            
            // The base send is used directly, so the report skips queueing, sequencing and ack
            // piggybacking.
            super.send(producer, ack);                 
        }
        
        // Stop measuring until the next start header arrives.
        adaptiveStartTime = 0;
    }
    
    //--------------------------------------------------------------------------
    //  Methods : Reliable Messaging
    //--------------------------------------------------------------------------
    
    protected void superSend(MessageAgent agent, Message message)
    {
        // Every message leaving through this path carries any ack owed to the server.
        setAckHeader(message);
        super.send(agent, message);
    }
    
    private RequestTuple ackReliableRequestTuple(int sequenceNumber)
    {
        // Linear search that removes the first request with this number; null means no outstanding
        // request matches, for example after repair moved it out. Requires an open sequence, since
        // outQueue is otherwise null.
        Iterator<RequestTuple> iter = outQueue.iterator();
        while (iter.hasNext())
        {
            RequestTuple tuple = iter.next();
            if (tuple.seqNum == sequenceNumber)
            {
                iter.remove();
                if (Log.isDebug())
                    Log.getLogger(ClientLogCategories.CHANNELSET).debug("Acknowledgement for reliable sent message '" + sequenceNumber + "' received.");
                return tuple;
            }
        }
        
        return null;
    }
    
    /**
     * Place the Tuple into the inbound queue. It is intended to either be
     * a push message or reply.
     * 
     * Returns false if the tuple was dropped.
     */
    private boolean addToInQueue(Tuple tuple)
    {
        // Sequence numbers come from the DSSeqNum header read by the caller.
        int seqNum = tuple.seqNum;
        
        // Duplicates and numbers that processInboundSequenceNumber cannot place are dropped
        // without queueing.
        if (processInboundSequenceNumber(seqNum))
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Adding received message with sequence number '" + seqNum + "' to the reliable inbound queue.");
            
            // Accepting a message means the server must be told, so the next outbound message
            // carries an ack.
            sendReliableAck = true;
            int n = inQueue.size();
            if (n > 0)
            {
                // Scans from the tail for the first smaller number and inserts after it; with
                // [3,5,8] and 6, probe 8 fails, probe 5 succeeds, giving [3,5,6,8]. No smaller
                // number means insertion at the head.
                while (--n >= 0) // Insertion sort seems like the best choice here - messages should already be close to ordered in the queue
                {
                    int probeSeqNum = inQueue.get(n).seqNum;
                    if (seqNum > probeSeqNum)
                    {
                        inQueue.add(n + 1, tuple);
                        return true;
                    }
                }
                inQueue.add(0, tuple);
            }
            else
            {
                inQueue.add(tuple);
            }
            
            return true;
        }
        else
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Ignoring received message with sequence number '" + seqNum + "'; duplicate delivery.");
            
            return false;
        }
    }
    
    private void cleanupPendingReplies(Message request)
    {
        // Matches the request by reference and removes only the first match.
        Iterator<PendingReliableTuple> iter = pendingReliableReplies.iterator();
        while (iter.hasNext())
        {
            PendingReliableTuple tuple = iter.next();
            if (tuple.message == request)
            {
                iter.remove();
                break;
            }
        }
        
        // With nothing left to fetch, the timer is cancelled and the backoff reset.
        if (pendingReliableReplies.isEmpty() && pendingReplyFetchTimer != null)
        {
            cleanupPendingReplyTimer();
        }
    }
    
    private void cleanupPendingReplyTimer()
    {
        if (pendingReplyFetchTimer != null)
        {
            pendingReplyFetchTimer.cancel();
            pendingReplyFetchTimer = null;
            // The next pending reply starts its backoff again at the initial delay.
            pendingReplyFetchTimerDelay = INITIAL_REPLY_FETCH_INTERVAL_MILLIS;
        }
    }
    
    private void closeSequence()
    {
        // A close without a reason is treated as a connection failure, so its errors carry the
        // retry hint.
        closeSequence(CLOSE_DUE_TO_CONNECTION_FAILURE);
    }
    
    private void closeSequence(int reason)
    {
        if (Log.isDebug() && sequenceId != null)
            Log.getLogger(ClientLogCategories.CHANNELSET).debug("Shutting down current reliable messaging sequence with id: " + sequenceId);
        
        // Repair ends and its retry timer stops before anything is faulted, so no tick can trigger
        // a connect during the teardown.
        repairingSequence = false;
        shutdownReliableReconnect();
        
        // Waiting messages are faulted to the agents that sent them.
        Iterator<PendingReliableTuple> iter = pendingReliableSends.iterator();
        while (iter.hasNext())
        {
            PendingReliableTuple tupleToRemove = iter.next();
            
            iter.remove();
            
            Message msg = tupleToRemove.message;
            pendingReliableMessages.remove(msg);
            
            // The stale number is removed so a retried message gets a new number in the next
            // sequence.
            if (msg.headerExists("DSSeqNum"))
                msg.getHeaders().remove("DSSeqNum");
            
            ErrorMessage errMsg = generateErrorMessageForReliableMessage(msg.getMessageId(), reason);
            tupleToRemove.agent.fault(errMsg, msg);
        }
        
        // Unacknowledged requests are faulted to the caller's agent behind each proxy, not to the
        // proxy.
        if (outQueue != null)
        {
            int n = outQueue.size();
            for (int i = 0; i < n; i++)
            {
                RequestTuple tupleToFault = outQueue.get(i);
                Message msg = tupleToFault.message;
                ReliableProxyAgent proxyAgent = tupleToFault.proxyAgent;
                
                ErrorMessage errMsg = generateErrorMessageForReliableMessage(msg.getMessageId(), reason);
                proxyAgent.getTargetAgent().fault(errMsg, msg);
            }
        }
        
        // Replies held behind a gap in the inbound sequence can no longer be delivered in order.
        if (inQueue != null)
        {
            for (Tuple tuple : inQueue)
            {
                // Only held replies have a requester to fault; held pushes are discarded with the
                // queue.
                if (tuple instanceof ReplyTuple)
                {
                    Message msg = ((ReplyTuple) tuple).msg;
                    ErrorMessage errMsg = generateErrorMessageForReliableMessage(msg.getMessageId(), reason);
                    ((ReplyTuple) tuple).agent.getTargetAgent().fault(errMsg, msg);
                }
            }
        }
        
        // Every proxy of the closing sequence is disconnected; new proxies are created per agent
        // when a new sequence starts sending.
        if (reliableProxyAgents != null)
        {
            ChannelEvent disconnectEvent = new ChannelEvent("channelDisconnect", getCurrentChannel(), true, false, false);
            ChannelEvent connectEvent = new ChannelEvent("channelConnect", getCurrentChannel(), false, false, true);
            
            for (ReliableProxyAgent agent : reliableProxyAgents.values())
            {
                if (reason == CLOSE_DUE_TO_RESET 
                    && (agent.getTargetAgent() instanceof Consumer)
                    && ((Consumer) agent.getTargetAgent()).isSubscribed())
                {
                    // The sequence was reset; let subscribed consumers see a
                    // disconnect followed by a new connection.
                    agent.getTargetAgent().channelDisconnected(disconnectEvent);
                    agent.getTargetAgent().channelConnected(connectEvent);
                }
                
                // Runs for every proxy, after the reset notification for subscribed consumers.
                agent.disconnect();
            }
        }
        
        // All per-sequence state returns to its initial values; pendingReliableSends is already
        // empty from the loop above.
        handshaking = false;
        sequenceId = null;
        inQueue = null;
        inSequenceNumber = 0;
        outQueue = null;
        outSequenceNumber = 0;
        reliableAckBarrier = false;
        reliableProxyAgents = null;
        reliableProxyAgentCount = 0;
        mostRecentChannelFaultEvent = null;
        shouldBeConnected = false;
        selectiveReliableAck = null;
        pendingReliableReplies = new ArrayList<PendingReliableTuple>();
        // Also resets the fetch backoff to its initial delay.
        cleanupPendingReplyTimer();
    }

    private int extractHeader(Message m, String headerName)
    {
        // Numeric headers are accepted as Integer or Double; a Double such as 7.0 becomes 7. The
        // header must be present, because a null value fails in intValue.
        Object header = m.getHeader(headerName);
        
        if (header instanceof Integer)
            return (Integer) header;
        else
            return ((Double) header).intValue();
    }
    
    /**
     * Runs on the fetch timer thread, so it locks the set like the event handlers do.
     */
    private synchronized void fetchPendingReplies()
    {
        for (PendingReliableTuple tuple : pendingReliableReplies)
        {
            // The flag tells processReliableSend to send without adding the request to outQueue
            // again, since the original entry is still there; the existing sequence number is
            // reused.
            tuple.message.setHeader(FETCH_PENDING_REPLY_HEADER, true);
            send(tuple.agent, tuple.message);
        }
    }
    
    private void handlePendingReply(String requestId)
    {
        // Try to find the request in the pending replies if we already know about it.
        boolean registered = false;
        // Request ids are compared with Objects.equals, so a null id matches only another null id.
        for (PendingReliableTuple tuple : pendingReliableReplies)
        {
            if (Objects.equals(tuple.message.getMessageId(), requestId))
            {
                registered = true;
                break;
            }
        }
        
        // Start fetching the reply if we don't already know about the request.
        if (!registered)
        {
            // Work backward to more quickly find the recent request.
            int n = outQueue.size();
            // Searches from the newest request and registers every match; outQueue must be
            // non-null here.
            for (int i = n - 1; i >= 0; i--)
            {
                Message req = outQueue.get(i).message;
                if (Objects.equals(req.getMessageId(), requestId))
                    pendingReliableReplies.add(new PendingReliableTuple(outQueue.get(i).proxyAgent.getTargetAgent(), req));
            }            
        }
        
        // Start the reply fetch timer if needed; otherwise, schedule another
        // fetch with a longer delay.
        if (pendingReplyFetchTimer == null)
        {
            // A daemon timer does not keep the JVM alive.
            pendingReplyFetchTimer = new Timer(true);
            pendingReplyFetchTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    fetchPendingReplies();
                }
            }, pendingReplyFetchTimerDelay);
        }
        else
        {
            // Each further notice quadruples the delay and schedules another one-shot fetch on the
            // same timer.
            int newDelay = (int) pendingReplyFetchTimerDelay << 2; // Multiply by 4, quick.
            // E.g. 16000 becomes 64000, which is cut to 30000; from then on every notice schedules
            // after 30000 ms.
            if (newDelay > MAX_REPLY_FETCH_INTERVAL_MILLIS) // Don't wait longer than the max.
                newDelay = MAX_REPLY_FETCH_INTERVAL_MILLIS;
            pendingReplyFetchTimerDelay = newDelay;
            
            pendingReplyFetchTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    fetchPendingReplies();
                }
            }, newDelay);
        }
    }
    
    /**
     * Every destination, including an event's, gets the same answer, so toggling reliable switches
     * all traffic at once.
     */
    private boolean isDestinationReliable(String id)
    {
        // Reliability is set for the whole ChannelSet; the destination is not consulted.
        return reliable;
    }
    
    private ErrorMessage generateErrorMessageForReliableMessage(String reliableMessageId, int reason)
    {
        // No explicit root cause, so a connection-failure error falls back to the last recorded
        // channel fault.
        return generateErrorMessageForReliableMessage(reliableMessageId, reason, null);
    }
    
    private ErrorMessage generateErrorMessageForReliableMessage(String reliableMessageId, int reason, Object rootCause)
    {
        // Errors share one fault code and string; only the detail, retry hint and root cause vary
        // with the reason.
        ErrorMessage errMsg = new ErrorMessage();
        errMsg.faultCode = "Client.Error.MessageSend";
        errMsg.faultString = "Could not send message reliably.";
        
        switch (reason)
        {
            case CLOSE_DUE_TO_CONNECTION_FAILURE:
                errMsg.setHeader("DSRetryableErrorHint", true);
                errMsg.faultDetail = "Failed to negotiate a reliable messaging sequence with remote host.";
                break;
            
            case CLOSE_DUE_TO_RESET:
                errMsg.faultDetail = "Existing reliable sequence was reset to a new sequence upon reconnect to remote host.";
                break;
            
            case CLOSE_DUE_TO_EXPLICIT_DISCONNECT:
                errMsg.faultDetail = "Client initiated disconnect.";
                break;
        }
        
        // The correlation id is the failed message's id so the receiving agent can pair error and
        // request.
        errMsg.setCorrelationId(reliableMessageId);
        
        // Only connection failures carry a root cause, and a ChannelFaultEvent replaces the detail
        // with its code, string and detail joined by spaces.
        if (reason == CLOSE_DUE_TO_CONNECTION_FAILURE)
        {
            if (rootCause == null)
                rootCause = mostRecentChannelFaultEvent;
            
            if (rootCause instanceof ChannelFaultEvent)
            {
                ChannelFaultEvent faultEvent = (ChannelFaultEvent) rootCause;
                errMsg.faultDetail = faultEvent.getFaultCode() + " " + faultEvent.getFaultString() + " " + faultEvent.getFaultDetail();
            }
            
            errMsg.rootCause = rootCause;
        }

        return errMsg;        
    }
    
    private void openSequence(String id)
    {
        if (Log.isDebug())
            Log.getLogger(ClientLogCategories.CHANNELSET).debug("Opening a new reliable messaging sequence with id: " + id);
        
        // A new sequence starts both counters at zero with empty queues and proxy map;
        // selectiveReliableAck is not touched here, and closeSequence clears it before a reset.
        sequenceId = id;
        inQueue = new ArrayList<Tuple>();
        inSequenceNumber = 0;
        outQueue = new ArrayList<RequestTuple>();
        outSequenceNumber = 0;
        reliableProxyAgents = new HashMap<MessageAgent, ReliableProxyAgent>();
        reliableProxyAgentCount = 0;
        // The client now wants to stay connected, which later enables repair on an unexpected
        // drop.
        shouldBeConnected = true;
    }
    
    /**
     * Process the inbound sequence number by recording it in the list of
     * received ranges and merging adjacent ranges.
     * 
     * Returns true if the sequence has received the sequence number and false if it is a duplicate.
     */
    private boolean processInboundSequenceNumber(int seqNum)
    {
        // Negative numbers are rejected outright.
        if (seqNum < 0)
            return false;
        
        boolean processed = false;
        boolean newGap = false;
        // Walks ranges in order: inside a range means duplicate; if the next range starts at or
        // below seqNum, move on; otherwise the number falls in the gap after this range and
        // extends it, extends the next range downward, or opens a new range, then adjacent ranges
        // merge.
        if (selectiveReliableAck != null)
        {
            for (int i = 0; i < selectiveReliableAck.size(); ++i)
            {
                SelectiveReliableAckTuple range = selectiveReliableAck.get(i);

                // Leaving with processed still false reports the number as already received.
                if (range.seqNum <= seqNum && seqNum <= range.secondarySeqNum)
                    break;
                
                SelectiveReliableAckTuple nextRange = (i + 1) < selectiveReliableAck.size() ? selectiveReliableAck.get(i + 1) : null;
                if (nextRange != null)
                {
                    if (nextRange.seqNum <= seqNum)
                    {
                        continue;
                    }
                    // Example: ranges [0,3] and [6,8] with seqNum 4 become [0,4] and [6,8].
                    if (range.secondarySeqNum + 1 == seqNum)
                    {
                        range.secondarySeqNum++;
                    }
                    else if ((nextRange.seqNum - 1) == seqNum)
                    {
                        nextRange.seqNum--;
                    }
                    else
                    {
                        // A number landing strictly inside a gap opens its own range, which is a
                        // new gap to report.
                        selectiveReliableAck.add(i + 1, new SelectiveReliableAckTuple(seqNum, seqNum));
                        newGap = true;
                    }
                    // Merges when the update closed the gap between the two ranges.
                    if ((range.secondarySeqNum + 1) == nextRange.seqNum)
                    {
                        range.secondarySeqNum = nextRange.secondarySeqNum;
                        selectiveReliableAck.remove(i + 1);
                    }
                    processed = true;
                    break;
                }
                else
                {
                    // Past the last range: with [0,8], seqNum 9 gives [0,9], while seqNum 10
                    // appends [10,10] and marks a gap.
                    if (range.secondarySeqNum + 1 == seqNum)
                    {
                        range.secondarySeqNum++;
                    } 
                    else
                    {
                        selectiveReliableAck.add(new SelectiveReliableAckTuple(seqNum, seqNum));
                        newGap = true;
                    }
                    processed = true;
                    break;
                }
            }
        }
        else if (selectiveReliableAck == null && seqNum == 0)
        {
            List<SelectiveReliableAckTuple> init = new ArrayList<SelectiveReliableAckTuple>();
            init.add(new SelectiveReliableAckTuple(0, 0));
            selectiveReliableAck = init;
            processed = true;
        }
            
        // A new gap is reported at once with an explicit ack so the server learns which numbers
        // are missing.
        if (newGap)
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Detected gap in sequence. Sending an ack to the remote host to fill the gap.");
            
            sendReliableAck(false);
        }
        
        return processed;
    }
    
    /**
     * As long as the in queue head's sequence number is the expected one, pop
     * messages from the inbound queue and dispatch them in the order received.
     */
    private void processInQueue()
    {
        // Dispatch stops at the first gap; e.g. with next expected 4 and queue [4,5,7], 4 and 5
        // are delivered and 7 waits for 6.
        while (inQueue != null && inQueue.size() > 0 && inQueue.get(0).seqNum == inSequenceNumber)
        {
            // The counter advances before dispatch, matching the wrap of outbound numbers at
            // Integer.MAX_VALUE.
            if (++inSequenceNumber == Integer.MAX_VALUE)
                inSequenceNumber = 0;
            
            Tuple tuple = inQueue.remove(0);
            if (tuple instanceof PushTuple)
            {
                // Sequencing headers are stripped before the message reaches regular listeners.
                Message msg = ((PushTuple) tuple).event.getMessage();
                msg.getHeaders().remove("DSSeqNum");
                msg.getHeaders().remove("DSSeqAck");
                
                if (Log.isDebug())
                    Log.getLogger(ClientLogCategories.CHANNELSET).debug("Processing reliable pushed message with sequence number: " + tuple.seqNum);

                // Process the message.
                super.messageReceived(((PushTuple) tuple).event);
            }
            else
            {
                // Replies are handed back through the proxy that sent the request, carrying both
                // reply and request.
                ReplyTuple replyTuple = (ReplyTuple) tuple;
                ReliableProxyAgent proxyAgent = replyTuple.agent;
                
                // Remove headers added dynamically before this point.
                Message reply = replyTuple.ackMsg;
                // Reply and request both lose their sequencing headers before the caller sees
                // them.
                reply.getHeaders().remove("DSSeqNum");
                reply.getHeaders().remove("DSSeqAck");
                
                Message request = replyTuple.msg;
                request.getHeaders().remove("DSSeqNum");
                request.getHeaders().remove("DSSeqAck");

                if (Log.isDebug())
                    Log.getLogger(ClientLogCategories.CHANNELSET).debug("Processing reliable reply message with sequence number: " + tuple.seqNum);
                
                if (replyTuple.ackMsg instanceof AcknowledgeMessage)
                    proxyAgent.proxyAcknowledge(replyTuple.ackMsg, replyTuple.msg);
                else
                    proxyAgent.proxyFault((ErrorMessage) replyTuple.ackMsg, replyTuple.msg);
            }
        }
    }
    
    private void processReliableBatch(Object[] batch)
    {
        // A missing or empty body is not an error; explicit ack replies may carry nothing.
        if (batch == null || batch.length == 0)
            return;
        
        // Debug output lists each batch member's sequence number, or "none" when it has no number.
        if (Log.isDebug())
        {
            List<String> seqNums = new ArrayList<String>();
            for (int i = 0; i < batch.length; i++)
            {
                AsyncMessage m = (AsyncMessage) batch[i];
                seqNums.add(m.headerExists("DSSeqNum") ? extractHeader(m, "DSSeqNum") + "" : "none");
            }
            Log.getLogger(ClientLogCategories.CHANNELSET).debug("Received batch of " + batch.length + " reliable messages. Sequence numbers: " + seqNums);
        }
        
        for (Object batchItem : batch)
        {
            AsyncMessage message = (AsyncMessage) batchItem;
            // Members without a sequence number cannot be ordered and are skipped.
            if (!message.headerExists("DSSeqNum"))
            {
                if (Log.isDebug())
                    Log.getLogger(ClientLogCategories.CHANNELSET).debug("Received a batch message lacking a reliable sequence number: " + message);
                
                continue;
            }
            
            // AcknowledgeMessage extends AsyncMessage, so replies must be tested before pushes or
            // they would be treated as pushes.
            if (message instanceof AcknowledgeMessage)
            {
                // A reply's DSSeqAck names the request it answers; the header is removed once the
                // matching request leaves outQueue.
                RequestTuple requestTuple = ackReliableRequestTuple(extractHeader(message, "DSSeqAck"));
                message.getHeaders().remove("DSSeqAck");
                
                if (requestTuple != null)
                    processReliableReply((AcknowledgeMessage) message, requestTuple.message, requestTuple.proxyAgent);
                else
                {
                    if (Log.isWarn())
                        Log.getLogger(ClientLogCategories.CHANNELSET).debug("Received a reply message within a reliable message batch that had no corresponding request message: " + message);
                }
            }
            else if (message instanceof AsyncMessage)
            {
                // Pushed members are wrapped in an event so they follow the same path as a
                // directly received reliable message.
                processReliableReceive(new MessageEvent("message", message));
            }
            else
            {
                if (Log.isError())
                    Log.getLogger(ClientLogCategories.CHANNELSET).error("Received an unsupported message within a reliable message batch: " + message);
            }
        }
    }
    
    private void processReliableReceive(MessageEvent event)
    {
        // The push must carry DSSeqNum for extractHeader to succeed.
        int seqNum = extractHeader(event.getMessage(), "DSSeqNum");
        
        // Process the inbound receive if the sequence is still open and the set
        // connected. Otherwise, ignore the message; unacknowledged, it is resent.
        if (sequenceId != null && getState() == ChannelSet.State.CONNECTED)
        {
            addToInQueue(new PushTuple(seqNum, event));
            processInQueue();
        }
        else
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Ignoring reliable receive with sequence number '" + seqNum + "' because the sequence has been closed or is not connected.");
        }
    }
    
    /**
     * Handles the acknowledgement or error returned for a reliably sent request, together with
     * that request and the proxy that carried it.
     */
    public synchronized void processReliableReply(AcknowledgeMessage ackMsg, Message msg, ReliableProxyAgent agent)
    {
        // The pending-reply notice is handled before anything else, even for a batch reply.
        if (ackMsg.headerExists("DSSeqReplyPending"))
            handlePendingReply((String) ackMsg.getHeader("DSSeqReplyPending"));
        
        // A batch reply is only a carrier: its members are processed one by one and the carrier
        // itself is not sequenced.
        if (ackMsg.headerExists("DSSeqBatch") && (Boolean) ackMsg.getHeader("DSSeqBatch"))
        {
            processReliableBatch((Object[]) ackMsg.getBody());
            return;
        }
        
        // Replies without a sequence number have no place in the ordering and are ignored.
        if (!ackMsg.headerExists("DSSeqNum"))
            return;
        
        // The reply's own number orders it among inbound traffic, independent of the request's
        // number.
        int seqNum = extractHeader(ackMsg, "DSSeqNum");
        
        // Process the inbound receive if the sequence is still open.
        // Otherwise, ignore the message.
        if (sequenceId != null)
        {
            if (ackMsg instanceof ErrorMessage)
            {
                Object rootCause = ((ErrorMessage) ackMsg).rootCause;
                if (rootCause instanceof ChannelEvent || rootCause instanceof ChannelFaultEvent)
                {
                    // Errors caused by a channel event are resent instead of
                    // being delivered as replies.
                    if (Log.isDebug())
                        Log.getLogger(ClientLogCategories.CHANNELSET).debug("Received an error for a reliable request but a resend will be attempted. Error root cause: " + rootCause);
                    
                    resendReliableMessage(msg, rootCause);
                    return;
                }
            }
            
            // DSSeqAck names the request this reply answers, which stops that request being
            // tracked as outstanding.
            if (ackMsg.headerExists("DSSeqAck"))
                ackReliableRequestTuple(extractHeader(ackMsg, "DSSeqAck"));
            
            // Only an accepted reply clears a pending fetch for its request; a duplicate leaves
            // fetch state as it is.
            if (addToInQueue(new ReplyTuple(seqNum, ackMsg, msg, agent)))
            {
                cleanupPendingReplies(msg);
                processInQueue();
            }
        }
        else
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Ignoring reliable reply with sequence number '" + seqNum + "' because the sequence has been closed.");
        }
    }
    
    private void processReliableSend(MessageAgent agent, Message message)
    {
        // Attach a sequence number to the outgoing message, if it has not already been assigned.
        int seqNum = -1;
        // A resent message keeps its original number, so the server can recognize the repeat; only
        // a first send takes a new number and the sequence id.
        if (message.headerExists("DSSeqNum"))
        {
            seqNum = extractHeader(message, "DSSeqNum");
        }
        else
        {
            // E.g. with outSequenceNumber at 5 the message is stamped 5 and the counter moves to
            // 6.
            seqNum = outSequenceNumber;
            if (++outSequenceNumber == Integer.MAX_VALUE)
                outSequenceNumber = 0;

            message.setHeader("DSSeqNum", seqNum);
            message.setHeader("DSSeqId", sequenceId);
        }
        
        // As well, set up a reliable proxy agent for the msg (or look up a previously created one).
        ReliableProxyAgent proxyAgent = reliableProxyAgents.get(agent);
        // One proxy serves each caller agent for the life of the sequence, created on that agent's
        // first reliable send.
        if (proxyAgent == null)
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Creating ReliableProxyAgent for MessageAgent '" + agent.getId() + "'.");
            
            proxyAgent = new ReliableProxyAgent(agent);
            proxyAgent.setChannelSet(this);
            reliableProxyAgents.put(agent, proxyAgent);
            reliableProxyAgentCount++;
        }
        
        if (message.headerExists(FETCH_PENDING_REPLY_HEADER)
            && (Boolean) message.getHeader(FETCH_PENDING_REPLY_HEADER))
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Attempting to fetch pending reply for message with sequence number '" + seqNum + "'.");
            
            // The fetch flag is removed before sending so it never reaches the server; the request
            // already sits in outQueue, so it is not added again.
            message.getHeaders().remove(FETCH_PENDING_REPLY_HEADER);
        }
        else
        {
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Adding reliable send message with sequence number '" + seqNum + "' to the reliable outbound queue.");
            
            // Tracked until a reply's DSSeqAck removes it, or until repair or close takes it out.
            outQueue.add(new RequestTuple(seqNum, message, proxyAgent));
        }
        
        // Sending through the proxy lets the reply come back to the proxy and through
        // processReliableReply.
        superSend(proxyAgent, message);
    }
    
    //--------------------------------------------------------------------------
    //  Methods : System Strategy Messaging
    //--------------------------------------------------------------------------
    
    /**
     * AcknowledgeMessage event handler for Producer.
     */
    private synchronized void producerAckHandler(MessageAckEvent event)
    {
        // Acks carrying DSErrorHint are skipped here, leaving their listener registered.
        if (!event.getMessage().headerExists("DSErrorHint"))
        {
            // The correlation id equals the message id that sendInternalMessage registered; the
            // listener is removed before it runs, so each one fires at most once.
            MessageListener handlers = outstandingMessages.get(((AcknowledgeMessage) event.getMessage()).getCorrelationId());
            if (handlers != null)
            {
                outstandingMessages.remove(((AcknowledgeMessage) event.getMessage()).getCorrelationId());
                handlers.messageAcknowledged(event);
            }
            else if (Log.isInfo())
                Log.getLogger(ClientLogCategories.CHANNELSET).info("No ack callback registered for internal message with id: " + ((AcknowledgeMessage) event.getMessage()).getCorrelationId());
        }
    }
    
    /**
     * ErrorMessage event handler for Producer.
     */
    private synchronized void producerFaultHandler(MessageFaultEvent event)
    {
        // Same one-shot lookup as the ack handler, but every error is delivered; there is no hint
        // check.
        MessageListener handlers = outstandingMessages.get(((ErrorMessage) event.getMessage()).getCorrelationId());
        if (handlers != null)
        {
            outstandingMessages.remove(((ErrorMessage) event.getMessage()).getCorrelationId());
            handlers.messageFaulted(event);
        }
        else if (Log.isInfo())
            Log.getLogger(ClientLogCategories.CHANNELSET).info("No fault callback registered for internal message with id: " + ((ErrorMessage) event.getMessage()).getCorrelationId());
    }

    private void queuePendingReliableMessage(MessageAgent agent, Message message)
    {
        // Make sure we don't enqueue a message that is already in the queue.
        if (!pendingReliableMessages.contains(message))
        {
            pendingReliableMessages.add(message);
            // Added at the tail so replay keeps the order in which messages were queued.
            pendingReliableSends.add(new PendingReliableTuple(agent, message));
        }
    }

    private void reliableHandshake()
    {
        // Only one handshake may be in flight at a time.
        if (handshaking)
            return;
        
        // A duration still at zero is replaced with 1000 ms, which bounds the retry loop of a
        // later repair.
        if (reliableReconnectDuration == 0)
            reliableReconnectDuration = 1000;
        
        // Both flags are set before sending, so a send in the meantime is queued rather than
        // numbered.
        shouldBeConnected = true;
        handshaking = true;

        final ReliabilityMessage handshakeMsg = new ReliabilityMessage();
        handshakeMsg.setDestination("_DSRM");
        if (sequenceId == null)
        {
            // Operation 0 opens a new sequence.
            handshakeMsg.setOperation(0);
        }
        else
        {
            // Operation 1 reconnects to the existing sequence.
            handshakeMsg.setOperation(1);
            handshakeMsg.setHeader("DSSeqId", sequenceId);
            // The received ranges accompany a reconnect, so the server can tell which inbound
            // numbers are missing.
            if (selectiveReliableAck != null)
                handshakeMsg.setHeader("DSSeqAck", SelectiveReliableAckTuple.toObjectArray(selectiveReliableAck));
        }
        
        if (Log.isDebug())
            Log.getLogger(ClientLogCategories.CHANNELSET).debug("Sending reliable handshake.");
        
        // The handshake goes straight to the current channel, so neither barriers nor connection
        // state queue it.
        sendInternalMessage(handshakeMsg, new MessageListener() {
            @Override
            public void messageAcknowledged(MessageAckEvent ackEvent)
            {
                // Success ends both the handshake and any repair before queued messages are
                // replayed below.
                handshaking = false;
                repairingSequence = false;
                
                if (handshakeMsg.getOperation() == 0)
                {
                    // The ack body is the new sequence id.
                    openSequence((String) ackEvent.getAck().getBody());
                    
                    if (Log.isDebug())
                        Log.getLogger(ClientLogCategories.CHANNELSET).debug("Created new reliable messaging sequence with id: " + ackEvent.getAck().getBody());
                }
                else if (handshakeMsg.getOperation() == 1 && ackEvent.getAck().getBody() instanceof String)
                {
                    if (Log.isDebug())
                        Log.getLogger(ClientLogCategories.CHANNELSET).debug("Resetting to a new reliable messaging sequence with id: "  + ackEvent.getAck().getBody());
                    
                    closeSequence(CLOSE_DUE_TO_RESET);
                    openSequence((String) ackEvent.getAck().getBody());
                }
                else
                {
                    if (Log.isDebug())
                        Log.getLogger(ClientLogCategories.CHANNELSET).debug("Reconnected to existing reliable messaging sequence with id: " + sequenceId);
                }
                
                // Queued messages are sent again now that handshaking is false, so send numbers
                // them in the sequence.
                Iterator<PendingReliableTuple> iter = pendingReliableSends.iterator();
                while (iter.hasNext())
                {
                    PendingReliableTuple sendTuple = iter.next();
                    iter.remove();
                    pendingReliableMessages.remove(sendTuple.message);
                    send(sendTuple.agent, sendTuple.message);
                }
                
                if (handshakeMsg.getOperation() == 1)
                {
                    // Process replies delivered with the reconnect, then ack
                    // them with the fill-tail flag set.
                    Object body = ackEvent.getAck().getBody();
                    // A reconnect ack may carry replies as a List or an array; any other body,
                    // such as a new sequence id, yields no batch.
                    Object[] batch = null;
                    if (body instanceof List)
                        batch = ((List<?>) body).toArray();
                    else if (body instanceof Object[])
                        batch = (Object[]) body;

                    if (batch != null && batch.length > 0)
                    {
                        processReliableBatch(batch);
                        // An ack follows with the fill-tail flag set, after the batch has updated
                        // the received ranges.
                        sendReliableAck(false, true);
                    }
                }
            }
            
            @Override
            public void messageFaulted(MessageFaultEvent event)
            {
                if (Log.isError())
                    Log.getLogger(ClientLogCategories.CHANNELSET).error("Failed to negotiate reliable messaging sequence. Root cause: " + event);
                
                // A failed handshake closes the sequence with the connection-failure reason and
                // drops the channel.
                handshaking = false;
                closeSequence();
                getCurrentChannel().disconnect(AdvancedChannelSet.this);
            }

            @Override
            public void messageReceived(MessageEvent event)
            {
            }
        });
    }
    
    private void repairSequence(ChannelEvent event)
    {
        // Move unacknowledged requests back to the pending queue and drop
        // the proxy agents that carried them.
        
        if (Log.isDebug())
            Log.getLogger(ClientLogCategories.CHANNELSET).debug("Attempting to repair reliable messaging sequence with id: " + sequenceId);
        
        // Marking the set disconnected makes send queue new messages until the sequence is
        // rejoined.
        repairingSequence = true;
        setState(ChannelSet.State.DISCONNECTED);
        
        // Unacknowledged requests return to the pending queue with their sequence numbers still
        // attached, so the resend after reconnect reuses the same numbers.
        Iterator<RequestTuple> iter = outQueue.iterator();
        while (iter.hasNext())
        {
            RequestTuple sendTuple = iter.next();
            
            iter.remove();
                    
            ReliableProxyAgent proxyAgent = sendTuple.proxyAgent;
            
            pendingReliableMessages.add(sendTuple.message);
            PendingReliableTuple tuple = new PendingReliableTuple(proxyAgent.getTargetAgent(), sendTuple.message);
            pendingReliableSends.add(tuple);
            
            // Disconnects the ProxyAgent from its owner.
            proxyAgent.disconnect();
            reliableProxyAgents.remove(proxyAgent.getTargetAgent());
            reliableProxyAgentCount--;
        }
        
        // The event is marked so a repair sees at most one retry timer per event.
        if (!event.isReconnecting())
        {
            event.setReconnecting(true);
            // Ticks run at 1 ms and then every 100 ms; with a 1000 ms duration the tick near 1001
            // ms is past the deadline, cancels the timer and still triggers one last connect.
            final long reconnectDeadline = System.currentTimeMillis() + reliableReconnectDuration;
            reliableReconnectTimer = new Timer(true);
            reliableReconnectTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    synchronized (AdvancedChannelSet.this)
                    {
                        // Once the duration has passed, the failure of this last attempt closes the sequence.
                        if (System.currentTimeMillis() >= reconnectDeadline)
                            shutdownReliableReconnect();
                        // A tick only triggers a connect while the set is still disconnected.
                        if (getState() == ChannelSet.State.DISCONNECTED)
                            triggerConnect();
                    }
                }
            }, 1L, RELIABLE_RECONNECT_INTERVAL_MILLIS);
        }
    }
    
    private void resendReliableMessage(Message message, Object rootCause)
    {
        // Requeue the message for sending again on the channel.
        int seqNum = extractHeader(message, "DSSeqNum");
        Iterator<RequestTuple> iter = outQueue.iterator();
        while (iter.hasNext())
        {
            RequestTuple tupleToRemove = iter.next();
            if (tupleToRemove.seqNum != seqNum)
                continue;
                
            if (Log.isDebug())
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Attempting to resend reliable request with sequence number: " + seqNum);
            
            // Removed first; when still connected, send adds it back to outQueue under the same
            // number.
            iter.remove();
            ReliableProxyAgent proxyAgent = tupleToRemove.proxyAgent;
            
            if (getState() == ChannelSet.State.CONNECTED)
                send(proxyAgent.getTargetAgent(), message);
            else
            {
                // Without a connection the resend is abandoned and the caller's agent gets a
                // connection-failure error with the given root cause.
                ErrorMessage errMsg = generateErrorMessageForReliableMessage(message.getMessageId(), CLOSE_DUE_TO_CONNECTION_FAILURE, rootCause);
                proxyAgent.getTargetAgent().fault(errMsg, message);
            }
            
            break;
        }
    }
    
    /**
     * Sends a message internally, ignoring the sequence barrier and bypassing reliable sequence handling.
     * 
     * @param message Message to be sent.
     * @param messageListener Listener for acknowledge and fault responses.
     */
    private void sendInternalMessage(Message message, MessageListener messageListener)
    {
        // An id is required so the reply's correlation id can find the listener.
        if (message.getMessageId() == null)
            message.setMessageId(UUIDUtils.createUUID(false));
        
        // The listener is registered before sending so a reply arriving early still finds it.
        outstandingMessages.put(message.getMessageId(), messageListener);
        getCurrentChannel().send(producer, message);
    }
    
    private void setAckHeader(Message message)
    {
        // The ranges are attached once per owed ack; clearing the flag keeps later messages from
        // repeating an unchanged ack.
        if (sendReliableAck)
        {
            if (Log.isDebug() && selectiveReliableAck != null)
            {
                String ackToString = "";
                for (SelectiveReliableAckTuple range : selectiveReliableAck)
                {
                   ackToString += " (" + range + ")";
                }
                
                Log.getLogger(ClientLogCategories.CHANNELSET).debug("Adding a reliable messaging sequence ack to the outbound message:" + ackToString);
            }
            sendReliableAck = false;
            // Ranges [0,4] and [7,7] go out as [[0,4],[7,7]]; with no ranges the header value is
            // null.
            message.setHeader("DSSeqAck", SelectiveReliableAckTuple.toObjectArray(selectiveReliableAck));
        }
    }
    
    private void sendReliableAck(boolean responding)
    {
        // An ordinary explicit ack, without the fill-tail flag.
        sendReliableAck(responding, false);
    }
    
    private void sendReliableAck(boolean responding, boolean fillTail)
    {
        // Latched so the request is not lost when the barrier below blocks this ack.
        if (fillTail)
            this.fillTail = true;
        
        if (!reliableAckBarrier)
        {
            reliableAckBarrier = true;
            
            // No ack is sent during repair; the barrier is released so a later ack can proceed.
            if (repairingSequence)
            {
                reliableAckBarrier = false;
                return;
            }
            
            // Forces setAckHeader to attach the ranges even when nothing new was received since
            // the last ack.
            sendReliableAck = true;
            
            ReliabilityMessage rAck = new ReliabilityMessage();
            rAck.setDestination("_DSRM");
            // Operation 2 is the sequence ack.
            rAck.setOperation(2);
            rAck.setHeader("DSSeqId", sequenceId);
            setAckHeader(rAck);
            
            // The latched fill-tail request is consumed by this ack only.
            if (this.fillTail) {
                this.fillTail = false;
                rAck.setHeader("DSSeqFillTail", true);
            }

            if (Log.isDebug())
            {
                if (responding)
                    Log.getLogger(ClientLogCategories.CHANNELSET).debug("Responding to an explicit reliable sequence ack request.");
                else
                    Log.getLogger(ClientLogCategories.CHANNELSET).debug("Sending a reliable sequence ack explicitly.");
            }
            
            // The reply to an explicit ack may carry messages the server resends; they pass
            // through the batch path.
            sendInternalMessage(rAck, new MessageListener() {
                @Override
                public void messageAcknowledged(MessageAckEvent event)
                {
                    if (Log.isDebug())
                        Log.getLogger(ClientLogCategories.CHANNELSET).debug("Explicit reliable sequence ack completed successfully? " + (event instanceof MessageAckEvent));

                    // Released before the batch is processed, so a new gap found in it can send
                    // another ack.
                    reliableAckBarrier = false;
                    
                    Message replyMessage = event.getMessage();
                    
                    // Reliable ack/sync handler for reconnect sync.
                    Object body = replyMessage.getBody();
                    // A body that is not a List is cast to an array; a null body reaches
                    // processReliableBatch, which ignores it.
                    if (body instanceof List)
                        processReliableBatch(((List<?>) body).toArray());
                    else
                        processReliableBatch((Object[]) body);
                }
                
                @Override
                public void messageFaulted(MessageFaultEvent event)
                {
                    // A failed ack only releases the barrier; it is not retried here.
                    reliableAckBarrier = false;
                }

                @Override
                public void messageReceived(MessageEvent event)
                {
                }
            });
        }
        else if (Log.isDebug())
        {
            Log.getLogger(ClientLogCategories.CHANNELSET).debug("Ignoring request for explicit reliable sequence ack request because an ack request is outstanding.");
        }
 
    }
    
    private void shutdownReliableReconnect()
    {
        // Safe to call when no retry is scheduled; channelConnected and closeSequence both rely on
        // that.
        if (reliableReconnectTimer != null)
        {
            reliableReconnectTimer.cancel();
            reliableReconnectTimer = null;
        }
    }
    
    private void triggerConnect()
    {
        // Marks the connection as wanted before the connect attempt.
        shouldBeConnected = true;
        // The trigger targets the destination of the message that needed the connection.
        connectMsg.setDestination(connectableDestination);
        producer.setChannelSet(null);
        producer.setChannelSet(this);
        // Sent through the base path, which also carries any ack owed; send never routes this
        // command reliably.
        superSend(producer, connectMsg);
    }

    /**
     * Base entry carrying the sequence number used to order and match queue entries.
     */
    private static class Tuple
    {
        public int seqNum;
        
        public Tuple(int seqNum)
        {
            this.seqNum = seqNum;
        }
    }

    /**
     * Inbound pushed message held in inQueue until its number is next.
     */
    private static class PushTuple extends Tuple
    {
        public MessageEvent event;
        
        public PushTuple(int seqNum, MessageEvent event)
        {
            super(seqNum);
            this.event = event;
        }
    }

    /**
     * A message waiting to be sent or fetched, with the caller's agent, never a proxy, so replay
     * and faults reach the caller.
     */
    private static class PendingReliableTuple
    {
        public MessageAgent agent;
        public Message message;

        public PendingReliableTuple(MessageAgent agent, Message message)
        {
            this.agent = agent;
            this.message = message;
        }
    }

    /**
     * Inbound reply held in inQueue together with its request and the proxy to return it through.
     */
    private static class ReplyTuple extends Tuple
    {
        public AcknowledgeMessage ackMsg;
        public Message msg;
        
        public ReliableProxyAgent agent;
        
        public ReplyTuple(int seqNum, AcknowledgeMessage ackMsg, Message msg, ReliableProxyAgent agent)
        {
            super(seqNum);
            this.ackMsg = ackMsg;
            this.agent = agent;
            this.msg = msg;
        }
    }

    /**
     * Outbound request awaiting acknowledgement, with the proxy that carried it.
     */
    private static class RequestTuple extends Tuple
    {
        public Message message;
        public ReliableProxyAgent proxyAgent;
        
        public RequestTuple(int seqNum, Message message, ReliableProxyAgent proxyAgent)
        {
            super(seqNum);
            this.message = message;
            this.proxyAgent = proxyAgent;
        }
    }

    /**
     * Inclusive range of received inbound numbers, from seqNum to secondarySeqNum.
     */
    private static class SelectiveReliableAckTuple extends Tuple
    {
        public int secondarySeqNum;
        
        public static Object[] toObjectArray(List<SelectiveReliableAckTuple> list)
        {
            // A null or empty list converts to null, so no range data is sent.
            if (list == null || list.isEmpty())
                return null;

            Object[] objArray = new Object[list.size()];
            int i = 0;
            for (SelectiveReliableAckTuple tuple : list)
            {            
                objArray[i++] = tuple.toObjectArray();
            }
            
            return objArray;
        }
        
        public SelectiveReliableAckTuple(int seqNum, int secondarySeqNum)
        {
            super(seqNum);
            this.secondarySeqNum = secondarySeqNum;
        }
        
        public Object[] toObjectArray()
        {
            // Two-element form of one range, e.g. [0, 4].
            return new Object[] { seqNum, secondarySeqNum };
        }
    }
}
