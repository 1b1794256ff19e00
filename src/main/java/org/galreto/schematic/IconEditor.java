/*
 * Icon editor built on DiagramEditor that adds drag-drawn shapes and stamp shortcuts for labels,
 * terminals and text. Modes MODE_RECTANGLE through MODE_LINE are handled here: a press starts a
 * RectObject at the snapped point, drags resize it, and the release adds it to the icon's list
 * inside a "draw" user action. Mouse events in every other mode go to DiagramEditor. Drawing modes
 * use a grid of 1, and other modes restore the contents' grid size.
 */
package org.galreto.schematic;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.AbstractButton;

import org.galreto.gui.UI;
import org.galreto.jade.JadePane;
import org.galreto.jade.Property;

public class IconEditor extends DiagramEditor implements ActionListener, MouseListener, MouseMotionListener
{
    public static String MODERECT = "Rectangle Mode";
    public static String MODEROUNDRECT = "Rounded-rectangle Mode";
    public static String MODEOVAL = "Oval Mode";
    public static String MODEQUADRANT = "Quadrant Mode";
    public static String MODELINE = "Line Mode";
    public static String MODETERMINAL = "Terminal Mode";
    public static String MODELABEL = "Label Mode";
    public static String MODETEXT = "Text Mode";

    /**
     * Values index modeButtons and are compared as a range; 2 through 6 are the drag-drawn shapes.
     */
    public static final int MODE_RECTANGLE = 2;
    public static final int MODE_RRECT = 3;
    public static final int MODE_OVAL = 4;
    public static final int MODE_QUAD = 5;
    public static final int MODE_LINE = 6;
    public static final int MODE_TERMINAL = 7;
    public static final int MODE_LABEL = 8;
    public static final int MODE_TEXT = 9;

    IconAspect aspect;
    /**
     * True between a press and a release in a drawing mode; rectObj is the shape being drawn and
     * is kept out of the list until the release.
     */
    private boolean rectMode;
    private RectObject rectObj;
    int startX, startY;  // only valid when rectMode is active
	
    public IconEditor(JadePane p, IconAspect asp)
    {
	super(p, asp.prototype, IconAspect.clipboard);
	aspect = asp;
			
	// Ten slots cover every index up to MODE_TEXT, which is 9.
	modeButtons = new AbstractButton[10];
	modeButtons[MODE_SELECT] = p.AddToolToggleButton(bbar, "/org/galreto/icons/select.gif", MODESELECT, this);
	modeButtons[MODE_STAMP] = p.AddToolToggleButton(bbar, "/org/galreto/icons/stamp.gif", MODESTAMP, this);
	modeButtons[MODE_RECTANGLE] = p.AddToolToggleButton(bbar, "/org/galreto/icons/rect.gif", MODERECT, this);
	modeButtons[MODE_RRECT] = p.AddToolToggleButton(bbar, "/org/galreto/icons/rrect.gif", MODEROUNDRECT, this);
	modeButtons[MODE_OVAL] = p.AddToolToggleButton(bbar, "/org/galreto/icons/oval.gif", MODEOVAL, this);
	modeButtons[MODE_QUAD] = p.AddToolToggleButton(bbar, "/org/galreto/icons/oval.gif", MODEQUADRANT, this);
	modeButtons[MODE_LINE] = p.AddToolToggleButton(bbar, "/org/galreto/icons/line.gif", MODELINE, this);
	modeButtons[MODE_TERMINAL] = p.AddToolToggleButton(bbar, "/org/galreto/icons/terminal.gif", MODETERMINAL, this);
	modeButtons[MODE_LABEL] = p.AddToolToggleButton(bbar, "/org/galreto/icons/label.gif", MODELABEL, this);
	modeButtons[MODE_TEXT] = p.AddToolToggleButton(bbar, "/org/galreto/icons/text.gif", MODETEXT, this);
	SetupButtons();

	canvas.SetGrid(1);
    }

    public void actionPerformed(ActionEvent event)
    {
	String command = event.getActionCommand();
	parent.ClearMessage(null);
	
	if (command.equals(MODESELECT)) {
	    ChangeMode(MODE_SELECT);
	} else if (command.equals(MODESTAMP)) {
	    ChangeMode(MODE_STAMP);
	} else if (command.equals(MODERECT)) {
	    ChangeMode(MODE_RECTANGLE);
	} else if (command.equals(MODEROUNDRECT)) {
	    ChangeMode(MODE_RRECT);
	} else if (command.equals(MODEOVAL)) {
	    ChangeMode(MODE_OVAL);
	} else if (command.equals(MODEQUADRANT)) {
	    ChangeMode(MODE_QUAD);
	} else if (command.equals(MODELINE)) {
	    ChangeMode(MODE_LINE);
	} else if (command.equals(MODETERMINAL)) {
	    ChangeMode(MODE_TERMINAL);
	} else if (command.equals(MODELABEL)) {
	    ChangeMode(MODE_LABEL);
	} else if (command.equals(MODETEXT)) {
	    ChangeMode(MODE_TEXT);
	} else
	    super.actionPerformed(event);
	UpdateControls();
    }

