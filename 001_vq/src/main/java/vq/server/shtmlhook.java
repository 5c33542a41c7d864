package vq.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vq.utils.kvlist;

/**
 * Request and response of a servlet run inside a page: it answers as the page's request with its
 * own parameters, keeps what the servlet writes in buffer, and drops headers and status.
 */
class shtmlhook extends handler {
  /**What the servlet wrote; null until it asks for a writer or stream.*/
  StringWriter buffer;

  shtmlhook(String name, HttpServletRequest req, HttpServletResponse res, kvlist params) throws IOException {
    // req must be a handler, or the cast throws.
    super((handler)req);
    servletpath = name;
    this.params = params;
  }

  OutputStream output() {
    if (buffer == null)
      buffer = new StringWriter();
    return new OutputStream() {
      // Each byte is stored as one char from 0 to 255, without decoding.
      public void write(int b) {
        buffer.write(b & 0xff);
        }
      };
  }

  public PrintWriter getWriter() {
    // The writer is made once and writes into the same buffer as output().
    if (writer == null) {
      if (buffer == null)
        buffer = new StringWriter();
      writer = new PrintWriter(buffer);
      }
    return writer;
  }

  public void setHeader(String name, String value) {
  }

  public void addHeader(String name, String value) {
  }

  public void setStatus(int code, String msg) {
  }

}
