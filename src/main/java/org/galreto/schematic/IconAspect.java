/*
 * Stores an icon as one prototype ListObject of drawing objects, loads it from and saves it to DOM
 * elements, and opens an IconEditor on it. Loading walks the element's children and builds rect,
 * terminal, ptext or text objects by tag name, ignoring case. Each object is added to the
 * prototype, and the prototype's bounding box is recomputed at the end.
 */
package org.galreto.schematic;

import org.galreto.gui.EditPanel;
import org.galreto.jade.Aspect;
import org.galreto.jade.JadePane;
import org.galreto.jade.LoadException;
import org.galreto.jade.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class IconAspect extends Aspect
{
    static { registerAspect("org.galreto.schematic.IconAspect"); }
    
    ListObject prototype;
    /**
     * Static, so every icon editor shares one clipboard list.
     */
    static ListObject clipboard = new ListObject(null);

    public IconAspect()
    {
	Clear();
    }

    public void Clear()
    {
	// Reuses an existing prototype, so editors already holding it keep the same list after Clear.
	if (prototype==null)
	    prototype = new ListObject(this);
	else
	    prototype.Clear();
    }
    public void domLoad(Element elt) throws LoadException
    {
	StartLoad(Util.getAttribute(elt, "timestamp","0"));
	
	DrawObject child;
	for (Node node = elt.getFirstChild(); node!=null; node=node.getNextSibling()) {
	    if (node.getNodeType() == Node.TEXT_NODE) {
		// Whitespace between elements is allowed; any other text, non-element node or unknown tag
		// aborts the load.
		String txt = ((Text)node).getData().trim();
		if (txt.length()!=0)
		    throw new LoadException("Unexpected text element: "+txt);
	    } else {
		if (node.getNodeType()!=Node.ELEMENT_NODE)
		    throw new LoadException("unexpected child node type in IconAspect.domLoad");
		String nodeName = node.getNodeName();
		if (nodeName.equalsIgnoreCase("rect")) {
		    child = new RectObject((Element)node);
		} else if (nodeName.equalsIgnoreCase("terminal")) {
		    child = new TerminalObject((Element)node);
		} else if (nodeName.equalsIgnoreCase("ptext")) {
		    child = new PropertyObject((Element)node, module);
		} else if (nodeName.equalsIgnoreCase("text")) {
		    child = new TextObject((Element)node);
		} else {
		    throw new LoadException("unrecognized child in IconAspect.domLoad: "+
					    nodeName);
		}
		prototype.AddChild(child);
	    }
	}
        FinishLoad();
    }

    public void FinishLoad() {
    	// Runs before the superclass finish so the prototype's box is current by then.
    	prototype.UpdateBoundingBox();
        super.FinishLoad();
    }

    /**
     * @return true if anything in prototype; false if empty
     */
    public boolean Saveable() {
        return (!prototype.Empty());
    }

    public void domAddElements(Document doc, Element elt) {
	prototype.domAddElements(doc, elt);
    }

    public EditPanel NewEditor(JadePane parent) { return new IconEditor(parent, this); }

    public String AspectName() { return "Icon"; }
}
