/*
 * Checks that the script editor's line-number gutter follows its text through setText, undo and
 * redo. It also checks that run, compile and exec go through the Jython interpreter that Jade
 * shares, with bad code raising InterpreterException.
 */
package org.galreto.interpreter;

import static org.junit.jupiter.api.Assertions.*;

import org.galreto.jade.Jade;
import org.junit.jupiter.api.Test;

class JPythonEditorTest {
    @Test
    void lineNumbersFollowUndoAndRedo() throws Exception {
        JPythonEditor ed = new JPythonEditor(null);
        // Ten lines ending in a newline give eleven gutter numbers, because the empty line after
        // the last newline is counted.
        ed.setText("a = 1\n\n\n\n\n\n\n\n\nb = 2\n");
        assertEquals("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11", ed.lineNumbers.getText());
        assertEquals(ed.text.getPreferredSize().height, ed.lineNumbers.getPreferredSize().height);
        ed.undo();
        assertEquals("", ed.getText());
        assertEquals("1", ed.lineNumbers.getText());
        ed.redo();
        // Eleven lines need two digits for the gutter.
        assertEquals(11, ed.numLines);
        assertEquals(2, ed.numDigits);
    }

    @Test
    void runsThroughJythonAndReportsFailures() throws Exception {
        JPythonEditor ed = new JPythonEditor(null);
        ed.setText("ran = 6 * 7\n");
        ed.run();
        // The script binds ran in the interpreter Jade shares, so the value 42 can be read from it
        // afterwards.
        assertEquals(42, Jade.getPythonInterpreter().get("ran").asInt());
        ed.setText("def (\n");
        assertThrows(InterpreterException.class, () -> ed.compile());
        assertThrows(InterpreterException.class, () -> ed.exec("undefined_name"));
    }
}
