/*
 * Holds the server's HTTP sessions as entries of the inherited keyed list. It creates sessions
 * with random ids, looks them up for requests, and drops those idle longer than the configured
 * timeout, along with their saved files. save(vqos) writes an index of keys and last access times,
 * and the vqis constructor reads it back; that constructor restores data for only part of the
 * sessions and leaves the rest to load when getSession next finds them with no data. It also
 * renders and handles the admin form for the tracking settings kept in shared console fields,
 * setting console.changed whenever one of them changes.
 */
package vq.server;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import vq.utils.kllist;
import vq.utils.kventry;
import vq.utils.kvlist;
import vq.utils.vqis;
import vq.utils.vqos;

class sessions extends kllist implements HttpSessionContext {
  /**
   * One generator shared by every instance; newsessionid draws the bytes of each id from it.
   */
  private static final SecureRandom idrandom=new SecureRandom();

  /**
   * The form posts back to admin with action editst, and its field names sessionon,
   * sessionpersist, sessiontimeout, sessioncache and sessionkill are the ones hadmin reads.
   */
  protected void gadmin(vqos out) throws IOException {
    admin.gstart("", "Session tracking", out);

    out.writeln("<form method=post action=admin>");
    out.writeln("<input name=action type=HIDDEN value=editst>");

    out.writeln("<center><table border=2>");

    out.writeln("<tr><td align=right>Session tracking enabled</td>");
    out.write("<td><input name=sessionon type=checkbox");
    if (console.sessionon) out.write(" checked");
    out.writeln("></td></tr>");

    out.writeln("<tr><td align=right>Save sessions on shutdown</td>");
    out.write("<td><input name=sessionpersist type=checkbox");
    if (console.sessionpersist) out.write(" checked");
    out.writeln("></td></tr>");

    out.writeln("<tr><td align=right>Session timeout (minutes)</td>");
    out.writeln("<td><input name=sessiontimeout type=TEXT size=10 align=left value="+console.sessiontimeout+"></td></tr>");

    out.writeln("<tr><td align=right>Sessions cached in memory</td>");
    out.writeln("<td><input name=sessioncache type=TEXT size=10 align=left value="+console.sessioncache+"></td></tr>");

    out.writeln("<tr><td align=right>Kill all sessions now</td>");
    out.writeln("<td><input name=sessionkill type=checkbox></td></tr>");

    out.writeln("<tr><td></td></tr>");
    out.writeln("</table></center>");

    out.writeln("<center><table border=2><tr>");
    out.writeln("<td><input name=button type=RESET value=Reset align=middle>");
    out.writeln("<td><input name=button type=SUBMIT value=Ok align=middle>");
    out.writeln("</tr></table></center>");
    out.writeln("</form>");
    out.writeln("<p></p>");

    admin.gmiddle(out);
    admin.ghelpbutton("/vq/server/docs/other/sessions.html#sessionscontrol", out);
    admin.gend(out);
  }

  /**
   * Returns null for an unknown key. A found session counts as accessed: its data is restored
   * through getdata if it was not in memory, it stops being new, its access time becomes now, and
   * it is marked changed so save() writes it again.
   */
  public HttpSession getSession(String key) {
    session s=(session) getentry(key);
    if(s!=null) {
      if(s.data!=null) moveup(s);
      else getdata(s);
      s.isnew=false;
      s.lastaccess=System.currentTimeMillis();
      s.changed=true;
    }
    return s;
  }

  void purge() {
    long tmaxtime=System.currentTimeMillis();
    session ts=(session) getfirst();
    session ns;
    while(ts!=null) {
      // The next entry is read before delentry, so the walk can go on after ts is removed.
      ns=(session) ts.next;
      // The timeout is in minutes and is a long, so large values cannot overflow int. For
      // example, 30 minutes becomes 1,800,000 ms. A timeout of 0 expires a session as soon as
      // any time has passed.
      if(tmaxtime>(ts.getLastAccessedTime()+(console.sessiontimeout*1000*60))) {
        // Only sessions that were written to disk have a file to delete.
        if(ts.saved) {
          (new File("vq/server/sessions/"+ts.key)).delete();
        }
        delentry(ts);
        console.changed=true;
      }
      ts=ns;
    }
  }

  /**
   * getSession calls this when a session's data is null; the data is restored first and the entry
   * is then repositioned with moveto(ts,null).
   */
  void getdata(session ts) {
    ts.restore();
    moveto(ts,null);
  }

