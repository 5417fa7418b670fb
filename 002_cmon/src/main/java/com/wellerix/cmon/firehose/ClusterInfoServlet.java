/*
 * Serves an HTML page listing every entry in the ClusterStatCache singleton: each cached context
 * report becomes one table row, with its context key in the first cell and each of its
 * ClusterStats printed on its own line in the second.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.domain.Cluster;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClusterInfoServlet extends HttpServlet {

  /**
   * The cache is fetched once when the servlet is created, and its cache map is read directly on
   * each request.
   */
  ClusterStatCache CACHE = ClusterStatCache.getSingleton();

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException {

    PrintWriter writer = response.getWriter();

    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_OK);

    writer.println("<html><head><title>CMON Cluster Stats</title></head><body>");
    writer.println("<h1>Cluster Cache</h1>");

    writer.println("<p>");

    response.getWriter().println("<table border=\"1\"> ");

    // The loop iterates the cache map's current values, so rows appear in the map's iteration
    // order.
    for (MetricCache<Cluster, Cluster.ClusterStat>.QueueEntry entry
        : CACHE.cache.values()) {

      StringBuilder row = new StringBuilder();
      ContextReport<Cluster, Cluster.ClusterStat> contextReport = entry.report;

      row.append("<tr><td>");
      row.append(contextReport.metricCtx.getContextKey());
      row.append("</td>");

      row.append("<td><pre>");
      for (Cluster.ClusterStat stat : contextReport.getAllStats()) {
        // Each stat's toString is followed by a newline, and the enclosing pre tag keeps those
        // line breaks visible.
        row.append(stat).append("\n");
      }
      row.append("</pre></td></tr>");
      writer.println(row.toString());

    }

    writer.println("</table>");
    writer.println("</p>");

    writer.println("</body></html>");
  }

}
