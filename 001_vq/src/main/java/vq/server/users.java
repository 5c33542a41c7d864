package vq.server;

import java.io.IOException;

import vq.utils.html;
import vq.utils.kllist;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * All users, kept in collator order of their ids.
 */
public class users extends kllist {

  /**
   * Upholds the order rule through adduser; entries added otherwise bypass it.
   */
  users() {
  }

  /**Reads one block per user key until the block ends.*/
  users(vqis in) throws IOException {
    // Users are placed in id order as they are read, whatever their order in the file.
    for (String key = in.readheader(); key != null; key = in.readheader())
      adduser(new user(key, in));
  }

  public void save(vqos out) throws IOException {
    out.openblock("users");
    super.save(out);
    out.closeblock();
  }

  /**The user with that id, not key; null for null.*/
  user getuser(String id) {
    if (id == null)
      return null;
    for (user u = (user)getfirst(); u != null; u = (user)u.next)
      if (u.id.equals(id))
        return u;
    return null;
  }

  /**Inserts after the last user whose id sorts before u's.*/
  void adduser(user u) {
    // prev stays null when u sorts first, which addentry takes as the front. An equal id goes
    // before the user already there.
    user c = (user)getfirst(), prev = null;
    while (c != null && console.collator.compare(u.id, c.id) > 0) {
      prev = c;
      c = (user)c.next;
      }
    addentry(u, prev);
    console.changed = true;
  }

  /**Gives u the first unused key "user"+n and adds it.*/
  void addnewuser(user u) {
    // Draws numbers until no entry holds the key, so an existing user key is never reused.
    String nkey = "user" + console.getnum();
    while (getentry(nkey) != null)
      nkey = "user" + console.getnum();
    u.key = nkey;
    adduser(u);
  }

  protected void gadmin(vqos out) throws IOException {
    admin.gstart("", "Users", out);
    out.writeln("<center><table border=2>");
    out.writeln("<tr><td><b>ID</b></td><td><b>Name</b></td><td><b>Edit</b></td><td><b>ACLs</b></td></tr>");
    for (user u = (user)getfirst(); u != null; u = (user)u.next) {
      out.writeln("<tr><td>" + u.id + "</td><td>" + u.name + "</td>");
      // The Edit and ACL links name the user by key, not by id.
      out.writeln("<td align=center>" + html.rlink(html.rimage("/vq/server/icons/edit.gif", 20, 20, 0),
                  "/admin?action=showuser&user=" + u.key + "&serial=" + console.getnum()) + "</td>");
      out.writeln("<td align=center>" + html.rlink(html.rimage("/vq/server/icons/people.gif", 20, 20, 0),
                  "/admin?action=showacls&user=" + u.key + "&serial=" + console.getnum()) + "</td></tr>");
      }
    out.writeln("</table></center>");
    admin.gmiddle(out);
    admin.ghelpbutton("/vq/server/docs/other/security.html#userslist", out);
    admin.gaddbutton("New user", "/admin?action=showuser&user=newuser&serial=" + console.getnum(), out);
    out.writeln("<br>");
    admin.gserversbutton(out);
    admin.gaclsbutton(out);
    admin.gvqhomebutton(out);
    admin.gend(out);
  }

}
