/*
 * Adds wire drawing and text placement to the generic diagram editor. Toolbar toggle buttons send
 * their labels as action commands, and actionPerformed maps them onto ChangeMode. In wire mode, a
 * mouse press, drag and release draw a rubber-band line held in wireRect, and the release turns it
 * into a wire in the contents. Picking a module in the optional module tree puts one instance of
 * it on the clipboard and switches to stamp mode, so the next click places it.
 */
package org.galreto.schematic;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.galreto.gui.Transform;
import org.galreto.gui.UI;
import org.galreto.jade.JadePane;
import org.galreto.jade.Library;
import org.galreto.jade.Module;

public class SchematicEditor extends DiagramEditor implements ActionListener,
        MouseListener, MouseMotionListener, TreeSelectionListener {
    public static String UP = "Up";

    /**
     * Toolbar label and action command for text mode; actionPerformed matches the incoming command
     * against these strings.
     */
    public static String MODETEXT = "Text Mode";

    public static String MODEWIRE = "Wire Mode";

    /**
     * Index into the four-slot modeButtons array and the value passed to ChangeMode.
     */
    public static final int MODE_WIRE = 2;

    public static final int MODE_TEXT = 3;

    SchematicAspect aspect;

    /**
     * wireMode is true only between StartWire and FinishWire; DrawContents, MoveWire and
     * FinishWire all check it.
     */
    boolean wireMode, wireDone;

    /**
     * The wire's start point is (x, y), and width and height are signed offsets to the end point,
     * so they go negative when the user drags up or left.
     */
    Rectangle wireRect;

    public SchematicEditor(JadePane parent, SchematicAspect aspect) {
        super(parent, aspect.components, SchematicAspect.clipboard);
        this.aspect = aspect;

        this.wireRect = new Rectangle(0, 0, 0, 0);

        // Time to fill up the toolbar with shiny new buttons...
        modeButtons = new AbstractButton[4];
        // Each button registers this editor as its listener, so clicks arrive in actionPerformed
        // carrying the label as the command.
        modeButtons[MODE_SELECT] = parent.AddToolToggleButton(bbar,
                "/org/galreto/icons/select.gif", MODESELECT, this);
        modeButtons[MODE_STAMP] = parent.AddToolToggleButton(bbar,
                "/org/galreto/icons/stamp.gif", MODESTAMP, this);
        modeButtons[MODE_WIRE] = parent.AddToolToggleButton(bbar,
                "/org/galreto/icons/wire.gif", MODEWIRE, this);
        modeButtons[MODE_TEXT] = parent.AddToolToggleButton(bbar,
                "/org/galreto/icons/text.gif", MODETEXT, this);
        SetupButtons();
        // Starts on an 8-unit grid, the same grid ChangeModeIntern sets for wire mode.
        canvas.SetGrid(8);
        if (parent.parent.getPolicy().showModuleTree) {
            // The tree gets this editor, which implements TreeSelectionListener, so module picks
            // reach valueChanged.
            panel.add(Library.ModuleTree(this), BorderLayout.WEST);
        }
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        // Clears any earlier message, such as the missing-icon warning from valueChanged, before
        // each command is handled.
        parent.ClearMessage(null);

        if (command.equals(MODESELECT))
            ChangeMode(MODE_SELECT);
        else if (command.equals(MODESTAMP))
            ChangeMode(MODE_STAMP);
        else if (command.equals(MODEWIRE))
            ChangeMode(MODE_WIRE);
        else if (command.equals(MODETEXT))
            ChangeMode(MODE_TEXT);
        else
            super.actionPerformed(e);

        // Runs after every command, including those handed to the superclass.
        UpdateControls();
    }

    public void UpdateControls() {
        super.UpdateControls();
    }

    /**
     * Mark the underlying aspect as modified
     */
    public void MarkModified() {
        aspect.UpdateTimestamp();
    }

    // Methods to do the actual drawing
    public void DrawContents(Graphics2D g) {
        // Time to draw the other guys on top...
        super.DrawContents(g);

        // Draw wires
        if (wireMode)
            DrawWire(g, wireRect);
    }

    public void DrawWire(Graphics2D g, Rectangle wire) {
        // Skips a zero-length wire, as at the moment of the press before any drag.
        if (wire.width == 0 && wire.height == 0)
            return;
        g.setColor(UI.SELECTCOLOR);
        g.drawLine(wire.x, wire.y, wire.x + wire.width, wire.y + wire.height);
    }

    public void MoveWire(int x, int y) {
        if (wireMode) {
            // Repaints the old rubber-band area, then the new one, so the previous line is erased.
            // fixRect is needed because the offsets can be negative: a wire from (16, 16) dragged
            // to (8, 24) has width -8 and height 8.
            canvas.Repaint(Transform.fixRect(wireRect));
            wireRect.setBounds(wireRect.x, wireRect.y, x - wireRect.x, y - wireRect.y);
            canvas.Repaint(Transform.fixRect(wireRect));
        }
    }

    public void StartWire(int x, int y) {
        // A zero size means a click with no drag creates no wire, because FinishWire skips empty
        // rectangles.
        this.wireRect.setBounds(x, y, 0, 0);
        wireMode = true;
        contents.UnselectAll();
    }

    public void FinishWire() {
        if (wireMode) {
            // Repaints before wireMode is cleared, so the rubber-band line disappears from the
            // screen.
            canvas.Repaint(Transform.fixRect(wireRect));
            wireMode = false;
            if (wireRect.width != 0 || wireRect.height != 0) {
                // Brackets the NewWire call in a user action named "New wire".
                contents.StartUserAction("New wire");
                contents.NewWire(wireRect.x, wireRect.y, wireRect.x
                        + wireRect.width, wireRect.y + wireRect.height, true);
                contents.StopUserAction();
            }
        }
    }

   
    public void mousePressed(MouseEvent e) {
        if (mode == MODE_WIRE) {
            // Turns screen pixels into diagram coordinates, truncates them to int and snaps them
            // to the grid, so both wire ends lie on grid points.
            Point2D p = canvas.inverseTransform(e.getX(), e.getY());
            int x = (int) p.getX();
            int y = (int) p.getY();
            StartWire(canvas.OnGrid(x), canvas.OnGrid(y));
        } else {
            super.mousePressed(e);
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (mode == MODE_WIRE) {
            Point2D p = canvas.inverseTransform(e.getX(), e.getY());
            int x = (int) p.getX();
            int y = (int) p.getY();
            MoveWire(canvas.OnGrid(x), canvas.OnGrid(y));
        }
        // The superclass sees drags in every mode, including wire mode.
        super.mouseDragged(e);
    }

    public void mouseReleased(MouseEvent e) {
        if (mode == MODE_WIRE) {
            FinishWire();
            // Runs after every wire-mode release, even when the click made no wire.
            MarkModified();
            UpdateControls();
        } else
            super.mouseReleased(e);
    }

    public void ChangeModeIntern(int newmode) {
        // Text mode is not a mode of its own: it becomes stamp mode with a placeholder text object
        // pasted, ready to be stamped down.
        if (newmode == MODE_TEXT) {
            newmode = MODE_STAMP;
            PasteObject(new TextObject("???", 0, 0, 0, "SansSerif-plain-12"));
        } else if (newmode == MODE_WIRE) {
            canvas.SetCursor(Cursor.CROSSHAIR_CURSOR);
            // Wire mode always uses the 8-unit grid; every other mode uses the grid size from the
            // contents.
            canvas.SetGrid(8);
        } else
            canvas.SetGrid(contents.GridSize());
        super.ChangeModeIntern(newmode);
    }

   
    public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
        JTree tree = (JTree) treeSelectionEvent.getSource();
        Object newItem = tree.getLastSelectedPathComponent();
        if (newItem instanceof Module) {
            Module module = (Module) newItem;
            // The IconAspect class is looked up by name once and cached in iconAspectClass for
            // later picks.
            IconAspect iconAspect = (IconAspect) module.LookupAspect(
                    iconAspectClass != null ? iconAspectClass
                            : (iconAspectClass = classForName("org.galreto.schematic.IconAspect")),
                    false);
            // A module with no icon aspect, or an empty icon prototype, has nothing to draw, so it
            // is refused with a message.
            if (iconAspect == null || iconAspect.prototype.Empty()) {
                parent.Message("Module " + module.FullName()
                        + " cannot be inserted since it does not have an icon defined.");
            } else {
                parent.Message("");
                // The clipboard is replaced with a single instance of the module at the origin,
                // and stamp mode then places copies of it.
                clipboard.Clear();
                InstanceObject obj = new InstanceObject(module.FullName(), 0, 0);
                clipboard.AddChild(obj);
                obj.Select(false);
                ChangeMode(MODE_STAMP);
            }
        }
    }

    static Class iconAspectClass;

    /**
     * Turns a failed class lookup into an unchecked NoClassDefFoundError, so callers need no
     * checked exception handling.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
