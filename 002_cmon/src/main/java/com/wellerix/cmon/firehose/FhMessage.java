package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.FirehosePipelineMessage;

import java.net.InetAddress;

import org.joda.time.Instant;

/**
 * This is the messages that are passed around the FirehosePipeline.
 *
 */

public class FhMessage {
  
  private final boolean enforceAcceptanceWindow;

  /** For messages from agents, this is the AgentMsg the message came from */
  protected final AgentMsg agentMsg;


  /** For activity update messages, this is the ActivityUpdate the message carries */
  protected final ActivityUpdate actUpdate;

  /**
   * Milliseconds since the epoch for live messages. The FirehosePipelineMessage constructor stores
   * the recorded value, which is in seconds.
   */
  long tsReceived;

  public FhMessage(AgentMsg msg, long tsReceived) {
    this.agentMsg = msg;
    this.actUpdate = null;
    this.tsReceived = tsReceived;
    this.enforceAcceptanceWindow = true;
  }
  
  /** A message as received from the given sender; the sender's address is not kept. */
  public FhMessage(InetAddress sender, AgentMsg msg, long tsReceived) {
    this(msg, tsReceived);
  }

  public FhMessage(AgentMsg msg) {
    this(msg, true);
  }
  
  /**
   * tsReceived is taken at construction, not when the agent sent the message.
   */
  public FhMessage(AgentMsg msg, boolean enforceAcceptanceWindow) {
    this.agentMsg = msg;
    this.actUpdate = null;
    this.tsReceived = System.currentTimeMillis();
    this.enforceAcceptanceWindow = enforceAcceptanceWindow;
  }

  public FhMessage(ActivityUpdate actUpdate) {
    this.actUpdate = actUpdate;
    this.agentMsg = null;
    this.tsReceived = System.currentTimeMillis();
    this.enforceAcceptanceWindow = true;
  }

  /**
   * Replayed messages always enforce the acceptance window, and can carry both an agent message
   * and an activity update.
   */
  public FhMessage(FirehosePipelineMessage m) {
    this.actUpdate = DebugRecordingReceiver.fromAvro(m.getTsReceived(), m.getActivityUpdate());
    this.agentMsg = m.getAgentMsg();
    this.tsReceived = m.getTsReceived();
    this.enforceAcceptanceWindow = true;
  }


  @Override
  public String toString() {
    // Agent messages take precedence over activity updates when both are present.
    StringBuilder res = new StringBuilder();
    res.append("<<< FhMessage >>> ");
    res.append(String.format("tsReceived=%s ", new Instant(tsReceived)));
    if (agentMsg != null) {
      res.append(CmonAvroUtil.toString(agentMsg));
    } else if (actUpdate != null) {
      res.append(actUpdate.toString());
    } else {
      res.append(" *empty*");
    }

    return res.toString();
  }

  public AgentMsg getAgentMsg() {
    return agentMsg;
  }

  public ActivityUpdate getActivityUpdate() {
    return actUpdate;
  }
  
  public boolean enforceAcceptanceWindow() {
    return enforceAcceptanceWindow;
  }
}
