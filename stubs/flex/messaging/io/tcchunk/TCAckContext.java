/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

/**
 * The acknowledgement side of an input stream: tracks the window the peer asked for
 * (Window Acknowledgement Size) and tells its listener when an Acknowledgement is due.
 */
public class TCAckContext
{
    private TCChunkFlowControlListener listener;
    private Object context;
    private long window;
    private long lastAcked;

    /**
     * Sets who is told, with EVENT_SEND_ACK, that an Acknowledgement must be sent.
     *
     * @param listener the listener
     * @param context passed back to the listener
     */
    public void setCallbacks(TCChunkFlowControlListener listener, Object context)
    {
        this.listener = listener;
        this.context = context;
    }

    void setWindow(long window)
    {
        this.window = window;
    }

    void trigger(long bytesRead)
    {
        if (window > 0 && bytesRead - lastAcked >= window)
        {
            lastAcked = bytesRead;
            if (listener != null)
                listener.onAck(context, ChunkCommon.EVENT_SEND_ACK, Long.valueOf(bytesRead), null);
        }
    }
}
