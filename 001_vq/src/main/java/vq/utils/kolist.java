package vq.utils;

/**
 * A list of keys with objects.
 */
public class kolist extends kllist {

  /**
   * Appends at the end, so repeated keys keep their order.
   */
  public void adddata(String key, Object o) {
    addentry(new koentry(key, o));
  }

}
