package org.galreto.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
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
        SwingUtilities.invokeAndWait(() -> ed.actionPerformed(new ActionEvent(ed, 0, cmd)));
    }

    @Test
    void savedXmlOpensAgain() throws Exception {
        XMLAspect aspect = new XMLAspect();
        aspect.setDocument(Util.parseDocument(new ByteArrayInputStream(
            "<components module=\"demo:top\"><instance name=\"s\"><terminals/></instance></components>".getBytes())));
        XMLEditor ed = (XMLEditor) aspect.NewEditor(new Jade(new Policy()).contentPane);
        File f = new File(dir, "top.xml");
        Answer.Next("Save", f.getPath());
        press(ed, XMLEditor.SAVE);
        assertEquals("components", Util.parseDocument(f).getDocumentElement().getTagName());
        aspect.Clear();
        assertEquals("empty", shownRoot(ed).getTagName());
        Answer.Next("Open", f.getPath());
        press(ed, XMLEditor.OPEN);
        assertEquals("demo:top", shownRoot(ed).getAttribute("module"));
        assertEquals("terminals", ((Element) ed.getChild(ed.getChild(ed.getRoot(), 0), 0)).getTagName());
    }

    @Test
    void fileNotXmlGivesErrorMessage() throws Exception {
        XMLEditor ed = (XMLEditor) new XMLAspect().NewEditor(new Jade(new Policy()).contentPane);
        File bad = new File(dir, "bad.xml");
        Files.writeString(bad.toPath(), "not xml");
        Answer.Next("Open", bad.getPath());
        CompletableFuture done = CompletableFuture.runAsync(
            () -> ed.actionPerformed(new ActionEvent(ed, 0, XMLEditor.OPEN)), SwingUtilities::invokeLater);
        while (Showing(JFileChooser.class) == null) Thread.sleep(20);
        Answer.Next("OK", null); // the error dialog comes after the chooser
        done.get(10, TimeUnit.SECONDS);
        assertTrue(((JTextArea) Answer.Find(Showing(null), JTextArea.class, null)).getText()
                   .startsWith("Can't open XML file: org.xml.sax.SAXParseException"));
        assertEquals("empty", shownRoot(ed).getTagName());
    }

    /** The last made dialog holding a cls (null: the last error message). */
    static Window Showing(Class cls) {
        Window[] w = Window.getWindows();
        for (int i = w.length - 1; i >= 0; i--)
            if (cls == null ? w[i] instanceof GuiDialog && ((GuiDialog) w[i]).getTitle().equals("Error Message")
                : w[i].isShowing() && Answer.Find(w[i], cls, null) != null)
                return w[i];
        return null;
    }
}
