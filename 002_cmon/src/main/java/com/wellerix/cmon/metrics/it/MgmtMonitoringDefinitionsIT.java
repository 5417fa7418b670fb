package com.wellerix.cmon.metrics.it;

import com.wellerix.common.Parser;
import com.wellerix.config.DefaultValidatorConfiguration;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.validation.DescriptorRunner;
import com.wellerix.validation.DescriptorValidator;
import com.wellerix.validation.ValidationRunner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Test used to validate that the build-time generated mdl for mgmt matches the version checked into the
 * project tree as a resource.
 * <p/>
 * This test verifies that the mgmt mdl in the tree at /compat/mgmt.mdl is valid and matches the generated
 * version, once the version string of the checked in mdl is replaced by the generated mdl's version.
 */
public class MgmtMonitoringDefinitionsIT {
  private static final Logger LOG = LoggerFactory.getLogger(MgmtMonitoringDefinitionsIT.class);

  /**
   * The location of the resource in the tree.
   *
   * @see #GENERATED_DEFINITIONS
   */
  private static final String MGMT_MDL_RESOURCE_LOCATION = "/compat/mgmt.mdl";

  /**
   * Location of the build-time generated MDL, read from a system property.
   */
  private static final String GENERATED_DEFINITIONS =
      System.getProperty("com.wellerix.cmon.metrics.it.MgmtMonitoringDefinitionsIntegrationTest.generatedMDL");

  /**
   * Version of the generated MDL from {@link #GENERATED_DEFINITIONS}, read from a system property.
   */
  private static final String MGMT_MDL_VERSION =
      System.getProperty("com.wellerix.cmon.metrics.it.MgmtMonitoringDefinitionsIntegrationTest.mgmtMdlVersion");

  /**
   * Pattern that is used to get the version from an MDL. Group 1 contains the "version" and the : and Group 2 has the
   * actual version, extracted from the model.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("(\"version\" : )\"(.*)\"");

  private Parser<ServiceMonitoringDefinitionsDescriptor> parser;
  private DescriptorValidator<ServiceMonitoringDefinitionsDescriptor> validator;
  private ValidationRunner runner;

  /**
   * Setup for mdl integration test.
   */
  @Before
  public void setupMgmtMonitoringDefinitionsITTest() {
    ApplicationContext ctx =
        new AnnotationConfigApplicationContext(DefaultValidatorConfiguration.class);

    parser = ctx.getBean("mdlParser", Parser.class);
    validator = ctx.getBean("serviceMonitoringDefinitionsDescriptorValidator", DescriptorValidator.class);
    runner = new DescriptorRunner(parser, validator);
  }

  /**
   * Uses the {@link #runner} to run all of the phases of the mdl verification.
   */
  @Test
  public void testMonitoringDefinitions() throws Exception {
    URL mgmtMdlResource = this.getClass().getResource(MGMT_MDL_RESOURCE_LOCATION);
    // The resource is read through its URL path as a plain file, so this only works when the
    // resource is unpacked on disk, not inside a jar.
    String checkedInMdl = FileUtils.readFileToString(new File(mgmtMdlResource.getPath()));
    // GENERATED_DEFINITIONS comes from a system property; if that property is not set, this File
    // constructor throws before any assertion runs.
    String generatedMdl = FileUtils.readFileToString(new File(GENERATED_DEFINITIONS));

    // 1.) make sure both files aren't null
    Assert.assertNotNull(checkedInMdl);
    // FileUtils returns a string or throws, so these asserts only document the expectation rather
    // than catching a missing file.
    Assert.assertNotNull(generatedMdl);

    // 2.) check that the checked in mdl, ie the mgmt mdl contained in the tree passes the validation
    // process. This lets us know if the current state of the mgmt mdl is compatible with the latest
    // version of the validation code.
    boolean validated = validateMdl(mgmtMdlResource.getPath(), MGMT_MDL_RESOURCE_LOCATION);
    // Validation runs on the untouched checked-in file, before its version string is rewritten
    // below.
    Assert.assertTrue("Checked in mgmt mdl is invalid!", validated);

    // 3.) replace the version in the checked in mdl with the version of the generated mdl so that
    // the two can be compared.
    Matcher matcher = VERSION_PATTERN.matcher(checkedInMdl);
    // find() must succeed before group(1) can be read; without a match, group(1) would throw
    // IllegalStateException instead of giving this message.
    Assert.assertTrue("Could not find the version string!", matcher.find());
    // Every match is rewritten, not only the first, and group(1) keeps the key text. For example,
    // "version" : "1.0" with MGMT_MDL_VERSION 2.0 becomes "version" : "2.0". Because ".*" is
    // greedy, a line with further quotes after the version would be captured up to its last quote.
    checkedInMdl = matcher.replaceAll(matcher.group(1) + "\"" + MGMT_MDL_VERSION + "\"");

    // 4.) verify that checked in mdl matches the generated mdl
    boolean areTheyDifferent = checkedInMdl.equals(generatedMdl);
    // if there are differences, validate the generated mdl too so that any problems in it get logged.
    if (!areTheyDifferent) {
      // The result is ignored; this call runs only so that validation errors in the generated file
      // get logged before the assertion below fails.
      validateMdl(GENERATED_DEFINITIONS, GENERATED_DEFINITIONS);
    }
    // Despite its name, areTheyDifferent is true when the two texts are equal, so the assertion
    // passes on a match.
    Assert.assertTrue(
        "Checked in resource at " + MGMT_MDL_RESOURCE_LOCATION + " is different than the generated source at " +
        GENERATED_DEFINITIONS + ". Please replace the existing checked-in resource " +
        "with the newer version.",
        areTheyDifferent);

  }

  /**
   * @param mdl      - path of the mdl to validate
   * @param location - location of the mdl. used for logging purposes.
   * @return whether the mdl is valid
   */
  private boolean validateMdl(String mdl, String location) throws IOException {
    Preconditions.checkNotNull(mdl);
    Preconditions.checkNotNull(location);
    StringWriter sw = new StringWriter();

    // Validation messages are collected in sw and are logged only when the run fails.
    boolean ret = runner.run(mdl, sw);
    if (!ret) {
      LOG.error("Mdl at " + location + " is invalid: \n" + sw.toString());
    }
    return ret;

  }
}
