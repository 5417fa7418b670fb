/*
 * Tests TempFileOutputStream. Written bytes do not appear at dest until commit(). discardTemp()
 * before commit leaves tempDir empty, and discardTemp() after commit leaves dest as the only file.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestTempFileOutputStream {
  private File tempDir;
  private File dest;

  @Before
  public void setup() throws Exception {
    tempDir = Files.createTempDir();
    // createTempFile gives a unique name; deleting the file leaves a path that does not exist,
    // which the assertFalse checks before commit rely on.
    dest = File.createTempFile("tempfiletest", ".tmp", tempDir);
    dest.delete();
  }

  @After
  public void cleanup() throws Exception {
    // Removes tempDir and anything left in it, such as a committed dest.
    FileUtils.deleteDirectory(tempDir);
  }

  @Test
  public void testFileWrite() throws Exception {
    TempFileOutputStream out = new TempFileOutputStream(dest);
    out.write("FOO".getBytes("UTF-8"));

    assertFalse(dest.exists());
    out.commit();
    assertTrue(dest.exists());

    assertEquals("FOO", FileUtils.readFileToString(dest, "UTF-8"));
  }

  @Test
  public void testDiscard() throws Exception {
    TempFileOutputStream out = new TempFileOutputStream(dest);
    out.write("FOO".getBytes("UTF-8"));

    out.discardTemp();
    assertFalse(dest.exists());
    assertEquals(0, tempDir.listFiles().length);
  }

  @Test
  public void testDiscardAfterCommit() throws Exception {
    TempFileOutputStream out = new TempFileOutputStream(dest);
    out.write("FOO".getBytes("UTF-8"));
    out.commit();

    out.discardTemp();
    assertTrue(dest.exists());
    // Exactly one file remains: dest, with no leftover temporary file beside it.
    assertEquals(1, tempDir.listFiles().length);
  }
}
