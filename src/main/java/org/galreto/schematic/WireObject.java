/*
 * Models a straight wire segment in a schematic between (x1,y1) and (x2,y2), with each end
 * attached to a ConnectionObject. When the wire is added, addNotify asks the parent's
 * FindConnection for the connection at each endpoint and registers the wire there. After that, the
 * endpoint coordinates follow the connections through UpdateCoords, which UpdateBoundingBox calls
 * first. Moving a wire works by passing moves on to its connections; Place only refreshes the box
 * and the repaint area. The wire also holds steady-state current and voltage properties, which are
 * edited in a dialog and shown as a direction arrow, and it offers two handles that detach and
 * drag one end.
 */
package org.galreto.schematic;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.galreto.gui.GuiDialog;
import org.galreto.gui.UI;
import org.galreto.jade.Attribute;
import org.galreto.jade.LoadException;
import org.galreto.jade.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WireObject extends DrawObject {

  /**
   * Endpoint coordinates; while an end is attached, UpdateCoords refreshes its pair from end1 or
   * end2.
   */
  int x1, y1;
  int x2, y2;

  ConnectionObject end1, end2;
  private static int idCounter = 0;

  /**
   * Ids are "$W" followed by a class-wide counter that starts at 0 and advances on each call,
   * giving "$W0", then "$W1".
   */
  public static String getUniqueId() {
    return "$W"+idCounter++;
  }

  /**
   * Keyed by property name; every constructor shown fills it with the steady-state current and
   * voltage properties.
   */
  TreeMap properties;
  /**
   * The default constructor adds one attribute, "name".
   */
  Vector attributes;
  private String name = null;

  public WireObject() {

    properties = new TreeMap();
    InstanceProperty instanceProperty =
        InstanceProperty.New(GlobalProperties.steadyStateCurrent);
    properties.put(instanceProperty.getName(), instanceProperty);

    instanceProperty =
        InstanceProperty.New(GlobalProperties.steadyStateVoltage);
    properties.put(instanceProperty.getName(), instanceProperty);

    attributes = new Vector();
    // getValue reads WireObject.this.name on each call, so it reflects later changes to name.
    attributes.add(new Attribute() {

      @Override
      public String getName() {
        return "name";
      }

      @Override
      public String getValue() {
        return WireObject.this.name;
      }

      @Override
      public void setValue(String value) {
      }
    });
  }

  /**
   * Reads the coordinates written by domAddElements, each defaulting to 0, plus an optional name;
   * connections are resolved later in addNotify.
   */
  public WireObject(Element e) throws LoadException {

    this();
    end1 = end2 = null;
    x1 = Util.getIntAttribute(e, "x1", 0);
    y1 = Util.getIntAttribute(e, "y1", 0);
    x2 = Util.getIntAttribute(e, "x2", 0);
    y2 = Util.getIntAttribute(e, "y2", 0);
    name = Util.getAttribute(e, "name", null);
  }

  public WireObject(int x1, int y1, int x2, int y2) {
    this();
    end1 = end2 = null;
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  /**
   * Builds a fresh property map instead of sharing w's, and copies neither the connections nor the
   * name.
   */
  public WireObject(WireObject w) {

    super();

    properties = new TreeMap();
    InstanceProperty instanceProperty =
        InstanceProperty.New(GlobalProperties.steadyStateCurrent);
    properties.put(instanceProperty.getName(), instanceProperty);

    instanceProperty =
        InstanceProperty.New(GlobalProperties.steadyStateVoltage);
    properties.put(instanceProperty.getName(), instanceProperty);

    x1 = w.x1;	/* Endpoints are not copied */
    y1 = w.y1;
    x2 = w.x2;
    y2 = w.y2;
    end1 = end2 = null;
  }

  public void domAddElements(Document document, Element parentNode) {

    Element wire = document.createElement("wire");
    parentNode.appendChild(wire);

    wire.setAttribute("x1", String.valueOf(x1));
    wire.setAttribute("y1", String.valueOf(y1));
    wire.setAttribute("x2", String.valueOf(x2));
    wire.setAttribute("y2", String.valueOf(y2));
    // Unnamed wires get no name attribute, which the Element constructor reads back as null.
    if (name != null) {
      wire.setAttribute("name", name);
    }
  }

  public String toString() {

    return "Wire[" + x1 + "," + y1 + "," + x2 + "," + y2 + "]";
  }

  /**
   * Copies each attached connection's position into the matching endpoint and marks the wire dirty
   * only when a coordinate changed; an end with no connection keeps its stored coordinates.
   */
  public void UpdateCoords() {

    int x, y;

    if (end1 != null) {
      x = end1.X();
      y = end1.Y();
      if (x != x1 || y != y1) {
	MakeDirty();
	x1 = x; y1 = y;
      }
    }
    if (end2 != null) {
      x = end2.X();
      y = end2.Y();
      if (x != x2 || y != y2) {
	MakeDirty();
	x2 = x; y2 = y;
      }
    }
  }

  /**
   * A vertical wire returns positive infinity instead of dividing by zero; for example,
   * (0,0)-(8,4) gives 0.5.
   */
  public double Slope() {

    if (x1 == x2) {
      return Double.POSITIVE_INFINITY;
    }
    return ((double)(y2 - y1))/((double)(x2 - x1));
  }

  public void saveAsScript(PrintWriter ps) {

    ps.print("        self.addWire( ");
    UI.PrintNumber(ps, x1);
    ps.write(",");
    UI.PrintNumber(ps, y1);
    ps.write(",");
    UI.PrintNumber(ps, x2);
    ps.write(",");
    UI.PrintNumber(ps, y2);
    ps.write(")");
    ps.print('\n');
  }

  /**
   * oldobj must be end1 or end2, or an IllegalArgumentException is thrown. If both ends end up on
   * the same connection, the wire removes itself from its parent. Otherwise the box is recomputed,
   * which also pulls in the new connection's coordinates.
   */
  public void ReplaceConnection(ConnectionObject oldobj, ConnectionObject newobj) {

    if (end1 == oldobj) {
      end1 = newobj;
    } else if (end2 == oldobj) {
      end2 = newobj;
    } else {
      throw new IllegalArgumentException("ReplaceConnection: Connection " + oldobj + " not connected to wire " + this + "!");
    }
    if (end1 == end2) {
      /* New wire would be zero-length so it disappears */
      parent.RemoveChild(this);
    } else {
      UpdateBoundingBox();
    }
  }

  public ConnectionObject OtherEnd(ConnectionObject c) {
    // Returns end2 when c is end1, and end1 for any other argument; OtherX and OtherY apply the
    // same rule to coordinates.
    return end1 == c ? end2 : end1;
  }

  public int OtherX(ConnectionObject c) {
    return end1 == c ? x2 : x1;
  }

  public int OtherY(ConnectionObject c) {
    return end1 == c ? y2 : y1;
  }

  /**
   * Needs parent set: each endpoint is matched to the parent's connection at that position, and
   * the wire registers there before the base notification runs.
   */
  public void addNotify() {

    end1 = parent.FindConnection(x1, y1);
    end1.AddConnection(this);
    end2 = parent.FindConnection(x2, y2);
    end2.AddConnection(this);
    super.addNotify();
  }

  /**
   * Each field is cleared before RemoveConnection is called, so the wire no longer refers to a
   * connection while that connection detaches it.
   */
  public void removeNotify() {

    if (end1 != null) {
      ConnectionObject tmp = end1;
      end1 = null;
      tmp.RemoveConnection(this);
    }
    if (end2 != null) {
      ConnectionObject tmp = end2;
      end2 = null;
      tmp.RemoveConnection(this);
    }
    super.removeNotify();
  }

  public DrawObject Copy() {
    return new WireObject(this);
  }

  public void Select(boolean f) {
    super.Select(f);
  }

  public void Move(int mx, int my) {
    // Move passes its offsets to Place, which does not use them, because a wire's position comes
    // from its connections.
    Place(mx, my);
  }

  /**
   * The old bounds are repainted, the box is rebuilt from the connections' current positions, and
   * the new bounds are repainted, so both areas refresh.
   */
  public void Place(int dx, int dy) {

    MakeDirty();
    Redraw(getBounds());
    UpdateBoundingBox();
    Redraw(getBounds());
  }

  /**
   * Each endpoint is mapped through the transform and truncated to int; if ends are attached, the
   * next UpdateCoords takes the connections' positions.
   */
  public void Rotate(AffineTransform transform) {
    super.Rotate(transform);
    Point2D point = new Point2D.Double(x1, y1);
    transform.transform(point, point);
    x1 = (int)point.getX();
    y1 = (int)point.getY();
    point.setLocation(x2, y2);
    transform.transform(point, point);
    x2 = (int)point.getX();
    y2 = (int)point.getY();
  }

  /**
   * The flags accumulate into movingX and movingY across calls. An unselected wire passes on only
   * moves that keep its direction: horizontal wires pass only vertical moves, vertical wires only
   * horizontal ones, and diagonal wires none. Dragging a part sideways therefore slides an
   * attached vertical wire, but only stretches a horizontal one.
   */
  public void StartMoving(DrawObject who, boolean movingx, boolean movingy) {

    movingX |= movingx;
    movingY |= movingy;

    if (!selected) {
      if (y1 == y2) {		/* Horizontal */
	movingx = false;
      } else if (x1 == x2) {	/* Vertical */
	movingy = false;
      } else {
	movingx = movingy = false;
      }
    }
    if (movingx || movingy) {
      if (end1 != null) end1.StartMoving(this, movingx, movingy);
      if (end2 != null) end2.StartMoving(this, movingx, movingy);
    }
  }

  public void StopMoving() {

    // When a move ends, Canonicalize lets the end connections check for parallel and colinear
    // wires.
    super.StopMoving();
    Canonicalize();
  }

  /**
   * Normalizes the segment into a box with non-negative size and at least 1 on each side. Example:
   * (10,5)-(2,5) gives adx -8, so x becomes 2 and the width 8; ady 0 becomes 1, giving bounds
   * (2,5,8,1).
   */
  public void UpdateBoundingBox() {

    int adx, ady;

    UpdateCoords();			      /* Take care of endpoints */
    int x = x1;
    int y = y1;
    adx = x2 - x;
    ady = y2 - y;
    if (adx < 0) {
      adx = -adx;
      x -= adx;
    } else if (adx == 0) {
      adx = 1;			/* Prevent zero sized box */
    }
    if (ady < 0) {
      ady = -ady;
      y -= ady;
    } else if (ady == 0) {
      ady = 1;			/* Prevent zero sized box */
    }

    setBounds(x, y, adx, ady);
    bboxValid = true;
  }

  /**
   * Tells whether (cx,cy) lies strictly inside the wire, never at an endpoint, and only for wires
   * attached at both ends. For axis-aligned wires, the product of the two offsets is negative
   * exactly when the point lies between the ends: on (0,0)-(0,16), (0,8) gives 8 times -8, which
   * is below zero, while (0,16) gives 0.
   */
  public boolean Cut(int cx, int cy) {

    if (end1 == null || end2 == null) {		/* only if fully-connected */
      return false;
    }
    if (x1 == x2) {
      return (cx == x1) && ((cy - y1) * (cy - y2) < 0);
    } else if (y1 == y2) {
      return (cy == y1) && ((cx - x1) * (cx - x2) < 0);
    } else {
      /*
       * Diagonal wire: the endpoints (x1,y1) and (x2,y2) differ in both
       * the X and Y ordinates.
       *
       * We see if the perpendicular to the wire's line passing through
       * (cx, cy) intersects the wire:
       * 1. Solve the wire's line for y = M1 * x + B1
       * 2. Compute M2 = -1/M1 (perpendicular's slope)
       * 3. Solve the perpendicular's line through (cx, cy) for B2
       * 4. Compute the intersection of both lines:
       *    x3 = (B2 - B1)/(M1 - M2)
       *    y3 = M1 * x3 + B1
       *
       * It is a cut if the intersection lies strictly between the
       * endpoints and the click point is the intersection point.
       */

      double m1 = ((double)(y1 - y2))/((double)(x1 - x2));
      double b1 = y1 - (m1 * x1);

      double m2 = -1.0/m1;
      double b2 = cy - (m2 * cx);		/* Of click point */

      // Example: for wire (0,0)-(8,8) and a click at (4,4), m1 is 1, b1 0, m2 -1, b2 8 and x3 4,
      // and the perpendicular gives y 4 at x3, so it cuts. The doubles are compared exactly, so
      // only clicks landing on the computed point count.
      double x3 = (b2 - b1)/(m1 - m2);

      /* Precheck x intersection */
      if (x3 <= Math.min(x1, x2) || x3 >= Math.max(x1, x2)) return false;

      /* Check if click point lies on intersected point */
      return ((cx == x3) && (cy == (m2 * x3 + b2)));
    }
  }

  /**
   * A new wire covers (x1,y1) to obj and keeps the selection state, then this wire's end1 moves
   * onto obj. Splitting (0,0)-(16,0) at (8,0) thus gives a new (0,0)-(8,0), and this wire becomes
   * (8,0)-(16,0).
   */
  public void Split(ConnectionObject obj) {

    parent.NewWire(x1, y1, obj.X(), obj.Y(), selected);
    Extend(end1, obj);
  }

  /**
   * Re-attaches end1 if it is from, and otherwise end2, without checking from against end2. The
   * wire leaves the old connection, joins to, and its box and coordinates are refreshed.
   */
  public void Extend(ConnectionObject from, ConnectionObject to) {

    MakeDirty();
    if (end1 == from) {
      end1.RemoveConnection(this);
      end1 = to;
    } else {
      end2.RemoveConnection(this);
      end2 = to;
    }
    to.AddConnection(this);
    UpdateBoundingBox();
  }

  /*
   * See if the given rectangle intersects this wire.
   */
  public boolean Intersects(Rectangle2D r1) {
    // The cheap bounding-box test runs first, then the exact segment test, so the empty corners of
    // a diagonal wire's box don't count.
    if (!super.Intersects(r1)) {
      return false;
    }
    return (new Line2D.Double(x1, y1, x2, y2)).intersects(r1);
  }

  public double Length() {
    // Euclidean length; for example, (0,0)-(3,4) gives 5.
    int dx = x2 - x1;
    int dy = y2 - y1;
    return Math.sqrt(dx*dx + dy*dy);
  }

  public void Draw(Graphics2D g2) {

    g2.drawLine(x1, y1, x2, y2);

    // The arrow is shown when either steady-state value is not NaN; both lookups find entries
    // because every constructor puts them.
    boolean hasCurrentOrVoltage = false;
    if (!Double.isNaN(((InstanceProperty)properties.get(
        GlobalProperties.steadyStateCurrent.name)).doubleValue())) {
      hasCurrentOrVoltage = true;
    }
    if (!Double.isNaN(((InstanceProperty)properties.get(
        GlobalProperties.steadyStateVoltage.name)).doubleValue())) {
      hasCurrentOrVoltage = true;
    }
    if (hasCurrentOrVoltage) {
      // The chevron's tip is at (1,0). Rotating by the atan2 of the wire's direction and moving it
      // to the integer midpoint makes it point from (x1,y1) toward (x2,y2); x from 0 to 5 puts the
      // midpoint at 2.
      GeneralPath arrow = new GeneralPath();
      arrow.moveTo(-1, 2);
      arrow.lineTo(1, 0);
      arrow.lineTo(-1, -2);

      AffineTransform t = new AffineTransform();
      t.translate(x1+(x2-x1)/2, y1+(y2-y1)/2);
      t.rotate(Math.atan2(y2-y1, x2-x1));
      arrow.transform(t);
      g2.draw(arrow);
    }
  }

  public void Canonicalize() {

    // The parallel-wire check needs both ends, while each attached end checks for colinear wires
    // on its own.
    if (end1 != null && end2 != null) {
      end1.CheckForParallelWire(this, end2);
    }
    if (end1 != null) {
      end1.CheckForColinearWires();
    }
    if (end2 != null) {
      end2.CheckForColinearWires();
    }
  }

  public int GridSize() {
    return 8;	/* Wires should be 8 pixels apart... */
  }

  public boolean EditProperties(JFrame frame, int x, int y) {

    if (properties == null) {
      return false;
    }

    // Builds one editor per property and remembers each original value. If Show returns false, the
    // editors' values are written back, and each changed value is reported under a path such as
    // wire[@name="n1"]/property[@name="p"]/@value. The method then returns true.
    GuiDialog dialog = new GuiDialog(frame,
        "Properties for wire " + name, true);

    dialog.SetupGridBag();

    // Both maps are keyed by the property objects themselves, linking each property to its editor
    // and its old value across the two loops.
    HashMap objects = new HashMap();
    HashMap originalValues = new HashMap();
    Iterator iter = properties.values().iterator();
    while (iter.hasNext()) {
      InstanceProperty p = (InstanceProperty)iter.next();
      JComponent component = p.EditValue();

      objects.put(p, component);
      originalValues.put(p, p.GetValue());
      dialog.AddItem(p.getDescription(), p.getName(), component);
    }
    dialog.pack();
    if (!dialog.Show(x, y)) {
      MakeDirty();
      iter = properties.values().iterator();
      while (iter.hasNext()) {
        InstanceProperty p = (InstanceProperty)iter.next();
        p.SetValue((JComponent)objects.get(p));
	String newValue = p.GetValue();
	if (!newValue.equals(originalValues.get(p))) {
	  Reporter.valueChanged("wire[@name=\"" + name + "\"]/property[@name=\"" + p.getName() + "\"]/@value", newValue);
	}
      }
      InvalidateBoundingBox();
      Redraw();
      return true;
    }
    return false;
  }

  /**
   * The handle made with false drags end1, and the one made with true drags end2.
   */
  public void createControlHandles(ListObject list) {
    list.AddChild(new Handle(this, false));
    list.AddChild(new Handle(this, true));
  }

  final class Handle extends ControlHandle {
    boolean end;

    public Handle(DrawObject obj, boolean end) {
      super(obj);
      this.end = end;
    }

    public DrawObject Copy() {
      return new Handle(obj, end);
    }

    public void StartMoving(DrawObject who, boolean movingx, boolean movingy) {
      /* Splice selected end with a schmuck connection */
      ConnectionObject oldConnector = end ?  ((WireObject)obj).end2 : ((WireObject)obj).end1;
      ConnectionObject schmuck = new ConnectionObject(oldConnector.X(), oldConnector.Y());
      ((WireObject)obj).ReplaceConnection(oldConnector, schmuck);
      oldConnector.RemoveConnection(obj); /* Disconnect from Wire */
      schmuck.AddConnection(obj);	/* Connect to Wire */
      obj.parent.AddConnection(schmuck);
    }

    public void StopMoving() {

      WireObject wire = (WireObject)obj;
      // After the drag, the wire is canonicalized, then each non-null end runs CheckMerge.
      wire.Canonicalize();

      if (wire.end1 != null) wire.end1.CheckMerge();
      if (wire.end2 != null) wire.end2.CheckMerge();
    }

    Point2D getPosition() {
      ConnectionObject c = end ? ((WireObject)obj).end2 : ((WireObject)obj).end1;
      return new Point(c.X(), c.Y());
    }
    /**
     * Moves the dragged end's connection by the offset from its current position, truncating the
     * target to int: from (10,10) to (14.7,9.2) gives Place(4,-1). Move(0,0) then rebuilds the
     * wire's box from the connection.
     */
    public void updatePosition(double nx, double ny) {
      ConnectionObject c = end ? ((WireObject)obj).end2 : ((WireObject)obj).end1;
      c.Place((int)nx-c.X(), (int)ny-c.Y());
      obj.Move(0, 0);
    }
  }

}
