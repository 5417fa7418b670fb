package com.wellerix.cmon.kaiser;

/**
 * The canary interface is this: something can tell it to obtain the result
 * and save it. If the canary proves overlapping it can choose to just log
 * a message and do nothing, or it can complain or whatever.
 */
public interface Canary extends Runnable {
  // Has the canary completed its task, or is it still running.
  public boolean isFinished();

  // Saves the result of the canary.
  public void saveResult();

  // Executed from within an executor, does whatever.
  @Override
  public void run();
}
