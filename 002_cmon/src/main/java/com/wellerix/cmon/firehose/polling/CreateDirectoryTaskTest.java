package com.wellerix.cmon.firehose.polling;

import com.wellerix.cmf.cdhclient.common.hdfs.FileAlreadyExistsException;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.KaiserTestBase;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class CreateDirectoryTaskTest extends KaiserTestBase {
  private FileSystem fs;
  private CreateDirectoryTask createDirectoryTask;
  private ReadOnlyScmDescriptorPlus spyDescriptor;
  private ReadOnlyServiceDescriptor hdfsService;
  
  private static final String HUE_HOME_DIR_ROOT = "/user/hue";

  @Before
  public void setUp() throws IOException {
    // exists() is stubbed to false by default so each test drives doWork into the mkdirs path
    // unless it overrides this.
    this.fs = Mockito.mock(FileSystem.class);
    // mock the exists() call on the filesystem
    Mockito.doReturn(false).when(this.fs).exists(HUE_HOME_DIR_ROOT);

    // mock the mkdirs() call on the filesystem
    Mockito.doReturn(true).when(this.fs).mkdirs(HUE_HOME_DIR_ROOT,
        CMONConfiguration.getSingleton().getHiveMetastoreCanaryPrincHomeDirPermissions());

    ScmDescriptor descriptor = createScmDescriptor();
    KaiserTestBase.addHiveServiceToDescriptor(descriptor);
    // A spy is used so individual descriptor calls can be stubbed later while the rest keep real
    // behaviour.
    this.spyDescriptor = Mockito.spy(new ReadOnlyScmDescriptorPlus(descriptor));
    this.hdfsService = spyDescriptor.getServices().get("my_hdfs");
    ReadOnlyServiceDescriptor hiveService = spyDescriptor.getServices().get("HIVE-1");

    // Permissions come from the descriptor's Hive lookup with the CMON default as fallback; the
    // mkdirs stubs assume these resolve to that default.
    this.createDirectoryTask = new CreateDirectoryTask(
        this.hdfsService,
        this.spyDescriptor,
        this.tStore,
        HUE_HOME_DIR_ROOT,
        "hue",
        "hue",
        this.spyDescriptor.getHiveMetastoreCanaryPrincHomeDirPermissions(hiveService, 
            CMONConfiguration.getSingleton().getHiveMetastoreCanaryPrincHomeDirPermissions(),
            "smon_derived_configs_safety_valve"));
  }

  // -----------------------------------------------------------------------------------
  // VERIFY REPORTING OF RESULTS
  // -----------------------------------------------------------------------------------
  @Test
  public void testResultsWhenNotRan() {
    // Before doWork runs no result has been recorded, so the getter gives null rather than false.
    Assert.assertNull(this.createDirectoryTask.getPathCreationResult());
  }

  @Test
  public void testResultsDirectoryExists() throws Exception {
    // mock the exists() call on the filesystem
    Mockito.doReturn(true).when(this.fs).exists(HUE_HOME_DIR_ROOT);
    Boolean result = this.createDirectoryTask.doWork(fs);

    // result should be true if directory already exists
    Assert.assertEquals(Boolean.TRUE, result);
    // Result is also available via the getter
    Assert.assertEquals(result, this.createDirectoryTask.getPathCreationResult());
  }

  @Test
  public void testResultOnFailToCreate() throws Exception {
    // An IOException from mkdirs must propagate to the caller, yet still leave a false result
    // behind.
    Mockito.doThrow(new IOException("Boom Fail MKDIR")).when(this.fs).mkdirs(HUE_HOME_DIR_ROOT,
        CMONConfiguration.getSingleton().getHiveMetastoreCanaryPrincHomeDirPermissions());

    try {
      this.createDirectoryTask.doWork(fs);
      Assert.fail("We should not get here");
    } catch (IOException ex) {
      Assert.assertEquals("Boom Fail MKDIR", ex.getMessage());
    }

    // result should be false if we fail to create the directory
    Boolean result = this.createDirectoryTask.getPathCreationResult();
    Assert.assertEquals(Boolean.FALSE, result);
  }

  @Test
  public void testResultOnFileAlreadyExistsException() throws Exception {
    FileAlreadyExistsException exception = new FileAlreadyExistsException("some path","Already exists");
    // FileAlreadyExistsException is treated as the directory already being present, so it is
    // swallowed and counts as success.
    Mockito.doThrow(exception).when(this.fs).mkdirs(HUE_HOME_DIR_ROOT,
        CMONConfiguration.getSingleton().getHiveMetastoreCanaryPrincHomeDirPermissions());

    Boolean result = this.createDirectoryTask.doWork(fs);
    // It's OK if the directory alread exists. Just return true as result
    Assert.assertEquals(Boolean.TRUE, result);
    // Result is also available via the getter
    Assert.assertEquals(result, this.createDirectoryTask.getPathCreationResult());
  }

  /**
   * mkdirs reporting false without throwing must still yield a false result rather than an
   * exception.
   */
  @Test
  public void testResultOnFailToCreateNoException() throws Exception {
    // exists returns false
    Mockito.doReturn(false).when(this.fs).mkdirs(HUE_HOME_DIR_ROOT,
        CMONConfiguration.getSingleton().getHiveMetastoreCanaryPrincHomeDirPermissions());

    // mkdirs returns false, no exception
    Boolean result = this.createDirectoryTask.doWork(fs);

    // result should be false
    Assert.assertEquals(Boolean.FALSE, result);
    // Result is also available via the getter
    Assert.assertEquals(result, this.createDirectoryTask.getPathCreationResult());
  }

  @Test
  public void testResultOnFailToSetOwner() throws Exception {
    // setOwner runs after a successful mkdirs; its failure propagates and the result stays false
    // even though the directory was made.
    Mockito.doThrow(new IOException("Boom Fail setOwner")).when(this.fs).setOwner(HUE_HOME_DIR_ROOT, "hue", "hue");

    try {
      this.createDirectoryTask.doWork(fs);
      Assert.fail("We should not get here.");
    } catch (IOException ex) {
      Assert.assertEquals("Boom Fail setOwner", ex.getMessage());
    }

    // result should be false if we fail to set the owner
    Boolean result = this.createDirectoryTask.getPathCreationResult();
    Assert.assertEquals(Boolean.FALSE, result);
  }

  @Test
  public void testResultOnSuccess() throws Exception {
    Boolean result = this.createDirectoryTask.doWork(fs);
    // result should be true if everything succeeds
    Assert.assertEquals(Boolean.TRUE, result);

    // Result is also available via the getter
    Assert.assertEquals(result, this.createDirectoryTask.getPathCreationResult());
  }

}
