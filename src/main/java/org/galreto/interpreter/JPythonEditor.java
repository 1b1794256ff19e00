package org.galreto.interpreter;

import javax.swing.text.Document;

import org.galreto.jade.Jade;
import org.python.core.PyException;
import org.python.util.PythonInterpreter;

/**
 * A code editor for Python, run through the program's shared Jython interpreter.
 */
public class JPythonEditor extends CodeEditor
{
   PythonInterpreter interp;

   public JPythonEditor(Document doc) throws InterpreterException
   {
      super(doc);
      try
      {
         interp = Jade.getPythonInterpreter();
      }
      catch (RuntimeException e)
      {
         throw new InterpreterException("No Python interpreter: " + e);
      }
   }

   public void run() throws InterpreterException
   {
      exec(getText());
   }

   public void compile() throws InterpreterException
   {
      try
      {
         interp.compile(getText());
      }
      catch (PyException e)
      {
         throw new InterpreterException(e.toString());
      }
   }

   public void exec(String script) throws InterpreterException
   {
      try
      {
         interp.exec(script);
      }
      catch (PyException e)
      {
         throw new InterpreterException(e.toString());
      }
   }
}
