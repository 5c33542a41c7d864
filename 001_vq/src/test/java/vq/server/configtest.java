/*
 * These tests run against the shared test server. The first saves the running configuration and
 * adds an unknown nested block in front of it. It loads the result, saves again and checks that
 * the text comes back unchanged and that users, acls, services, port and session settings were
 * read back; testserver.restore then puts back the running objects. The second test asks for a
 * file, a directory listing and a missing page, then turns off listing on the "/" alias.
 */
package vq.server;

import static org.junit.Assert.*;

import org.junit.Test;

public class configtest {

  @Test
  public void configurationsavesandloadsagain() throws Exception {
    testserver.start();
    String cfg = console.cfgfile;
    // The address holds a newline and a backslash, so the round trip must escape and unescape
    // both.
    console.users.getuser("admin").address = "1 Road\nTown \\ Shire";
    // save writes to console.cfgfile, so it points at a scratch file for this one save and is put
    // back straight after.
    console.cfgfile = "target/round-a.cfg";
    console.save();
    console.cfgfile = cfg;
    // Clearing the address means the check below can only pass if the value came from the loaded
    // file.
    console.users.getuser("admin").address = "";
    String a = testserver.read("target/round-a.cfg");
    // The unknown block, with its nested block, must be skipped on load and not written back, or
    // the save below would not equal a.
    testserver.write("target/round-b.cfg", "unknown {\n  deep {\n    x=1\n  }\n  y=2\n}\n" + a);
    testserver.load("target/round-b.cfg");
    try {
      // After the load, cfgfile names round-b.cfg, so this save overwrites the file that was just
      // read.
      console.save();
      assertEquals(a, testserver.read("target/round-b.cfg"));
      assertEquals("1 Road\nTown \\ Shire", console.users.getuser("admin").address);
      assertEquals("admin", console.users.getuser("admin").password);
      assertTrue(((acl)console.acls.getentry("admin")).ismember("admin", "admin"));
      assertEquals("/login.html", ((acl)console.acls.getentry("admin")).loginfile);
      service info = (service)console.mainserver.services.getentry("/info");
      assertEquals("Hello from vq.cfg", info.getInitParameter("greeting"));
      assertTrue(info.preload && info.type == console.vqservlet && info.acl == null);
      assertSame(console.acls.getentry("admin"), ((service)console.mainserver.services.getentry("/admin")).acl);
      assertEquals(8, console.mainserver.services.getentries());
      assertEquals(testserver.port, console.mainserver.port);
      assertTrue(console.sessionon && console.sessionpersist);
      assertEquals(30, console.sessiontimeout);
      }
    finally {
      // restore puts back the servers, users, acls, sessions and cfgfile kept by load, so later
      // tests see the server as it started.
      testserver.restore();
      }
  }

  @Test
  public void servesfileslistingsandmisses() throws Exception {
    String index = testserver.get("/", null);
    assertTrue(index.startsWith("HTTP/1.0 200"));
    assertTrue(index.contains("Content-Type: text/html\r\n"));
    assertTrue(index.endsWith(testserver.read("public/index.html")));
    assertTrue(testserver.get("/vq/server/icons/", null).contains("<a href=\"/vq/server/icons/edit.gif\">"));
    assertTrue(testserver.get("/vq/server/icons/cut.gif", null).contains("Content-Type: image/gif"));
    assertTrue(testserver.get("/nosuch.html", null).startsWith("HTTP/1.0 404"));
    // allowdirlist is state of the running server, so the finally turns it back on for other
    // tests.
    testserver.alias("/").allowdirlist = false;
    try {
      assertTrue(testserver.get("/vq/server/icons/", null).startsWith("HTTP/1.0 404"));
      }
    finally {
      testserver.alias("/").allowdirlist = true;
      }
  }

}
