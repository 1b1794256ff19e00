/*
 * Checked exception for interpreter failures, declared by the editor's run, compile and exec.
 */
package org.galreto.interpreter;

public class InterpreterException extends Exception
{

   public InterpreterException()
   {
      super();
   }

   public InterpreterException(String message)
   {
      super(message);
   }
}
