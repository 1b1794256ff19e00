package org.galreto.jade;

/** A named value of a model object, as the XPath navigator sees it. */

public abstract class Attribute {
    public abstract String getName();
    public abstract String getValue();
    public abstract void setValue(String value);
}
