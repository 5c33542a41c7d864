package vq.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

import vq.utils.klentry;
import vq.utils.koentry;
import vq.utils.kolist;

/**
*HTTP servlet session.  Session data may be saved to disk and trimmed out
*of memory; the methods that need it load it back when they are called.
******************************************************************************/

public class session extends klentry implements HttpSession { 

/**Creation time of this session, in msecs.*/
long created;
/**Last access of this session, in msecs.*/
long lastaccess;

/**Data associated with this session.*/
kolist data;

/**True if the user has not been to server before during this session.*/
boolean isnew;
/**True if we have been saved to disk.*/
boolean saved;
/**True if we have changed data since the last save.*/
boolean changed;

public session() {
  created = System.currentTimeMillis();
  lastaccess = created;
  data = new kolist();
  isnew = true;
  changed = true;
  }
  
public String getId() {
  return key;
  }

/**
 * The disk copy is deleted only if one was written.
 */
public synchronized void kill() {
  if (saved)
    new File("vq/server/sessions/" + key).delete();
  
  // data may already have been trimmed out of memory
  if (data != null)
    data.kill();
  data = null;
  }
  
/**
 * The data may have been trimmed to disk, so it is loaded through the session list before use.
 */
public synchronized Object getValue(String key) {
  if (data == null)
    console.sessions.getdata(this);
  
  koentry entry = (koentry)data.getentry(key);
  if (entry == null)
    return null;
  else
    return entry.object;
  }
  
public void invalidate() {
  console.sessions.delentry(this);
  kill();
  }

public synchronized void putValue(String key, Object value) {
  if (data == null)
    console.sessions.getdata(this);
  
  koentry entry;
  entry = (koentry)data.getentry(key);
  // if no value, create a new value
  if (entry == null) {
    entry = new koentry(key, value);
    data.addentry(entry);
    }
  // else just change value
  else
    entry.object = value;

  // if the new object implements HttpSessionBindingListener...
  try {
    // Tells the value that it is now bound to this session.
    if (value instanceof HttpSessionBindingListener)
      ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, key));
      }
  catch (Exception e) {
    System.out.println("session.putValue(): " + e);
    }
    
  // mark this session as changed for later saving
  changed = true;
  }

/**Restores the session data from disk.*/
synchronized void restore() {
  FileInputStream fis = null;
  try {
    fis = new FileInputStream("vq/server/sessions/" + key);
    ObjectInputStream ois = new ObjectInputStream(fis);
  
    // read data from disk
    created = ois.readLong();
    isnew = ois.readBoolean();
  
    int num = ois.readInt();
    data = new kolist();
    for (int i = 0; i < num; ++i) {
      String k = (String)ois.readObject();
      Object o = ois.readObject();
      data.adddata(k, o);
      }
    
    // all done
    ois.close();
    fis.close();
    }
  catch (Exception e) {
    System.out.println("session.restore(): " + key + ": " + e);
    // a missing or unreadable file leaves the session empty, not without data
    if (data == null)
      data = new kolist();
    try { if (fis != null) fis.close(); } catch (Exception x) {}
    }
  }

/**Trim data out of memory if we have saved out the session.*/
synchronized void trim() {
  // release data so it can get gc'd
  data.kill();
  data = null;
  }
  
public long getCreationTime() {
  if (data == null)
    console.sessions.getdata(this);
  return created;
  }
  
public long getLastAccessedTime() throws IllegalStateException {
	return lastaccess;
	}

public synchronized void removeValue(String key) {
  if (data == null)
    console.sessions.getdata(this);

  koentry entry = (koentry)data.getentry(key);
  if (entry != null) {
    data.delentry(entry);

    // if the object implements HttpSessionBindingListener...
    try {
      if (entry.object instanceof HttpSessionBindingListener)
        ((HttpSessionBindingListener)entry.object).valueUnbound(new HttpSessionBindingEvent(this, key));
        }
      catch (Exception e) {
        System.out.println("session.removevalue: " + e);
        }

    changed = true;
    }
  }

/**Save the session data to disk.*/
synchronized void save() {
  FileOutputStream fos = null;
  try {
    // The saved and changed flags are set before writing, so they are already set even if the
    // write then fails.
    saved = true;
    changed = false;
  
    fos = new FileOutputStream("vq/server/sessions/" + key);
    ObjectOutputStream oos = new ObjectOutputStream(fos);
  
    // write data to disk
    oos.writeLong(created);
    oos.writeBoolean(isnew);
  
    oos.writeInt(data.getentries());
    for (koentry i = (koentry)data.getfirst(); i != null; 
                 i = (koentry)i.next) {
      oos.writeObject(i.key);
      oos.writeObject(i.object);
      }
  
    // all done
    oos.flush();
    oos.close();
    fos.close();
    }
  catch (Exception e) {
    System.out.println("session.save(): " + key + ": " + e);
    try { if (fos != null) fos.close(); } catch (Exception x) {}
    }
  }

public synchronized String[] getValueNames() {
  if (data == null)
    console.sessions.getdata(this);

  String[] v = new String[data.getentries()];
  int i = 0;
  for (klentry cur = data.getfirst(); cur != null; cur = cur.next) {
    v[i] = cur.key;
    ++i;
    }
  return v;
  }

public synchronized boolean isNew() {
  if (data == null)
    console.sessions.getdata(this);
  
  return isnew;
  }

public HttpSessionContext getSessionContext() {
  return console.sessions;
  }

public Object getAttribute(String key) {
  return getValue(key);
  }

public Enumeration getAttributeNames() {
  return new Vector(Arrays.asList(getValueNames())).elements();
  }

public void setAttribute(String key, Object value) {
  putValue(key, value);
  }

public void removeAttribute(String key) {
  removeValue(key);
  }

public int getMaxInactiveInterval() {
  return (int)(console.sessiontimeout * 60);
  }

public void setMaxInactiveInterval(int seconds) {
  }

}
