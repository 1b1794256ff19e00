package org.galreto.schematic;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import org.galreto.gui.Transform;
import org.galreto.jade.Property;
import org.galreto.jade.PropertyInstance;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstanceProperty
{
  /** bounding box of the property
   */
  int x,y;
  int width,height;

  /**
   * UpdateBoundingBox sets this once x, y, width and height match the current value and template.
   */
  boolean bboxValid = false;

  /** underlying property instance
   */
  PropertyInstance propertyInstance;
  
  /** Create a new instance of property for the given property.
   */
  public static InstanceProperty New(Property property) {
    return new InstanceProperty(property.MakeInstance());
  }

  /** Manufacture a new property instance wrapping propertyInstance
   */
  public InstanceProperty(PropertyInstance propertyInstance)
  {
    this.propertyInstance = propertyInstance;
  }

  /**
   *	makes a deep copy of the property instance
   *	of prop passed in.
   */
  public InstanceProperty(InstanceProperty prop) {
	// Only the value is copied. Bounds start at zero and bboxValid starts false, so the copy needs
	// UpdateBoundingBox before its bounds mean anything.
	this.propertyInstance = prop.propertyInstance.copy();
  }
  
  public boolean forProperty(Property prop) {
    return propertyInstance.forProperty(prop);
  }

  public String getDescription()
  {
    return propertyInstance.getDescription();
  }

  public String getName()
  {
    return propertyInstance.getName();
  }

  public String getType()
  {
    return propertyInstance.getType();
  }
  
  public int intValue() {
    return propertyInstance.intValue();
  }
  
  public double doubleValue() {
    return propertyInstance.doubleValue();
  }

  /** the position and size of the bounding box
   *	of the text that contains the property value.
   */
  public void setBounds(Rectangle bbox)
  {
    setBounds(bbox.x, bbox.y, bbox.width, bbox.height);
  }

  public void setBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width  = width;
    this.height = height;
  }

  public Rectangle getBounds()
  {
    // Returns a new Rectangle, so changing it does not move the property.
    return new Rectangle(x, y, width, height);
  }

  public boolean Intersects(Rectangle2D bbox)
  {
    return bbox.intersects(x, y, width, height);
  }

  /**
  * Updates the property text bounding box from the matching property object
  * of the passed ListObject, transformed by tx.
  * If there is no text to show, the bounding box is empty.
  */
  public void UpdateBoundingBox(ListObject template, AffineTransform tx)
  {
    PropertyObject propertyObject = template.FindPropertyObject(propertyInstance.property);

    if (propertyObject != null) {
        Rectangle bounds = propertyObject.getBounds();
        String value = Stringify();
        //
        //	No text is drawn, so the bounding box is empty.
        if (value == null || value.length() <= 0 || value.charAt(0) == '$') {
          setBounds(0,0,0,0);
        } else {
            // The text box is measured at the origin with the template's alignment, then shifted
            // to the template position, then mapped by tx. For example, a box of (-10,-5,20,10) at
            // offset (100,50) becomes (90,45,20,10) before tx.
            Rectangle bbox = TextObject.GetTextBoundingBox(0, 0, propertyObject.alignment, value, propertyObject.font);
            bbox.x += bounds.x;
            bbox.y += bounds.y;
            setBounds(Transform.transformRectangle(tx, bbox).getBounds());
        }
      } else {
        // If the template has no matching property object, the box is empty but still counts as
        // valid.
        setBounds(0,0,0,0);
      }
    bboxValid = true;
  }

  public void domAddElements(Document doc, Element el)
  {
    propertyInstance.domAddElements(doc, el);
  }

  public String GetValue()
  {
    return propertyInstance.GetValue();
  }

  public String toString()
  {
    return GetValue();
  }
  
  public String getScript() {
    return propertyInstance.getScript();
  }
  
  public JComponent EditValue()
  {
    return propertyInstance.EditValue();
  }

  public void SetValue(JComponent comp)
  {
    propertyInstance.SetValue(comp);
  }

  public void SetValue(String value)
  {
    propertyInstance.SetValue(value);
  }

  public void setAttribute(String name, String value)
  {
    propertyInstance.setAttribute(name, value);
  }

  public String getAttribute(String name)
  {
    return propertyInstance.getAttribute(name);
  }

  public String Stringify()
  {
    return propertyInstance.Stringify();
  }

  /**
   * Only the exact strings "green", "blue" and "red" are recognised. Any other value, or no color
   * attribute, gives black.
   */
  public Color getDisplayColor()
  {
    Color ret = Color.black;
    String colorValue = propertyInstance.getAttribute("color");
    if ("green".equals(colorValue)) {
        ret = Color.green;
      } else {
        if ("blue".equals(colorValue)) {
            ret = Color.blue;
          }
        else if ("red".equals(colorValue)) {
            ret = Color.red;
          }
      }
    return ret;
  }
  
  private boolean visible = false;
  
  public boolean visible() {
    return visible;
  }
}
