package org.galreto.schematic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.galreto.gui.EditCanvas;
import org.galreto.gui.Transform;
import org.galreto.gui.UI;
import org.galreto.gui.UndoList;
import org.galreto.jade.Aspect;
import org.galreto.jade.JadeEvent;
import org.galreto.jade.Property;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 Utility class of lists of Drawobjects, common superclass of
 SchematicObject and InstanceObject
*/

class ListObject extends DrawObject implements Observer, PropertyChangeListener
{
  private Vector children, connections;
  private UndoList undoList, redoList;
  private Aspect aspect;
  int counter;
  String tempUndoName;

  /** Construct a ListObject with an aspect as its parent
   * @param aspect the parent aspect.
   */
  public ListObject(Aspect aspect)
  {
    this.aspect = aspect;
    this.children = new Vector();
    this.connections = new Vector();
    this.counter = 1;
  }

  /** Returns a unique name for this module.
   * @return the name.
   */
  public String UniqueID()
  {
    // Names run "$1", "$2", ... because the counter is post-incremented; Clear resets it so
    // numbering restarts at "$1".
    return "$"+String.valueOf(counter++);
  }

  // **********************************************************************
  // Utility methods
  // **********************************************************************

  /** Returns the current grid size for this module.
   * @return the grid size, expressed as 2**n.
   */
  public int GridSize()
  {
    // Only selected children and connections count, so with nothing selected the result is 0.
    DrawObject object;
    int grid;
    grid = 0;
    for (Enumeration e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object.selected)
	grid = Math.max(grid,object.GridSize());
    }
    for (Enumeration e = connections() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object.selected)
	grid = Math.max(grid,object.GridSize());
    }
    return grid;
  }

  /** Return the components of this class.
   * @return a vector of components.
   */
  public Vector getChildren()
  {
    return children;
  }

  // **********************************************************************
  // Xml I/O
  // **********************************************************************

  /** Dump this module as a Python script using the specified writer.
   * @param writer the writer to use.
   */
  public void saveAsScript(PrintWriter writer)
  {
    Enumeration e;
    DrawObject object;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      object.saveAsScript(writer);
    }
  }

  /** Convert the current module into XML and append it to the element.
   * @param document the XML document.
   * @param element the element on which it should be appended.
   */
  public void domAddElements(Document document,Element element)
  {
    Enumeration e;
    DrawObject object;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      object.domAddElements(document,element);
    }
  }

  /** Add the components in this module to the XML document.
   * @param document          the XML document.
   * @param parent            the parent of the new nodes.
   * @param prefix            the pathname in the overall design of these components.
   * @param globals           the global node names found so far.
   * @param usedModules       a map of the modules used by this design.
   * @param portMap           a map of the terminal names to the nodes they connect to outside.
   */
  public void domAddComponents(Document document,Node parent,String prefix,Collection globals,Map usedModules,Map portMap)
  {
    // Order matters: names are cleared first, then instances name the nodes they touch, and only
    // connections still unnamed after that get a generated name.
    Enumeration e;
    DrawObject object;

    // priming
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ((ConnectionObject) e.nextElement()).clearNames();
    }

    // assign names to nodes on instances
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object instanceof InstanceObject)
	globals = ((InstanceObject) object).setNodeNames(prefix,globals,portMap);
    }

    // give all unnamed nodes new names
    int count = 1;
    // TODO Have to handle the possibility theere are no parent aspect...
    String unique = "$";
    // With prefix "top.a" generated names are "top.a.$1", "top.a.$2"; with an empty prefix they
    // are "$1", "$2". This count starts at 1 on every call and is separate from counter.
    if (prefix.length() > 0)
      unique = prefix + "." + unique;
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ConnectionObject conn = (ConnectionObject) e.nextElement();
      if (conn.names == null)
	conn.AssignNodeName(unique + (count++));
    }

    // add module name
    Element components = document.createElement("components");
    parent.appendChild(components);
    // This dereferences aspect without the null check used elsewhere, so an aspect is required
    // here.
    components.setAttribute("module",aspect.module.FullName());
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object instanceof InstanceObject)
      {
	InstanceObject instance = (InstanceObject) object;
	instance.domAddInstances(document,components,prefix,globals);
      }
    }
  }

  // **********************************************************************
  // Draw object operations
  // **********************************************************************

  /** Move an object on the screen by only one end.
   * @param dx The x displacement.
   * @param dy The y displacement.
   */
  public void Move(int dx,int dy)
  {
    Enumeration e;
    // Only objects flagged by StartMoving move; the bounding box is invalidated once after both
    // passes.
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ConnectionObject conn = (ConnectionObject) e.nextElement();
      if (conn.movingX || conn.movingY)
	conn.Move(dx,dy);
    }
    for (e = children() ; e.hasMoreElements() ;)
    {
      DrawObject object = (DrawObject) e.nextElement();
      if (object.movingX || object.movingY)
	object.Move(dx,dy);
    }
    InvalidateBoundingBox();
  }

  /** Copy an Aspect (not allowed)
   * @return Throw an UnsupportedOperationException.
   */
  public DrawObject Copy()
  {
    throw new UnsupportedOperationException("Can't copy this");
  }

  /** Rotate all the selected objects in the list about their geometric center.
   * @param canvas  the current canvas
   * @param angle   the angle in 0.1 degrees, positive counterclockwise if the y-axis points up.
   */
  public void Rotate(EditCanvas canvas,int angle)
  {
    Enumeration e;
    DrawObject object;
    Vector list = new Vector();
    Rectangle bb = new Rectangle();
    // Removing from the vector while enumerating it could skip elements, so the enumeration
    // restarts after each removal. Removed objects are gone from children, so each selected object
    // is taken once.
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object.selected)
      {
	list.addElement(object);
	// bb collects the old bounds so the final redraw also clears the old positions.
	AddRect(bb,object.getBounds());
	object.MakeDirty();
	RemoveChild(object);
	e = children();
      }
    }
    // Nothing selected means no redraw and no aspect notification.
    if (list.size() == 0)
      return;

    // The pivot is the grid-snapped centre of the combined bounds of the selection.
    int cx = canvas.OnGrid(bb.x+bb.width/2),
	cy = canvas.OnGrid(bb.y+bb.height/2);
    AffineTransform mat = new Transform(cx,cy,angle,1.0).toAffineTransform();
    // The translate is applied to points first, so the centre moves to the origin, is rotated, and
    // then moves back to (cx,cy).
    mat.translate(-cx,-cy);
    for (int i = list.size()-1 ; i >= 0 ; --i)
    {
      object = (DrawObject) list.elementAt(i);
      object.Rotate(mat);
      AddChild(object);
      object.Select(false);
    }
    // bb now spans both old and new extents, so one redraw covers the whole change.
    AddRect(bb,getBounds());
    InvalidateBoundingBox();
    JadeEvent evt = Redraw(bb);
    if (aspect != null)
      aspect.AspectChanged(evt);
  }

  /** Cut a list of objects.
   * @param list  the target for the cut items, and if null, they are deleted.
   */
  public void Cut(ListObject list)
  {
    DrawObject object;
    // The loop runs backwards over a shrinking vector. The clamp keeps i in range if a removal
    // takes more than one element out of children.
    for (int i = children.size()-1 ; i >= 0 ; --i)
    {
      if (i >= children.size())
	i = children.size()-1;
      object = (DrawObject)children.elementAt(i);
      if (object.selected)
      {
	RemoveChild(object);
	if (list != null)
	  list.AddChild(object.Copy());
      }
    }
    InvalidateBoundingBox();
  }

  /** Copy a list of objects.
   * @param list  the target for the copy.
   */
  public void Copy(ListObject list)
  {
    Enumeration e;
    DrawObject object;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object.selected)
      {
	DrawObject copy = object.Copy();
	list.AddChild(copy);
	copy.Select(false);
      }
    }
  }

  /** Paste the objects in list at x,y (relative offset).
   * @param list  the clipboard.
   * @param dx    the x offset.
   * @param dy    the y offset.
   */
  public void Paste(ListObject list,int dx,int dy)
  {
    Enumeration e;
    DrawObject object;
    for (e = list.children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      // Wires go through NewWire rather than Copy, so a zero-length wire is dropped. The clipboard
      // itself is left unchanged, so it can be pasted again.
      if (object instanceof WireObject)
      {
	WireObject wire = (WireObject) object;
	NewWire(wire.x1+dx,wire.y1+dy,wire.x2+dx,wire.y2+dy,true);
      }
      else
      {
	DrawObject copy = object.Copy();
	copy.Place(dx,dy);
	AddChild(copy);
	copy.Select(false);
      }
    }
  }

  /** Set up for object motion.
   */
  public void StartMotion()
  {
    Enumeration e;
    DrawObject object;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object.selected)
	object.StartMoving(null,true,true);
    }
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ConnectionObject conn = (ConnectionObject) e.nextElement();
      if (conn.selected)
	conn.StartMoving(null,true,true);
    }
  }

  /** Search for all new relevant splits on a connection object
   * @param conn the connection object.
   */
  public boolean SearchForSplits(ConnectionObject conn)
  {
    DrawObject object;
    boolean changed;
    changed = false;
    if (conn != null)
    {
      int x = conn.X(), y = conn.Y();
      // The walk follows the next links set by VectorAsList, not the vector, so it visits only the
      // objects linked when the chain was built.
      for (object = VectorAsList(children) ; object != null ; object = object.next)
      {
	if (object instanceof WireObject && ((WireObject) object).Cut(x,y))
	{
	  ((WireObject) object).Split(conn);
	  changed = true;
	}
      }
    }
    return changed;
  }

  /** Search for all new relevant splits on all connection objects
   */
  public boolean SearchForAllSplits()
  {
    boolean changed = false;
    for (Enumeration e = connections() ; e.hasMoreElements() ;)
      changed = changed | SearchForSplits((ConnectionObject) e.nextElement());
    return changed;
  }

  /** Move the object back to a minimum surface condition */
  public void Canonicalize()
  {
    for (DrawObject object = VectorAsList(children) ; object != null ; object = object.next)
    {
      // An object canonicalized earlier in the walk can detach a later one; detached objects keep
      // their chain link, so the parent check skips them.
      if (object.dirty && object.parent != null)
      {
	object.Canonicalize();
      }
    }
    SearchForAllSplits();
  }

  /** Convert a vector to a list of objects
   * @param vector a vector of objects
   */
  public DrawObject VectorAsList(Vector vector)
  {
    // This overwrites the next field of every element, so a nested call on the same objects
    // relinks them. An empty vector gives null.
    DrawObject first = null, object;
    for (int i = vector.size()-1 ; i >= 0 ; --i)
    {
      object = (DrawObject) vector.elementAt(i);
      object.next = first;
      first = object;
    }
    return first;
  }

  /** Finish the motion.
   */
  public void EndMotion()
  {
    DrawObject object;
    // The chain holds only connections, which the cast relies on. A connection that stayed still
    // may now lie on a wire that moved, so it is searched for splits.
    for (ConnectionObject conn = (ConnectionObject) VectorAsList(connections) ; conn != null ; conn = (ConnectionObject) conn.next)
    {
      if (conn.movingX || conn.movingY)
	conn.StopMoving();
      else
	SearchForSplits(conn);
    }
    for (object = VectorAsList(children) ; object != null ; object = object.next)
      if (object.movingX || object.movingY)
	object.StopMoving();
  }

  /**
   * Unselect all objects (lazily).
   */
  public void UnselectAll()
  {
    Enumeration e;
    DrawObject object;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      // Select is called only on objects already selected; the rest are left untouched.
      if (object.selected)
	object.Select(true);
    }
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ConnectionObject conn = (ConnectionObject) e.nextElement();
      if (conn.selected)
	conn.Select(true);
    }
  }

  /**
   * Check if there is a selected object.
   * @return Whether there is any children which is selected.
   */
  public boolean Selections()
  {
    Enumeration e;
    for (e = children() ; e.hasMoreElements() ;)
    {
      if (((DrawObject) e.nextElement()).selected)
	return true;
    }
    for (e = connections() ; e.hasMoreElements() ; )
    {
      if (((ConnectionObject) e.nextElement()).selected)
	return true;
    }
    return false;
  }

  /**
   * Select all of the objects in a given area.
   * @param bb the bounding box of the area.
   */
  public void SelectArea(Rectangle bb)
  {
    Enumeration e;
    DrawObject object;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      // Only children are tested; connections are never area-selected.
      if (! object.selected && object.ContainedIn(bb))
	object.Select(false);
    }
  }

  /**
   * Draw method.
   * @param g The Graphics2D.
   */
  public void Draw(Graphics2D g)
  {
    Enumeration e;
    DrawObject object;
    Rectangle clipRect = g.getClipBounds();
    // Draw the components
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      // A null clip means the whole list is drawn.
      if (clipRect == null || object.boundsIntersect(clipRect))
      {
	Color c = object.selected ? UI.SELECTCOLOR : Color.black;
	g.setColor(c);
	// A NullPointerException from one object is printed and its bounds are drawn in blue, so the
	// remaining objects still paint.
	try
	{
	  object.Draw(g);
	}
	catch (NullPointerException ex)
	{
	  ex.printStackTrace();
	  g.setColor(Color.blue);
	  g.draw(object.getBounds());
	}
      }
    }
    // Draw the connections
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ConnectionObject conn = (ConnectionObject) e.nextElement();
      if (clipRect == null || conn.boundsIntersect(clipRect))
      {
	Color c = conn.selected ? UI.SELECTCOLOR : Color.black;
	g.setColor(c);
	try
	{
	  conn.Draw(g);
	}
	catch (NullPointerException ex)
	{
	  ex.printStackTrace();
	  g.setColor(Color.blue);
	  g.draw(conn.getBounds());
	}
      }
    }
  }
  /**
   * Print method.
   * @param g The Graphics2D.
   */
  public void Print(Graphics2D g)
  {
    Enumeration e;
    DrawObject object;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      // Unlike Draw, there is no clipping, no selection colour and no exception guard here.
      object.Draw(g);
    }
    for (e = connections() ; e.hasMoreElements() ;)
    {
      object = (ConnectionObject) e.nextElement();
      object.Draw(g);
    }
  }

  /**
   * Draw iconified method.
   * @param g The Graphics2D.
   * @param instance The InstanceObject.
   */
  public void DrawIcon(Graphics2D g,InstanceObject instance)
  {
    Enumeration e;
    DrawObject object;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      // Terminals are not drawn in the icon view.
      if (! (object instanceof TerminalObject))
	object.DrawIcon(g,instance);
    }
  }


  // **********************************************************************
  // Selected object operations
  // **********************************************************************

  /**
   * Add a new wire to the current aspect.
   * @param x1      the x location of the first point.
   * @param y1      the y location of the first point.
   * @param x2      the x location of the second point.
   * @param y2      the y location of the second point.
   * @param select  whether to unselect the other objects or not.
   * @return the new wire.
   */
  public WireObject NewWire(int x1,int y1,int x2,int y2,boolean select)
  {
    // A zero-length wire is rejected with a message and null.
    if (x1 == x2 && y1 == y2)
    {
      System.out.println("0 length wire in " + aspect + " x=" + x1+ " y=" + y1);
      return null;
    }
    WireObject wire = new WireObject(x1,y1,x2,y2);
    AddChild(wire);
    if (select)
      wire.Select(false);
    // If AddChild leaves the wire without a parent, the caller gets null.
    if (wire.parent != null)
      return wire;
    else
      return null;
  }

  /**
   * Add a child object.
   */
  public void AddChild(DrawObject object)
  {
    // An object must be removed from its old list before it is added here.
    if (object.parent != null)
      throw new IllegalArgumentException("Object " + object + " already has a parent");
    children.addElement(object);
    // parent and both listeners are set before addNotify runs, so addNotify sees this list as the
    // parent.
    object.parent = this;
    object.addObserver(this);
    object.addPropertyChangeListener(this);
    // This updates objects that need connection data
    object.addNotify();
    object.Redraw();
    InvalidateBoundingBox();
  }

  /**
   * Remove a child object.
   * @param  object  the object to remove.
   */
  public void RemoveChild(DrawObject object)
  {
    // removeNotify runs while the object is still a child with its parent set; the redraw uses its
    // bounds after removal.
    object.removeNotify();
    children.removeElement(object);
    object.parent = null;
    object.removePropertyChangeListener(this);
    object.deleteObserver(this);
    Redraw(object.getBounds());
    InvalidateBoundingBox();
  }

  /**
   * Check if there is any child left.
   * @return Whether there is any child left.
   */
  public boolean Empty()
  {
    return children.size() == 0;
  }

  /**
   * Clean the module.
   */
  public void Clear()
  {
    Enumeration e;
    DrawObject object;
    // Objects are unhooked directly rather than through RemoveChild, so no redraw is issued per
    // object.
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      object.removeNotify();
      object.parent = null;
      object.removePropertyChangeListener(this);
      object.deleteObserver(this);
    }
    children.removeAllElements();
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ConnectionObject conn = (ConnectionObject) e.nextElement();
      conn.removeNotify();
      conn.parent = null;
      conn.removePropertyChangeListener(this);
      conn.deleteObserver(this);
    }
    connections.removeAllElements();
    counter = 1;                      // Reset the naming counter
    InvalidateBoundingBox();
  }

  /**
   * Select all objects.
   */
  public void SelectAll()
  {
    Enumeration e;
    for (e = children() ; e.hasMoreElements() ;)
    {
      ((DrawObject) e.nextElement()).Select(false);
    }
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ((ConnectionObject) e.nextElement()).Select(false);
    }
  }

  /**
   * Find the child which intersects the given area.
   * @param area the area.
   * @return the child or null
   */
  public DrawObject LocateChild(Rectangle2D area)
  {
    Enumeration e;
    DrawObject result = null, object;
    double bestArea;
    bestArea = Double.POSITIVE_INFINITY;
    // Connections take priority over any child.
    for (e = connections() ; e.hasMoreElements() ;)
    {
      object = (ConnectionObject) e.nextElement();
      if (object.Intersects(area))
	return object;
    }
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object.Intersects(area))
      {
	// A terminal is returned at once; for an instance, the located object inside it is what gets
	// compared.
	if (object instanceof TerminalObject)
	  return object;
	if (object instanceof InstanceObject)
	  object = ((InstanceObject) object).LocateChild(area);
	Rectangle bb = object.getBounds();
	// The smallest bounding box wins, e.g. a 10x4 box (40) beats a 20x20 box (400). The infinite
	// start lets the first hit always win.
	int candidateArea = bb.width * bb.height;
	if (candidateArea < bestArea)
	{
	  bestArea = candidateArea;
	  result = object;
	}
      }
    }
    return result;
  }

  // **********************************************************************
  // Connection object operations
  // **********************************************************************

  /**
   * Add a connection.
   * @param conn the connection.
   */
  public void AddConnection(ConnectionObject conn)
  {
    // Unlike AddChild, only the observer is registered here, with no property listener and no
    // addNotify.
    connections.addElement(conn);
    conn.parent = this;
    conn.addObserver(this);
    InvalidateBoundingBox();
  }

  /**
   * Remove a connection.
   */
  public void RemoveConnection(ConnectionObject conn)
  {
    connections.removeElement(conn);
    conn.deleteObserver(this);
    InvalidateBoundingBox();
  }

  /**
   * Count the number of connections.
   * @return the number of connections.
   */
  public int CountConnections()
  {
    return connections.size();
  }

  /**
   * Find a property given the actual object.
   * @param  property  the property to locate.
   * @return the property object or null.
   */
  public PropertyObject FindPropertyObject(Property property)
  {
    Enumeration e;
    DrawObject object;
    PropertyObject pobj;
    for (e = children() ; e.hasMoreElements() ;)
    {
      object = (DrawObject) e.nextElement();
      if (object instanceof PropertyObject)
      {
	pobj = (PropertyObject) object;
	// Matching is by identity, not by name.
	if (pobj.property == property)
	  return pobj;
      }
    }
    return null;
  }

  /**
   * Search for a connection at the specified location, creating a new one if necessary.
   * @param x  the x location.
   * @param y  the y location.
   * @return the connection object marked as modified.
   */
  public ConnectionObject FindConnection(int x,int y)
  {
    // This never returns null: the first connection at the location is returned, or a new one is
    // created and added.
    Enumeration e;
    for (e = connections() ; e.hasMoreElements() ;)
    {
      ConnectionObject object = (ConnectionObject) e.nextElement();
      if (object.AtLocation(x,y))
	return object;
    }
    ConnectionObject object = new ConnectionObject(x,y);
    AddConnection(object);
    return object;
  }


  // **********************************************************************
  // Bounding box stuff
  // **********************************************************************

  /**
   * Update internal bounding box.
   */
  public void UpdateBoundingBox()
  {
    Rectangle r = new Rectangle();
    Enumeration e;
    for (e = children() ; e.hasMoreElements() ;)
      AddRect(r,((DrawObject) e.nextElement()).getBounds());
    for (e = connections() ; e.hasMoreElements() ;)
      AddRect(r,((ConnectionObject) e.nextElement()).getBounds());
    setBounds(r);
    bboxValid = true;
  }

  // **********************************************************************
  // Event handling
  // **********************************************************************

  /**
   * Handle a property change.
   * @param e the property change event.
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    String name = e.getPropertyName();
    Object newvalue = e.getNewValue();
    // Only an invalidation, sent as the Boolean.FALSE instance, is acted on; every event is still
    // passed upward.
    if ("bboxValid".equals(name) && Boolean.FALSE == newvalue)
      InvalidateBoundingBox();
    firePropertyChange(e);
  }

  /**
   * Update the observers.
   * @param observable The observable.
   * @param object A parameter.
   */
  public void update(Observable observable,Object object)
  {
    observers.notifyObservers(object);
    if (aspect != null)
      aspect.AspectChanged(object);
  }

  // **********************************************************************
  // Childrens accessors
  // **********************************************************************

  /**
   * Return the elements.
   */
  public Enumeration children()
  {
    // The enumeration is over the live vector, so callers that modify children while iterating
    // must restart it, as Rotate does.
    return children.elements();
  }

  /**
   * Return the connections.
   */
  public Enumeration connections()
  {
    return connections.elements();
  }

  // **********************************************************************
  // Undo/redo stuff
  // **********************************************************************

  /**
   * Start a user action for undo
   */
  public void StartUserAction(String name)
  {
    Enumeration e;
    for (e = children() ; e.hasMoreElements() ;)
    {
      ((DrawObject) e.nextElement()).ClearDirty();
    }
    // The snapshot is a clone of the vector holding the same objects, and any new action discards
    // the redo history.
    undoList = new UndoList(name,(Vector) children.clone(),undoList);
    redoList = null;
    tempUndoName = name;
  }

  /**
   * Stop a user action for undo.
   */
  public void StopUserAction()
  {
    Canonicalize();
    tempUndoName = null;
  }

  /**
   * Check if the current action is undoable.
   * @return whether in a user action.
   */
  public boolean inUserAction()
  {
    return tempUndoName != null;
  }

  /**
   * Check if we can undo/redo.
   * @param redo undo or redo.
   * @return whether to undo or redo.
   */
  public boolean CanUndoRedo(boolean redo)
  {
    return (redo ? redoList : undoList) != null;
  }

  /**
   * Undo/redo action.
   * @param redo undo or redo.
   */
  public void UndoRedo(boolean redo)
  {
    UndoList entry;
    Vector list;
    if (! CanUndoRedo(redo))
    {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    if (redo)
    {
      entry = redoList;
      list = entry.list;
      // The current children are pushed onto the opposite list before restoring, so undo and redo
      // can alternate.
      undoList = new UndoList(entry.name,(Vector) children.clone(),undoList);
      redoList = entry.next();
    }
    else
    {
      entry = undoList;
      list = entry.list;
      redoList = new UndoList(entry.name,(Vector) children.clone(),redoList);
      undoList = entry.next();
    }
    // Notification is suspended during the rebuild so the aspect receives one change event at the
    // end.
    if (aspect != null)
      aspect.setNotify(false);
    // Clear also drops every connection, and only children are re-added; AddChild's addNotify is
    // where objects pick up connection data.
    Clear();

    Enumeration e;
    for (e = list.elements() ; e.hasMoreElements() ;)
      AddChild((DrawObject) e.nextElement());
    InvalidateBoundingBox();
    JadeEvent evt = Redraw();
    if (aspect != null)
    {
      aspect.setNotify(true);
      aspect.AspectChanged(evt);
      aspect.UpdateTimestamp();
    }
  }

  /**
   * Update undo list.
   */
  public void UndoListReplace(DrawObject oldObject,DrawObject newObject)
  {
    UndoList list;
    // Every undo snapshot that holds oldObject is updated in place; redo snapshots are not
    // updated, only a warning is printed.
    for (list = undoList ; list != null ; list = list.next())
    {
      Vector vec = list.list;
      int n = vec.indexOf(oldObject);
      if (n != -1)
	vec.setElementAt(newObject,n);
    }
    if (redoList != null)
      System.err.println("UndoListReplace: redoList non-null!");
  }

}  // class ListObject
