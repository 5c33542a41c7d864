package vq.utils;

import java.io.IOException;

/**
 * One entry of a kllist, found by its key.
 */
public class klentry {
  public String key;
  public klentry next;

  public klentry() {
  }

  public klentry(String key) {
    this.key = key;
  }

  /**Releases the entry.*/
  public void kill() {
    // Only clears next; kllist.kill calls it on each entry before emptying the list.
    next = null;
  }

  /**Writes nothing; entries that are saved override it.*/
  public void save(vqos out) throws IOException {
  }

}
