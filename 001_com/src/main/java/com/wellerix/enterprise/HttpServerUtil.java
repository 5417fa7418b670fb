/*
 * Installs a servlet filter on a Jetty context that stops TRACE, TRACK and OPTIONS requests with a
 * 405 before any servlet sees them, and hands every other request down the filter chain unchanged.
 */
package com.wellerix.enterprise;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Helpers for the embedded Jetty servers.
 */
public class HttpServerUtil {
  /** Methods no servlet here serves and that only help probing a server. */
  static final Set<String> DISALLOWED_METHODS = ImmutableSet.of("TRACE", "TRACK", "OPTIONS");

  private HttpServerUtil() {
  }

  /**
   * Answers 405 to the {@link #DISALLOWED_METHODS} on every path of the context.
   */
  public static void constrainHttpMethods(ServletContextHandler context) {
    context.addFilter(new FilterHolder(new MethodFilter()), "/*",
        EnumSet.of(DispatcherType.REQUEST));
  }

  private static class MethodFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
      String method = ((HttpServletRequest) request).getMethod();
      // Upper-casing in the root locale lets "trace" or "Options" match the set as well, and keeps
      // the result from changing with the default locale's case rules.
      if (method != null && DISALLOWED_METHODS.contains(method.toUpperCase(Locale.ROOT))) {
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        // Returning without calling the chain ends the request here.
        return;
      }
      chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
  }
}
