/*
 * Runs one virtual server: reads its description, port and aliases from its configuration block
 * and writes them back in the same form. start opens the port, and run accepts connections on a
 * thread of its own, giving each one a new handler on a new thread. It is also the ServletContext
 * of the servlets it runs: servlet lookups scan the instances in console.servlets and keep those
 * with its port, and getRealPath maps URIs through its file aliases. gadmin and galiases write its
 * administration pages.
 */
package vq.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.utils;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * A virtual server on one port, and the servlet context of the servlets it runs.
 */
public class listener extends klentry implements ServletContext, Runnable {
  /**
   * Defaults kept when the block has no desc or port field.
   */
  String desc = "New server";
  int port = 8080;
  services services = new services();
  ServerSocket socket;
  /**
   * Hashtable methods are synchronized, so handler threads running at once can share these
   * attributes.
   */
  Hashtable attributes = new Hashtable();

  /**
   * The key is the block's header name; unknown fields are read and dropped.
   */
  listener(String key, vqis in) throws IOException {
    super(key);
    for (String f = in.readheader(); f != null; f = in.readheader()) {
      if (f.equals("desc"))
        desc = in.readdata();
      else if (f.equals("port"))
        port = Integer.parseInt(in.readdata());
      else if (f.equals("services"))
        for (String s = in.readheader(); s != null; s = in.readheader())
          services.addservice(new service(s, in, this));
      else
        in.readdata();
      }
  }

  public void save(vqos out) throws IOException {
    // Field names match the ones the constructor reads, so a saved block loads back the same.
    out.writeln();
    out.openblock(key);
    out.writefield("desc", desc);
    out.writefield("port", String.valueOf(port));
    out.openblock("services");
    services.save(out);
    out.closeblock();
    out.closeblock();
  }

  /**Starts accepting connections on the port.*/
  void start() throws IOException {
    // The port is bound in the caller's thread, so a bind failure throws out of start before any
    // thread begins.
    socket = new ServerSocket(port);
    new Thread(this, "listener " + port).start();
  }

  public void run() {
    // The loop never ends; an error from accept is printed and accepting goes on.
    while (true)
      try {
        Socket s = socket.accept();
        // Each connection gets its own thread, with no limit on their number.
        new Thread(new handler(s, this)).start();
        }
      catch (IOException e) {
        System.out.println("listener " + port + ": " + e);
        }
  }

  /**The loaded servlet instance of that name on this port, else null.*/
  sinst getsinst(String name) {
    sinst i = null;
    // Stops at the first class holding an instance of that name on this port.
    for (sclass c = (sclass)console.servlets.getfirst(); c != null && i == null; c = (sclass)c.next)
      i = c.find(name, port);
    return i;
  }

  /**The loaded instances of this port, as names or as servlets.*/
  private Enumeration loaded(boolean names) {
    Vector v = new Vector();
    for (sclass c = (sclass)console.servlets.getfirst(); c != null; c = (sclass)c.next)
      for (sinst i = (sinst)c.instances.getfirst(); i != null; i = (sinst)i.next)
        if (i.port == port)
          v.addElement(names ? (Object)i.key : i.tservlet);
    return v.elements();
  }

  protected void gadmin(vqos out) throws IOException {
    admin.gstart("Control Centre", desc, out);
    out.writeln("<center><table border=2>");
    out.writeln("<tr><td align=right>Description</td><td>" + desc + "</td></tr>");
    out.writeln("<tr><td align=right>Port</td><td>" + port + "</td></tr>");
    out.writeln("</table></center>");
    admin.gmiddle(out);
    admin.gserverbuttons(this, out);
    out.writeln("<br>");
    admin.gserversbutton(out);
    admin.gusersbutton(out);
    admin.gaclsbutton(out);
    admin.gmimetypesbutton(out);
    admin.gsessionsbutton(out);
    admin.gsettingsbutton(out);
    admin.gotherbutton(out);
    out.writeln("<br>");
    admin.gvqhomebutton(out);
    admin.gend(out);
  }

