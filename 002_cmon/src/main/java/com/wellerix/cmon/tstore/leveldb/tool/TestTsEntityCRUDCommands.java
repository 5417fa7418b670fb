/*
 * Tests the time-series entity commands of the LevelDB store tool, which list, create, update and
 * remove entities, against a metadata store in a temporary directory. setup creates the store with
 * a mocked descriptor, adds one host entity with a single attribute, and closes the store so each
 * command opens the directory itself. Results are checked through each command's ErrorCode and
 * through the captured text of the list command. testParseAttributes covers the attribute string
 * format: a semicolon separates pairs, a comma separates key from value, and a backslash escapes
 * either character.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.ErrorCode;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.TsCreateEntityCommandArgs;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.TsListEntitiesCommandArgs;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.TsRemoveEntityCommandArgs;
import com.wellerix.cmon.tstore.leveldb.tool.LDBStoreTool.TsUpdateEntityCommandArgs;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class TestTsEntityCRUDCommands {

  private File baseLdbDirectory;

  @BeforeClass
  public static void setupTestTsEntityCRUDCommands() {
    MonitoringTypes.touch();
  }

  @Before
  public void setup() throws IOException {
    this.baseLdbDirectory = Files.createTempDir();
    ReadOnlyScmDescriptorPlus mockDescriptor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
    // The cache is built on a Mockito mock, so the descriptor's methods return Mockito defaults
    // and nothing more.
    TimeSeriesEntityCache cache = new TimeSeriesEntityCache(mockDescriptor, 1);
    LDBTimeSeriesMetadataStore mdStore =
        new LDBTimeSeriesMetadataStore(baseLdbDirectory.getAbsolutePath(), cache);
    mdStore.initializeCache();

    // add one entity to the store
    mdStore.createTimeSeriesEntity(MonitoringTypes.HOST_ENTITY_TYPE, "host1",
        ImmutableMap.of("key", "value"));
    // Closing here leaves the directory free for the commands under test to open.
    mdStore.close();
  }

  @After
  public void cleanup() throws IOException {
    if (baseLdbDirectory != null) {
      FileUtils.deleteDirectory(baseLdbDirectory);
    }
  }

  private String getListCommandResponse() throws IOException {
    TsListEntitiesCommandArgs args = new TsListEntitiesCommandArgs();
    args.tsDirectory = baseLdbDirectory.getAbsolutePath();
    TsListEntitiesCommand listCommand = new TsListEntitiesCommand(args);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream printStream = new PrintStream(baos);

    // outStream is static, so this redirects the output of every TsListEntitiesCommand into the
    // buffer until it is assigned again.
    TsListEntitiesCommand.outStream = printStream;
    assertEquals(ErrorCode.SUCCESS, listCommand.run());

    return baos.toString("UTF8");
  }
  
  @Test
  public void testListEntities() throws IOException {
    String testCommandResponse = getListCommandResponse();
    // The list output shows each attribute as key,value, so the entity written in setup appears as
    // "key,value".
    assertTrue(testCommandResponse.contains("key,value"));

    // use a wrong directory
    TsListEntitiesCommandArgs args = new TsListEntitiesCommandArgs();
    // A relative path that does not exist as a store makes the command return INVALID_PARAMETER
    // instead of succeeding.
    args.tsDirectory = "randomDir";
    TsListEntitiesCommand listCommand = new TsListEntitiesCommand(args);

    assertEquals(ErrorCode.INVALID_PARAMETER, listCommand.run());
  }

  @Test
  public void testCRUDLifecycleEntity() throws IOException {
    // create a new entity
    TsCreateEntityCommandArgs createArgs = new TsCreateEntityCommandArgs();
    createArgs.tsDirectory = baseLdbDirectory.getAbsolutePath();
    createArgs.name = "newEntity";
    createArgs.type = "HOST";
    // Pairs are separated by ";" and each key is split from its value by ",", so this gives
    // hostId=4 and hostname=hostname.com.
    createArgs.attributes = "hostId,4;hostname,hostname.com";

    TsCreateEntityCommand createCommand = new TsCreateEntityCommand(createArgs);
    assertEquals(ErrorCode.SUCCESS, createCommand.run());

    // creating the same entity again fails
    assertEquals(ErrorCode.INVALID_PARAMETER, createCommand.run());

    // update the attributes on an entity
    TsUpdateEntityCommandArgs updateArgs = new TsUpdateEntityCommandArgs();
    updateArgs.tsDirectory = baseLdbDirectory.getAbsolutePath();
    updateArgs.name = "newEntity";
    updateArgs.type = "HOST";
    updateArgs.attributes = "hostname,hostname2.com;hostId,6";

    TsUpdateEntityCommand updateCommand = new TsUpdateEntityCommand(updateArgs);
    assertEquals(ErrorCode.SUCCESS, updateCommand.run());

    // check that the entity is the one we expect
    String testCommandResponse = getListCommandResponse();
    // Either attribute order is accepted, because the test does not fix the order in which the
    // list command prints attributes.
    assertTrue(testCommandResponse.contains("hostId,6;hostname,hostname2.com")
        || testCommandResponse.contains("hostname,hostname2.com;hostId,6"));

    // remove the entity
    TsRemoveEntityCommandArgs removeArgs = new TsRemoveEntityCommandArgs();
    removeArgs.tsDirectory = baseLdbDirectory.getAbsolutePath();
    removeArgs.name = "newEntity";
    removeArgs.type = "HOST";

    TsRemoveEntityCommand removeCommand = new TsRemoveEntityCommand(removeArgs);
    assertEquals(ErrorCode.SUCCESS, removeCommand.run());

    // Updating and removing fail with not found
    assertEquals(ErrorCode.INVALID_PARAMETER, updateCommand.run());
    assertEquals(ErrorCode.INVALID_PARAMETER, removeCommand.run());
  }

  @Test
  public void testParseAttributes() {
    TsCreateEntityCommandArgs createArgs = new TsCreateEntityCommandArgs();
    // The directory is never opened here, because only parseAttributes is called.
    createArgs.tsDirectory = "dir";
    TsCreateEntityCommand createCommand = new TsCreateEntityCommand(createArgs);

    Map<String, String> attributes =
        createCommand.parseAttributes("\\,test,\\;value;test2\\,,value2");
    assertEquals(2, attributes.size());
    assertEquals(";value", attributes.get(",test"));
    assertEquals("value2", attributes.get("test2,"));
  }
}
