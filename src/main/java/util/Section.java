/*
 * Plain holder of a name and two public integers set by the constructor.
 */
package util;

class Section {
  public Section(String name, int v, int f) {
    this.name = name;
    this.vfrom = v;
    this.ffrom = f;
  }
  public String name;
  public int vfrom;
  public int ffrom;
}
