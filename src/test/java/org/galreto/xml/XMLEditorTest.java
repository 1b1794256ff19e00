/*
 * Tests XMLEditor on an XMLAspect: saving and reopening a document, the error dialog for a file
 * that isn't XML, and how a comment node is drawn in the tree. Editor commands go through
 * actionPerformed on the Swing event thread. Each file chooser's path is queued with Answer.Next
 * under the dialog's title before the command is pressed. The root on display is read from row 0
 * of the editor's tree.
 */
package org.galreto.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.galreto.Answer;
import org.galreto.gui.GuiDialog;
import org.galreto.jade.Jade;
import org.galreto.jade.Policy;
import org.galreto.jade.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class XMLEditorTest {
    @TempDir File dir;

    Element shownRoot(XMLEditor ed) {
        return (Element) ed.tree.getPathForRow(0).getLastPathComponent();
    }

    void press(XMLEditor ed, String cmd) throws Exception {
        // invokeAndWait runs the command on the event thread and returns only once it has
        // finished, so the asserts after it see its result.
        SwingUtilities.invokeAndWait(() -> ed.actionPerformed(new ActionEvent(ed, 0, cmd)));
    }

    @Test
    void savedXmlOpensAgain() throws Exception {
        XMLAspect aspect = new XMLAspect();
        aspect.setDocument(Util.parseDocument(new ByteArrayInputStream(
            "<components module=\"demo:top\"><instance name=\"s\"><terminals/></instance></components>".getBytes())));
        XMLEditor ed = (XMLEditor) aspect.NewEditor(new Jade(new Policy()).contentPane);
        File f = new File(dir, "top.xml");
        // The path is queued before SAVE is pressed, so the "Save" dialog that SAVE opens gets it.
        Answer.Next("Save", f.getPath());
        press(ed, XMLEditor.SAVE);
        assertEquals("components", Util.parseDocument(f).getDocumentElement().getTagName());
        aspect.Clear();
        // After Clear the tree shows a root element named "empty".
        assertEquals("empty", shownRoot(ed).getTagName());
        Answer.Next("Open", f.getPath());
        press(ed, XMLEditor.OPEN);
        assertEquals("demo:top", shownRoot(ed).getAttribute("module"));
        // The root's first child is the instance element, and its first child is terminals, so the
        // nesting survived the round trip.
        assertEquals("terminals", ((Element) ed.getChild(ed.getChild(ed.getRoot(), 0), 0)).getTagName());
    }

    @Test
    void fileNotXmlGivesErrorMessage() throws Exception {
        XMLEditor ed = (XMLEditor) new XMLAspect().NewEditor(new Jade(new Policy()).contentPane);
        File bad = new File(dir, "bad.xml");
        Files.writeString(bad.toPath(), "not xml");
        Answer.Next("Open", bad.getPath());
        // OPEN runs through invokeLater rather than invokeAndWait because the error dialog keeps
        // actionPerformed from returning until OK is pressed; waiting on it here would hang the
        // test.
        CompletableFuture done = CompletableFuture.runAsync(
            () -> ed.actionPerformed(new ActionEvent(ed, 0, XMLEditor.OPEN)), SwingUtilities::invokeLater);
        Window error = null;
        // Polls 500 times at 20 ms, up to 10 seconds, for the dialog to appear.
        for (int i = 0; i < 500 && error == null; i++) {
            Thread.sleep(20);
            error = Showing();
        }
        assertTrue(((JTextArea) Answer.Find(error, JTextArea.class, null)).getText()
                   .startsWith("Can't open XML file: org.xml.sax.SAXParseException"));
        AbstractButton ok = (AbstractButton) Answer.Find(error, AbstractButton.class, "OK");
        // OK is clicked on the event thread, which lets actionPerformed return and completes done.
        SwingUtilities.invokeLater(() -> ok.doClick());
        done.get(10, TimeUnit.SECONDS);
        // A failed open leaves the editor showing the empty root.
        assertEquals("empty", shownRoot(ed).getTagName());
    }

    @Test
    void commentShowsInTheTree() throws Exception {
        XMLAspect aspect = new XMLAspect();
        aspect.setDocument(Util.parseDocument(new ByteArrayInputStream("<c><!-- top --></c>".getBytes())));
        XMLEditor ed = (XMLEditor) aspect.NewEditor(new Jade(new Policy()).contentPane);
        String[] shown = new String[1];
        // The renderer is called on the event thread for the comment, the root's first child,
        // drawn as a leaf in row 1.
        SwingUtilities.invokeAndWait(() -> shown[0] = ((JLabel) ed.tree.getCellRenderer().getTreeCellRendererComponent(
            ed.tree, ed.getChild(ed.getRoot(), 0), false, false, true, 1, false)).getText());
        assertEquals("<!-- top -->", shown[0]);
    }

    /** The error message dialog on screen, if any. */
    static Window Showing() {
        for (Window w : Window.getWindows())
            if (w instanceof GuiDialog && w.isShowing() && ((GuiDialog) w).getTitle().equals("Error Message"))
                return w;
        return null;
    }
}
