/*
 * These tests cover filter chains, redirect aliases and CGI on the running test server. add
 * registers a temporary service on the listener of the "/" alias, and each test deletes it again
 * in a finally. upper works as a filter: it reads its input and writes it back in upper case, so
 * the output shows where it sits in the chain.
 */
package vq.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class filtertest {

  /**A filter that passes its input on in upper case.*/
  public static class upper extends HttpServlet {
    /**
     * Reads one character at a time until read gives -1; used as a filter, its reader carries the
     * output of the stage before it.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
      for (int c = req.getReader().read(); c >= 0; c = req.getReader().read())
        res.getWriter().print(Character.toUpperCase((char)c));
    }
  }

  /**
   * The service shares the listener of the "/" alias, so the test server's port answers for it.
   * The caller must remove it from that listener's services when done.
   */
  static service add(String key, String path, int type, String filter) throws Exception {
    service s = new service();
    s.key = key;
    s.path = path;
    s.type = type;
    s.filter = filter;
    s.listener = testserver.alias("/").listener;
    s.listener.services.addservice(s);
    return s;
  }

  @Test
  public void servlettagsarereplaced() throws Exception {
    String a = testserver.get("/demo.shtml", null);
    assertTrue(a.contains("<p>The text around the tag is kept;") && a.contains("<p>End of the page.</p>"));
    assertTrue(a.contains("<b>colour: </b>green<br>") && !a.contains("<servlet"));
    testserver.write("target/t.shtml", "a <servlet name=/nosuch></servlet> b");
    service s = add("/t.shtml", "target/t.shtml", console.vqserve, "vq.server.shtmlparser");
    try {
      // A tag naming an unknown servlet becomes "Unknown servlet!", and the text on both sides is
      // kept.
      assertTrue(testserver.get("/t.shtml", null).endsWith("a Unknown servlet! b"));
      s.filter = "vq.server.shtmlparser,vq.server.filtertest$upper";
      // filterlist is cleared together with filter so the next request uses the new order.
      s.filterlist = null;
      testserver.write("target/t.shtml", "x <servlet name=/info></servlet>");
      // The parser runs first and puts in the info page; upper then capitalises everything, giving
      // "X <HTML>".
      assertTrue(testserver.get("/t.shtml", null).contains("X <HTML>"));
      s.filter = "vq.server.filtertest$upper,vq.server.shtmlparser";
      s.filterlist = null;
      // With upper first, the tag reaches the parser as name=/INFO. No servlet has that name, so
      // the parser reports an unknown servlet.
      assertTrue(testserver.get("/t.shtml", null).endsWith("X Unknown servlet!"));
      }
    finally {
      s.listener.services.delentry(s);
      }
  }

  @Test
  public void redirectaddsrestofuri() throws Exception {
    // Creates a Redirect alias through the admin page, sending the admin access code as the
    // cookie.
    String a = testserver.get("/admin?action=editalias&server=main&service=/newalias&uri=/go/&type=Redirect" +
                              "&aclread=anyone&path=http://localhost:1/x/", testserver.admin);
    // The form shows the target back without its trailing slash.
    assertTrue(a.contains("value=\"http://localhost:1/x\""));
    try {
      assertTrue(testserver.get("/go/a/b", null).contains("Location: http://localhost:1/x/a/b\r\n"));
      }
    finally {
      // The alias is deleted and the configuration saved again, so neither the live server nor its
      // file keeps it.
      admin.delalias(testserver.alias("/go"));
      console.save();
      }
  }

  @Test
  public void cgirunsprogram() throws Exception {
    File dir = new File("target/cgi");
    dir.mkdirs();
    // The script prints a status, a content type and a blank line, then the CGI variables, then
    // copies its standard input, which holds the POST body.
    testserver.write("target/cgi/env", "#!/bin/sh\necho 'Status: 201 Made'\necho 'Content-type: text/plain'\necho\n" +
                     "echo $REQUEST_METHOD $QUERY_STRING $CONTENT_LENGTH $CONTENT_TYPE $SCRIPT_NAME $PATH_INFO " +
                     "$SERVER_NAME $SERVER_PORT $REMOTE_ADDR $HTTP_COOKIE\ncat\n");
    new File(dir, "env").setExecutable(true);
    service s = add("/cgi/", "target/cgi/", console.vqcgi, "");
    try {
      String a = testserver.post("/cgi/env/p?q=1", "c=d", "k=v");
      assertTrue(a.startsWith("HTTP/1.0 201 Made") && a.contains("Content-type: text/plain\r\n"));
      // Trace: /cgi/env/p splits into SCRIPT_NAME /cgi/env and PATH_INFO /p. The body k=v gives
      // CONTENT_LENGTH 3 and the cookie gives c=d. After the newline from echo, cat copies k=v.
      assertTrue(a.endsWith("\r\n\r\nPOST q=1 3 application/x-www-form-urlencoded /cgi/env /p localhost " +
                            testserver.port + " 127.0.0.1 c=d\nk=v"));
      // A script that does not exist answers 500, not 404.
      assertTrue(testserver.get("/cgi/none", null).startsWith("HTTP/1.0 500"));
      }
    finally {
      s.listener.services.delentry(s);
      }
  }

}
