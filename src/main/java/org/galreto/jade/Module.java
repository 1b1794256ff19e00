package org.galreto.jade;

import java.util.Enumeration;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JComboBox;

import org.galreto.gui.GuiObservable;
import org.python.util.PythonInterpreter;

/**
 * A module of a library: its properties and its aspects. Observers (instances of the module)
 * receive the events of its aspects.
 */
public class Module extends JadeObj {
    public Library library;
    String name;
    Vector properties = new Vector();
    public Vector aspects = new Vector();
    GuiObservable observers = new GuiObservable();

    public Module(Library library, String name) {
        this.library = library;
        this.name = name;
        AddProperty(new Property(this, "$NAME", "Instance name", ""));
        AddProperty(new Property(this, "$ITERATIONS", "Number of iterations", "1"));
    }

    /** "library:module". */
    public String Name() { return FullName(); }

    public String FullName() { return library.name + ":" + name; }

    public String toString() { return name; }

    public void AddProperty(Property p) {
        properties.add(p);
    }

    public Property FindProperty(String propertyName) {
        for (int i = 0; i < properties.size(); i++) {
            Property p = (Property) properties.get(i);
            if (p.name.equals(propertyName)) return p;
        }
        return null;
    }

    public Enumeration EnumerateProperties() {
        return properties.elements();
    }

    /** A menu of the property names with the given one selected. */
    public JComboBox ChooseProperty(String selected) {
        JComboBox box = new JComboBox();
        for (int i = 0; i < properties.size(); i++)
            box.addItem(((Property) properties.get(i)).name);
        box.setSelectedItem(selected);
        return box;
    }

    /**
     * The module's aspect of the given class; when there is none and create is true a new, empty
     * one is added (and the module's observers hear of it).
     */
    public Aspect LookupAspect(Class aspectClass, boolean create) {
        for (int i = 0; i < aspects.size(); i++) {
            if (aspects.get(i).getClass() == aspectClass) return (Aspect) aspects.get(i);
        }
        if (!create) return null;
        Aspect a;
        try {
            a = (Aspect) aspectClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Can't make aspect " + aspectClass.getName() + ": " + e);
        }
        a.module = this;
        aspects.add(a);
        observers.notifyObservers(new JadeEvent(this, a, "aspect added"));
        return a;
    }

    public void addObserver(Observer o) {
        observers.addObserver(o);
    }

    public void deleteObserver(Observer o) {
        observers.deleteObserver(o);
    }

    public PythonInterpreter getPythonInterpreter() {
        return Jade.getPythonInterpreter();
    }

    /** Whether the module or one of its aspects has changed since it was loaded or saved. */
    public boolean Modified() {
        if (super.Modified()) return true;
        for (int i = 0; i < aspects.size(); i++) {
            Aspect a = (Aspect) aspects.get(i);
            // An aspect counts when it has something to save, or had something saved before.
            if (a.Modified() && (a.Saveable() || a.loadTime >= 0)) return true;
        }
        return false;
    }
}
