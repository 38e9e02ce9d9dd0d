/*
 * Stand-in message server. It stands in for the LiveCycle Data Services message broker that
 * javaclient was written for and that can't be had: an HTTP AMF endpoint (request/response,
 * polling and streaming) and an RTMP endpoint, routing what Producers send to the Consumers
 * subscribed on the same destination and subtopic. It knows only what javaclient's channels
 * and AdvancedChannelSet send, and prints a line for each thing it does.
 *
 * Usage: java messageserver.MessageServer <httpPort> <rtmpPort> <destination[,destination...]> [host]
 */
package messageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.messages.AbstractMessage;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A small Flex message server for javaclient's channels.
 */
public class MessageServer
{
    //--------------------------------------------------------------------------
    //
    //  Constants
    //
    //--------------------------------------------------------------------------

    /**
     * The HTTP paths the AMF endpoint answers; anything else is a 404.
     */
    public static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList(
            "/messagebroker/amf", "/messagebroker/amfpolling", "/messagebroker/streamingamf"));

    /**
     * Milliseconds between the heartbeat bytes of a stream, well under the client's idle timeout.
     */
    private static final long HEARTBEAT_MILLIS = 500;

    private static final Object END_OF_STREAM = new Object();

    //--------------------------------------------------------------------------
    //
    //  Variables
    //
    //--------------------------------------------------------------------------

    private final Set<String> destinations;

    private final Map<String, FlexClient> flexClients = new HashMap<>();

    private final Map<String, Sequence> sequences = new HashMap<>();

    private HttpServer httpServer;

    private RtmpEndpoint rtmpEndpoint;

    //--------------------------------------------------------------------------
    //
    //  Constructor and main
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a server for the given destinations.
     */
    public MessageServer(Set<String> destinations)
    {
        this.destinations = destinations;
    }

    /**
     * Starts the server: {@code <httpPort> <rtmpPort> <destination[,destination...]> [host]}.
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length < 3)
        {
            System.err.println("Usage: MessageServer <httpPort> <rtmpPort> <destination[,destination...]> [host]");
            System.exit(2);
        }
        String host = args.length > 3 ? args[3] : "127.0.0.1";
        MessageServer server = new MessageServer(new HashSet<>(Arrays.asList(args[2].split(","))));
        server.start(host, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    /**
     * Opens the HTTP and RTMP endpoints.
     */
    public void start(String host, int httpPort, int rtmpPort) throws IOException
    {
        httpServer = HttpServer.create(new InetSocketAddress(host, httpPort), 50);
        httpServer.createContext("/", this::handleHttp);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
        rtmpEndpoint = new RtmpEndpoint(this, new InetSocketAddress(host, rtmpPort));
        rtmpEndpoint.start();
        log("listening on http://" + host + ":" + httpPort + " " + ENDPOINTS + " and rtmp://" + host + ":" + rtmpPort
                + ", destinations " + destinations);
    }

    /**
     * Closes the RTMP connections with a "close" command and stops the endpoints.
     */
    public void stop()
    {
        log("stopping");
        rtmpEndpoint.stop();
        httpServer.stop(0);
    }

    static void log(String line)
    {
        System.out.println("[server] " + line);
        System.out.flush();
    }

    //--------------------------------------------------------------------------
    //
    //  HTTP endpoint
    //
    //--------------------------------------------------------------------------

    private void handleHttp(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            if (!ENDPOINTS.contains(path) || !"POST".equals(exchange.getRequestMethod()))
            {
                log("404 for " + exchange.getRequestMethod() + " " + path);
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.contains("command=open"))
            {
                openStream(exchange, new String(body, "ASCII"));
                return;
            }

            SerializationContext context = newSerializationContext();
            SerializationContext.setSerializationContext(context);
            ActionMessage request = new ActionMessage();
            AmfMessageDeserializer deserializer = new AmfMessageDeserializer();
            deserializer.initialize(context, new ByteArrayInputStream(body), null);
            deserializer.readMessage(request, new ActionContext());
            // This stub reads and answers only the first body of the AMF packet, while a real Flex
            // AMF endpoint answers every body of a batched request.
            MessageBody requestBody = request.getBody(0);

            Message reply = process(requestBody.getDataAsMessage());

            ActionMessage response = new ActionMessage(3);
            String method = reply instanceof ErrorMessage ? "/onStatus" : "/onResult";
            response.addBody(new MessageBody(requestBody.getResponseURI() + method, null, reply));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AmfMessageSerializer serializer = new AmfMessageSerializer();
            serializer.initialize(context, out, null);
            serializer.writeMessage(response);
            exchange.getResponseHeaders().set("Content-Type", "application/x-amf");
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
        }
        catch (Exception e)
        {
            log("failed to answer a request: " + e);
            exchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * Answers {@code ?command=open}: a chunked response carrying an ack for the open, then each
     * message for the flex client in a chunk of its own, with one-byte heartbeats between.
     */
    private void openStream(HttpExchange exchange, String body) throws IOException
    {
        String flexClientId = body.startsWith("DSId=") ? body.substring(5) : body;
        BlockingQueue<Object> stream = new LinkedBlockingQueue<>();
        String streamId = UUIDUtils.createUUID();
        FlexClient client;
        synchronized (this)
        {
            client = flexClient(flexClientId);
            if (client.stream != null)
                client.stream.offer(END_OF_STREAM);
            client.stream = stream;
            stream.addAll(client.queue);
            client.queue.clear();
        }
        log("stream " + streamId + " opened for flex client " + client.id);

        AcknowledgeMessage openAck = new AcknowledgeMessage();
        openAck.setCorrelationId("open");
        openAck.setBody(streamId);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try
        {
            writeChunk(out, amf3(openAck));
            while (true)
            {
                Object next = stream.poll(HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
                if (next == END_OF_STREAM)
                    break;
                writeChunk(out, next == null ? new byte[]{0} : amf3((Message) next));
            }
            out.close();
            log("stream " + streamId + " ended");
        }
        catch (IOException | InterruptedException e)
        {
            log("stream " + streamId + " ended: closed by flex client " + client.id);
        }
        finally
        {
            synchronized (this)
            {
                if (client.stream == stream)
                    client.stream = null;
            }
        }
    }

    private static void writeChunk(OutputStream out, byte[] bytes) throws IOException
    {
        out.write(bytes);
        out.flush();
    }

    private static byte[] amf3(Message message) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf3Output output = new Amf3Output(newSerializationContext());
        output.setOutputStream(bytes);
        output.writeObject(message);
        output.flush();
        return bytes.toByteArray();
    }

    static SerializationContext newSerializationContext()
    {
        SerializationContext context = new SerializationContext();
        context.setDeserializerClass(AmfMessageDeserializer.class);
        context.setSerializerClass(AmfMessageSerializer.class);
        // The broker knows its own reliable messaging command.
        ((ClassDeserializationValidator) context.getDeserializationValidator()).addAllowClassPattern("flex\\.messaging\\.messages\\.ReliabilityMessage");
        return context;
    }

    //--------------------------------------------------------------------------
    //
    //  Routing
    //
    //--------------------------------------------------------------------------

    /**
     * Handles one message that arrived at an endpoint and returns its acknowledgement or error.
     *
     * @param request The message.
     */
    synchronized Message process(Message request)
    {
        String flexClientId = (String) request.getHeader(Message.FLEX_CLIENT_ID_HEADER);
        String seqId = (String) request.getHeader("DSSeqId");
        Sequence sequence = seqId == null ? null : sequences.get(seqId);
        if (sequence != null && !(request instanceof ReliabilityMessage))
        {
            sequence.acknowledged(request.getHeader("DSSeqAck"));
            int seqNum = ((Number) request.getHeader("DSSeqNum")).intValue();
            // The requests of a sequence are handled in their order: a later one waits for those before it.
            long end = System.currentTimeMillis() + 5000;
            while (seqNum > sequence.nextRequest && System.currentTimeMillis() < end)
            {
                try
                {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
            sequence.nextRequest = Math.max(sequence.nextRequest, seqNum + 1);
            notifyAll();
            Message reply = sequence.replies.get(seqNum);
            if (reply != null)
            {
                log("request " + seqNum + " of sequence " + sequence.id + " was handled before; answering again");
                return reply;
            }
            reply = route(request, flexClientId, sequence);
            reply.setHeader("DSSeqAck", seqNum);
            sequence.replies.put(seqNum, reply);
            sequence.send(reply);
            return reply;
        }
        return route(request, flexClientId, null);
    }

    private Message route(Message request, String flexClientId, Sequence sequence)
    {
        AcknowledgeMessage ack = new AcknowledgeMessage();
        ack.setCorrelationId(request.getMessageId());
        ack.setClientId(request.getClientId());
        ack.setDestination(request.getDestination());
        String destination = request.getDestination();

        if (request instanceof ReliabilityMessage)
            return reliability((ReliabilityMessage) request, ack, flexClientId);

        if ("_DSAF".equals(destination))
        {
            log("adaptive frequency report from flex client " + flexClientId + ": the client receives "
                    + request.getBody() + " messages per second fewer than the server sends");
            return ack;
        }

        if (request instanceof CommandMessage)
        {
            CommandMessage command = (CommandMessage) request;
            FlexClient client;
            switch (command.getOperation())
            {
                case CommandMessage.CLIENT_PING_OPERATION:
                    client = flexClient(flexClientId);
                    ack.setHeader(Message.FLEX_CLIENT_ID_HEADER, client.id);
                    return ack;
                case CommandMessage.SUBSCRIBE_OPERATION:
                    if (!destinations.contains(destination))
                        return noDestination(request);
                    client = flexClient(flexClientId);
                    Subscription subscription = new Subscription(UUIDUtils.createUUID(), destination,
                            (String) command.getHeader(CommandMessage.SUBTOPIC_HEADER_NAME), client, sequence);
                    Object maxFrequency = command.getHeader(CommandMessage.MAX_FREQUENCY_HEADER);
                    subscription.maxFrequency = maxFrequency == null ? 0 : ((Number) maxFrequency).intValue();
                    client.subscriptions.put(subscription.clientId, subscription);
                    ack.setClientId(subscription.clientId);
                    log("flex client " + client.id + " subscribed " + subscription.clientId + " to " + destination
                            + (subscription.subtopic == null ? "" : "/" + subscription.subtopic)
                            + (sequence == null ? "" : " on sequence " + sequence.id)
                            + (subscription.maxFrequency > 0 ? ", max frequency " + subscription.maxFrequency : ""));
                    return ack;
                case CommandMessage.UNSUBSCRIBE_OPERATION:
                    client = flexClients.get(flexClientId);
                    if (client != null && client.subscriptions.remove(request.getClientId()) != null)
                        log("flex client " + client.id + " unsubscribed " + request.getClientId() + " from " + destination);
                    return ack;
                case CommandMessage.POLL_OPERATION:
                    client = flexClient(flexClientId);
                    if (client.subscriptions.isEmpty())
                    {
                        ack.setHeader(CommandMessage.NO_OP_POLL_HEADER, true);
                        return ack;
                    }
                    if (!client.queue.isEmpty())
                        log("poll of flex client " + client.id + " takes " + client.queue.size() + " message(s)");
                    ack.setBody(client.queue.toArray());
                    client.queue.clear();
                    return ack;
                case CommandMessage.DISCONNECT_OPERATION:
                    disconnect(flexClientId);
                    return ack;
                default:
                    // Any other command operation, login and logout included, gets a plain ack
                    // here without being carried out, while the real broker acts on it.
                    return ack;
            }
        }

        if (!destinations.contains(destination))
            return noDestination(request);
        if (ack.getClientId() == null)
            ack.setClientId(UUIDUtils.createUUID());
        String subtopic = (String) request.getHeader(CommandMessage.SUBTOPIC_HEADER_NAME);
        for (FlexClient client : flexClients.values())
        {
            for (Subscription subscription : client.subscriptions.values())
            {
                // Matching here uses only the destination and the subtopic. The subscription's
                // selector header is ignored, while the real message service filters each delivery
                // by the Consumer's selector.
                if (subscription.destination.equals(destination)
                        && (subscription.subtopic == null || subscription.subtopic.equals(subtopic)))
                    subscription.deliver(request);
            }
        }
        return ack;
    }

    private static ErrorMessage noDestination(Message request)
    {
        log("no destination '" + request.getDestination() + "'; faulting " + request.getMessageId());
        ErrorMessage error = new ErrorMessage();
        error.setCorrelationId(request.getMessageId());
        error.setClientId(request.getClientId());
        error.setDestination(request.getDestination());
        error.faultCode = "Server.Processing";
        error.faultString = "No destination with id '" + request.getDestination() + "' is registered with any service.";
        return error;
    }

    private FlexClient flexClient(String id)
    {
        FlexClient client = id == null ? null : flexClients.get(id);
        if (client == null)
        {
            client = new FlexClient(id == null || "nil".equals(id) ? UUIDUtils.createUUID() : id);
            flexClients.put(client.id, client);
            log("flex client " + client.id + " connected");
        }
        return client;
    }

    /**
     * Flex client for an RTMP connect: the one the client names if known, else a new one.
     */
    synchronized FlexClient connect(String id, RtmpEndpoint.RtmpConnection rtmp)
    {
        FlexClient client = flexClients.containsKey(id) ? flexClients.get(id) : flexClient(null);
        client.rtmp = rtmp;
        for (Message message : client.queue)
            rtmp.push(message);
        client.queue.clear();
        return client;
    }

    /**
     * Forgets a flex client, its subscriptions and its queue, and ends its stream.
     */
    synchronized void disconnect(String flexClientId)
    {
        FlexClient client = flexClientId == null ? null : flexClients.remove(flexClientId);
        if (client == null)
            return;
        if (client.stream != null)
        {
            CommandMessage disconnect = new CommandMessage();
            disconnect.setOperation(CommandMessage.DISCONNECT_OPERATION);
            client.stream.offer(disconnect);
            client.stream.offer(END_OF_STREAM);
        }
        log("flex client " + client.id + " disconnected; dropped " + client.subscriptions.size()
                + " subscription(s) and " + client.queue.size() + " queued message(s)");
    }

    synchronized void rtmpClosed(FlexClient client, RtmpEndpoint.RtmpConnection rtmp)
    {
        if (client.rtmp == rtmp)
            client.rtmp = null;
    }

    /**
     * Hands a message to a flex client over its RTMP connection or stream, or queues it for a poll.
     */
    private static String push(FlexClient client, Message message)
    {
        if (client.rtmp != null)
        {
            client.rtmp.push(message);
            return "rtmp";
        }
        if (client.stream != null)
        {
            client.stream.offer(message);
            return "stream";
        }
        client.queue.add(message);
        return "poll queue";
    }

    //--------------------------------------------------------------------------
    //
    //  Reliable messaging
    //
    //--------------------------------------------------------------------------

    private Message reliability(ReliabilityMessage request, AcknowledgeMessage ack, String flexClientId)
    {
        Sequence sequence = sequences.get((String) request.getHeader("DSSeqId"));
        switch (request.getOperation())
        {
            case 0:
                sequence = new Sequence(UUIDUtils.createUUID());
                sequences.put(sequence.id, sequence);
                ack.setBody(sequence.id);
                log("flex client " + flexClientId + " opened reliable sequence " + sequence.id);
                return ack;
            case 1:
                if (sequence == null)
                {
                    sequence = new Sequence(UUIDUtils.createUUID());
                    sequences.put(sequence.id, sequence);
                    ack.setBody(sequence.id);
                    log("unknown reliable sequence " + request.getHeader("DSSeqId") + "; reset to " + sequence.id);
                    return ack;
                }
                sequence.acknowledged(request.getHeader("DSSeqAck"));
                ack.setBody(sequence.unacknowledged());
                log("flex client " + flexClientId + " resumed reliable sequence " + sequence.id + "; resending "
                        + sequence.sent.size() + " unacknowledged message(s)");
                return ack;
            default:
                if (sequence != null)
                {
                    sequence.acknowledged(request.getHeader("DSSeqAck"));
                    ack.setBody(sequence.unacknowledged());
                }
                return ack;
        }
    }

    /**
     * The server's side of a reliable messaging sequence: its outbound numbering, the replies it
     * gave by request number, and what the client has not acknowledged yet.
     */
    static class Sequence
    {
        final String id;

        int nextSeqNum;

        int nextRequest;

        final Map<Integer, Message> replies = new HashMap<>();

        final Map<Integer, Message> sent = new LinkedHashMap<>();

        Sequence(String id)
        {
            this.id = id;
        }

        /**
         * Numbers an outbound reply or push and keeps it until the client acknowledges it.
         */
        void send(Message message)
        {
            message.setHeader("DSSeqNum", nextSeqNum);
            message.setHeader("DSSeqId", id);
            sent.put(nextSeqNum++, message);
        }

        /**
         * Drops what the client's DSSeqAck ranges ([first, last] pairs) cover.
         */
        void acknowledged(Object ranges)
        {
            if (!(ranges instanceof Object[]))
                return;
            for (Object range : (Object[]) ranges)
            {
                Object[] bounds = (Object[]) range;
                int first = ((Number) bounds[0]).intValue();
                int last = ((Number) bounds[1]).intValue();
                sent.keySet().removeIf(seqNum -> seqNum >= first && seqNum <= last);
            }
        }

        Object[] unacknowledged()
        {
            return sent.isEmpty() ? null : sent.values().toArray();
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Flex clients and subscriptions
    //
    //--------------------------------------------------------------------------

    /**
     * A connected client: its subscriptions, its poll queue, and its stream or RTMP connection.
     */
    static class FlexClient
    {
        final String id;

        final Map<String, Subscription> subscriptions = new LinkedHashMap<>();

        final List<Message> queue = new ArrayList<>();

        BlockingQueue<Object> stream;

        RtmpEndpoint.RtmpConnection rtmp;

        FlexClient(String id)
        {
            this.id = id;
        }
    }

    /**
     * A Consumer's subscription, with its adaptive frequency window when it asked for a maximum frequency.
     */
    static class Subscription
    {
        final String clientId;

        final String destination;

        final String subtopic;

        final FlexClient client;

        final Sequence sequence;

        int maxFrequency;

        private int windowCount;

        private long windowStart;

        Subscription(String clientId, String destination, String subtopic, FlexClient client, Sequence sequence)
        {
            this.clientId = clientId;
            this.destination = destination;
            this.subtopic = subtopic;
            this.client = client;
            this.sequence = sequence;
        }

        void deliver(Message message)
        {
            Message copy = (Message) ((AbstractMessage) message).clone();
            copy.setHeaders(new HashMap<>(message.getHeaders()));
            copy.setClientId(clientId);
            copy.getHeaders().remove("DSSeqNum");
            copy.getHeaders().remove("DSSeqId");
            copy.getHeaders().remove("DSSeqAck");
            if (maxFrequency > 0)
            {
                // A window spans maxFrequency messages: "start" on its first, the send rate on its last.
                long now = System.currentTimeMillis();
                if (windowCount == 0)
                {
                    windowStart = now;
                    copy.setHeader("DSAdaptiveFrequency", "start");
                }
                if (++windowCount >= Math.max(2, maxFrequency))
                {
                    double rate = windowCount * 1000.0 / Math.max(1, now - windowStart);
                    copy.setHeader("DSAdaptiveFrequency", "stop_;_" + rate);
                    windowCount = 0;
                }
            }
            if (sequence != null)
                sequence.send(copy);
            log("delivered " + message.getMessageId() + " on " + destination + " to " + clientId + " of flex client "
                    + client.id + " by " + push(client, copy)
                    + (sequence == null ? "" : " as " + copy.getHeader("DSSeqNum") + " of sequence " + sequence.id));
        }
    }
}
