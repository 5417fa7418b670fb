/*
 * Round-trips two small files through the archive helpers. It writes them into a fresh temporary
 * directory, packs that directory into an in-memory tar byte array, and unpacks the bytes into a
 * second, empty temporary directory. It then checks that each file's contents came through
 * unchanged, and removes both directories whatever the outcome.
 */
package com.wellerix.enterprise;

import static com.wellerix.enterprise.ArchiveUtils.runTarCompress;
import static com.wellerix.enterprise.ArchiveUtils.runTarExtract;
import static com.wellerix.enterprise.TempFileUtils.createTempDir;
import static com.wellerix.enterprise.TempFileUtils.deleteDirAndSwallowException;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ArchiveUtilsTest {

  private static void writeFile(Path filename, String contents) throws IOException {
    // Encodes with the platform default charset, the same one verifyFile decodes with, so the
    // comparison holds whatever that charset is.
    Files.write(filename, contents.getBytes());
  }

  private static void verifyFile(Path filename, String contents) throws IOException {
    String actualContents = new String(Files.readAllBytes(filename));
    assertEquals(actualContents, contents);
  }

  @Test
  public void testCompressExtract() throws IOException {
    Path compressDir = null;
    Path extractDir = null;
    try {
      compressDir = createTempDir("ArchiveUtilsTest-compress");

      // write a couple of files
      writeFile(Paths.get(compressDir.toAbsolutePath().toString(), "foo"), "foo");
      writeFile(Paths.get(compressDir.toAbsolutePath().toString(), "bar"), "bar");

      // create an archive containing those files
      byte[] archiveBytes = runTarCompress(compressDir.toAbsolutePath().toString(), true);

      // extract the archive bytes into an empty directory
      extractDir = createTempDir("ArchiveUtilsTest-extract");
      runTarExtract(archiveBytes, extractDir.toAbsolutePath().toString());

      // verify that the content of the files is as expected
      verifyFile(Paths.get(extractDir.toAbsolutePath().toString(), "foo"), "foo");
      verifyFile(Paths.get(extractDir.toAbsolutePath().toString(), "bar"), "bar");

    } finally {
      // Either variable stays null if the test fails before its directory is made, for example
      // extractDir when compression throws, so cleanup only touches directories that exist.
      if (compressDir != null) {
        deleteDirAndSwallowException(compressDir);
      }
      if (extractDir != null) {
        deleteDirAndSwallowException(extractDir);
      }
    }
  }
}
