/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

import java.util.ArrayDeque;

/**
 * Messages waiting to be written by a {@link TCChunkOutputStream}, which takes them in order
 * while the queue is enabled and not blocked. Its methods may be called from any thread.
 */
public class TCMessageQueue
{
    private final ArrayDeque<TCMessage> messages = new ArrayDeque<>();
    private boolean blocked;
    private boolean enabled = true;

    /**
     * Creates a queue that the given output stream writes from.
     *
     * @param output the output stream
     */
    public TCMessageQueue(TCChunkOutputStream output)
    {
        output.addQueue(this);
    }

    /** While blocked, the output stream takes no message from this queue. */
    public synchronized void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
    }

    /** While disabled, the output stream takes no message from this queue. */
    public synchronized void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** Adds a message to write. */
    public synchronized void queueMessage(TCMessage message)
    {
        messages.add(message);
    }

    /** Returns the number of messages not yet taken by the output stream. */
    public synchronized int size()
    {
        return messages.size();
    }

    synchronized boolean hasReady()
    {
        return enabled && !blocked && !messages.isEmpty();
    }

    synchronized TCMessage take()
    {
        return enabled && !blocked ? messages.poll() : null;
    }
}
