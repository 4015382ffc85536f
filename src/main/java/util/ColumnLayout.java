/*
 * Lays out a container's children in a single column at their preferred sizes, with 5 pixels
 * before each child, aligned centre, left or right. preferredLayoutSize reports the widest child's
 * width and the summed heights plus gaps, and layoutContainer places children top to bottom with
 * the same spacing. The add and remove hooks do nothing because both methods read the container's
 * children afresh on every call.
 */
package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class ColumnLayout implements LayoutManager
{
    /**
     * Alignment codes for the constructor; any other value leaves n2 at 0, so every child is
     * placed at x = 0.
     */
    public static final int CENTER = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    /**
     * Defaults to 0, CENTER.
     */
    private int align_;
    
    public ColumnLayout() {
        this.align_ = 0;
    }
    
    public ColumnLayout(final int align_) {
        this.align_ = align_;
    }
    
    public void addLayoutComponent(final String s, final Component component) {
    }
    
    public void removeLayoutComponent(final Component component) {
    }
    
    public Dimension preferredLayoutSize(final Container container) {
        final boolean a = Resources.flag;
        int n = 0;
        // n tracks the widest child, and n2 starts at a 5-pixel top gap and grows by height + 5
        // per child: children 100x20 and 80x30 give width 100 and height 5 + 25 + 35 = 65.
        int n2 = 5;
        for (int componentCount = container.getComponentCount(), i = 0; i < componentCount; ++i) {
            final Dimension preferredSize = container.getComponent(i).getPreferredSize();
            // When Resources.flag is true, the first child's preferred size is returned as is;
            // with no children the result is 0 by 5.
            if (a) {
                return preferredSize;
            }
            // Both paths add height + 5; only a wider child also updates the width.
            if (preferredSize.width > n) {
                n = preferredSize.width;
                if (!a) {
                    n2 += preferredSize.height + 5;
                    continue;
                }
            }
            n2 += preferredSize.height + 5;
            if (a) {
                return new Dimension(n, n2);
            }
        }
        return new Dimension(n, n2);
    }
    
    public Dimension minimumLayoutSize(final Container container) {
        // A zero minimum lets the container shrink freely; layoutContainer still gives every child
        // its full preferred size.
        return new Dimension(0, 0);
    }
    
    public void layoutContainer(final Container container) {
        final boolean a = Resources.flag;
        final int componentCount = container.getComponentCount();
        int n = 5;
        // Alignment uses the full container width with no insets: width 200 and a child 80 wide
        // gives x = 60 centred and x = 120 right-aligned, and a child wider than the container
        // gets a negative x when centred.
        final int width = container.getSize().width;
        int i = 0;
        while (i < componentCount) {
            final Component component = container.getComponent(i);
            final Dimension preferredSize = component.getPreferredSize();
            component.setSize(preferredSize);
            int n2 = 0;
            if (!a) {
                switch (this.align_) {
                    case 0: {
                        n2 = (width - preferredSize.width) / 2;
                        break;
                    }
                    case 1: {
                        n2 = 0;
                        break;
                    }
                    case 2: {
                        n2 = width - preferredSize.width;
                        break;
                    }
                }
                component.setLocation(n2, n);
                // The next child starts 5 pixels below this one's bottom edge.
                n += preferredSize.height + 5;
            }
            ++i;
            // When Resources.flag is true the loop stops after the first child, which has been
            // sized but not positioned.
            if (a) {
                break;
            }
        }
    }
}
