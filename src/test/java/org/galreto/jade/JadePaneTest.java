/*
 * Runs the File commands of the application window by clicking its toolbar buttons, answering the
 * dialogs they open from a background thread. It then checks the loaded libraries, the side
 * panels, the files written and the message line. Each test empties the static Library lists,
 * builds a fresh Jade window and disposes it afterwards. A dialog must be armed with Answer.Next
 * or Press before the click that opens it, because the click blocks the event thread while the
 * modal dialog shows. Commands that load a library work on their own thread, so Until waits for
 * the visible result before anything is asserted.
 */
package org.galreto.jade;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.galreto.Answer;
import org.galreto.schematic.IconAspect;
import org.galreto.schematic.SchematicAspect;
import org.galreto.schematic.TestConsumer;
import org.galreto.xml.XMLAspect;
import org.galreto.xml.XMLBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The File commands of the application window, run as its toolbar buttons run them. */
class JadePaneTest {
    @TempDir File dir;
    Jade jade;
    JadePane pane;

    @BeforeEach
    void reset() {
        Library.libraries.clear();
        Library.directories.clear();
        Library.urls.clear();
        jade = new Jade(new String[0]);
        pane = jade.contentPane;
    }

    @AfterEach
    void close() { jade.dispose(); }

    /** Presses the toolbar button of the command. */
    void Run(String cmd) throws Exception {
        // Only buttons whose action command matches are clicked, and an unknown command clicks
        // nothing. invokeAndWait returns once the action, including any modal dialog it opened,
        // has finished.
        for (Component c : pane.bbar.getComponents())
            if (c instanceof AbstractButton && cmd.equals(((AbstractButton) c).getActionCommand()))
                SwingUtilities.invokeAndWait(() -> ((AbstractButton) c).doClick());
    }

    /** Presses the button of the dialog with that title once it shows. */
    static void Press(String title, String button) {
        // Unlike Answer.Next, this finds the dialog by its title, so it can also match a dialog
        // that was already open. It polls every 20 ms for at most 500 rounds and then gives up
        // without a sign.
        new Thread(() -> {
            for (int i = 0; i < 500; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                        // The click is posted to the event thread, where the dialog's components
                        // belong.
                        SwingUtilities.invokeLater(() -> ((AbstractButton) Answer.Find((JDialog) w, AbstractButton.class, button)).doClick());
                        return;
                    }
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        }).start();
    }

    /** New Library "demo", then New Module "inv" in it. */
    void NewDemoInv() throws Exception {
        Answer.Next("OK", "demo");
        Run(JadePane.NEW);
        Answer.Next("OK", "inv");
        Run(JadePane.NEWMODULE);
    }

    /**
     * Selectee is the side the File commands act on, and it is the left side until another is
     * selected.
     */
    JadePanel Side() { return (JadePanel) pane.Selectee(); }

