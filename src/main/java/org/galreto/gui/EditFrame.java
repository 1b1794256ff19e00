package org.galreto.gui;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.galreto.jade.JadePane;

/**
 * An editor that draws on an EditCanvas with scrollbars. The canvas's mouse and key events and
 * the scrollbars' adjustments come here; subclasses override the handlers they need.
 */
public class EditFrame extends EditPanel implements ActionListener, MouseListener,
        MouseMotionListener, KeyListener, AdjustmentListener {
    public EditCanvas canvas;
    public JPanel panel;
    public int mx, my; // last mouse position in drawing coordinates
    JScrollBar hbar, vbar;
    boolean settingScrollbars;

    public EditFrame(JadePane parent) {
        super(parent);
        canvas = new EditCanvas(this);
        hbar = new JScrollBar(JScrollBar.HORIZONTAL);
        vbar = new JScrollBar(JScrollBar.VERTICAL);
        panel = new JPanel(new BorderLayout());
        panel.add(canvas, BorderLayout.CENTER);
        panel.add(hbar, BorderLayout.SOUTH);
        panel.add(vbar, BorderLayout.EAST);
        add(panel, BorderLayout.CENTER);
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addKeyListener(this);
        hbar.addAdjustmentListener(this);
        vbar.addAdjustmentListener(this);
    }

    public void actionPerformed(ActionEvent e) {
    }

    public void Message(String s) {
        parent.Message(s);
    }

    /** Draws the drawing; the canvas calls this under its view transform. */
    public void DrawContents(Graphics2D g) {
    }

    public void MarkModified() {
    }

    public void UpdateControls() {
    }

    /** Stops listening to the model; called when the editor is put away. */
    public void Kill() {
    }

    /** Fits the drawing in view; called when the canvas is first sized. */
    public void Surround() {
    }

    /** Sets the scrollbars for the drawing's extent; called before each paint. */
    public void SetupScrollbars() {
    }

    /** Sets the scrollbars so they cover the given drawing area and the part in view. */
    public void SetupScrollbars(int x, int y, int w, int h) {
        Rectangle2D view = canvas.inverseTransform(0, 0, canvas.getWidth(), canvas.getHeight());
        int vx = (int) Math.floor(view.getX()), vy = (int) Math.floor(view.getY());
        int vw = (int) Math.ceil(view.getWidth()), vh = (int) Math.ceil(view.getHeight());
        settingScrollbars = true;
        hbar.setValues(vx, vw, Math.min(x, vx), Math.max(x + w, vx + vw));
        vbar.setValues(vy, vh, Math.min(y, vy), Math.max(y + h, vy + vh));
        settingScrollbars = false;
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (settingScrollbars || canvas.getWidth() == 0)
            return;
        Point2D origin = canvas.inverseTransform(0, 0);
        if (e.getSource() == hbar)
            canvas.Scroll(origin.getX() - hbar.getValue(), 0);
        else
            canvas.Scroll(0, origin.getY() - vbar.getValue());
    }

    void TrackMouse(MouseEvent e) {
        Point2D p = canvas.inverseTransform(e.getX(), e.getY());
        mx = (int) Math.round(p.getX());
        my = (int) Math.round(p.getY());
    }

    public void mouseEntered(MouseEvent e) {
        TrackMouse(e);
    }

    public void mouseMoved(MouseEvent e) {
        TrackMouse(e);
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
        TrackMouse(e);
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
