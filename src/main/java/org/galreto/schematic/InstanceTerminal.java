/*
 * Represents one connection point of a placed schematic instance, linking the owning instance, the
 * terminal template it was made from and the connection wired to it. Each terminal starts with two
 * steady-state result properties, current and voltage, in a map keyed by name, plus an attribute
 * list whose first entry mirrors the template's name. Draw renders the terminal in the template's
 * frame and adds a marker when a result is present. EditProperties edits the properties in a modal
 * dialog and reports each changed value by a path string.
 */
package org.galreto.schematic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.galreto.gui.GuiDialog;
import org.galreto.jade.Attribute;
import org.galreto.jade.OrdinaryAttribute;

/** Connecting points in a DrawSchematic
 */
public class InstanceTerminal extends DrawObject
{
  /**
   * Scales the drawn shape: the stub is RADIUS*4 = 8 units long, the cross spans ±1 and the result
   * marker sits at RADIUS*2 = 4.
   */
  static final int RADIUS = 2;
  static final int TFSIZE = 30;

  /** the terminal template
   */
  private TerminalObject terminalObject;

  /** connection this terminal connects to
   */
  private ConnectionObject connectionObject;

  /** references the instance object this terminal is a part of
   */
  private InstanceObject instanceObject;

  /** Properties by name for this terminal
   */
  TreeMap properties;

  /** list of attributes of this terminal
   */
  Vector attributes;

  public InstanceTerminal(InstanceObject instanceObject, TerminalObject terminalObject)
  {
    this.instanceObject = instanceObject;
    this.terminalObject = terminalObject;
    properties = new TreeMap();

    // Draw fetches these two entries and uses them without a null check, so both must stay in the
    // map.
    InstanceProperty prop = InstanceProperty.New(GlobalProperties.steadyStateCurrent);
    properties.put(prop.getName(), prop);

    prop = InstanceProperty.New(GlobalProperties.steadyStateVoltage);
    properties.put(prop.getName(), prop);

    attributes = new Vector();
    // This entry is found first by name lookups; its setValue ignores writes, so the name changes
    // only through the template.
    attributes.add(new Attribute() {
        public String getName()
        {
          return "name";
        }

        public String getValue()
        {
          return InstanceTerminal.this.terminalObject.name;
        }

        public void setValue(String s)
        {
        }
      });
  }

  /** @return reference to the terminal template
   */
  public TerminalObject getTerminalObject()
  {
    return terminalObject;
  }

  /** @return reference to the connection object connected to this terminal
   */
  public ConnectionObject getConnectionObject()
  {
    return connectionObject;
  }

  /** Connects this terminal to a connection.
   */
  public void setConnectionObject(ConnectionObject connectionObject)
  {
    this.connectionObject = connectionObject;
  }

  public void Draw(Graphics2D gr)
  {
    AffineTransform itx = gr.getTransform();
    Color savedColor = gr.getColor();

    // Drawing uses the template's local coordinates; the saved transform and color are restored at
    // the end so later objects are unaffected.
    gr.transform(terminalObject.localTransform);

    // The color attribute is a hex RGB string, e.g. "ff0000" parses to 0xFF0000, red. An
    // unparsable value is cleared so it is not reparsed on every repaint.
    String colAttr = getAttribute("color");
    if (null != colAttr) {
        try {
            gr.setColor(new Color(Integer.parseInt(colAttr, 16)));
          } catch (NumberFormatException nfe) {
            colAttr = null;
            setAttribute("color", null);
          }
      }

    gr.drawLine(0, 0, RADIUS*4, 0);

    // With no custom color the stub keeps the caller's color but the cross is light gray.
    if (colAttr == null) {
        gr.setColor(Color.lightGray);
      }

    gr.drawLine(-RADIUS+1, -RADIUS+1, RADIUS-1, RADIUS-1);
    gr.drawLine(-RADIUS+1, RADIUS-1, RADIUS-1, -RADIUS+1);

    // NaN means no result. By the marker code prop refers to the voltage, so its color and text
    // are used even when only the current has a value.
    boolean hasDcResults = false;
    InstanceProperty prop = (InstanceProperty)properties.get(GlobalProperties.steadyStateCurrent.name);
    if (!Double.isNaN(prop.doubleValue())) {
        hasDcResults = true;
      }
    prop = (InstanceProperty)properties.get(GlobalProperties.steadyStateVoltage.name);
    if (!Double.isNaN(prop.doubleValue())) {
        hasDcResults = true;
      }

    if (hasDcResults) {
        if (colAttr == null) {
            gr.setColor(prop.getDisplayColor());
          }

        int dx = RADIUS * 2;
        gr.drawLine(dx + 1, 0, dx - 1, 2);
        gr.drawLine(dx + 1, 0, dx - 1, -2);

        if (prop.visible()) {
            gr.drawString(prop.GetValue(), RADIUS, 0);
          }

      }
    gr.setColor(savedColor);
    gr.setTransform(itx);
  }

