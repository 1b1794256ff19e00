/*
 * Holds the wires, instances and texts of one schematic in a ListObject, and canonicalizes that
 * list after loading and on Update. It loads components from an XML element, writes them back
 * through the list, and turns them into SchematicComponent wrappers over a freshly built document.
 * A static registry of consumer classes, each with an image and a tooltip, adds one tool button
 * per entry to each editor NewEditor makes. A button press finds its consumer by tooltip and runs
 * a new instance of it.
 */
package org.galreto.schematic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.galreto.gui.EditPanel;
import org.galreto.jade.Aspect;
import org.galreto.jade.JadePane;
import org.galreto.jade.LoadException;
import org.galreto.jade.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

//
//----- class SchematicAspect
//

public class SchematicAspect extends Aspect implements ActionListener {

    public static ListObject clipboard = new ListObject(null);
    static {
	// Registering in the static initializer makes the aspect known as soon as this class is
	// loaded.
	Aspect.registerAspect("org.galreto.schematic.SchematicAspect");
    }

    /**
     * Three parallel lists: entry i of each describes the same consumer, so every addition and
     * removal must touch all three together.
     */
    private static ArrayList consumers;
    private static ArrayList images;
    private static ArrayList tooltips;
    public static void addConsumer(Class consumer,String img,String tip) {
        if (consumers==null) {
            consumers=new ArrayList();
            images=new ArrayList();
            tooltips=new ArrayList();
        }
        try {

            // Only add unique tooltips
        	if(!tooltips.contains(tip))
			{
				consumers.add(consumer);
				images.add(img);
				tooltips.add(tip);
			}
        } catch (Exception e) {
        }
    }

    public static ArrayList getConsumers()
	{
		return consumers;
	}

    public static void removeConsumer(Class consumer)
    {
        if(consumers != null)
        {
            // The index found in consumers is used on all three lists to keep them aligned; only
            // the first entry for that class is removed.
            int position = consumers.indexOf(consumer);
            if(position >= 0)
            {
                consumers.remove(position);
                images.remove(position);
                tooltips.remove(position);
            }
        }
    }

    ListObject components;

    public SchematicAspect() { Clear(); }

    public void Update() {
	components.Canonicalize();
    }

    public void Clear() {
	// The existing list is emptied rather than replaced, so anyone holding getComponents keeps
	// seeing the same object.
	if (components == null)
	    components = new ListObject(this);
	else
	    components.Clear();
    }

    public void domLoad(Element elt) throws LoadException {
	// StartLoad gets the timestamp attribute, "0" when it is absent; FinishLoad at the end
	// canonicalizes the loaded list.
	StartLoad(Util.getAttribute(elt, "timestamp", "0"));
	for (Node child = elt.getFirstChild();
	     child != null; child = child.getNextSibling()) {
	    // Whitespace-only text between elements is skipped; any other text or node kind fails the
	    // load.
	    if (child.getNodeType() == Node.TEXT_NODE) {
		String text = ((Text) child).getData().trim();
		if (text.length() != 0)
		    throw new LoadException("Unexpected text element: " + text);
		continue;
	    } else if (child.getNodeType() != Node.ELEMENT_NODE) {
		throw new LoadException("unexpected child node type in SchematicAspect.domLoad");
	    }
	    String tag = child.getNodeName();
	    DrawObject obj;
	    if (tag.equalsIgnoreCase("wire"))
		obj = new WireObject((Element) child);
	    else if (tag.equalsIgnoreCase("instance"))
		obj = new InstanceObject((Element) child);
	    else if (tag.equalsIgnoreCase("text"))
		obj = new TextObject((Element) child);
	    else
		throw new LoadException("unrecognized child in SchematicAspect.domLoad: " + tag);
	    components.AddChild(obj);
	}
	FinishLoad();
    }

    public boolean Saveable() { return !components.Empty(); }

    public void FinishLoad() {
	super.FinishLoad();
	components.Canonicalize();
    }

    public ListObject getComponents() { return components; }

    public void domAddElements(Document doc, Element p) {
	components.domAddElements(doc, p);
    }
    public void domAddComponents(Document doc, Node p) {
	components.domAddComponents(doc, p, "", null, null, null);
    }

    public void domAddComponents(Document doc, Node p, String prefix,
				 Collection extras, Map alsomap, Map remap) {
	components.domAddComponents(doc, p, prefix, extras, alsomap, remap);
    }

    public EditPanel NewEditor(JadePane jf) {
        SchematicEditor ed=new SchematicEditor(jf, this);
        // Without registered consumers the editor gets no separator and no extra buttons;
        // actionPerformed looks the consumer up by the button's tooltip as action command.
        if (consumers!=null) {
            int tot=consumers.size();
            jf.AddToolSeparator(ed.bbar);
            for (int i=0;i<tot;i++)
                jf.AddToolButton(ed.bbar,(String)images.get(i),(String)tooltips.get(i),this);
        }
        return ed;
    }

    public String AspectName() { return "Schematic"; }

    public ArrayList makeSchematicComponents(Element saveElement, ExtractionEnvironment env) {
	ArrayList ary = new ArrayList();
	NodeList nl = saveElement.getChildNodes();
	for (int i = 0; i < nl.getLength(); i++) {
	    // Every child is cast to Element, so this level must hold only elements; only instance
	    // children become components.
	    Element e = (Element) nl.item(i);
	    if (e.getTagName().equals("instance"))
		ary.add(new SchematicComponent(e, env));
	}
	return ary;
    }

    public Iterator getSchematicComponents(ExtractionEnvironment env) {
	// The components are written into a new document and read back as elements, so callers work on
	// DOM elements rather than on the drawn objects.
	Document doc = Util.newDocument();
	domAddComponents(doc, doc);
	ArrayList ary = makeSchematicComponents(doc.getDocumentElement(), env);
	return ary == null ? null : ary.iterator();
    }

    /**
     * The components of this schematic as part of a design: their names and internal nodes are
     * scoped by the prefix (its trailing '.' aside), the terminals map gives the outer node names
     * of the module's ports, and an iterated instance gives one component per iteration.
     */
    public Iterator getSchematicComponents(String prefix, Map visited, Map terminals, Map networks) {
	Document doc = Util.newDocument();
	domAddComponents(doc, doc, prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix,
			 null, null, terminals);
	ArrayList ary = new ArrayList();
	for (Iterator i = makeSchematicComponents(doc.getDocumentElement(), null).iterator(); i.hasNext();) {
	    // An iterated instance stands for the iterations nested in its element.
	    SchematicComponent sc = (SchematicComponent) i.next();
	    // Iterations are the instance children of the component's own components element; e.g. an
	    // instance holding three nested instances contributes those three and not itself.
	    ArrayList iterations = makeSchematicComponents(sc.elt, null);
	    if (iterations.isEmpty()) ary.add(sc); else ary.addAll(iterations);
	}
	return ary.iterator();
    }

    public void actionPerformed(ActionEvent e) {
        String tip=e.getActionCommand();
        // An unknown command is ignored; a fresh consumer is made for every press, and any failure
        // to create or run it is printed.
        int idx=tooltips.indexOf(tip);
        if (idx>=0) {
            try {
                ((SchematicConsumer)((Class)consumers.get(idx)).newInstance()).consumerRequest(this,tip);
            } catch (Exception ex) {
                System.out.println("SchematicAspect can't create consumer "+tip+": "+ex);
                ex.printStackTrace(System.out);
            }
        }
    }
}
