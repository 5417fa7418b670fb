/*
 * Serves a troubleshooting page that lists log4j loggers with their effective levels, and sets a
 * chosen logger's level while the program runs. The GET form names its fields logger and level,
 * and the POST handler reads exactly those two parameters, so renaming one side means renaming the
 * other.
 */
package com.wellerix.enterprise;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This servlet allows the configuration of a logger on the fly for troubleshooting.
 */
public class LoggerServlet extends HttpServlet {

  private static final long serialVersionUID = -6967549164914957067L;

  /**
   * Returns the name up to the last dot, one level up: "a.b.c" gives "a.b", and a name with no dot
   * gives null.
   */
  private String getLogicalParent(String loggerName) {
    int idx = loggerName.lastIndexOf(".");
    if (idx == -1) {
      return null;
    }
    return loggerName.substring(0, idx);
  }

  /** Escapes text so it can be written into HTML content or attribute values. */
  private static String escapeHtml(String text) {
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped a second time: "<" becomes "&lt;", not "&amp;lt;".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @SuppressWarnings("unchecked")
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setContentType("text/html");
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.getWriter().println(
        "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n"
            + "<html><head><title>CMON Logger Config</title></head>\n"
            + "<body><form action=\"#\" method=\"POST\">\n"
        + "Logger: <select name=\"logger\">");
    // The TreeMap keeps names sorted and unique, so options appear in alphabetical order and a
    // parent already added is not added again.
    TreeMap<String, String> loggerMap = new TreeMap<String, String>();

    Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
    while (loggers.hasMoreElements()) {
      Logger logger = loggers.nextElement();
      loggerMap.put(logger.getName(), logger.getEffectiveLevel().toString());

      String parentName = getLogicalParent(logger.getName());
      // Only the immediate parent is added. Logger.getLogger returns that logger and creates it if
      // log4j has none, so a parent that has never been configured still gets an option.
      if (parentName != null && !loggerMap.containsKey(parentName)) {
        Logger parent = Logger.getLogger(parentName);
        loggerMap.put(parentName, parent.getEffectiveLevel().toString());
      }
    }

    for (Map.Entry<String, String> entry : loggerMap.entrySet()) {
      String name = escapeHtml(entry.getKey());
      resp.getWriter().println("<option value=\"" + name + "\">" + name + " - " + entry.getValue() + "</option>");
    }

    resp.getWriter().println("</select><br/>\n"
        + "Level:<br/>");

    // These values come back as the level parameter and are parsed by Level.toLevel in doPost.
    String[] levels = new String[] { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
    for (String lvl: levels) {
    resp.getWriter().println(
        "<input type=\"radio\" name=\"level\" value=\"" + lvl + "\"/>" + lvl + "<br/>");
    }

    resp.getWriter().println("<input type=\"submit\">\n"
        + "</form>");

  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String loggerName = req.getParameter("logger");
    // A missing or empty parameter ends the request with a ServletException before any level is
    // changed.
    if (loggerName == null || loggerName.isEmpty()) {
      throw new ServletException("Logger name is not set");
    }

    String levelName = req.getParameter("level");
    if (levelName == null || levelName.isEmpty()) {
      throw new ServletException("Level is not set");
    }

    Level	level = Level.toLevel(levelName);
    if (level == null) {
      throw new ServletException("'" + levelName + "' is not valid");
    }

    LogManager.getLogger(loggerName).setLevel(level);
    resp.getWriter().println("Ok. " + escapeHtml(loggerName) + " set to " + escapeHtml(levelName));
  }
}
