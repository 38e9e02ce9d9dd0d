/*
 * Stand-in for the LiveCycle Data Services ReliabilityMessage, which no registry serves.
 * Written from its caller, javaclient.advanced.AdvancedChannelSet: a CommandMessage sent to
 * the "_DSRM" destination whose operation opens (0), reconnects (1) or acknowledges (2) a
 * reliable messaging sequence. It crosses AMF as a plain bean like the other messages.
 */
package flex.messaging.messages;

/**
 * A command that manages a reliable messaging sequence.
 */
public class ReliabilityMessage extends CommandMessage
{
    private static final long serialVersionUID = -4829751935016282617L;
}
