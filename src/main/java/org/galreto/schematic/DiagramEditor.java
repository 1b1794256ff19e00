package org.galreto.schematic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

import org.galreto.gui.EditFrame;
import org.galreto.gui.Transform;
import org.galreto.gui.UI;
import org.galreto.jade.JadeEvent;
import org.galreto.jade.JadePane;
import org.galreto.jade.Library;

/**
 * The root of the diagram editor hierarchy.
 */
abstract class DiagramEditor extends EditFrame implements ActionListener, AdjustmentListener,
		MouseListener, MouseMotionListener, KeyListener, Observer, PropertyChangeListener {
	public static String CLEAR = "Clear", COPY = "Copy", CUT = "Cut", FLIPH = "Flip Horizontally",
			FLIPV = "Flip Vertically", PASTE = "Paste", REDO = "Redo", ROTATEL = "Rotate left",
			ROTATER = "Rotate right", SELECTALL = "Select All", UNDO = "Undo",
			MODESELECT = "Select Mode", MODESTAMP = "Stamp Mode";
	public static final int MODE_SELECT = 0, MODE_STAMP = 1;
	static final int SELECT_SIZE = 4;
	int odragX, odragY; // Last screen position where object was dragged
	int ndragX, ndragY; // Current position of drag
	boolean movingContents; // True if moving the contents, rather than some control
	boolean movedContents; // True if the contents has moved (for undo support)
	ControlHandle movingControl; // Non-null if moving a control
	boolean selectArea; // True if dragging a selection rectangle
	boolean pasteObjs; // True if pasting objects
	Rectangle selectRect; // Screen coordinate of selection area
	Point pbPos; // Screen position of paste buffer
	int mode; // Current editing mode
	AbstractButton[] modeButtons; // Radio buttons for the modes
	ListObject contents, controls, clipboard;

	/**
	 * Creates a new editor.
	 * @param p the parent GUI window
	 * @param l the contents
	 * @param c the clipboard
	 */
	public DiagramEditor(JadePane p, ListObject l, ListObject c) {
		super(p);
		contents = l;
		clipboard = c;
		l.addObserver(this); // Observe changes to contents
		l.addPropertyChangeListener(this);
		c.addObserver(this); // Observe changes to clipboard
		controls = new ListObject(null); // Listobject containing control handles
		controls.addObserver(this); // Observe changes to controls
		ndragY = ndragX = odragY = odragX = 0;
		mode = MODE_SELECT;
		selectRect = new Rectangle();
		selectArea = pasteObjs = false;
		pbPos = new Point();
	}

	public void Kill() {
		contents.deleteObserver(this); // Unobserve contents
		contents.removePropertyChangeListener(this); // Unobserve contents
		clipboard.deleteObserver(this); // Unobserve clipboard
		controls.deleteObserver(this); // And controls inferior
	}

	/**
	 * Groups the mode buttons and sets up the standard editing buttons.
	 */
	public void SetupButtons() {
		ButtonGroup group = new ButtonGroup();

		for (int i = 0; i < modeButtons.length; i++)
			group.add(modeButtons[i]);
		modeButtons[mode].setSelected(true);
		parent.AddToolSeparator(bbar);

		parent.AddToolButton(bbar, "/org/galreto/icons/undo.gif", UNDO, this);
		parent.AddToolButton(bbar, "/org/galreto/icons/redo.gif", REDO, this);
		parent.AddToolSeparator(bbar);
		parent.AddToolButton(bbar, "/org/galreto/icons/cut.gif", CUT, this);
		parent.AddToolButton(bbar, "/org/galreto/icons/copy.gif", COPY, this);
		parent.AddToolButton(bbar, "/org/galreto/icons/paste.gif", PASTE, this);
		parent.AddToolSeparator(bbar);
		parent.AddToolButton(bbar, "/org/galreto/icons/rotccw.gif", ROTATEL, this);
		parent.AddToolButton(bbar, "/org/galreto/icons/rotcw.gif", ROTATER, this);
		parent.AddToolButton(bbar, "/org/galreto/icons/fliph.gif", FLIPH, this);
		parent.AddToolButton(bbar, "/org/galreto/icons/flipv.gif", FLIPV, this);
	}

	/**
	 * Updates the enable state of the controls depending on the total contents
	 * of the diagram and the selection state. The default implementation does
	 * nothing.
	 */
	public void UpdateControls() {
	}

	/**
	 * Sets slider parameters for the contents size.
	 */
	public void SetupScrollbars() {
		if (!contents.bboxValid)
			contents.UpdateBoundingBox();
		SetupScrollbars(contents.x, contents.y, contents.width, contents.height);
	}

	/**
	 * Draws the contents of the diagram.
	 * @param g the graphics used for drawing
	 */
	public void DrawContents(Graphics2D g) {
		contents.Draw(g);
		// Draw the controls. Set up the new transform first.
		ControlHandle.setNewTransform(g.getTransform());
		controls.Draw(g);
		if (selectArea)
			DrawSelectRect(g, selectRect);
		if (pasteObjs)
			DrawPaste(g);
	}

	/**
	 * Repaints the bounding box of the paste buffer.
	 */
	void RepaintPaste() {
		Rectangle r = clipboard.getBounds();
		r.x += canvas.OnGrid(pbPos.x) - canvas.OnGrid(clipboard.x);
		r.y += canvas.OnGrid(pbPos.y) - canvas.OnGrid(clipboard.y);
		canvas.Repaint(r);
	}

	/**
	 * Paints the objects in the paste buffer, following the cursor.
	 * @param g the graphics used for drawing
	 */
	void DrawPaste(Graphics2D g) {
		if (g != null && pasteObjs) {
			clipboard.UpdateBoundingBox();
			g.translate(canvas.OnGrid(pbPos.x) - canvas.OnGrid(clipboard.x), canvas.OnGrid(pbPos.y)
					- canvas.OnGrid(clipboard.y));
			clipboard.Draw(g);
		}
	}

	/**
	 * Moves the paste buffer. This method has to handle the graphics since
	 * drawing the paste buffer has to be synced to the mouse move. If the
	 * rectangle changes, the old rectangle is erased and a new drawn.
	 * @param x new position of the paste buffer (screen coordinates)
	 * @param y new position of the paste buffer (screen coordinates)
	 */
	public void MovePaste(int x, int y) {
		if (pasteObjs) {
			clipboard.UpdateBoundingBox();
			int oldX = canvas.OnGrid(pbPos.x) - canvas.OnGrid(clipboard.x);
			int oldY = canvas.OnGrid(pbPos.y) - canvas.OnGrid(clipboard.y);
			int newX = canvas.OnGrid(x) - canvas.OnGrid(clipboard.x);
			int newY = canvas.OnGrid(y) - canvas.OnGrid(clipboard.y);
			if (newX != oldX || newY != oldY) {
				RepaintPaste();
				pbPos.x = x;
				pbPos.y = y;
				RepaintPaste();
			}
		}
	}

	/**
	 * Puts the diagram into paste-mode. Objects are then pasted into the
	 * diagram on every mouse click.
	 * @param x position in the diagram (screen coordinates)
	 * @param y position in the diagram (screen coordinates)
	 */
	public void StartPaste(int x, int y) {
		if (pasteObjs)
			FinishPaste();
		pasteObjs = true;
		canvas.SetGrid(clipboard.GridSize());
		pbPos.x = x;
		pbPos.y = y;
		RepaintPaste();
	}

	/**
	 * Finishes paste operation, and erases the icon.
	 */
	public void FinishPaste() {
		if (pasteObjs) {
			RepaintPaste();
			pasteObjs = false;
		}
	}

	/**
	 * Displays the given selection rectangle on the drawing.
	 * @param g the graphics used for drawing
	 * @param r the selection rectangle
	 */
	void DrawSelectRect(Graphics2D g, Rectangle r) {
		if (r.width != 0 || r.height != 0) {
			Rectangle t = Transform.fixRect(r);

			// use Alpha to distinguish selected area from background
			g.setColor(new Color(0, 0, 0, 20));
			g.fillRect(t.x, t.y, t.width, t.height);
			g.setColor(UI.SELECTCOLOR);
			g.drawRect(t.x, t.y, t.width, t.height);
		}
	}

	/**
	 * Moves selection rectangle to given position.
	 * @param x new position (screen coordinates)
	 * @param y new position (screen coordinates)
	 */
	public void MoveSelectRect(int x, int y) {
		if (selectArea) {
			Rectangle t = Transform.fixRect(selectRect);
			canvas.Repaint(t);
			selectRect.setBounds(selectRect.x, selectRect.y, x - selectRect.x, y - selectRect.y);
			t = Transform.fixRect(selectRect);
			canvas.Repaint(t);
		}
	}

	/**
	 * Starts selection drag operation.
	 * @param x screen position
	 * @param y screen position
	 */
	public void StartSelect(int x, int y) {
		selectRect.setBounds(x, y, 0, 0);
		selectArea = true;
	}

	/**
	 * Ends the selection drag. This selects all objects within the given
	 * selection rectangle.
	 */
	public void FinishSelect() {
		if (selectArea) {
			Rectangle r = Transform.fixRect(selectRect);
			canvas.Repaint(r);
			selectArea = false;
			contents.SelectArea(r);
			canvas.SetGrid(contents.GridSize());
		}
	}

	/**
	 * Resizes the viewport so that the contents are displayed as completely
	 * as possible.
	 */
	public void Surround() {
		if (!contents.bboxValid)
			contents.UpdateBoundingBox();
		canvas.Surround(contents.x, contents.y, contents.width, contents.height);
	}

	public void update(Observable obs, Object arg) {
		JadeEvent ev = (JadeEvent) arg;
		String type = ev.getType();
		if (type.equals("newpaste")) {
			String libName = (String) ev.getArgument();
			IconAspect iconAspect =
					(IconAspect) Library.LookupLibModule(libName).LookupAspect(IconAspect.class, true);
			if (iconAspect.prototype.Empty()) { // Empty Icon
				ChangeMode(MODE_SELECT);
				Message("Module " + libName + " does not have a schematic icon");
			} else {
				parent.ClearMessage(null);
				clipboard.Clear();
				InstanceObject inst = new InstanceObject(libName, 0, 0);
				clipboard.AddChild(inst);
				inst.Select(false);
				ChangeMode(MODE_STAMP);
			}
		}

		// Clipboard objects are drawn offset to the paste position
		int dx = 0, dy = 0;
		if(obs == clipboard.getObservable()) {
			dx = canvas.OnGrid(pbPos.x) - canvas.OnGrid(clipboard.x);
			dy = canvas.OnGrid(pbPos.y) - canvas.OnGrid(clipboard.y);
		}

		if (type.equals("redraw")) {
			Rectangle r = new Rectangle();
			if (ev.getArgument() != null)
				r.setBounds((Rectangle) ev.getArgument());
			else
				r.setBounds(((DrawObject) ev.getSource()).getBounds());
			r.translate(dx, dy);
			canvas.Repaint(r);
		}
	}

	/**
	 * Selects new editing mode. When in stamp mode, starts a paste operation.
	 * @param m new editor mode - either select or stamp.
	 */
	protected void ChangeModeIntern(int m) {
		// Stop old mode actions
		if (mode == MODE_STAMP)
			FinishPaste();
		mode = m; // Enable new mode
		// Setup new mode
		if (mode == MODE_STAMP) {
			StartPaste(mx, my);
			canvas.SetCursor(Cursor.HAND_CURSOR);
		} else if (mode == MODE_SELECT)
			canvas.SetCursor(Cursor.DEFAULT_CURSOR);
		canvas.requestFocus(); // Return keyboard focus to the canvas
	}

	/**
	 * Selects new editing mode. A radio button is selected for the new mode.
	 * @see #ChangeModeIntern
	 * @param m new editor mode - either select or stamp.
	 */
	public void ChangeMode(int m) {
		if (m != mode && m < modeButtons.length) {
			ChangeModeIntern(m);
			modeButtons[m].setSelected(true);
		}
	}

	/**
	 * Used to place a single object into the paste buffer. The object is
	 * <strong>not</strong> cloned - it is used directly and than belongs to the
	 * <code>clipboard</code> object list.
	 * @param obj the object to paste
	 */
	public void PasteObject(DrawObject obj) {
		FinishPaste();
		clipboard.Clear();
		clipboard.AddChild(obj);
		obj.Select(false);
		StartPaste(pbPos.x, pbPos.y);
	}

	/**
	 * Handles the `clear' toolbutton.
	 * @return <code>true</code> if anything has been deleted.
	 */
	public boolean Clear() {
		if (contents.Empty())
			return false;
		contents.StartUserAction("Clear");
		contents.Clear();
		contents.StopUserAction();
		return true;
	}

	/**
	 * Handles the actions equivalent to cut (ctrl-X) and copy (ctrl-C).
	 * @param cut if <code>true</code> the selection is cutted
	 * @return <code>true</code> if anything was cutted or copied.
	 */
	public boolean CopySelection(boolean cut) {
		if (contents.Selections()) {
			clipboard.Clear();
			if (cut) {
				contents.StartUserAction("Cut");
				contents.Cut(clipboard);
				contents.StopUserAction();
			} else {
				contents.Copy(clipboard);
				contents.UnselectAll();
			}
			return true;
		}
		return false;
	}

	/**
	 * Handles the `paste' toolbutton. Nothing happens if the clipboard is
	 * empty.
	 * @param x screen position
	 * @param y screen position
	 * @param clear True if the current selection should be deleted before pasting
	 * @return <code>true</code> if something has been pasted.
	 */
	public boolean Paste(int x, int y, boolean clear) {
		if (!clipboard.Empty()) {
			contents.StartUserAction("Paste");
			if (clear)
				contents.Cut(null);
			else
				contents.UnselectAll();
			// Ensure that object is inserted properly on grid
			canvas.SetGrid(clipboard.GridSize());
			clipboard.UpdateBoundingBox();
			int dx = canvas.OnGrid(x) - canvas.OnGrid(clipboard.x);
			int dy = canvas.OnGrid(y) - canvas.OnGrid(clipboard.y);
			contents.Paste(clipboard, dx, dy);
			contents.StopUserAction();
			return true;
		}
		return false;
	}

	/**
	 * Handles the `rotate' and `flip' toolbuttons.
	 * @param type a rotation type
	 */
	public void RotateSelection(int type) {
		if (mode == MODE_STAMP) {
			if (clipboard.Selections())
				clipboard.Rotate(canvas, type);
		} else if (contents.Selections()) {
			contents.StartUserAction("Rotate");
			contents.Rotate(canvas, type);
			contents.StopUserAction();
			MarkModified();
		}
	}

	/**
	 * Interprets a command sent by some user interface component.
	 * @param e the event which has to be handled
	 */
	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();

		if (s.equals(UNDO))
			contents.UndoRedo(false);
		else if (s.equals(REDO))
			contents.UndoRedo(true);
		else if (s.equals(CUT)) {
			if (CopySelection(true))
				MarkModified();
		} else if (s.equals(COPY))
			CopySelection(false);
		else if (s.equals(PASTE)) {
			if (Paste(mx, my, true))
				MarkModified();
		} else if (s.equals(CLEAR)) {
			if (Clear())
				MarkModified();
		} else if (s.equals(SELECTALL)) {
			contents.SelectAll();
			if (contents.Selections())
				canvas.SetGrid(contents.GridSize());
		} else if (s.equals(ROTATEL))
			RotateSelection(3);
		else if (s.equals(ROTATER))
			RotateSelection(1);
		else if (s.equals(FLIPH))
			RotateSelection(4);
		else if (s.equals(FLIPV))
			RotateSelection(6);
		else
			super.actionPerformed(e);
		UpdateControls();
	}

	// Implement the mouse listener interface; ignore all but the interesting
	// methods

	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
		if (mode == MODE_STAMP)
			StartPaste(mx, my);
	}

	public void mouseExited(MouseEvent e) {
		if (mode == MODE_STAMP)
			FinishPaste();
	}

	public void mouseClicked(MouseEvent e) {
	} // We want to handle press and release

	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		if (mode == MODE_STAMP)
			MovePaste(mx, my);
	}

	public void mousePressed(MouseEvent e) {
		int modifiers = e.getModifiers();
		// State yields a bitmask of the modifiers
		modifiers = modifiers & (MouseEvent.SHIFT_MASK | MouseEvent.CTRL_MASK);

		Point2D src = canvas.inverseTransform(e.getX(), e.getY());
		Rectangle2D r =
				canvas.inverseTransform(e.getX() - SELECT_SIZE / 2, e.getY() - SELECT_SIZE / 2,
						SELECT_SIZE, SELECT_SIZE);

		// If a modifier key is held, go back to selection mode
		if (mode != MODE_SELECT && modifiers != 0)
			ChangeMode(MODE_SELECT);
		if (mode == MODE_SELECT) {
			// First, check whether the mouse is over a control
			DrawObject obj = controls.LocateChild(r);
			if (obj != null) {
				movingControl = (ControlHandle) obj;
				movedContents = false;
				ndragX = odragX = canvas.OnGrid((int) Math.round(src.getX()));
				ndragY = odragY = canvas.OnGrid((int) Math.round(src.getY()));
				return;
			}

			// Otherwise, search the contents for an object
			obj = contents.LocateChild(r);

			// Double clicks on instances are ignored here
			if (e.getClickCount() == 2 && obj != null && obj instanceof InstanceObject)
				return;

			// If no Shift is pressed, unselect all but the clicked object. When
			// Shift is pressed, toggle selection state of clicked object. If no
			// object is clicked, just unselect all.
			if ((modifiers & MouseEvent.SHIFT_MASK) == 0 && (obj == null || !obj.selected))
				contents.UnselectAll();
			if (modifiers == 0 || modifiers == MouseEvent.SHIFT_MASK) {
				if (obj != null) {
					obj.Select((modifiers & MouseEvent.SHIFT_MASK) != 0);
					if (contents.Selections()) {
						movingContents = true;
						movedContents = false;
						canvas.SetGrid(contents.GridSize());
					}
					ndragX = odragX = canvas.OnGrid((int) Math.round(src.getX()));
					ndragY = odragY = canvas.OnGrid((int) Math.round(src.getY()));
					UpdateControls();
				} else {
					StartSelect((int) Math.round(src.getX()), (int) Math.round(src.getY()));
					selectArea = true;
				}
			}
		} else if (mode == MODE_STAMP) {
			Paste((int) src.getX(), (int) src.getY(), false);
			MarkModified();
			UpdateControls();
		}
	}

	public void mouseReleased(MouseEvent e) {
		// Get current position in object coordinates
		Point2D src = canvas.inverseTransform(e.getX(), e.getY());
		int posX = (int) Math.round(src.getX());
		int posY = (int) Math.round(src.getY());

		if (mode == MODE_SELECT) {
			// If an area is being selected, finish it
			if (selectArea) {
				FinishSelect();
				UpdateControls();
				return;
			}
			if (movingContents) {
				movingContents = false;
				if (movedContents) {
					movedContents = false;
					contents.EndMotion();
					contents.StopUserAction();
					MarkModified();
					UpdateControls();
					return;
				}
			} else if (movingControl != null) {
				if (movedContents) {
					movingControl.StopMoving();
					movedContents = false;
					contents.StopUserAction();
					MarkModified();
					UpdateControls();
				}
				movingControl = null;
				return;
			}

			// Check whether Ctrl is held or the right mouse button has been pressed
			if ((e.getModifiers() & MouseEvent.CTRL_MASK) != 0 || e.getButton() == MouseEvent.BUTTON3) {
				Rectangle2D r =
						canvas.inverseTransform(e.getX() - SELECT_SIZE / 2, e.getY()
								- SELECT_SIZE / 2, SELECT_SIZE, SELECT_SIZE);
				DrawObject obj = contents.LocateChild(r);
				if (obj != null) {
					contents.StartUserAction("edit properties");
					Point p = canvas.getLocationOnScreen();
					p.x += e.getX();
					p.y += e.getY();
					if (obj.EditProperties(parent.parent, p.x, p.y))
						MarkModified();
					contents.StopUserAction();
				}
			}
		}
	}

	public void mouseDragged(MouseEvent e) {
		Point2D src = canvas.inverseTransform(e.getX(), e.getY());
		ndragX = (int) Math.round(src.getX());
		ndragY = (int) Math.round(src.getY());
		if (mode == MODE_SELECT) {
			if (selectArea)
				MoveSelectRect(ndragX, ndragY);
			else if (movingContents) {
				// Don't move anything below the minimum resolution
				ndragX = canvas.OnGrid(ndragX);
				ndragY = canvas.OnGrid(ndragY);
				if (ndragX != odragX || ndragY != odragY) {
					if (!movedContents) {
						contents.StartUserAction("move");
						contents.StartMotion();
						movedContents = true;
					}
					contents.Move(ndragX - odragX, ndragY - odragY);
					odragX = ndragX;
					odragY = ndragY;
				}
			} else if (movingControl != null) {
				ndragX = canvas.OnGrid(ndragX);
				ndragY = canvas.OnGrid(ndragY);
				if (ndragX != odragX || ndragY != odragY) {
					if (!movedContents) {
						contents.StartUserAction("resize");
						movingControl.StartMoving(null, true, true);
						movedContents = true;
					}
					movingControl.updatePosition(ndragX, ndragY);
					odragX = ndragX;
					odragY = ndragY;
				}
			}
		}
		// Fake mouse moved to update mouse coordinates
		mouseMoved(e);
	}

	// Implement the key listener interfase

	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		char ch = e.getKeyChar();
		// Map the Delete key to the DEL character
		if (ch == KeyEvent.CHAR_UNDEFINED) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_DELETE:
				ch = '\u007f';
				break;
			}
		}
		switch (ch) {
		case ' ': {
			ChangeMode(MODE_SELECT);
			break;
		}
		case '\u0001': { // control a: select all
			contents.SelectAll();
			UpdateControls();
			break;
		}
		case '\u001a': // control z: undo
		case 'u':
			contents.UndoRedo(false);
			UpdateControls();
			break;
		case '\u0019': // control y: redo
		case 'U':
			contents.UndoRedo(true);
			UpdateControls();
			break;
		case '\u0003': { // control c: copy
			CopySelection(false);
			UpdateControls();
			break;
		}
		case '\u0018': // control x: cut
			if (CopySelection(true))
				MarkModified();
			UpdateControls();
			break;
		case '\u0016': // control v: paste
			if (Paste(mx, my, true))
				MarkModified();
			UpdateControls();
			break;
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			ChangeMode(MODE_SELECT + (ch - '1'));
			break;
		case 'R':
		case 'r':
			RotateSelection(1);
			UpdateControls();
			break;
		case 'H':
		case 'h':
			RotateSelection(4);
			UpdateControls();
			break;
		case 'V':
		case 'v':
			RotateSelection(6);
			UpdateControls();
			break;
		case '\b': // Backspace
		case KeyEvent.VK_DELETE: {
			if (CopySelection(true))
				MarkModified();
			UpdateControls();
			break;
		}
		default:
			break;
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Called when some object has changed state.
	 * @param ev the event which has occured
	 */
	public void propertyChange(PropertyChangeEvent ev) {
		if ("selected".equals(ev.getPropertyName()) && ev.getNewValue() == Boolean.TRUE) {
			DrawObject obj = (DrawObject) ev.getSource();
			if (obj.parent == contents)
				obj.createControlHandles(controls); // Create new controls for
			// the object
		}
	}
}
