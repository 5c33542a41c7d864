package vq.utils;

/**
 * A list of key and value pairs; a key may be repeated, as a form's multiple selections are.
 */
public class kvlist extends kllist {

  /**Value of the first entry with that key, else null.*/
  public String getvalue(String key) {
    // Holds only while every entry is a kventry; of repeated keys only the first is seen.
    kventry e = (kventry)getentry(key);
    return e == null ? null : e.value;
  }

  public void adddata(String key, String value) {
    addentry(new kventry(key, value));
  }

}
