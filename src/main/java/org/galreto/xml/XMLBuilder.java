package org.galreto.xml;

import org.galreto.jade.Util;
import org.galreto.schematic.SchematicAspect;
import org.galreto.schematic.SchematicConsumer;
import org.w3c.dom.Document;

/** Permit the user to create an XML tree based upon the components
    and their structure in a schematic aspect. */

public class XMLBuilder implements SchematicConsumer {
  public static String HBUILD = "Build Hierarchical XML";
  static {
    // Offers this builder in schematic editors under the HBUILD label. The forName call then runs
    // XMLAspect's static registration. A failure there is ignored.
    SchematicAspect.addConsumer(XMLBuilder.class, "/org/galreto/icons/xmlh.gif", HBUILD);
    try {
      Class.forName("org.galreto.xml.XMLAspect");
    }
    catch (Exception e) {
    }
  }

  /** Receive a schematic consumer request from a schematic editor
      and action it. Currently, we build an XML tree based upon the
      component hierarchy of the current schematic aspect and store
      it in the module's XML aspect. */

  public void consumerRequest(SchematicAspect a, String cmd) {
    XMLAspect xa = (XMLAspect) a.module.LookupAspect(XMLAspect.class, true);
    Document doc = Util.newDocument();
    // The document is passed as both owner and parent, so components attach at the document
    // itself.
    a.domAddComponents(doc, doc);
    // This replaces the tree and notifies observers, so open XML editors redraw.
    xa.setDocument(doc);
  }
}
