/*
 * These tests run Java servlets through the test server. They reach servlets by name under
 * /servlet/ and through the /info file alias. They also cover preloading, the limit on cached
 * classes, reload of a changed class file, load and unload from the alias admin page, and error
 * answers. All of them share the servlet cache in console.servlets, and tests that change it put
 * it back in a finally or by calling preload.
 */
package vq.server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import vq.utils.kvlist;
import vq.utils.vqos;

public class servlettest {
  /**
   * Class file of the info servlet. destroy and isloaded find a loaded servlet by alias key, this
   * path and the port.
   */
  static String info = "../002_part/target/classes/info.class";

  @Test
  public void directoryaliasrunsservletbyname() throws Exception {
    String a = testserver.get("/servlet/hello", null);
    assertTrue(a.startsWith("HTTP/1.0 200") && a.contains("<h1 align=center>Hello!</h1>"));
    a = testserver.get("/servlet/info/more/path?b=2", null);
    // The part of the URI after the servlet name reaches the servlet as path info.
    assertTrue(a.contains("Servlet path: </b>/servlet/info<br>") && a.contains("Path info: </b>/more/path<br>"));
  }

  @Test
  public void filealiasrunsinfo() throws Exception {
    String a = testserver.request("PUT", "/info?a=1&a=2", "x=y", null);
    assertTrue(a.contains("greeting: </b>Hello from vq.cfg<br>"));
    assertTrue(a.contains("Request method: </b>PUT<br>") && a.contains("Request URI: </b>/info<br>"));
    // The page HTML-escapes the query string, so & shows as &amp;.
    assertTrue(a.contains("Query string: </b>a=1&amp;a=2<br>") && a.contains("cookie: </b>x=y<br>"));
    // With a given twice, the parameter shows its first value, 1.
    assertTrue(a.contains("<b>a: </b>1<br>") && a.contains("(by name)</h3>\n/info<br>"));
    assertTrue(a.contains("Info version 1.06: a demonstration"));
  }

  @Test
  public void preloadloadsatstart() throws Exception {
    // start comes first because destroy and preload act on console directly, with no request to
    // start the server.
    testserver.start();
    console.servlets.destroy("/info", info, testserver.port);
    // Once the preloaded instance is gone, the page loaded by name lacks the "/info" line.
    assertFalse(testserver.get("/servlet/info", null).contains("\n/info<br>"));
    console.preload();
    assertTrue(testserver.get("/servlet/info", null).contains("\n/info<br>"));
  }

  @Test
  public void cachekeepsrecentclassesandreloadschanged() throws Exception {
    testserver.get("/servlet/hello", null);
    // Removed so the next request loads it fresh into the cache.
    console.servlets.destroy("sessiondemo", "../002_part/target/classes/sessiondemo.class", testserver.port);
    int max = console.maxservlets;
    console.maxservlets = 1;
    try {
      testserver.get("/servlet/sessiondemo", null);
      // The most recently loaded servlet is first in the cache list; with the limit at one, two
      // entries remain.
      assertTrue(console.servlets.getfirst().key.endsWith("sessiondemo.class"));
      assertEquals(2, console.servlets.getentries());
      }
    finally {
      console.maxservlets = max;
      // preload loads again any servlet the small limit pushed out.
      console.preload();
      }
    File dir = new File("target/reload");
    dir.mkdirs();
    File f = new File(dir, "hello.class");
    // A copy, so its timestamp can change without touching the build output.
    Files.copy(new File("../002_part/target/classes/hello.class").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    service s = testserver.alias("/info");
    Object first = console.servlets.getservlet("r", f.getPath(), s).tservlet;
    // While the file is unchanged, a lookup returns the same cached instance.
    assertSame(first, console.servlets.getservlet("r", f.getPath(), s).tservlet);
    // Any change in modification time, even moving it back, makes the next lookup define the class
    // anew.
    f.setLastModified(f.lastModified() - 5000);
    Object second = console.servlets.getservlet("r", f.getPath(), s).tservlet;
    assertNotSame(first.getClass(), second.getClass());
  }

  @Test
  public void aliaspageloadsandunloads() throws Exception {
    service s = testserver.alias("/info");
    kvlist args = new kvlist();
    // Field names and values in pairs, as the alias admin form sends them.
    String[] f = {"uri", "/info", "path", info, "type", "Run Java servlet", "aclread", "anyone", "preload", "on"};
    for (int i = 0; i < f.length; i += 2)
      args.adddata(f[i], f[i + 1]);
    args.adddata("unload", "on");
    s.hadmin(args, new vqos(new ByteArrayOutputStream()));
    assertFalse(console.servlets.isloaded("/info", info, testserver.port));
    // The last field, unload, is swapped for load, so the second call loads the servlet back.
    args.delentry(args.getlast());
    args.adddata("load", "on");
    s.hadmin(args, new vqos(new ByteArrayOutputStream()));
    assertTrue(console.servlets.isloaded("/info", info, testserver.port));
  }

  @Test
  public void failuresanswererrorpages() throws Exception {
    assertTrue(testserver.get("/servlet/nosuch", null).startsWith("HTTP/1.0 404"));
    // The failed POST answers 500 and sends none of the servlet's page.
    String a = testserver.post("/servlet/sessiondemo", null, "submitdata=Ok&name=n");
    assertTrue(a.startsWith("HTTP/1.0 500") && !a.contains("Session demonstration"));
  }

}
