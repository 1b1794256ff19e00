package org.galreto.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The drawing surface of an EditFrame. It paints the frame's DrawContents under a view transform
 * (drawing to screen coordinates) and snaps drawing coordinates to the grid.
 */
public class EditCanvas extends JComponent {
    EditFrame frame;
    AffineTransform view = AffineTransform.getScaleInstance(2.0, 2.0);
    int grid = 1;
    boolean sized;

    public EditCanvas(EditFrame frame) {
        this.frame = frame;
        setOpaque(true);
        setFocusable(true);
        setPreferredSize(new Dimension(400, 300));
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
            }
        });
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if (!sized && getWidth() > 0 && getHeight() > 0) {
                    sized = true;
                    EditCanvas.this.frame.Surround();
                }
            }
        });
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(UI.BGCOLOR);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.transform(view);
        frame.DrawContents(g2);
        g2.dispose();
        frame.SetupScrollbars();
    }

    public void SetGrid(int size) {
        grid = Math.max(1, size);
    }

    /** The grid point nearest to v. */
    public int OnGrid(int v) {
        return (int) Math.round((double) v / grid) * grid;
    }

    /** Repaints the screen area of a rectangle given in drawing coordinates. */
    public void Repaint(Rectangle r) {
        Rectangle s = Transform.transformRectangle(view, r).getBounds();
        s.grow(3, 3);
        repaint(s);
    }

    /** Screen point to drawing coordinates. */
    public Point2D inverseTransform(int x, int y) {
        Point2D p = new Point2D.Double(x, y);
        try {
            view.inverseTransform(p, p);
        } catch (NoninvertibleTransformException e) {
        }
        return p;
    }

    /** Screen rectangle to drawing coordinates. */
    public Rectangle2D inverseTransform(int x, int y, int w, int h) {
        return Transform.inverseTransformRectangle(view, new Rectangle2D.Double(x, y, w, h));
    }

    public void SetCursor(int type) {
        setCursor(Cursor.getPredefinedCursor(type));
    }

    /** Moves the view by (dx, dy) drawing units. */
    void Scroll(double dx, double dy) {
        view.translate(dx, dy);
        repaint();
    }

    /** Scales and moves the view so the area fills it (at most 4x). */
    public void Surround(int x, int y, int w, int h) {
        int cw = getWidth() > 0 ? getWidth() : getPreferredSize().width;
        int ch = getHeight() > 0 ? getHeight() : getPreferredSize().height;
        double scale = view.getScaleX();
        if (w > 0 && h > 0)
            scale = Math.min(4.0, 0.9 * Math.min(cw / (double) w, ch / (double) h));
        view = AffineTransform.getTranslateInstance(cw / 2.0, ch / 2.0);
        view.scale(scale, scale);
        view.translate(-(x + w / 2.0), -(y + h / 2.0));
        repaint();
    }
}
