/*
 * Compiles XPath expressions against the schematic model; every instance shares one navigator.
 */
package org.galreto.schematic;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;

public class SchematicXPath extends BaseXPath {

    private static SchematicNavigator navigator = null;

    /**
     * Creates the navigator on first use and hands the same one to each later expression.
     */
    private static SchematicNavigator getSchematicNavigator() {
        if (navigator == null) {
            navigator = new SchematicNavigator();
        }
        return navigator;
    }

    public SchematicXPath(String xpathExpr) throws JaxenException {
        super( xpathExpr, getSchematicNavigator() );
    }   

}
