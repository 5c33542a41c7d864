package vq.utils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A linked list of klentry, safe for several request threads.
 */
public class kllist {
  private klentry first, last;
  private int count;

  public synchronized klentry getfirst() {
    return first;
  }

  public synchronized klentry getlast() {
    return last;
  }

  /**First entry with that key, else null.*/
  public synchronized klentry getentry(String key) {
    for (klentry e = first; e != null; e = e.next)
      if (key == null ? e.key == null : key.equals(e.key))
        return e;
    return null;
  }

  public synchronized int getentries() {
    return count;
  }

  /**Adds e after the entry after, or at the front when after is null.*/
  public synchronized void addentry(klentry e, klentry after) {
    // after must be an entry of this list; count and last are kept only for this list.
    if (after == null) {
      e.next = first;
      first = e;
      }
    else {
      e.next = after.next;
      after.next = e;
      }
    // last moves only when e lands at the end, an empty list included.
    if (e.next == null)
      last = e;
    count++;
  }

  /**Adds e at the end.*/
  public synchronized void addentry(klentry e) {
    addentry(e, last);
  }

  /**
   * Identity, not key, decides; an entry not in the list is left alone.
   */
  public synchronized void delentry(klentry e) {
    klentry prev = null;
    for (klentry c = first; c != null; prev = c, c = c.next)
      if (c == e) {
        if (prev == null) first = e.next;
        else prev.next = e.next;
        if (last == e) last = prev;
        e.next = null;
        count--;
        return;
        }
  }

  /**Moves e to the front: the lists are kept most recently used first.*/
  public synchronized void moveup(klentry e) {
    moveto(e, null);
  }

  public synchronized void moveto(klentry e, klentry after) {
    // Moving e after itself would unlink it, then link it to itself.
    if (e == after)
      return;
    delentry(e);
    addentry(e, after);
  }

  /**Kills every entry and empties the list.*/
  public synchronized void kill() {
    klentry e = first, n;
    while (e != null) {
      // next is saved first, since kill clears it.
      n = e.next;
      e.kill();
      e = n;
      }
    first = last = null;
    count = 0;
  }

  public synchronized Enumeration enumkeys() {
    // A snapshot: later changes to the list do not show in the enumeration.
    Vector v = new Vector();
    for (klentry e = first; e != null; e = e.next)
      v.addElement(e.key);
    return v.elements();
  }

  public synchronized void save(vqos out) throws IOException {
    for (klentry e = first; e != null; e = e.next)
      e.save(out);
  }

}
