package com.wellerix.cmf.protocol.firehose.status;

/**
 * A role of which one instance is active and the others stand by.
 */
public interface SingleMasterHighlyAvailableRole {

  enum ActiveStatus {
    ACTIVE("label.hastate.active"),
    STANDBY("label.hastate.standby"),
    INITIALIZING("label.hastate.initializing"),
    UNKNOWN("label.hastate.unknown"),
    /**
     * STOPPED is labelled with the not_running key.
     */
    STOPPED("label.hastate.not_running");

    private final String resourceId;

    ActiveStatus(String resourceId) {
      this.resourceId = resourceId;
    }

    /**
     * The i18n key of the status's label.
     */
    public String getResourceId() {
      return resourceId;
    }
  }

  /**
   * The implementations here give UNKNOWN for any HA state they have no case for.
   */
  ActiveStatus getActiveStatus();
}
