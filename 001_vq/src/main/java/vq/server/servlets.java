package vq.server;

import javax.servlet.ServletException;

import vq.utils.kllist;

/**
*Collection of servlets.  There should be one of these objects per server.
******************************************************************************/

class servlets extends kllist {

/**Return servlet w/ specified name.*/
sinst getservlet(String inst, String path, service conf)
                   throws ServletException {
  // Servlet classes are keyed by path and kept in most-recently-used order at the front. On a
  // miss, entries are evicted from the back while the count exceeds console.maxservlets.
  sclass serv = (sclass)getentry(path);

  // if no sclass object for this path, create one
  if (serv == null) {
    while (getentries() > console.maxservlets) {
      sclass x = (sclass)getlast();
      delentry(x);
      x.destroy();
      }
    serv = new sclass(path);
    addentry(serv, null);
    }

  // else we must hold an object so move it up
  else {
    moveup(serv);

    // If check reports a change, the class is destroyed and refreshed before the instance is
    // fetched.
    if (serv.check()) { // check to see if the file has changed
      serv.destroy();
      serv.refresh();
      }
    }

  // now get the sinst
  return serv.getservlet(inst, conf);
  }

void destroy() {
  sclass serv = (sclass)getfirst(), x;
  while (serv != null) {
    x = (sclass)serv.next;
    serv.destroy(); // destroy the sclass
    delentry(serv);
    serv = x;
    }
  }

/**
 * Destroys one instance and drops the class entry once it has no instances left.
 */
void destroy(String key, String path, int port) {
  sclass serv = (sclass)getentry(path);
  if (serv != null) {
    serv.destroy(key, port);
    // if no more sinsts, we are done with this sclass as well
    if (serv.instances.getentries() == 0)
      delentry(serv);
    }
  }

/**Return true if name is loaded.*/
boolean isloaded(String name, String path, int port) {
  sclass serv = (sclass)getentry(path);
  if (serv != null)
    return serv.isloaded(name, port);
  return false;
  }
  
}
