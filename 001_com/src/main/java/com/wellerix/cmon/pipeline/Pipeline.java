package com.wellerix.cmon.pipeline;

import com.wellerix.cmon.RateMonitor;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A pipeline connecting a sequence of pipeline stages. Keeps track of
 * the pipeline as a whole and of the number of events it received.
 *
 */
public class Pipeline<T> extends EnterpriseService {

  final String name;

  /**
   * Constructs a pipeline with no stages.
   */
  public Pipeline(String name) {
    // Uses the pipeline name both as the service name and inside the rate monitor's name.
    super(name);
    this.name = name;
    // Must run after name is assigned, because the monitor's name is built from it.
    setupRateMonitor();
  }

  final LinkedList<PipelineStage<T>> stages = new LinkedList<PipelineStage<T>>();
  private PipelineStage<T> lastStage;

  /**
   * Adds a stage to the end of this pipeline. Note: This sets the forwarder of the stage
   * to the next stage in the pipeline.
   */
  public void addStage(PipelineStage<T> stage) {
    // Links the former last stage to the new one, so items flow through the stages in the order
    // they were added.
    if (lastStage != null) {
      lastStage.setNextStage(stage);
    }
    lastStage = stage;
    stages.add(stage);
    addDependency(stage);
  }
  /**
   * Adds a stage to the front of this pipeline. Note: This sets the forwarder of the stage
   * to the stage that was formerly first in this pipeline (if any).
   */
  public void addStageToFront(PipelineStage<T> stage) {
    // Like addStage, this registers a dependency. lastStage is only set when the pipeline was
    // empty, so a later addStage links the new stage after the true last stage.
    Preconditions.checkNotNull(stage);
    PipelineStage<T> first = stages.peekFirst();
    stages.offerFirst(stage);
    if (first != null) {
      stage.setNextStage(first);
    } else {
      lastStage = stage;
    }
    addDependency(stage);
  }

  /**
   * Its event count comes from numEvents, so the rate reflects items received by the pipeline, not
   * items processed by any stage.
   */
  private RateMonitor rateMonitor = null;

  private void setupRateMonitor() {
    rateMonitor = new RateMonitor("RateMonitor-" + name) {
      @Override
      protected long getEventCount() {
        return numEvents.get();
      }
    };
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    rateMonitor.start();
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    rateMonitor.stop();
  }

  @Override
  public void reportState(PrintWriter writer) {
    writer.println("<b>Pipeline stage summary:</b>");
    writer.println("<table><tr>");
    cell(writer, "name");
    cell(writer, "dropped");
    cell(writer, "skipped");
    cell(writer, "forwarded");
    cell(writer, "processed");
    cell(writer, "size");
    writer.println("</tr>");

    for (PipelineStage<?> stage : getStages()) {
      writer.println("<tr>");
      cell(writer, stage.getName());
      cell(writer, stage.getEventsDropped());
      cell(writer, stage.getEventsSkipped());
      cell(writer, stage.getEventsForwarded());
      cell(writer, stage.getEventsProcessed());
      cell(writer, stage.getInputQueueSize());
      writer.println("</tr>");
    }
    writer.println("</table>");
    writer.println("A total of " + numEvents.get() + " messages received.");
    writer.format("Current rate: %.2f msg/sec. Max rate: %.2f msg/sec.", rateMonitor.getRate(),
        rateMonitor.getMaxRate());
  }

  /**
   * data must not be null; its toString is written without escaping.
   */
  private void cell(PrintWriter writer, Object data) {
    writer.append("<td>");
    writer.append(data.toString());
    writer.append("</td>");
  }

  public List<PipelineStage<T>> getStages() {
    return Collections.unmodifiableList(stages);
  }

  private final AtomicLong numEvents = new AtomicLong(0);
  /**
   * Enqueues a new item for processing by the pipeline.  Returns true if
   * the event was successfully enqueued. Will throw an
   * IllegalStateException if the pipeline has not been initialized.
   */
  public boolean receiveEvent(T event) {
    // The counter is incremented even when the first stage then declines the event, so the total
    // counts attempts.
    Preconditions.checkState(stages.size() > 0, "Pipeline not initialised");
    numEvents.incrementAndGet();
    return stages.get(0).enqueue(event);
  }

  /**
   * Executes this pipeline for the given event directly on the calling thread.
   * If used, this method should be used exclusively or after shutting down all
   * stages. Running it in parallel with other ways of driving the pipeline
   * can result in unpredictable interleavings and even deadlocks.
   *
   * If ItemRejectedException is thrown, then the pipeline
   * may not have completed processing all events.
   * @throws ItemRejectedException
   */
  public void receiveEventNoThreading(T event) throws ItemRejectedException {
    Preconditions.checkState(stages.size() > 0, "Pipeline not initialised");
    // Forwarding of events is taken care of by stages.
    stages.get(0).manualProcess(event);
  }

  /**
   * Stop the pipeline and process any events already enqueued. This method should
   * only be used when no more items are expected.
   *
   * If an ItemRejectedException is thrown, then the pipeline may not have completed
   * processing all events.
   *
   * @throws ItemRejectedException
   */
  public void stopAndFlush() throws ItemRejectedException {
    // Stopping every stage first terminates their executors, which manualProcess() requires.
    // Stopping also puts orphaned tasks back on each queue.
    Preconditions.checkState(stages.size() > 0, "Pipeline not initialised");
    for (PipelineStage<T> stage : stages) {
      stage.stopService();
    }

    int nProcessed = 0;
    // Processing one stage can enqueue items into a later stage's queue, so the loop repeats until
    // a full pass finds nothing. A stage that never empties keeps the loop running.
    do {
      nProcessed = 0;
      for (PipelineStage<T> stage : stages) {
        nProcessed += stage.manualProcess();
      }
    } while (nProcessed > 0);
  }
}
