/*
 * Reports as plain text how many metrics a MetricMap holds in each group, then prints the whole
 * map as JSON. The counts are read from the map on every request. The JSON text is rendered once
 * in the constructor and reused, so every dump repeats the JSON as it was at construction.
 */
package com.wellerix.enterprise;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps the status of what is being collected.
 */
public class MetricsInfoServlet extends HttpServlet {

    private final MetricMap metricMap;
    private final String mapJson;

    public MetricsInfoServlet(MetricMap metricMap) {
        this.metricMap = metricMap;
        this.mapJson = JsonUtil.valueAsString(metricMap, true);
    }

    /**
     * Writes the host-side group sizes first, then one indented line per service and per role with
     * the size of its metric set, then the role directory count and the JSON. For example, a role
     * key r with three metrics prints "   r: 3" under " Role: ".
     */
    public void dump(PrintWriter sb) {
        sb.append("HMON Metric count by type:\n");
        sb.append(" Host: ");
        sb.append(Integer.toString(metricMap.getHostMetrics().size()));
        sb.append("\n");
        sb.append(" Disk: ");
        sb.append(Integer.toString(metricMap.getDiskMetrics().size()));
        sb.append("\n");
        sb.append(" FS: ");
        sb.append(Integer.toString(metricMap.getFsMetrics().size()));
        sb.append("\n");
        sb.append(" NIC: ");
        sb.append(Integer.toString(metricMap.getNicMetrics().size()));
        sb.append("\n");
        sb.append(" Host Directory: ");
        sb.append(Integer.toString(metricMap.getHostDirectoryMetrics().size()));

        sb.append("\n\n");
        sb.append("SMON Metric count by type:\n");
        sb.append(" Service: ");
        // An empty service map leaves " Service: " with nothing after it before the Role heading.
        for (Map.Entry<String, Set<MetricEnum>> service : metricMap.getServiceMetrics().entrySet()) {
            sb.append("\n   ");
            sb.append(service.getKey());
            sb.append(": ");
            sb.append(Integer.toString(service.getValue().size()));
        }
        sb.append("\n Role: ");
        for (Map.Entry<String, Set<MetricEnum>> role : metricMap.getRoleMetrics().entrySet()) {
            sb.append("\n   ");
            sb.append(role.getKey());
            sb.append(": ");
            sb.append(Integer.toString(role.getValue().size()));
        }
        sb.append("\n Role Directory: ");
        sb.append(Integer.toString(metricMap.getRoleDirectoryMetrics().size()));


        sb.append("\n\n");

        sb.append("Metric map:\n");
        sb.append(mapJson);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain");
        resp.setStatus(HttpServletResponse.SC_OK);
        // The content type and status are set before dump writes straight to the response writer.
        dump(resp.getWriter());

    }
}
