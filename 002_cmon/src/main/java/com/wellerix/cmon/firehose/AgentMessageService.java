/*
 * Runs an embedded Jetty HTTP server that receives Avro RPCs from agents and passes them to an
 * AgentMessageServiceHandler bound to the firehose pipeline. startService builds the thread pool,
 * the connector, the Avro responder servlet and a byte-counting filter, then starts a rate
 * monitor. stopService stops the monitor and then the server. The message counts and last-heard
 * time come from the handler and the byte count from the filter, and reportState prints them all
 * as HTML-ish text.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.RateMonitor;
import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.HttpServerUtil;
import com.wellerix.enterprise.SafeAvroResponderServlet;
import com.wellerix.enterprise.trace.AvroTracePlugin;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.avro.ipc.specific.SpecificResponder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentMessageService extends EnterpriseService {

  private static Logger LOG = LoggerFactory.getLogger(AgentMessageService.class);
  private final String host;
  private final int port;
  private final FirehosePipeline pipeline;
  private final AgentMessageServiceHandler handler;
  private final RateMonitor rateMonitor;
  private Server httpServer;
  /**
   * Null until startService, so getNumBytesSeen reports 0 before the server is started.
   */
  private FilterHolder servletFilterHolder;

  /**
   * Counts request body bytes after the downstream servlet has handled each request; if the chain
   * throws, that request is not counted.
   */
  public static class AgentMessageServiceServletFilter implements Filter {

    /**
     * Atomic because requests run concurrently on the pool's threads.
     */
    private AtomicLong bytesSeen = new AtomicLong();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
      // go down the chain
      chain.doFilter(request, response);

      // the content length is -1 when it is unknown
      int contentLength = request.getContentLength();
      // A length of 0 adds nothing, and requests without a declared length are not counted at all.
      if (contentLength > 0) {
        bytesSeen.addAndGet(contentLength);
      }
    }

    @Override
    public void destroy() {
    }

    public long getBytesSeen() {
      return bytesSeen.get();
    }

  }

  /**
   * Host and port come from the configuration, and the remaining server settings are read from the
   * configuration singleton in startService.
   */
  public AgentMessageService(CMONConfiguration cmonConfig, FirehosePipeline pipeline) {
    this(cmonConfig.getFirehoseServerHost(), cmonConfig.getFirehoseServerPort(),
            pipeline);
  }

  @VisibleForTesting
  public AgentMessageService(String host, int port, FirehosePipeline pipeline) {
    super("Agent Message Service");
    this.pipeline = pipeline;
    // The pipeline is registered as a dependency of this service, and it is also the target of
    // every handled message.
    addDependency(this.pipeline);
    this.host = host;
    this.port = port;
    handler = new AgentMessageServiceHandler(pipeline);
    // The rate is derived from the number of RPCs received, not from the number of messages they
    // carry.
    rateMonitor = new RateMonitor("RateMonitor-AgentMessageService") {

      @Override
      protected long getEventCount() {
        return AgentMessageService.this.getNumAgentMessagesRPCsReceived();
      }
    };
  }

  public long getNumAgentMessagesReceived() {
    return handler.getNumAgentMessagesReceived();
  }

  public long getNumAgentMessagesRPCsReceived() {
    return handler.getNumAgentMessagesRPCsReceived();
  }

  public long getNumAgentMessagesOutsideAcceptanceWindow() {
    return handler.getNumAgentMessagesOutsideAcceptanceWindow();
  }

  public long getNumWriteRequestsOutsideAcceptanceWindow() {
    return handler.getNumWriteRequestsOutsideAcceptanceWindow();
  }

  public long getNumBytesSeen() {
    if (servletFilterHolder != null) {
      AgentMessageServiceServletFilter filter =
              (AgentMessageServiceServletFilter) servletFilterHolder.getFilter();
      return filter.getBytesSeen();
    } else {
      return 0L;
    }
  }

  public long getLastEventTime() {
    return handler.getLastHeard();
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    try {
      int maxThreads =
              CMONConfiguration.getSingleton().getFirehoseServerMaxThreads();
      // One acceptor and one selector take threads from this pool, so at least three threads leave
      // room to serve requests. A smaller value fails here and surfaces as an
      // EnterpriseServiceException.
      Preconditions.checkArgument(maxThreads >= 3);
      QueuedThreadPool qtp = new QueuedThreadPool();
      qtp.setName(getName());
      // Daemon threads do not keep the JVM alive on their own.
      qtp.setDaemon(true);
      qtp.setMaxThreads(maxThreads);
      // The same timeout is used for idle pool threads and for idle connections.
      qtp.setIdleTimeout(CMONConfiguration.getSingleton()
              .getFirehoseServerTimeoutMillis());
      httpServer = new Server(qtp);
      // one acceptor and one selector
      ServerConnector connector = new ServerConnector(httpServer, 1, 1);
      connector.setHost(host);
      connector.setPort(port);
      connector.setIdleTimeout(CMONConfiguration.getSingleton()
              .getFirehoseServerTimeoutMillis());
      // Avro calls of the AgentMessageServiceIPC protocol are dispatched to the handler's methods.
      SpecificResponder responder =
              new SpecificResponder(AgentMessageServiceIPC.class, handler);
      responder.addRPCPlugin(new AvroTracePlugin());
      Servlet servlet = new SafeAvroResponderServlet(responder);
      ServletContextHandler context = new ServletContextHandler(httpServer, "/");
      context.addServlet(new ServletHolder(servlet), "/*");
      HttpServerUtil.constrainHttpMethods(context);
      // The filter covers every path for both direct and included dispatches, and its holder is
      // kept so the byte count can be read later.
      servletFilterHolder = context.addFilter(AgentMessageServiceServletFilter.class,
              "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
      httpServer.addConnector(connector);
      httpServer.start();
    } catch (Exception e) {
      // Any setup or start failure is wrapped, and in that case the rate monitor is never started.
      throw new EnterpriseServiceException(e);
    }
    rateMonitor.start();
    LOG.info("Running Firehose server on " + port);
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // The monitor is stopped first, so it stops even when stopping the server fails.
    rateMonitor.stop();
    try {
      httpServer.stop();
    } catch (Exception e) {
      throw new EnterpriseServiceException(
              "Error stopping AgentMessageService on " + port, e);
    }
  }

  @Override
  public void reportState(PrintWriter writer) {
    writer.println("Listening for agent messages on port " + port + ".<br/>");
    final long now = System.currentTimeMillis();
    long last = getLastEventTime();
    if (last > 0) {
      // Whole seconds since the last message: 12500 ms elapsed prints 12.
      final long elapsed = (now - getLastEventTime()) / 1000;
      writer.println("Last agent message heard " + elapsed + " secs ago.<br/>");
    }
    writer.println("A total of " + getNumAgentMessagesRPCsReceived()
            + " agent message RPCs received.");
    writer.println("A total of " + getNumAgentMessagesReceived()
            + " agent messages received.");
    writer.println("A total of " + getNumAgentMessagesOutsideAcceptanceWindow()
            + " agent messages outside the acceptance window.");
    writer.println("A total of " + getNumWriteRequestsOutsideAcceptanceWindow()
            + " write requests outside the acceptance window.");
    writer.format("Current rate: %.2f rpcs/sec. Max rate: %.2f rpcs/sec.",
            rateMonitor.getRate(), rateMonitor.getMaxRate());
    // No line break is written after the totals.
    writer.format("Total bytes processed: " + getNumBytesSeen());
  }
}
