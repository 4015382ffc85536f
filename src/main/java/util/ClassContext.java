/*
 * Returns the classes on the current call stack by exposing SecurityManager's protected
 * getClassContext.
 */
package util;

class ClassContext extends SecurityManager
{
    public static Class[] getClassStack() {
        return new ClassContext().getClassContext();
    }
}
