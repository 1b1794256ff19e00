/*
 * Models one drawable shape (a line, a plain, round-cornered or oval outline, a filled form of
 * those three, or a quarter-oval arc) by two stored points, pt1 and pt2. Every operation works on
 * those points. The constructors set them from a size or an XML element, while Place, Rotate and
 * handle drags move them. toShape turns them into a java.awt.geom shape for Draw and Intersects.
 * Each change invalidates the bounding box so UpdateBoundingBox can rebuild it from the points,
 * and domAddElements writes them out in the form the Element constructor reads.
 */
package org.galreto.schematic;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

import org.galreto.jade.LoadException;
import org.galreto.jade.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//
//----- class RectObject
//
//  DrawObject that is a line, rectangle, oval, or part of an oval.
//  We store two endpoints for a line and corners of a rectangle.
//  So long as we only store a pt1 and pt2, we don't allow lots of
//  artistic variations on a theme - like rotated rectangles - and we can
//  reuse a lot of machinery in manipulating the object.
//
//  Part-ovals (quadrants) are rendered with special code, but they are
//  otherwise rectangle DrawObjects and store points in the same way.

class RectObject extends DrawObject {

    final static int LINE = 0, RECT = 2, RRECT = 3, OVAL = 4, QUAD = 5,
		     FRECT = 9, FRRECT = 10, FOVAL = 11;

    /**
     * The points keep their order: pt2 may lie left of or above pt1, so widths from getRect can be
     * negative, and for QUAD that order selects the quadrant.
     */
    Point pt1 = new Point(), pt2 = new Point();
    int type;
    Shape shape;

    public RectObject(int t,int x1,int y1,int w,int h) {
	type = t;
	pt1.setLocation(x1, y1);
	pt2.setLocation(x1+w, y1+h);
	InvalidateBoundingBox();
    }

    public Rectangle getRect() {
	return new Rectangle(pt1.x, pt1.y, pt2.x-pt1.x, pt2.y-pt1.y);
    }

    public void setRect(int x1, int y1, int w, int h) {
	// The old bounds are repainted before the points move, so the area the shape leaves is redrawn
	// as well as the area it takes up after the bounds are invalidated.
	MakeDirty();
	Redraw(getBounds());
	pt1.setLocation(x1, y1);
	pt2.setLocation(x1+w, y1+h);
	InvalidateBoundingBox();
	Redraw();
    }

    public void setRect(Rectangle r) { setRect(r.x, r.y, r.width, r.height); }

    public void Place(int dx, int dy) {
	pt1.translate(dx, dy);
	pt2.translate(dx, dy);
	super.Place(dx, dy);
    }

    public RectObject(Element e) throws LoadException {
	String s = Util.getAttribute(e, "type", "l");
	if (s.equalsIgnoreCase("l"))
	    type = LINE;
	else if (s.equalsIgnoreCase("r"))
	    type = RECT;
	else if (s.equalsIgnoreCase("rr"))
	    type = RRECT;
	else if (s.equalsIgnoreCase("o"))
	    type = OVAL;
	else if (s.equalsIgnoreCase("fr"))
	    type = FRECT;
	else if (s.equalsIgnoreCase("frr"))
	    type = FRRECT;
	else if (s.equalsIgnoreCase("fo"))
	    type = FOVAL;
	else if (s.equalsIgnoreCase("q"))
	    type = QUAD;
	else
	    throw new LoadException("unrecognized shape in RectObject: " + s);
	int x1 = Util.getIntAttribute(e,"x1",0),
	    y1 = Util.getIntAttribute(e,"y1",0),
	    x2 = Util.getIntAttribute(e,"x2",0),
	    y2 = Util.getIntAttribute(e,"y2",0);
	pt1.setLocation(x1, y1);
	pt2.setLocation(x2, y2);
	if (type == QUAD) {
	    // the optional quadrant attribute selects which corners the
	    // stored points denote
	    switch (Util.getIntAttribute(e,"quadrant",-1)) {
	    // Example for quadrant 2: x1=0, y1=0, x2=10, y2=10 gives pt1=(10,10) and pt2=(0,0), which
	    // toShape draws as the arc from 180 to 270 degrees centred at (10,0).
	    case 1:
		pt1.setLocation(x2, y1);
		pt2.setLocation(x1, y2);
		break;
	    case 2:
		pt1.setLocation(x2, y2);
		pt2.setLocation(x1, y1);
		break;
	    case 3:
		pt1.setLocation(x1, y2);
		pt2.setLocation(x2, y1);
		break;
	    // With no quadrant attribute, or any other value, the points stay as read, which is the
	    // form domAddElements writes a quadrant back in.
	    default:
		break;
	    }
	}
	InvalidateBoundingBox();
    }

