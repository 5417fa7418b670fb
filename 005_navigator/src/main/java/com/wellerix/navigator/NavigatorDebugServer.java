/*
 * Runs a debug web server for the Navigator. Its status page begins with an HTML table of selected
 * Navigator options, followed by whatever the parent DebugServer prints. The public constructor
 * binds all interfaces on the configured debug port with JavaMelody enabled and no TLS. It also
 * stores the options that are read later when the page is rendered.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.DebugServer;
import com.wellerix.enterprise.EnterpriseService;

import java.io.PrintWriter;

/**
 * Debug Web Server for Navigator service.
 */
public class NavigatorDebugServer extends DebugServer {
  /**
   * Assigned only in the public constructor, after the delegating call. Instances built through
   * the protected constructor have no options, yet writeConfig reads them.
   */
  private NavigatorOptions opts;

  /**
   * Create a debug web server for Navigator.
   * @param opts The Navigator options
   * @param mainService The main {@link EnterpriseService} of the Navigator
   * service
   */
  public NavigatorDebugServer(NavigatorOptions opts,
      EnterpriseService mainService) {
    this("0.0.0.0",
        opts.debugPort,
        true,
        mainService,
        "Navigator Debug Server");
    this.opts = opts;
  }

  protected NavigatorDebugServer(String server,
        int port,
        boolean enableJavaMelody,
        EnterpriseService mainService,
        String name) {
    super(server, port, enableJavaMelody, mainService, name,
        DebugServer.TLSConfig.NONE);
  }

  @Override
  protected void printStatus(PrintWriter pw) {
    // The Navigator settings are written first, so they appear above the parent's status output.
    writeHTML(pw);
    super.printStatus(pw);
  }

  /**
   * Each option becomes a two-cell row, with the label in a pre block and the value appended
   * through its string form.
   */
  private void writeConfig(PrintWriter writer) {
    writer.println("<b>Navigator settings</b>: <br/>");
    writer.println("<table>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Partition Rollup</pre></td>");
    writer.println("<td align=\"left\">" + opts.partitionRollup +
        "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Partition Expiration Interval</pre></td>");
    writer.println("<td align=\"left\">" + opts.expirationInterval +
        "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Hours of data retained</pre></td>");
    writer.println("<td align=\"left\">" + opts.hoursRetained +
        "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Server Max Threads</pre></td>");
    writer.println("<td align=\"left\">" + opts.serverMaxThreads +
        "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Server Idle Time (Milliseconds)</pre></td>");
    writer.println("<td align=\"left\">" + opts.serverIdleTimeMs +
      "</td></tr>");
    writer.println("<tr><td align=\"left\">");
    writer.println("<pre>Batch Insert Size</pre></td>");
    writer.println("<td align=\"left\">" + opts.batchSize +
      "</td></tr>");
    writer.println("</table>");
  }

  /**
   * Protected so a subclass can replace or extend the Navigator section. The horizontal rule
   * separates that section from the parent's status.
   */
  protected void writeHTML(PrintWriter writer) {
    writeConfig(writer);
    writer.println("<hr size=\"1\" />");
  }
}
