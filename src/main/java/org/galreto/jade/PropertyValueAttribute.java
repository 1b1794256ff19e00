package org.galreto.jade;

/** The "value" attribute of a property instance: reads and sets the instance's value. */

public class PropertyValueAttribute extends Attribute {
    PropertyInstance instance;

    public PropertyValueAttribute(PropertyInstance instance) {
        this.instance = instance;
    }

    public String getName() { return "value"; }
    public String getValue() { return instance.GetValue(); }
    public void setValue(String value) { instance.SetValue(value); }
}
