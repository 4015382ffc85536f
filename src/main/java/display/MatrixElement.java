/*
 * Holds a double value with its row and column, each given both as text and as an index.
 */
package display;

class MatrixElement {

    String srow = null;
    String scol = null;
    int row = -1;
    int col = -1;
    double val = 0.0;
}
