package com.wellerix.enterprise;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.ipc.Responder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* SafeAvroResponderServlet is a simple servlet for processing HTTP POSTs containing
* Avro requests, using SafeAvroHttpTransceiver to read and write the buffers.
*/
public class SafeAvroResponderServlet extends HttpServlet {
  public static final Logger LOG = LoggerFactory.getLogger(SafeAvroResponderServlet.class);
  private Responder responder;

  public SafeAvroResponderServlet(Responder responder)
    throws IOException {
    this.responder = responder;
  }

  /**
   * Used to parse the Avro over HTTP request, process this call, and then return the serialized
   * output buffers back over HTTP POST
   *
   * @param req the HTTP request
   * @param rsp where the HTTP response is written
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws IOException, ServletException {
    // Set before the body is written, since a content type set after output starts is ignored.
    rsp.setContentType("avro/binary");
    try {
      // The whole request is read into buffers before the responder runs.
      List<ByteBuffer> requestBufs = SafeAvroHttpTransceiver.readBuffers(req.getInputStream());
      List<ByteBuffer> responseBufs = responder.respond(requestBufs);
      // The length is set before writing so the client gets an exact Content-Length rather than
      // chunked output.
      rsp.setContentLength(SafeAvroHttpTransceiver.getLength(responseBufs));
      SafeAvroHttpTransceiver.writeBuffers(responseBufs, rsp.getOutputStream());
    } catch (Exception e) {
      // Any failure, including one from the responder, becomes a 500 rather than escaping to the
      // container.
      logAndSuppressException(e, rsp);
    }
  }

  /**
   * The exception detail goes only to the log; the client sees a generic message. If output was
   * already committed, sendError throws IOException.
   */
  protected void logAndSuppressException(Exception e, HttpServletResponse rsp) throws IOException {
    LOG.error("Error procesing Avro request", e);
    rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error processing POST request. Check the system logs for more information.");
  }

}
