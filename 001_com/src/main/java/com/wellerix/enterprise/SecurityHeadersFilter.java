/*
 * Adds anti-framing and no-sniff headers to every response that passes this filter, before the
 * rest of the chain runs, so the headers are in place before any downstream code can commit the
 * response.
 */
package com.wellerix.enterprise;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/*
  Sets various security related headers to all responses.
 */
public class SecurityHeadersFilter implements Filter {

  private void addHeaders(HttpServletResponseWrapper responseWrapper) {
    // Forbid framing of the pages and loading of content from other origins
    responseWrapper.addHeader("X-Frame-Options", "DENY");
    // Restricts content to the page's own origin and, like the header above, forbids any ancestor
    // from framing the page.
    responseWrapper.addHeader("Content-Security-Policy",
        "default-src 'self'; frame-ancestors 'none';");
    responseWrapper.addHeader("X-Content-Type-Options", "nosniff");
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // no-op
  }

  @Override
  public void doFilter(
      ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
      throws IOException, ServletException { // NOPMD
    // The wrapper forwards every call to the real response, so headers added through it land on
    // that response.
    HttpServletResponseWrapper responseWrapper = new HttpServletResponseWrapper(
        (HttpServletResponse) servletResponse);
    addHeaders(responseWrapper);

    // The chain gets the wrapper, and addHeader appends, so a later add of the same header gives a
    // second value.
    filterChain.doFilter(servletRequest, responseWrapper);
  }

  @Override
  public void destroy() {
    // no-op
  }
}
