/*
 * Static helpers for request text: UTF-8 URL encoding and decoding, Base64 of a string's UTF-8
 * bytes, and the lookup of one cookie in a Cookie header.
 */
package vq.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;

/**
 * URL and Base64 encoding, and cookies.
 */
public class utils {

  public static String qsencode(String s) {
    try {
      return s == null ? null : URLEncoder.encode(s, "UTF-8");
      }
    catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8, so this fallback to the unencoded string is not
      // reached in practice.
      return s;
      }
  }

  public static String qsdecode(String s) {
    try {
      return s == null ? null : URLDecoder.decode(s, "UTF-8");
      }
    catch (UnsupportedEncodingException e) {
      return s;
      }
  }

  public static String base64encode(String s) {
    try {
      return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
      }
    catch (UnsupportedEncodingException e) {
      return s;
      }
  }

  /**The value of the cookie name in a Cookie header, or null.*/
  public static String getcookie(String header, String name) {
    if (header == null)
      return null;
    String[] c = header.split(";");
    // Pieces are trimmed and matched on the prefix name=, and the first match wins. The value
    // comes back undecoded: for "a=1; redirect=%2Fadmin" and redirect it is "%2Fadmin", and an
    // emptied "accesscode=" gives "".
    for (int i = 0; i < c.length; i++) {
      String s = c[i].trim();
      if (s.startsWith(name + "="))
        return s.substring(name.length() + 1);
      }
    return null;
  }

}
