/*
 * Checked exception from the health event builder when required data is missing.
 */
package com.wellerix.cmf.event;

public class InsufficientInformationException extends Exception
{
  public InsufficientInformationException(String message)
  {
    super(message);
  }
}
