/*
 * Stand-in for the LiveCycle Data Services RTMP chunk stream (flex.messaging.io.tcchunk),
 * which no registry serves; written from its callers.
 */
package flex.messaging.io.tcchunk;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.Amf0Input;
import flex.messaging.io.amf.Amf0Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An RTMP command: method name, transaction id, command object (always null when written)
 * and user arguments. Written as an AMF0 command message (type 20), or as an AMF3 command
 * message (type 17: a 0 byte, then AMF0 values where objects switch to AMF3). The values are
 * (de)serialized with BlazeDS's Amf0Output and Amf0Input using the thread's
 * SerializationContext.
 */
public class TCCommand
{
    private TCMessage message;
    private String methodName;
    private Object trxID;
    private Object commandObject;
    private final List<Object> args = new ArrayList<>();

    /**
     * Creates an empty command, to fill and then encode with getCommandResponse.
     */
    public TCCommand()
    {
    }

    /**
     * Creates a command to decode from a received message with readMessage.
     *
     * @param message a type 17 or 20 message
     */
    public TCCommand(TCMessage message)
    {
        this.message = message;
    }

    /** Sets the method name, such as "connect" or "_result". */
    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    /** Returns the method name, or null. */
    public String getMethodName()
    {
        return methodName;
    }

    /** Sets the transaction id, a Number. */
    public void setTrxID(Object trxID)
    {
        this.trxID = trxID;
    }

    /** Returns the transaction id (a Double once read), or null. */
    public Object getTrxID()
    {
        return trxID;
    }

    /** Appends a user argument, written after the command object; null is written as AMF0 null. */
    public void setUserArg(Object arg)
    {
        args.add(arg);
    }

    /** Returns the user argument at index (after the command object), or null when absent. */
    public Object getArg(int index)
    {
        return index >= 0 && index < args.size() ? args.get(index) : null;
    }

    /**
     * Encodes the command: method name (AMF0 null when not set), transaction id (0 when not
     * set), a null command object, then the user arguments.
     *
     * @param context version 3 gives a type 17 message, any other a type 20 message
     * @return the message to queue
     */
    public TCMessage getCommandResponse(ActionContext context)
    {
        boolean amf3 = context != null && context.getVersion() == 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (amf3)
            bytes.write(0);

        Amf0Output output = new Amf0Output(SerializationContext.getSerializationContext());
        output.setAvmPlus(amf3);
        output.setOutputStream(bytes);
        try
        {
            output.writeObject(methodName);
            output.writeObject(trxID != null ? trxID : Double.valueOf(0));
            output.writeObject(null);
            for (Object arg : args)
                output.writeObject(arg);
            output.flush();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return new TCMessage(amf3 ? ChunkCommon.MSG_AMF3_COMMAND : ChunkCommon.MSG_AMF0_COMMAND, 0, 0,
            bytes.toByteArray());
    }

    /**
     * Decodes the message given to the constructor into method name, transaction id,
     * command object and user arguments.
     *
     * @param context unused: the message type tells the encoding
     */
    public void readMessage(ActionContext context) throws IOException, ClassNotFoundException
    {
        byte[] data = message.getData();
        int offset = message.getMsgID() == ChunkCommon.MSG_AMF3_COMMAND && data.length > 0 && data[0] == 0 ? 1 : 0;
        ByteArrayInputStream bytes = new ByteArrayInputStream(data, offset, data.length - offset);
        Amf0Input input = new Amf0Input(SerializationContext.getSerializationContext());
        input.setInputStream(bytes);

        methodName = (String) input.readObject();
        trxID = input.readObject();
        commandObject = bytes.available() > 0 ? input.readObject() : null;
        args.clear();
        while (bytes.available() > 0)
            args.add(input.readObject());
    }

    /** Describes the command and its arguments. */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("TCCommand[method=").append(methodName)
            .append(", trxID=").append(trxID)
            .append(", commandObject=").append(commandObject)
            .append(", args=").append(args);
        if (message != null)
            sb.append(", message=").append(message);
        return sb.append(']').toString();
    }
}
