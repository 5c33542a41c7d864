/*
 * Limits reads from an underlying stream to the request's content length, returning -1 once
 * datalength bytes have been counted and leaving any later bytes unread.
 */
package vq.server;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class sis extends ServletInputStream {
  private InputStream is;
  private int count;
  private int datalength;

  public int read() throws IOException {
    if(count<datalength) {
      count++;
      return is.read();
    } else return -1;
  }

  public int read(byte[] b,int off, int len) throws IOException {
    if(count<datalength) {
    // compare with record size
      if(len>(datalength-count)) len=datalength-count;
      int n=is.read(b,off,len);
      if(n>0) count+=n;
      return n;
    } else return -1;
  }

  public sis(InputStream it,int datalength) throws IOException {
  // create input stream from datastream and content length
    super();
    this.is=it;
    this.datalength=datalength;
  }

}
