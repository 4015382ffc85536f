/*
 * Lays children out in a fixed grid, filled row by row, where each column is as wide as its widest
 * child and each row as tall as its tallest. setArray turns preferred sizes into boundary arrays,
 * and both sizing and layout call it first so the boundaries match the current children. Each
 * child sits at its column's left edge, vertically centred in its row.
 */
package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class TableLayout implements LayoutManager {

    private int col_; //  columns number 
    private int row_; //  rows number
    /**
     * baseX_[k] is the left edge of column k and baseX_[col_] the right edge of the grid. baseY_
     * does the same for rows.
     */
    private int[] baseX_;
    private int[] baseY_;

    public TableLayout(int row, int col) {
        col_ = col;
        row_ = row;
        baseX_ = new int[col_ + 1];
        baseY_ = new int[row_ + 1];
    }

    /**
     * Nothing is stored per component because the parent's children are read in order each time.
     */
    public void removeLayoutComponent(Component comp) {
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public Dimension preferredLayoutSize(Container parent) {
        setArray(parent);
        return new Dimension(
                 baseX_[col_],
                 baseY_[row_]);
    }

    public void layoutContainer(Container parent) {
        setArray(parent);
        int n = parent.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component c = parent.getComponent(i);
            int colN = i % col_;
            int rowN = i / col_;
            Dimension psize = c.getPreferredSize();
            // Half the leftover height, including the 5-pixel gap: a row whose tallest child is 20
            // spans 25, so a 14-pixel child gets adjust 5.
            int adjust = (baseY_[rowN + 1] - baseY_[rowN] - psize.height) / 2;
            c.setLocation(baseX_[colN], baseY_[rowN] + adjust);
            c.setSize(psize);
            if (Resources.flag)
                break;
        }
    }

    private void setArray(Container parent) {
        // Child i goes to row i / col_, so the parent must hold at most row times column children
        // or maxH is indexed out of range.
        int maxW[] = new int[col_], maxH[] = new int[row_];
        for (int i = 0; i < col_; i++)
            maxW[i] = 0;
        for (int i = 0; i < row_; i++)
            maxH[i] = 0;
        int n = parent.getComponentCount();

        int i = 0;
        do {
            if (i >= n)
                break;
            Component c = parent.getComponent(i);
            Dimension psize = c.getPreferredSize();
            int colN = i % col_;
            int rowN = i / col_;
            if (maxW[colN] < psize.width) {
                maxW[colN] = psize.width;
            }
            if (maxH[rowN] < psize.height) {
                maxH[rowN] = psize.height;
            }
            i++;
            if (Resources.flag)
                break;
        } while (true);
        // Widths 60 and 100 give baseX_ = {5, 70, 175}, so the preferred width is 175.
        baseX_[0] = 5;
        for (int k = 0; k < col_; k++)
            baseX_[k + 1] = baseX_[k] + maxW[k] + 5;
        baseY_[0] = 5;
        for (int k = 0; k < row_; k++) {
            baseY_[k + 1] = baseY_[k] + maxH[k] + 5;
            if (Resources.flag)
                break;
        }
    }
}
