/*
 * Tests the generator aspect's editor. Setup builds gen:top, whose schematic holds two inv
 * instances, a wire and a text, then adds a SchematicGenerator aspect through Add Aspect, leaving
 * its editor open. The tests import the schematic as a script and evaluate it, checking that
 * evaluation appends renumbered copies of the parts and marks the library as needing saving. They
 * also check that undo, redo, cut, copy and paste act on the script text, and that reopening the
 * aspect shows line numbers.
 */
package org.galreto.schematic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.galreto.Answer;
import org.galreto.interpreter.JPythonEditor;
import org.galreto.jade.Jade;
import org.galreto.jade.JadePane;
import org.galreto.jade.JadePanel;
import org.galreto.jade.Library;
import org.galreto.jade.Module;
import org.galreto.jade.Property;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratorTest {
    @TempDir File dir;
    JadePane pane;
    SchematicAspect sch;
    GeneratorEditor ed;

    /** Module gen:top with a schematic, and its generator added through Add Aspect. */
    @BeforeEach
    void open() throws Exception {
        Library.libraries.clear();
        pane = new Jade(new String[0]).contentPane;
        Library lib = new Library("gen");
        Library.libraries.add(lib);
        Module top = lib.NewModule("top");
        Module inv = lib.NewModule("inv");
        inv.AddProperty(new Property(inv, "w", "width", "1"));
        sch = (SchematicAspect) top.LookupAspect(SchematicAspect.class, true);
        HashMap w = new HashMap();
        // The value holds quotes so the script must escape them; the last check of the first test
        // looks for them.
        w.put("w", "4 \"x\"");
        sch.components.AddChild(new InstanceObject("gen:inv", 0, 0, 1, w));
        sch.components.AddChild(new InstanceObject("gen:inv", 64, 0, 0, null));
        sch.components.NewWire(16, 0, 48, 0, false);
        sch.components.AddChild(new TextObject("hi", 0, 40, 0, "SansSerif-bold-14"));
        JadePanel side = (JadePanel) pane.Selectee();
        side.SelectLibrary(lib);
        // The reply is queued before the action, so the dialog that Add Aspect opens takes it and
        // picks the generator type.
        Answer.Next("OK", "SchematicGenerator");
        // Runs on the event thread and waits, so the new editor is showing before side.editor is
        // read.
        SwingUtilities.invokeAndWait(() -> pane.actionPerformed(new ActionEvent(pane, 0, JadePane.ADDASPECT)));
        ed = (GeneratorEditor) side.editor;
    }

    void command(String cmd) throws Exception {
        SwingUtilities.invokeAndWait(() -> ed.actionPerformed(new ActionEvent(ed, 0, cmd)));
    }

    @Test
    void generatedScriptBuildsCopies() throws Exception {
        command(GeneratorEditor.IMPORT_PARTS);
        String script = ed.editor.getText();
        assertTrue(script.contains("class gen_top_generator(SchematicGenerator):"));
        assertTrue(script.contains("self.addText(\"hi\",0,40,0, \"SansSerif-bold-14\")"));
        SwingUtilities.invokeAndWait(() -> ((JButton) Answer.Find(ed.editor, JButton.class, "Eval")).doClick());
        command(GeneratorEditor.EVAL);
        // Four parts were there before, and evaluation adds a copy of each, giving eight.
        assertEquals(8, sch.components.getChildren().size());
        String[] body = ed.aspect.generateScriptFromAspect().split("\n");
        // The last eight script lines describe the parts in order, originals first. Each copy
        // differs from its original only in its generated names, $1 becoming $3 and $2 becoming
        // $4.
        body = java.util.Arrays.copyOfRange(body, body.length - 8, body.length);
        for (int i = 0; i < 4; i++)
            assertEquals(body[i].replace("$1", "$3").replace("$2", "$4"), body[i + 4]);
        assertTrue(body[0].contains("\"w\": \"4 \\\"x\\\"\""));
    }

    @Test
    void editCommandsActOnScript() throws Exception {
        command(GeneratorEditor.IMPORT_PARTS);
        String script = ed.editor.getText();
        // The import was the only edit, so one undo empties the text.
        command(GeneratorEditor.UNDO);
        assertEquals("", ed.editor.getText());
        command(GeneratorEditor.REDO);
        assertEquals(script, ed.editor.getText());
        JTextArea text = (JTextArea) Answer.Find(ed.editor, JTextArea.class, null);
        // Cutting the first 12 characters and pasting at the caret, still at 0, restores the
        // script.
        text.select(0, 12);
        command(GeneratorEditor.CUT);
        assertEquals(script.substring(12), ed.editor.getText());
        command(GeneratorEditor.PASTE);
        assertEquals(script, ed.editor.getText());
        // The first six characters are "import", as the final check shows; pasting them at the end
        // appends that word.
        text.select(0, 6);
        command(GeneratorEditor.COPY);
        text.setCaretPosition(script.length());
        command(GeneratorEditor.PASTE);
        assertEquals(script + "import", ed.editor.getText());
    }

    @Test
    void evalMakesLibraryNeedSaving() throws Exception {
        command(GeneratorEditor.IMPORT_PARTS);
        Library lib = sch.module.library;
        // Saving and pausing first means the final check reflects only the evaluation that
        // follows.
        lib.domSave(pane, new File(dir, "gen.xml"));
        Thread.sleep(2);
        SwingUtilities.invokeAndWait(() -> ((JButton) Answer.Find(ed.editor, JButton.class, "Eval")).doClick());
        command(GeneratorEditor.EVAL);
        assertTrue(lib.NeedsSaving());
    }

    @Test
    void reopenedGeneratorNumbersItsLines() throws Exception {
        command(GeneratorEditor.IMPORT_PARTS);
        // A limit of -1 keeps trailing empty pieces, so a final newline still counts as a line.
        int lines = ed.editor.getText().split("\n", -1).length;
        JadePanel side = (JadePanel) pane.Selectee();
        SwingUtilities.invokeAndWait(() -> side.ShowAspect(ed.aspect));
        JScrollPane code = (JScrollPane) Answer.Find(side.editor, JPythonEditor.class, null);
        // The row header's view holds a text area of line numbers. Its last number must equal the
        // script's line count.
        JTextArea numbers = (JTextArea) ((Container) code.getRowHeader().getView()).getComponent(0);
        assertTrue(numbers.getText().endsWith("\n" + lines));
    }
}
