/*
 * Shared driver for command-line HBase poller runners. The constructor loads English messages and
 * takes the CMONConfiguration singleton and its Configuration. run first calls parse, which sets
 * the CDH version, secure-polling and hbck flags and writes SCM, jar-directory and RPC-timeout
 * overrides into that Configuration. It then builds a polling SCM proxy from the scm.server
 * properties. Finally it gets a poller from the subclass's createHBasePoller, wired to a
 * DummyTimeSeriesStore and a ConsoleEventPublisher, runs it once on an executor and waits for it.
 */
package com.wellerix.cmon.standalone;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.firehose.AbstractHBasePoller;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;

import java.io.IOException;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.OptionSpecBuilder;

import org.apache.commons.configuration.Configuration;

/**
 * Base class for commandline runners of HBase-related pollers. Allows
 * overriding some of the config options.
 */
public abstract class StandaloneHBasePoller {

  /**
   * CDH5 unless --cdh-version is given; also picks the executor created in run.
   */
  private CdhVersion cdhVersion = CdhVersion.CDH5;
  private boolean pollSecurely = false;

  private CMONConfiguration cmonConf;
  /**
   * The Configuration parse writes its overrides into.
   */
  private Configuration conf;

  /**
   * Protected so subclasses can read it in createHBasePoller; only parse assigns it.
   */
  protected boolean hbckCheckHdfs = false;

  public StandaloneHBasePoller() {
    // Messages are loaded in the constructor, before any poller or event text is produced.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
    cmonConf = CMONConfiguration.getSingleton();
    conf = cmonConf.getConfig();
  }

  protected void parse(String[] args) throws IOException {
    OptionParser parser = new OptionParser();
    OptionSpec<?> help = (OptionSpec<?>) parser.accepts("help");

    // joptsimple converts the argument to CdhVersion; a value it can't convert makes parse throw.
    ArgumentAcceptingOptionSpec<CdhVersion> cdhVersionSpec = parser.accepts(
      "cdh-version", "CDH version (default CDH5)").withRequiredArg()
      .ofType(CdhVersion.class);

    ArgumentAcceptingOptionSpec<Boolean> pollSecurelySpec = parser.accepts(
      "poll-securely", "Poll securely (default false)").withRequiredArg()
      .ofType(Boolean.class);

    ArgumentAcceptingOptionSpec<String> scmUrlSpec = parser.accepts("scm-url",
      "SCM url").withRequiredArg().ofType(String.class);

    ArgumentAcceptingOptionSpec<String> scmUserSpec = parser.accepts(
      "scm-user", "SCM user").withRequiredArg().ofType(String.class);

    ArgumentAcceptingOptionSpec<String> scmPassSpec = parser.accepts(
      "scm-pass", "SCM password").withRequiredArg().ofType(String.class);

    ArgumentAcceptingOptionSpec<String> cdh3DirSpec = parser.accepts(
      "cdh3-dir", "CDH3 jars directory").withRequiredArg()
      .ofType(String.class);

    ArgumentAcceptingOptionSpec<String> cdh4DirSpec = parser.accepts(
      "cdh4-dir", "CDH4 jars directory").withRequiredArg()
      .ofType(String.class);

    ArgumentAcceptingOptionSpec<Long> rpcTimeoutSpec = parser.accepts(
      "hbase-rpc-timeout", "HBase RPC timeout").withRequiredArg()
      .ofType(Long.class);

    // Takes no argument; the flag's presence alone turns the check on.
    OptionSpecBuilder hbckCheckHdfsOption = parser.accepts("hbck-check-hdfs",
      "Hbck check HDFS");

    OptionSet options = parser.parse(args);
    // Help prints usage and exits with status 1 before any option is applied.
    if (options.has(help)) {
      parser.printHelpOn(System.out);
      System.exit(1);
    }

    if (options.has(cdhVersionSpec)) {
      cdhVersion = options.valueOf(cdhVersionSpec);
    }

    if (options.has(pollSecurelySpec)) {
      pollSecurely = options.valueOf(pollSecurelySpec);
    }

    // Assigned whether or not the flag is present, so an absent flag always leaves it false.
    hbckCheckHdfs = options.has(hbckCheckHdfsOption);

    if (options.has(scmUrlSpec)) {
      // Clearing first matters because commons Configuration's addProperty appends to an existing
      // value, turning it into a list; clear then add leaves exactly the new value.
      conf.clearProperty("scm.server.url");
      conf.addProperty("scm.server.url", options.valueOf(scmUrlSpec));
    }
    if (options.has(scmUserSpec)) {
      conf.clearProperty("scm.server.user");
      conf.addProperty("scm.server.user", options.valueOf(scmUserSpec));
    }
    if (options.has(scmPassSpec)) {
      conf.clearProperty("scm.server.password");
      conf.addProperty("scm.server.password", options.valueOf(scmPassSpec));
    }

    if (options.has(cdh3DirSpec)) {
      conf.clearProperty("cdh3.jars.dir");
      conf.addProperty("cdh3.jars.dir", options.valueOf(cdh3DirSpec));
    }
    if (options.has(cdh4DirSpec)) {
      conf.clearProperty("cdh4.jars.dir");
      conf.addProperty("cdh4.jars.dir", options.valueOf(cdh4DirSpec));
    }
    if (options.has(rpcTimeoutSpec)) {
      conf.clearProperty("smon.hbase.client.rpc.timeout.ms");
      // Stored as a Long object, as joptsimple converted it.
      conf.addProperty("smon.hbase.client.rpc.timeout.ms",
        options.valueOf(rpcTimeoutSpec));
    }
  }

  protected abstract AbstractHBasePoller createHBasePoller(
    CMONConfiguration cmonConf,
    TimeSeriesStore tstore,
    PollingScmProxy scmProxy,
    CdhVersion cdhVersion,
    boolean pollSecurely,
    EventStorePublishAPI eventPublisher);

  public void run(String args[]) throws Exception {

    // Parsing must come first so the scm.server overrides are in the configuration before the
    // proxy reads them.
    parse(args);

    PollingScmProxy scmProxy = PollingScmProxy
      .createAndPopulate(
        cmonConf.getConfig().getString("scm.server.url"),
        cmonConf.getConfig().getString("scm.server.user"),
        cmonConf.getConfig().getString("scm.server.password"),
        cmonConf.getScmProxyTimeout(),
        cmonConf.getScmProxyPollInterval());

    // Writes go to the dummy store and are dropped; events are printed by the console publisher.
    final AbstractHBasePoller poller = createHBasePoller(cmonConf,
      new DummyTimeSeriesStore(),
      scmProxy,
      cdhVersion,
      pollSecurely,
      new ConsoleEventPublisher());

    // One round, on an executor whose context holds the client factories of the version.
    CdhExecutor executor = cmonConf.createCdhExecutor(cdhVersion, pollSecurely, 1);
    // get() makes run wait for the single poll before the finally block disposes the executor.
    try {
      executor.runTask(new Runnable() {
        @Override
        public void run() {
          poller.run();
        }
      }).get();
    } finally {
      // In finally, so the executor is released even when the poll or the wait throws.
      executor.dispose();
    }

  }

  /**
   * Prints each event's toString to standard output and always reports it as published.
   */
  public static class ConsoleEventPublisher implements EventStorePublishAPI {
    /**
     * Nothing to release, so closing does nothing.
     */
    public void closePublishAPI() throws IOException {

    }

    @Override
    public boolean publishEvent(Event event) throws IOException {
      System.out.println(event.toString());
      return true;
    }
  }

}
