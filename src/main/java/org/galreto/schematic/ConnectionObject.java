package org.galreto.schematic;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.galreto.gui.UI;

// A connection node at a point where wires and instance pins meet.
// Every wire end is attached to one of these; there may be more than
// two things at a node.
class ConnectionObject extends DrawObject {
  static final int RADIUS = 2;		// Radius of the connection node.
  List connections = new ArrayList();	// List of wires and instances.
  /**
   * Must equal the number of InstanceObjects in connections; AddConnection and RemoveConnection
   * keep the two in step.
   */
  int ninstances = 0;		// Number of instances in the list.
  Rectangle temp = new Rectangle();
  ArrayList names = null;

  public ConnectionObject(int xx, int yy) {
    super();
    // The 4x4 box is centred on (xx,yy). X() and Y() add RADIUS back, and AtLocation compares the
    // corner.
    setBounds(xx - RADIUS, yy - RADIUS, RADIUS*2, RADIUS*2);
  }

  /**
   * Token 1 is the node name; tokens 2 and 3 are the centre coordinates.
   */
  public ConnectionObject(ArrayList tok) {
    super();
    names = new ArrayList();
    names.add((String) tok.get(1));
    setBounds(UI.ReadInt(tok.get(2)) - RADIUS,
              UI.ReadInt(tok.get(3)) - RADIUS, RADIUS*2, RADIUS*2);
  }

  public DrawObject Copy() {
    throw new UnsupportedOperationException("Can't copy");
  }

  public String toString() {
    return "Connection#" + connections.size() + "["
              + X() + "," + Y() + "]";
  }

  // Takes over all connections of the given node, which is then removed.
  public void Merge(ConnectionObject or) {
    // Each object moves over to this node and is re-pointed from or to this, then or is dropped
    // from the parent.
    int size = or.connections.size();
    for (int i = 0; i < size; ++i) {
      DrawObject obj = (DrawObject) or.connections.get(i);
      AddConnection(obj);
      obj.ReplaceConnection(or, this);
    }
    if (or.selected)
      Select(false);
    or.parent.RemoveConnection(or);
  }

  public boolean AtLocation(int xx, int yy) {
    return xx - RADIUS == x && yy - RADIUS == y;
  }

  public int X() {return x + RADIUS;}
  public int Y() {return y + RADIUS;}

  public void AddConnection(DrawObject conn) {
    connections.add(conn);
    if (conn instanceof InstanceObject) ++ninstances;
    // Draw only changes look between 1, 2 and 3 or more connections, so counts above 3 need no
    // repaint.
    if (connections.size() <= 3)
      Redraw();
  }

  // Removes the wires other than towire that run from this node to end.
  public void CheckForParallelWire(WireObject towire, ConnectionObject end) {
    // The scan restarts after each removal because removing a wire can change this list while it
    // is being indexed.
    for (boolean found = true; found;) {
      found = false;
      for (int i = 0; i < connections.size(); ++i) {
        DrawObject conn = (DrawObject) connections.get(i);
        if (conn instanceof WireObject) {
          WireObject wo = (WireObject) conn;
          if (wo.OtherEnd(this) != end) continue;
          if (towire == wo) continue;
          parent.RemoveChild(wo);
          found = true;
          break;
        }
      }
    }
  }

  // If there are only two wires connected here, and this isn't an instance node,
  // then see if they are colinear and can be merged.
  public void CheckForColinearWires() {
    if ((connections.size() == 2) && (ninstances == 0)) {
      DrawObject d1 = (DrawObject) connections.get(0),
                 d2 = (DrawObject) connections.get(1);
      // The casts hold because ninstances is 0, so both connections are wires.
      if (((WireObject) d1).Slope() != ((WireObject) d2).Slope()) return;
      int x0 = X(), y0 = Y();
      int x1 = ((WireObject) d1).OtherX(this);
      int y1 = ((WireObject) d1).OtherY(this);
      int x2 = ((WireObject) d2).OtherX(this);
      int y2 = ((WireObject) d2).OtherY(this);
      // Both wires go the same way: the shorter one overlaps the longer one.
      if ((x1 - x0)*(x2 - x0) >= 0 && (y1 - y0)*(y2 - y0) >= 0) {
        parent.RemoveChild((((WireObject) d1).Length() > ((WireObject) d2).Length()) ? d2 : d1);
        return;
      }
      ((WireObject) d1).Extend(this, ((WireObject) d2).OtherEnd(this));
      parent.RemoveChild(d2);
    }
  }

