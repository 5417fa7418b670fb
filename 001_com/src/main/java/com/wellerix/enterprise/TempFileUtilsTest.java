/*
 * Tests for TempFileUtils: created files and directories must be readable only by their owner. The
 * delete helpers must remove their target and must also accept a path that no longer exists. The
 * permission checks read POSIX attributes, so they need a file system that supports them.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;

public class TempFileUtilsTest {
  @Test
  public void testWriteTempFile() throws IOException {
    Path tempFile = null;
    try {
      tempFile = TempFileUtils.writeTempFile("test", "hello");
      String data = new String(Files.readAllBytes(tempFile));
      assertEquals("hello", data);

      // NOFOLLOW_LINKS reads the attributes of the path itself rather than of any link target.
      String perms = PosixFilePermissions.toString(Files.getPosixFilePermissions(tempFile,
          LinkOption.NOFOLLOW_LINKS));
      assertEquals("rw-------", perms);
    } finally {
      if (tempFile != null) {
        Files.delete(tempFile);
      }
    }
  }

  @Test
  public void testDeleteSwallowException() throws IOException {
    Path tempFile = TempFileUtils.writeTempFile("test", "hello");
    assertTrue(Files.exists(tempFile));
    TempFileUtils.deleteFileAndSwallowException(tempFile);
    assertFalse(Files.exists(tempFile));
    // Deleting a path that is already gone must not throw.
    TempFileUtils.deleteFileAndSwallowException(tempFile);
  }

  @Test
  public void testCreateTempDir() throws IOException {
    Path tempDir = null;
    try {
      tempDir = TempFileUtils.createTempDir("test");
      String perms = PosixFilePermissions.toString(Files.getPosixFilePermissions(tempDir,
          LinkOption.NOFOLLOW_LINKS));
      assertEquals("rwx------", perms);
    } finally {
      if (tempDir != null) {
        Files.delete(tempDir);
      }
    }
  }

  @Test
  public void testDeleteDirSwallowException() throws IOException {
    Path tempDir = TempFileUtils.createTempDir("test");
    // The directory is made non-empty so the delete helper must remove contents too.
    Files.write(Paths.get(tempDir.toAbsolutePath().toString(), "testfile"), "test".getBytes());
    assertTrue(Files.exists(tempDir));
    TempFileUtils.deleteDirAndSwallowException(tempDir);
    assertFalse(Files.exists(tempDir));
    // A repeat call on the removed directory must also complete without an exception.
    TempFileUtils.deleteDirAndSwallowException(tempDir);

  }

}
