/*
 * Helpers shared by the tests. start launches the server once per JVM through console.main, on a
 * free port, with a copy of vq.cfg changed to that port. request writes a raw HTTP/1.0 request
 * over a socket and returns all that comes back. load and restore swap in another configuration
 * and later put back the running objects. Every helper that needs the server calls start first, so
 * any test can run first.
 */
package vq.server;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import vq.utils.kllist;
import vq.utils.utils;

/**
 * Starts the server once, on a free port, from a copy of vq.cfg, and makes requests to it.
 */
class testserver {
  /**
   * Zero until start has run; any other value means the server is up.
   */
  static int port;
  /**
   * Cookie value for the admin pages: admin:admin in base64, then query-encoded.
   */
  static String admin = "accesscode=" + utils.qsencode(utils.base64encode("admin:admin"));
  /**
   * Objects saved by the first load for restore; null when no configuration has been swapped in.
   */
  static Object[] kept;

  /**
   * Synchronized with the port check, so only one caller starts the server.
   */
  static synchronized void start() throws Exception {
    if (port != 0)
      return;
    // Binding port 0 lets the system pick a free port; closing the socket frees it for the server.
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    // Only the exact text port=8080 is replaced.
    write("target/test-vq.cfg", read("vq.cfg").replace("port=8080", "port=" + port));
    console.main(new String[] {"target/test-vq.cfg"});
  }

  static String read(String file) throws Exception {
    return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
  }

  static void write(String file, String text) throws Exception {
    Files.write(Paths.get(file), text.getBytes("UTF-8"));
  }

  /**One request; the whole answer, status line and headers included.*/
  static String request(String method, String path, String cookie, String body) throws Exception {
    start();
    StringBuffer r = new StringBuffer(method + " " + path + " HTTP/1.0\r\nHost: localhost\r\n");
    if (cookie != null)
      r.append("Cookie: " + cookie + "\r\n");
    if (body != null)
      r.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " +
               body.length() + "\r\n");
    r.append("\r\n" + (body == null ? "" : body));
    Socket s = new Socket("localhost", port);
    s.getOutputStream().write(r.toString().getBytes("UTF-8"));
    String a = new String(handler.readall(s.getInputStream()), "UTF-8");
    s.close();
    return a;
  }

  static String get(String path, String cookie) throws Exception {
    return request("GET", path, cookie, null);
  }

  static String post(String path, String cookie, String body) throws Exception {
    return request("POST", path, cookie, body);
  }

  /**The value that the answer's Set-Cookie gives the cookie name, else null.*/
  static String cookie(String answer, String name) {
    int i = answer.indexOf("Set-Cookie: " + name + "=");
    if (i < 0)
      return null;
    // 13 is the 12 chars of "Set-Cookie: " plus the "=". For sessionid this skips 22 chars to
    // reach the value.
    String v = answer.substring(i + name.length() + 13);
    // The value ends at the first ';', so the header must carry one after it.
    return v.substring(0, v.indexOf(';'));
  }

  /**Loads a configuration file as the start does; restore() puts back the running one.*/
  static void load(String file) throws Exception {
    start();
    // Only the first load keeps objects, so after several loads restore still returns the server
    // as started.
    if (kept == null)
      kept = new Object[] {console.servers, console.users, console.acls, console.sessions, console.cfgfile};
    console.load(file);
  }

  static void restore() {
    console.servers = (kllist)kept[0];
    // The main server is the first listener of the kept servers.
    console.mainserver = (listener)console.servers.getfirst();
    console.users = (users)kept[1];
    console.acls = (acls)kept[2];
    console.sessions = (sessions)kept[3];
    console.cfgfile = (String)kept[4];
    // Cleared so a later load keeps the objects running at that time.
    kept = null;
  }

  /**
   * The service of the main listener with that key, such as "/" or "/info", or whatever getentry
   * gives for a missing key.
   */
  static service alias(String key) throws Exception {
    start();
    return (service)console.mainserver.services.getentry(key);
  }

}
