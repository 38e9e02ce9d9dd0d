/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

/**
 * One RTMP message: type id, message stream id, timestamp and payload.
 */
public class TCMessage
{
    private final byte msgID;
    private final int streamID;
    private final int timestamp;
    private final byte[] data;

    /**
     * Creates a message.
     *
     * @param msgID the RTMP message type id (20 AMF0 command, 17 AMF3 command, ...)
     * @param streamID the message stream id
     * @param timestamp the timestamp in milliseconds
     * @param data the payload
     */
    public TCMessage(byte msgID, int streamID, int timestamp, byte[] data)
    {
        this.msgID = msgID;
        this.streamID = streamID;
        this.timestamp = timestamp;
        this.data = data;
    }

    /** Returns the RTMP message type id. */
    public byte getMsgID()
    {
        return msgID;
    }

    /** Returns the message stream id. */
    public int getStreamID()
    {
        return streamID;
    }

    /** Returns the timestamp in milliseconds. */
    public int getTimestamp()
    {
        return timestamp;
    }

    /** Returns the payload. */
    public byte[] getData()
    {
        return data;
    }

    /** Describes the message header. */
    @Override
    public String toString()
    {
        return "TCMessage[type=" + msgID + ", stream=" + streamID + ", timestamp=" + (timestamp & 0xffffffffL)
            + ", length=" + data.length + "]";
    }
}
