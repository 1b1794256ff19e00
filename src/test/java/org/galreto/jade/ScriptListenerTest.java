/*
 * Opens the Python listener window through the LISTENER command and works it as a user would.
 * Answer.Find locates its first text area, its Eval and Clear buttons and its output pane. Each
 * test starts with no libraries loaded and disposes both windows afterwards.
 */
package org.galreto.jade;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.galreto.Answer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScriptListenerTest {
    Jade jade;
    JFrame window;

    @BeforeEach
    void open() throws Exception {
        Library.libraries.clear();
        jade = new Jade(new String[0]);
        // The command goes straight to the pane's actionPerformed on the event thread, with no
        // toolbar button involved.
        SwingUtilities.invokeAndWait(() -> jade.contentPane.actionPerformed(
            new ActionEvent(jade, 0, JadePane.LISTENER)));
        window = jade.getInterpWindow();
        assertTrue(window.isShowing());
    }

    @AfterEach
    void close() {
        window.dispose();
        jade.dispose();
    }

    /** Types the script into the listener, presses Eval and returns the output log. */
    String eval(String script) throws Exception {
        ((JTextArea) Answer.Find(window.getContentPane(), JTextArea.class, null)).setText(script);
        SwingUtilities.invokeAndWait(() ->
            ((JButton) Answer.Find(window.getContentPane(), JButton.class, "Eval")).doClick());
        // The first JEditorPane under the content pane is read as the output log.
        return ((JEditorPane) Answer.Find(window.getContentPane(), JEditorPane.class, null)).getText();
    }

    @Test
    void evalReachesProgramAndClearEmptiesEditor() throws Exception {
        // A library added from Java is visible to the script through the import, which shows that
        // the listener runs in the program's own classes.
        Library.libraries.add(new Library("shown"));
        assertEquals("shown\n", eval("from org.galreto.jade import *\nprint(Library.libraries[0].name)\n"));
        SwingUtilities.invokeAndWait(() ->
            ((JButton) Answer.Find(window.getContentPane(), JButton.class, "Clear")).doClick());
        assertEquals("", ((JTextArea) Answer.Find(window.getContentPane(), JTextArea.class, null)).getText());
    }

    @Test
    void pythonErrorReachesLog() throws Exception {
        // A Python exception is expected to be written to the log and not thrown out of the Eval
        // click.
        assertTrue(eval("1/0\n").contains("ZeroDivisionError"));
    }
}
