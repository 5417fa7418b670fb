/*
 * Tracks the high-availability state (active, standby, not running or unknown) of each LLAMA role
 * in an Impala service and publishes it through KaiserSubjectRecordFactory in postWork. The
 * constructor takes a snapshot of the roles as LlamaStatus holders; doWork updates their haState
 * in place and postWork reads it, so that list is the state shared between the two calls. A single
 * Llama is never contacted: it counts as active if configured to generate metrics. With several,
 * the summary JSON of each running one is fetched and its llamaAMServerStatus mapped to a state,
 * with fetch or parse failures yielding UNKNOWN.
 */
package com.wellerix.cmon.firehose.polling.impala;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.polling.AbstractFirehoseCdhWork;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.impala.LlamaApplicationMasterHAState;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LlamaApplicationMasterStateFetcher extends AbstractFirehoseCdhWork<Void> {
  private static final Logger LOG = LoggerFactory.getLogger(LlamaApplicationMasterStateFetcher.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  /**
   * Exact, case-sensitive values of llamaAMServerStatus matched in parseLlamaHAState.
   */
  private static final String LLAMA_APPLICATION_MASTER_STATUS_ACTIVE = "active";
  private static final String LLAMA_APPLICATION_MASTER_STATUS_STANDBY = "standby";

  /**
   * Mutable holder for one role; haState starts as UNKNOWN, so a Llama that is never polled is
   * published as unknown.
   */
  private static class LlamaStatus {
    public LlamaApplicationMasterHAState haState;
    public final ReadOnlyRoleDescriptor llama;

    public LlamaStatus(ReadOnlyRoleDescriptor llama) {
      Preconditions.checkNotNull(llama);

      this.haState = LlamaApplicationMasterHAState.UNKNOWN;
      this.llama = llama;
    }
  }

  /**
   * Jackson binding for the inner summary object; unknown fields are ignored, so only
   * llamaAMServerStatus is read.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class SummaryDataNode {
    @JsonProperty
    public String llamaAMServerStatus;
  }

  /**
   * Top-level response; Jackson fills summaryDataNode through the setter for the summaryData
   * property and leaves it null if that property is absent.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class SummaryResponse {
    private SummaryDataNode summaryDataNode;

    @JsonProperty
    public void setSummaryData(SummaryDataNode summaryDataNode) {
      this.summaryDataNode = summaryDataNode;
    }
  }

  private final ReadOnlyScmDescriptorPlus descriptor;
  private final HttpConnectionConfigurator httpConnectionConfigurator;
  private final ImmutableList<LlamaStatus> llamas;
  private final CMONConfiguration config;

  public LlamaApplicationMasterStateFetcher(ReadOnlyServiceDescriptor service,
      ReadOnlyScmDescriptorPlus descriptor,
      CMONConfiguration config,
      HttpConnectionConfigurator httpConnectionConfigurator) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(config);

    // The roles are captured once, so Llamas added to the service later are not seen by this
    // instance.
    ImmutableList.Builder<LlamaStatus> b = ImmutableList.builder();
    for (ReadOnlyRoleDescriptor llama : 
      ReadOnlyScmDescriptorPlus.getRolesByType(service, "LLAMA")) {
      b.add(new LlamaStatus(llama));
    }

    this.llamas = b.build();
    this.descriptor = descriptor;
    this.config = config;
    this.httpConnectionConfigurator = httpConnectionConfigurator;
  }

  @Override
  public void preWork(FirehoseClientConfiguration hadoopConf) {
    // empty
  }

  @Override
  public Void doWork(FirehoseClientConfiguration hadoopConf, boolean isNewClientState) throws
      Exception {
    Preconditions.checkNotNull(hadoopConf);
    Preconditions.checkNotNull(isNewClientState);

    // With no Llamas there is nothing to update, and postWork publishes nothing.
    if (llamas.isEmpty()) {
      return null;
    }
    else if (1 == llamas.size()) {
      LlamaStatus llamaStatus = llamas.get(0);
      llamaStatus.haState = llamaStatus.llama.getConfiguredStatus().generatesMetrics() ?
        LlamaApplicationMasterHAState.ACTIVE :
        LlamaApplicationMasterHAState.NOT_RUNNING;
      return null;
    }

    for (LlamaStatus llamaStatus : llamas) {
      // Stopped roles are marked not running without a request; each running role costs one HTTP
      // fetch, made one after another.
      if (!llamaStatus.llama.getConfiguredStatus().generatesMetrics()) {
        llamaStatus.haState = LlamaApplicationMasterHAState.NOT_RUNNING;
        continue;
      }
      // getLlamaHAState catches fetch and parse failures, so one unreachable Llama gets UNKNOWN
      // without stopping the loop.
      llamaStatus.haState = getLlamaHAState(llamaStatus.llama);
    }

    return null;
  }

  @VisibleForTesting
  protected LlamaApplicationMasterHAState getLlamaHAState(ReadOnlyRoleDescriptor llama) {
    Preconditions.checkNotNull(llama);

    URL llamaUrl = descriptor.getLlamaApplicationMasterUrl(llama,
        "/json/v1/summary");
    // Without a URL for the role, its state cannot be checked.
    if (null == llamaUrl) {
      return LlamaApplicationMasterHAState.UNKNOWN;
    }

    InputStream in = null;
    try {
      in = getInputStream(llamaUrl);
      return parseLlamaHAState(llama, in);
    }
    catch (Exception ex){
      THROTTLED_LOG.info("Could not determine llama ha state for " + llama.getName(), ex);
      return LlamaApplicationMasterHAState.UNKNOWN;
    }
    finally {
      IOUtils.closeQuietly(in);
    }
  }

  @VisibleForTesting
  protected InputStream getInputStream(URL llamaUrl) throws IOException {
      // Uses the Llama timeout for both timeouts and passes false where the StateStore fetcher
      // passes the service's secure-web-UI flag; tests can override this method to feed canned
      // JSON.
      return UrlUtil.readUrlWithTimeouts(
        llamaUrl.toString(),
        config.getLlamaApplicationServerTimeoutMs(),
        config.getLlamaApplicationServerTimeoutMs(),
        httpConnectionConfigurator, UrlUtil.EMPTY_REQUEST_PROPERTIES, false);
    }

  private LlamaApplicationMasterHAState parseLlamaHAState(ReadOnlyRoleDescriptor llama, InputStream in) {
    Preconditions.checkNotNull(llama);
    Preconditions.checkNotNull(in);

    SummaryResponse response = JsonUtil2.valueFromStream(SummaryResponse.class, in);

    // Handles a body such as {"summaryData":{}}, where the status field stays null, by returning
    // UNKNOWN instead of failing on a null value.
    if (null == response.summaryDataNode || null == response.summaryDataNode.llamaAMServerStatus) {
      THROTTLED_LOG.info("Got partial llama summary response from: " + llama.getName());
      return LlamaApplicationMasterHAState.UNKNOWN;
    }

    String amStatus = response.summaryDataNode.llamaAMServerStatus;
    if (LLAMA_APPLICATION_MASTER_STATUS_ACTIVE.equals(amStatus)) {
      return LlamaApplicationMasterHAState.ACTIVE;
    }
    else if (LLAMA_APPLICATION_MASTER_STATUS_STANDBY.equals(amStatus)) {
      return LlamaApplicationMasterHAState.STANDBY;
    }
    else {
      // Any other value, for example "ACTIVE" in capitals, falls through to UNKNOWN.
      THROTTLED_LOG.info("Encountered an unknown llama application master status: " + amStatus);
    }

    return LlamaApplicationMasterHAState.UNKNOWN;
  }

  @Override
  public void postWork(FirehoseClientConfiguration hadoopConf) {
    // Publishes every Llama's state each cycle, including a state kept from an earlier cycle if
    // doWork did not update it.
    for (LlamaStatus llamaStatus : llamas) {
      KaiserSubjectRecordFactory.setLlamaApplicationMasterHAState(llamaStatus.llama.getName(), llamaStatus.haState);
    }
  }

  @Override
  public String getUserToImpersonate(FirehoseClientConfiguration conf) {
    return null;
  }

  @VisibleForTesting
  protected ImmutableList<LlamaStatus> getLlamasStatusses() {
    return llamas;
  }
}