  protected void galiases(vqos out) throws IOException {
    // Indexed by s.type, so the order must follow console's constants, vqserve = 0 to vqcgi = 3.
    String[] types = {"Serve file", "Redirect", "Run Java servlet", "Run CGI program"};
    admin.gstart("", "Aliases for <i>" + desc + "</i>", out);
    out.writeln("<center><table border=2>");
    out.writeln("<tr><td><b>Alias</b></td><td><b>Real name</b></td><td><b>Action</b></td>" +
                "<td><b>ACL</b></td><td><b>Edit</b></td><td><b>Delete</b></td></tr>");
    for (service s = (service)services.getfirst(); s != null; s = (service)s.next) {
      // Only the alias key is URL-encoded; the serial from getnum makes each link different.
      String q = "server=" + key + "&service=" + utils.qsencode(s.key) + "&serial=" + console.getnum();
      out.writeln("<tr><td>" + s.key + "</td><td>" + s.path + "</td><td>" + types[s.type] +
                  "</td><td>" + (s.acl == null ? "Anyone" : s.acl.desc) + "</td>");
      out.writeln("<td align=center>" + html.rlink(html.rimage("/vq/server/icons/edit.gif", 20, 20, 0),
                  "/admin?action=showalias&" + q) + "</td>");
      out.writeln("<td align=center>" + html.rlink(html.rimage("/vq/server/icons/cut.gif", 20, 20, 0),
                  "/admin?action=reqdelalias&" + q) + "</td></tr>");
      }
    out.writeln("</table></center>");
    admin.gmiddle(out);
    admin.ghelpbutton("/vq/server/docs/other/aliases.html#aliaslist", out);
    // A new alias starts as "/newalias" until it is edited.
    admin.gaddbutton("New alias", "/admin?action=showalias&server=" + key +
                     "&service=/newalias&serial=" + console.getnum(), out);
    out.writeln("<br>");
    admin.gserverbuttons(this, out);
    admin.gvqhomebutton(out);
    admin.gend(out);
  }

  // ServletContext

  public Servlet getServlet(String name) {
    sinst i = getsinst(name);
    return i == null ? null : i.tservlet;
  }

  public Enumeration getServlets() {
    return loaded(false);
  }

  public Enumeration getServletNames() {
    return loaded(true);
  }

  public void log(String msg) {
    System.out.println(msg);
  }

  public void log(Exception e, String msg) {
    System.out.println(msg + ": " + e);
  }

  public void log(String msg, Throwable t) {
    System.out.println(msg + ": " + t);
  }

  public String getMimeType(String file) {
    // Uses the same extension table as served files.
    return console.mimetype(file);
  }

  /**The file that a URI names through this server's file aliases, else null.*/
  public String getRealPath(String uri) {
    // Only file aliases count. Unlike handler.find, a key without a trailing "/" matches only the
    // exact URI. Key "/docs/" with path "/srv/d/" maps "/docs/a.txt" to the absolute form of
    // "/srv/d/a.txt".
    for (service s = (service)services.getfirst(); s != null; s = (service)s.next)
      if (s.type == console.vqserve && (s.key.endsWith("/") ? uri.startsWith(s.key)
          : uri.equals(s.key)))
        return new File(s.key.endsWith("/") ? s.path + uri.substring(s.key.length()) : s.path)
               .getAbsolutePath();
    return null;
  }

  public String getServerInfo() {
    return "vq.server/1.06";
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Enumeration getAttributeNames() {
    return attributes.keys();
  }

  public void setAttribute(String name, Object o) {
    attributes.put(name, o);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public ServletContext getContext(String uri) {
    // Other contexts, init parameters, dispatchers and resources are not offered here; these
    // methods return null or nothing.
    return null;
  }

  public String getInitParameter(String name) {
    return null;
  }

  public Enumeration getInitParameterNames() {
    return new Vector().elements();
  }

  public int getMajorVersion() {
    // Reports servlet API 2.0.
    return 2;
  }

  public int getMinorVersion() {
    return 0;
  }

  public RequestDispatcher getNamedDispatcher(String name) {
    return null;
  }

  public RequestDispatcher getRequestDispatcher(String uri) {
    return null;
  }

  public URL getResource(String uri) {
    return null;
  }

  public InputStream getResourceAsStream(String uri) {
    return null;
  }

}
