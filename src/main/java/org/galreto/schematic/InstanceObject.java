/*
 * Places one library module in a schematic as a drawable object: it holds the module, an affine
 * transform for position and rotation, a name-sorted map of per-instance property values, and
 * terminals that tie the module's icon terminals to connection objects in the parent. Both
 * constructors stash raw values in pvalues, and InitializeProperties turns them into properties
 * and assigns a name. addNotify subscribes to the module and builds terminals through
 * UpdateConnections, which update() reruns on module events; removeNotify detaches them. Output
 * goes to a script call, a DOM instance element, or an expanded DOM tree (domAddInstances) that
 * repeats per $ITERATIONS and descends into the module's schematic.
 */
package org.galreto.schematic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;
import org.galreto.gui.GuiDialog;
import org.galreto.gui.Transform;
import org.galreto.gui.UI;
import org.galreto.jade.Aspect;
import org.galreto.jade.Attribute;
import org.galreto.jade.JadeEvent;
import org.galreto.jade.Library;
import org.galreto.jade.LoadException;
import org.galreto.jade.Module;
import org.galreto.jade.OrdinaryAttribute;
import org.galreto.jade.Property;
import org.galreto.jade.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Used to represent / contain an instance of a module.
 */

public class InstanceObject extends DrawObject implements Observer {

    private static Logger mLogger = Logger.getLogger(InstanceObject.class);

    /**
     * Maps icon-prototype coordinates into the parent's coordinates; saving reads x and y from its
     * translation and the rotation through Transform.getOldRot.
     */
    public AffineTransform localTransform;
    private Module   module;
    /**
     * Property name to InstanceProperty; a TreeMap, so the script, DOM and dialog all list
     * properties in name order.
     */
    private TreeMap  properties;
    /**
     * Raw name-to-string values that InitializeProperties applies; it is set to null once applied,
     * but only when the instance has at least one property.
     */
    private HashMap  pvalues;
    /**
     * terminals holds one InstanceTerminal per TerminalObject of the prototype; attributes always
     * starts with a read-only "name" attribute.
     */
    Vector terminals, attributes;
    /**
     * Set by Draw: 0 for a plain transform, 4 when it flips, 2 when Y is scaled negatively without
     * a flip, 6 when both.
     */
    public int textTrans;

    /**
     * Does not call InitializeProperties; the public constructors that delegate here call it, and
     * the copy constructor copies properties instead.
     */
    protected InstanceObject(Module inModule, AffineTransform inTrans,
			  HashMap inValues, Vector inTerminals) {
	module = inModule;
	localTransform = inTrans;
	pvalues = inValues;
	if (inTerminals == null) {
	    inTerminals = new Vector();
	}
	terminals = inTerminals;
	properties = new TreeMap();
        attributes = new Vector();
        // The value is read live from $NAME, and setValue ignores its argument, so
        // setAttribute("name", ...) changes nothing.
        attributes.add(new Attribute() {
            public String getName() {
                return "name";
            }
            public String getValue() {
                return InstanceObject.this.getName();
            }
            public void setValue(String value) {}
        });
    }