  /**
   * Both numbers are parsed and checked before any setting changes, so a rejected form leaves the
   * configuration as it was. A missing field hands parseInt a null, which ends in the catch like
   * any unparsable number.
   */
  protected void hadmin(kvlist vars, vqos out) throws IOException {
    String timeout=vars.getvalue("sessiontimeout");
    String cache=vars.getvalue("sessioncache");

    try {
      long nsessiontimeout=Integer.parseInt(timeout);
      int nsessioncache=Integer.parseInt(cache);
      if(nsessiontimeout<0 || nsessioncache<0) {
        admin.gerror("One of the numbers you entered was negative, which doesn't make sense and is not allowed. Please use the <b>BACK</b> button on your browser and try again.",out);
        return;
      }

      // A browser sends a checkbox only when it is ticked, so a missing entry means the box was
      // cleared; console.changed is set only when the value actually flips.
      kventry e=(kventry) vars.getentry("sessionon");
      if(e!=null && !console.sessionon) {
        console.sessionon=true;
        console.changed=true;
      } else if(e==null && console.sessionon) {
        console.sessionon=false;
        console.changed=true;
      }

      e=(kventry) vars.getentry("sessionpersist");
      if(e!=null && !console.sessionpersist) {
        console.sessionpersist=true;
        console.changed=true;
      } else if(e==null && console.sessionpersist) {
        console.sessionpersist=false;
        console.changed=true;
      }


      if(nsessiontimeout!=console.sessiontimeout) {
        console.sessiontimeout=nsessiontimeout;
        console.changed=true;
      }

      if(nsessioncache!=console.sessioncache) {
        console.sessioncache=nsessioncache;
        console.changed=true;
      }

      e=(kventry) vars.getentry("sessionkill");
      if(e!=null) {
        kill();
      }
      // Once the settings are applied, the main server admin page is shown again.
      console.mainserver.gadmin(out);
    } catch(Exception ex) {
      admin.gerror("One or more of the numbers you entered could not be interpreted by vqServer. Please use the <b>BACK</b> button on your browser and try again!",out);
      return;
    }
  }

  /**
   * Writes only sessions marked changed, such as those touched by getSession.
   */
  void save() {
    session ts=(session) getfirst();
    while(ts!=null) {
      if(ts.changed) ts.save();
      ts=(session) ts.next;
    }
  }

  public void save(vqos out) throws IOException {
  // Saves the whole session tree as a block

    out.openblock("sessions");
    session ts=(session) this.getfirst();
    while(ts!=null) {
      // Each field pairs a session key with its last access time as formatted by
      // console.dirformatter; the vqis constructor reads these back with readheader and readdate.
      out.writefield(ts.key,console.dirformatter.format(new Date(ts.lastaccess)));
      ts=(session) ts.next;
    }
    out.closeblock();

  }

  session newsession() {
    String tkey=newsessionid();
    while(getentry(tkey)!=null) tkey=newsessionid();
    session ts=new session();
    ts.key=tkey;
    addentry(ts,null);
    return ts;
  }

  sessions() {
  }

  public Enumeration getIds() {
    return enumkeys();
  }

  sessions(vqis in) throws IOException {
  // Reads in an existing session db. Expired sessions are deleted; session data beyond the cache size
  // is left for later loading on request

    session ts;
    String name;
    long count=0;
    long tmaxtime=System.currentTimeMillis();

    name=in.readheader();
    while(name!=null) {
      ts=new session();
      ts.key=name;
      ts.lastaccess=in.readdate();

      // Expiry and the cache limit use whatever console values are set when the index is loaded.
      if(tmaxtime>(ts.getLastAccessedTime()+(60*console.sessiontimeout*1000)))
        (new File("vq/server/sessions/"+ts.key)).delete();
      else {
      // it's alive!
        count++;
        // count is raised before this test, so a cache size of 3 restores the first 2 live
        // sessions and leaves later ones with null data.
        if(count<console.sessioncache)
          ts.restore();
        else
          ts.data=null;
        // Every loaded session came from the saved index, so it is marked saved and purge will
        // delete its file when it expires.
        ts.saved=true;
        addentry(ts);
      }
      name=in.readheader();
    }
  }

  String newsessionid() {
  // Session ids are built from random bytes so that they cannot be guessed from one another
    console.sessioncounter++;
    console.changed=true;
    byte[] rb=new byte[16];
    idrandom.nextBytes(rb);
    StringBuffer sb=new StringBuffer("session");
    for(int i=0;i<rb.length;i++) {
      // OR-ing with 0x100 forces three hex digits, so substring(1) keeps exactly two with any
      // leading zero: byte 0x0a gives 10a and then 0a. The 16 bytes give 32 hex characters after
      // the session prefix.
      sb.append(Integer.toHexString((rb[i] & 0xff) | 0x100).substring(1));
    }
    return sb.toString();
  }

}
