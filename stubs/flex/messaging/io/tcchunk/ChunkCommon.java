/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

/**
 * Settings and constants shared by the RTMP chunk streams, including the ids of the
 * flow control events passed to {@link TCChunkFlowControlListener#onAck}.
 */
public final class ChunkCommon
{
    /**
     * Whether streams take the server side of the RTMP handshake. Each stream reads it once,
     * when it is constructed.
     */
    public static boolean TINCAN_SERVER = false;

    /**
     * Event raised by the input stream when the peer's handshake arrived (client: S0+S1+S2,
     * server: C0+C1). pArg1 is the peer's 1536-byte packet (S1 or C1) as a byte[] to echo.
     * The output stream then owes C2 (client) or S0+S1+S2 (server).
     */
    public static final int EVENT_HANDSHAKE_RECEIVED = 1;

    /**
     * Event raised by the server's input stream when it has read C2. The server's output stream
     * sends no chunk before it.
     */
    public static final int EVENT_HANDSHAKE_DONE = 2;

    /**
     * Event raised by the input stream when the peer sent an Acknowledgement. pArg1 is the
     * peer's received byte count as a Long; it may un-stall the output stream.
     */
    public static final int EVENT_PEER_ACK = 3;

    /**
     * Event raised by the input stream when the peer sent Set Peer Bandwidth. pArg1 is the
     * window size and pArg2 the limit type (0 hard, 1 soft, 2 dynamic), both Integers.
     */
    public static final int EVENT_PEER_BANDWIDTH = 4;

    /**
     * Event raised by the input stream's ack context when an Acknowledgement is due. pArg1 is
     * the total byte count read as a Long; the output stream queues the Acknowledgement.
     */
    public static final int EVENT_SEND_ACK = 5;

    static final int RTMP_VERSION = 3;
    static final int HANDSHAKE_SIZE = 1536;
    /** Handshake bytes each side reads: S0+S1+S2 for the client, C0+C1+C2 for the server. */
    static final int HANDSHAKE_BYTES_IN = 1 + 2 * HANDSHAKE_SIZE;

    static final int DEFAULT_CHUNK_SIZE = 128;
    static final int OUTPUT_CHUNK_SIZE = 4096;
    /** Window sent in Window Acknowledgement Size and Set Peer Bandwidth after the handshake. */
    static final int WINDOW_SIZE = 2500000;

    static final byte MSG_SET_CHUNK_SIZE = 1;
    static final byte MSG_ABORT = 2;
    static final byte MSG_ACK = 3;
    static final byte MSG_USER_CONTROL = 4;
    static final byte MSG_WINDOW_ACK_SIZE = 5;
    static final byte MSG_SET_PEER_BANDWIDTH = 6;
    static final byte MSG_AMF3_COMMAND = 17;
    static final byte MSG_AMF0_COMMAND = 20;

    static final int CONTROL_CHUNK_STREAM = 2;
    static final int COMMAND_CHUNK_STREAM = 3;

    private ChunkCommon()
    {
    }

    static int read32(byte[] b, int p)
    {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    static int read24(byte[] b, int p)
    {
        return ((b[p] & 0xff) << 16) | ((b[p + 1] & 0xff) << 8) | (b[p + 2] & 0xff);
    }

    static void write32(byte[] b, int p, int v)
    {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8);
        b[p + 3] = (byte) v;
    }

    static void write24(byte[] b, int p, int v)
    {
        b[p] = (byte) (v >>> 16);
        b[p + 1] = (byte) (v >>> 8);
        b[p + 2] = (byte) v;
    }

    /** The 4-byte time field of handshake packets: milliseconds, wrapping. */
    static int handshakeTime()
    {
        return (int) (System.nanoTime() / 1000000L);
    }
}