    public InstanceObject(Element element) throws LoadException {
	// The module comes from the encoded "module" attribute; position and rotation default to 0
	// when their attributes are absent.
	module = Library.LookupLibModule(Util.getEncodedAttribute(element, "module", null));

        int x = Util.getIntAttribute(element, "x", 0);
        int y = Util.getIntAttribute(element, "y", 0);
        int rot = Util.getIntAttribute(element, "rot", 0);
    	localTransform = (new Transform(x, y, rot, 1.0)).toAffineTransform();

	terminals = new Vector();
	properties = new TreeMap();
        attributes = new Vector();
        attributes.add(new Attribute() {
            public String getName() {
                return "name";
            }
            public String getValue() {
                return InstanceObject.this.getName();
            }
            public void setValue(String value) {}
        });

	pvalues = new HashMap();
        Node prs = Util.getChildElementNamed(element, "properties");
        if (prs != null) {
            Node child = prs.getFirstChild();
            // Walks every child of <properties> and keeps only <property> elements; other nodes
            // are skipped. An empty <properties/> has none.
            while (child != null) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element pr = (Element) child;
                    if (pr.getTagName().equals("property")) {
                        String name = Util.getEncodedAttribute(pr, "name", null);
                        // A value attribute wins; without one the element's text is used, so
                        // <property name="W">2</property> yields "2".
                        String value = Util.getAttribute(pr, "value", null);
                        if (value == null) {
                            value = Util.getTextChild(pr);
                        }
                        // A repeated property name keeps the last value read.
                        pvalues.put(name, value);
                    }
                }
                child = child.getNextSibling();
            }
        }

    	// Applies the values collected above and, when a parent exists, assigns a name.
    	InitializeProperties();
    }

    public InstanceObject(String name, int x, int y) {
	this(name, x, y, null);
    }

    /**
     * Translation only, so the rotation is 0.
     */
    public InstanceObject(String name, int x, int y, HashMap inValues) {
	this(Library.LookupLibModule(name),
	     AffineTransform.getTranslateInstance(x, y), inValues, null);
	InitializeProperties();
    }

    public InstanceObject(String name, int x, int y, int rot, HashMap inValues) {
	this(Library.LookupLibModule(name),
	     (new Transform(x, y, rot, 1.0)).toAffineTransform(), inValues, null);
	InitializeProperties();
    }

    public InstanceObject(InstanceObject obj) {
	// The transform is cloned so that moving the copy leaves the original in place; terminals
	// start empty and are rebuilt by addNotify.
	this(obj.module, (AffineTransform) obj.localTransform.clone(), null,
	     new Vector());

	Collection list = obj.properties.values();
	Iterator it = list.iterator();
	while( it.hasNext() ) {
	    InstanceProperty src = (InstanceProperty) it.next();
	    // Each property is copied, so editing the copy does not change the source instance.
	    InstanceProperty dest = new InstanceProperty(src);
	    properties.put(dest.getName(), dest);
	}
    }

    /**
     * Needs both properties and a parent; a $NAME that is null, empty or starts with '$' (for
     * example "$x") is replaced by parent.UniqueID(), while any other name is kept.
     */
    public void AssignName() {
	if ((properties.size() == 0) || (parent == null)) {
	    return;
	}

	Property pr = module.FindProperty("$NAME");
	if (pr != null) {
	    InstanceProperty beProp = FindInstanceProperty(pr);
	    if (beProp != null) {
		String name = beProp.GetValue();
		if ((name == null) || (name.length() == 0) ||
				      ((name.charAt(0) == '$'))) {
		    beProp.SetValue(parent.UniqueID());
		}
	    }
	}
    }

    /**
     * Adds a property for each module property not yet present, so a rerun after an aspect load
     * keeps values already set. Then it applies pvalues by looking each key up in the module; keys
     * the module does not define are ignored.
     */
    public void InitializeProperties() {
	Enumeration prEnum = module.EnumerateProperties();
	while (prEnum.hasMoreElements()) {
	    Property srcProp = (Property) prEnum.nextElement();
	    if (properties.get(srcProp.getName()) == null) {
		InstanceProperty beProp = InstanceProperty.New(srcProp);
		properties.put(beProp.getName(), beProp);
	    }
	}

	// With no properties, pvalues is kept for a later call rather than discarded.
	if ((properties.size() > 0) && (pvalues != null)) {
	    Iterator it = pvalues.keySet().iterator();

	    while (it.hasNext()) {
		String key = (String) it.next();
		String value = (String)pvalues.get(key);
		Property pr = module.FindProperty(key);
		if (pr != null) {
		    InstanceProperty beProp = FindInstanceProperty(pr);

		    if (beProp != null) beProp.SetValue(value);
		}
	    }
	    pvalues = null;
	}

        AssignName();
    }

    public String toString() {
	// For example "mod[AffineTransform[...]]"; the "" start forces string concatenation.
	return "" + module.Name() + "[" + localTransform + "]";
    }
    
    public Module getModule() {
        return module;
    }

    /**
     * Writes one line such as self.addInstance( "m",10,20,1, {a, b}). Coordinates are truncated to
     * int, properties whose script is empty are skipped, and commas go only between emitted
     * entries. Without properties the brace part is left out entirely.
     */
    public void saveAsScript(PrintWriter writer) {
	writer.print("        self.addInstance( ");
	writer.write("\"" + module.Name() + "\"");
	writer.write(",");
        UI.PrintNumber(writer, (int) localTransform.getTranslateX());
	writer.write(",");
        UI.PrintNumber(writer, (int) localTransform.getTranslateY());
 	writer.write(",");
        UI.PrintNumber(writer, Transform.getOldRot(localTransform));
 	writer.write(",");

	if ( properties.size() > 0) {
	    writer.print(" {");

	    Collection list = properties.values();
	    Iterator it = list.iterator();
	    boolean needComma = false;

	    while (it.hasNext()) {
		InstanceProperty iProp = (InstanceProperty) it.next();
		String script = iProp.getScript();
		if (script.equals(""))
		    continue;
		if (needComma)
		    writer.print(", ");
		needComma = true;
		writer.print(script);
	    }
	    writer.print("}");
	}
	writer.write(")");
	writer.print('\n');
    }

    public DrawObject Copy() {
	return new InstanceObject(this);
    }

    public ListObject GetPrototype() {
	// Assumes the module has an icon aspect; the cast and the field access rely on it.
	IconAspect iconAspect=(IconAspect)module.LookupAspect(IconAspect.class,true);
        return iconAspect.prototype;
    }

    /**
     * Order matters: the module is observed first, naming needs the parent, and terminals are
     * cleared so every terminal gets a fresh connection from the parent before super.addNotify
     * runs.
     */
    public void addNotify() {
	module.addObserver(this);
	AssignName();
	terminals.removeAllElements();
	UpdateConnections();
	super.addNotify();
    }

    /**
     * Syncs terminals with the prototype in two passes and returns true when anything changed,
     * after invalidating the bounds and redrawing. Pass one stamps each prototype terminal with a
     * new counter value, maps its point into parent coordinates and reconnects it if needed. Pass
     * two drops terminals whose prototype terminal did not get this stamp.
     */
    public boolean UpdateConnections() {
        boolean isDirty = false;
	int timeStamp = TerminalObject.IncrementCounter();
	Enumeration tmpEnum = GetPrototype().children();
	while (tmpEnum.hasMoreElements()) {
	    Object edest = tmpEnum.nextElement();
	    if (edest instanceof TerminalObject) {
		TerminalObject termDest = (TerminalObject) edest;
		termDest.timestamp = timeStamp;
		Point2D pt = new Point2D.Double(termDest.getX(),
						termDest.getY());
		// Transformed in place and truncated; a terminal at (8,0) under translate(100,50) lands at
		// (108,50).
		localTransform.transform(pt, pt);
		int x = (int) pt.getX();
		int y = (int) pt.getY();
		/* see if we already have a terminal for it */
		Iterator it = terminals.iterator();
		InstanceTerminal iTerm = null;
		while (it.hasNext() && (iTerm == null)) {
		    InstanceTerminal tmpTerm = (InstanceTerminal) it.next();
		    if (termDest == tmpTerm.getTerminalObject()) {
			iTerm = tmpTerm;
		    }
		}

		if (iTerm == null) {
		    iTerm = new InstanceTerminal(this, termDest);
		    terminals.addElement(iTerm);
		}

		ConnectionObject oldConn = iTerm.getConnectionObject();
		// Reconnects only when there is no connection yet or the old one no longer sits at the
		// terminal's new point.
		if ((oldConn == null) || (oldConn.X() != x) ||
		    (oldConn.Y() != y)) {
		    ConnectionObject newConn = parent.FindConnection(x, y);
                    isDirty = true;
                    iTerm.setConnectionObject(newConn);
		    if (oldConn != null) {
			// A moved terminal hands its old connection to the new one through Merge instead of
			// adding itself again.
			newConn.Merge(oldConn);
		    } else {
			// setNotify returns the previous state, which is restored after the add so the flag is
			// left as it was found.
			boolean curEnabled = newConn.setNotify(false);
			newConn.AddConnection(this);
			newConn.setNotify(curEnabled);
		    }
		}
	    }
	}

	Iterator it = terminals.iterator();
	while (it.hasNext()) {
	    InstanceTerminal iTerm = (InstanceTerminal) it.next();
	    if (iTerm.getTerminalObject().timestamp != timeStamp) {
		ConnectionObject oldConn = iTerm.getConnectionObject();
		/* the prototype no longer has this terminal; drop it */
		boolean curEnabled = oldConn.setNotify(false);
		oldConn.RemoveConnection(this);
		oldConn.setNotify(curEnabled);
		iTerm.setConnectionObject(null);
                isDirty = true;
                // Removal goes through the iterator, which is the allowed way to delete from a
                // Vector while walking it.
                it.remove();
	    }
	}

        if (isDirty) {
            InvalidateBoundingBox();
            Redraw();
            return true;
        } else {
            return false;
        }
    }

    public void removeNotify() {
	// Super runs first, then the module stops notifying this instance and each connection forgets
	// it before the terminal list is cleared.
	super.removeNotify();
	module.deleteObserver(this);
	Enumeration iter = terminals.elements();
	while (iter.hasMoreElements()) {
	    InstanceTerminal iTerm = (InstanceTerminal) iter.nextElement();
	    ConnectionObject connObj = iTerm.getConnectionObject();
	    if (connObj != null) connObj.RemoveConnection(this);
	}
	terminals.removeAllElements();
    }

    public void ReplaceConnection(ConnectionObject oldConn,
				  ConnectionObject newConn) {
	// Connections are matched by identity; only terminals that point at oldConn are changed.
	Enumeration iter = terminals.elements();
	while (iter.hasMoreElements()) {
	    InstanceTerminal iTerm = (InstanceTerminal) iter.nextElement();
	    if (iTerm.getConnectionObject() == oldConn)
	    iTerm.setConnectionObject(newConn);
	}
    }

    public String getPropertyValue( String propertyName ) {
         // The name must exist; an unknown name gives a null lookup and a NullPointerException.
         InstanceProperty iprop = (InstanceProperty) 
                                         properties.get( propertyName );
         return (iprop.GetValue());
    }

    /**
     * Keys are terminal names and values are the names lists of their connections; if two
     * terminals share a name, the later one wins.
     */
    public Map getTerminalNodeMap() {
        Map  outMap = new HashMap();

	Enumeration iter = terminals.elements();
	while (iter.hasMoreElements()) {
	    InstanceTerminal iTerm = (InstanceTerminal) iter.nextElement();
            String innerNet = iTerm.getTerminalObject().name;
            ArrayList outerNet = iTerm.getConnectionObject().names;
            outMap.put( innerNet, outerNet );
	}

        return (outMap);
    }

    public void ProcessNodes(Collection netSet) {
	// Only instances with a $NODE property act: the connection on the terminal named "$NODE" gets
	// the node name when it has none. The name is added to netSet when $GLOBAL is exactly "TRUE".
	InstanceProperty node = FindInstanceProperty("$NODE");
	if (node != null) {
	    String name = node.GetValue();
	    ConnectionObject connObj = FindNamedConnection("$NODE");
	    if ((connObj != null) && (connObj.getNames() == null)) {
		connObj.AssignNodeName(name);
	    }
	    node = FindInstanceProperty("$GLOBAL");
	    if ((node != null) && (node.GetValue().equals("TRUE"))) {
		netSet.add(name);
	    }
	}
    }

    /**
     * setNodeNames. 
     *
     * @param namePrefix 
     * @param globals  /set of nets which should be non-local to the instance /level of hierarchy at which this "setNodeNames" is being called. e.g nets connected to global power supplies.
     * @param portMap  /only non-null when this is the corresponding instance is in the instance map of a list object. i.e. not called when the module is the top of an expansion tree. /whenever portMap is non-null, so is globals set. 
     * @return Collection 
     */
    public Collection setNodeNames(String namePrefix, Collection globals, Map portMap) {
	// prevents us generating multiple instance scope prefix.
        if ( namePrefix.length() > 0 ) namePrefix = namePrefix + ".";

	// Global names are assigned unchanged. Otherwise each name from the expansion maps through
	// portMap or takes the instance prefix. With prefix "top.u1", members a and b, and portMap
	// a→X, the node gets [X, top.u1.b].
	InstanceProperty node = FindInstanceProperty("$NODE");
	InstanceProperty global = FindInstanceProperty("$GLOBAL");
	ConnectionObject connObj = FindNamedConnection("$NODE");
	if ((node != null) && (connObj != null)) {
	    String name = node.GetValue();

	    if ((global != null) && (global.GetValue().equals("TRUE"))) {
		// Callers should use the returned collection, since it may be a new list made here.
		if (globals == null)  {
		    // no set given by the caller; start one.
		    globals = new ArrayList();
		}
		if (!globals.contains(name)) {
		    // record each global name only once.
		    globals.add(name);
		}
	    }
	    
            // links through the instance(/module) boundary. glue nodes in iterated ports to globals of the previous level(s) expansion.
	    if ((globals != null) && globals.contains(name)) {
		connObj.AssignNodeName(name);
	    } else {
		// rename the internal nodes of named modules.

                // generate a list of flat node names to associate with the module's ports in their ranges.
		ArrayList newNames = new ArrayList();
		// name could be a bus.
		ArrayList expandedNames = UI.ExpandNodeName(name);

		for (Iterator it = expandedNames.iterator(); it.hasNext(); ) {
		   String subname = (String) it.next();	
		 
		   String replaceName = null;
		   // node is not global. check for a mapping to a port.
		   // i. e. it's a port of the current module and has been mapped to a name at the higher level(s).
		   if (portMap != null) {
		     replaceName = (String) portMap.get( subname );
		   }

		   if ( replaceName != null ) {
		     newNames.add(replaceName);
		   } else {
		       // make the instance name the scope prefix.
		     newNames.add(namePrefix + subname);
		   }
		 }

		// The list overload receives one name per member of the expansion.
		connObj.AssignNodeName( newNames );
	    }
	}
        return (globals);
    }

    /**
     * With reductionFlag false each property writes its own full element; with true only name and
     * value attributes are written.
     */
    void domAddProperties(Document document, Element parent, Map props,
			  boolean reductionFlag) {
	Element element = document.createElement("properties");
	parent.appendChild(element);

    	Collection list = props.values();
	Iterator it = list.iterator();
	while (it.hasNext()) {
	    InstanceProperty iProp = (InstanceProperty) it.next();
	    if (!reductionFlag) {
		iProp.domAddElements(document, element);
	    } else {
		Element pelt = document.createElement("property");
		element.appendChild(pelt);
		pelt.setAttribute("name", iProp.getName());
		pelt.setAttribute("value", iProp.GetValue());
	    }
	}
    }

    public void domAddElements(Document document, Element parent) {
	Element element = document.createElement("instance");
	parent.appendChild(element);

        element.setAttribute("module", module.FullName());
	// Assumes $NAME exists; the rotation is saved through Transform.getOldRot.
	InstanceProperty iProp = FindInstanceProperty( "$NAME");
        element.setAttribute("name", iProp.GetValue());
        element.setAttribute("x", String.valueOf((int) localTransform.getTranslateX()));
        element.setAttribute("y", String.valueOf((int) localTransform.getTranslateY()));
        element.setAttribute("rot", String.valueOf(Transform.getOldRot(localTransform)));
	domAddProperties(document, element, properties, false);
    }

    public void domAddInstances(Document document, Element parent, String namePrefix, Collection extraSet) {

        // prevents us generating multiple instance scope prefix.
        if ( namePrefix.length() > 0 ) namePrefix = namePrefix + ".";

        // Both $NAME and $ITERATIONS must exist. With "top" as prefix and $NAME "u1", elementName
        // is "top.u1".
        String elementName = namePrefix +
			     FindInstanceProperty("$NAME").GetValue() ;
        int noOfIterations = FindInstanceProperty("$ITERATIONS").intValue();
	int noOfTerminals = terminals.size();

	Element expansionElement = document.createElement("instance");
	parent.appendChild(expansionElement);
	expansionElement.setAttribute("module", module.FullName());
	expansionElement.setAttribute("name", elementName);

	// with more than one iteration, each iteration gets its own nested
	// instance element named "<name>#<iteration>".

	// base naming. for possible inclusuion of numeric annotation.
	String expandedName = elementName;
	// For 3 iterations the outer element "top.u1" gets children "top.u1#0" to "top.u1#2", each
	// with its own properties and terminals. For 1 iteration everything goes on the outer element,
	// and for 0 only the bare outer element is written.
	for (int j = 0; j < noOfIterations; j++) {
            HashMap portMap = new HashMap();

	    Element instElement;
	    expandedName = elementName;
	    TreeMap propertiesMap;
	    if (noOfIterations > 1) {
		// nest the specific instance element within the expansion element.
		instElement = document.createElement("instance");
		expansionElement.appendChild(instElement);
		expandedName += ("#" + String.valueOf(j));
	        instElement.setAttribute("module", module.FullName());
	        instElement.setAttribute("name", expandedName);

		// inherit base values.
		propertiesMap = new TreeMap(properties);

                // copy the NAME property and assign iteration number.
		InstanceProperty srcProp = (InstanceProperty) propertiesMap.get("$NAME");
		InstanceProperty instProp = new InstanceProperty(srcProp);
		instProp.SetValue(expandedName);
		propertiesMap.put("$NAME", instProp);

		// each nested instance is a single iteration.
		srcProp = (InstanceProperty) propertiesMap.get("$ITERATIONS");
		instProp = new InstanceProperty(srcProp);
		instProp.SetValue("1");
		propertiesMap.put("$ITERATIONS", instProp);
	    } else {
		instElement = expansionElement;
		// Even with one iteration $NAME is copied, so the output carries the prefixed name while
		// the instance keeps its short one.
		propertiesMap = new TreeMap(properties);
		InstanceProperty nameProp =
		    (InstanceProperty) propertiesMap.get("$NAME");
		InstanceProperty prop = new InstanceProperty(nameProp);
		prop.SetValue(elementName);
		propertiesMap.put("$NAME", prop);
	    }
	    
	    domAddProperties(document, instElement, propertiesMap, true);

	    // map each expanded terminal name to the node it is connected to
	    // in this iteration; the map is passed on to the module's schematic.

	    if (noOfTerminals > 0) {
		Element termSection = 
		    document.createElement("terminals");
		instElement.appendChild(termSection);

		for (int iTerminal = 0; iTerminal < noOfTerminals; iTerminal++) {
		    InstanceTerminal iTerm =
			(InstanceTerminal) terminals.elementAt(iTerminal);
		    TerminalObject tObj = iTerm.getTerminalObject();
		    ConnectionObject cObj = iTerm.getConnectionObject();
		    ArrayList tNames = UI.ExpandNodeName(tObj.name);

		    int numNames = tNames.size();

		    for (int iTermSub = 0; iTermSub < numNames; iTermSub++) {
			// map the expanded schematic node name
			// to the connected node name of this iteration.

			portMap.put((String) tNames.get(iTermSub),
				    cObj.getName(j * numNames +
								 iTermSub));

			Element ppel = document.createElement("terminal");
			ppel.setAttribute("name", (String) tNames.get(iTermSub));
			ppel.setAttribute("node",
					  cObj.getName(
						      j * numNames +
						      iTermSub));
			termSection.appendChild(ppel);
		    }
		}
	    }

            // descend into the module's schematic, if it has one
            SchematicAspect hnaspect = (SchematicAspect) module.LookupAspect(SchematicAspect.class, false);
            if (hnaspect != null) {
                // The expanded name becomes the prefix for the inner schematic, and portMap lets
                // its port nodes resolve to the outer nets.
                hnaspect.domAddComponents(document, instElement, expandedName, extraSet, propertiesMap ,portMap);
            }
        }
    }

    public void StartMoving(DrawObject obj, boolean moveX, boolean moveY) {
	// Acts only when an axis not yet moving is requested, so repeat calls for the same axes do
	// nothing; the connections receive this call's flags, not the combined ones.
	if ((moveX && !movingX) || (moveY && !movingY)) {
	    movingX |= moveX;
	    movingY |= moveY;
	    Enumeration iter = terminals.elements();
	    while (iter.hasMoreElements()) {
		InstanceTerminal iTerm = (InstanceTerminal) iter.nextElement();
		ConnectionObject connObj = iTerm.getConnectionObject();
		if (connObj != null)
		    connObj.StartMoving(this, moveX, moveY);
	    }
	}
    }

    public void Rotate(AffineTransform trans) {
        MakeDirty();
	// preConcatenate applies trans after the current transform, that is in parent coordinates, so
	// a pure rotation turns the instance about the parent's origin.
	localTransform.preConcatenate(trans);
	InvalidateBoundingBox();
	UpdateBoundingBox();
    }

    public void Place(int dX, int dY) {
        MakeDirty();
	AffineTransform trans = (AffineTransform.getTranslateInstance(dX, dY));
	// The move is likewise applied in parent coordinates before the base class handles the rest.
	localTransform.preConcatenate(trans);
	super.Place(dX, dY);
    }

    /**
     * Returns the connection of the first terminal whose prototype name matches, or null when none
     * does.
     */
    public ConnectionObject FindNamedConnection(String name) {
	Enumeration iter = terminals.elements();
	while (iter.hasMoreElements()) {
	    InstanceTerminal iTerm = (InstanceTerminal) iter.nextElement();
	    TerminalObject tObj = iTerm.getTerminalObject();
	    if ((tObj.name != null) && tObj.name.equals(name)) {
		return iTerm.getConnectionObject();
	    }
	}
	return null;
    }

    public InstanceProperty FindInstanceProperty(String name) {
	return (InstanceProperty) properties.get(name);
    }

    /**
     * Linear scan in name order; the first property that forProperty accepts is returned, or null.
     */
    public InstanceProperty FindInstanceProperty(Property inProp) {
    	Collection list = properties.values();
	Iterator it = list.iterator();
	while (it.hasNext()) {
	    InstanceProperty prop = (InstanceProperty) it.next();
	    if (prop.forProperty(inProp))
		return prop;
	}
	return null;
    }

    public void Draw(Graphics2D g) {
	AffineTransform orig = g.getTransform();
	g.transform(localTransform);
        int invert = 0;  // This variable indicates whether the text should be transformed when it is drawn.
        // The TYPE_FLIP bit is set when the transform mirrors the drawing.
        if (
                ( (localTransform.getType()) &
                AffineTransform.TYPE_FLIP
                ) !=0) {
                        invert = 4;
        }
	if (localTransform.getScaleY() < 0)
	    textTrans = invert>0?6:2;
	else
	    textTrans = invert;

	Color oldColor = g.getColor();
	// A selected instance keeps the current colour; otherwise a COLOR property sets it, and an
	// unparsable value falls back to the old colour.
	if (!selected) {
	    InstanceProperty prop = FindInstanceProperty("COLOR");
	    if (prop != null) {
		Color newColor = UI.ParseColor(prop.GetValue());
		if (newColor == null) newColor = oldColor;
		
		g.setColor(newColor);
	    }
	}

	Enumeration iter = terminals.elements();
	while (iter.hasMoreElements()) {
	    InstanceTerminal iTerm = (InstanceTerminal) iter.nextElement();
	    iTerm.Draw(g);
	}

        // The "color" attribute is read as hex, so "ff0000" draws red. It is applied after the
        // terminals and therefore affects only the icon. A bad value resets the attribute to null.
        String colAttr = getAttribute("color");
	if (colAttr != null) {
	    try {
		g.setColor(new Color(Integer.parseInt(colAttr,
						      16)));
	    } catch (java.lang.NumberFormatException e) {
		colAttr = null;
		setAttribute("color", null);
	    }
	}

	GetPrototype().DrawIcon(g,this);
	// Colour and transform are restored so later drawing in the parent is unaffected.
	g.setColor(oldColor);
	g.setTransform(orig);
    }

    public boolean Intersects(Rectangle2D boundBox) {
	// After the base bounds test, the box is mapped into prototype coordinates to test icon parts,
	// then each property label is tested, refreshing stale label bounds first.
	if (super.Intersects(boundBox)) {
	    ListObject obj = GetPrototype();
	    DrawObject child =
		obj.LocateChild(
				  Transform.inverseTransformRectangle(
						  localTransform, boundBox));

	    if (child != null) {
		return true;
	    }

	    Collection list = properties.values();
	    Iterator it = list.iterator();

	    while (it.hasNext()) {
		InstanceProperty prop = (InstanceProperty) it.next();
		if (!prop.bboxValid) {
		    prop.UpdateBoundingBox(obj, localTransform);
		}
		if (prop.Intersects(boundBox)) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * <p>Note: This change must be explicitly published by either synchronizing or by making the change in
     * the EventDispatch thread</p>
     *
     */
    public synchronized void UpdateBoundingBox() {
	// The bounds are the union of the transformed prototype bounds and each property's bounds;
	// without a prototype they start from an empty rectangle at 0,0.
	ListObject obj = GetPrototype();
	Rectangle rect;

	if (obj != null) {
	    rect = Transform.transformRectangle(localTransform,
						obj.getBounds()).getBounds();
	} else {
	    rect = new Rectangle();
	}

	Collection list = properties.values();
	Iterator it = list.iterator();
	while (it.hasNext()) {
	    InstanceProperty prop = (InstanceProperty) it.next();
	    prop.UpdateBoundingBox(obj, localTransform);
	    AddRect(rect, prop.getBounds());
	}
	setBounds(rect);
    }

    public boolean EditProperties(JFrame parentFrame, 
				  int xPos, int yPos) {
	// One editor per property in name order; old values are kept so only changed ones are reported
	// afterwards.
	if (properties == null)
	    return false;

	GuiDialog dlog = new GuiDialog(parentFrame, "Properties for " + module.Name(), true);
	dlog.SetupGridBag();

        HashMap map = new HashMap();
        HashMap oldProperties = new HashMap();
	Collection list = properties.values();
	Iterator it = list.iterator();
	while (it.hasNext()) {
	    InstanceProperty prop = (InstanceProperty) it.next();
	    JComponent comp = prop.EditValue();
	    map.put(prop, comp);
            oldProperties.put(prop, prop.GetValue() );
            dlog.AddItem(prop.getDescription(), prop.getName(),
			 comp);
	}

	dlog.pack();

	// A false result from Show is the branch that applies the edits and marks the instance dirty,
	// even when no value changed.
	if (!dlog.Show(xPos, yPos)) {
            MakeDirty();
	    it = list.iterator();
	    while (it.hasNext()) {
		InstanceProperty prop = (InstanceProperty) it.next();
		prop.SetValue((JComponent) map.get(prop));
		String value = prop.GetValue();
		if (!value.equals(oldProperties.get(prop))) {
		    String xpath =
			"instance[@name=\"" +
			FindInstanceProperty("$NAME").GetValue() +
			"\"]/property[@name=\"" +
			prop.getName() + "\"]/@value";
		    // Each changed value is reported with a path such as
		    // instance[@name="u1"]/property[@name="W"]/@value.
		    Reporter.valueChanged(xpath, value);
		}
	    }
	    InvalidateBoundingBox();
	    Redraw();
	    return true;
	}
	return false;
    }

    public void update(Observable o, Object arg) {
	// arg is assumed to be a JadeEvent. An aspect load refreshes properties and terminals,
	// "property changed" events are ignored, and any other event reconnects; a changed connection
	// makes the parent canonicalize, otherwise only a redraw happens.
	JadeEvent evt = (JadeEvent) arg;
	if (evt.isType(Aspect.ASPECT_LOADED)) {
	    InitializeProperties();
	    UpdateConnections();
	} else if (!evt.isType("property changed")) {
            if (UpdateConnections()) {
                parent.Canonicalize();
            } else {
                InvalidateBoundingBox();
                Redraw();
            }
	}
    }

    public int GridSize() {
	// if the instance has terminals, snap to 8 units.
	return (terminals.size() > 0) ? TERMINAL_GRID : 1;
    }

    /**
     * PortOrientation. Get the connection orientation of the port if there is one.
     * assumes the instance is the only connection of the port at the same height.
     *
     * @return int 
     */
    public int PortOrientation() {
        // Only for "primitives:port": the saved rotation plus one, modulo 4, so rotation 3 gives
        // 0. Every other module gives -1.
        if ( module.Name().equals( "primitives:port" ) ) {
            return (Transform.getOldRot(localTransform) + 1) % 4;
        }

        return (-1);
    }

    /**
     * PortY. Get the connection height of the port if there is one.
     * assumes the instance is the only connection of the port at that height.
     *
     * @return int 
     */
    public int PortY() {
        // Truncated to int, like the y written when saving.
        return ((int) localTransform.getTranslateY());
    }

    /**
     * PortName. Get the connection of the port if there is one.
     * assumes the instance is the only connection of the port at the same height.
     * @return String 
     */
    public String PortName() {
        InstanceProperty node = FindInstanceProperty("$NODE");
	if (node != null) {
            return node.GetValue();
        }

        return (null);
    }


    /**
     * Lazily yields each terminal's connection in terminal order; changing terminals during the
     * enumeration makes the Vector iterator fail.
     */
    public Enumeration connections() {
        return new Enumeration() {
            Iterator it = terminals.iterator();
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            public Object nextElement() {
                InstanceTerminal term = (InstanceTerminal) it.next();
                return term.getConnectionObject();
            }
        };
    }

    public DrawObject LocateChild(Rectangle2D boundBox) {
        try {
            // The box is mapped into prototype coordinates, where the terminals are tested; the
            // first hit is returned, else this instance. A singular transform makes createInverse
            // throw, which surfaces as a RuntimeException.
            AffineTransform atInverse = localTransform.createInverse();
            Rectangle2D bounds = atInverse.createTransformedShape(boundBox).getBounds2D();
            Iterator it = terminals.iterator();
            while(it.hasNext()){
                InstanceTerminal current = (InstanceTerminal)it.next();
                if(current.Intersects(bounds)){
                 return current;
                }
            }
            return this;
        } catch (NoninvertibleTransformException e) {
            throw new RuntimeException("This InstanceObject's localTransform was non-invertible (should not happen)");
        }
    }

    /**
     * Yields terminals first, then properties; remove acts on whichever iterator is current, and
     * next returns null once the terminals are done and the current iterator is empty.
     */
    public Iterator getChildIterator () {
        return new Iterator() {
            Iterator terminalIterator = terminals.iterator();
            Iterator propertyIterator = properties.values().iterator();
            Iterator currentIterator = terminalIterator;

            public boolean hasNext() {
                return terminalIterator.hasNext() || propertyIterator.hasNext();
            }

            public Object next() {
                if (currentIterator.hasNext())
                    return currentIterator.next();
                else if (currentIterator == terminalIterator) {
                    currentIterator = propertyIterator;
                    return currentIterator.next();
                }
                else
                    return null;
            }

            public void remove() {
                currentIterator.remove();                
            }
        };
    }

    public void setAttribute(String name, String value) {
        // Updates the first attribute with this name, so "name" goes to the read-only one; only an
        // unknown name appends a new OrdinaryAttribute.
        boolean alreadySet = false;
        Iterator it = attributes.iterator();
        while(alreadySet == false && it.hasNext()){
            Attribute a = (Attribute) it.next();
            if(a != null && name.equals(a.getName())){
                alreadySet = true;
                a.setValue(value);
            }
        }
        if(alreadySet == false) {
            OrdinaryAttribute newAttr = new OrdinaryAttribute(this, name, value);
            attributes.add(newAttr);
        }
    }

    /**
     * Returns the first match, or null when none matches.
     */
    public String getAttribute(String name){
        String result = null;
        Iterator i = attributes.iterator();
        while(i.hasNext()) {
            Attribute a = (Attribute) i.next();
            if(a.getName().equals(name)){
                result = a.getValue();
                break;
            } 
        }
        return result;
    }

    public String getName() {
        // Requires a $NAME property; this is what the "name" attribute reports.
        return FindInstanceProperty("$NAME").GetValue();
    }
}
