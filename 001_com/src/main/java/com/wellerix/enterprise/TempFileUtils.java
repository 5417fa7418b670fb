/*
 * Creates temporary files and directories that only their owner may access, and deletes them
 * again, logging a warning instead of throwing when deletion fails. The permissions are passed as
 * a creation attribute, so they are set as the file or directory is made rather than changed
 * afterwards.
 */
package com.wellerix.enterprise;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temporary files and directories that only their owner can read.
 */
public class TempFileUtils {
  private static final Logger LOG = LoggerFactory.getLogger(TempFileUtils.class);

  private TempFileUtils() {
  }

  /** Writes the data to a new temporary file with mode rw-------. */
  public static Path writeTempFile(String prefix, String data) throws IOException {
    // The POSIX attribute only works on file systems that support POSIX permissions; elsewhere
    // createTempFile throws UnsupportedOperationException.
    Path file = Files.createTempFile(prefix, null,
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
    Files.write(file, data.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Creates a new temporary directory with mode rwx------. */
  public static Path createTempDir(String prefix) throws IOException {
    return Files.createTempDirectory(prefix,
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
  }

  public static void deleteFileAndSwallowException(Path file) {
    try {
      // deleteIfExists treats an already missing file as done; only other I/O errors reach the
      // warning.
      Files.deleteIfExists(file);
    } catch (IOException e) {
      LOG.warn("Could not delete " + file, e);
    }
  }

  /** Deletes the directory and everything under it; failures are only logged. */
  public static void deleteDirAndSwallowException(Path dir) {
    // A missing directory returns quietly, as a missing file does above; without the check
    // walkFileTree would throw and log a warning.
    if (!Files.exists(dir)) {
      return;
    }
    try {
      Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          Files.delete(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
          // postVisitDirectory runs after every entry of the directory has been visited, so the
          // tree is removed bottom up and each directory is empty when deleted; the first failure
          // aborts the walk and leaves the rest in place.
          Files.delete(d);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      LOG.warn("Could not delete " + dir, e);
    }
  }
}
