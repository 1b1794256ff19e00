/*
 * Drives the applet through an AppletHost. Each test writes a library file whose top schematic
 * holds two res instances and two wires, then starts the applet with parameters that point at the
 * file. Text calls of the form "command xpath [attribute] value" are sent through host.Call, and
 * the results are read back with SchematicXPath against the aspect shown on the left. The static
 * Library lists are emptied first, so only what the parameters load is present.
 */
package org.galreto.jade;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import applethost.AppletHost;
import org.galreto.Answer;
import org.galreto.schematic.InstanceObject;
import org.galreto.schematic.SchematicAspect;
import org.galreto.schematic.SchematicXPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JadeAppletTest {
    @TempDir File dir;
    AppletHost host;
    JadePane pane;

    /**
     * R1 at x 0 and R2 at x 96 are joined by the first wire, since its end at 80 lands on R2's
     * terminal a at 96 - 16.
     */
    static String Inst(String name, int x) {
        return "<instance module=\"al:res\" x=\"" + x + "\" y=\"0\" rot=\"0\"><properties>"
            + "<property name=\"$NAME\" value=\"" + name + "\"/></properties></instance>";
    }

    @BeforeEach
    void start() throws Exception {
        // Library keeps these lists statically, so entries from an earlier test would otherwise
        // still be present.
        Library.libraries.clear();
        Library.directories.clear();
        Library.urls.clear();
        File lib = new File(dir, "al.xml");
        Files.writeString(lib.toPath(), "<library name=\"al\" timestamp=\"1\"><module name=\"top\" timestamp=\"1\">"
            + "<aspect class=\"org.galreto.schematic.SchematicAspect\" timestamp=\"1\">" + Inst("R1", 0)
            + Inst("R2", 96) + "<wire x1=\"16\" y1=\"0\" x2=\"80\" y2=\"0\" name=\"w1\"/>"
            + "<wire x1=\"16\" y1=\"40\" x2=\"80\" y2=\"40\"/></aspect></module><module name=\"res\" timestamp=\"1\">"
            + "<property name=\"W\" description=\"width\" default=\"1\"/>"
            + "<aspect class=\"org.galreto.schematic.IconAspect\" timestamp=\"1\">"
            + "<rect type=\"r\" x1=\"-8\" y1=\"-8\" x2=\"8\" y2=\"8\"/>"
            + "<terminal name=\"a\" x=\"-16\" y=\"0\" rot=\"0\"/></aspect></module></library>");
        // The checks below expect L to become the library directory, U to add a URL under the code
        // base after the code base itself, MessageArea to place the message line inside the pane,
        // and C to add that class's button to the editor's bar.
        host = new AppletHost(new String[] { "L=" + dir, "U=lib/", "LoadLib=" + lib.toURI(),
                                             "AppletXmlRpcCaller=caller", "MessageArea=On",
                                             "C=org.galreto.xml.XMLBuilder" });
        pane = (JadePane) host.applet.getContentPane();
    }

    /**
     * Paths are evaluated relative to the aspect shown on the left, so a bare instance[...]
     * selects children of the schematic.
     */
    String At(String xpath) throws Exception {
        return new SchematicXPath(xpath).stringValueOf(pane.editL.currentAspect);
    }

    int Count(String xpath) throws Exception {
        return new SchematicXPath(xpath).selectNodes(pane.editL.currentAspect).size();
    }

    @Test
    void initTakesItsParameters() {
        assertEquals("top", pane.editL.currentModule.toString());
        assertTrue(pane.editL.currentAspect instanceof SchematicAspect);
        assertEquals(List.of(dir.toString()), Library.directories);
        assertEquals(host.getCodeBase().toString(), Library.urls.get(0));
        assertEquals(host.getCodeBase() + "lib/", Library.urls.get(1));
        // The application toolbar is expected to have no parent in the applet.
        assertNull(pane.bbar.getParent());
        assertNotNull(SwingUtilities.getAncestorOfClass(JadePane.class, pane.message));
        assertTrue(java.util.Arrays.stream(pane.editL.editor.bbar.getComponents()).anyMatch(
            c -> "Build Hierarchical XML".equals(((javax.swing.JComponent) c).getToolTipText())));
    }

    @Test
    void callsChangeTheSchematicAndItsDrawing() throws Exception {
        JFrame frame = new JFrame();
        frame.add(host.applet);
        frame.setSize(400, 300);
        // The frame is shown and the calls are made on the event thread, where the components they
        // change belong.
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            host.Call("setValue instance[@name=\"R1\"]/property[@name=\"W\"]/@value 47");
            host.Call("setAttribute instance[@name=\"R2\"]/terminal[@name=\"a\"] color ff0000");
        });
        assertEquals("47", At("instance[@name=\"R1\"]/property[@name=\"W\"]/@value"));
        // R2 keeps the default 1 of the res module's W property, which shows that the call changed
        // only R1.
        assertEquals("1", At("instance[@name=\"R2\"]/property[@name=\"W\"]/@value"));
        assertEquals(1, Count("instance/terminal[@color=\"ff0000\"]"));
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> pane.paint(img.getGraphics()));
        frame.dispose();
        // getRGB returns opaque ARGB, so a terminal drawn in ff0000 appears as 0xffff0000 in at
        // least one pixel of the image.
        boolean red = false;
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                red |= img.getRGB(x, y) == 0xffff0000;
        assertTrue(red);
    }

    @Test
    void xpathMatchingNothingChangesNothingAndSeveralMatchesAllChange() throws Exception {
        // No instance is named R9, so both calls match nothing, and the two counts together must
        // be 0.
        host.Call("setValue instance[@name=\"R9\"]/property[@name=\"W\"]/@value 5");
        host.Call("setAttribute instance[@name=\"R9\"] color ff0000");
        assertEquals(0, Count("instance/property[@value=\"5\"]") + Count("instance[@color]"));
        // Without a name predicate the path matches both instances, and each match is expected to
        // change.
        host.Call("setValue instance/property[@name=\"W\"]/@value 5");
        host.Call("setAttribute instance color 00ff00");
        assertEquals(2, Count("instance/property[@name=\"W\"][@value=\"5\"]"));
        assertEquals(2, Count("instance[@color=\"00ff00\"]"));
    }

    @Test
    void descendantPathReachesEveryInstance() throws Exception {
        host.Call("setValue //property[@name=\"W\"]/@value 5");
        assertEquals(2, Count("instance/property[@name=\"W\"][@value=\"5\"]"));
        assertEquals(Count("//*/@name"), Count("//@name"));
    }

    @Test
    void namedWirePathChangesThatWireBesideAnUnnamedOne() throws Exception {
        // the path a wire's properties dialog reports
        host.Call("setValue wire[@name=\"w1\"]/property[@name=\"v\"]/@value 3");
        // Only one wire ends with v at 3, so the unnamed wire at y 40 is left unchanged.
        assertEquals("3", At("wire[@name=\"w1\"]/property[@name=\"v\"]/@value"));
        assertEquals(1, Count("wire/property[@name=\"v\"][@value=\"3\"]"));
    }

    @Test
    void dialogChangeReachesTheListener() throws Exception {
        // The instance object is taken from the aspect itself, so its properties dialog is the one
        // a user would open.
        InstanceObject r1 = (InstanceObject) new SchematicXPath("instance[@name=\"R1\"]")
            .selectSingleNode(pane.editL.currentAspect);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The caller named by AppletXmlRpcCaller prints each change to System.out, so output is
        // captured here and restored in finally even if the dialog fails.
        System.setOut(new PrintStream(buf, true));
        try {
            // Answer.Next must be armed before EditProperties opens the modal dialog, because
            // invokeAndWait blocks until the dialog closes. The text 4 goes into the dialog's
            // first text field, which the output shows to be $ITERATIONS.
            Answer.Next("OK", "4");
            SwingUtilities.invokeAndWait(() -> r1.EditProperties(null, 0, 0));
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains(
            "AppletXmlRpcCaller.setValue[instance[@name=\"R1\"]/property[@name=\"$ITERATIONS\"]/@value, 4]"));
    }
}
