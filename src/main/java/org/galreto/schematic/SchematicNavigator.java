/*
 * Adapts the schematic object model to Jaxen so that XPath queries can run over it. A
 * SchematicAspect acts as the document. Instances, terminals, wires and both property types act as
 * elements, and Attribute objects act as attributes. There are no text, comment, namespace or
 * processing-instruction nodes. The child axis walks from the aspect through its component list
 * into the instances, and from there into terminals, properties and attributes. parseXPath returns
 * SchematicXPath, which evaluates with this navigator.
 */
package org.galreto.schematic;

import java.util.Iterator;

import org.galreto.jade.Attribute;
import org.galreto.jade.PropertyInstance;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

public class SchematicNavigator extends DefaultNavigator {

   

    /**
     * Only these five types are elements; anything else fails this test.
     */
    public boolean isElement(Object object) {
        if (object instanceof InstanceObject) return true;
        else if (object instanceof InstanceTerminal) return true;
        else if (object instanceof InstanceProperty) return true;
        else if (object instanceof PropertyInstance) return true;
        else if (object instanceof WireObject) return true;
        return false;
    }

    
    /**
     * InstanceProperty and PropertyInstance both report "property", so a step named property
     * matches either type.
     */
    public String getElementName(Object object) {
        if (object instanceof InstanceObject) return "instance";
        else if (object instanceof InstanceTerminal) return "terminal";
        else if (object instanceof WireObject) return "wire";
        else if (object instanceof PropertyInstance) return "property";
        else if (object instanceof InstanceProperty) return "property";
        return null;
    }

    public boolean isAttribute(Object object) {
        return object instanceof Attribute;
    }

    public boolean isDocument(Object object) {
        return object instanceof SchematicAspect;
    }

    public boolean isComment(Object object) {
        return false;
    }

    public boolean isText(Object object) {
        return false;
    }

    public boolean isNamespace(Object object) {
        return false;
    }

    public boolean isProcessingInstruction(Object object) {
        return false;
    }

    public String getElementNamespaceUri(Object object) {
        return null;
    }

    public String getElementQName(Object object) {
        return null;
    }

    public String getAttributeName(Object attribute) {
        // Attribute names come straight from Attribute.getName, with no namespace or prefix.
        if (attribute instanceof Attribute) return ((Attribute) attribute).getName();
        return null;
    }

    public String getAttributeNamespaceUri(Object attribute) {
        return null;
    }

    public String getAttributeQName(Object attribute) {
        return null;
    }

    public String getCommentStringValue(Object comment) {
        return null;
    }

    /**
     * Elements have no string value of their own; only attributes carry text.
     */
    public String getElementStringValue(Object element) {
        return null;
    }

    public String getAttributeStringValue(Object attribute) {
        // An attribute without a value, such as an unnamed wire's name, has the empty string value.
        if (attribute instanceof Attribute) return ((Attribute) attribute).getValue() == null ? "" : ((Attribute) attribute).getValue();
        return null;
    }

    public String getNamespaceStringValue(Object ns) {
        return null;
    }

    public String getTextStringValue(Object txt) {
        return null;
    }

    public String getNamespacePrefix(Object ns) {
        return null;
    }

    public XPath parseXPath(String xpath) throws SAXPathException {
        // Jaxen calls this to compile an expression against this model.
        return new SchematicXPath(xpath);
    }

    public Object getDocumentNode(Object contextNode) {
        // Only the aspect itself counts as a document; from any other node the document lookup
        // returns null.
        if (contextNode instanceof SchematicAspect) return contextNode;
        return null;
    }

    public Iterator getChildAxisIterator(Object contextNode)
            throws UnsupportedAxisException {
        // The aspect's children are the children of its component list, and a ListObject's
        // children are its own children.
        if (contextNode instanceof SchematicAspect)
            return ((SchematicAspect) contextNode).getComponents().getChildren().iterator();
        else if (contextNode instanceof ListObject)
            return ((ListObject) contextNode).getChildren().iterator();
        else if (contextNode instanceof InstanceObject)
            return ((InstanceObject) contextNode).getChildIterator();
        else if (contextNode instanceof InstanceProperty)
            return ((InstanceProperty) contextNode).propertyInstance.attributes.iterator();
        else if (contextNode instanceof PropertyInstance)
            return ((PropertyInstance) contextNode).attributes.iterator();
        else if (contextNode instanceof InstanceTerminal)
            return ((InstanceTerminal) contextNode).properties.values().iterator();
        else if (contextNode instanceof WireObject)
            return ((WireObject) contextNode).properties.values().iterator();
        // Any other node, attributes included, has no children, so a descendant query passes it.
        return JaxenConstants.EMPTY_ITERATOR;
    }

    public Iterator getAttributeAxisIterator(Object contextNode)
            throws UnsupportedAxisException {
        // The document and other nodes have no attributes.
        if (contextNode instanceof InstanceProperty)
            return ((InstanceProperty) contextNode).propertyInstance.attributes.iterator();
        else if (contextNode instanceof PropertyInstance)
            return ((PropertyInstance) contextNode).attributes.iterator();
        else if (contextNode instanceof InstanceTerminal)
            return ((InstanceTerminal) contextNode).attributes.iterator();
        else if (contextNode instanceof InstanceObject)
            return ((InstanceObject) contextNode).attributes.iterator();
        else if (contextNode instanceof WireObject)
            return ((WireObject) contextNode).attributes.iterator();
        // Anything not listed, the document included, gives an empty iterator rather than an
        // exception.
        return JaxenConstants.EMPTY_ITERATOR;
    }

}
