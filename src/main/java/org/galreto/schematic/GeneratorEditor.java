/*
 * Edit frame around an InterpreterBuffer that edits the aspect's script document and evaluates
 * text with the module's Python interpreter. Toolbar buttons send command strings to
 * actionPerformed, which dispatches them. Import Parts replaces the buffer with a script generated
 * from the aspect. Eval runs a short script that builds the module's generator against its
 * schematic. Undo, redo, cut, copy and paste go to the buffer, and unmatched commands fall through
 * to EditFrame.
 */
package org.galreto.schematic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.apache.log4j.Logger;
import org.galreto.gui.EditFrame;
import org.galreto.interpreter.InterpreterBuffer;
import org.galreto.jade.GeneratorAspect;
import org.galreto.jade.Jade;
import org.galreto.jade.JadePane;
import org.galreto.jade.Module;

public class GeneratorEditor extends EditFrame implements ActionListener
{
    private static Logger log = Logger.getLogger(SchematicGenerator.class);
    Module module; 
    GeneratorAspect aspect;
    InterpreterBuffer editor;

    public GeneratorEditor(JadePane parent, Module module, GeneratorAspect asp) {
	super(parent);
	aspect = asp;
	this.module = module;
	editor = new InterpreterBuffer(parent, asp.scriptDocument, this.module.getPythonInterpreter());
	add(editor);
	SetupButtons();
	parent.AddToolSeparator(bbar);
	parent.AddToolButton(bbar, "/org/galreto/icons/newDoc.gif", IMPORT_PARTS, this);
	parent.AddToolButton(bbar, "/org/galreto/icons/reload.gif", EVAL, this);
	parent.AddToolButton(bbar, "/org/galreto/icons/stop.gif", STOP, this);
    }

    public static String IMPORT_PARTS = "Import Parts";
    public static String EVAL = "Eval";
    public static String STOP = "Stop";
    public static String CLEAR = "Clear";
    public static String COPY = "Copy";
    public static String CUT = "Cut";
    public static String PASTE = "Paste";
    public static String REDO = "Redo";
    public static String SELECTALL = "Select All";
    public static String UNDO = "Undo";

    public void actionPerformed(ActionEvent event)
    {
	String command = event.getActionCommand();
	// Any earlier message is cleared before each command, and UpdateControls runs after every
	// command, including a failed undo or redo.
	parent.ClearMessage(null);
	
	try {
	    if (command.equals(IMPORT_PARTS)) {
		importParts();
	    } else if (command.equals(EVAL)) {
		eval();
	    } else if (command.equals(UNDO)) {
		editor.undo();
	    } else if (command.equals(REDO)) {
		editor.redo();
	    } else if (command.equals(CUT)) {
		editor.cut();
	    } else if (command.equals(COPY)) {
		editor.copy();
	    } else if (command.equals(PASTE)) {
		editor.paste();
	    } else
		super.actionPerformed(event);
	} catch (CannotUndoException x) {
	    // An undo or redo that cannot be done is printed to standard output rather than passed to
	    // the caller.
	    System.out.println(x);
	} catch (CannotRedoException x) {
	    System.out.println(x);
	}
	UpdateControls();
    }

    public void MarkModified() { }
    public void UpdateControls() { }
    public void SetupButtons() {
      parent.AddToolSeparator(bbar);
      parent.AddToolButton(bbar, "/org/galreto/icons/undo.gif", UNDO, this);
      parent.AddToolButton(bbar, "/org/galreto/icons/redo.gif", REDO, this);

      parent.AddToolSeparator(bbar);
      parent.AddToolButton(bbar, "/org/galreto/icons/cut.gif", CUT, this);
      parent.AddToolButton(bbar, "/org/galreto/icons/copy.gif", COPY, this);
      parent.AddToolButton(bbar, "/org/galreto/icons/paste.gif", PASTE, this);
    }
    void importParts()
    {
       // Replaces the whole buffer text with the script the aspect generates.
       editor.setText (aspect.generateScriptFromAspect());
    }

    /** run the script
     *
     */
    void eval()
    {
	StringBuffer scr = new StringBuffer();

	/** generator name: mylib_mymodule_generator
	 * 
	 */
	String generatorName = module.library.toString().replace('-','_')
	    + "_" + module.toString().replace('-','_')
	  + "_generator";
	// The script fetches the schematic by the module's Name(), builds the generator with it and
	// calls build with an empty Python dict. The generator name replaces '-' with '_' in both
	// parts, so library text my-lib and module text adder-4 give my_lib_adder_4_generator.
	scr.append("\n" +
		   "# debugging\n" +
		   "target = SchematicGenerator.getSchematic(\""+module.Name()+"\")\n" +
		   "bar = "+generatorName+"(target)\n" +
		   "bar.build({})\n");
	Jade.getPythonInterpreter();
	log.debug(scr.toString());

	editor.evalScript(scr.toString());
    }


}
