/*
 * Loads a small library and sends Simulate menu commands straight to the pane's actionPerformed,
 * then reads the simulator's text log or the pane's message line. inv is an icon with terminals a
 * and z, and top joins two inv instances with a wire. cell holds one inv named RP with two
 * iterations, and two holds one cell named X1. Simulator.log is static, so it is emptied before
 * each test.
 */
package org.galreto.jade;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simulator.Simulator;

class SimulateTest {
    @TempDir File dir;
    JadePane pane;

    static final String LIB = "<library name='sim'>"
        + "<module name='inv'><aspect class='org.galreto.schematic.IconAspect'>"
        + "<rect type='r' x1='-8' y1='-8' x2='8' y2='8'/>"
        + "<terminal name='a' x='-16' y='0' rot='0'/><terminal name='z' x='16' y='0' rot='2'/>"
        + "</aspect></module>"
        + "<module name='top'><aspect class='org.galreto.schematic.SchematicAspect'>"
        + "<instance module='sim:inv' x='0' y='0' rot='0'><properties><property name='$ITERATIONS' value='1'/></properties></instance>"
        + "<instance module='sim:inv' x='64' y='0' rot='0'><properties><property name='$ITERATIONS' value='1'/></properties></instance>"
        + "<wire x1='16' y1='0' x2='48' y2='0'/></aspect></module>"
        + "<module name='cell'><aspect class='org.galreto.schematic.SchematicAspect'>"
        + "<instance module='sim:inv' x='0' y='0' rot='0'><properties><property name='$NAME' value='RP'/>"
        + "<property name='$ITERATIONS' value='2'/></properties></instance><wire x1='16' y1='0' x2='48' y2='0'/></aspect></module>"
        + "<module name='two'><aspect class='org.galreto.schematic.SchematicAspect'>"
        + "<instance module='sim:cell' x='0' y='0' rot='0'><properties><property name='$NAME' value='X1'/>"
        + "<property name='$ITERATIONS' value='1'/></properties></instance></aspect></module></library>";

    @BeforeEach
    void load() throws Exception {
        Library.libraries.clear();
        File f = new File(dir, "sim.xml");
        Files.writeString(f.toPath(), LIB);
        pane = new Jade(new String[0]).contentPane;
        Library lib = (Library) Library.LoadLibrary(pane, f.getPath()).get();
        // Commands act on the module shown on the left, so top is shown here and other tests
        // switch it.
        pane.editL.ShowModule(lib.FindModule("top"));
        Simulator.log.setText("");
    }

    void run(String cmd) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.actionPerformed(new ActionEvent(pane, 0, cmd)));
    }

    @Test
    void analysisHandsTheNetlistToTheSimulator() throws Exception {
        // With two plot channels set, the run ends by listing the first two nets as channels.
        run("Display 2 plot channels");
        run("Device-level Simulation");
        String log = Simulator.log.getText();
        assertTrue(log.contains("Device-level Simulation of sim:top\n"), log);
        // Unnamed instances and nets get $ numbers. The wire from 16 to 48 joins the first
        // instance's z at 16 to the second's a at 64 - 16 = 48, so both terminals name $2.
        assertTrue(log.contains("  $1 (sim:inv) a=$1 z=$2\n"), log);
        assertTrue(log.contains("  $2 (sim:inv) a=$2 z=$3\n"), log);
        assertTrue(log.endsWith("Channels: [$1, $2]\n"), log);
    }

    @Test
    void iteratedInstanceInsideAModuleGivesItsIterations() throws Exception {
        pane.editL.ShowModule(Library.LookupLibModule("sim:two"));
        run("Device-level Simulation");
        String log = Simulator.log.getText();
        // Two iterations of RP give RP#0 and RP#1 on the same nets. Each name is prefixed by the
        // enclosing instance X1.
        assertTrue(log.contains("  X1.RP#0 (sim:inv) a=X1.$1 z=X1.$2\n"), log);
        assertTrue(log.contains("  X1.RP#1 (sim:inv) a=X1.$1 z=X1.$2\n"), log);
        run("Complete checkoff");
        assertTrue(pane.message.getText().startsWith("Checkoff of sim:two: received 3 components"));
    }

    @Test
    void stopEndsTheRunAndSwitchShowsTheWindow() throws Exception {
        // Stop after a started run is expected to end the log with Simulation stopped.
        run("Fast Transient Analysis");
        run("Stop Simulation");
        assertTrue(Simulator.log.getText().endsWith("Simulation stopped\n"));
        run("Switch to plot window");
        assertTrue(Simulator.log.isShowing());
    }

    @Test
    void checkoffAnswersInTheMessageLine() throws Exception {
        run("Complete checkoff");
        assertTrue(pane.message.getText().startsWith("Checkoff of sim:top: received 2 components"));
    }

    @Test
    void noModuleGivesAMessage() throws Exception {
        // With no module shown, the command only sets the message, so nothing reaches the
        // simulator log.
        pane.editL.ShowModule(null);
        run("Gate-level Simulation");
        assertTrue(pane.message.getText().startsWith("No schematic to simulate"));
        assertEquals("", Simulator.log.getText());
    }
}
