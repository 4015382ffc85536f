/*
 * Callback with no arguments, so implementers must read whatever changed from the object they
 * watch.
 */
package lorvovik;

public abstract interface Observer
{
  public abstract void update();
}
