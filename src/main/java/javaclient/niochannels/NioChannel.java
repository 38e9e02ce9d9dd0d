package javaclient.niochannels;

import javaclient.Channel;

import nioload.Connector;

public abstract class NioChannel extends Channel
{
  /**
   * Constructs an <code>NioChannel</code> instance.
   * 
   * @param id
   *          The id of the channel.
   * @param hostName
   *          The name or IP address of the host of the endpoint.
   * @param port
   *          The port number of the endpoint.
   * @param connector
   *          The NIO connector used by the channel to connect to the endpoint.
   */
  public NioChannel(String id, String hostName, int port, Connector connector)
  {
    super(id, hostName, port);
    this.connector = connector;
  }

  /**
   * The NIO connector used by the channel to connect to the endpoint.
   */
  protected final Connector connector;
}
