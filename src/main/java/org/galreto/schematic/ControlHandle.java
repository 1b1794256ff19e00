/*
 * Abstract square handle drawn over another object at a position the subclass supplies and moved
 * through updatePosition. Its size is fixed in screen units: the static scale set by
 * setNewTransform is shared by every handle, and each handle rebuilds its bounds lazily when that
 * scale differs from the one it last used. Between addNotify and removeNotify it listens to the
 * object's property changes, repainting when the object's bounds change and removing itself when
 * the object is deselected or its parent changes.
 */
package org.galreto.schematic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

// A small handle drawn over another object; it removes itself when
// that object is deselected or loses its parent.
abstract class ControlHandle extends DrawObject implements PropertyChangeListener {
  /**
   * Half-width of the handle in screen units.
   */
  static final double size = 3.0;
  static double newScaleX, newScaleY;
  DrawObject obj;
  /**
   * Scale used for the current bounds; a mismatch with the static scale marks them stale.
   */
  double lastScaleX, lastScaleY;
  Rectangle2D drawbounds;

  public ControlHandle(DrawObject obj) { super(); this.obj = obj; }
  abstract Point2D getPosition();
  abstract void updatePosition(double x, double y);

  public void addNotify() { obj.addPropertyChangeListener(this); }
  public void removeNotify() { obj.removePropertyChangeListener(this); }

  public Rectangle getBounds() {
    if (lastScaleX != newScaleX || lastScaleY != newScaleY) UpdateBoundingBox();
    return super.getBounds();
  }
  public void UpdateBoundingBox() {
    lastScaleX = newScaleX;
    lastScaleY = newScaleY;
    Point2D p = getPosition();
    double x = p.getX(), y = p.getY();
    // With a scale of 2, xs is 1.5, giving a 3-unit square in object coordinates, which is 6
    // pixels on screen.
    double xs = size/lastScaleX, ys = size/lastScaleY;
    drawbounds = new Rectangle2D.Double(x - xs, y - ys, 2*xs, 2*ys);
    setBounds(drawbounds.getBounds());
  }
  /**
   * getBounds is called for its refresh, then the exact double rectangle is tested rather than the
   * integer bounds.
   */
  public boolean Intersects(Rectangle2D r) { getBounds(); return r.intersects(drawbounds); }
  public void propertyChange(PropertyChangeEvent e) {
    String propertyName = e.getPropertyName();
    if ("bounds".equals(propertyName)) {
      // Repaints the old area, marks the bounds stale, then repaints the new area.
      Redraw(getBounds());
      InvalidateBoundingBox();
      Redraw();
    } else if ("selected".equals(propertyName)) {
      if (e.getNewValue() == Boolean.FALSE)
        parent.RemoveChild(this);
    } else if ("parent".equals(propertyName)) {
      parent.RemoveChild(this);
    }
  }
  static public void setNewTransform(AffineTransform t) {
    newScaleX = t.getScaleX();
    newScaleY = t.getScaleY();
  }
  public void Draw(Graphics2D g) {
    g.setColor(new Color(164,178,193,170));
    // drawbounds is null until the first update, so the first draw always builds it.
    if (lastScaleX != newScaleX || lastScaleY != newScaleY || drawbounds == null)
      UpdateBoundingBox();
    g.fill(drawbounds);
  }

}
