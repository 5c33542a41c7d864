package vq.utils;

/**
 * A key with an object.
 */
public class koentry extends klentry {
  public Object object;

  /**
   * The object may be null and is held as given.
   */
  public koentry(String key, Object o) {
    super(key);
    object = o;
  }

}
