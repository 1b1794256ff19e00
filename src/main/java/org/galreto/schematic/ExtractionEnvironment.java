/*
 * Bundles two collections and a map; only globals has a setter and a getter, the others are
 * package fields.
 */
package org.galreto.schematic;

import java.util.Collection;
import java.util.Map;

public class ExtractionEnvironment {

    Collection globals;
    Collection exclude;

    Map eltToSc;

    public void setGlobals(Collection globals) {
	this.globals = globals;
    }
    public Collection getGlobals() { return globals; }
}
