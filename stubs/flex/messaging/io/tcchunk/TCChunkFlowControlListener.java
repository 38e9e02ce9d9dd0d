/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

/**
 * Told by an input stream (and its ack context) of the flow control events that its
 * output stream must apply; see the EVENT_ ids in {@link ChunkCommon}.
 */
public interface TCChunkFlowControlListener
{
    /**
     * Called with a flow control event; usually passed on to
     * {@link TCChunkOutputStream#handleFlowControlEvent}.
     *
     * @param context the context given to setCallbacks
     * @param iEvent one of the ChunkCommon.EVENT_ ids
     * @param pArg1 first event argument
     * @param pArg2 second event argument
     */
    void onAck(Object context, int iEvent, Object pArg1, Object pArg2);
}