    public void MarkModified() {  aspect.UpdateTimestamp(); }
    public void UpdateControls() {
	super.UpdateControls();
    }

    public void mousePressed(MouseEvent event)
    {
	Point2D point = canvas.inverseTransform(event.getX(), event.getY());
			
	int x = canvas.OnGrid((int)point.getX());
	int y = canvas.OnGrid((int)point.getY());

	if (mode<MODE_RECTANGLE || mode>MODE_LINE) {
	    super.mousePressed(event);
	} else {
	    // shape type passed to RectObject for each drawing mode
	    int type = 0;
	    if (mode == MODE_RECTANGLE)
		type = RectObject.RECT;
	    else if (mode == MODE_RRECT)
		type = RectObject.RRECT;
	    else if (mode == MODE_OVAL)
		type = RectObject.OVAL;
	    else if (mode == MODE_QUAD)
		type = RectObject.QUAD;
	    else if (mode == MODE_LINE)
		type = RectObject.LINE;
	    StartRectObject(x,y, type);
	}
    }
    public void mouseDragged(MouseEvent event)
    {
	Point2D point = canvas.inverseTransform(event.getX(), event.getY());
			
	int x = (int)point.getX();
	int y = (int)point.getY(); 

	if (mode<MODE_RECTANGLE || mode>MODE_LINE) {
	    super.mouseDragged(event);
	} else
	
	    MoveRectObject(canvas.OnGrid(x),canvas.OnGrid(y));
    }
    public void mouseReleased(MouseEvent event)
    {
	if (mode<MODE_RECTANGLE || mode>MODE_LINE) {
	    super.mouseReleased(event);
	} else {
	    FinishRectObject();
	    // The icon is marked modified on every release in a drawing mode, even when a zero-size
	    // shape is dropped.
	    MarkModified();
	    UpdateControls();
	}
    }
	
    public void ChangeModeIntern(int newMode)
    {
	if (newMode == MODE_LABEL) {
	    // Label, terminal and text modes never stay active: each pastes a fresh object at 0,0 and
	    // runs as MODE_STAMP. The label reads the module's "$NAME" property.
	    newMode = MODE_STAMP;
	    Property prop = aspect.module.FindProperty("$NAME");
	    DrawObject nameObj = new PropertyObject(prop, 0, 0, 0);
	    PasteObject(nameObj);
	} else if (newMode == MODE_TERMINAL) {
	    newMode = MODE_STAMP;
	    DrawObject con = new TerminalObject(null, 0, 0, 0);
	    PasteObject(con);
	} else if (newMode == MODE_TEXT) {
	    newMode = MODE_STAMP;
	    DrawObject text = new TextObject("???", 0, 0, 0, "SansSerif-plain-12");
	    PasteObject(text);
	} else if (newMode>=MODE_RECTANGLE && newMode <=MODE_LINE) {
	    canvas.SetGrid(1);
	    canvas.SetCursor(Cursor.CROSSHAIR_CURSOR);
	} else {
	    // might be coming out of drawing mode, so need
	    // to change grid back
	    canvas.SetGrid(contents.GridSize());
	}
			
	super.ChangeModeIntern(newMode);
    }

    public void DrawContents(Graphics2D g)
    {
	super.DrawContents(g);
	// The shape being drawn is painted over the contents in the selection colour until it is
	// added.
	if (rectMode)
	    DrawRectObject(g,rectObj);
    }

    public void DrawRectObject(Graphics2D g, RectObject obj)
    {
	// A shape with zero width and zero height, as right after a press, is not drawn.
	if (obj.getBounds().width != 0 || obj.getBounds().height != 0) {
	    g.setColor(UI.SELECTCOLOR);
	    obj.Draw(g);
	}
    }
 
    public void MoveRectObject(int x,int y)
    {
	if (rectMode) {
	    // Repaints the old area, resizes from the fixed start corner, invalidates so getBounds
	    // recomputes, then repaints the new area. A drag from start 10,10 to 4,20 sets the rect to
	    // 10,10 with width -6 and height 10.
	    canvas.Repaint(rectObj.getBounds());
	    rectObj.setRect(startX,startY,x-startX,y-startY);
	    rectObj.InvalidateBoundingBox();
	    canvas.Repaint(rectObj.getBounds());
	}
    }
    public void StartRectObject(int x,int y, int type)
    {
	startX = x; startY = y;
	// A fresh zero-size object at the press point; rectMode lets drags and the release act on it.
	rectObj = new RectObject(type,x,y,0,0);
	rectMode = true;
    }
    public void FinishRectObject()
    {
	if (rectMode) {
	    canvas.Repaint(rectObj.getBounds());
	    // The add runs inside a user action named "draw". A shape whose rect has zero width and
	    // zero height is dropped, and rectMode is cleared either way.
	    contents.StartUserAction("draw");
		
	    if (rectObj.getRect().width != 0 || rectObj.getRect().height != 0)
		contents.AddChild(rectObj);
			
	    contents.StopUserAction();
	    rectMode = false;
	}
    }
}
