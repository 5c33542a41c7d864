/*
 * Answers one accepted connection: run reads a request line and headers, finds the listener's
 * alias for the URI, checks its ACL, then serves a file, redirects, runs a servlet or runs a CGI
 * program. The same object is the servlet request and response, so servlets read parameters,
 * headers and the session from it and write through its writer or output stream. Status and
 * response headers wait in fields until the first body byte goes out, when commit sends them.
 * After that, changes to the status or headers no longer reach the client. The socket is closed
 * after one answer.
 */
package vq.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.kventry;
import vq.utils.kvlist;
import vq.utils.utils;

/**
 * One connection and its one HTTP/1.0 request, answered as the alias it names says.
 */
public class handler implements ServletRequest, HttpServletRequest, HttpServletResponse, Runnable {
  Socket socket;
  listener listener;
  InputStream in;
  OutputStream raw;
  String method = "GET", uri = "/", query, protocol = "HTTP/1.0";
  /**Request headers, names in lower case.*/
  kvlist headers = new kvlist();
  /**Request parameters, read when first asked for.*/
  kvlist params;
  /**
   * Limited to Content-Length bytes by sis, so reading it stops at the end of the body.
   */
  ServletInputStream body;
  BufferedReader reader;
  /**ID of the logged-in user.*/
  String suser;
  service serv;
  /**
   * servletpath is the matched alias key, or for a folder alias the key plus the instance name;
   * pathinfo is null when nothing follows.
   */
  String servletpath = "", pathinfo;
  session sess;
  /**
   * commit sends status and message in the status line.
   */
  int status = SC_OK;
  String message = "OK";
  kvlist resheaders = new kvlist();
  /**
   * Once true, commit does nothing and run will not send an error page.
   */
  boolean committed;
  PrintWriter writer;
  ServletOutputStream outstream;
  /**The body to the client: sends status and headers when first written.*/
  OutputStream out = new OutputStream() {
    // Each write commits first, so the status line and headers always come before body bytes.
    public void write(int b) throws IOException {
      commit();
      raw.write(b);
      }
    public void write(byte[] b, int off, int len) throws IOException {
      commit();
      raw.write(b, off, len);
      }
    // Flushing also commits, so an answer with no body still gets its status line when run's
    // finally block flushes.
    public void flush() throws IOException {
      commit();
      raw.flush();
      }
    };

  handler(Socket s, listener l) {
    socket = s;
    listener = l;
  }

  /**A request like h, for a servlet run inside h's answer.*/
  handler(handler h) throws IOException {
    socket = h.socket;
    listener = h.listener;
    method = h.method;
    uri = h.uri;
    query = h.query;
    protocol = h.protocol;
    // Shares h's header list, and gets no response fields, so the inner servlet has its own status
    // and headers.
    headers = h.headers;
    suser = h.suser;
    serv = h.serv;
    servletpath = h.servletpath;
    pathinfo = h.pathinfo;
    sess = h.sess;
    // An empty body, so the inner servlet cannot consume the outer request's body.
    body = new sis(new ByteArrayInputStream(new byte[0]), 0);
  }

  public void run() {
    try {
      in = new BufferedInputStream(socket.getInputStream());
      raw = new BufferedOutputStream(socket.getOutputStream());
      // parse returns false for a connection that sends nothing or a blank first line; nothing is
      // answered then.
      if (parse())
        dispatch();
      }
    catch (Exception e) {
      System.out.println("handler: " + e);
      try {
        // An error page is sent only if nothing has gone out yet; otherwise the partial answer
        // stands.
        if (!committed)
          sendError(SC_INTERNAL_SERVER_ERROR, e.toString());
        }
      catch (IOException x) {
        }
      }
    finally {
      try {
        // The writer is flushed first because it holds characters that have not reached out;
        // out.flush then commits if nothing was written.
        if (writer != null)
          writer.flush();
        out.flush();
        // Drains unread body bytes, because closing a socket with unread input can make the system
        // reset the connection and lose the answer.
        if (body != null)
          readall(body);
        socket.close();
        }
      catch (IOException e) {
        }
      }
  }

