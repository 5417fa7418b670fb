/*
 * Enumerates the four status values a command event can carry.
 */
package com.wellerix.cmf.event;

public enum CommandStatus {
  STARTED,
  SUCCEEDED,
  FAILED,
  ABORTED
}
