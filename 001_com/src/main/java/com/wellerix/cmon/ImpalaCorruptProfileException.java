/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.wellerix.cmon;

public class ImpalaCorruptProfileException extends RuntimeException {

  private static final long serialVersionUID = 2894218026037692702L;

  public ImpalaCorruptProfileException(String message) {
    super(message);
  }
}