  // Merges with another resting node at the same place, or else
  // looks for wires that this node splits.
  public void CheckMerge() {
    int myX = X(), myY = Y();
    for (Enumeration it = parent.connections(); it.hasMoreElements();) {
      ConnectionObject node = (ConnectionObject) it.nextElement();
      if (this == node) continue;
      // Nodes still being dragged are skipped, so merging happens only once they come to rest.
      if (node.movingX || node.movingY) continue;
      if (myX == node.X() && myY == node.Y()) {
        Merge(node);
        return;
      }
    }
    parent.SearchForSplits(this);
  }

  public void ReplaceConnection(DrawObject oldc, DrawObject newc) {
    int size = connections.size();
    // Searches from the end and replaces only the last match.
    while (--size >= 0) {
      if (connections.get(size) == oldc) {
        connections.set(size, newc);
        return;
      }
    }
  }

  // Disconnect a wire or instance from this node.
  public void RemoveConnection(DrawObject which) {
    connections.remove(which);
    if (which instanceof InstanceObject) --ninstances;
    // A node with nothing attached removes itself from its parent.
    if (connections.isEmpty())
      parent.RemoveConnection(this);
    else if (connections.size() <= 3)
      Redraw(null);
  }

  public void StartMoving(DrawObject from, boolean isX, boolean isY) {
    // Recursion stops once this node already moves along the requested axes, so loops of wires and
    // nodes end.
    if ((isX && !movingX) || (isY && !movingY)) {
      movingX |= isX; movingY |= isY;
      for (int i = 0; i < connections.size(); ++i)
        ((DrawObject) connections.get(i)).StartMoving(this, isX, isY);
    }
  }

  // See if we need to merge, then have the connected wires
  // recompute their bounding boxes.
  public void StopMoving() {
    super.StopMoving();
    CheckMerge();
    for (int i = 0; i < connections.size(); ++i) {
      DrawObject d = (DrawObject) connections.get(i);
      if (d instanceof WireObject)
        d.InvalidateBoundingBox();
    }
  }

  /**
   * The bounds are fixed by setBounds, so there is nothing to recompute.
   */
  protected void UpdateBoundingBox() {bboxValid = true;}

  public void Draw(Graphics2D g) {
    int size = connections.size();
    // Open circle for a loose end, nothing for a plain two-wire joint, and a filled dot when
    // selected or at three or more.
    if (size < 2) {
      g.drawOval(x, y, width, height);
    } else if (size == 2 && !selected) {
      // Nothing -- the pair of wires are traced.
    } else {
      g.fillOval(x, y, width, height);
    }
  }

  public void AssignNodeName(Object obj) {
    ArrayList list = obj instanceof ArrayList ? (ArrayList) obj : UI.ExpandNodeName((String) obj);
    // The first assignment spreads the same list to each wire's far end. Propagation stops when it
    // returns here, because names is then that very list.
    if (names == null) {
      names = list;
      for (int i = 0; i < connections.size(); ++i) {
        DrawObject o = (DrawObject) connections.get(i);
        if (o instanceof WireObject)
          ((WireObject) o).OtherEnd(this).AssignNodeName(names);
      }
    } else if (list != names) {
      // Lists with the same names are kept without change; any other list is reported.
      if (list.size() == names.size()) {
        int i = list.size() - 1;
        while (i >= 0 && ((String) list.get(i)).equals((String) names.get(i))) --i;
        if (i < 0) return;
      }
      System.out.println("oops, assigning different names to " + this);
    }
  }
  public int GridSize() {return TERMINAL_GRID;}
  /**
   * The index wraps, so with 2 names getName(3) returns the second. names must be set and
   * non-empty.
   */
  public String getName(int i) {return (String) names.get(i%names.size());}
  public ArrayList getNames() {return names;}
  public void clearNames() {names = null;}

}
