/*
 * Checked exception that carries the cause when an item receiver rejects an item.
 */
package com.wellerix.cmon.pipeline;

public class ItemRejectedException extends Exception {

  private static final long serialVersionUID = 8278130650302400976L;

  public ItemRejectedException(Exception e) {
    super(e);
  }

}
