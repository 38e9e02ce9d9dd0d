/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

/**
 * Lets {@link TCChunkOutputStream#handleFlowControlEvent} tell its caller to schedule a write.
 */
public interface TCWriteRequest
{
    /**
     * Set by handleFlowControlEvent: true when the output stream has something to write now.
     *
     * @param value whether a write should be scheduled
     */
    void setShouldScheduleWrite(boolean value);
}
