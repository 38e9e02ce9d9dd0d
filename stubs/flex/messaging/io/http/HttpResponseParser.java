/*
 * Stand-in for the LiveCycle Data Services
 * flex.messaging.io.http.HttpResponseParser, which no registry serves.
 * Written from its callers in javaclient.niochannels: an HTTP/1.1 response
 * parser fed with the bytes read from a connection, with Content-Length and
 * chunked bodies, and chunks handed out as they arrive for streaming.
 */
package flex.messaging.io.http;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Parses HTTP responses from bytes as they are read. Bytes after a whole
 * response stay buffered for the next one.
 */
public class HttpResponseParser
{
    private static final int STATUS_LINE = 0;
    private static final int HEADERS = 1;
    private static final int BODY = 2;
    private static final int CHUNK = 3;
    private static final int TRAILER = 4;

    private byte[] buffer = new byte[8192];
    private int start;
    private int end;
    private int state = STATUS_LINE;
    private ChunkedResponseBodyProcessor bodyProcessor;
    private HttpResponse response;
    private int contentLength;
    private boolean chunked;
    private boolean streaming;
    private ByteArrayOutputStream chunkedBody;

    /**
     * Starts parsing the response to a new request, dropping any state and
     * buffered bytes.
     */
    public void setHttpRequest(HttpRequest request)
    {
        start = 0;
        end = 0;
        state = STATUS_LINE;
        response = null;
        chunkedBody = null;
    }

    /**
     * Sets the processor that takes the chunks of a chunked response as they
     * arrive; null to collect them into the response body.
     */
    public void setChunkedResponseBodyProcessor(ChunkedResponseBodyProcessor processor)
    {
        bodyProcessor = processor;
    }