    public void Rotate(AffineTransform xform) {
	super.Rotate(xform);
	xform.transform(pt1, pt1);
	xform.transform(pt2, pt2);
	// A quarter turn takes the centre (pt1.x, pt2.y) to (pt2.x, pt1.y) of the turned points, so
	// they swap.
	if (type == QUAD && xform.getScaleX() == 0) {
	    Point p = pt1; pt1 = pt2; pt2 = p;
	}
	InvalidateBoundingBox();
    }

    public void domAddElements(Document doc, Element p) {
	String stype="???";
	// The points go out in stored order with no quadrant attribute, so a QUAD reloads with the
	// same orientation.
	int x1 = pt1.x, y1 = pt1.y, x2 = pt2.x, y2 = pt2.y;
	switch (type) {
	case LINE:	stype="l";	break;
	case RECT:	stype="r";	break;
	case RRECT:	stype="rr";	break;
	case OVAL:	stype="o";	break;
	case FRECT:	stype="fr";	break;
	case FRRECT:	stype="frr";	break;
	case FOVAL:	stype="fo";	break;
	case QUAD:	stype="q";	break;
	}
	Element elt =doc.createElement("rect");
	p.appendChild(elt);
	elt.setAttribute("type", stype);
	elt.setAttribute("x1", String.valueOf(x1));
	elt.setAttribute("y1", String.valueOf(y1));
	elt.setAttribute("x2", String.valueOf(x2));
	elt.setAttribute("y2", String.valueOf(y2));
    }

    public RectObject(RectObject rhs) {
	super(rhs);
	// getRect gives pt1 plus signed differences, so setRect rebuilds exactly the same pt1 and pt2
	// even when pt2 lies above or left of pt1.
	setRect(rhs.getRect());
	type = rhs.type;
    }

    public DrawObject Copy() { return new RectObject(this); }

    public void Draw(Graphics2D g) {
	if (type == FRECT || type == FRRECT || type == FOVAL)
	    g.fill(toShape());
	g.draw(toShape());
    }

    /**
     * Draws quadrant q of an oval whose box is twice dx by dy; e.g. q=0, x=10, y=0, dx=dy=5 gives
     * drawArc(5,0,10,10,0,90).
     */
    void DrawQuad(Graphics2D g, int q, int x,int y, int dx,int dy) {
	dx += dx;
	dy += dy;
	switch (q) {
	case 0:
	    g.drawArc(x-dx/2,y,dx,dy, 0, 90);
	    break;
	case 1:
	    g.drawArc(x    ,y,dx,dy,90, 90);
	    break;
	case 2:
	    g.drawArc(x    ,y-dy/2,dx,dy,180, 90);
	    break;
	case 3:
	    g.drawArc(x-dx/2,y-dy/2,dx,dy,270, 90);
	    break;
	}
    }

