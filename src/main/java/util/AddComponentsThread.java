/*
 * Adds a component to a container, optionally with a position constraint, then revalidates and
 * repaints the container; as a Runnable it can be handed to another thread, such as the AWT event
 * thread.
 */
package util;

import java.awt.Component;
import java.awt.Container;

public class AddComponentsThread implements Runnable
{
    private Container container;
    private Component component;
    private String    position;

    public AddComponentsThread(Container container, Component component)
    {
        this.container = container;
        this.component = component;
        // A null position selects the unconstrained add in run().
        this.position = null;
    }

    public AddComponentsThread(Container container, Component component, String position)
    {
        this.container = container;
        this.component = component;
        this.position = position;
    }

    public void run()
    {
        if (position == null)
            container.add(component);
        else
            container.add(component, position);

        // validate lays out the newly added child before repaint shows it.
        container.validate();
        container.repaint();
    }
}
