package vq.server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import vq.utils.klentry;
import vq.utils.kllist;

/**
 * One servlet class, keyed by its path, and its instances.
 */
class sclass extends klentry {
  /**Instances of sinst, keyed by name, one per name and port.*/
  kllist instances = new kllist();
  Class tclass;
  /**The class file, or null for a class on the server's own classpath.*/
  File file;
  /**
   * The file's lastModified at the last load; check compares against it.
   */
  long modified;

  sclass(String path) throws ServletException {
    super(path);
    refresh();
  }

  /**Loads the class: a .class file through a loader of its own folder, else by class name.*/
  void refresh() throws ServletException {
    try {
      file = new File(key);
      // Only an existing file ending in .class is loaded from disk; any other key is taken as a
      // class name.
      if (key.endsWith(".class") && file.isFile()) {
        modified = file.lastModified();
        String name = file.getName();
        // Each refresh makes a new loader over the file's folder. The class name is the file name
        // less ".class" (6 chars), e.g. "hello.class" gives "hello", so the class can have no
        // package.
        URL[] dir = {file.getAbsoluteFile().getParentFile().toURI().toURL()};
        tclass = new URLClassLoader(dir, sclass.class.getClassLoader())
                 .loadClass(name.substring(0, name.length() - 6));
        }
      else {
        file = null;
        tclass = Class.forName(key);
        }
      }
    catch (Exception e) {
      throw new ServletException("Cannot load servlet " + key, e);
      }
  }

  /**True when the class file changed since it was loaded.*/
  boolean check() {
    // A class loaded by name never counts as changed.
    return file != null && file.lastModified() != modified;
  }

  /**The instance of that name on the alias's port, created and initialised when missing.*/
  sinst getservlet(String inst, service conf) throws ServletException {
    // Lookup and creation run under one lock, the same one kllist takes, so two requests cannot
    // create two instances for one name and port.
    synchronized (instances) {
      sinst i = find(inst, conf.listener.port);
      if (i != null)
        return i;
      i = new sinst();
      i.key = inst;
      i.port = conf.listener.port;
      try {
        i.tservlet = (Servlet)tclass.newInstance();
        }
      catch (Exception e) {
        throw new ServletException("Cannot create servlet " + key, e);
        }
      // init runs before the instance is listed, so an instance whose init throws is never added.
      i.tservlet.init(conf);
      instances.addentry(i);
      return i;
      }
  }

  void destroy() {
    for (sinst i = (sinst)instances.getfirst(); i != null; i = (sinst)i.next)
      i.tservlet.destroy();
    instances.kill();
  }

  void destroy(String name, int port) {
    sinst i = find(name, port);
    if (i != null) {
      i.tservlet.destroy();
      instances.delentry(i);
      }
  }

  boolean isloaded(String name, int port) {
    return find(name, port) != null;
  }

  /**The instance of that name on that port, else null.*/
  sinst find(String name, int port) {
    for (sinst i = (sinst)instances.getfirst(); i != null; i = (sinst)i.next)
      if (i.key.equals(name) && i.port == port)
        return i;
    return null;
  }

}