    Shape toShape() {
	Shape s = null;
	RectangularShape rs = null;
	int x, y, dx, dy;

	switch (type) {
	case LINE:
	    s = new Line2D.Double(pt1, pt2);
	    break;
	case RECT:
	case FRECT:
	    rs = new Rectangle2D.Double();
	    break;
	case RRECT:
	case FRRECT:
	    rs = new RoundRectangle2D.Double(0,0,0,0,20,20);
	    break;
	case OVAL:
	case FOVAL:
	    rs= new Ellipse2D.Double();
	    break;
	case QUAD:
	    // The arc runs from pt1 to pt2 around the centre (pt1.x, pt2.y) with radii |dx| and |dy|;
	    // the branches choose the start angle from the signs and move x,y to the top-left of the
	    // whole oval's box. E.g. pt1=(0,0), pt2=(10,10): start 0, box (-10,0,20,20), centre
	    // (0,10).
	    x = pt1.x; y = pt1.y; dx = pt2.x-pt1.x; dy = pt2.y-pt1.y;
	    int astart, aextent;
	    if (dx > 0 && dy > 0) {
		astart = 0; x -= dx;
	    } else if (dx < 0 && dy > 0) {
		astart = 90; x += dx; dx = -dx;
	    } else if (dx < 0 && dy < 0) {
		astart = 180; x += dx; y += dy + dy; dx = -dx; dy = -dy;
	    } else {
		astart = 270; x -= dx; y += dy + dy; dy = -dy;
	    }
	    aextent = 90;
	    s = new Arc2D.Double(x, y, dx+dx, dy+dy, astart, aextent, Arc2D.OPEN);
	    break;
	}
	if (rs != null) {
	    // setFrameFromDiagonal takes the corners in any order, so negative widths or heights are
	    // normalised here.
	    rs.setFrameFromDiagonal(pt1, pt2);
	    s = rs;
	}
	return s;
    }

    public boolean Intersects(Rectangle2D r) {
	return super.Intersects(r) && toShape().intersects(r);
    }

    protected void UpdateBoundingBox() {
	Rectangle r = new Rectangle();
	r.setFrameFromDiagonal(pt1, pt2);
	setBounds(r);
    }

    public void createControlHandles(ListObject list) {
	switch (type) {
	case LINE:
	    // Corners 0 and 8 of getRect are pt1 and pt2 themselves, whatever their order, so a line
	    // gets one handle at each end.
	    list.AddChild(new Handle(this, 0));
	    list.AddChild(new Handle(this, 8));
	    break;
	case RECT:
	case FRECT:
	case RRECT:
	case FRRECT:
	case OVAL:
	case FOVAL:
	case QUAD:
	    for (int cno = 0; cno < 9; cno++) {
		if (cno != 4) list.AddChild(new Handle(this, cno));
	    }
	    break;
	}
    }

    final class Handle extends ControlHandle {

	int corner;	// position on a 3x3 grid over the rectangle, row by row

	public Handle(DrawObject obj, int corner) {
	    super(obj);
	    this.corner = corner;
	}

	public DrawObject Copy() {
	    return new Handle(obj, corner);
	}

	Point2D getPosition() {
	    Rectangle r = ((RectObject) obj).getRect();
	    double x=0, y=0;

	    switch (corner) {
	    case 0: case 3: case 6:
		x = r.x;
		break;
	    case 1: case 4: case 7:
		x = r.x + r.width / 2.0;
		break;
	    case 2: case 5: case 8:
		x = r.x + r.width;
		break;
	    }
	    switch (corner) {
	    case 0: case 1: case 2:
		y = r.y;
		break;
	    case 3: case 4: case 5:
		y = r.y + r.height / 2.0;
		break;
	    case 6: case 7: case 8:
		y = r.y + r.height;
		break;
	    }
	    return new Point2D.Double(x, y);
	}

	public void updatePosition(double nx, double ny) {
	    // The drag position is truncated to integers. Top-row handles move the top edge and keep
	    // the bottom fixed, bottom-row ones move only the bottom, and the middle row leaves the
	    // height alone; columns work the same way. E.g. r=(10,10,20,20) with corner 0 dragged to
	    // (5,12) becomes (5,12,25,18), its far corner still at (30,30).
	    int x = (int) nx, y = (int) ny;
	    Rectangle r = ((RectObject) obj).getRect();

	    switch (corner) {
	    case 0: case 1: case 2:
		r.height += r.y - y;
		r.y = y;
		break;
	    case 6: case 7: case 8:
		r.height = y - r.y;
		break;
	    }
	    switch (corner) {
	    case 0: case 3: case 6:
		r.width += r.x - x;
		r.x = x;
		break;
	    case 2: case 5: case 8:
		r.width = x - r.x;
		break;
	    }
	    ((RectObject) obj).setRect(r);
	}
    }
}
