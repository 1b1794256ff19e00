/*
 * Wraps one instance element of a generated schematic document and answers questions about it by
 * reading the element's children on each call, caching nothing. Properties and terminals come from
 * its properties and terminals children, and the module from its module attribute looked up in the
 * library. Nested instances come from its components child. The env given at construction is kept
 * and passed on to nested components.
 */
package org.galreto.schematic;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.galreto.jade.Library;
import org.galreto.jade.Module;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The DOM equivalent of InstanceObject.
 */

public class SchematicComponent
{
	public String toString()
	{
		return "SchematicComponent x" + elt.getAttribute("name");
	}
	Element elt;
	ExtractionEnvironment env;

	public SchematicComponent(Element elt, ExtractionEnvironment env)
	{
		this.elt = elt;
		this.env = env;
	}

	/**
	 * Returns the first child with that tag; the element must hold only element children, since
	 * each one is cast to Element.
	 */
	public Element getNamedChild(Element elt, String childName)
	{
		NodeList childList = elt.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++)
		{
			Element child = (Element)childList.item(i);
			if (child.getTagName().equals(childName))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * Linear search returning the first property with that name, or null when the properties child
	 * or the name is absent.
	 */
	public String getProperty(String key)
	{
		Element child = getNamedChild(elt, "properties");
		// The properties part could be null
		if (child == null) return null;
		NodeList childList = child.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++)
		{
			Node node = childList.item(i);
			if (!(node instanceof Element))
				throw new RuntimeException("unexpected child node type in SchematicComponent.getProperty");
			Element element = (Element)node;
			if (!element.getTagName().equals("property"))
				throw new RuntimeException("exepcted only child nodes named 'property' in SchematicComponent.getProperty");
			if (element.getAttribute("name").equals(key))
				return element.getAttribute("value");
		}
		return null;
	}

	public Map getProperties()
	{
		Element child = getNamedChild(elt, "properties");
		// The properties part could be null
		if (child == null) return null;
		// A repeated name keeps the later value.
		HashMap map = new HashMap();
		NodeList childList = child.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++)
		{
			Node node = childList.item(i);
			if (!(node instanceof Element))
				throw new RuntimeException("unexpected child node type in SchematicComponent.getProperty");
			Element element = (Element)node;
			if (!element.getTagName().equals("property"))
				throw new RuntimeException("exepcted only child nodes named 'property' in SchematicComponent.getProperty");
			map.put(element.getAttribute("name"), element.getAttribute("value"));
		}
		return map;
	}

	public Map getConnections()
	{
		Element child = getNamedChild(elt, "terminals");
		// The terminals part could be null
		if (child == null) return null;
		// Maps terminal name to node name; a repeated terminal keeps the later node.
		HashMap map = new HashMap();
		NodeList childList = child.getChildNodes();
		for (int i = 0; i < childList.getLength(); i++)
		{
			Node node = childList.item(i);
			if (!(node instanceof Element))
				throw new RuntimeException("unexpected child node type in SchematicComponent.getConnections");
			Element element = (Element)node;
			if (!element.getTagName().equals("terminal"))
				throw new RuntimeException("exepcted only child nodes named 'terminal' in SchematicComponent.getConnections");
			map.put(element.getAttribute("name"), element.getAttribute("node"));
		}
		return map;
	}

	public String getModuleName()
	{
		return elt.getAttribute("module");
	}

	/** The outer node of each terminal, as the component's own schematic names its ports. */
	public Map getTerminalsMap()
	{
		return getConnections();
	}

	/** The component's name without the prefix of the design path. */
	public String partName()
	{
		// E.g. "top.a.r1" gives "r1"; a name without '.' is returned whole, since lastIndexOf
		// gives -1.
		String name = elt.getAttribute("name");
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public int getIterations()
	{
		// Throws NumberFormatException when $ITERATIONS is missing or not an integer, since
		// getProperty then gives null or bad text.
		return Integer.parseInt(getProperty("$ITERATIONS"));
	}

	public Module getModule()
	{
		String moduleName = elt.getAttribute("module");
		// The module attribute is URL-decoded before the library lookup.
		return Library.LookupLibModule(URLDecoder.decode(moduleName));
	}

	public SchematicAspect getSchematicAspect()
	{
		return (SchematicAspect) getModule().LookupAspect(SchematicAspect.class, true);
	}

	public ArrayList makeSchematicComponents(Element saveElement, ExtractionEnvironment env)
	{
		ArrayList ary = new ArrayList();
		// Reads elt, not saveElement; with no components child the list is empty, which
		// SchematicAspect takes to mean the component stands for itself.
		Element componentsChild = getNamedChild(elt, "components");
		if (componentsChild == null) return ary;
		NodeList nl = componentsChild.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			if (e.getTagName().equals("instance"))
				ary.add(new SchematicComponent(e, env));
		}
		return ary;
	}

	public Iterator getSchematicComponents(ExtractionEnvironment env)
	{
		return makeSchematicComponents(elt, env).iterator();
	}

}