    /** Waits for the load a command started on its own thread: until done, then for the event thread. */
    static void Until(BooleanSupplier done) throws Exception {
        // Polls every 10 ms at most 500 times. The empty invokeAndWait then lets events that the
        // load posted run before the caller asserts.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** A saved library lib.xml in dir, with the named modules. */
    File Saved(String lib, String... modules) {
        // The library is built and written directly through Library, with no dialog, so tests can
        // start from a real file.
        Library L = new Library(lib);
        for (String m : modules) L.NewModule(m);
        File f = new File(dir, lib + ".xml");
        L.domSave(pane, f);
        return f;
    }

    @Test
    void newLibraryIsShownAndCancelDoesNothing() throws Exception {
        Answer.Next("OK", "demo");
        Run(JadePane.NEW);
        assertEquals("demo", Side().library.name);
        assertTrue(Library.libraries.contains(Side().library));
        // Cancel with no text makes the second New add nothing, so one library remains.
        Answer.Next("Cancel", null);
        Run(JadePane.NEW);
        assertEquals(1, Library.libraries.size());
    }

    @Test
    void moduleCommands() throws Exception {
        NewDemoInv();
        Module inv = Side().currentModule;
        assertEquals("demo:inv", inv.FullName());
        assertSame(inv, Side().library.FindModule("inv"));
        // The text typed into the dialog picks the aspect class, and the new aspect becomes the
        // one shown and the one the module finds.
        Answer.Next("OK", "XMLAspect");
        Run(JadePane.ADDASPECT);
        assertTrue(Side().currentAspect instanceof XMLAspect);
        assertSame(Side().currentAspect, inv.LookupAspect(XMLAspect.class, false));
        assertNotNull(Side().editor);
        // Deleting the module that is shown also clears the side's current module.
        Run(JadePane.DELMODULE);
        assertNull(Side().library.FindModule("inv"));
        assertNull(Side().currentModule);
    }

    @Test
    void startRegistersWhatTheProgramShips() {
        // Creating the window registers these aspect classes and schematic consumers.
        assertTrue(Aspect.aspectClasses.containsAll(List.of(SchematicAspect.class.getName(),
            IconAspect.class.getName(), "org.galreto.schematic.SchematicGenerator", XMLAspect.class.getName())));
        assertTrue(SchematicAspect.getConsumers().containsAll(List.of(XMLBuilder.class, TestConsumer.class)));
    }

    @Test
    void openLibraryFileAndUrl() throws Exception {
        File f = Saved("demo", "a");
        Answer.Next("Open", f.getPath());
        Run(JadePane.OPEN);
        // Open loads on another thread, so the test waits until the side has a library.
        Until(() -> Side().library != null);
        assertEquals("demo", Side().library.name);
        assertEquals("a", Side().currentModule.toString());
        // Opening a file records its directory, in canonical form, as the only library directory.
        assertEquals(List.of(dir.getCanonicalPath()), Library.directories);

        Library first = Side().library;
        // The loaded list is emptied before the same file is opened by URL. The test then expects
        // a new Library object and the file's directory URL as the only URL.
        Library.libraries.clear();
        Answer.Next("OK", f.toURI().toString());
        Run(JadePane.OPEN_URL);
        Until(() -> Side().library != first);
        assertNotSame(first, Side().library);
        assertEquals(List.of(Side().library), Library.libraries);
        assertEquals(List.of(dir.toURI().toString()), Library.urls);
    }

    @Test
    void fileThatIsNotALibraryGivesAMessage() throws Exception {
        File f = new File(dir, "junk.xml");
        Files.writeString(f.toPath(), "<html/>");
        Answer.Next("Open", f.getPath());
        Run(JadePane.OPEN);
        // The loading thread sets this message, so the wait ends on the message and not on a
        // library.
        Until(() -> pane.message.getText().startsWith("Can't load library"));
        assertTrue(pane.message.getText().startsWith("Can't load library"));
        assertTrue(Library.libraries.isEmpty());
        assertNull(Side().library);
    }

    @Test
    void newLibraryAsksForAFileThenSavesToIt() throws Exception {
        NewDemoInv();
        // A new library has no file yet, so the first Save asks for one in a file chooser.
        assertTrue(Side().library.NeedsSaving());
        File f = new File(dir, "demo.xml");
        Answer.Next("Save", f.getPath());
        Run(JadePane.SAVE);
        assertTrue(f.isFile());
        assertFalse(Side().library.NeedsSaving());
        f.delete();
        Run(JadePane.SAVE); // no dialog now: the library's own file
        assertTrue(f.isFile());
    }

    @Test
    void saveAsChecksTheName() throws Exception {
        Answer.Next("Open", Saved("demo", "a").getPath());
        Run(JadePane.OPEN);
        Until(() -> Side().library != null);
        File other = new File(dir, "other.xml");
        Answer.Next("Save", other.getPath());
        // Both answers must be armed before the click. The chooser gets other.xml, and Cancel in
        // the name check then leaves no file written.
        Press("Veryify library name", "Cancel");
        Run(JadePane.SAVEAS);
        assertFalse(other.exists());
        Answer.Next("Save", other.getPath());
        Press("Veryify library name", "OK");
        Run(JadePane.SAVEAS);
        assertTrue(other.isFile());
        // After OK, the file is written and becomes the library's source.
        assertEquals(other, Side().library.sourceFile());
    }

    @Test
    void saveAllSavesOnlyWhatNeedsSaving() throws Exception {
        File a = Saved("a", "m"), b = Saved("b", "m");
        Library.libraries.clear();
        // Both libraries are loaded directly and their files deleted, so a file that reappears
        // shows which library was saved. Only B's module gets a new timestamp.
        Library A = (Library) Library.LoadLibrary(pane, a.getPath()).get(), B = (Library) Library.LoadLibrary(pane, b.getPath()).get();
        a.delete();
        b.delete();
        B.FindModule("m").UpdateTimestamp();
        Answer.Next("Exit", null);
        Run(JadePane.SAVEALL);
        assertFalse(a.exists());
        assertTrue(b.isFile());
        assertFalse(B.NeedsSaving());
    }

    @Test
    void closeLibraryLeavesBothSides() throws Exception {
        Library other = (Library) Library.LoadLibrary(pane, Saved("other", "x").getPath()).get();
        Library demo = (Library) Library.LoadLibrary(pane, Saved("demo", "a").getPath()).get();
        // After demo is closed, both sides are expected to show other, the only library left.
        pane.editR.SelectLibrary(demo);
        Run(JadePane.CLOSE);
        assertEquals(List.of(other), Library.libraries);
        assertSame(other, pane.editL.library);
        assertSame(other, pane.editR.library);
    }

    @Test
    void exitOffersToSaveAndCancelKeepsTheWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> jade.setVisible(true));
        NewDemoInv();
        // Cancel in the offer to save keeps the window. Exit without saving then disposes the
        // window and leaves the unsaved library with no source file.
        Answer.Next("Cancel", null);
        Run("Exit");
        assertTrue(jade.isShowing());
        Answer.Next("Exit without saving", null);
        Run("Exit");
        assertFalse(jade.isDisplayable());
        assertNull(Side().library.sourceFile());
    }

    @Test
    void internalErrorIsReported() throws Exception {
        File log = new File(dir, "err.log");
        // With a path after --reporterrors, the report goes to that file. The single-dash form
        // below, without a path, is expected to print it to System.out.
        pane.cmdargs = new String[] { "--reporterrors", log.getPath() };
        String badName = new File(dir, "a\0.xml").getPath(); // no file can have this name
        Answer.Next("Open", badName);
        Run(JadePane.OPEN);
        // The exception from the bad path is caught by the pane and shown as an internal error,
        // not thrown out of the click.
        assertEquals("Internal error: java.io.IOException: Invalid file path", pane.message.getText());
        String text = Files.readString(log.toPath());
        assertTrue(text.contains("action=\"Open Library\""));
        assertTrue(text.contains("at org.galreto.jade.JadePane.actionPerformed"));

        pane.cmdargs = new String[] { "-reporterrors" };
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            Answer.Next("Open", badName);
            Run(JadePane.OPEN);
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString().contains("java.io.IOException: Invalid file path"));
    }

    @Test
    void progressShowsWhileALibraryLoads() throws Exception {
        File f = Saved("big", "a", "b", "c", "d");
        // The pane is replaced with one whose ProgressReport sleeps 50 ms per report. This slows
        // the four-module load enough for the listener to see values between 0 and 100. Run and
        // Side then use this new pane.
        pane = new JadePane(jade, new String[0], true) {
            public void ProgressReport(Object owner, double completionFraction) {
                super.ProgressReport(owner, completionFraction);
                try { Thread.sleep(50); } catch (InterruptedException e) {}
            }
        };
        List<Integer> shown = new ArrayList<>();
        pane.progress.addChangeListener(e -> shown.add(pane.progress.getValue()));
        Answer.Next("Open", f.getPath());
        Run(JadePane.OPEN);
        Until(() -> Side().library != null);
        assertTrue(shown.stream().anyMatch(v -> v > 0 && v < 100), shown.toString());
        // After the load the bar is back at 0 and has no owner.
        assertEquals(0, pane.progress.getValue());
        assertNull(pane.progressOwner);
    }

    @Test
    void pressOnAnEmptySideSelectsIt() throws Exception {
        SwingUtilities.invokeAndWait(() -> jade.setVisible(true));
        for (JadePanel side : new JadePanel[] { pane.editR, pane.editL }) {
            // No part of an empty body hears the mouse, so the press comes from the window.
            SwingUtilities.invokeAndWait(() -> {
                // The point 10,10 inside each side's body is converted to window coordinates. The
                // right side goes first, so selecting the left shows a change back from the right.
                Point p = SwingUtilities.convertPoint(side.body, 10, 10, jade);
                jade.dispatchEvent(new MouseEvent(jade, MouseEvent.MOUSE_PRESSED, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
            });
            assertSame(side, pane.Selectee());
        }
    }
}
