/*
 * Serves an HTML page with one table row per host from DBQuery.getAllHosts(true). The stat columns
 * are filled from the shared HostStatCache singleton's report for that host name. Only the host
 * name is passed through escapeHtml; the metric values are written as returned.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.DBQuery;
import com.wellerix.cmon.domain.Host;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HostInfoServlet extends HttpServlet {
    
    static final HostStatCache CACHE = HostStatCache.getSingleton();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Set before the first getWriter call, since the servlet API ignores the character
        // encoding once the writer has been obtained.
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().println("<html><head><title>CMON Host Stats</title></head><body>");

        // getWriter returns the same writer each time, so this writer and the opening and closing
        // tags written via response.getWriter() go to one stream in order.
        PrintWriter writer = response.getWriter();
        writer.println("<h1>Host Stats</h1>");
        writer.println("<table border=\"1\"><thead><tr>");
        writer.println("<td>Hostname</td>");
        writer.println("<td>Num CPUs</td>");
        writer.println("<td>Total Memory</td>");
        writer.println("<td>Swap Total</td>");
        writer.println("<td>Map Slots Total</td>");
        writer.println("<td>Map Slots Used</td>");
        writer.println("<td>Reduce Slots Total</td>");
        writer.println("<td>Reduce Slots Used</td>");
        writer.println("</tr></thead><tbody>");

        for (Host host : DBQuery.getAllHosts(true)) {
            writer.println("<tr>");
            // Looked up by the host's name string, so hosts are matched to cache entries by name.
            ContextReport<Host, Host.HostStat> hostReport =  CACHE.getMetricContext(host.getHostName());
            writer.print("<td>" + escapeHtml(host.getHostName()) + "</td>");
            // Metric ids in the same order as the column headers above
            writer.println("<td>" + hostReport.getMetricId(7) + "</td>");
            writer.println("<td>" + hostReport.getMetricId(8) + "</td>");
            writer.println("<td>" + hostReport.getMetricId(9) + "</td>");
            writer.println("<td>" + hostReport.getMetricId(4) + "</td>");
            writer.println("<td>" + hostReport.getMetricId(3) + "</td>");
            writer.println("<td>" + hostReport.getMetricId(6) + "</td>");
            writer.println("<td>" + hostReport.getMetricId(5) + "</td>");
            writer.println("</tr>");
        }

        writer.println("</tbody></table>");

        response.getWriter().println("</body></html>");
    }

    /**
     * Replaces four characters, with & going first so the entities added by later replacements are
     * not escaped again: "<" becomes "&lt;" rather than "&amp;lt;". Null comes back as null, which
     * string concatenation prints as "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
