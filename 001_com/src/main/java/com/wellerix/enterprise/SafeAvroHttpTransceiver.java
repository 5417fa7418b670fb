package com.wellerix.enterprise;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.ipc.HttpTransceiver;

/**
 * Avro HTTP transceiver whose frame reading refuses frame lengths that are negative or larger
 * than {@link #MAX_FRAME_BYTES}, instead of allocating whatever a peer announces. It also makes
 * the frame helpers available to servlets.
 */
public class SafeAvroHttpTransceiver extends HttpTransceiver {
  /** The largest single frame accepted. */
  public static final int MAX_FRAME_BYTES = 256 * 1024 * 1024;

  public SafeAvroHttpTransceiver(URL url) {
    super(url);
  }

  /**
   * A 4-byte length per buffer plus the 4-byte zero terminator. Buffers of 10 and 20 bytes give
   * 42. Uses remaining(), so call it before writeBuffers consumes them.
   */
  public static int getLength(List<ByteBuffer> buffers) {
    int length = 0;
    for (ByteBuffer buffer : buffers) {
      length += 4;
      length += buffer.remaining();
    }
    return length + 4;
  }

  /** Reads length-prefixed frames up to the empty frame that ends them. */
  public static List<ByteBuffer> readBuffers(InputStream in) throws IOException {
    List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    while (true) {
      // Big-endian 32-bit length. A first byte of 0x80 or more makes it negative, which is
      // rejected below.
      int length = (readByte(in) << 24) + (readByte(in) << 16) + (readByte(in) << 8)
          + readByte(in);
      // A zero length ends the list, so an empty frame can never be carried inside it.
      if (length == 0) {
        return buffers;
      }
      if (length < 0 || length > MAX_FRAME_BYTES) {
        throw new IOException("Invalid Avro frame length: " + length);
      }
      ByteBuffer buffer = ByteBuffer.allocate(length);
      // read may return fewer bytes than asked, so loop until the frame is full.
      while (buffer.hasRemaining()) {
        int p = buffer.position();
        int i = in.read(buffer.array(), p, buffer.remaining());
        if (i < 0) {
          throw new EOFException("Unexpected EOF");
        }
        buffer.position(p + i);
      }
      // Flipped so the frame reads from position 0 to its length.
      buffer.flip();
      buffers.add(buffer);
    }
  }

  private static int readByte(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new EOFException("Unexpected EOF");
    }
    return b;
  }

  public static void writeBuffers(List<ByteBuffer> buffers, OutputStream out) throws IOException {
    for (ByteBuffer buffer : buffers) {
      writeLength(buffer.limit(), out);
      out.write(buffer.array(), buffer.position(), buffer.remaining());
      // Leaves each buffer consumed.
      buffer.position(buffer.limit());
    }
    writeLength(0, out);
  }

  private static void writeLength(int length, OutputStream out) throws IOException {
    out.write(0xff & (length >>> 24));
    out.write(0xff & (length >>> 16));
    out.write(0xff & (length >>> 8));
    out.write(0xff & length);
  }
}
