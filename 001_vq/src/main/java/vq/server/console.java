/*
 * Keeps the state shared by the whole server in static fields: settings, virtual servers, users,
 * ACLs, sessions, loaded servlets and content types. main loads the configuration, starts each
 * listener, preloads the servlets marked for it, then starts a daemon thread that calls housekeep
 * every 60 seconds and registers a shutdown hook. load must run before the listeners start,
 * because mainserver and each alias's acl link are set only there. save writes the same blocks
 * that load reads, so the two must change together.
 */
package vq.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;

import vq.utils.kllist;
import vq.utils.kvlist;
import vq.utils.vqis;
import vq.utils.vqos;

/**
 * The start of the server, and the state that every part shares.
 */
public class console {
  /**True when the configuration must be saved.*/
  public static boolean changed;
  public static Collator collator = Collator.getInstance();
  /**
   * SimpleDateFormat keeps state while formatting, so handler.listdir synchronizes on this shared
   * instance before using it.
   */
  public static SimpleDateFormat dirformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**Types of service.*/
  public static final int vqserve = 0, vqredirect = 1, vqservlet = 2, vqcgi = 3;

  /**
   * load overwrites this with the file it read, so save writes back to the same file.
   */
  static String cfgfile = "vq.cfg";
  /**
   * Kept in file order; the first entry becomes mainserver, and the loops below walk the rest from
   * it by next.
   */
  static kllist servers = new kllist();
  static listener mainserver;
  static servlets servlets = new servlets();
  static sessions sessions = new sessions();
  static users users = new users();
  static acls acls = new acls();
  static int maxservlets = 20;
  static boolean sessionon = true;
  static boolean sessionpersist;
  static long sessiontimeout = 30;
  /**
   * housekeep keeps loaded data for at most this many sessions; each session beyond that count is
   * saved and trimmed.
   */
  static int sessioncache = 10;
  /**
   * Written in the settings block, so its value survives a restart.
   */
  static long sessioncounter;
  /**File name extensions and their content types.*/
  static kvlist mimetypes = new kvlist();
  /**
   * Only getnum reads or changes it.
   */
  private static int num;

  static {
    // Pairs of extension and content type; the loop steps by two, so the array must have an even
    // length.
    String[] m = {"html", "text/html", "htm", "text/html", "shtml", "text/html",
                  "txt", "text/plain", "css", "text/css", "js", "application/javascript",
                  "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg",
                  "png", "image/png", "class", "application/java-vm", "zip", "application/zip"};
    for (int i = 0; i < m.length; i += 2)
      mimetypes.adddata(m[i], m[i + 1]);
  }

  /**
   * synchronized so concurrent handler threads never get the same number; listener puts it in
   * admin links as the serial parameter.
   */
  static synchronized int getnum() {
    return ++num;
  }

  /**Content type of a file, from its extension.*/
  static String mimetype(String file) {
    // Looks up the lowercased text after the last dot, so "Index.HTML" gives "html" and
    // "text/html". A name with no dot looks up the whole name, so "README" finds nothing and gets
    // "application/octet-stream".
    String t = mimetypes.getvalue(file.substring(file.lastIndexOf('.') + 1).toLowerCase());
    return t == null ? "application/octet-stream" : t;
  }

  /**Loads the configuration file and links each alias to its access control list.*/
  static void load(String file) throws IOException {
    cfgfile = file;
    // Fresh lists, so a second load does not add to old entries; a section missing from the file
    // leaves its list empty.
    servers = new kllist();
    users = new users();
    acls = new acls();
    sessions = new sessions();
    vqis in = new vqis(new FileInputStream(file));
    // Each loop stops when readheader returns null. An unknown header has its data read and
    // dropped, so later sections still parse.
    for (String h = in.readheader(); h != null; h = in.readheader()) {
      if (h.equals("settings"))
        for (String f = in.readheader(); f != null; f = in.readheader()) {
          // Numbers are parsed from text; a value that is not a number throws
          // NumberFormatException out of load.
          if (f.equals("maxservlets")) maxservlets = Integer.parseInt(in.readdata());
          else if (f.equals("sessionon")) sessionon = in.readbool();
          else if (f.equals("sessionpersist")) sessionpersist = in.readbool();
          else if (f.equals("sessiontimeout")) sessiontimeout = Long.parseLong(in.readdata());
          else if (f.equals("sessioncache")) sessioncache = Integer.parseInt(in.readdata());
          else if (f.equals("sessioncounter")) sessioncounter = Long.parseLong(in.readdata());
          else in.readdata();
          }
      else if (h.equals("servers"))
        for (String f = in.readheader(); f != null; f = in.readheader())
          servers.addentry(new listener(f, in));
      else if (h.equals("users"))
        users = new users(in);
      else if (h.equals("acls"))
        acls = new acls(in);
      else if (h.equals("sessions"))
        sessions = new sessions(in);
      else
        in.readdata();
      }
    in.close();
    // The first server read becomes mainserver; with no servers it is null.
    mainserver = (listener)servers.getfirst();
    // Links ACLs only after the whole file is read, because the acls block may follow the servers
    // block. The name "anyone" becomes a null acl, which handler.access admits without a check.
    for (listener l = mainserver; l != null; l = (listener)l.next)
      for (service s = (service)l.services.getfirst(); s != null; s = (service)s.next)
        s.acl = s.aclread.equals("anyone") ? null : (acl)acls.getentry(s.aclread);
    // A fresh load counts as unchanged, so housekeep does not write it back at once.
    changed = false;
  }

