/*
 * Handles a POST carrying a binary Avro QAERequest by running the audit query on the request
 * thread and streaming each resulting event back through a separate writer thread. The two threads
 * share a bounded queue. The query handler, chosen by the servlet's QueryServletEnum, puts events
 * on it; doPost then adds an EofEvent and joins the writer. The writer must be running before the
 * query starts. It sends keep-alive events whenever the queue stays empty for a second, and it
 * interrupts the request thread if writing fails.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.nav.audit.AuditEventRegistry;
import com.wellerix.nav.audit.model.AuditEventModel;
import com.wellerix.nav.audit.model.DbAuditEventColumn;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.EofEvent;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.model.DbHBaseAuditEvent;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.wellerix.navigator.model.DbImpalaAuditEvent;
import com.wellerix.navigator.model.GenericAuditEvent;
import com.wellerix.navigator.model.ModelToDbMapper;
import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that executes audit event queries for a remote client's request
 * and streams the resulting events back.
 */
class QueryServlet extends HttpServlet {

  private static final long serialVersionUID = -2169923764226197843L;
  private static final Logger LOG = LoggerFactory.getLogger(QueryServlet.class);

  /**
   * Number of events written by the writer thread between explicit flushes
   * of the encoder.
   */
  private static final int EVENTS_BEFORE_FLUSH = 256;

  /**
   * The max number of events queued between the query thread and the writer
   * thread.
   */
  private static final int MAX_QUEUE_SIZE = 1024;

  /**
   * Number of ms the writer thread waits for an event in the queue before
   * sending a keep alive event.
   */
  private static final long KEEP_ALIVE_TIMEOUT_MS = 1000;

  private final EntityManagerFactory emf;
  private final PartitionDesignator designator;
  private final NavigatorCounters counters;
  /**
   * Fixed per servlet instance; it decides which handler runs the query and, for the non-generic
   * kinds, which service type and event class that handler gets.
   */
  private QueryServletEnum queryServlet;
  private final NavigatorScmProxy scmProxy;

  QueryServlet(EntityManagerFactory emf, PartitionDesignator designator,
      NavigatorCounters counters, QueryServletEnum queryServlet, NavigatorScmProxy scmProxy) {
    this.emf = emf;
    this.designator = designator;
    this.counters = counters;
    this.queryServlet = queryServlet;
    this.scmProxy = scmProxy;
  }

  /**
   * Each constant names a servlet kind and the event class its handler receives; every name except
   * GENERIC is also looked up by name in AuditEventRegistry.NonGenericServiceType, so those names
   * have to exist there.
   */
  enum QueryServletEnum {
    GENERIC(GenericAuditEvent.class),
    HDFS(DbHdfsAuditEvent.class),
    HIVE(DbHiveAuditEvent.class),
    HBASE(DbHBaseAuditEvent.class),
    IMPALA(DbImpalaAuditEvent.class);

    private Class<? extends NavigatorAuditEvent> auditEventClass;
    QueryServletEnum(Class<? extends NavigatorAuditEvent> auditEventClass) {
        this.auditEventClass = auditEventClass;
    }
    public Class<? extends NavigatorAuditEvent> getAuditEventClass() {
        return auditEventClass;
    }
  }

