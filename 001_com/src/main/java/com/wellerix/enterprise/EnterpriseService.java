package com.wellerix.enterprise;

import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service with a start/stop lifecycle and a tree of dependencies. Dependencies are started, in
 * the order they were added, before this service; they are stopped after it. Starting a running
 * service, or stopping a stopped one, does nothing.
 */
public abstract class EnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(EnterpriseService.class);

  private final String name;
  private final List<EnterpriseService> dependencies = Lists.newArrayList();
  private boolean running = false;

  private volatile Throwable lastException;
  private volatile Instant lastExceptionTime;

  public EnterpriseService(String name) {
    this.name = name;
  }

  /**
   * A service added twice is started and stopped only once, since repeated start and stop calls do
   * nothing. Dependencies added after start wait for the next start.
   */
  public void addDependency(EnterpriseService service) {
    dependencies.add(service);
  }

  public String getName() {
    return name;
  }

  /**
   * If a dependency or startService throws, running stays false, and dependencies already started
   * keep running.
   */
  public void start() throws EnterpriseServiceException {
    if (!running) {
      for (EnterpriseService dep : dependencies) {
        dep.start();
      }
      LOG.info("Starting " + name);
      startService();
      // running is set only after startService returns, so a failed start can be retried.
      running = true;
    }
  }

  public void stop() throws EnterpriseServiceException {
    if (running) {
      LOG.info("Stopping " + name);
      // This service stops before its dependencies. The dependencies then stop in the order they
      // were added, not in reverse.
      stopService();
      for (EnterpriseService dep : dependencies) {
        dep.stop();
      }
      // If stopService or a dependency's stop throws, running stays true, and a later stop starts
      // again from this service.
      running = false;
    }
  }

  /**
   * Writes an HTML report of this service and, nested in it, of its dependencies.
   */
  public void status(PrintWriter pw) {
    pw.println("<dl><dt><b>" + name + "</b> ");
    pw.println("(" + getClass().getCanonicalName() + ")<br />");
    pw.println("<hr size=\"1\" /></dt>");
    pw.println("<dd>");

    reportState(pw);
    pw.println("<br />");
    pw.println("<br />");
    // Each dependency is printed nested under this one. A dependency shared by two services is
    // printed under each.
    for (EnterpriseService child : dependencies) {
      child.status(pw);
    }
    pw.println("</dd></dl>");
  }

  /**
   * Remembers the exception, so that {@link #reportLastException} and
   * {@link #getLastExceptionString} can show it.
   */
  public void captureException(Throwable t) {
    lastExceptionTime = new Instant();
    lastException = t;
  }

  /**
   * The stack trace of the last captured exception, or null if none was captured.
   */
  public String getLastExceptionString() {
    // The field is read once into a local, so a concurrent capture cannot change it between the
    // null check and its use.
    Throwable t = lastException;
    if (t == null) {
      return null;
    }
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  protected void reportLastException(PrintWriter writer) {
    String trace = getLastExceptionString();
    if (trace == null) {
      return;
    }
    writer.append("<br>Last exception at ")
        .append(JodaUtil.FORMATTER.print(lastExceptionTime))
        .append(":<pre>")
        .append(StringEscapeUtils.escapeHtml(trace))
        .append("</pre>");
  }

  public abstract void startService() throws EnterpriseServiceException;

  public abstract void stopService() throws EnterpriseServiceException;

  public abstract void reportState(PrintWriter writer);
}
