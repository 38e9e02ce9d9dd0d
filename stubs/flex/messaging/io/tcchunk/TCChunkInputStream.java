/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads RTMP from the bytes received: first the peer's side of the handshake, then chunks,
 * which it assembles into messages. Protocol control messages (types 1 to 6) are handled
 * here and raise flow control events; the other messages are returned to the caller.
 * The side of the handshake is taken from {@link ChunkCommon#TINCAN_SERVER} at construction.
 */
public class TCChunkInputStream
{
    private static final int WAIT_PEER_HANDSHAKE = 0;
    private static final int SKIP_C2 = 1;
    private static final int HANDSHAKE_DONE = 2;

    private final boolean server;
    private final TCAckContext ackContext = new TCAckContext();
    private TCChunkFlowControlListener listener;
    private Object context;

    /** Received bytes not yet parsed: buffer[start..end). */
    private byte[] buffer = new byte[8192];
    private int start;
    private int end;
    private long bytesReceived;

    private int handshakeState = WAIT_PEER_HANDSHAKE;
    private int chunkSize = ChunkCommon.DEFAULT_CHUNK_SIZE;
    private final Map<Integer, ChunkStream> chunkStreams = new HashMap<>();

    /**
     * Creates an input stream for the side of the handshake given by ChunkCommon.TINCAN_SERVER.
     */
    public TCChunkInputStream()
    {
        server = ChunkCommon.TINCAN_SERVER;
    }

    /**
     * Sets who is told of the handshake, of the peer's acknowledgements and of its bandwidth.
     *
     * @param listener the listener
     * @param context passed back to the listener
     */
    public void setCallbacks(TCChunkFlowControlListener listener, Object context)
    {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Returns the acknowledgement side of this stream, which tells its own listener when an
     * Acknowledgement must be sent.
     */
    public TCAckContext getAckContext()
    {
        return ackContext;
    }

    /**
     * Takes all bytes from input, keeping what is not yet a whole message, and returns the
     * next whole message, or null when no more whole message has arrived.
     *
     * @param pbBytesRemaining set to whether input still has bytes (always false, since
     *        partial data is kept inside)
     * @param input the bytes received
     * @return the next message, or null
     */
    public TCMessage readMessage(boolean[] pbBytesRemaining, ByteBuffer input)
    {
        append(input);
        pbBytesRemaining[0] = input.hasRemaining();

        if (!readHandshake())
            return null;

        while (true)
        {
            int before = start;
            TCMessage message = readChunk();
            if (message != null)
            {
                if (!handleControl(message))
                    return message;
            }
            else if (start == before)
            {
                return null;
            }
        }
    }

    /**
     * Tells the ack context's listener (EVENT_SEND_ACK) when the bytes read since the last
     * Acknowledgement reached the window the peer asked for.
     */
    public void triggerAck()
    {
        if (handshakeState == HANDSHAKE_DONE)
            ackContext.trigger(bytesReceived - ChunkCommon.HANDSHAKE_BYTES_IN);
    }

    private void append(ByteBuffer input)
    {
        int n = input.remaining();
        if (end + n > buffer.length)
        {
            int kept = end - start;
            if (kept + n > buffer.length)
            {
                byte[] bigger = new byte[Math.max(buffer.length * 2, kept + n)];
                System.arraycopy(buffer, start, bigger, 0, kept);
                buffer = bigger;
            }
            else
            {
                System.arraycopy(buffer, start, buffer, 0, kept);
            }
            start = 0;
            end = kept;
        }
        input.get(buffer, end, n);
        end += n;
        bytesReceived += n;
    }

    private void fire(int event, Object arg1, Object arg2)
    {
        if (listener != null)
            listener.onAck(context, event, arg1, arg2);
    }

    /** Reads the peer's handshake; returns true once chunks follow. */
    private boolean readHandshake()
    {
        if (handshakeState == WAIT_PEER_HANDSHAKE)
        {
            // Client: S0+S1+S2; server: C0+C1.
            int needed = server ? 1 + ChunkCommon.HANDSHAKE_SIZE : 1 + 2 * ChunkCommon.HANDSHAKE_SIZE;
            if (end - start < needed)
                return false;
            byte[] peerPacket = Arrays.copyOfRange(buffer, start + 1, start + 1 + ChunkCommon.HANDSHAKE_SIZE);
            start += needed;
            handshakeState = server ? SKIP_C2 : HANDSHAKE_DONE;
            fire(ChunkCommon.EVENT_HANDSHAKE_RECEIVED, peerPacket, null);
        }
        if (handshakeState == SKIP_C2)
        {
            if (end - start < ChunkCommon.HANDSHAKE_SIZE)
                return false;
            start += ChunkCommon.HANDSHAKE_SIZE;
            handshakeState = HANDSHAKE_DONE;
            fire(ChunkCommon.EVENT_HANDSHAKE_DONE, null, null);
        }
        return true;
    }

    /**
     * Parses one chunk if it has arrived whole. Returns the message it completes, else null;
     * start only moves when a chunk was consumed.
     */
    private TCMessage readChunk()
    {
        int available = end - start;
        if (available < 1)
            return null;

        // Basic header: fmt and chunk stream id in 1, 2 or 3 bytes.
        int first = buffer[start] & 0xff;
        int fmt = first >>> 6;
        int csid = first & 0x3f;
        int basicLength = 1;
        if (csid == 0)
        {
            if (available < 2)
                return null;
            csid = 64 + (buffer[start + 1] & 0xff);
            basicLength = 2;
        }
        else if (csid == 1)
        {
            if (available < 3)
                return null;
            csid = 64 + (buffer[start + 1] & 0xff) + ((buffer[start + 2] & 0xff) << 8);
            basicLength = 3;
        }

        // Message header: 11, 7, 3 or 0 bytes, then maybe an extended timestamp.
        int headerLength = fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
        if (available < basicLength + headerLength)
            return null;
        ChunkStream cs = chunkStreams.get(csid);
        if (cs == null)
        {
            cs = new ChunkStream();
            chunkStreams.put(csid, cs);
        }
        int h = start + basicLength;
        int timestampField = fmt <= 2 ? ChunkCommon.read24(buffer, h) : cs.timestampField;
        boolean extended = timestampField == 0xffffff;
        int extendedLength = extended ? 4 : 0;
        if (available < basicLength + headerLength + extendedLength)
            return null;
        int timestamp = extended ? ChunkCommon.read32(buffer, h + headerLength) : timestampField;

        int length = fmt <= 1 ? ChunkCommon.read24(buffer, h + 3) : cs.length;
        byte type = fmt <= 1 ? buffer[h + 6] : cs.type;
        int streamId = fmt == 0 ? readLittle32(buffer, h + 7) : cs.streamId;

        boolean newMessage = fmt <= 2 || cs.payload == null;
        int remaining = newMessage ? length : cs.payload.length - cs.filled;
        int dataLength = Math.min(chunkSize, remaining);
        int chunkLength = basicLength + headerLength + extendedLength + dataLength;
        if (available < chunkLength)
            return null;

        // The chunk is whole: apply its header to the chunk stream.
        cs.timestampField = timestampField;
        cs.length = length;
        cs.type = type;
        cs.streamId = streamId;
        if (fmt == 0)
        {
            cs.timestamp = timestamp;
            cs.delta = timestamp;
        }
        else if (fmt <= 2)
        {
            cs.delta = timestamp;
            cs.timestamp += timestamp;
        }
        else if (newMessage)
        {
            cs.timestamp += cs.delta;
        }
        if (newMessage)
        {
            cs.payload = new byte[length];
            cs.filled = 0;
        }

        System.arraycopy(buffer, start + chunkLength - dataLength, cs.payload, cs.filled, dataLength);
        cs.filled += dataLength;
        start += chunkLength;

        if (cs.filled < cs.payload.length)
            return null;
        TCMessage message = new TCMessage(cs.type, cs.streamId, cs.timestamp, cs.payload);
        cs.payload = null;
        return message;
    }

    /** Handles protocol control messages; returns false for the others. */
    private boolean handleControl(TCMessage message)
    {
        byte[] data = message.getData();
        switch (message.getMsgID())
        {
            case ChunkCommon.MSG_SET_CHUNK_SIZE:
                chunkSize = ChunkCommon.read32(data, 0) & 0x7fffffff;
                return true;
            case ChunkCommon.MSG_ABORT:
                ChunkStream aborted = chunkStreams.get(ChunkCommon.read32(data, 0));
                if (aborted != null)
                    aborted.payload = null;
                return true;
            case ChunkCommon.MSG_ACK:
                fire(ChunkCommon.EVENT_PEER_ACK, Long.valueOf(ChunkCommon.read32(data, 0) & 0xffffffffL), null);
                return true;
            case ChunkCommon.MSG_USER_CONTROL:
                return true;
            case ChunkCommon.MSG_WINDOW_ACK_SIZE:
                ackContext.setWindow(ChunkCommon.read32(data, 0) & 0xffffffffL);
                return true;
            case ChunkCommon.MSG_SET_PEER_BANDWIDTH:
                fire(ChunkCommon.EVENT_PEER_BANDWIDTH, Integer.valueOf(ChunkCommon.read32(data, 0)),
                    Integer.valueOf(data.length > 4 ? data[4] & 0xff : 0));
                return true;
            default:
                return false;
        }
    }

    private static int readLittle32(byte[] b, int p)
    {
        return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8) | ((b[p + 2] & 0xff) << 16) | ((b[p + 3] & 0xff) << 24);
    }

    /** What a chunk stream remembers from its previous chunks. */
    private static class ChunkStream
    {
        int timestampField;
        int timestamp;
        int delta;
        int length;
        byte type;
        int streamId;
        byte[] payload;
        int filled;
    }
}