  /**
   * Each byte becomes one char, which is ISO-8859-1 decoding. CR is dropped and LF ends the line.
   * Returns null only at end of stream before any byte, and "" for a blank line.
   */
  private static String readline(InputStream in) throws IOException {
    StringBuffer b = new StringBuffer();
    int c = in.read();
    if (c < 0)
      return null;
    while (c >= 0 && c != '\n') {
      if (c != '\r')
        b.append((char)c);
      c = in.read();
      }
    return b.toString();
  }

  /**Reads the request line and the headers.*/
  boolean parse() throws IOException {
    String line = readline(in);
    if (line == null || line.trim().length() == 0)
      return false;
    // Splits on whitespace; a line with only one token makes nextToken throw, which run answers
    // with a 500 page.
    StringTokenizer t = new StringTokenizer(line);
    method = t.nextToken();
    String u = t.nextToken();
    if (t.hasMoreTokens())
      protocol = t.nextToken();
    // The query stays encoded; params and getRequestedSessionId decode it.
    int q = u.indexOf('?');
    if (q >= 0) {
      query = u.substring(q + 1);
      u = u.substring(0, q);
      }
    // '+' becomes "%2B" first, because URLDecoder would turn it into a space, so "/a+b" stays
    // "/a+b".
    uri = URLDecoder.decode(u.replace("+", "%2B"), "UTF-8");
    while ((line = readline(in)) != null && line.length() > 0) {
      int i = line.indexOf(':');
      // Lines with no colon, or starting with one, are skipped. Names are lowercased so getHeader
      // matches any case.
      if (i > 0)
        headers.adddata(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
      }
    // A missing Content-Length gives -1, so the body is clamped to 0 bytes.
    body = new sis(in, Math.max(getContentLength(), 0));
    return true;
  }

  /**Adds the pairs of a query string or a form's body to l.*/
  static void parse(String qs, kvlist l) {
    // A null string adds nothing. A pair without '=' gets "", and repeated names stay separate
    // entries, so "a=1&b&a=2" adds (a,1), (b,""), (a,2).
    StringTokenizer t = new StringTokenizer(qs == null ? "" : qs, "&");
    while (t.hasMoreTokens()) {
      String p = t.nextToken();
      int i = p.indexOf('=');
      if (i < 0)
        l.adddata(utils.qsdecode(p), "");
      else
        l.adddata(utils.qsdecode(p.substring(0, i)), utils.qsdecode(p.substring(i + 1)));
      }
  }

  kvlist params() throws IOException {
    // Built once. A form body is read only for a POST with the urlencoded type, and reading it
    // uses up body, so a servlet cannot both ask for parameters and read that body.
    if (params == null) {
      params = new kvlist();
      parse(query, params);
      String type = getContentType();
      if (method.equals("POST") && type != null &&
          type.startsWith("application/x-www-form-urlencoded"))
        parse(new String(readall(body), "UTF-8"), params);
      }
    return params;
  }

  static byte[] readall(InputStream is) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n = is.read(buf); n > 0; n = is.read(buf))
      b.write(buf, 0, n);
    return b.toByteArray();
  }

  /**The first alias, in descending order, that the URI falls under.*/
  service find() {
    // A key ending in "/" matches any URI starting with it. Other keys match exactly or as a
    // parent segment, so "/docs" matches "/docs" and "/docs/a" but not "/docsx". The first match
    // in list order wins.
    for (service s = (service)listener.services.getfirst(); s != null; s = (service)s.next)
      if (s.key.endsWith("/") ? uri.startsWith(s.key) :
          uri.equals(s.key) || uri.startsWith(s.key + "/"))
        return s;
    return null;
  }

  void dispatch() throws IOException {
    serv = find();
    if (serv == null) {
      sendError(SC_NOT_FOUND, "No alias answers " + uri);
      return;
      }
    if (!access())
      return;
    // The part of the URI after the key: key "/cgi/" with "/cgi/run/x" leaves "run/x", and key
    // "/docs" with "/docs/a" leaves "/a".
    String rest = uri.substring(serv.key.length());
    servletpath = serv.key;
    if (serv.type == console.vqredirect)
      sendRedirect(serv.path + rest);
    else if (serv.type == console.vqservlet)
      servlet(rest);
    else if (serv.type == console.vqcgi)
      cgi(rest);
    else
      serve(rest);
  }

  /**Admits the request when the alias has no ACL, or the accesscode cookie names a member.*/
  boolean access() throws IOException {
    acl a = serv.acl;
    if (a == null)
      return true;
    // The cookie value is URL-decoded, then Base64-decoded into "id:password", and split at the
    // first colon.
    String code = utils.qsdecode(utils.getcookie(getHeader("Cookie"), "accesscode"));
    if (code != null) {
      String idpwd = new String(Base64.getDecoder().decode(code), "UTF-8");
      int i = idpwd.indexOf(':');
      user u = console.users.getuser(idpwd.substring(0, Math.max(i, 0)));
      // The user must exist, the password must match exactly, and ismember must accept the user's
      // key for this ACL's key. A success records the user's id, access count and time.
      if (u != null && u.password.equals(idpwd.substring(i + 1)) && a.ismember(u.key, a.key)) {
        suser = u.id;
        u.accesses++;
        u.lastaccess = System.currentTimeMillis();
        return true;
        }
      }
    // With no login page the answer is 401. Otherwise the original URI and query, such as
    // "/p?x=1", go into the redirect cookie and the client is sent to the login page.
    if (a.loginfile.equals("")) {
      sendError(SC_UNAUTHORIZED, "You are not allowed to open this page.");
      return false;
      }
    String back = query == null ? uri : uri + "?" + query;
    setHeader("Set-Cookie", "redirect=" + utils.qsencode(back) + "; path=/");
    sendRedirect(a.loginfile);
    return false;
  }

  /**Serves a file, a directory's default file or listing, through the alias's filters.*/
  void serve(String rest) throws IOException {
    // A path ending in "/" is a folder and rest is appended, so "/srv/www/" with "a/b.html" gives
    // "/srv/www/a/b.html". Any other path names one file whatever rest is.
    File f = new File(serv.path.endsWith("/") ? serv.path + rest : serv.path);
    // A directory gets its default file if that exists, else a listing if allowed; otherwise it
    // falls through and is answered as not found.
    if (f.isDirectory()) {
      File d = new File(f, serv.deffile);
      if (d.isFile())
        f = d;
      else if (serv.allowdirlist) {
        listdir(f);
        return;
        }
      }
    // Any rest containing ".." is answered as not found, like a missing file.
    if (!f.isFile() || rest.indexOf("..") >= 0) {
      sendError(SC_NOT_FOUND, "The file " + uri + " was not found.");
      return;
      }
    // Read whole, because filters work on complete bytes and Content-Length must be known before
    // any output.
    byte[] data = Files.readAllBytes(f.toPath());
    setContentType(console.mimetype(f.getName()));
    if (serv.filter != null && serv.filter.length() > 0)
      try {
        data = filter(data);
        }
      catch (ServletException e) {
        sendError(SC_INTERNAL_SERVER_ERROR, e.toString());
        return;
        }
    // Set after filtering, so the length matches the bytes actually sent.
    setContentLength(data.length);
    out.write(data);
  }

  /**Runs data through each filter of the alias in turn.*/
  byte[] filter(byte[] data) throws IOException, ServletException {
    // Parsed from the comma list on first use and kept on the alias.
    if (serv.filterlist == null)
      serv.filterlist = new filterlist(serv.filter);
    for (klentry e = serv.filterlist.getfirst(); e != null; e = e.next) {
      // Each filter runs as a GET with this request's parameters and the current bytes as its
      // body. Its buffered output, encoded as UTF-8, becomes the next filter's input, and no
      // output gives empty bytes. The filter name is both instance name and class path.
      shtmlhook h = new shtmlhook(e.key, this, this, params());
      h.method = "GET";
      h.body = new sis(new ByteArrayInputStream(data), data.length);
      console.servlets.getservlet(e.key, e.key, serv).service(h, h);
      data = h.buffer == null ? new byte[0] : h.buffer.toString().getBytes("UTF-8");
      }
    return data;
  }

  void listdir(File dir) throws IOException {
    // base ends in "/" so the links stay inside the directory: "/pub" and "a.txt" give
    // "/pub/a.txt".
    String base = uri.endsWith("/") ? uri : uri + "/";
    setContentType("text/html");
    PrintWriter w = getWriter();
    w.println("<html><head><title>Index of " + base + "</title></head><body>");
    w.println("<h1>Index of " + base + "</h1><table>");
    String[] names = dir.list();
    // String order by code unit, so "B.txt" sorts before "a.txt".
    Arrays.sort(names);
    for (int i = 0; i < names.length; i++) {
      File f = new File(dir, names[i]);
      String name = f.isDirectory() ? names[i] + "/" : names[i];
      String date;
      synchronized (console.dirformatter) {
        date = console.dirformatter.format(new Date(f.lastModified()));
        }
      // The size is left blank for subdirectories.
      w.println("<tr><td>" + html.rlink(name, base + name) + "</td><td align=right>" +
                (f.isDirectory() ? "" : String.valueOf(f.length())) + "</td><td>" + date + "</td></tr>");
      }
    w.println("</table></body></html>");
  }

  /**Runs the servlet that the alias names: the alias itself, or the next segment of a folder.*/
  void servlet(String rest) throws IOException {
    String inst = serv.key, path = serv.path;
    pathinfo = rest;
    // In a folder alias the first segment of rest names the instance. With key "/servlet/", path
    // "cls/" and rest "hello/x/y", inst is "hello", pathinfo "/x/y", path "cls/hello.class" and
    // servletpath "/servlet/hello".
    if (path.endsWith("/")) {
      int i = rest.indexOf('/');
      inst = i < 0 ? rest : rest.substring(0, i);
      pathinfo = i < 0 ? "" : rest.substring(i);
      path = path + inst + ".class";
      servletpath = serv.key + inst;
      }
    // An empty path info is reported as null, as the servlet API expects.
    if (pathinfo.length() == 0)
      pathinfo = null;
    try {
      console.servlets.getservlet(inst, path, serv).service(this, this);
      }
    catch (Exception e) {
      // A class that cannot be found gives 404 instead of 500.
      if (e instanceof ServletException &&
          ((ServletException)e).getRootCause() instanceof ClassNotFoundException)
        sendError(SC_NOT_FOUND, "The servlet " + inst + " was not found.");
      else {
        System.out.println("Servlet " + inst + ": " + e);
        // Drops the servlet's writer and any characters still held in it, so the error page gets a
        // fresh writer.
        writer = null;
        if (!committed)
          sendError(SC_INTERNAL_SERVER_ERROR, "The servlet " + inst + " failed: " + e);
        }
      }
  }

  /**Runs a CGI program with the request's environment and body, and answers its output.*/
  void cgi(String rest) throws IOException {
    String prog = serv.path, info = rest;
    // Splits rest the same way as servlet. With "/cgi/run/x", path "bin/" and rest "run/x", the
    // program is "bin/run", PATH_INFO "/x" and SCRIPT_NAME "/cgi/run".
    if (prog.endsWith("/")) {
      int i = rest.indexOf('/');
      prog = prog + (i < 0 ? rest : rest.substring(0, i));
      info = i < 0 ? "" : rest.substring(i);
      servletpath = uri.substring(0, uri.length() - info.length());
      }
    // The program runs by absolute path with no arguments. Its error output goes to the server's
    // own error stream.
    ProcessBuilder pb = new ProcessBuilder(new String[] {new File(prog).getAbsolutePath()});
    pb.redirectError(ProcessBuilder.Redirect.INHERIT);
    // The map starts as a copy of the server's environment; the CGI variables are added on top.
    Map env = pb.environment();
    String[] e = {"GATEWAY_INTERFACE", "CGI/1.1", "SERVER_SOFTWARE", listener.getServerInfo(),
                  "SERVER_NAME", getServerName(), "SERVER_PORT", String.valueOf(getServerPort()),
                  "SERVER_PROTOCOL", protocol, "REQUEST_METHOD", method,
                  "QUERY_STRING", query == null ? "" : query,
                  "CONTENT_LENGTH", getContentLength() < 0 ? "" : String.valueOf(getContentLength()),
                  "CONTENT_TYPE", getContentType() == null ? "" : getContentType(),
                  "SCRIPT_NAME", servletpath, "PATH_INFO", info,
                  "REMOTE_ADDR", getRemoteAddr(), "REMOTE_HOST", getRemoteHost()};
    for (int i = 0; i < e.length; i += 2)
      env.put(e[i], e[i + 1]);
    // Each request header becomes an HTTP_ variable, so "user-agent" becomes HTTP_USER_AGENT; with
    // repeated headers the last value wins.
    for (klentry h = headers.getfirst(); h != null; h = h.next)
      env.put("HTTP_" + h.key.toUpperCase().replace('-', '_'), ((kventry)h).value);
    Process p;
    try {
      p = pb.start();
      }
    catch (IOException x) {
      sendError(SC_INTERNAL_SERVER_ERROR, "The program " + prog + " could not be run.");
      return;
      }
    // The whole body is written and stdin closed before output is read, so the program sees end of
    // input.
    OutputStream pout = p.getOutputStream();
    pout.write(readall(body));
    pout.close();
    InputStream pin = new BufferedInputStream(p.getInputStream());
    String line;
    // Reads CGI header lines up to the first blank line; lines without a colon are skipped.
    while ((line = readline(pin)) != null && line.length() > 0) {
      int i = line.indexOf(':');
      if (i < 0)
        continue;
      String name = line.substring(0, i).trim(), value = line.substring(i + 1).trim();
      if (name.equalsIgnoreCase("Status")) {
        // "404 Not Found" gives code 404 and message "Not Found". "404" alone gives j = 3 and an
        // empty message.
        int j = (value + " ").indexOf(' ');
        setStatus(Integer.parseInt(value.substring(0, j)), value.substring(Math.min(j + 1, value.length())));
        }
      else {
        // Location sets 302 unless a later Status line overrides it.
        if (name.equalsIgnoreCase("Location"))
          setStatus(SC_MOVED_TEMPORARILY);
        setHeader(name, value);
        }
      }
    // The rest of the output is the body; the first write commits the headers gathered above.
    byte[] buf = new byte[8192];
    for (int n = pin.read(buf); n > 0; n = pin.read(buf))
      out.write(buf, 0, n);
    pin.close();
  }

  /**Sends the status line and the headers, once.*/
  void commit() throws IOException {
    if (committed)
      return;
    // Set before writing, so a failed write is not followed by a second header block or an error
    // page.
    committed = true;
    // Always answers HTTP/1.0, whatever protocol the request named.
    StringBuffer b = new StringBuffer("HTTP/1.0 " + status + " " + message + "\r\n");
    for (klentry e = resheaders.getfirst(); e != null; e = e.next)
      b.append(e.key + ": " + ((kventry)e).value + "\r\n");
    b.append("\r\n");
    raw.write(b.toString().getBytes("ISO-8859-1"));
  }

  /**Where the body goes.*/
  OutputStream output() {
    return out;
  }

  /**
   * Codes not listed get a generic text, so 418 gives "Status 418".
   */
  static String reason(int code) {
    switch (code) {
      case SC_OK: return "OK";
      case SC_MOVED_TEMPORARILY: return "Moved Temporarily";
      case SC_BAD_REQUEST: return "Bad Request";
      case SC_UNAUTHORIZED: return "Unauthorized";
      case SC_FORBIDDEN: return "Forbidden";
      case SC_NOT_FOUND: return "Not Found";
      case SC_METHOD_NOT_ALLOWED: return "Method Not Allowed";
      case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
      }
    return "Status " + code;
  }

  static String httpdate(long d) {
    // A new formatter for each call, because SimpleDateFormat is not thread-safe. The US locale
    // keeps day and month names English, so 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date(d));
  }

  // ServletRequest

  public Object getAttribute(String name) {
    return null;
  }

  public int getContentLength() {
    // -1 when absent; a value that is not a number throws NumberFormatException.
    return getIntHeader("content-length");
  }

  public String getContentType() {
    return getHeader("content-type");
  }

  public ServletInputStream getInputStream() {
    return body;
  }

  public String getParameter(String name) {
    try {
      // The first value given for the name; a failure reading the body gives null.
      return params().getvalue(name);
      }
    catch (IOException e) {
      return null;
      }
  }

  /**Each name once, in the order first given.*/
  public Enumeration getParameterNames() {
    Vector v = new Vector();
    try {
      for (klentry e = params().getfirst(); e != null; e = e.next)
        if (!v.contains(e.key))
          v.addElement(e.key);
      }
    catch (IOException e) {
      }
    return v.elements();
  }

  public String[] getParameterValues(String name) {
    Vector v = new Vector();
    try {
      for (klentry e = params().getfirst(); e != null; e = e.next)
        if (e.key.equals(name))
          v.addElement(((kventry)e).value);
      }
    catch (IOException e) {
      }
    // null rather than an empty array when the name is absent, as the servlet API expects.
    if (v.size() == 0)
      return null;
    String[] s = new String[v.size()];
    v.copyInto(s);
    return s;
  }

  public String getProtocol() {
    return protocol;
  }

  public BufferedReader getReader() throws IOException {
    if (reader == null)
      reader = new BufferedReader(new InputStreamReader(body, "UTF-8"));
    return reader;
  }

  public String getRealPath(String path) {
    return listener.getRealPath(path);
  }

  public String getRemoteAddr() {
    return socket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost() {
    // getHostName may do a reverse DNS lookup, which can be slow.
    return socket.getInetAddress().getHostName();
  }

  public String getScheme() {
    return "http";
  }

  public String getServerName() {
    String host = getHeader("host");
    if (host == null)
      return socket.getLocalAddress().getHostName();
    // Drops any port from Host, so "example.com:8080" gives "example.com".
    return host.indexOf(':') < 0 ? host : host.substring(0, host.indexOf(':'));
  }

  public int getServerPort() {
    // The listener's own port, not the port in the Host header.
    return listener.port;
  }

  // HttpServletRequest

  public String getAuthType() {
    return null;
  }

  public String getContextPath() {
    return "";
  }

  public Cookie[] getCookies() {
    Vector v = new Vector();
    StringTokenizer t = new StringTokenizer(getHeader("cookie") == null ? "" : getHeader("cookie"), ";");
    while (t.hasMoreTokens()) {
      String c = t.nextToken().trim();
      int i = c.indexOf('=');
      // Needs a name before '='; values are kept without decoding. Without cookies this returns an
      // empty array.
      if (i > 0)
        v.addElement(new Cookie(c.substring(0, i), c.substring(i + 1)));
      }
    Cookie[] c = new Cookie[v.size()];
    v.copyInto(c);
    return c;
  }

  public long getDateHeader(String name) {
    String s = getHeader(name);
    // -1 when absent; Date.parse throws IllegalArgumentException on text it cannot read.
    return s == null ? -1 : Date.parse(s);
  }

  public String getHeader(String name) {
    return headers.getvalue(name.toLowerCase());
  }

  public Enumeration getHeaderNames() {
    Vector v = new Vector();
    for (klentry e = headers.getfirst(); e != null; e = e.next)
      if (!v.contains(e.key))
        v.addElement(e.key);
    return v.elements();
  }

  public Enumeration getHeaders(String name) {
    Vector v = new Vector();
    for (klentry e = headers.getfirst(); e != null; e = e.next)
      if (e.key.equals(name.toLowerCase()))
        v.addElement(((kventry)e).value);
    return v.elements();
  }

  public int getIntHeader(String name) {
    String s = getHeader(name);
    return s == null ? -1 : Integer.parseInt(s);
  }

  public String getMethod() {
    return method;
  }

  public String getPathInfo() {
    return pathinfo;
  }

  public String getPathTranslated() {
    // Mapped through the file aliases, so it is null when none covers the path info.
    return pathinfo == null ? null : getRealPath(pathinfo);
  }

  public String getQueryString() {
    return query;
  }

  public String getRemoteUser() {
    return suser;
  }

  public String getRequestURI() {
    return uri;
  }

  public String getServletPath() {
    return servletpath;
  }

  public Principal getUserPrincipal() {
    return null;
  }

  public boolean isUserInRole(String role) {
    return false;
  }

  /**The id from the sessionid cookie, else from the URL as encodeUrl writes it.*/
  public String getRequestedSessionId() {
    String id = utils.getcookie(getHeader("cookie"), "sessionid");
    if (id == null) {
      // Parses the query afresh rather than using params, so the request body is not read.
      kvlist q = new kvlist();
      parse(query, q);
      id = q.getvalue("sessionid");
      }
    return id;
  }

  public HttpSession getSession(boolean create) {
    // With sessions turned off this is null, even when create is true.
    if (!console.sessionon)
      return null;
    if (sess == null) {
      String id = getRequestedSessionId();
      // An unknown id gives null, and a new session follows only when create is true.
      if (id != null)
        sess = (session)console.sessions.getSession(id);
      if (sess == null && create) {
        sess = console.sessions.newsession();
        // The cookie goes out only if this happens before commit.
        setHeader("Set-Cookie", "sessionid=" + sess.key + "; path=/");
        }
      }
    return sess;
  }

  public HttpSession getSession() {
    return getSession(true);
  }

  public boolean isRequestedSessionIdFromCookie() {
    return utils.getcookie(getHeader("cookie"), "sessionid") != null;
  }

  public boolean isRequestedSessionIdFromUrl() {
    // True only when no sessionid cookie was sent.
    return !isRequestedSessionIdFromCookie() && getRequestedSessionId() != null;
  }

  public boolean isRequestedSessionIdFromURL() {
    return isRequestedSessionIdFromUrl();
  }

  public boolean isRequestedSessionIdValid() {
    String id = getRequestedSessionId();
    // Valid only while the id is still in the session list.
    return id != null && console.sessions.getentry(id) != null;
  }

  // ServletResponse

  public void flushBuffer() throws IOException {
    if (writer != null)
      writer.flush();
    // Commits the status and headers if nothing has gone out yet.
    output().flush();
  }

  public int getBufferSize() {
    // Reports 0 because nothing is held back: the first write commits the headers.
    return 0;
  }

  public String getCharacterEncoding() {
    return "UTF-8";
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  public ServletOutputStream getOutputStream() {
    if (outstream == null)
      outstream = new sos(output());
    return outstream;
  }

  public PrintWriter getWriter() throws IOException {
    if (writer == null)
      writer = new PrintWriter(new OutputStreamWriter(output(), "UTF-8"));
    return writer;
  }

  public boolean isCommitted() {
    return committed;
  }

  public void reset() {
    // Clears only status and headers; body already sent and text held in the writer stay.
    status = SC_OK;
    message = "OK";
    resheaders = new kvlist();
  }

  public void setBufferSize(int size) {
  }

  public void setContentLength(int len) {
    setIntHeader("Content-Length", len);
  }

  public void setContentType(String type) {
    setHeader("Content-Type", type);
  }

  public void setLocale(Locale l) {
  }

  // HttpServletResponse

  public void addCookie(Cookie c) {
    // Sends only name, value and path; other cookie attributes are not written.
    addHeader("Set-Cookie", c.getName() + "=" + c.getValue() +
              (c.getPath() == null ? "" : "; path=" + c.getPath()));
  }

  public void addDateHeader(String name, long date) {
    addHeader(name, httpdate(date));
  }

  public void addHeader(String name, String value) {
    resheaders.adddata(name, value);
  }

  public void addIntHeader(String name, int value) {
    addHeader(name, String.valueOf(value));
  }

  public boolean containsHeader(String name) {
    for (klentry e = resheaders.getfirst(); e != null; e = e.next)
      if (e.key.equalsIgnoreCase(name))
        return true;
    return false;
  }

  /**Adds the session id unless the request's id came by cookie.*/
  public String encodeUrl(String url) {
    // Unchanged when there is no session yet or the id came by cookie. Otherwise "/a?x=1" gives
    // "/a?x=1&sessionid=" plus the session key.
    if (sess == null || isRequestedSessionIdFromCookie())
      return url;
    return url + (url.indexOf('?') < 0 ? "?" : "&") + "sessionid=" + sess.key;
  }

  public String encodeURL(String url) {
    return encodeUrl(url);
  }

  public String encodeRedirectUrl(String url) {
    return encodeUrl(url);
  }

  public String encodeRedirectURL(String url) {
    return encodeUrl(url);
  }

  public void sendError(int code) throws IOException {
    sendError(code, "");
  }

  /**Answers a whole error page.*/
  public void sendError(int code, String msg) throws IOException {
    // Puts msg into the HTML as given. The final flush commits, so headers set afterwards are
    // lost.
    setStatus(code);
    setContentType("text/html");
    PrintWriter w = getWriter();
    w.println("<html><head><title>" + code + " " + reason(code) + "</title></head>");
    w.println("<body><h1>" + reason(code) + "</h1><p>" + msg + "</p></body></html>");
    w.flush();
  }

  public void sendRedirect(String url) throws IOException {
    // The flush below commits, so headers set after a redirect are not sent.
    setStatus(SC_MOVED_TEMPORARILY);
    setHeader("Location", url);
    setContentType("text/html");
    PrintWriter w = getWriter();
    w.println("<html><body>Moved to " + html.rlink(url, url) + "</body></html>");
    w.flush();
  }

  public void setDateHeader(String name, long date) {
    setHeader(name, httpdate(date));
  }

  /**Replaces a header of that name; Set-Cookie may appear more than once.*/
  public void setHeader(String name, String value) {
    // Replaces the value of the first header with that name in any case, keeping its place;
    // Set-Cookie is always appended, so several cookies can be sent.
    if (!name.equalsIgnoreCase("Set-Cookie"))
      for (klentry e = resheaders.getfirst(); e != null; e = e.next)
        if (e.key.equalsIgnoreCase(name)) {
          ((kventry)e).value = value;
          return;
          }
    addHeader(name, value);
  }

  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
  }

  public void setStatus(int code) {
    setStatus(code, reason(code));
  }

  public void setStatus(int code, String msg) {
    // The message goes into the status line unchanged.
    status = code;
    message = msg;
  }

}
