/*
 * Drives the admin servlet through its query strings with the admin access code, then checks the
 * pages it returns and the console state and configuration file it changes. The tests cover
 * following every link on the main pages, creating, renaming, filling and deleting an ACL, adding
 * and editing a user, adding, editing and deleting an alias, and changing the session settings.
 * Each test removes or restores what it created. The aclsareeditedanddeleted test resets the /info
 * alias only after its final assertion passes.
 */
package vq.server;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class admintest {

  static String admin(String query) throws Exception {
    return testserver.get("/admin?" + query, testserver.admin);
  }

  static boolean error(String page) {
    return page.contains("<h3><center>Error</center></h3>");
  }

  @Test
  public void everybuttonopensitspage() throws Exception {
    String home = admin("");
    assertTrue(home.contains("<h3><center>Main server</center></h3>"));
    String[] pages = {home, admin("page=users"), admin("page=acls"), admin("page=aliases&server=main")};
    int links = 0;
    for (int i = 0; i < pages.length; i++) {
      // Captures every href or src up to any # fragment. Relative admin links get a leading slash,
      // and each target, icons included, must answer 200 without the error page.
      Matcher m = Pattern.compile("(?:href|src)=\"([^\"#]+)").matcher(pages[i]);
      while (m.find()) {
        String a = testserver.get(m.group(1).replaceAll("^admin", "/admin"), testserver.admin);
        assertTrue(m.group(1), a.startsWith("HTTP/1.0 200") && !error(a));
        links++;
        }
      }
    assertTrue(links > 40);
    assertTrue(admin("page=mimetypes").contains("<tr><td>shtml</td><td>text/html</td></tr>"));
    assertTrue(admin("page=other").contains("<tr><td>Servlet /admin (port " + testserver.port));
    assertTrue(error(admin("page=server&server=nosuch")));
  }

  @Test
  public void aclsareeditedanddeleted() throws Exception {
    assertTrue(error(admin("action=editdetails&acl=newacl")));
    // A new ACL without a description fails. With one, it gets a generated acl key, the login file
    // gains a leading slash, the open checkbox value "on" sets open, and the ACL is appended at
    // the end of the list.
    String a = admin("action=editdetails&acl=newacl&desc=Zeta&loginfile=z.html&open=on");
    Matcher m = Pattern.compile("<td>(acl[0-9]+)</td>\n<td>Zeta</td>").matcher(a);
    assertTrue(m.find());
    String key = m.group(1);
    acl z = (acl)console.acls.getentry(key);
    assertTrue(z.open && z.loginfile.equals("/z.html") && console.acls.getlast() == z);
    admin("action=editdetails&acl=" + key + "&desc=Aardvark&loginfile=");
    // Renaming the ACL to Aardvark moves it to the front of the ACL list.
    assertSame(z, console.acls.getfirst());
    assertTrue(testserver.read(console.cfgfile).contains("description=Aardvark"));
    // A repeated parameter name carries several selections, here the two entries uadmin and
    // aadmin. After they are added, admin counts as a member of the new ACL.
    admin("action=editmembers&acl=" + key + "&button=%3C%3CAdd&nonmembers=uadmin&nonmembers=aadmin");
    assertTrue(z.ismember("admin", key) && z.getmember("admin", true) != null);
    assertTrue(admin("action=editmembers&acl=" + key + "&button=Show+member&members=uadmin").contains("User admin"));
    admin("action=editmembers&acl=" + key + "&button=Remove%3E%3E&members=uadmin&members=aadmin");
    assertEquals(0, z.members.getentries());
    // The ACLs page offers no delete link for the admin ACL.
    assertFalse(admin("page=acls").contains("action=reqdelacl&acl=admin"));
    service s = testserver.alias("/info");
    s.acl = z;
    assertTrue(admin("action=reqdelacl&acl=" + key).contains("value=confdelacl"));
    // Deleting an ACL that an alias still uses moves that alias to the admin ACL.
    admin("action=confdelacl&acl=" + key + "&button=Delete");
    assertNull(console.acls.getentry(key));
    assertTrue(s.aclread.equals("admin") && s.acl == console.acls.getentry("admin"));
    s.aclread = "anyone";
    s.acl = null;
  }

  @Test
  public void usersareaddedandedited() throws Exception {
    // The new user gets a generated user key, is listed by id, and is saved to the configuration
    // file.
    String a = admin("action=edituser&user=newuser&id=carol&pwd=pw&name=Carol&note1=%3Cb%3E");
    assertTrue(a.contains("<tr><td>carol</td><td>Carol</td>"));
    user u = console.users.getuser("carol");
    assertTrue(u.key.startsWith("user") && testserver.read(console.cfgfile).contains("id=carol"));
    a = admin("action=showuser&user=" + u.key);
    // The stored note <b> comes back escaped inside the textarea.
    assertTrue(a.contains("name=note1>&lt;b&gt;</textarea>") && a.contains("type=\"PASSWORD\""));
    assertTrue(admin("action=edituser&user=" + u.key + "&id=admin&pwd=pw").contains("already in use"));
    assertTrue(admin("action=edituser&user=" + u.key + "&id=&pwd=pw").contains("ID you entered was invalid"));
    assertTrue(admin("action=edituser&user=" + u.key + "&id=carol&pwd=").contains("must enter a password"));
    assertTrue(admin("action=showacls&user=" + u.key).contains("<input name=admin type=\"CHECKBOX\" align=left>"));
    // A checked box sends admin=on and adds the membership. A form without it removes the
    // membership, since unchecked boxes send nothing.
    admin("action=editacls&user=" + u.key + "&admin=on");
    assertTrue(((acl)console.acls.getentry("admin")).ismember(u.key, "admin"));
    admin("action=editacls&user=" + u.key);
    assertFalse(((acl)console.acls.getentry("admin")).ismember(u.key, "admin"));
    console.users.delentry(u);
  }

  @Test
  public void aliasesareaddededitedanddeleted() throws Exception {
    String form = "action=editalias&server=main&type=Serve+file&aclread=anyone&path=public/";
    assertTrue(admin("action=showalias&server=main&service=/newalias").contains("value=\"/newalias\""));
    assertTrue(admin(form + "index.html&service=/newalias&uri=/newalias").contains("You can't use"));
    assertTrue(admin(form + "index.html&service=/newalias&uri=/admin").contains("already in use"));
    // The uri /docs is listed as /docs/ with its path public/.
    assertTrue(admin(form + "&service=/newalias&uri=/docs").contains("<tr><td>/docs/</td><td>public/</td>"));
    service s = testserver.alias("/docs/");
    // With login.html as the default file and the shtmlparser filter, a request for /docs/ returns
    // the login form.
    admin(form + "&service=/docs/&uri=/docs/&deffile=login.html&allowdir=on&filter=vq.server.shtmlparser");
    assertTrue(s.allowdirlist && s.filter.equals("vq.server.shtmlparser"));
    assertTrue(testserver.get("/docs/", null).contains("<form method=post action=/userlogin>"));
    assertTrue(testserver.read(console.cfgfile).contains("/docs/ {"));
    assertTrue(admin("action=reqdelalias&server=main&service=/docs/").contains("value=confdelalias"));
    // Cancel keeps the very same service object; only Delete removes the alias from the listing.
    admin("action=confdelalias&server=main&service=/docs/&button=Cancel");
    assertSame(s, testserver.alias("/docs/"));
    assertFalse(admin("action=confdelalias&server=main&service=/docs/&button=Delete").contains("<td>/docs/</td>"));
  }

  @Test
  public void sessionsettingsarechecked() throws Exception {
    // Requesting the demo servlet first gives the server a session that the kill option can clear.
    testserver.get("/servlet/sessiondemo", null);
    assertTrue(error(admin("action=editst&sessiontimeout=-1&sessioncache=5")));
    assertTrue(error(admin("action=editst&sessiontimeout=x&sessioncache=5")));
    // The sessionon and sessionpersist boxes are left out, so both turn off, and sessionkill
    // empties the session list. The finally block turns both back on with the earlier timeout and
    // cache size.
    admin("action=editst&sessiontimeout=45&sessioncache=5&sessionkill=on");
    try {
      assertTrue(!console.sessionon && !console.sessionpersist && console.sessiontimeout == 45);
      assertEquals(0, console.sessions.getentries());
      assertTrue(testserver.read(console.cfgfile).contains("sessiontimeout=45"));
      }
    finally {
      admin("action=editst&sessionon=on&sessionpersist=on&sessiontimeout=30&sessioncache=10");
      }
    assertTrue(console.sessionon && console.sessionpersist && console.sessioncache == 10);
  }

}
