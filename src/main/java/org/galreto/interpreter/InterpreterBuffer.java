/*
 * Builds a panel with a Python editor above an output log, plus Eval and Clear buttons. Eval runs
 * the editor's text in an interpreter supplied by the caller, and evalScript runs given text the
 * same way. Both point the interpreter's output and error streams at the log through an
 * InterpreterWriter. The editing commands are passed to the editor.
 */
package org.galreto.interpreter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.galreto.gui.EditPanel;
import org.galreto.jade.JadePane;
import org.python.util.PythonInterpreter;

public class InterpreterBuffer extends EditPanel implements ActionListener
{
    JPythonEditor textpane;
    JEditorPane outputLog;
    String newline = "\n";
    static final int MAX_CHARACTERS = 300;

    Hashtable actions;

    public PythonInterpreter interp;
    Writer interpWriter;

    JButton eval, clear;
    JPanel buttonPanel;

    public InterpreterBuffer(JadePane jadeFrame, Document doc, PythonInterpreter input_interp)
    {
        super(jadeFrame);

        // Initialize with properties that are available
        Properties props = System.getProperties();
        PythonInterpreter.initialize(props, null, null);

        this.interp = input_interp;

        eval = new JButton("Eval");
        clear = new JButton("Clear");
        // Two rows and one column, so Eval sits above Clear.
        buttonPanel = new JPanel(new GridLayout(2, 1, 5, 8));
        buttonPanel.add(eval);
        buttonPanel.add(clear);

        // On failure the error is printed and construction goes on.
        try {
        // JPython editor window
            textpane = new JPythonEditor(doc);
        } catch (InterpreterException e) {
            System.out.println("Encountered error while creating generator interpreter window: " + e);
        }


        JScrollPane pscroll = new JScrollPane(textpane);
        pscroll.setPreferredSize(new Dimension(200, 200));

        // Interpreter output window
        outputLog = new JEditorPane();
        outputLog.setEditable(false);
        // -- set up the output so that it prints text to the window
        // this is a writer that writes to the swing textpane
        interpWriter = new InterpreterWriter(outputLog);
        // Standard output and errors both go to the log.
        interp.setOut(interpWriter);
        interp.setErr(interpWriter);

        JScrollPane lscroll = new JScrollPane(outputLog);


        // The editor is the upper pane and the log the lower; one-touch arrows can collapse
        // either.
        JSplitPane splitpane = new JSplitPane(
            JSplitPane.VERTICAL_SPLIT, pscroll, lscroll);
        splitpane.setOneTouchExpandable(true);

        JPanel south = new JPanel(new GridLayout(1, 1));

        JPanel top = new JPanel(new BorderLayout());
        top.add(splitpane, BorderLayout.CENTER);
        top.add(south, BorderLayout.SOUTH);
        top.add(buttonPanel, BorderLayout.NORTH);


        eval.addActionListener(this);
        clear.addActionListener(this);
        this.add(top);
}

    /**
     * Any source other than Eval is taken as Clear, which empties the editor but not the log.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == eval)
        {
            String newtext = textpane.getText();
            try
            {
                // The interpreter belongs to the caller, so its streams are reset before each run
                // to send output to this log.
                interp.setOut(interpWriter);
                interp.setErr(interpWriter);
                interp.exec(newtext);
            } catch (RuntimeException x)
            {
                System.err.println("eval caught RuntimeException: " + x);
                outputLog.setText(outputLog.getText() + "\n" + x.toString());
            }
        }else
        {
            textpane.setText("");
        }
    }

    /**
     * Works like the Eval button, but runs the given text instead of the editor's contents.
     */
    public void evalScript(String text) {
        try
            {
                interp.setOut(interpWriter);
                interp.setErr(interpWriter);
                interp.exec(text);
            } catch (RuntimeException x)
            {
                System.err.println("eval caught RuntimeException: " + x);
                outputLog.setText(outputLog.getText() + "\n" + x.toString());
            }
    }

    public void setText(String text) {
         textpane.setText(text);
    }

    public String getText() {
        return textpane.getText();
     }

    /**
     * Undo, redo and the clipboard commands act on the editor, not on the log.
     */
    public void undo() throws CannotUndoException {
          textpane.undo();
      };
    public void redo() throws CannotRedoException {
          textpane.redo();
    };
    public void cut() {
          textpane.cut();
    };
    public void copy() {
          textpane.copy();
    };
    public void paste() {
          textpane.paste();
    };


}
