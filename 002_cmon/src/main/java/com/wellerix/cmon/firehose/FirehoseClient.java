/*
 * Connects with the singleton configuration's SMON connection timeout and sends an FhMessage by
 * forwarding its agent message.
 */
package com.wellerix.cmon.firehose;

import java.io.IOException;

public class FirehoseClient extends BasicFirehoseClient {

  public FirehoseClient(String host, int port)
    throws IOException {
    
    super(host, port, CMONConfiguration.getSingleton().getSMONFirehoseClientConnectionTimeoutMillis());

  }

  public void send(FhMessage msg)
    throws IOException {
    
    send(msg.getAgentMsg());
    
  }
}
