/*
 * IOException thrown when an ad-hoc task cannot be scheduled; message names it.
 */
package com.wellerix.cmon.firehose.polling;

import java.io.IOException;

public class AdHocCdhTaskLimitReached extends IOException {

  public AdHocCdhTaskLimitReached(String taskName) {
    super("Cannot schedule ad-hoc task:" + taskName);
  }
}
