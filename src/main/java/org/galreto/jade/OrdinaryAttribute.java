/*
 * Stores an attribute's name and value in plain fields; PropertyInstance.setAttribute adds one for
 * any name its existing attributes lack, such as "color".
 */
package org.galreto.jade;

/** An attribute that holds its own value. */

public class OrdinaryAttribute extends Attribute {
    Object owner;
    String name, value;

    public OrdinaryAttribute(Object owner, String name, String value) {
        this.owner = owner;
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    /**
     * Unlike PropertyInstance's fixed "name" attribute, this setter really replaces the value.
     */
    public void setValue(String value) { this.value = value; }
}