  private static AvroAuditEvent newAuditEvent(Object event) {
    return AvroAuditEvent.newBuilder().setEvent(event).build();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
  throws IOException {
    // 1) Receive engine/servlet invocation
    QAERequest request = null;
    // A body that cannot be read or decoded ends the request with a RuntimeException before the
    // writer thread or the counters are touched.
    try {
      request = AvroUtil.specificFromBinary(QAERequest.class,
          req.getInputStream());
    } catch (Exception e1) {
      throw new RuntimeException(e1);
    }

    // 2) Construct readers/writers for streaming response.
    SpecificDatumWriter<AvroAuditEvent> writer =
        new SpecificDatumWriter<AvroAuditEvent>(AvroAuditEvent.class);
    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(
        resp.getOutputStream(), null);
    // Bounded at MAX_QUEUE_SIZE, so a handler that produces faster than the client reads blocks in
    // put instead of holding every result in memory.
    BlockingQueue<AvroAuditEvent> queue =
        new ArrayBlockingQueue<AvroAuditEvent>(MAX_QUEUE_SIZE);
    resp.setContentType("application/octet-stream");
    WriterTask writerTask = new WriterTask(writer, encoder, queue);
    Thread writerThread = new Thread(writerTask);

    // Start the writer thread - ensuring it's started via a barrier
    // (wait/notify) in the writerTask thread - before starting the query, so
    // the writer is already polling the queue while the query fills it.
    synchronized (writerTask) {
      // The monitor is held while starting, so the writer's notifyAll in run cannot happen until
      // wait below releases it; the request thread therefore resumes only once the writer is
      // running.
      writerThread.start();
      try {
        writerTask.wait();
      } catch (InterruptedException ie) {
        throw Throwables.propagate(ie);
      }
    }
    // The active count is decremented in the finally block below, which runs whether the query
    // completes or fails.
    counters.incrementActiveReadRequests();
    counters.incrementReadRequests();

    // 3) Execute query.
    NavigatorEntityManager nem =
        new NavigatorEntityManager(emf, designator);
    AbstractQueryHandler servletHandler = newQueryServletHandler(nem, request,
        queryServlet, queue, scmProxy);
    try {
      nem.beginForRollbackAndReadonly();
      // The handler runs on this thread and fills the queue; a put blocks while the queue is full,
      // and it throws InterruptedException if the writer interrupts this thread after a write
      // error.
      nem.doWork(servletHandler);
      queue.put(newAuditEvent(EofEvent.newBuilder().build()));

      // Block until the writer thread has written the eof marker and
      // finished on its own.
      writerThread.join();
      // Clearing the reference tells the finally block that the writer has already ended and needs
      // no interrupt.
      writerThread = null;
      // The writer returns right after writing the EofEvent without flushing, so this flush is
      // what pushes the tail of the stream, including the EOF marker, to the client.
      encoder.flush();
    } catch (InterruptedException ie) {
      throw Throwables.propagate(ie);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      // The query is done, whether it completed or failed.
      counters.decrementActiveReadRequests();
      nem.close();
      // Still set only when the query or the join failed; the interrupt ends the writer's poll so
      // it stops sending keep-alives to a finished response.
      if (writerThread != null) {
        writerThread.interrupt();
      }
    }
  }

  private AbstractQueryHandler newQueryServletHandler(
      NavigatorEntityManager nem, QAERequest request,
      QueryServletEnum queryServletType, BlockingQueue<AvroAuditEvent> queue,
      NavigatorScmProxy scmProxy) {
    if (queryServletType == QueryServletEnum.GENERIC) {
      return new GenericQueryHandler(nem, request, queue, scmProxy, GenericAuditEvent.class);
    } else {
      return new NonGenericQueryHandler(nem, request, queue, scmProxy,
          AuditEventRegistry.NonGenericServiceType.valueOf(queryServletType.name()),
          queryServletType.getAuditEventClass());
    }
  }


  private static class WriterTask implements Runnable {
    /**
     * Captured at construction, which happens on the request thread in doPost, so this is the
     * thread to interrupt when writing fails.
     */
    private final Thread parent = Thread.currentThread();
    private final BinaryEncoder encoder;
    private final SpecificDatumWriter<AvroAuditEvent> writer;
    private final BlockingQueue<AvroAuditEvent> queue;
    WriterTask(SpecificDatumWriter<AvroAuditEvent> writer,
        BinaryEncoder encoder, BlockingQueue<AvroAuditEvent> queue) {
      this.writer = writer;
      this.encoder = encoder;
      this.queue = queue;
    }
    @Override
    public void run() {
      int count = 0;
      // Releases the request thread waiting in doPost; this has to happen before the first poll.
      synchronized (this) {
        notifyAll();
      }
      try {
        while (true) {
          AvroAuditEvent event = queue.poll(KEEP_ALIVE_TIMEOUT_MS,
              TimeUnit.MILLISECONDS);
          if (event == null) {
            // A wrapper with a null event is the keep-alive, and it is flushed at once so the
            // client sees traffic during a slow query.
            writer.write(newAuditEvent(null), encoder); // send keep alive
            encoder.flush();
          } else {
            writer.write(event, encoder);
            // Returns without counting or flushing; doPost does the final flush after join.
            if (event.getEvent() instanceof EofEvent) {
              return;
            }
          }
          // Keep-alives are counted too, so after 256 writes of any kind, for example 200 events
          // and 56 keep-alives, the encoder is flushed and the count restarts at zero.
          count++;
          if (count == EVENTS_BEFORE_FLUSH) {
            encoder.flush();
            count = 0;
          }
        }
      } catch (InterruptedException ie) {
        LOG.warn("Writer thread interrupted.");
      } catch (Exception e) {
        // Interrupting the request thread makes its pending queue.put or join throw, so the
        // request fails instead of waiting on a writer that has stopped.
        parent.interrupt();
        LOG.warn("Exception in event writer thread.", e);
      }
    }
  }

  private static final class GenericQueryHandler extends AbstractQueryHandler {
    /**
     * Set to each model in turn before its query runs, because mapResultRowToEvent binds rows with
     * whichever model is current; a handler therefore serves only one query at a time.
     */
    private AuditEventModel currentModel;

    public GenericQueryHandler(NavigatorEntityManager nem, QAERequest request,
        BlockingQueue<AvroAuditEvent> queue, NavigatorScmProxy scmProxy,
        Class<? extends NavigatorAuditEvent> auditEventClass) {
      super(nem, request, queue, scmProxy, auditEventClass);
    }

    @Override
    Object mapResultRowToEvent(Object[] rowValues) {
      return ModelToDbMapper.bindForSelect(currentModel, rowValues);
    }

    @Override
    public void execute(Connection connection) {
      Collection<String> requestedServiceTypes = getRequestedServiceTypes();
      Collection<String> excludedServiceTypes = getExcludedServiceTypes();

      // Models are tried in registry order. A model is skipped when the request excludes or does
      // not ask for its service type, or when its columns do not cover the request. The first
      // failing query stops the loop.
      for (AuditEventModel model : AuditEventRegistry.getInstance().getModels()) {
        currentModel = model;
        String modelServiceType = model.getServiceType();
        if (!isRequestApplicableForServiceType(modelServiceType, requestedServiceTypes, excludedServiceTypes)) {
          continue;
        }

        if (!isRequestForSupportedColumns(nem.getColumns(model, true))) {
          continue;
        }
        List<DbAuditEventColumn> columnsForSelect = nem.getColumnsForSelectQuery(model);
        try {
          executeQuery(columnsForSelect, auditEventClass, request, connection, modelServiceType);
        } catch (Throwable t) {
          LOG.error("Error querying for service type:" + modelServiceType, t);
          throw Throwables.propagate(t);
        }
      }
    }
  }

  private static final class NonGenericQueryHandler extends AbstractQueryHandler {
    private AuditEventRegistry.NonGenericServiceType serviceType;

    public NonGenericQueryHandler(NavigatorEntityManager nem, QAERequest request,
        BlockingQueue<AvroAuditEvent> queue, NavigatorScmProxy scmProxy,
        AuditEventRegistry.NonGenericServiceType serviceType,
        Class<? extends NavigatorAuditEvent> auditEventClass) {
      super(nem, request, queue, scmProxy, auditEventClass);
      // Derived by name from the servlet kind in newQueryServletHandler, so it is HDFS, HIVE,
      // HBASE or IMPALA; any other value would reach the default branch of mapResultRowToEvent.
      this.serviceType = serviceType;
    }

    @Override
    public void execute(Connection connection) {
      Collection<String> requestedServiceTypes = getRequestedServiceTypes();
      Collection<String> excludedServiceTypes = getExcludedServiceTypes();

      if (!isRequestApplicableForServiceType(serviceType.name(), requestedServiceTypes, excludedServiceTypes)) {
        return;
      }

      DbAuditEventColumn[] columnEnums = AuditEventRegistry.getDbAuditEventColumns(serviceType);
      if (!isRequestForSupportedColumns(Arrays.asList(columnEnums))) {
        return;
      }
      List<DbAuditEventColumn> columnsForSelect = Arrays.asList(columnEnums);

      try {
        executeQuery(columnsForSelect, auditEventClass, request, connection, serviceType.name());
      } catch (Throwable t) {
        LOG.error("Error querying.", t);
        throw Throwables.propagate(t);
      }
    }

    @Override
    Object mapResultRowToEvent(Object[] rowValues) {
      switch (serviceType) {
        case HDFS:
          return DbHdfsAuditEvent.buildAuditEvent(rowValues);
        case HIVE:
          return DbHiveAuditEvent.buildAuditEvent(rowValues);
        case HBASE:
          return DbHBaseAuditEvent.buildAuditEvent(rowValues);
        case IMPALA:
          return DbImpalaAuditEvent.buildAuditEvent(rowValues);
        default:
          throw new IllegalArgumentException();
      }
    }
  }
}
