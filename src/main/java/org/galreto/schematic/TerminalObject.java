/*
 * A terminal pin on a schematic: a small circle with a short stub and its name, placed by
 * localTransform, which holds the translation and the rotation. It loads from, and saves to, a DOM
 * "terminal" element with name, x, y and rot attributes. Place and Rotate fold changes into
 * localTransform. Drawing, the bounding box and hit testing all work in local coordinates mapped
 * through that transform.
 */
package org.galreto.schematic;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.galreto.gui.GuiDialog;
import org.galreto.gui.Transform;
import org.galreto.jade.LoadException;
import org.galreto.jade.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TerminalObject extends DrawObject {

    /**
     * Circle radius in local units; the circle is 4 units across and the stub is 4 times this, 8
     * units long.
     */
    static final int RADIUS = 2;

    static final Font font = Font.decode("SansSerif-plain-4");

    /**
     * Shared across all terminals; IncrementCounter is synchronized so concurrent callers each get
     * a distinct value.
     */
    static int counter = 0;

    Rectangle temp;

    AffineTransform localTransform;

    int timestamp;

    String name;

    /**
     * The translation is truncated to int, so a fractional position rounds toward zero.
     */
    public int getX() {
        return (int) localTransform.getTranslateX();
    }

    public int getY() {
        return (int) localTransform.getTranslateY();
    }

    public TerminalObject(String nameval, int x, int y, int rot) {
        super();
        name = nameval;
        temp = new Rectangle();
        timestamp = 0;
        // Scale 1.0, so only translation and rotation enter the transform.
        localTransform = new Transform(x, y, rot, 1.0).toAffineTransform();
    }

    public TerminalObject(Element e) throws LoadException {
        super();
        // A missing name attribute becomes "???", the same placeholder domAddElements writes for a
        // null name.
        name = Util.getEncodedAttribute(e, "name", "???");
        temp = new Rectangle();
        int x = Util.getIntAttribute(e, "x", 0);
        int y = Util.getIntAttribute(e, "y", 0);
        int rot = Util.getIntAttribute(e, "rot", 0);
        localTransform = new Transform(x, y, rot, 1.0).toAffineTransform();
    }

    static synchronized int IncrementCounter() {
        counter++;
        return counter;
    }

    public DrawObject Copy() {
        // Rebuilds the position and rotation from the transform, then copies the name across after
        // construction.
        TerminalObject res = new TerminalObject(null,
                (int) localTransform.getTranslateX(),
                (int) localTransform.getTranslateY(),
                Transform.getOldRot(localTransform));
        res.name = name;
        return res;
    }

    public void domAddElements(Document doc, Element parent) {
        Element e = doc.createElement("terminal");
        parent.appendChild(e);
        e.setAttribute("name", name == null ? "???" : name);
        e.setAttribute("x",
                String.valueOf((int) localTransform.getTranslateX()));
        e.setAttribute("y",
                String.valueOf((int) localTransform.getTranslateY()));
        e.setAttribute("rot", String.valueOf(Transform
                .getOldRot(localTransform)));
    }

    public void Draw(java.awt.Graphics2D g) {
        // The caller's transform and color are saved here and restored at the end, so later
        // drawing is unaffected by localTransform.
        AffineTransform o = g.getTransform();
        Color c = g.getColor();

        g.transform(localTransform);
        g.drawOval(-RADIUS, -RADIUS, RADIUS * 2, RADIUS * 2);
        
        Transform.drawText(g, 0, 0, name, "SansSerif-plain-", font.getSize(), 4);
        g.drawLine(0, 0, RADIUS * 4, 0);

        g.setColor(c);
        g.setTransform(o);
    }

    public void Place(int x, int y) {
        // preConcatenate applies the move after the existing transform, so it shifts the terminal
        // in parent coordinates whatever its rotation: a terminal at (8, 0) rotated 90 degrees,
        // placed by (4, 4), ends up translated to (12, 4).
        localTransform.preConcatenate(AffineTransform.getTranslateInstance(x, y));
        super.Place(x, y);
    }

    public void Rotate(AffineTransform trans) {
        super.Rotate(trans);
        MakeDirty();
        // Also applied in the parent's frame, so the terminal's position turns about the
        // rotation's own origin as well as its orientation.
        localTransform.preConcatenate(trans);
        // The old box is invalidated, then recomputed from the new transform.
        InvalidateBoundingBox();
        UpdateBoundingBox();
    }

    public void UpdateBoundingBox() {
        Rectangle localBBox = new Rectangle(-RADIUS, -RADIUS, RADIUS * 2,
                RADIUS * 2);
        // The local box grows to take in the name text and the 8-unit stub, which is a zero-height
        // rectangle.
        AddRect(localBBox, TextObject.GetTextBoundingBox(0, 0, 4,
                name, font));
        AddRect(localBBox, new Rectangle(0, 0, RADIUS * 4, 0));
        // Mapping through a rotated transform yields the axis-aligned bounds of the rotated box.
        setBounds(localTransform.createTransformedShape(localBBox).getBounds());
    }

    /**
     * Hit testing checks only the circle and the stub; the name text does not count.
     */
    public boolean Intersects(java.awt.geom.Rectangle2D area) {
        Rectangle localBBox = new Rectangle(-RADIUS, -RADIUS, RADIUS * 2,
                RADIUS * 2);
        if (localTransform.createTransformedShape(localBBox).intersects(area))
            return true;
        localBBox = new Rectangle(0, 0, RADIUS * 4, 0);
        if (localTransform.createTransformedShape(localBBox).intersects(area))
            return true;
        return false;
    }

    public boolean EditProperties(javax.swing.JFrame frame, int x, int y) {
        javax.swing.JTextField nameField = new javax.swing.JTextField(name, 20);
        GuiDialog dialog = new GuiDialog(frame, "Edit Terminal Properties",
                true);
        dialog.SetupGridBag();
        dialog
                .AddItem(
                        "name",
                        nameField);
        dialog.pack();
        // The new name is applied only when Show returns false, and true is then returned to
        // report the change.
        if (!dialog.Show(x, y)) {
            MakeDirty();
            name = nameField.getText();
            InvalidateBoundingBox();
            return true;
        } else
            return false;
    }

    public int GridSize() {
        // Terminals snap to TERMINAL_GRID rather than the diagram's own grid.
        return TERMINAL_GRID;
    }
}
