/*
 * These tests check sessions through the sessiondemo servlet. They cover cookie tracking, session
 * ids in links, turning tracking off, and binding listeners. Housekeeping moves session data to
 * files under vq/server/sessions and drops expired sessions. Shutdown either saves sessions or
 * deletes them. testserver.cookie pulls the id from Set-Cookie, and console settings or a loaded
 * configuration that a test changes are put back in a finally.
 */
package vq.server;

import static org.junit.Assert.*;

import java.io.File;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.Test;

public class sessiontest {

  @Test
  public void sessiondemokeepsasession() throws Exception {
    String a = testserver.get("/servlet/sessiondemo", null);
    // The first request, with no cookie, creates a session and sends its id.
    String id = testserver.cookie(a, "sessionid");
    assertTrue(a.contains("New session: true<br>") && a.contains("Counter: 1\n"));
    a = testserver.get("/servlet/sessiondemo", "sessionid=" + id);
    assertTrue(a.contains("Actual session ID: " + id) && a.contains("Counter: 2\n"));
    assertTrue(a.contains("New session: false<br>") && a.contains("from cookie: true"));
    a = testserver.post("/servlet/sessiondemo", "sessionid=" + id, "submitdata=Ok&name=colour&value=blue");
    // Once the session exists, the answer sets no new cookie.
    assertTrue(a.contains("<br>colour: blue") && testserver.cookie(a, "sessionid") == null);
    testserver.post("/servlet/sessiondemo", "sessionid=" + id, "submitdata=Ok&name=sessioncounter&value=x");
    // Each request counts once: the gets gave 1 and 2, the colour post 3 and the sessioncounter
    // post 4. So this get reads 5 even though that name was set to x.
    assertTrue(testserver.get("/servlet/sessiondemo", "sessionid=" + id).contains("Counter: 5\n"));
  }

  @Test
  public void encodedlinkreturnstosession() throws Exception {
    String a = testserver.get("/servlet/sessiondemo", null);
    String id = testserver.cookie(a, "sessionid");
    // Without a cookie, links carry the session id in the query string.
    assertTrue(a.contains("<a href=/servlet/sessiondemo?sessionid=" + id + ">"));
    a = testserver.get("/servlet/sessiondemo?sessionid=" + id, null);
    assertTrue(a.contains("Session ID from URL: true") && a.contains("Counter: 2\n"));
    a = testserver.get("/servlet/sessiondemo", "sessionid=" + id);
    // When the id came from a cookie, links are left without it.
    assertTrue(a.contains("<a href=/servlet/sessiondemo>"));
  }

  @Test
  public void trackingoffgivesnosession() throws Exception {
    testserver.start();
    console.sessionon = false;
    try {
      // With tracking off, getSession(true) gives null instead of creating a session.
      assertNull(new handler(null, console.mainserver).getSession(true));
      }
    finally {
      console.sessionon = true;
      }
  }

  @Test
  public void housekeepingexpiresandtrims() throws Exception {
    String id = testserver.cookie(testserver.get("/servlet/sessiondemo", null), "sessionid");
    session s = (session)console.sessions.getentry(id);
    int cache = console.sessioncache;
    // A cache of 0 makes housekeep move this session's data out of memory into its file.
    console.sessioncache = 0;
    try {
      console.housekeep();
      }
    finally {
      console.sessioncache = cache;
      }
    assertNull(s.data);
    assertTrue(new File("vq/server/sessions/" + id).isFile());
    // The data comes back from the file: a count of 2 shows the first visit was kept.
    assertTrue(testserver.get("/servlet/sessiondemo", "sessionid=" + id).contains("Counter: 2\n"));
    // Moving the last access back 31 minutes puts it past the 30 minute timeout. housekeep then
    // deletes the session and its file.
    s.lastaccess -= 31 * 60000;
    console.housekeep();
    assertNull(console.sessions.getentry(id));
    assertFalse(new File("vq/server/sessions/" + id).exists());
    id = testserver.cookie(testserver.get("/servlet/sessiondemo", null), "sessionid");
    ((session)console.sessions.getentry(id)).trim();
    // trim lost the in-memory data, so the count starts again at 1.
    assertTrue(testserver.get("/servlet/sessiondemo", "sessionid=" + id).contains("Counter: 1\n"));
  }

  @Test
  public void boundvaluesaretold() {
    final StringBuffer told = new StringBuffer();
    // The listener hears of binding on putValue and of unbinding on removeValue, each with the
    // value's name.
    session s = new session();
    s.putValue("l", new HttpSessionBindingListener() {
      public void valueBound(HttpSessionBindingEvent e) { told.append("bound " + e.getName()); }
      public void valueUnbound(HttpSessionBindingEvent e) { told.append(", unbound " + e.getName()); }
      });
    s.removeValue("l");
    assertEquals("bound l, unbound l", told.toString());
  }

  @Test
  public void shutdownsavesorkillssessions() throws Exception {
    String id = testserver.cookie(testserver.post("/servlet/sessiondemo", null, "submitdata=Ok&name=k&value=v"), "sessionid");
    String cfg = console.cfgfile;
    console.cfgfile = "target/shutdown.cfg";
    // With persistence on, shutdown writes the configuration to the scratch file and keeps the
    // session, so the load below gets k back.
    console.shutdown();
    console.cfgfile = cfg;
    testserver.load("target/shutdown.cfg");
    try {
      assertEquals("v", console.sessions.getSession(id).getValue("k"));
      console.sessionpersist = false;
      // With persistence off, shutdown deletes the session file, so loading the same configuration
      // finds no session.
      console.shutdown();
      assertFalse(new File("vq/server/sessions/" + id).exists());
      testserver.load("target/shutdown.cfg");
      assertNull(console.sessions.getSession(id));
      }
    finally {
      console.sessionpersist = true;
      testserver.restore();
      }
  }

}
