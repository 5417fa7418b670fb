/*
 * Turns a thrift runtime profile into its node tree, and zlib-compresses or inflates a profile's
 * serialized bytes. Each compress or decompress call uses a Deflater or Inflater of its own and
 * frees it before returning, so no state is shared between calls. Damaged or cut-off input to
 * decompressProfile ends in ImpalaCorruptProfileException.
 */
package com.wellerix.ipe.util;

import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.ImpalaCorruptProfileException;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTreeBuilder;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts thrift runtime profiles to trees and (de)compresses their serialized form (zlib).
 */
public class ImpalaRuntimeProfileUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ImpalaRuntimeProfileUtils.class);

  /**
   * Builds the node tree of a thrift profile.
   */
  public static ImpalaRuntimeProfileTree convertThriftProfileToTree(TRuntimeProfileTree thriftTree) {
    return ImpalaRuntimeProfileTreeBuilder.build(thriftTree);
  }

  public static byte[] compressProfile(byte[] uncompressed) {
    Preconditions.checkNotNull(uncompressed);
    Deflater deflater = new Deflater();
    try {
      deflater.setInput(uncompressed);
      // finish() must come before the loop; otherwise deflate keeps waiting for more input and
      // finished() never turns true.
      deflater.finish();
      // The first buffer size is a guess of a quarter of the input plus 64 bytes, so 16128 input
      // bytes give 4096; the stream grows as needed.
      ByteArrayOutputStream out = new ByteArrayOutputStream(uncompressed.length / 4 + 64);
      byte[] buf = new byte[8192];
      while (!deflater.finished()) {
        out.write(buf, 0, deflater.deflate(buf));
      }
      return out.toByteArray();
    } finally {
      // end() frees the native zlib memory even when deflate throws.
      deflater.end();
    }
  }

  public static byte[] decompressProfile(byte[] compressed) {
    Preconditions.checkNotNull(compressed);
    Inflater inflater = new Inflater();
    try {
      inflater.setInput(compressed);
      ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 4 + 64);
      byte[] buf = new byte[8192];
      while (!inflater.finished()) {
        int n = inflater.inflate(buf);
        // A zero-byte inflate that needs more input or a dictionary cannot progress, so without
        // this check a truncated stream would loop forever.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new ImpalaCorruptProfileException("Truncated compressed profile");
        }
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } catch (DataFormatException e) {
      // Malformed zlib data shows up as DataFormatException and is rethrown unchecked.
      throw new ImpalaCorruptProfileException("Invalid compressed profile: " + e.getMessage());
    } finally {
      inflater.end();
    }
  }

  /**
   * Logs, at debug level, an expensive operation on a profile and the profile's size.
   */
  public static void logExpensiveCall(String operation, TRuntimeProfileTree thriftTree) {
    // Node counting is skipped when debug is off, and a null tree logs as 0 nodes.
    if (LOG.isDebugEnabled()) {
      LOG.debug("{} on a profile of {} nodes", operation,
          thriftTree == null ? 0 : thriftTree.getNodesSize());
    }
  }
}
