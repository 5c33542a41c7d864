/*
 * Exercises access control through a running test server. It covers the redirect to a login page
 * or a 401 answer, the login servlet that sets the accesscode cookie, membership inherited through
 * ACLs that contain each other, password changes that reach the saved configuration, and logout
 * clearing the cookie. Tests that change shared console state undo it in finally blocks, so later
 * tests still find the admin user and ACL as they were.
 */
package vq.server;

import static org.junit.Assert.*;

import org.junit.Test;

import vq.utils.utils;

public class accesstest {

  /**
   * Builds an accesscode cookie from Base64 of "id:pwd", URL-encoded because Base64 output can
   * hold +, / and =.
   */
  static String code(String id, String pwd) {
    return "accesscode=" + utils.qsencode(utils.base64encode(id + ":" + pwd));
  }

  @Test
  public void guardedaliassendstologinor401() throws Exception {
    // Without a code, the guarded alias answers 302 to its ACL's login file and stores the
    // requested URI, URL-encoded, in the redirect cookie. With the login file blanked, a wrong
    // password yields a 401 instead.
    String a = testserver.get("/admin?page=users", null);
    assertTrue(a.startsWith("HTTP/1.0 302") && a.contains("Location: /login.html\r\n"));
    assertEquals("%2Fadmin%3Fpage%3Dusers", testserver.cookie(a, "redirect"));
    acl admin = (acl)console.acls.getentry("admin");
    admin.loginfile = "";
    try {
      assertTrue(testserver.get("/admin", code("admin", "wrong")).startsWith("HTTP/1.0 401"));
      }
    finally {
      admin.loginfile = "/login.html";
      }
  }

  @Test
  public void loginsetscodeandsendsback() throws Exception {
    // The redirect cookie tells the login servlet where to send the browser. The accesscode cookie
    // it sets must then open /admin on its own.
    String a = testserver.post("/userlogin", "redirect=%2Fadmin", "id=admin&pwd=admin");
    assertTrue(a.startsWith("HTTP/1.0 302") && a.contains("Location: /admin\r\n"));
    assertTrue(testserver.get("/admin", "accesscode=" + testserver.cookie(a, "accesscode")).contains("Main server"));
    assertTrue(testserver.post("/userlogin", null, "id=admin&pwd=bad").contains("Access denied!"));
    assertTrue(testserver.post("/userlogin", null, "id=admin").contains("<h3><center>Error</center></h3>"));
  }

  @Test
  public void membersthroughnestedlistsareadmitted() throws Exception {
    testserver.start();
    user bob = new user();
    bob.id = "bob";
    bob.password = "pw";
    console.users.addnewuser(bob);
    acl staff = new acl("", "Staff"), ring = new acl("", "Ring");
    console.acls.addnewacl(staff);
    console.acls.addnewacl(ring);
    acl admin = (acl)console.acls.getentry("admin");
    try {
      // staff and ring contain each other, so the membership check must end despite the cycle. bob
      // gets in only once he is put directly in staff, which admin contains.
      staff.members.addentry(new aclentry(ring.key, true));
      ring.members.addentry(new aclentry(staff.key, true));
      admin.members.addentry(new aclentry(staff.key, true));
      assertTrue(testserver.get("/admin", code("bob", "pw")).startsWith("HTTP/1.0 302"));
      staff.members.addentry(new aclentry(bob.key, false));
      assertTrue(testserver.get("/admin", code("bob", "pw")).contains("Main server"));
      // Only the one admitted request is counted; the 302 answers before and after it are not.
      assertEquals(1, bob.accesses);
      assertTrue(testserver.get("/admin", code("bob", "bad")).startsWith("HTTP/1.0 302"));
      }
    finally {
      // The staff entry was appended last to admin's members, so getlast finds it.
      admin.members.delentry(admin.members.getlast());
      console.acls.delentry(staff);
      console.acls.delentry(ring);
      console.users.delentry(bob);
      }
  }

  @Test
  public void passwordchanges() throws Exception {
    String a = testserver.post("/userpwd", testserver.admin, "pwd1=new&pwd2=new");
    try {
      assertTrue(a.contains("successfully changed"));
      assertTrue(testserver.post("/userlogin", null, "id=admin&pwd=admin").contains("Access denied!"));
      assertTrue(testserver.post("/userlogin", null, "id=admin&pwd=new").contains("login was successful"));
      // housekeep writes the changed password to the configuration file as a name=value field.
      console.housekeep();
      assertTrue(testserver.read(console.cfgfile).contains("password=new\n"));
      String code = code("admin", "new");
      assertTrue(testserver.post("/userpwd", code, "pwd1=a&pwd2=b").contains("not identical"));
      assertTrue(testserver.post("/userpwd", code, "pwd1=&pwd2=").contains("must enter a password"));
      }
    finally {
      console.users.getuser("admin").password = "admin";
      console.save();
      }
  }

  @Test
  public void logoutclearscode() throws Exception {
    // Both an absolute and a relative exitpage end in the same absolute Location on localhost. The
    // accesscode cookie is sent back empty.
    String a = testserver.get("/userlogout?exitpage=/index.html", testserver.admin);
    assertTrue(a.contains("Location: http://localhost:" + testserver.port + "/index.html\r\n"));
    assertEquals("", testserver.cookie(a, "accesscode"));
    a = testserver.get("/userlogout?exitpage=index.html", null);
    assertTrue(a.contains("Location: http://localhost:" + testserver.port + "/index.html\r\n"));
    assertTrue(testserver.get("/userlogout", null).contains("Logout confirmed"));
  }

}
