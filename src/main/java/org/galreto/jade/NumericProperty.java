package org.galreto.jade;

/** A property whose values are numbers; NaN means no value. */

public class NumericProperty extends Property {
    public NumericProperty(Module parent, String name, String description, double defaultValue) {
        super(parent, name, description, String.valueOf(defaultValue));
    }

    public String getType() { return "numeric"; }
}