    /**
     * Copies the readable bytes of the buffer for parsing.
     */
    public void addResponseBytes(ByteBuffer bytes)
    {
        int count = bytes.remaining();
        if (end + count > buffer.length)
        {
            System.arraycopy(buffer, start, buffer, 0, end - start);
            end -= start;
            start = 0;
            if (end + count > buffer.length)
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, end + count));
        }
        bytes.get(buffer, end, count);
        end += count;
    }

    /**
     * Parses the bytes added so far.
     *
     * @return the response once it is whole, else null
     * @throws HttpParseException if the status line, a header or the chunk
     *         framing cannot be parsed
     */
    public HttpResponse parse() throws HttpParseException
    {
        while (true)
        {
            String line;
            switch (state)
            {
                case STATUS_LINE:
                    line = readLine();
                    if (line == null)
                        return null;
                    if (line.isEmpty())
                        continue;
                    response = new HttpResponse(parseStatusCode(line));
                    contentLength = 0;
                    chunked = false;
                    state = HEADERS;
                    break;

                case HEADERS:
                    line = readLine();
                    if (line == null)
                        return null;
                    if (line.isEmpty())
                        startBody();
                    else
                        parseHeader(line);
                    break;

                case BODY:
                    if (end - start < contentLength)
                        return null;
                    response.setBody(Arrays.copyOfRange(buffer, start, start + contentLength));
                    start += contentLength;
                    return finish();

                case CHUNK:
                    if (!parseChunk())
                        return null;
                    break;

                default:
                    // Trailer headers after the last chunk are skipped.
                    line = readLine();
                    if (line == null)
                        return null;
                    if (line.isEmpty())
                    {
                        if (streaming)
                            bodyProcessor.endChunks();
                        else
                            response.setBody(chunkedBody.toByteArray());
                        return finish();
                    }
                    break;
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the next line without its CRLF, or null if it has not all
     * arrived.
     */
    private String readLine()
    {
        int lf = indexOfLF(start);
        if (lf < 0)
            return null;
        int lineEnd = lf > start && buffer[lf - 1] == '\r' ? lf - 1 : lf;
        String line = new String(buffer, start, lineEnd - start, StandardCharsets.ISO_8859_1);
        start = lf + 1;
        return line;
    }

    private int indexOfLF(int from)
    {
        for (int i = from; i < end; i++)
        {
            if (buffer[i] == '\n')
                return i;
        }
        return -1;
    }

    private int parseStatusCode(String line) throws HttpParseException
    {
        // HTTP/1.1 200 OK
        int space = line.indexOf(' ');
        if (!line.startsWith("HTTP/") || space < 0 || line.length() < space + 4
            || (line.length() > space + 4 && line.charAt(space + 4) != ' '))
            throw new HttpParseException("Bad HTTP status line: " + line);
        int code = 0;
        for (int i = space + 1; i < space + 4; i++)
        {
            byte b = (byte) line.charAt(i);
            if (!HttpUtils.isDigit(b))
                throw new HttpParseException("Bad HTTP status line: " + line);
            code = code * 10 + (b - '0');
        }
        return code;
    }

    private void parseHeader(String line) throws HttpParseException
    {
        int colon = line.indexOf(':');
        if (colon <= 0)
            throw new HttpParseException("Bad HTTP header: " + line);
        String name = line.substring(0, colon).trim();
        String value = line.substring(colon + 1).trim();
        if (name.equalsIgnoreCase("Content-Length"))
        {
            try
            {
                contentLength = Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                contentLength = -1;
            }
            if (contentLength < 0)
                throw new HttpParseException("Bad Content-Length: " + value);
        }
        else if (name.equalsIgnoreCase("Transfer-Encoding"))
        {
            chunked = value.toLowerCase().contains("chunked");
        }
        else if (name.equalsIgnoreCase("Set-Cookie"))
        {
            // name=value; Path=/; HttpOnly -- the attributes are ignored.
            int semicolon = value.indexOf(';');
            String pair = semicolon < 0 ? value : value.substring(0, semicolon);
            int equals = pair.indexOf('=');
            if (equals > 0)
                response.addCookie(new Cookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim()));
        }
    }

    private void startBody()
    {
        if (chunked)
        {
            streaming = bodyProcessor != null;
            if (streaming)
                bodyProcessor.beginChunks();
            else
                chunkedBody = new ByteArrayOutputStream();
            state = CHUNK;
        }
        else
        {
            // Without Content-Length there is no body.
            state = BODY;
        }
    }

    /**
     * Parses one whole chunk if it has arrived.
     *
     * @return false if more bytes are needed
     */
    private boolean parseChunk() throws HttpParseException
    {
        int lf = indexOfLF(start);
        if (lf < 0)
            return false;
        int size = 0;
        int i = start;
        for (; i < lf && hexValue(buffer[i]) >= 0; i++)
        {
            if (size > 0x7ffffff)
                throw new HttpParseException("HTTP chunk too large");
            size = size * 16 + hexValue(buffer[i]);
        }
        if (i == start)
            throw new HttpParseException("Bad HTTP chunk size line");
        if (size == 0)
        {
            start = lf + 1;
            state = TRAILER;
            return true;
        }
        int dataStart = lf + 1;
        int chunkEnd = dataStart + size + 2;
        if (end < chunkEnd)
            return false;
        if (buffer[chunkEnd - 2] != '\r' || buffer[chunkEnd - 1] != '\n')
            throw new HttpParseException("HTTP chunk data not followed by CRLF");
        int chunkStart = start;
        start = chunkEnd;
        if (streaming)
            bodyProcessor.processChunk(ByteBuffer.wrap(buffer, chunkStart, chunkEnd - chunkStart));
        else
            chunkedBody.write(buffer, dataStart, size);
        return true;
    }

    private static int hexValue(byte b)
    {
        if (HttpUtils.isDigit(b))
            return b - '0';
        if (b >= 'a' && b <= 'f')
            return b - 'a' + 10;
        if (b >= 'A' && b <= 'F')
            return b - 'A' + 10;
        return -1;
    }

    private HttpResponse finish()
    {
        HttpResponse whole = response;
        response = null;
        chunkedBody = null;
        state = STATUS_LINE;
        return whole;
    }
}
