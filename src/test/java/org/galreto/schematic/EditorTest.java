package org.galreto.schematic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.galreto.Answer;
import org.galreto.gui.Transform;
import org.galreto.jade.Aspect;
import org.galreto.jade.Jade;
import org.galreto.jade.JadePane;
import org.galreto.jade.Library;
import org.galreto.jade.Module;
import org.galreto.jade.Policy;
import org.galreto.jade.Util;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import uk.ac.cam.cl.whb21.xmlrpcApplet.AppletXmlRpcCaller;

/** The schematic and icon editors driven by their buttons, keys and mouse events on the canvas. */
class EditorTest {
    static JFrame frame = new JFrame();
    static Vector reported = new Vector();
    static {
        Reporter.registerListener(new AppletXmlRpcCaller() {
            public void actionCall(String method, Vector args) { reported.add(args); }
        });
    }
    @TempDir File dir;
    JadePane pane;
    Library lib;
    Module inv, top;
    IconAspect icon;
    SchematicAspect sch;
    DiagramEditor ed;

    @BeforeEach
    void reset() throws Exception {
        Library.libraries.clear();
        SchematicAspect.clipboard.Clear();
        IconAspect.clipboard.Clear();
        reported.clear();
        run(() -> pane = new Jade(new Policy()).contentPane);
        lib = new Library("t");
        Library.libraries.add(lib);
        inv = lib.NewModule("inv");
        top = lib.NewModule("top");
        icon = (IconAspect) inv.LookupAspect(IconAspect.class, true);
        sch = (SchematicAspect) top.LookupAspect(SchematicAspect.class, true);
    }

    static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Shows the editor of an (empty) aspect in a window; the view is then scale 2 about (0,0). */
    void open(Aspect a) throws Exception {
        run(() -> {
            ed = (DiagramEditor) a.NewEditor(pane);
            frame.setContentPane(ed);
            frame.setSize(500, 400);
            frame.setVisible(true);
            frame.validate();
        });
        run(() -> ed.canvas.paintImmediately(0, 0, 500, 400)); // sizes the control handles
    }

    void drawIcon() throws Exception {
        run(() -> {
            icon.prototype.AddChild(new RectObject(RectObject.RECT, -8, -8, 16, 16));
            icon.prototype.AddChild(new TerminalObject("a", -16, 0, 0));
            icon.prototype.AddChild(new TerminalObject("z", 16, 0, 2));
        });
    }

    /** The pixel whose drawing coordinate (scale 2) is d or just beyond it, away from 0. */
    static int screen(double d) {
        return (int) (d < 0 ? Math.floor(d * 2) : Math.ceil(d * 2));
    }

    /** A mouse event at drawing point (x, y). */
    MouseEvent at(int id, double x, double y, int mods, int button) {
        Point2D o = ed.canvas.inverseTransform(0, 0);
        return new MouseEvent(ed.canvas, id, 0, mods, screen(x - o.getX()), screen(y - o.getY()), 1, false, button);
    }

    void mouse(int id, double x, double y, int mods, int button) throws Exception {
        run(() -> ed.canvas.dispatchEvent(at(id, x, y, mods, button)));
    }

