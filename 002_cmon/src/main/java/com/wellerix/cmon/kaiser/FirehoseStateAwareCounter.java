/*
 * Thread-safe tally of events, split by two flags into four buckets. increment and toHTMLTable
 * synchronize on the same instance, so a rendered table is a consistent snapshot of all four
 * counts.
 */
package com.wellerix.cmon.kaiser;

/**
 * A simple thread safe counter that keeps track of counts for different
 * firehose states (normal, deleting, summarizing, deletingAndSummarizing).
 */
class FirehoseStateAwareCounter {
  private final String name;

  private long normal;
  private long deleting;
  private long summarizing;
  private long deletingAndSummarizing;

  public FirehoseStateAwareCounter(String name) {
    this.name = name;
  }

  /**
   * The parameters shadow two of the fields, hence the this. prefix. An event with both flags set
   * is counted only in deletingAndSummarizing.
   */
  public synchronized void increment(boolean deleting, boolean summarizing) {
    if (summarizing) {
      if (deleting) {
        deletingAndSummarizing++;
      } else {
        this.summarizing++;
      }
    } else {
      if (deleting) {
        this.deleting++;
      } else {
        normal++;
      }
    }
  }

  public synchronized String toHTMLTable() {
    return String.format("<br><b>%s</b><table border=1>" +
                         "<tr><td>normal</td><td>deleting</td><td>summarizing</td><td>deletingAndSummarizing</td></tr>" +
                         "<tr><td>%d</td><td>%d</td><td>%d</td><td>%d</td></tr></table>",
    name, normal, deleting, summarizing, deletingAndSummarizing);
  }
}