  public boolean Intersects(Rectangle2D bbox)
  {
    return terminalObject.Intersects(bbox);
  }

  public void UpdateBoundingBox()
  {
  }

  public boolean EditProperties(JFrame parent, int wx, int wy)
  {
    if (properties == null) {
        return false;
      }

    GuiDialog gd = new GuiDialog(parent, "Properties for terminal", true);

    gd.SetupGridBag();

    // Each editor component and starting value is kept so that, once confirmed, the value is read
    // back from that same component and compared.
    HashMap origComponents = new HashMap();
    HashMap orig = new HashMap();
    Iterator it = properties.values().iterator();
    while (it.hasNext()) {
        InstanceProperty prop = (InstanceProperty) it.next();
        JComponent comp = prop.EditValue();
        origComponents.put(prop, comp);
        String initialValue = prop.GetValue();
        orig.put(prop, initialValue);
        gd.AddItem(prop.getDescription(), prop.getName(), comp);
      }
    gd.pack();

    //
    //	Show returns false unless the dialog was cancelled
    //
    if (!gd.Show(wx, wy)) {
        // Marked dirty on every confirmation, even when nothing changed; only changed values are
        // reported.
        MakeDirty();
        it = properties.values().iterator();
        while (it.hasNext()) {
            InstanceProperty prop = (InstanceProperty) it.next();
            JComponent comp = (JComponent)origComponents.get(prop);
            prop.SetValue(comp);
            String value = prop.GetValue();
            String initialValue = (String)orig.get(prop);
            if (!value.equals(initialValue)) {
                // For instance "R1", terminal "a", property "I" this reports
                // instance[@name="R1"]/terminal[@name="a"]/property[@name="I"]/@value.
                Reporter.valueChanged("instance[@name=\"" + instanceObject.getName()
                                      + "\"]/terminal[@name=\"" + terminalObject.name
                                      + "\"]/property[@name=\"" + prop.getName()
                                      + "\"]/@value", value);
              }
          }
        InvalidateBoundingBox();
        instanceObject.Redraw();
        return true;
      }
    return false;
  }

  public DrawObject Copy()
  {
    // The copy gets fresh default properties and attributes, not this terminal's values; only the
    // instance, template and connection are shared.
    InstanceTerminal newTerminal = new InstanceTerminal(instanceObject, terminalObject);
    newTerminal.connectionObject = connectionObject;
    return newTerminal;
  }
  
  public void setAttribute(String name, String value)
  {
    // Null entries are skipped and the search stops at the first name match; an unknown name
    // appends one OrdinaryAttribute that later calls then update.
    boolean found = false;
    Iterator iter = attributes.iterator();
    while (!found && iter.hasNext()) {
        Attribute attr = (Attribute) iter.next();
        if (attr != null) {
            if (name.equals(attr.getName())) {
                found = true;
                attr.setValue(value);
              }
          }
      }
    if (!found) {
        OrdinaryAttribute attr = new OrdinaryAttribute(this, name, value);
        attributes.add(attr);
      }
  }

  public String getAttribute(String name)
  {
    // Returns null when no attribute has the name, which Draw treats as no custom color.
    Iterator iter = attributes.iterator();
    while (iter.hasNext()) {
        Attribute attr = (Attribute) iter.next();
        if (attr.getName().equals(name)) {
            return attr.getValue();
          }
      }
    return null;
  }
}
