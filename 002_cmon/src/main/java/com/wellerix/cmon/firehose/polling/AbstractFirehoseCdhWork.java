package com.wellerix.cmon.firehose.polling;

/**
 * Base class for Firehose CDH work; ignores relogin failure notifications.
 * @param <T> - the type of data the task returns
 */
public abstract class AbstractFirehoseCdhWork<T>
  implements CdhTask.FirehoseCdhWork<T> {

  /**
   * Relogin failures are ignored by default; subclasses override to react.
   */
  @Override
  public void reloginFailureNotification(Throwable throwable) {
    // nothing here
  }

}
