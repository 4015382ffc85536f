/*
 * Declares an empty package-private class with no members or behavior.
 */
package display;

class CalcJ {
}
