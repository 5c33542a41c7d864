package vq.utils;

import java.io.IOException;

/**
 * A key with a string value.
 */
public class kventry extends klentry {
  public String value;

  public kventry(String key, String value) {
    super(key);
    this.value = value;
  }

  /**
   * One name=value line; a null value is written as "name=".
   */
  public void save(vqos out) throws IOException {
    out.writefield(key, value);
  }

}
