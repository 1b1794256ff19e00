/*
 * Walks a schematic hierarchy depth-first and prints its leaf components to standard output.
 * register hands the class to SchematicAspect with an icon path and a description. consumerRequest
 * starts flatten at the top aspect with empty maps and the module's name as path. flatten prints
 * primitive-library components and recurses into the schematic of every other component, passing
 * down its terminal map and a longer path. One network map is shared by every level.
 */
package org.galreto.schematic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.galreto.jade.Module;

public class TestConsumer implements SchematicConsumer {
    /** Counter used to generate node names. */

    private int gensym = 0;    

    public static void register() {
	SchematicAspect.addConsumer
	    (TestConsumer.class,
	     "/org/galreto/icons/dog.gif",
	     "Tests SchematicConsumer");
    }

    /*--------------------------------------------------------------*
     * Simple example to show use of flatten method.
     *--------------------------------------------------------------*/

    String gensymNode() {
	// Post-increment, so the first call returns $0 and the next $1; the counter belongs to each
	// instance.
	return "$" + gensym++;
    }

    public void consumerRequest(SchematicAspect m, String tooltip) {

	Map moduleNetworkMap = new HashMap();
	Map mapContextParameters = new HashMap();
	String modulePathPrefix =  m.module.toString();
	flatten(m, mapContextParameters, moduleNetworkMap, modulePathPrefix);
    }

    public void flatten(SchematicAspect m, Map terminals, Map mapOfNetworks, String path) {
	Map componentsVisited = new HashMap();

	// The dot is added here, so a path of top yields a prefix of top.; the visited map is new at
	// each level.
	for (Iterator i = m.getSchematicComponents(path + ".", componentsVisited, terminals, mapOfNetworks);  i.hasNext();) {
            SchematicComponent sc = (SchematicComponent) i.next();

            if (sc.getModule().FullName().startsWith("primitives:") || 
                sc.getModule().FullName().startsWith("sources:") ||
                sc.getModule().FullName().startsWith("spice:")) {

                Module sModule = sc.getModule();

                // Ports and supplies are matched by full name and left out of the printout.
                if (! (sModule.FullName().equals("primitives:port") ||
                       sModule.FullName().equals("primitives:vdd") ||
                       sModule.FullName().equals("primitives:gnd"))) {
                    // print every primitive except ports and supplies
                    System.out.println(sc.toString());
                }
	    } else {
		// this is not a primitive, so we must go down another level
		SchematicAspect aspect = sc.getSchematicAspect();

		// A non-primitive with no schematic is reported and skipped instead of descended into.
		if (aspect == null) {
		    System.out.println("found null schematic diagram for " + sc.getModuleName());
		    continue;
		}

		Map terminalsMap = sc.getTerminalsMap();

		// For example, path top and part u1 give top.u1.
		String newModulePathPrefix = path + "." + sc.partName();
		System.out.println("#flatten " + sc);
		flatten(aspect, terminalsMap, mapOfNetworks, newModulePathPrefix);
	    }
	}
    }
}
