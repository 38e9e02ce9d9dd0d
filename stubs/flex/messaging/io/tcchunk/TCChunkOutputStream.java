/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Writes RTMP: its side of the handshake, then protocol control messages and the messages of
 * its {@link TCMessageQueue}s, cut into chunks. After the handshake it first sends Set Chunk
 * Size, Window Acknowledgement Size and Set Peer Bandwidth. It stops taking queued messages
 * while the peer's bandwidth window is full of unacknowledged bytes. The side of the handshake
 * is taken from {@link ChunkCommon#TINCAN_SERVER} at construction.
 */
public class TCChunkOutputStream
{
    private static final Random RANDOM = new Random();

    private final boolean server;
    private final List<TCMessageQueue> queues = new ArrayList<>();
    private final ArrayDeque<TCMessage> controlMessages = new ArrayDeque<>();

    /** Bytes being written: a handshake packet or one chunk. */
    private byte[] owed;
    private int owedPosition;
    private boolean owedIsHandshake;
    /** The next handshake packet to write, once the peer's part has arrived. */
    private byte[] handshakeOwed;
    private int handshakeWritesLeft;
    private boolean peerHandshakeDone;
    private boolean started;

    private int chunkSize = ChunkCommon.DEFAULT_CHUNK_SIZE;
    private TCMessage current;
    private int currentPosition;

    private long bytesWritten;
    private long peerAcked;
    private long peerWindow;
    private int peerLimitType = -1;
    private long ackWindowSent;

    /**
     * Creates an output stream for the side of the handshake given by ChunkCommon.TINCAN_SERVER;
     * a client stream starts owing C0+C1.
     */
    public TCChunkOutputStream()
    {
        server = ChunkCommon.TINCAN_SERVER;
        if (server)
        {
            // S0+S1+S2 once C0+C1 arrived; chunks once C2 arrived.
            handshakeWritesLeft = 1;
            peerHandshakeDone = false;
        }
        else
        {
            // C0+C1 now, C2 once S0+S1+S2 arrived.
            handshakeWritesLeft = 2;
            peerHandshakeDone = true;
            byte[] c0c1 = new byte[1 + ChunkCommon.HANDSHAKE_SIZE];
            c0c1[0] = ChunkCommon.RTMP_VERSION;
            fillPacket(c0c1, 1);
            handshakeOwed = c0c1;
        }
    }

    /**
     * Writes as much as fits into output: handshake bytes owed, then protocol control
     * messages, then chunks of queued messages (none before the handshake is complete, and
     * none while the output is stalled).
     *
     * @param pbDidWrite set to whether anything was written
     * @param output where to write
     */
    public void writeMessage(boolean[] pbDidWrite, ByteBuffer output)
    {
        boolean wrote = false;
        while (output.hasRemaining())
        {
            if ((owed == null || owedPosition == owed.length) && !nextOwed())
                break;
            int n = Math.min(output.remaining(), owed.length - owedPosition);
            output.put(owed, owedPosition, n);
            owedPosition += n;
            wrote = true;
            if (!owedIsHandshake)
                bytesWritten += n;
            else if (owedPosition == owed.length)
                handshakeWritesLeft--;
        }
        pbDidWrite[0] = wrote;
    }

    /**
     * Returns true while the bytes written and not yet acknowledged by the peer reach the
     * window the peer set with Set Peer Bandwidth.
     */
    public boolean outputStalled()
    {
        return peerWindow > 0 && (((int) bytesWritten - (int) peerAcked) & 0xffffffffL) >= peerWindow;
    }

    /**
     * Returns true while bytes are owed apart from queued messages: handshake, protocol
     * control messages, or the rest of a partly written message.
     */
    public boolean pendingData()
    {
        return (owed != null && owedPosition < owed.length) || handshakeOwed != null
            || (chunksAllowed() && (!started || !controlMessages.isEmpty() || current != null));
    }

    /**
     * Applies a flow control event raised by the input stream (see the EVENT_ ids in
     * {@link ChunkCommon}).
     *
     * @param iEvent the event id
     * @param pArg1 first event argument
     * @param pArg2 second event argument
     * @param request told whether a write should be scheduled; may be null
     * @return true when there is now something to write
     */
    public boolean handleFlowControlEvent(int iEvent, Object pArg1, Object pArg2, TCWriteRequest request)
    {
        switch (iEvent)
        {
            case ChunkCommon.EVENT_HANDSHAKE_RECEIVED:
                handshakeOwed = server ? serverHandshake((byte[]) pArg1) : echo((byte[]) pArg1);
                break;
            case ChunkCommon.EVENT_HANDSHAKE_DONE:
                peerHandshakeDone = true;
                break;
            case ChunkCommon.EVENT_PEER_ACK:
                peerAcked = ((Number) pArg1).longValue();
                break;
            case ChunkCommon.EVENT_PEER_BANDWIDTH:
                setPeerBandwidth(((Number) pArg1).longValue() & 0xffffffffL, ((Number) pArg2).intValue());
                break;
            case ChunkCommon.EVENT_SEND_ACK:
                byte[] ack = new byte[4];
                ChunkCommon.write32(ack, 0, (int) ((Number) pArg1).longValue());
                controlMessages.add(new TCMessage(ChunkCommon.MSG_ACK, 0, 0, ack));
                break;
            default:
                break;
        }
        boolean result = canWrite();
        if (request != null)
            request.setShouldScheduleWrite(result);
        return result;
    }

    void addQueue(TCMessageQueue queue)
    {
        queues.add(queue);
    }

    private boolean chunksAllowed()
    {
        return handshakeWritesLeft == 0 && peerHandshakeDone;
    }

    private boolean canWrite()
    {
        if (pendingData())
            return true;
        if (!chunksAllowed() || outputStalled())
            return false;
        for (TCMessageQueue queue : queues)
        {
            if (queue.hasReady())
                return true;
        }
        return false;
    }

    /** Sets owed to the next bytes to write; returns false when there are none. */
    private boolean nextOwed()
    {
        owedPosition = 0;
        if (handshakeOwed != null)
        {
            owed = handshakeOwed;
            owedIsHandshake = true;
            handshakeOwed = null;
            return true;
        }
        owed = null;
        owedIsHandshake = false;
        if (!chunksAllowed())
            return false;

        if (!started)
        {
            started = true;
            controlMessages.addFirst(control(ChunkCommon.MSG_SET_PEER_BANDWIDTH, ChunkCommon.WINDOW_SIZE, 0));
            controlMessages.addFirst(control(ChunkCommon.MSG_WINDOW_ACK_SIZE, ChunkCommon.WINDOW_SIZE, -1));
            controlMessages.addFirst(control(ChunkCommon.MSG_SET_CHUNK_SIZE, ChunkCommon.OUTPUT_CHUNK_SIZE, -1));
            if (ackWindowSent == 0)
                ackWindowSent = ChunkCommon.WINDOW_SIZE;
        }

        TCMessage control = controlMessages.poll();
        if (control != null)
        {
            owed = chunk(ChunkCommon.CONTROL_CHUNK_STREAM, control, 0);
            if (control.getMsgID() == ChunkCommon.MSG_SET_CHUNK_SIZE)
                chunkSize = ChunkCommon.read32(control.getData(), 0);
            return true;
        }

        if (outputStalled())
            return false;
        if (current == null)
        {
            for (TCMessageQueue queue : queues)
            {
                current = queue.take();
                if (current != null)
                    break;
            }
            if (current == null)
                return false;
            currentPosition = 0;
        }
        owed = chunk(ChunkCommon.COMMAND_CHUNK_STREAM, current, currentPosition);
        currentPosition += Math.min(chunkSize, current.getData().length - currentPosition);
        if (currentPosition == current.getData().length)
            current = null;
        return true;
    }

    /**
     * Builds the chunk of message that starts at offset: type 0 header for the first chunk,
     * type 3 for the others, with an extended timestamp when the timestamp needs it.
     */
    private byte[] chunk(int csid, TCMessage message, int offset)
    {
        byte[] data = message.getData();
        int dataLength = Math.min(chunkSize, data.length - offset);
        int fmt = offset == 0 ? 0 : 3;
        int basicLength = csid < 64 ? 1 : csid < 320 ? 2 : 3;
        int headerLength = fmt == 0 ? 11 : 0;
        long timestamp = message.getTimestamp() & 0xffffffffL;
        boolean extended = timestamp >= 0xffffff;
        byte[] chunk = new byte[basicLength + headerLength + (extended ? 4 : 0) + dataLength];

        if (basicLength == 1)
        {
            chunk[0] = (byte) ((fmt << 6) | csid);
        }
        else if (basicLength == 2)
        {
            chunk[0] = (byte) (fmt << 6);
            chunk[1] = (byte) (csid - 64);
        }
        else
        {
            chunk[0] = (byte) ((fmt << 6) | 1);
            chunk[1] = (byte) (csid - 64);
            chunk[2] = (byte) ((csid - 64) >>> 8);
        }
        int p = basicLength;
        if (fmt == 0)
        {
            ChunkCommon.write24(chunk, p, extended ? 0xffffff : (int) timestamp);
            ChunkCommon.write24(chunk, p + 3, data.length);
            chunk[p + 6] = message.getMsgID();
            int streamId = message.getStreamID();
            chunk[p + 7] = (byte) streamId;
            chunk[p + 8] = (byte) (streamId >>> 8);
            chunk[p + 9] = (byte) (streamId >>> 16);
            chunk[p + 10] = (byte) (streamId >>> 24);
            p += 11;
        }
        if (extended)
        {
            ChunkCommon.write32(chunk, p, (int) timestamp);
            p += 4;
        }
        System.arraycopy(data, offset, chunk, p, dataLength);
        return chunk;
    }

    /** A protocol control message with a 4-byte value and, when limitType >= 0, a limit type byte. */
    private static TCMessage control(byte type, int value, int limitType)
    {
        byte[] data = new byte[limitType >= 0 ? 5 : 4];
        ChunkCommon.write32(data, 0, value);
        if (limitType >= 0)
            data[4] = (byte) limitType;
        return new TCMessage(type, 0, 0, data);
    }

    /** Applies Set Peer Bandwidth: hard sets, soft lowers, dynamic acts as hard after hard. */
    private void setPeerBandwidth(long size, int limitType)
    {
        if (limitType == 2)
        {
            if (peerLimitType != 0)
                return;
            limitType = 0;
        }
        if (limitType == 1 && peerWindow > 0 && peerWindow < size)
            size = peerWindow;
        peerWindow = size;
        peerLimitType = limitType;

        // The peer expects us to acknowledge at that window.
        if (size != ackWindowSent)
        {
            ackWindowSent = size;
            controlMessages.add(control(ChunkCommon.MSG_WINDOW_ACK_SIZE, (int) size, -1));
        }
    }

    /** S0+S1+S2: version, a new S1, and S2 echoing C1. */
    private static byte[] serverHandshake(byte[] c1)
    {
        byte[] packets = new byte[1 + 2 * ChunkCommon.HANDSHAKE_SIZE];
        packets[0] = ChunkCommon.RTMP_VERSION;
        fillPacket(packets, 1);
        byte[] s2 = echo(c1);
        System.arraycopy(s2, 0, packets, 1 + ChunkCommon.HANDSHAKE_SIZE, s2.length);
        return packets;
    }

    /** C2 or S2: the peer's packet with the time it was read in bytes 4 to 7. */
    private static byte[] echo(byte[] peerPacket)
    {
        byte[] packet = peerPacket.clone();
        ChunkCommon.write32(packet, 4, ChunkCommon.handshakeTime());
        return packet;
    }

    /** C1 or S1: 4 bytes of time, 4 zero bytes, random bytes. */
    private static void fillPacket(byte[] b, int p)
    {
        byte[] random = new byte[ChunkCommon.HANDSHAKE_SIZE - 8];
        RANDOM.nextBytes(random);
        ChunkCommon.write32(b, p, ChunkCommon.handshakeTime());
        System.arraycopy(random, 0, b, p + 8, random.length);
    }
}
