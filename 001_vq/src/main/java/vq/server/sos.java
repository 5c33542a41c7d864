/*
 * Adapts a plain OutputStream to the servlet output API by passing every write, flush and close
 * straight to it, so close also closes the wrapped stream.
 */
package vq.server;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class sos extends ServletOutputStream {
  private OutputStream os;

  public void close() throws IOException {
    os.close();
  }

  public void write(int c) throws IOException {
    os.write(c);
  }

  public void write(byte[] b,int off, int len) throws IOException {
    os.write(b,off,len);
  }

  public sos(OutputStream aos) {
    super();
    this.os=aos;
  }

  public void flush() throws IOException {
    os.flush();
  }
}
