/*
 * Builds small HTML fragments as strings: an escaped, double-quoted attribute value, a link and an
 * image tag.
 */
package vq.utils;

/**
 * Small pieces of HTML.
 */
public class html {

  /**s in double quotes, with &amp; " &lt; &gt; escaped.*/
  public static String rquote(String s) {
    StringBuffer b = new StringBuffer("\"");
    // A null s gives just the two quotes. Each input character is examined once, so the & of an
    // entity added here is never escaped again.
    for (int i = 0; s != null && i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '&') b.append("&amp;");
      else if (ch == '"') b.append("&quot;");
      else if (ch == '<') b.append("&lt;");
      else if (ch == '>') b.append("&gt;");
      else b.append(ch);
      }
    return b.append('"').toString();
  }

  public static String rlink(String text, String url) {
    return "<a href=\"" + url + "\">" + text + "</a>";
  }

  public static String rimage(String src, int w, int h, int border) {
    return "<img src=\"" + src + "\" width=" + w + " height=" + h + " border=" + border + ">";
  }

}
