package org.galreto.jade;

/** A property that a module's instances carry, with its default value. */

public class Property {
    public String name;
    public Module parent;
    public String description;
    public String defaultValue;

    public Property(Module parent, String name, String description, String defaultValue) {
        this.parent = parent;
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public String getType() { return "string"; }

    /** A fresh instance holding the default value. */
    public PropertyInstance MakeInstance() {
        return new PropertyInstance(this, defaultValue);
    }
}
