package org.galreto.schematic;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.galreto.gui.GuiDialog;
import org.galreto.gui.Transform;
import org.galreto.jade.LoadException;
import org.galreto.jade.Module;
import org.galreto.jade.Property;
import org.galreto.jade.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 The implementation of a Property within the SchematicObjects
*/

public class PropertyObject extends TextObject
{
  static final String PROPERTY_FONT = "SansSerif-plain-8";

  /** The Property object associated with this PropertyObject */
  Property property;
  /** The module of the label, which still offers its properties when property is null */
  Module module;
  /**
   Construct a PropertyObject
   @param property the property for this object to reference
   @param x        the x location of the object
   @param y        the y location of the object
   @param alignment the alignment of the object (NW etc)
  */
  public PropertyObject(Property property, int x, int y,int alignment)
  {
    // The displayed text is the property name in brackets, e.g. "[width]".
    super("[" + property.name + "]",x,y,alignment,PROPERTY_FONT);
    this.property = property;
    module = property.parent;
  }
  /**
   Construct a PropertyObject from an XML element
   @param element  the XML element describing the object
   @param module   the module in which this object is contained
  */
  public PropertyObject(Element element,Module module) throws LoadException
  {
    super(PROPERTY_FONT);
    String name = Util.getEncodedAttribute(element,"value","");
    // FindProperty may find nothing; then property stays null and the text shows the raw stored
    // name.
    property = module.FindProperty(name);
    this.module = module;
    localTransform = AffineTransform.getTranslateInstance(
        Util.getIntAttribute(element,"x",0),Util.getIntAttribute(element,"y",0));
    alignment = Util.getIntAttribute(element,"alignment",0);
    SetText("["+(property == null ? name : property.name) + "]");
  }
  /**
   Append this object as XML nodes to an element
   @param document the XML document being built
   @param element  the element being generated in the document
  */
  public void domAddElements(Document document,Element element)
  {
    Element node = document.createElement("ptext");
    element.appendChild(node);
    // With no property, the brackets are stripped from the text, e.g. "[width]" gives "width", so
    // a load then save keeps the name.
    node.setAttribute("value",property != null ? property.name : text.substring(1,text.length()-1));
    // Translations are truncated to int when written.
    node.setAttribute("x",String.valueOf((int) localTransform.getTranslateX()));
    node.setAttribute("y",String.valueOf((int) localTransform.getTranslateY()));
    node.setAttribute("alignment",String.valueOf(alignment));
  }
  /**
   Construct a copy of this property object pointing at the same property
   @param from the object to copy
  */
  public PropertyObject(PropertyObject from)
  {
    super(from);
    // The copy shares the same Property object instead of duplicating it.
    property = from.property;
    module = from.module;
  }
  /**
   Copy this object and return it
   @return the copied object
  */
  public DrawObject Copy()
  {
    return new PropertyObject(this);
  }
  /**
   Draw this object as an icon
   @param g  the graphicsw2D context
   @param instance   the InstanceObject being represented
  */
  public void DrawIcon(Graphics2D g,InstanceObject instance)
  {
    InstanceProperty iprop = instance.FindInstanceProperty(property);
    if (iprop != null)
    {
      String s = iprop.Stringify();
      // Empty values and values starting with '$' are not drawn.
      if (s != null && s.length() > 0 && s.charAt(0) != '$')
      {
	if (iprop.getName().equals("$ITERATIONS"))
	{
	  // An iteration count of "1" is hidden, and others are shown with an x prefix, e.g. "4" gives
	  // "x4".
	  if (s.equals("1"))
	    return;
	  s = "x" + s;
	}
	DrawIcon(g,instance,s);
      }
    }
  }

  /** Edit the property and show the change on the GUI.
   * @param frame  the parent frame.
   * @param x      the x location for the window.
   * @param y      the y location for the window.
   * @return whether the object was changed.
   */
  public boolean EditProperties(JFrame frame,int x,int y)
  {
    JComboBox propField = module.ChooseProperty(
        property != null ? property.name : text.substring(1,text.length()-1));
    JComboBox align = Transform.ChooseAlignment(alignment);
    GuiDialog dialog = new GuiDialog(frame,"Edit Label",true);
    dialog.SetupGridBag();
    dialog.AddItem("property",propField);
    dialog.AddItem("alignment",align);
    dialog.pack();
    // A true result from Show leaves the object unchanged and returns false.
    if (dialog.Show(x,y))
      return false;
    // The object is marked dirty before it is modified, so the change is tracked for this user
    // action.
    MakeDirty();
    Redraw(getBounds());
    property = module.FindProperty((String) propField.getSelectedItem());
    SetText("["+property.name+"]");
    // The combo box index is stored directly as the alignment value.
    alignment = align.getSelectedIndex();
    InvalidateBoundingBox();
    Redraw();
    return true;
  }

}  // class PropertyObject
