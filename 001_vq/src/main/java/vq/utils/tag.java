package vq.utils;

/**
 * One parsed tag: its name, the text between its brackets, and its modifiers.
 */
public class tag {
  public String name, source;
  /**
   * Keeps the modifiers' order, and every value of a repeated modifier.
   */
  public kvlist modifiers = new kvlist();
}
