package org.galreto.jade;

import java.util.Vector;

import org.galreto.gui.EditPanel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One view of a module (schematic, icon, ...). Subclasses register their class name so that Add
 * Aspect can offer them, and read and write their own part of the library file.
 */
public class Aspect extends JadeObj {
    /** Type of the event sent to the module's observers when an aspect has been loaded. */
    public static final String ASPECT_LOADED = "aspect loaded";

    /** Class names of the aspect kinds, in registration order. */
    public static Vector aspectClasses = new Vector();

    public Module module;
    boolean notify = true;

    public static void registerAspect(String className) {
        if (!aspectClasses.contains(className))
            aspectClasses.add(className);
    }

    /** Passes an event to the observers of the module, unless notification is turned off. */
    public void AspectChanged(Object event) {
        if (notify && module != null)
            module.observers.notifyObservers(event);
    }

    /** Turns AspectChanged's notification on or off and returns the previous setting. */
    public boolean setNotify(boolean newNotify) {
        boolean old = notify;
        notify = newNotify;
        return old;
    }

    public void Clear() {}

    /** Whether the aspect has something to write to the library file. */
    public boolean Saveable() { return false; }

    public EditPanel NewEditor(JadePane pane) { return null; }

    public String AspectName() { return getClass().getName(); }

    public void domLoad(Element element) throws LoadException {
        StartLoad(Util.getAttribute(element, "timestamp", "0"));
        FinishLoad();
    }

    public void domAddElements(Document doc, Element element) {}

    public String toString() { return AspectName(); }
}
