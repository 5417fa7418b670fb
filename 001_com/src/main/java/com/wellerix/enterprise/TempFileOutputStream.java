package com.wellerix.enterprise;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream that writes output to a temp file while the stream is open. If the
 * stream is not committed before it's GC'd, the temp file is removed.
 */
public class TempFileOutputStream extends OutputStream {

  private static final Logger LOG = LoggerFactory.getLogger(TempFileOutputStream.class);

  private boolean committed = false;
  private final File target;
  private final File temp;
  private final OutputStream stream;

  public TempFileOutputStream(File target) throws IOException {
    this.target = target;
    // The temp file sits in the target's own directory, so the commit rename stays on one file
    // system.
    this.temp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
    this.stream = new BufferedOutputStream(new FileOutputStream(temp));
  }

  public void discardTemp() {
    if (!committed) {
      // Skipped once committed, so a successful commit leaves the renamed target alone.
      IOUtils.closeQuietly(stream);
      temp.delete();
    }
  }

  public void commit() throws IOException {
    try {
      stream.close();
      // renameTo returns false instead of throwing; on failure the finally block below still
      // deletes the temp file.
      if (!temp.renameTo(target)) {
        throw new IOException("Error renaming temporary file.");
      }
      committed = true;
    } finally {
      // Runs after success too, but then does nothing because committed is already true.
      discardTemp();
    }
  }

  @Override
  public void close() throws IOException {
    // no-op, only closes the stream when committed, when the temp file is
    // moved.
  }

  @Override
  public void flush() throws IOException {
    stream.flush();
  }

  @Override
  public void write(byte[] b) throws IOException {
    stream.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    stream.write(b, off, len);
  }

  @Override
  public void write(int b) throws IOException {
    stream.write(b);
  }

  @Override
  protected void finalize() {
    if (!committed) {
      LOG.warn("LEAKED FILE: {}", target.getAbsolutePath());
      discardTemp();
    }
  }

}
