/*
 * Abstract base for schematic drawing objects. It holds an integer bounding box, selection and
 * move flags, a link to the next object and a parent list. It reports changes two ways: redraw
 * events through a GuiObservable, and bean property changes through a PropertyChangeSupport
 * created lazily. Subclasses supply Draw, Copy and UpdateBoundingBox; getBounds calls
 * UpdateBoundingBox whenever the box has been invalidated, and setBounds marks it valid again.
 * Place and Reshape call MakeDirty first, so an undo copy is taken before anything changes, then
 * redraw both the old and the new area.
 */
package org.galreto.schematic;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFrame;

import org.galreto.gui.GuiObservable;
import org.galreto.jade.JadeEvent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class DrawObject implements Cloneable {
  protected int x, y, width, height;  // is maintained in sync with bounding box
  // dirty: true if undo-replace has already been noted
  static final int TERMINAL_GRID=8;
  private Rectangle bounds = new Rectangle();

  public void createControlHandles(ListObject listObj) {
    // no default implementation
  }

  // An object is either a listObject or draw object. the parent
  // of a list object is the same as the parent of its constituent
  // list object. the parent list object can be computed recursively.
  ListObject parent = null;
  DrawObject next;  // next drawobject in list
    /**
     * False until setBounds runs; while false, getBounds rebuilds x, y, width and height through
     * UpdateBoundingBox.
     */
    protected boolean bboxValid = false;
    boolean selected = false;
    boolean movingX = false, movingY = false;
 
    GuiObservable observers = new GuiObservable();

    /**
     * Starts true, so MakeDirty records nothing for a new object until ClearDirty has reset it.
     */
    boolean dirty = true;
 
  public DrawObject() { }  

    // useful copy constructor
    public DrawObject(DrawObject copy)
    {
	this();
	// Uses getBounds so a stale box on the source is recomputed before it is read. The copy's own
	// bboxValid stays false, so its first getBounds recomputes the box anyway.
	Rectangle r = copy.getBounds();
	x = r.x;
	y = r.y;
	width = r.width;
	height = r.height;
    }

    protected JadeEvent Redraw() {
	return Redraw(null);
    }
    /**
     * Wraps this object and the area in a "redraw" event, passes it to the observers and returns
     * it; the no-argument form sends a null area.
     */
    protected JadeEvent Redraw(Rectangle area) {
	JadeEvent event = new JadeEvent(this, area,
					"redraw");
	observers.notifyObservers(event);
	return event;
    }

    public boolean setNotify(boolean newNotify) {
	return observers.setNotify(newNotify);
    }
    public void addObserver(Observer observer) {
	observers.addObserver( observer );
    }
    public void deleteObserver(Observer observer) {
	observers.deleteObserver( observer );
    }
    public Observable getObservable() { return observers; }

 public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
     // The support object is created by the first listener added; until then every
     // firePropertyChange overload does nothing.
     if (changeSupport == null) {
         changeSupport = new java.beans.PropertyChangeSupport(this);
     }
     changeSupport.addPropertyChangeListener(listener);
 }
 public synchronized void addPropertyChangeListener(String field,PropertyChangeListener listener) {
     if (listener == null) return;
     if (changeSupport == null) {
         changeSupport = new java.beans.PropertyChangeSupport(this);
     }
     changeSupport.addPropertyChangeListener(field,listener);
 }

 public void removePropertyChangeListener(PropertyChangeListener listener) {
     if (changeSupport != null) {
         changeSupport.removePropertyChangeListener(listener);
     }
 }
 public void removePropertyChangeListener(String field,PropertyChangeListener listener) {
     if (listener == null) return;
     if (changeSupport != null) {
         changeSupport.removePropertyChangeListener(field,listener);
     }
 }
 protected void firePropertyChange(String propertyName,Object oldValue, Object newValue) {
           if (changeSupport != null)
               changeSupport.firePropertyChange(propertyName, oldValue, newValue);
 }
 protected void firePropertyChange(String propertyName,boolean oldValue, boolean newValue) {
           if (changeSupport != null && oldValue != newValue)
               changeSupport.firePropertyChange(propertyName, Boolean.valueOf(oldValue), 
						Boolean.valueOf(newValue));
 }

 protected void firePropertyChange(PropertyChangeEvent evt) {
     if (changeSupport != null) {
	 changeSupport.firePropertyChange(evt);
     }
 }

 PropertyChangeSupport changeSupport;

    public abstract void Draw(Graphics2D g);
    public void DrawIcon(Graphics2D g, InstanceObject inst) { Draw(g); }
    public abstract DrawObject Copy();

    public void saveAsScript(PrintWriter out)
    {
    }

    protected void setBounds(Rectangle r) {
	setBounds(r.x, r.y, r.width, r.height);
    }
     protected void setBounds(int x, int y, int width, int height) {
	 this.x = x;  this.y = y; this.width = width; this.height = height;
	 // Saves the old flag so "bboxValid" fires only on an invalid-to-valid change. "bounds"
	 // carries null for both values, which PropertyChangeSupport still delivers.
	 boolean wasValid = bboxValid;
	 bboxValid = true;
	 firePropertyChange("bounds",null,null);
	 firePropertyChange("bboxValid",wasValid,true);
    }

    // forces UpdateBoundingBox on the next getBounds
    public void InvalidateBoundingBox() {
	if (bboxValid) {
	    bboxValid = false; firePropertyChange("bboxValid",true,false);
	}
    }
    protected abstract void UpdateBoundingBox();
    public Rectangle getBounds() {
	if (!bboxValid)
	    UpdateBoundingBox();
        // Returns a fresh Rectangle, so callers may change it without touching this object's
        // fields.
        return new Rectangle(x,y,width,height);
    }
    public boolean ContainedIn(Rectangle rect)
    {
	// Edges count as inside: a box at x 0 with width 10 is contained in a rect at x 0 with width
	// 10.
	if (x >= rect.x && x+width <= rect.x+rect.width &&
	    y >= rect.y && y+height <= rect.y+rect.height)
	    return true;
	return false;
    }

    public boolean Intersects(Rectangle2D rect) {
	return boundsIntersect(rect);
    }
    public boolean boundsIntersect(Rectangle2D r2)
    {
	// Touching edges count as intersecting: a box at x 0 with width 10, tested against a rect
	// starting at x 10, returns true.
	if ( x > r2.getX()+r2.getWidth() ||
	    x+width < r2.getX() ||
	    y > r2.getY()+r2.getHeight() ||
	    y+height < r2.getY() )
	    return false;
	return true;
    }

    public static void AddRect(java.awt.Rectangle dest, java.awt.Rectangle src)
    {
	// A rectangle with zero width and zero height counts as empty. An empty src adds nothing, and
	// an empty dest simply takes src. Otherwise dest grows to the union, so dest (0,0,10,10) plus
	// src (5,5,10,10) gives (0,0,15,15).
	if (src.width == 0 && src.height == 0)
	    return;
	if (dest.width == 0 && dest.height == 0) {
	    dest.setBounds(src);
	    return;
	}

	int x0 = Math.min(dest.x, src.x);
	int x1 = Math.max(dest.x+dest.width, src.x+src.width);
	int y0 = Math.min(dest.y, src.y);
	int y1 = Math.max(dest.y+dest.height, src.y+src.height);

	dest.setBounds(x0,y0,x1-x0,y1-y0);
    }
    
    public void ReplaceConnection(ConnectionObject oldCon, ConnectionObject newCon)
    {
    }
    public int PortOrientation() { return -1; }
    public int PortY() { return 0; }
    public String PortName() { return null; }
    
    public boolean EditProperties(JFrame parent, int mouseX, int mouseY) { return false; }
    
    public void Select(boolean set_or_toggle) {
	// Passing false always selects and passing true flips the state. The redraw and the "selected"
	// event fire only when the state actually changes.
	boolean was = selected;
	if (set_or_toggle==false)
	    selected = true;
	else
	    selected = !selected;
	if (was!=selected) {
	    Redraw();
	    firePropertyChange("selected",was,selected);
	}
    }

    public void StartMoving(DrawObject anchor, boolean horiz, boolean vert) {
	// Flags are ORed, so several StartMoving calls add axes until StopMoving clears both.
	movingX |= horiz;
	movingY |= vert;
    }
    public void StopMoving()
    {
	movingX = movingY = false;
    }
    public void Rotate(AffineTransform r) {
	InvalidateBoundingBox();
    }
    public void Move(int dx, int dy) {
	// Only axes enabled by StartMoving move. With only movingX set, Move(3,5) calls Place(3,0),
	// and Move(0,5) does nothing.
	if ((movingX&&dx!=0) || (movingY&&dy!=0)) {
	    int xOff=0, yOff=0;
	    if (movingX) xOff = dx;
	    if (movingY) yOff = dy;
	    Place(xOff, yOff);
	}
    }
    // Shifts the object by the given offset.
    public void Place(int offX, int offY)
    {
	// Runs before any field changes, so the undo copy taken in MakeDirty holds the old position.
	MakeDirty();
	
	// redraw area spans both the old and the new position
	Rectangle oldbbox = new Rectangle(x,y,width,height);
	// compute new top left corner
	int x0 = offX+x;
	// Grows the old box toward the offset so it covers both positions. For x 10, width 5 and
	// offset -3 this gives x 7, width 8, spanning 7..15, which covers both the old 10..15 and the
	// new 7..12.
	if (offX<0) { oldbbox.x += offX; oldbbox.width -= offX; } else oldbbox.width += offX;
	int y0 = offY+y;
	if (offY<0) { oldbbox.y += offY; oldbbox.height -= offY; } else oldbbox.height += offY;
	// An invalidated box is not shifted: it is recomputed from the moved object.
	if (bboxValid) setBounds(x0,y0,width,height); else Redraw();
	
	Redraw(oldbbox);
    }
    public void Reshape(Rectangle newRect) {
	MakeDirty();
	Redraw(getBounds());
	Redraw(newRect);
	setBounds(newRect);
    }
    public void ProcessNodes(java.util.Collection nodes) {}

    public void addNotify() {
      // Tells listeners the parent is set, marks the box stale so the next getBounds recomputes
      // it, then requests a full redraw.
      firePropertyChange("parent",null,parent);
	InvalidateBoundingBox();
	Redraw();
    }
    public void removeNotify() {
	// Clears selection and move state without sending a redraw or a "selected" event.
	selected = movingX = movingY = false;
	firePropertyChange("parent",parent,null);
    }

    protected void MakeDirty()
    {
	// Records nothing without a parent or outside a user action. Within one, only the first change
	// records an undo replacement holding a Copy of the unchanged object; later changes skip this
	// until ClearDirty resets the flag.
	if (parent==null || !parent.inUserAction())
	    return;

	if (!dirty) {
	    dirty = true;
	    parent.UndoListReplace(this, Copy());
	}
    }
    public void ClearDirty()
    {
	dirty = false;
    }
    public void Canonicalize() { }

    public int GridSize() { return 1; }
    public void domAddElements(Document doc, Element parent) {}
}
