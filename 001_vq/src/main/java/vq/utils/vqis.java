package vq.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import vq.server.console;

/**
 * Reads the configuration format that vqos writes.
 */
public class vqis {
  private BufferedReader in;
  /**Value of the field just named, or null when that header opened a block.*/
  private String value;
  /**
   * True after a header ending in "{", until readdata skips that block.
   */
  private boolean block;

  public vqis(InputStream is) throws IOException {
    in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
  }

  public void close() throws IOException {
    in.close();
  }

  private String readline() throws IOException {
    String s = in.readLine();
    // Blank lines are skipped, so the loop below always reaches a non-blank char.
    while (s != null && s.trim().length() == 0)
      s = in.readLine();
    if (s == null)
      return null;
    int i = 0;
    while (s.charAt(i) == ' ' || s.charAt(i) == '\t')
      i++;
    return s.substring(i);
  }

  /**The next name, or null at a "}" or at the end.*/
  public String readheader() throws IOException {
    value = null;
    block = false;
    String s = readline();
    // A "}" ends the caller's block: null here ends the read loops of users and parameters.
    if (s == null || s.trim().equals("}"))
      return null;
    int i = s.indexOf('=');
    // A line is a block only without "="; "a=b {" is a field whose value is "b {".
    if (i < 0 && s.trim().endsWith("{")) {
      block = true;
      s = s.trim();
      return s.substring(0, s.length() - 1).trim();
      }
    if (i < 0) {
      // A bare name is a field with an empty value.
      value = "";
      return s.trim();
      }
    // Only the name is trimmed: "a= x" gives the value " x".
    value = s.substring(i + 1);
    return s.substring(0, i).trim();
  }

  /**The value of the field just named; a block just opened is skipped whole.*/
  public String readdata() throws IOException {
    if (block) {
      block = false;
      // Counts nested blocks so the matching "}" ends the skip; the end of the file stops it
      // early.
      int depth = 1;
      String s;
      while (depth > 0 && (s = readline()) != null) {
        s = s.trim();
        if (s.equals("}")) depth--;
        else if (s.indexOf('=') < 0 && s.endsWith("{")) depth++;
        }
      return null;
      }
    String v = value;
    value = null;
    if (v == null)
      return null;
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < v.length(); i++) {
      char ch = v.charAt(i);
      // Undoes writefield: backslash-n and backslash-r give newline and CR, and a backslash before
      // any other char keeps that char, so two backslashes give one. A lone final backslash stays.
      if (ch == '\\' && i + 1 < v.length()) {
        ch = v.charAt(++i);
        if (ch == 'n') ch = '\n';
        else if (ch == 'r') ch = '\r';
        }
      b.append(ch);
      }
    return b.toString();
  }

  public boolean readbool() throws IOException {
    return "true".equals(readdata());
  }

  /**Parses a date as console.dirformatter writes it; ms, or 0 if it cannot be read.*/
  public long readdate() throws IOException {
    String s = readdata();
    try {
      // The formatter is shared between threads, so parsing holds its lock.
      synchronized (console.dirformatter) {
        return console.dirformatter.parse(s).getTime();
        }
      }
    catch (Exception e) {
      // Null data or any failure to parse gives 0.
      return 0;
      }
  }

}
