/*
 * Places a container's components in one horizontal row at their preferred sizes. It leaves a
 * 5-pixel gap before the first component and after each one, and aligns each vertically by the
 * mode chosen at construction. preferredLayoutSize reports the row's total width and tallest
 * height, while layoutContainer positions the children within the height the parent actually has.
 */
package util;

public class RowLayout implements java.awt.LayoutManager {
  public static final int CENTER = 0;
  public static final int TOP = 1;
  public static final int BOTTOM = 2;

  /**
   * Values other than CENTER, TOP or BOTTOM leave every component at y = 0.
   */
  private int align_;
  public RowLayout() {
    align_ = CENTER;
  }

  public RowLayout(int alignment) {
    align_ = alignment;
  }

  /**
   * Children are read from the parent at layout time, so nothing is tracked here.
   */
  public void addLayoutComponent(String s, java.awt.Component c) {
  }

  public void removeLayoutComponent(java.awt.Component c) {
  }

  /**
   * Two children of 40x20 and 60x30 give width 5 + 45 + 65 = 115 and height 30, and an empty
   * parent gives 5 by 0. With Resources.flag set, the first child's preferred size is returned
   * instead.
   */
  public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
    boolean flag = Resources.flag;
    java.awt.Dimension dim;

    int width = 5;
    int height = 0;
    
    int n = parent.getComponentCount();

    for(int i = 0; i < n; ++i) {
      java.awt.Dimension d = parent.getComponent(i).getPreferredSize();
      if(flag)
	return d;

      height = d.height > height ? d.height : height;
      width += d.width + 5;
    }
    dim = new java.awt.Dimension(width,height);
    return dim;
  }

  public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
    return new java.awt.Dimension(0,0);
  }

  /**
   * With Resources.flag set, only the first child is resized and no child is moved.
   */
  public void layoutContainer(java.awt.Container parent) {
    boolean flag = Resources.flag;
    int n = parent.getComponentCount();
    int x = 5;

    int h = parent.getSize().height;
    for(int i = 0; i < n; ++i) {
      java.awt.Component c = null;
      c = parent.getComponent(i);
      
      java.awt.Dimension d = c.getPreferredSize();
      c.setSize(d);

      int y = 0;

      if(flag)
	return;

      switch(align_) {
      default:
	break;
      case CENTER:
	// With a parent height of 50 and a child height of 20, the child goes to y = 15; a child
	// taller than the parent gets a negative y.
	y = (h - d.height) / 2;
	break;
      case TOP:
	y = 0;
	break;
      case BOTTOM:
	y = h - d.height;
	break;
      }

      c.setLocation(x, y);
      x += d.width + 5;
    }
  }
}
