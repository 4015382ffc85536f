/*
 * Carries the component an event refers to; it is set once in the constructor and only read
 * afterwards.
 */
package util;

import java.awt.Component;

public class FilledEvent
{
    private Component comp_;
    
    public FilledEvent(final Component comp_) {
        this.comp_ = comp_;
    }
    
    public Component getComponent() {
        return this.comp_;
    }
}
