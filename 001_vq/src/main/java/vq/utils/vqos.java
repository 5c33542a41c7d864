/*
 * Writes strings to the wrapped stream as UTF-8 and emits the nested text format that vqis parses.
 * depth counts the open blocks and sets two spaces of indent per level.
 */
package vq.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes text, in UTF-8, to another stream, and the configuration format that vqis reads: blocks
 * "name {" closed by "}", and fields "name=value".
 */
public class vqos extends FilterOutputStream {
  private int depth;

  public vqos(OutputStream out) {
    super(out);
  }

  /**
   * Hands the whole array to the wrapped stream at once, where FilterOutputStream would write it
   * byte by byte; write(String) reaches here through write(byte[]).
   */
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  public void write(String s) throws IOException {
    write(s.getBytes("UTF-8"));
  }

  public void writeln(String s) throws IOException {
    write(s + "\n");
  }

  public void writeln() throws IOException {
    write("\n");
  }

  private void indent() throws IOException {
    for (int i = 0; i < depth; i++)
      write("  ");
  }

  /**
   * depth rises after the header, so the fields inside sit one level deeper; closeblock lowers
   * depth first, so its "}" lines up with the header.
   */
  public void openblock(String name) throws IOException {
    indent();
    writeln(name + " {");
    depth++;
  }

  public void closeblock() throws IOException {
    depth--;
    indent();
    writeln("}");
  }

  /**Writes name=value with backslash, newline and CR escaped.*/
  public void writefield(String name, String value) throws IOException {
    StringBuffer b = new StringBuffer();
    // A line break becomes backslash-n and a backslash is doubled, so each value stays on one line
    // and vqis.readdata can restore it; a null value is written as name= with nothing after it.
    for (int i = 0; value != null && i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '\\') b.append("\\\\");
      else if (ch == '\n') b.append("\\n");
      else if (ch == '\r') b.append("\\r");
      else b.append(ch);
      }
    indent();
    writeln(name + "=" + b);
  }

  public void writebool(String name, boolean b) throws IOException {
    writefield(name, b ? "true" : "false");
  }

}
