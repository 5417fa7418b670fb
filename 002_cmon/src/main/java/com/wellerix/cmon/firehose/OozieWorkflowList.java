package com.wellerix.cmon.firehose;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

/**
 * A page of workflow jobs as the Oozie REST API ({@code /v1/jobs}) lists them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OozieWorkflowList {
  public int total;
  public int offset;
  public int len;
  /**
   * Stays null when the answer has no workflows field, and the server is then skipped.
   */
  public Collection<OozieWorkflow> workflows;
}
