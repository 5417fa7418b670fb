package com.wellerix.csd.tools.codahale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * Base of the command-line tools that write the definitions of a component's Codahale metrics
 * (a CodahaleMetricDefinitionFixture) as JSON. The command-line options end up in config, keyed
 * by their long names.
 */
public abstract class AbstractCodahaleFixtureGenerator {
  /** Where the generated fixture is written. */
  protected static final Option OPT_GENERATED_OUPTUT = Option.builder("o")
      .longOpt("generated_output")
      .hasArg()
      .argName("file")
      .desc("the file the generated metric definitions are written to")
      .build();

  protected final Configuration config = new BaseConfiguration();

  protected AbstractCodahaleFixtureGenerator(String[] args) throws Exception {
    Options options = new Options();
    options.addOption(OPT_GENERATED_OUPTUT);
    // An unknown option or a missing argument makes parse throw, so construction fails.
    CommandLine commandLine = new DefaultParser().parse(options, args);
    for (Option option : commandLine.getOptions()) {
      // Only options given on the command line are stored, so an omitted option has no key at all
      // rather than a null value. For example, the key for -o is "generated_output".
      config.setProperty(option.getLongOpt(), option.getValue());
    }
  }
}