    void click(double x, double y, int mods, int button) throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
        mouse(MouseEvent.MOUSE_PRESSED, x, y, mods, button);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, mods, button);
    }

    void drag(double x1, double y1, double x2, double y2) throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, x1, y1, 0, 0);
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1, InputEvent.BUTTON1_DOWN_MASK, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, InputEvent.BUTTON1_DOWN_MASK, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, InputEvent.BUTTON1_DOWN_MASK, 0);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 0, 1);
    }

    void key(int code, char ch) throws Exception {
        run(() -> ed.keyPressed(new KeyEvent(ed.canvas, KeyEvent.KEY_PRESSED, 0, 0, code, ch)));
    }

    void button(String tip) throws Exception {
        run(() -> {
            for (int i = 0; i < ed.bbar.getComponentCount(); i++)
                if (ed.bbar.getComponent(i) instanceof AbstractButton
                    && tip.equals(((AbstractButton) ed.bbar.getComponent(i)).getToolTipText()))
                    ((AbstractButton) ed.bbar.getComponent(i)).doClick();
        });
    }

    ArrayList children(Class c) {
        ArrayList l = new ArrayList();
        for (Object o : ed.contents.getChildren())
            if (c.isInstance(o)) l.add(o);
        return l;
    }

    InstanceObject place(int x, int y) throws Exception {
        InstanceObject i = new InstanceObject("t:inv", x, y);
        run(() -> sch.components.AddChild(i));
        return i;
    }

    /** An instance at (32,32) in the open schematic and a wire from its terminal z to (96,32). */
    InstanceObject wired() throws Exception {
        drawIcon();
        open(sch);
        InstanceObject i = place(32, 32);
        run(() -> sch.components.NewWire(48, 32, 96, 32, false));
        return i;
    }

    @Test
    void canvasCarriesMouseAndScrollbarToEditor() throws Exception {
        open(sch);
        assertEquals(0, pane.bbar.getComponentCount()); // the editor's separators stay in its own toolbar
        mouse(MouseEvent.MOUSE_MOVED, 40, 24, 0, 0);
        assertEquals(40, ed.mx);
        assertEquals(24, ed.my);
        run(() -> sch.components.NewWire(0, 0, 2000, 0, false));
        run(() -> ed.canvas.paintImmediately(0, 0, 500, 400));
        JScrollBar h = (JScrollBar) Answer.Find(ed.panel, JScrollBar.class, null);
        assertTrue(h.getMaximum() >= 2000);
        double before = ed.canvas.inverseTransform(0, 0).getX();
        run(() -> h.setValue(h.getValue() + 100));
        assertEquals(before + 100, ed.canvas.inverseTransform(0, 0).getX(), 1);
        run(() -> ed.Surround());
        assertTrue(ed.canvas.inverseTransform(0, 0, ed.canvas.getWidth(), ed.canvas.getHeight())
                   .contains(new Rectangle(0, -2, 2000, 4)));
    }

    @Test
    void moduleTreeStampsModulesWithIcons() throws Exception {
        drawIcon();
        open(sch);
        JTree tree = (JTree) Answer.Find(ed.panel, JTree.class, null);
        run(() -> tree.setSelectionPath(new TreePath(new Object[] { tree.getModel().getRoot(), lib, top })));
        run(() -> {});
        assertTrue(pane.message.getText().contains("does not have an icon"));
        run(() -> tree.setSelectionPath(new TreePath(new Object[] { tree.getModel().getRoot(), lib, inv })));
        assertEquals(DiagramEditor.MODE_STAMP, ed.mode);
        click(40, 40, 0, 1);
        click(104, 40, 0, 1);
        ArrayList l = children(InstanceObject.class);
        assertEquals(2, l.size());
        assertEquals(64, ((InstanceObject) l.get(1)).localTransform.getTranslateX()
                     - ((InstanceObject) l.get(0)).localTransform.getTranslateX());
        assertEquals("$2", ((InstanceObject) l.get(1)).getName());
        assertEquals(4, sch.components.CountConnections());
        key(KeyEvent.VK_4, '4'); // text mode
        click(8, 96, 0, 1);
        assertEquals("???", ((TextObject) children(TextObject.class).get(0)).text);
    }

    String wires() {
        ArrayList names = new ArrayList();
        for (Object w : children(WireObject.class)) names.add(w.toString());
        names.sort(null);
        return names.toString();
    }

    @Test
    void wiresSplitAndMerge() throws Exception {
        open(sch);
        button(SchematicEditor.MODEWIRE);
        drag(17, 15, 81, 17); // snapped to the grid of 8
        drag(48, 16, 48, 48); // ends on the wire: splits it
        drag(80, 16, 112, 16); // colinear with 48-80: joined
        assertEquals("[Wire[16,16,48,16], Wire[48,16,112,16], Wire[48,16,48,48]]", wires());
        drag(112, 16, 48, 16); // parallel to 48-112: one is dropped
        assertEquals("[Wire[112,16,48,16], Wire[16,16,48,16], Wire[48,16,48,48]]", wires());
    }

    @Test
    void selectAndMoveWithWiresThenUndoRedo() throws Exception {
        InstanceObject i = wired();
        WireObject w = (WireObject) children(WireObject.class).get(0);
        click(32, 32, 0, 1);
        assertTrue(i.selected);
        click(80, 32, InputEvent.SHIFT_DOWN_MASK, 1);
        assertTrue(i.selected && w.selected);
        click(32, 32, InputEvent.SHIFT_DOWN_MASK, 1);
        assertFalse(i.selected);
        drag(120, 64, 4, 4); // area from an empty point
        assertTrue(i.selected && w.selected);
        click(200, 200, 0, 1);
        assertFalse(i.selected || w.selected);
        drag(32, 32, 48, 48); // the attached wire follows
        assertEquals("[Wire[64,48,96,48]]", wires());
        assertEquals(48, i.localTransform.getTranslateX());
        button(DiagramEditor.UNDO);
        assertEquals("[Wire[48,32,96,32]]", wires());
        assertEquals(32, ((InstanceObject) children(InstanceObject.class).get(0)).localTransform.getTranslateX());
        button(DiagramEditor.REDO);
        assertEquals("[Wire[64,48,96,48]]", wires());
    }

    @Test
    void wireEndHandleDrags() throws Exception {
        open(sch);
        run(() -> sch.components.NewWire(16, 16, 64, 16, true));
        run(() -> ed.canvas.paintImmediately(0, 0, 500, 400));
        drag(64, 16, 64, 48);
        assertEquals("[Wire[16,16,64,48]]", wires());
    }

    int rot(InstanceObject i) {
        return Transform.getOldRot(i.localTransform);
    }

    @Test
    void editCommandsFromButtonsAndKeysMarkModified() throws Exception {
        drawIcon();
        open(sch);
        InstanceObject i = place(32, 32);
        lib.domSave(pane, new File(dir, "t.xml"));
        Thread.sleep(2);
        click(32, 32, 0, 1);
        button(DiagramEditor.ROTATER);
        assertEquals(1, rot(i));
        assertTrue(lib.NeedsSaving());
        button(DiagramEditor.ROTATEL);
        assertEquals(0, rot(i));
        button(DiagramEditor.FLIPH);
        assertEquals(4, rot(i));
        button(DiagramEditor.FLIPV);
        assertEquals(2, rot(i));
        key(KeyEvent.VK_R, 'r');
        assertEquals(3, rot(i));
        key(KeyEvent.VK_H, 'h');
        key(KeyEvent.VK_V, 'v');
        assertEquals(1, rot(i));
        button(DiagramEditor.COPY);
        mouse(MouseEvent.MOUSE_MOVED, 96, 96, 0, 0);
        button(DiagramEditor.PASTE);
        assertEquals(2, children(InstanceObject.class).size());
        key(KeyEvent.VK_X, '\u0018'); // cut
        assertEquals(1, children(InstanceObject.class).size());
        key(KeyEvent.VK_V, '\u0016'); // paste
        key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        assertEquals(1, children(InstanceObject.class).size());
        key(KeyEvent.VK_Z, '\u001a'); // undo
        assertEquals(2, children(InstanceObject.class).size());
        key(KeyEvent.VK_Y, '\u0019'); // redo
        key(KeyEvent.VK_C, '\u0003'); // copy
        run(() -> ed.actionPerformed(new ActionEvent(ed, 0, DiagramEditor.SELECTALL)));
        assertTrue(i.selected);
        run(() -> ed.actionPerformed(new ActionEvent(ed, 0, DiagramEditor.CLEAR)));
        assertTrue(ed.contents.Empty());
        lib.domSave(pane, null);
        Thread.sleep(2);
        key(KeyEvent.VK_U, 'u');
        assertEquals(1, children(InstanceObject.class).size());
        assertTrue(lib.NeedsSaving());
        key(KeyEvent.VK_A, '\u0001'); // select all
        assertTrue(i.selected);
    }

    @Test
    void editPropertiesOkAppliesAndReportsCancelKeeps() throws Exception {
        InstanceObject i = wired();
        Answer.Next("OK", "3");
        click(32, 32, InputEvent.CTRL_DOWN_MASK, 1);
        assertEquals("3", i.getPropertyValue("$ITERATIONS"));
        assertEquals("[[instance[@name=\"$1\"]/property[@name=\"$ITERATIONS\"]/@value, 3]]", reported.toString());
        Answer.Next("Cancel", "4");
        click(32, 32, 0, 3);
        assertEquals("3", i.getPropertyValue("$ITERATIONS"));
        Answer.Next("OK", "1.5");
        click(80, 32, 0, 3);
        Answer.Next("OK", "2.5");
        click(44, 32, 0, 3); // the stub of terminal z
        assertEquals(3, reported.size());
        assertTrue(reported.get(1).toString().startsWith("[wire["));
        assertTrue(reported.get(2).toString().contains("/terminal[@name=\"z\"]/"));
    }

    @Test
    void iconShapeModesDrawAndHandlesResize() throws Exception {
        lib.domSave(pane, new File(dir, "t.xml"));
        Thread.sleep(2);
        open(icon);
        String[] modes = { IconEditor.MODERECT, IconEditor.MODEROUNDRECT, IconEditor.MODEOVAL,
                           IconEditor.MODEQUADRANT, IconEditor.MODELINE };
        int[] types = { RectObject.RECT, RectObject.RRECT, RectObject.OVAL, RectObject.QUAD, RectObject.LINE };
        for (int k = 0; k < 5; k++) {
            button(modes[k]);
            drag(8 + 24 * k, 8, 24 + 24 * k, 32);
            RectObject r = (RectObject) children(RectObject.class).get(k);
            assertEquals(types[k], r.type);
            assertEquals(new Rectangle(8 + 24 * k, 8, 16, 24), r.getRect());
        }
        assertTrue(lib.NeedsSaving());
        button(DiagramEditor.MODESELECT);
        click(8, 20, 0, 1);
        drag(24, 32, 40, 48); // the south-east handle
        assertEquals(new Rectangle(8, 8, 32, 40), ((RectObject) children(RectObject.class).get(0)).getRect());
    }

    @Test
    void iconTerminalLabelAndTextModes() throws Exception {
        open(icon);
        button(IconEditor.MODETERMINAL);
        click(40, 40, 0, 1);
        button(IconEditor.MODELABEL);
        click(40, 8, 0, 1);
        button(IconEditor.MODETEXT);
        click(8, 56, 0, 1);
        button(DiagramEditor.MODESELECT);
        TerminalObject t = (TerminalObject) children(TerminalObject.class).get(0);
        PropertyObject p = (PropertyObject) children(PropertyObject.class).get(0);
        TextObject x = (TextObject) children(TextObject.class).get(1);
        assertEquals("$NAME", p.property.name);
        assertEquals("???", x.text);
        Answer.Next("OK", "in");
        click(t.getX() + 4, t.getY(), 0, 3);
        assertEquals("in", t.name);
        Answer.Next("OK", "$ITERATIONS");
        click(p.getBounds().getCenterX(), p.getBounds().getCenterY(), 0, 3);
        assertEquals("[$ITERATIONS]", p.text);
        Answer.Next("OK", "Serif");
        click(x.getBounds().getCenterX(), x.getBounds().getCenterY(), 0, 3);
        assertEquals("Serif", x.font.getName());
    }

    @Test
    void instanceFollowsItsIcon() throws Exception {
        open(icon);
        drawIcon();
        InstanceObject i = place(32, 32);
        button(IconEditor.MODETERMINAL);
        click(0, 24, 0, 1);
        assertEquals(3, i.terminals.size());
        button(DiagramEditor.MODESELECT);
        drag(-12, 0, -12, -8); // moves terminal a up
        ConnectionObject c = i.FindNamedConnection("a");
        assertEquals(16, c.X());
        assertEquals(24, c.Y());
    }

    @Test
    void instanceDrawsIconAndLabels() throws Exception {
        drawIcon();
        run(() -> icon.prototype.AddChild(new PropertyObject(inv.FindProperty("$NAME"), 0, -10, 7)));
        InstanceObject i = place(32, 32);
        assertEquals(0, dark(i, 22));
        i.FindInstanceProperty("$NAME").SetValue("u1");
        assertTrue(dark(i, 22) > 0);
        assertTrue(dark(i, 64) > dark(i, 22));
    }

    /** Dark pixels of the instance drawn in a 64x64 image, in rows above y. */
    int dark(InstanceObject i, int y) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.black);
        i.Draw(g);
        int n = 0;
        for (int r = 0; r < y; r++)
            for (int c = 0; c < 64; c++)
                if ((img.getRGB(c, r) & 0xff) < 128) n++;
        return n;
    }

    @Test
    void labelAndTextLoadedWithoutTheirValueEdit() throws Exception {
        Element e = Util.parseDocument(new ByteArrayInputStream(
            "<i><ptext value=\"$GONE\"/><text x=\"0\"/></i>".getBytes())).getDocumentElement();
        PropertyObject p = new PropertyObject((Element) e.getFirstChild(), inv);
        TextObject t = new TextObject((Element) e.getLastChild());
        boolean[] ok = new boolean[2];
        Answer.Next("OK", null);
        run(() -> ok[0] = p.EditProperties(null, 0, 0));
        Answer.Next("OK", null);
        run(() -> ok[1] = t.EditProperties(null, 0, 0));
        assertArrayEquals(new boolean[] { true, true }, ok);
        assertEquals("[$NAME]", p.text);
    }

    @Test
    void filledShapeFillsAndMovedShapeRecomputesItsBounds() {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        new RectObject(RectObject.FRECT, 4, 4, 20, 20).Draw(img.createGraphics());
        assertEquals(0xffffffff, img.getRGB(14, 14));
        RectObject r = new RectObject(RectObject.RECT, 0, 0, 10, 10);
        r.Place(5, 5);
        assertEquals(new Rectangle(5, 5, 10, 10), r.getBounds());
    }

    @Test
    void placedTextKeepsItsFontThroughTheDialog() throws Exception {
        open(sch);
        key(KeyEvent.VK_4, '4'); // text mode
        click(8, 96, 0, 1);
        Rectangle b = ((TextObject) children(TextObject.class).get(0)).getBounds();
        Answer.Next("OK", null);
        click(b.getCenterX(), b.getCenterY(), InputEvent.CTRL_DOWN_MASK, 1);
        lib.domSave(pane, new File(dir, "t.xml"));
        assertTrue(Files.readString(new File(dir, "t.xml").toPath()).contains("font=\"SansSerif-plain-12\""));
    }

    @Test
    void quadrantRotatesAQuarterAtATime() throws Exception {
        open(icon);
        button(IconEditor.MODEQUADRANT);
        drag(8, 8, 24, 40);
        RectObject q = (RectObject) children(RectObject.class).get(0);
        key(KeyEvent.VK_A, '\u0001'); // select all
        for (int k = 1; k <= 4; k++) {
            button(DiagramEditor.ROTATER);
            assertEquals((360 - 90 * k) % 360, ((Arc2D) q.toShape()).getAngleStart());
        }
        assertEquals(new Rectangle(8, 8, 16, 32), q.getRect());
    }

    @Test
    void terminalDialogOkRepaintsItsInstance() throws Exception {
        wired();
        Rectangle[] dirty = new Rectangle[1];
        Answer.Next("OK", "3.3");
        mouse(MouseEvent.MOUSE_PRESSED, 44, 32, InputEvent.CTRL_DOWN_MASK, 1);
        run(() -> {
            ed.canvas.dispatchEvent(at(MouseEvent.MOUSE_RELEASED, 44, 32, InputEvent.CTRL_DOWN_MASK, 1));
            dirty[0] = RepaintManager.currentManager(ed.canvas).getDirtyRegion(ed.canvas);
        });
        assertTrue(dirty[0].contains(at(MouseEvent.MOUSE_MOVED, 44, 32, 0, 0).getPoint()));
    }
}
