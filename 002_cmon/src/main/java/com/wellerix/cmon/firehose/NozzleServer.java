/*
 * Serves a NozzleIPC implementation over Avro RPC on an embedded Jetty HTTP server. The
 * constructors chain down to a port and an implementation. The config-based path reads the port
 * from configuration, builds an InstrumentedNozzle, and optionally wraps it in a JavaMelody proxy.
 * startService builds the thread pool, connector and servlet and starts Jetty. stopService stops
 * Jetty if startService created it, and reportState writes HTML status lines.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.kaiser.HealthReportProvider;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.HttpServerUtil;
import com.wellerix.enterprise.JavaMelodyFacade;
import com.wellerix.enterprise.SafeAvroResponderServlet;
import com.wellerix.enterprise.trace.AvroTracePlugin;
import com.google.common.base.Preconditions;

import java.io.PrintWriter;

import javax.servlet.Servlet;

import org.apache.avro.ipc.specific.SpecificResponder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NozzleServer extends EnterpriseService {
  static Logger LOG = LoggerFactory.getLogger(NozzleServer.class);
  static Logger PERF_LOG = LoggerFactory.getLogger(NozzleServer.class
      + ".perf");

  private static final int DEFAULT_PORT = 9998;

  private final NozzleIPC nozzleImpl;
  private Server httpServer;
  private final int port;
  /**
   * Both values are read when the class loads, so reportState shows the graph-point limit that was
   * in effect at that moment.
   */
  private static CMONConfiguration CONFIG = CMONConfiguration.getSingleton();
  static int MAX_GRAPH_POINTS = CONFIG.getMaxGraphPoints();

  public NozzleServer(int port, NozzleIPC impl) {
    super("Avro Nozzle Server");
    this.port = port;
    this.nozzleImpl = impl;
  }

  /**
   * Create a new nozzle server instance.
   *
   * @param timeSeriesStore
   *          The backing data store.
   * @param pipelineType
   *          The type of the firehose pipeline.
   * @param healthProvider
   *          A health provider
   * @param queryManager
   *          The Impala query manager
   * @param applicationManager
   *          The YARN application manager
   * @param subjectRecordStore
   *          The subject record store
   * @param port
   *          The port on which to start listening.
   * @param scmProxy
   *          The SCM proxy
   */
  public NozzleServer(TimeSeriesStore timeSeriesStore,
      FirehosePipeline.PipelineType pipelineType,
      HealthReportProvider healthProvider,
      ImpalaQueryManager queryManager,
      YarnApplicationManager applicationManager,
      LDBSubjectRecordStore subjectRecordStore, int port, PollingScmProxy scmProxy) {
    // Any JavaMelody wrapping is decided here, once, when the server is constructed.
    this(port,
         wrapWithJavaMelodyIfNecessary(
              new InstrumentedNozzle(timeSeriesStore,
                  pipelineType,
                  healthProvider,
                  queryManager,
                  applicationManager,
                  subjectRecordStore, scmProxy)));
  }

  /**
   * The configuration check runs at each call, and the proxy is cast back to NozzleIPC so the
   * responder can dispatch to it.
   */
  private static NozzleIPC wrapWithJavaMelodyIfNecessary(InstrumentedNozzle nozzle) {
    if (CMONConfiguration.getSingleton().useJavaMelody()) {
      return (NozzleIPC)JavaMelodyFacade.createProxy(nozzle);
    } else {
      return nozzle;
    }
  }

  public NozzleServer(TimeSeriesStore timeSeriesStore,
      FirehosePipeline.PipelineType pipelineType,
      HealthReportProvider healthProvider,
      ImpalaQueryManager impalaQueryManager,
      YarnApplicationManager yarnApplicationManager,
      LDBSubjectRecordStore subjectRecordStore,
      CMONConfiguration config, PollingScmProxy scmProxy) {
    // Reads the port from "nozzle.server.port" and falls back to 9998 when the key is absent.
    this(timeSeriesStore,
         pipelineType,
         healthProvider,
         impalaQueryManager,
         yarnApplicationManager,
         subjectRecordStore,
         config.getConfig().getInt("nozzle.server.port", DEFAULT_PORT),
         scmProxy);

  }

  @Override
  public void startService() throws EnterpriseServiceException {
    try {
      int maxThreads = CMONConfiguration.getSingleton().getNozzleMaxThreads();
      // The connector below takes one acceptor thread and one selector thread from this pool, so a
      // minimum of 3 leaves at least one thread for requests. A smaller value throws
      // IllegalArgumentException, which the catch block wraps.
      Preconditions.checkArgument(maxThreads >= 3);
      QueuedThreadPool qtp = new QueuedThreadPool();
      qtp.setName(getName());
      // Daemon threads do not keep the JVM alive on their own.
      qtp.setDaemon(true);
      qtp.setMaxThreads(maxThreads);
      qtp.setIdleTimeout(CMONConfiguration.getSingleton()
          .getNozzleThreadPoolMaxIdleTimeMs());
      httpServer = new Server(qtp);
      // The two 1 arguments are the acceptor count and the selector count.
      ServerConnector connector = new ServerConnector(httpServer, 1, 1);
      connector.setPort(port);

      // Avro calls are dispatched by reflection on the NozzleIPC interface to nozzleImpl, which
      // may be the JavaMelody proxy.
      SpecificResponder responder = new SpecificResponder(NozzleIPC.class,
          nozzleImpl);
      responder.addRPCPlugin(new AvroTracePlugin());
      Servlet servlet = new SafeAvroResponderServlet(responder);

      ServletContextHandler context = new ServletContextHandler(httpServer, "/");
      // Every request path reaches the single Avro servlet.
      context.addServlet(new ServletHolder(servlet), "/*");
      HttpServerUtil.constrainHttpMethods(context);
      httpServer.addConnector(connector);

      httpServer.start();
    } catch (Exception e) {
      // Any failure during setup or start reaches the caller as EnterpriseServiceException, so the
      // log line below is reached only after a successful start.
      throw new EnterpriseServiceException(e);
    }
    LOG.info("Running NozzleServer on port " + port);
  }

  /**
   * Stops the Jetty server, releasing its thread pool and listening port.
   */
  @Override
  public void stopService() {
    // httpServer is still null if startService never ran or failed before the Server was created.
    if (httpServer != null) {
      try {
        httpServer.stop();
      } catch (Exception e) {
        // Stop errors are logged rather than thrown, so shutdown of the service continues.
        LOG.warn("Error stopping NozzleServer on port " + port, e);
      }
    }
  }

  @Override
  public void reportState(PrintWriter writer) {
    // Lines end with <br/> because this output is rendered as HTML.
    writer.println("Running nozzle on port " + port + ".<br/>");
    writer.println("Maximum graph points is set to  " + MAX_GRAPH_POINTS  + ".<br/>");

    // Only the plain nozzle implementation can report its own state.
    if (nozzleImpl instanceof NozzleImpl) {
      ((NozzleImpl)nozzleImpl).reportState(writer);
    }
  }

  public int getPort() {
    return port;
  }

}