  /**
   * synchronized so the housekeeping thread and the shutdown hook cannot write the file at the
   * same time. Opening the stream truncates the file before anything is written.
   */
  static synchronized void save() throws IOException {
    vqos out = new vqos(new FileOutputStream(cfgfile));
    out.openblock("settings");
    out.writefield("maxservlets", String.valueOf(maxservlets));
    out.writebool("sessionon", sessionon);
    out.writebool("sessionpersist", sessionpersist);
    out.writefield("sessiontimeout", String.valueOf(sessiontimeout));
    out.writefield("sessioncache", String.valueOf(sessioncache));
    out.writefield("sessioncounter", String.valueOf(sessioncounter));
    out.closeblock();
    out.openblock("servers");
    servers.save(out);
    out.closeblock();
    users.save(out);
    acls.save(out);
    sessions.save(out);
    out.close();
    changed = false;
  }

  /**Runs about once a minute: expires sessions, trims the cache, saves a changed configuration.*/
  static void housekeep() throws IOException {
    // Purges first, so expired sessions are not counted against the cache below.
    sessions.purge();
    int n = 0;
    // Counts only sessions that hold data. In list order the first sessioncache keep their data,
    // and each later one is saved if it is changed or unsaved, then trimmed. With sessioncache 10
    // and 12 loaded sessions, the 11th and 12th are trimmed.
    for (session s = (session)sessions.getfirst(); s != null; s = (session)s.next)
      if (s.data != null && ++n > sessioncache) {
        if (s.changed || !s.saved)
          s.save();
        s.trim();
        }
    // The configuration is written only when something has set changed.
    if (changed)
      save();
  }

  /**Saves the sessions when they persist, else kills them; then saves the configuration.*/
  static void shutdown() throws IOException {
    if (sessionpersist)
      sessions.save();
    else
      sessions.kill();
    save();
  }

  /**Loads every servlet alias marked preload.*/
  static void preload() {
    // A servlet that fails to load is reported and skipped, so the other servlets and the server
    // still start.
    for (listener l = mainserver; l != null; l = (listener)l.next)
      for (service s = (service)l.services.getfirst(); s != null; s = (service)s.next)
        if (s.preload && s.type == vqservlet)
          try {
            servlets.getservlet(s.key, s.path, s);
            }
          catch (Exception e) {
            System.out.println("Error loading servlet " + s.key + ": " + e);
            }
  }

  public static void main(String[] args) throws Exception {
    // The optional first argument is the configuration path; without it, "vq.cfg" in the working
    // directory is used.
    load(args.length > 0 ? args[0] : "vq.cfg");
    // Relative to the working directory; it is created before any session can be saved.
    new File("vq/server/sessions").mkdirs();
    for (listener l = mainserver; l != null; l = (listener)l.next)
      l.start();
    preload();
    // Exceptions are caught inside the loop, so one failed run does not end housekeeping.
    Thread t = new Thread() {
      public void run() {
        while (true)
          try {
            sleep(60000);
            housekeep();
            }
          catch (Exception e) {
            System.out.println("Housekeeping: " + e);
            }
        }
      };
    // A daemon thread, so it does not keep the JVM alive once the listener threads are gone.
    t.setDaemon(true);
    t.start();
    // Runs on normal exit or on an interrupt signal, so sessions and the configuration are saved
    // without a separate command.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          shutdown();
          }
        catch (IOException e) {
          System.out.println("Shutdown: " + e);
          }
        }
      });
    // Only the main server's port is reported, even when several listeners were started.
    System.out.println("Server started on port " + mainserver.port);
  }

}
