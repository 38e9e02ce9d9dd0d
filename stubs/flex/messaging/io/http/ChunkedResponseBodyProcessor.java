/*
 * Stand-in for the LiveCycle Data Services
 * flex.messaging.io.http.ChunkedResponseBodyProcessor, which no registry
 * serves. Written from its callers in javaclient.niochannels.
 */
package flex.messaging.io.http;

import java.nio.ByteBuffer;

/**
 * Takes the chunks of a chunked HTTP response body as they arrive.
 */
public interface ChunkedResponseBodyProcessor
{
    /**
     * Invoked when the response headers are parsed, before the first chunk.
     */
    void beginChunks();

    /**
     * Invoked once per whole chunk. The buffer runs from the chunk's size
     * line to the CRLF after its data, and its array indexes are its own.
     */
    void processChunk(ByteBuffer chunk);

    /**
     * Invoked at the last (empty) chunk.
     */
    void endChunks();
}
