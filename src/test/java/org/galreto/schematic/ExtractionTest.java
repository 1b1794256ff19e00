/*
 * Builds two libraries in code and checks how the demo schematics are flattened into components.
 * The primitives library holds port, vdd and res icons, and the demo library holds sub (three
 * resistors, two ports and a vdd) and top (an instance of sub plus two iterated resistors). The
 * build step runs before each test. The tests then click the consumer buttons on the side panel,
 * capture what the test consumer prints to System.out, and call getSchematicComponents directly to
 * compare node names, properties and iteration names.
 */
package org.galreto.schematic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import org.galreto.jade.Jade;
import org.galreto.jade.JadePane;
import org.galreto.jade.JadePanel;
import org.galreto.jade.Library;
import org.galreto.jade.Module;
import org.galreto.jade.Property;
import org.galreto.xml.XMLBuilder;
import org.galreto.xml.XMLEditor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExtractionTest {
    JadePane pane;
    SchematicAspect top;

    /**
     * Pairs each even-indexed argument with the one after it, so values("$NAME", "r2", "R", "2k")
     * gives {$NAME=r2, R=2k}; an odd count fails on kv[i + 1].
     */
    static HashMap values(String... kv) {
        HashMap m = new HashMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** A module with an icon: a $NODE terminal at 0,0 when node is given, else terminals at -16,0 and 16,0. */
    static Module module(Library lib, String name, String node, String global, String... terms) {
        Module m = lib.NewModule(name);
        IconAspect icon = (IconAspect) m.LookupAspect(IconAspect.class, true);
        // Only modules given a node get the $NODE property and its terminal at 0,0, and only those
        // can also carry $GLOBAL, which is how vdd keeps its own name below.
        if (node != null) {
            m.AddProperty(new Property(m, "$NODE", "Node", node));
            if (global != null) m.AddProperty(new Property(m, "$GLOBAL", "Global", global));
            icon.prototype.AddChild(new TerminalObject("$NODE", 0, 0, 0));
        }
        // The first named terminal goes to -16 and every later one to 16, so res gets a at -16 and
        // b at 16 relative to where it is placed.
        for (int i = 0; i < terms.length; i++)
            icon.prototype.AddChild(new TerminalObject(terms[i], i == 0 ? -16 : 16, 0, 0));
        return m;
    }

    static ListObject schematic(Module m) {
        return ((SchematicAspect) m.LookupAspect(SchematicAspect.class, true)).components;
    }

    @BeforeEach
    void build() {
        Library.libraries.clear();
        pane = new Jade(new String[0]).contentPane; // registers XMLBuilder and TestConsumer
        Library p = new Library("primitives"), d = new Library("demo");
        Library.libraries.add(p);
        Library.libraries.add(d);
        module(p, "port", "", null);
        module(p, "vdd", "vdd", "TRUE");
        Module res = module(p, "res", null, null, "a", "b");
        // This default of 1k is what r3 reports, since only r2 overrides R.
        res.AddProperty(new Property(res, "R", "Ohms", "1k"));
        // sub: in -r1- $1 -r2- out, and vdd -r3- $1
        ListObject s = schematic(module(d, "sub", null, null, "in", "out"));
        s.AddChild(new InstanceObject("primitives:port", 0, 0, values("$NODE", "in")));
        s.AddChild(new InstanceObject("primitives:res", 32, 0, values("$NAME", "r1")));
        s.AddChild(new InstanceObject("primitives:res", 96, 0, values("$NAME", "r2", "R", "2k")));
        s.AddChild(new InstanceObject("primitives:port", 128, 0, values("$NODE", "out")));
        s.AddChild(new InstanceObject("primitives:res", 64, 40, values("$NAME", "r3")));
        s.AddChild(new InstanceObject("primitives:vdd", 48, 60));
        // Each row is x1, y1, x2, y2. They join port in to r1.a, r1.b to r2.a, r2.b to port out,
        // r2.a down to r3.b, and r3.a down to the vdd terminal at 48,60.
        int[][] wires = { { 0, 0, 16, 0 }, { 48, 0, 80, 0 }, { 112, 0, 128, 0 }, { 80, 0, 80, 40 }, { 48, 40, 48, 60 } };
        for (int i = 0; i < wires.length; i++)
            s.NewWire(wires[i][0], wires[i][1], wires[i][2], wires[i][3], false);
        // top: port x -in- s -out- (unnamed); rr iterated twice between the buses d[1:0] and p,q
        Module tm = d.NewModule("top");
        ListObject t = schematic(tm);
        t.AddChild(new InstanceObject("demo:sub", 0, 0, values("$NAME", "s")));
        t.AddChild(new InstanceObject("primitives:port", -32, 0, values("$NODE", "x")));
        // In top, ports touch terminals directly or by this one wire. x reaches s.in at -16,
        // d[1:0] sits on rr.a at 84, p,q on rr.b at 116, and y on rs.a at 184. s.out at 16 touches
        // nothing.
        t.NewWire(-32, 0, -16, 0, false);
        t.AddChild(new InstanceObject("primitives:res", 100, 0, values("$NAME", "rr", "$ITERATIONS", "2")));
        t.AddChild(new InstanceObject("primitives:port", 84, 0, values("$NODE", "d[1:0]")));
        t.AddChild(new InstanceObject("primitives:port", 116, 0, values("$NODE", "p,q")));
        // rs: iterated twice on single nodes
        t.AddChild(new InstanceObject("primitives:res", 200, 0, values("$NAME", "rs", "$ITERATIONS", "2")));
        t.AddChild(new InstanceObject("primitives:port", 184, 0, values("$NODE", "y")));
        top = (SchematicAspect) tm.LookupAspect(SchematicAspect.class, false);
    }

    @Test
    void consumerButtonBuildsXmlAspect() {
        // The registered consumers add their buttons to the editor's toolbar, found here by
        // tooltip.
        JadePanel side = (JadePanel) pane.Selectee();
        side.ShowModule(top.module);
        Component[] bar = side.editor.bbar.getComponents();
        JButton build = null, test = null;
        for (int i = 0; i < bar.length; i++)
            if (bar[i] instanceof JButton) {
                String tip = ((JButton) bar[i]).getToolTipText();
                if (XMLBuilder.HBUILD.equals(tip)) build = (JButton) bar[i];
                if ("Tests SchematicConsumer".equals(tip)) test = (JButton) bar[i];
            }
        assertNotNull(test);
        build.doClick();
        // Building adds a second aspect to top next to its schematic. Its root has seven children,
        // as many as the instances placed in top.
        assertEquals(2, top.module.aspects.size());
        side.ShowAspect((org.galreto.jade.Aspect) top.module.aspects.get(1));
        XMLEditor ed = (XMLEditor) side.editor;
        org.w3c.dom.Element root = (org.w3c.dom.Element) ed.getRoot();
        assertEquals("demo:top", root.getAttribute("module"));
        assertEquals(7, ed.getChildCount(root));
    }

    @Test
    void testConsumerPrintsFlattenedPrimitives() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and put back in finally, so a failing action still
        // restores the console.
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            top.actionPerformed(new ActionEvent(top, 0, "Tests SchematicConsumer"));
        } finally {
            System.setOut(old);
        }
        // Ports and vdd print nothing. s prints a #flatten line before its own resistors, and each
        // iteration of rr and rs prints under a #n suffix.
        assertEquals(Arrays.asList("#flatten SchematicComponent xtop.s", "SchematicComponent xtop.s.r1",
                                   "SchematicComponent xtop.s.r2", "SchematicComponent xtop.s.r3",
                                   "SchematicComponent xtop.rr#0", "SchematicComponent xtop.rr#1",
                                   "SchematicComponent xtop.rs#0", "SchematicComponent xtop.rs#1"),
                     Arrays.asList(out.toString().split("\\R")));
    }

    /**
     * Drains the iterator into an array; toArray throws ArrayStoreException if any element is not
     * a SchematicComponent.
     */
    static SchematicComponent[] list(Iterator it) {
        List l = new java.util.ArrayList();
        while (it.hasNext()) l.add(it.next());
        return (SchematicComponent[]) l.toArray(new SchematicComponent[0]);
    }

    @Test
    void extractionNamesNodesAcrossLevels() {
        // Indexes follow the order the instances were added, with ports included. Each iterated
        // instance takes one slot per iteration: s is 0, x 1, rr 2 and 3, the two bus ports 4 and
        // 5, and rs 6 and 7.
        SchematicComponent[] c = list(top.getSchematicComponents(new ExtractionEnvironment()));
        SchematicComponent s = c[0];
        assertEquals("demo:sub", s.getModule().FullName());
        assertEquals(1, s.getIterations());
        // s.out touches no wire, so it gets the generated node $1.
        assertEquals(Map.of("in", "x", "out", "$1"), s.getConnections());
        assertSame(s.getModule().LookupAspect(SchematicAspect.class, false), s.getSchematicAspect());
        SchematicComponent[] in = list(s.getSchematicComponents(new ExtractionEnvironment()));
        // r1: the port in is the outer node x, the inner node takes the instance prefix
        assertEquals(Map.of("a", "x", "b", "s.$1"), in[1].getConnections());
        assertEquals("2k", in[2].getProperty("R"));
        // r2.b sits on port out, so it takes the outer node bound to out, the top level's $1, not
        // a prefixed inner name.
        assertEquals("$1", in[2].getConnections().get("b"));
        // the global keeps its name
        assertEquals(Map.of("a", "vdd", "b", "s.$1"), in[4].getConnections());
        assertEquals(Map.of("$NAME", "s.r3", "$ITERATIONS", "1", "R", "1k"), in[4].getProperties());
        // each iteration takes its bit of the bus, highest first, and its part of the list
        c = list(top.getSchematicComponents("top.", null, new HashMap(), null));
        assertEquals(Map.of("a", "top.d[1]", "b", "top.p"), c[2].getConnections());
        assertEquals(Map.of("a", "top.d[0]", "b", "top.q"), c[3].getConnections());
        assertEquals("top.rr#1", c[3].getProperty("$NAME"));
        // a node narrower than the iterations is shared by them
        assertEquals("top.y", c[6].getConnections().get("a"));
        assertEquals(c[6].getConnections(), c[7].getConnections());
    }
}
