package com.wellerix.navigator.analytics;

import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.QueryHandler;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that accepts HTTP requests to run analytics queries. Queries are
 * initiated by POSTing a JSON representation of an {@link AnalyticsQuery} to
 * the servlet. This servlet supports reading and writing information as JSON.
 * Query results are returned as an array of {@link DataTable} instances. If
 * there's an error, an HTTP 500 error with a message is sent.
 */
public class AnalyticsServlet extends HttpServlet {
  private static final Logger LOG = LoggerFactory
      .getLogger(AnalyticsServlet.class);

  private final QueryHandler queryHandler;

  private final ObjectMapper mapper;

  public AnalyticsServlet(QueryHandler handler) {
    this.queryHandler = handler;
    this.mapper = new ObjectMapper();
    this.mapper.registerModule(new JodaModule());
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    try {
      final AnalyticsQuery query = mapper.readValue(req.getInputStream(),
          AnalyticsQuery.class);
      // The parsed query is serialized again so the log shows the normalized form rather than the
      // raw body.
      String analyticsQueryString = mapper.writeValueAsString(query);
      LOG.debug("Executing the query for " + analyticsQueryString + ".");
      final Collection<DataTable> tables = queryHandler.executeQuery(query);
      // Results are streamed to the response; if writing fails after bytes are sent, sendError
      // below may fail because the response is committed.
      mapper.writeValue(resp.getOutputStream(), tables);
      LOG.debug("Executed the query for " + analyticsQueryString + ".");
    } catch (Throwable t) {
      String msg = "Error encountered in executing the analytics query.";
      LOG.error(msg, t);
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
    }
  }

}
