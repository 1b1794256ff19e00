package org.galreto.jade;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance's value of a Property. Its attributes are "name", "value" and any set with
 * setAttribute (for example "color").
 */
public class PropertyInstance {
    public Property property;
    public Vector attributes = new Vector();
    String value;

    public PropertyInstance(Property property, String value) {
        this.property = property;
        this.value = value;
        attributes.add(new Attribute() {
            public String getName() { return "name"; }
            public String getValue() { return PropertyInstance.this.property.name; }
            public void setValue(String value) {}
        });
        attributes.add(new PropertyValueAttribute(this));
    }

    public boolean forProperty(Property p) { return property == p; }
    public String getName() { return property.name; }
    public String getDescription() { return property.description; }
    public String getType() { return property.getType(); }
    public String GetValue() { return value; }
    public void SetValue(String value) { this.value = value; }
    public String Stringify() { return value; }

    /** The field the properties dialog shows. */
    public JComponent EditValue() {
        return new JTextField(value, 20);
    }

    /** Takes the value from a component made by EditValue. */
    public void SetValue(JComponent component) {
        SetValue(((JTextField) component).getText());
    }

    /** The value as an int; 0 when it is not one. */
    public int intValue() {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The value as a double; NaN when it is not a number. */
    public double doubleValue() {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** A "name": "value" entry of a Python dict, or "" when the value is the default. */
    public String getScript() {
        if (value == null || value.equals(property.defaultValue)) return "";
        return Util.quote(property.name) + ": " + Util.quote(value);
    }

    public PropertyInstance copy() {
        PropertyInstance p = new PropertyInstance(property, value);
        for (int i = 2; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.get(i);
            p.setAttribute(a.getName(), a.getValue());
        }
        return p;
    }

    public void domAddElements(Document doc, Element parent) {
        Element e = doc.createElement("property");
        parent.appendChild(e);
        e.setAttribute("name", property.name);
        e.setAttribute("value", value == null ? "" : value);
    }

    /** Sets the first attribute of that name, or adds one. */
    public void setAttribute(String name, String value) {
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            Attribute a = (Attribute) it.next();
            if (name.equals(a.getName())) {
                a.setValue(value);
                return;
            }
        }
        attributes.add(new OrdinaryAttribute(this, name, value));
    }

    public String getAttribute(String name) {
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            Attribute a = (Attribute) it.next();
            if (name.equals(a.getName())) return a.getValue();
        }
        return null;
    }
}
