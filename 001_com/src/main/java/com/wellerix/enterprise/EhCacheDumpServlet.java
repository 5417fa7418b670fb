/*
 * Debug page that, on every GET, renders one HTML table per EhCache manager listed in
 * CacheManager.ALL_CACHE_MANAGERS, with a row per cache showing its size and its hit, miss and
 * eviction counts from the cache's statistics gateway.
 */
package com.wellerix.enterprise;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.statistics.StatisticsGateway;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Debug page: the caches of every EhCache manager of the process, with their sizes and hit and
 * miss counts.
 */
public class EhCacheDumpServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    resp.setContentType("text/html");
    resp.setStatus(HttpServletResponse.SC_OK);
    PrintWriter pw = resp.getWriter();
    pw.println("<html><head><title>EhCache</title></head><body>");
    for (CacheManager manager : CacheManager.ALL_CACHE_MANAGERS) {
      // Manager and cache names are HTML-escaped; the numbers are written as they are.
      pw.println("<h2>" + StringEscapeUtils.escapeHtml(manager.getName()) + "</h2>");
      pw.println("<table border=\"1\"><tr><th>Cache</th><th>Size</th><th>Hits</th>"
          + "<th>Misses</th><th>Evictions</th></tr>");
      String[] names = manager.getCacheNames();
      // Sorts the names so rows appear in alphabetical order, whatever order the manager returns
      // them in.
      Arrays.sort(names);
      for (String name : names) {
        Ehcache cache = manager.getEhcache(name);
        // A name with no cache behind it at lookup time, for example one removed meanwhile, yields
        // null; that row is skipped rather than failing the page.
        if (cache == null) {
          continue;
        }
        StatisticsGateway stats = cache.getStatistics();
        pw.println("<tr><td>" + StringEscapeUtils.escapeHtml(name) + "</td><td>"
            + cache.getSize() + "</td><td>" + stats.cacheHitCount() + "</td><td>"
            + stats.cacheMissCount() + "</td><td>" + stats.cacheEvictedCount() + "</td></tr>");
      }
      pw.println("</table>");
    }
    pw.println("</body></html>");
  }
}
