/*
 * Runs an embedded Jetty server as an EnterpriseService. The constructor registers the status,
 * log-level and thread-time pages, and subclasses may add more with addServlet until
 * startService() creates the server. startService() then builds one connector (plain HTTP, or
 * HTTPS when TLS is enabled) and a servlet context with a security-headers filter, an optional
 * JavaMelody filter, the registered servlets, HTTP method limits and optional Basic sign-in. After
 * the start, a daemon thread may call log() on each LoggingServlet at a fixed period;
 * stopService() shuts that thread down before stopping Jetty.
 */
package com.wellerix.enterprise;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The debug web server of a daemon. "/" shows the status of the main service tree and links to
 * the other pages: the log level page, thread times, and the pages a subclass adds with
 * {@link #addServlet}. Servlets that implement {@link LoggingServlet} are also asked to log their
 * content every logging period.
 */
public class DebugServer extends EnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(DebugServer.class);

  /** A page whose content is also written to the log every logging period. */
  public interface LoggingServlet {
    void log();
  }

  /** HTTPS settings; when enabled the pages are served over HTTPS on its port only. */
  public static class TLSConfig {
    /**
     * The disabled default, used whenever a null TLSConfig is passed; its port and keystore fields
     * are read only when enabled is true, so they are never read here.
     */
    public static final TLSConfig NONE = new TLSConfig(false, -1, null, null, null, null);

    final boolean enabled;
    final int port;
    final String keystorePath;
    final String keystorePassword;
    final String keystoreType;
    /**
     * Comma-separated protocol names; blanks around entries are trimmed and empty entries dropped,
     * e.g. "TLSv1.2, ,TLSv1.3" yields two protocols. Null or empty leaves Jetty's defaults.
     */
    final String tlsVersions;

    public TLSConfig(boolean enabled, int port, String keystorePath, String keystorePassword,
        String keystoreType, String tlsVersions) {
      this.enabled = enabled;
      this.port = port;
      this.keystorePath = keystorePath;
      this.keystorePassword = keystorePassword;
      this.keystoreType = keystoreType;
      this.tlsVersions = tlsVersions;
    }
  }

  /**
   * Sign-in settings. The sign-in service itself is not part of this program: when enabled, the
   * pages ask for HTTP Basic credentials, checked against the users of the JSON classpath resource
   * {@code {"users": {"name": "password", ...}}}.
   */
  public static class SSOConfig {
    /**
     * Disabled default, substituted for a null SSOConfig.
     */
    public static final SSOConfig NONE = new SSOConfig(false, null);

    final boolean enabled;
    /**
     * Classpath resource name, resolved through the thread's context class loader when the server
     * starts.
     */
    final String jsonFile;

    public SSOConfig(boolean enabled, String jsonFile) {
      this.enabled = enabled;
      this.jsonFile = jsonFile;
    }
  }

  private final String host;
  private final int port;
  private final boolean enableJavaMelody;
  private final EnterpriseService mainService;
  private final String displayName;
  private final Duration loggingPeriod;
  private final TLSConfig tlsConfig;
  private final SSOConfig ssoConfig;
  /**
   * Linked, so servlets are handed to Jetty in the order added; putting a path again replaces the
   * earlier servlet but keeps its original position.
   */
  private final Map<String, HttpServlet> servlets = Maps.newLinkedHashMap();

  /**
   * Null until startService() and again after stopService(); addServlet relies on this to refuse
   * registrations while the server exists.
   */
  private Server server;
  private ScheduledExecutorService loggingExecutor;

  public DebugServer(String host, int port, boolean enableJavaMelody,
      EnterpriseService mainService, String name, TLSConfig tlsConfig) {
    // A null logging period turns the periodic logging off, and SSO stays off.
    this(host, port, enableJavaMelody, mainService, name, null, tlsConfig, SSOConfig.NONE);
  }

  public DebugServer(String host, int port, boolean enableJavaMelody,
      EnterpriseService mainService, String name, Duration loggingPeriod, TLSConfig tlsConfig,
      SSOConfig ssoConfig) {
    super("DebugServer");
    this.host = host;
    this.port = port;
    this.enableJavaMelody = enableJavaMelody;
    this.mainService = mainService;
    this.displayName = name;
    this.loggingPeriod = loggingPeriod;
    this.tlsConfig = tlsConfig == null ? TLSConfig.NONE : tlsConfig;
    this.ssoConfig = ssoConfig == null ? SSOConfig.NONE : ssoConfig;
    // Registered here, so a subclass can replace one of them by calling addServlet with the same
    // path before the start.
    addServlet(new StatusServlet(), "/");
    addServlet(new LoggerServlet(), "/logLevel");
    addServlet(new ThreadTimeServlet(), "/threadTime");
  }

  /** Serves the servlet at the path; call before the server starts. */
  public void addServlet(HttpServlet servlet, String path) {
    // Servlets are handed to Jetty only in startService(), so a servlet added now would not be
    // served by the running server; the call throws IllegalStateException instead.
    Preconditions.checkState(server == null, "the debug server is already started");
    servlets.put(path, servlet);
  }

  /** Links (path without the leading slash, to label) listed on the status page. */
  protected Map<String, String> getAdditionalDebugLinks() {
    return ImmutableMap.of();
  }

  protected Collection<LoggingServlet> getLoggingServlets() {
    // Picks, in registration order, the registered servlets that also implement LoggingServlet;
    // the copy keeps later addServlet calls from changing the result.
    return ImmutableList.copyOf(Iterables.filter(servlets.values(), LoggingServlet.class));
  }

  /** Writes the body of the status page. */
  protected void printStatus(PrintWriter pw) {
    pw.println("<h1>" + StringEscapeUtils.escapeHtml(displayName) + "</h1>");
    pw.println("<ul>");
    pw.println("<li><a href=\"logLevel\">Log Levels</a></li>");
    pw.println("<li><a href=\"threadTime\">Thread Times</a></li>");
    // The JavaMelody link appears only under the same condition that installs its filter in
    // startService().
    if (enableJavaMelody && JavaMelodyFacade.isAvailable()) {
      pw.println("<li><a href=\"monitoring\">JavaMelody</a></li>");
    }
    for (Map.Entry<String, String> link : getAdditionalDebugLinks().entrySet()) {
      pw.println("<li><a href=\"" + StringEscapeUtils.escapeHtml(link.getKey()) + "\">"
          + StringEscapeUtils.escapeHtml(link.getValue()) + "</a></li>");
    }
    pw.println("</ul>");
    if (mainService != null) {
      // Prints the main service's whole dependency tree through EnterpriseService.status; with no
      // main service, only the links are shown.
      mainService.status(pw);
    }
  }

  private class StatusServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
      resp.setContentType("text/html");
      resp.setStatus(HttpServletResponse.SC_OK);
      PrintWriter pw = resp.getWriter();
      pw.println("<html><head><title>" + StringEscapeUtils.escapeHtml(displayName)
          + "</title></head><body>");
      printStatus(pw);
      pw.println("</body></html>");
    }
  }

  @Override
  public synchronized void startService() throws EnterpriseServiceException {
    try {
      server = new Server();
      ServerConnector connector;
      // HTTPS path: the key store comes from the TLS settings, the optional type and protocol list
      // override Jetty's defaults, and the connector speaks TLS, then HTTP/1.1, on the TLS port.
      if (tlsConfig.enabled) {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(tlsConfig.keystorePath);
        ssl.setKeyStorePassword(tlsConfig.keystorePassword);
        if (tlsConfig.keystoreType != null && !tlsConfig.keystoreType.isEmpty()) {
          ssl.setKeyStoreType(tlsConfig.keystoreType);
        }
        if (tlsConfig.tlsVersions != null && !tlsConfig.tlsVersions.isEmpty()) {
          ssl.setIncludeProtocols(Iterables.toArray(Splitter.on(',').trimResults()
              .omitEmptyStrings().split(tlsConfig.tlsVersions), String.class));
        }
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
            new HttpConnectionFactory(https));
        connector.setPort(tlsConfig.port);
      } else {
        connector = new ServerConnector(server);
        connector.setPort(port);
      }
      // The same host applies to either connector; only one connector is ever added, so HTTP and
      // HTTPS are never served together.
      connector.setHost(host);
      server.addConnector(connector);

      ServletContextHandler context = new ServletContextHandler(
          ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
      context.setContextPath("/");
      // The headers filter is added first, so it runs ahead of JavaMelody and every servlet on
      // each request.
      context.addFilter(new FilterHolder(new SecurityHeadersFilter()), "/*",
          EnumSet.of(DispatcherType.REQUEST));
      if (enableJavaMelody && JavaMelodyFacade.isAvailable()) {
        Filter melody = JavaMelodyFacade.createFilter();
        // createFilter may return null even when JavaMelody is reported available; the pages then
        // run without it.
        if (melody != null) {
          context.addFilter(new FilterHolder(melody), "/*", EnumSet.of(DispatcherType.REQUEST));
        }
      }
      for (Map.Entry<String, HttpServlet> e : servlets.entrySet()) {
        context.addServlet(new ServletHolder(e.getValue()), e.getKey());
      }
      HttpServerUtil.constrainHttpMethods(context);
      if (ssoConfig.enabled) {
        // Replaces the context's security handler with one that asks for Basic credentials on
        // every path.
        context.setSecurityHandler(createSignInHandler(ssoConfig.jsonFile));
      }
      server.setHandler(context);
      server.start();
    } catch (Exception e) {
      // Any failure while building or starting Jetty is wrapped, naming the port actually used.
      throw new EnterpriseServiceException("Could not start the debug server on port "
          + (tlsConfig.enabled ? tlsConfig.port : port), e);
    }

    Collection<LoggingServlet> loggers = getLoggingServlets();
    // Logging is scheduled only with a positive period and at least one LoggingServlet; e.g. a
    // 60-second period calls each log() first after 60 seconds, then every 60 seconds.
    if (loggingPeriod != null && loggingPeriod.getMillis() > 0 && !loggers.isEmpty()) {
      // A daemon thread, so it does not keep the JVM alive if stopService() is never called.
      loggingExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
          .setDaemon(true).setNameFormat("DebugServer-logging-%d").build());
      final Collection<LoggingServlet> toLog = ImmutableList.copyOf(loggers);
      loggingExecutor.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          for (LoggingServlet servlet : toLog) {
            // Each servlet's failure is caught and logged, so one failing log() neither skips the
            // others nor cancels the schedule; scheduleAtFixedRate suppresses all later runs once
            // a run throws.
            try {
              servlet.log();
            } catch (RuntimeException e) {
              LOG.warn("Logging servlet failed", e);
            }
          }
        }
      }, loggingPeriod.getMillis(), loggingPeriod.getMillis(), TimeUnit.MILLISECONDS);
    }
    LOG.info("Debug server listening on {}:{}", host,
        tlsConfig.enabled ? tlsConfig.port : port);
  }

  /**
   * Builds a Basic-auth handler from a classpath JSON file: each field under "users" becomes a
   * user with role "debug", the field value being the password. Without a "users" object no user
   * is loaded and no credentials are accepted; a resource not found throws IOException, which
   * startService() wraps.
   */
  private static ConstraintSecurityHandler createSignInHandler(String jsonFile)
      throws IOException {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    UserStore users = new UserStore();
    try (InputStream in = cl.getResourceAsStream(jsonFile)) {
      if (in == null) {
        throw new IOException("Sign-in configuration " + jsonFile + " is not on the classpath");
      }
      JsonNode root = new ObjectMapper().readTree(in);
      Iterator<Map.Entry<String, JsonNode>> it = root.path("users").fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> user = it.next();
        users.addUser(user.getKey(), new Password(user.getValue().asText()),
            new String[] {"debug"});
      }
    }
    HashLoginService login = new HashLoginService("debug");
    login.setUserStore(users);

    Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "debug");
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec("/*");

    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.setAuthenticator(new BasicAuthenticator());
    security.setLoginService(login);
    security.setRealmName("debug");
    security.addConstraintMapping(mapping);
    return security;
  }

  @Override
  public synchronized void stopService() throws EnterpriseServiceException {
    if (loggingExecutor != null) {
      // The logging thread is stopped before Jetty, and shutdownNow interrupts a run in progress.
      loggingExecutor.shutdownNow();
      loggingExecutor = null;
    }
    if (server != null) {
      try {
        server.stop();
      } catch (Exception e) {
        throw new EnterpriseServiceException("Could not stop the debug server", e);
      } finally {
        // Cleared even when stop fails, so addServlet works again and a later start builds a fresh
        // server.
        server = null;
      }
    }
  }

  @Override
  public void reportState(PrintWriter writer) {
    // Reports the port in use: the TLS port when HTTPS is on, else the plain one.
    writer.append("Serving on ").append(host).append(':')
        .append(String.valueOf(tlsConfig.enabled ? tlsConfig.port : port))
        .append(tlsConfig.enabled ? " (HTTPS)" : "");
  }
}
