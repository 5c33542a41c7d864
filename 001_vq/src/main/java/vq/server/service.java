package vq.server;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import vq.utils.html;
import vq.utils.klentry;
import vq.utils.kvlist;
import vq.utils.vqis;
import vq.utils.vqos;

/**
*Service, which includes static and dynamic content,
******************************************************************************/

class service extends klentry implements ServletConfig {

/**Path to directory or file.*/
String path = "public/";
/**Default file for directories.*/
String deffile = "index.html";
/**Type of service:
* <ul>
* <li>{@link console#vqserve console.vqserve} -- Serve file.</li>
* <li>{@link console#vqredirect console.vqredirect} -- Redirect to other
* server.</li>
* <li>{@link console#vqservlet console.vqservlet} -- Run as Java
* servlet.</li>
* <li>{@link console#vqcgi console.vqcgi} -- Run as CGI program</li>
* </ul>
*/
int type = console.vqserve;
/**Name of filter to use for this file.*/
String filter = "";
/**Linked list of filters.*/
filterlist filterlist;
/**Allow directory listings.*/
boolean allowdirlist;
/**Preload this servlet on startup.*/
boolean preload;
/**Name of ACL for reading files.*/
String aclread = "anyone";
/**Name of ACL for writing files.*/
String aclwrite = "admin";
/**Name of ACL for editing ACLs.*/
String acladmin = "admin";
/**Direct link to the read ACL.*/
acl acl;
/**Listener this service is associated with.*/
listener listener;
/**Parameters for this service.*/
parameters parameters = new parameters();

public void kill() {
  super.kill();
  path = null;
  deffile = null;
  filter = null;
  if (filterlist != null) filterlist.kill();
  aclread = null;
  aclwrite = null;
  acladmin = null;
  if (parameters != null) {
    parameters.kill();
    parameters = null;
    }
  acl = null;
  }

/**
 * Normalizes an alias so it always starts with one slash and matches the shape of its path: a
 * directory path (ending in '/') gets an alias ending in exactly one '/', a file path gets an
 * alias with no trailing slash. For example "docs//" with path "public/" becomes "/docs/", and
 * "cgi/" with path "bin/x" becomes "/cgi".
 */
String checkalias(String alias, String path) {
  // Directory separator characters are turned into '/' before any slash checks, so the endsWith tests
  // below see a single separator style.
  alias = alias.replace(File.separatorChar, '/');
  if (path.endsWith("/")) {
    // Collapses a run of trailing slashes to one; a single trailing slash is added below if none
    // was present.
    while (alias.endsWith("//"))
      alias = alias.substring(0, alias.length() - 1);
    if (!alias.endsWith("/"))
      alias += '/';
    }
  else
    while (alias.endsWith("/"))
      alias = alias.substring(0, alias.length() - 1);

  // An empty alias with a file path ends up as "/".
  if (!alias.startsWith("/"))
    alias = '/' + alias;

  return alias;
  }

/**
 * Writes a confirmation form; the hidden action confdelalias together with the pressed button
 * decides whether the alias is deleted.
 */
protected void gconfirmdelete(vqos out) throws IOException {
  admin.gstart("", "Confirm Delete Alias", out);

  out.writeln("<p>Press the delete button below if you want to delete" +
              " the alias <i>" + key + "</i>.");

  out.writeln("<form method=POST action=admin>");
  out.writeln("<input name=server type=HIDDEN value=" + listener.key + ">");
  out.writeln("<input name=service type=HIDDEN value=" + html.rquote(key) + ">");
  out.writeln("<input name=action type=HIDDEN value=confdelalias>");
  out.writeln("<center><table border=2><tr>");
  out.writeln("<td><input name=button type=SUBMIT value=Cancel></td>");
  out.writeln("<td><input name=button type=SUBMIT value=Delete></td>");
  out.writeln("</table></center></form>");

  admin.gmiddle(out);

  admin.gend(out);
  }

/**
 * Writes the edit form for this alias. Which rows appear depends on the current type and on
 * whether the path ends in '/', so hadmin redisplays this page when either of those changes.
 */
protected void gadmin(vqos out) throws IOException {
  admin.gstart("", "Alias for <i>" + listener.desc + "</i>", out);

  out.writeln("<form method=get action=admin>");
  out.writeln("<input name=server type=HIDDEN value=" + listener.key + '>');
  out.writeln("<input name=service type=HIDDEN value=" +
              html.rquote(key) + '>');
  out.writeln("<input name=action type=HIDDEN value=editalias>");
  out.writeln("<center><table border=2>");
  out.writeln("<tr><td align=right>Alias</td>");
  out.writeln("<td><input name=uri type=TEXT size=60 align=left value=" +
              html.rquote(key) + "></td></tr>");
  out.writeln("<tr><td align=right>Real name</td>");
  out.writeln("<td><input name=path type=TEXT size=60 align=left value=" +
              html.rquote(path) + "></td></tr>");

  // default file (only if not vqredirect and if path as directory)
  if (type != console.vqredirect && path.endsWith("/")) {
    out.writeln("<tr><td align=right>Default File</td>");
    out.writeln("<td><input name=deffile type=TEXT size=60 align=left value=" +
                html.rquote(deffile) + "></td></tr>");
    }

  // action (serve, redirect, servlet, cgi)
  out.writeln("<tr><td align=right>Action</td>");
  // The option labels written here are the strings hadmin matches to set the type, so the two must
  // be kept in step.
  out.write("<td><select name=type size=1>");
  if (type == console.vqserve)
    out.writeln("<option selected>Serve file");
  else
    out.writeln("<option>Serve file");

  if (type == console.vqredirect)
    out.writeln("<option selected>Redirect");
  else
    out.writeln("<option>Redirect");

  if (type == console.vqservlet)
    out.writeln("<option selected>Run Java servlet");
  else
    out.writeln("<option>Run Java servlet");

  if (type == console.vqcgi)
    out.writeln("<option selected>Run CGI script");
  else
    out.writeln("<option>Run CGI program");

  out.writeln("</select></td></tr>");

  // filter (only if serve)
  if (type == console.vqserve) {
    out.writeln("<tr><td align=right>Filter</td>");
    out.writeln("<td><input name=filter type=TEXT size=60 align=left " +
                "value=" + html.rquote(filter) + "></td></tr>");
    }

  // allow directory listings (only if not vqredirect and if path is dir)
  if (type != console.vqredirect && path.endsWith("/")) {
    out.writeln("<tr><td align=right>Allow directory listings</td>");
    out.write("<td><input name=allowdir type=CHECKBOX align=left");
    if (allowdirlist) out.write(" checked");
    out.writeln("></td></tr>");
    }

  // load this servlet on startup (only if vqservlet and path is a file)
  if (type == console.vqservlet && !path.endsWith("/")) {
    out.writeln("<tr><td align=right>Load on startup</td>");
    out.write("<td><input name=preload type=" + html.rquote("CHECKBOX") +
                   " align=left");
    if (preload) out.write(" checked");
    out.writeln("></td></tr>");
    }

  // Force servlet load or unload
  if (type == console.vqservlet && !path.endsWith("/")) {
    // Shows only one of the load and unload checkboxes, matching whether the servlet is loaded for
    // this alias, path and port.
    if (console.servlets.isloaded(key, path, listener.port)) {
      out.writeln("<tr><td align=right>Unload servlet</td>");
      out.writeln("<td><input name=unload type=" + html.rquote("CHECKBOX") +
            " align=left></td></tr>");
      }
    else {
      out.writeln("<tr><td align=right>Load servlet</td>");
      out.writeln("<td><input name=load type=" + html.rquote("CHECKBOX") +
            " align=left></td></tr>");
      }
    }

  // access control list
  out.writeln("<tr><td align=right>Access control list</td>");
  out.writeln("<td align=left><select name=aclread size=1>");
  // "Anyone" is preselected only when no ACL object is linked and no new ACL is pending.
  if (acl == null && !aclread.equals("newacl"))
    out.writeln("<option selected value=anyone>Anyone");
  else
    out.writeln("<option value=anyone>Anyone");

  for (acl x = (acl)console.acls.getfirst(); x != null; x = (acl)x.next) {
    if (x.key.equals(aclread))
      out.writeln("<option selected value=" + x.key + ">" + x.desc);
    else
      out.writeln("<option value=" + x.key + ">" + x.desc);
    }
  if (aclread.equals("newacl"))
    out.writeln("<option value=newacl selected>New ACL");
  else
    out.writeln("<option value=newacl>New ACL");

  out.writeln("</select></td></tr>");

  out.writeln("<tr><td></td></tr>");
  out.writeln("</table></center>");

  out.writeln("<center><table border=2><tr>");
  out.writeln("<td><input name=button type=RESET value=Reset " +
              "align=middle>");
  out.writeln("<td><input name=button type=SUBMIT value=Ok align=middle>");
  out.writeln("</tr></table></center>");

  out.writeln("</form>");

  admin.gmiddle(out);
  admin.ghelpbutton("/vq/server/docs/other/aliases.html#aliassettings", out);
  admin.gend(out);
  }

/**
 * The owning listener serves as the servlet context for servlets run through this service.
 */
public ServletContext getServletContext() {
  return listener;
  }

// configurable
public Enumeration getInitParameterNames() {
  return parameters.enumkeys();
  }

/**
 * Applies the edit form. The new uri is checked for clashes and for the reserved "/newalias"
 * before anything is changed, so a rejected request leaves the service untouched. Every real
 * change sets console.changed so the configuration is saved.
 */
protected void hadmin(kvlist args, vqos out) throws IOException {

  // uri
  String uri = args.getvalue("uri");

  // path
  String path = args.getvalue("path").trim();
  // The path is normalized before the alias, because checkalias uses the path's trailing slash to
  // decide the alias's.
  path = checkpath(path);

  // set uri
  uri = checkalias(uri, path);

  // default file
  String deffile = args.getvalue("deffile");

  // filter
  String filter = args.getvalue("filter");

  // check to see if we would create a duplicate
  service alias = (service)listener.services.getentry(uri);
  // someone else already has this uri
  if (alias != null && alias != this) {
    // The same service may keep its own uri; only a different entry holding it is an error.
    admin.gerror("That alias is already in use." +
                 " Use the <b>BACK</b> button on your browser to try again.", out);
    return;
    }

  // check to see if this is the "magic" undocumented feature
  if (uri.equals("/newalias")) {
    admin.gerror("You can't use <i>/newalias</i> as an alias. " +
                 "This is a unique undocumented feature of <i>vq</i>Server. " +
                 "Use the <b>BACK</b> button on your browser to try again.", out);
    return;
    }

  // if anything changes that would confuse us, just redisplay gadmin
  boolean redisplay = false;

  // see whether we changed the uri of this alias
  if (!key.equals(uri)) {
    // we must have a uri already
    if (!key.equals("/newalias"))
      listener.services.delentry(this);
    // A service still keyed "/newalias" is not yet in the list, so it is only added here. Others
    // are removed and added again so addservice puts them back in sorted order under the new key.
    key = uri;
    listener.services.addservice(this);
    console.changed = true;
    }

  // if the current path is a dir, verify the filenames
  if (type != console.vqredirect && this.path.endsWith("/")) {

    // Default file and directory listing settings are taken only when the stored path is a
    // directory, since only then did the form show those fields.
    if (deffile != null && !this.deffile.equals(deffile)) {
      this.deffile = deffile;
      console.changed = true;
      }

    // allow directory listings
    if (args.getentry("allowdir") != null) {
      if (!allowdirlist) {
        allowdirlist = true;
        console.changed = true;
        }
      }
    else if (this.allowdirlist) {
      allowdirlist = false;
      console.changed = true;
      }
    }

  // if the path has changed, we need to reload everything
  if (!this.path.equals(path)) {

    // destroy and delete all the servlet instances for this service.
    if (type == console.vqservlet) {
      // Each servlet class whose key starts with the old path is destroyed and removed. The next
      // link is read first because delentry unlinks s.
      sclass s = (sclass)console.servlets.getfirst(), n;
      while (s != null) {
        n = (sclass)s.next;
        if (s.key.startsWith(this.path)) {
          s.destroy();
          console.servlets.delentry(s);
          }
        s = n;
        }
      redisplay = true;
      }

    // if the path has switched between dir and file, redisplay
    if ((path.endsWith("/") && !this.path.endsWith("/")) ||
        (!path.endsWith("/") && this.path.endsWith("/")))
      redisplay = true;

    // The path is replaced only after the servlets have been matched against the old path.
    this.path = path;
    console.changed = true;
    }

  // filter
  if (type == console.vqserve && (filter != null &&
         !filter.equals(this.filter))) {
    // The cached filter list is dropped so it is built again for the new filter name.
    this.filter = filter;
    if (filterlist != null) {
      filterlist.kill();
      filterlist = null;
      }
    console.changed = true;
    }

  // load on startup
  if (type == console.vqservlet) {
    if (args.getentry("preload") != null) {
      if (!preload) {
        preload = true;
        console.changed = true;
        }
      }
    else if (preload) {
      preload = false;
      console.changed = true;
      }

    // load/unload servlet
    if (!path.endsWith("/")) {
      // if asked to load and we're not loaded, load
      if (args.getentry("load") != null &&
          !console.servlets.isloaded(key, path, listener.port)) {
        // A load failure is only logged, so the rest of the form is still applied.
        try {
          console.servlets.getservlet(key, path, this);
          }
        catch (Exception e) {
          System.out.println("Error loading servlet " + key + ": " + e);
          }
        }
      // if asked to unload and we're loaded, unload
      else if (args.getentry("unload") != null &&
               console.servlets.isloaded(key, path, listener.port))
        console.servlets.destroy(key, path, listener.port);
      }
    }
    
  // access control list
  String aclname = args.getvalue("aclread");
  // When the form sends no ACL field, read access falls back to "admin". "newacl" leaves the acl
  // link as it was until the new ACL is created below.
  if (!aclread.equals(aclname)) {
    if (aclname == null)
      aclread = "admin";
    else
      aclread = aclname;
    console.changed = true;
    if (aclread.equals("anyone"))
      this.acl = null;
    else if (!aclread.equals("newacl"))
      this.acl = (acl)console.acls.getentry(aclread);
    }

  // action (serve, redirect, servlet, cgi)
  String typename = args.getvalue("type");

  // Values that match none of the four labels leave the type unchanged.
  if (typename.equals("Serve file")) { 
    if (type != console.vqserve) {
      type = console.vqserve;
      redisplay = true;
      console.changed = true;
      }
    }
  else
    if (typename.equals("Redirect")) {
      if (type != console.vqredirect) {
        type = console.vqredirect;
        redisplay = true;
        console.changed = true;
        }
      }
    else
      if (typename.equals("Run Java servlet")) {
        if (type != console.vqservlet) {
          type = console.vqservlet;
          redisplay = true;
          console.changed = true;
          }
        }
      else
        if (typename.equals("Run CGI program")) {
          if (type != console.vqcgi) {
            type = console.vqcgi;
            redisplay = true;
            console.changed = true;
            }
          }

  // display one of two pages:
  // 1. redisplay, reread the admin for this alias because something 
  // changed that would be confusing

  if (redisplay) {
    gadmin(out);
    return;
    }

  // 2. new acl, reread the acl add page
  // 3. back to listener
  if (aclread.equals("newacl")) {
    // A new ACL is created and linked, and its key replaces the "newacl" marker, so the marker
    // does not persist once the ACL edit page is shown.
    this.acl = new acl("", "ACL for " + key);
    console.acls.addnewacl(this.acl);
    aclread = this.acl.key;
    this.acl.gadmin(out);
    }
  else
    listener.galiases(out);
  }

/**
 * Like checkalias, except that the trailing slash comes from the file system: a path that exists
 * as a directory ends with exactly one '/', and any other path, including one that does not exist,
 * has all trailing slashes removed.
 */
String checkpath(String path) {
  path = path.replace(File.separatorChar, '/');
  if ((new File(path)).isDirectory()) {
    // make sure path ends w/ one slash
    while (path.endsWith("//"))
      path = path.substring(0, path.length() - 1);
    if (!path.endsWith("/"))
      path += '/';
    }
  else {
    // strip any trailing slashes
    while (path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    }

  return path;
  }

/**
 * Field names written here must match the headers read by the reading constructor.
 */
public void save(vqos out) throws IOException {
  out.writeln();
  out.openblock(key);
  out.writefield("path", path);
  out.writefield("deffile", deffile);
  out.writefield("type", String.valueOf(type));
  out.writefield("filter", filter);
  out.writebool("allowdirlist", allowdirlist);
  out.writebool("preload", preload);
  out.writefield("aclread", aclread);
  out.writefield("aclwrite", aclwrite);
  out.writefield("acladmin", acladmin);

  if (parameters != null) {
    out.openblock("parameters");
    parameters.save(out);
    out.closeblock();
    }
  out.closeblock();
  }

service() {
  super("New");
  }

/**
 * Reads fields until readheader returns null. Unknown fields are read and dropped, so
 * configurations with extra fields still load.
 */
service(String key, vqis in, listener listener) throws IOException {
  this.key = key;
  this.listener = listener;

  String f = in.readheader();

  while (f != null) {

    // path
    if (f.equals("path"))
      path = in.readdata();
    // default file
    else if (f.equals("deffile"))
      deffile = in.readdata();
    // filter
    else if (f.equals("filter")) 
      filter = in.readdata();
    // type
    else if (f.equals("type"))
      type = Integer.parseInt(in.readdata());
    // allow directory listings
    else if (f.equals("allowdirlist"))
      allowdirlist = in.readbool();
    // load on startup
    else if (f.equals("preload"))
      preload = in.readbool();
    // acl
    else if (f.equals("aclread"))
      aclread = in.readdata();
    else if (f.equals("aclwrite")) {
      aclwrite = in.readdata();
      // An empty write or admin ACL name falls back to "admin".
      if (aclwrite.equals(""))
        aclwrite = "admin";
      }
    else if (f.equals("acladmin")) {
      acladmin = in.readdata();
      if (acladmin.equals(""))
        acladmin = "admin";
      }
      // parameters
    else if (f.equals("parameters"))
      parameters = new parameters(in);
    else  // ignore unknown fields
      in.readdata();

    f = in.readheader();
    }

  // make sure path is terminated with '/' if a directory
  path = checkpath(path);
  // The alias is normalized after the path so that its trailing slash follows the path's.
  this.key = checkalias(this.key, path);
  }

public String getInitParameter(String key) {
  return parameters.getvalue(key);
  }

public String getServletName() {
  return key;
  }

}
