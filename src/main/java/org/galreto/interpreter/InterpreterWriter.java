/*
 * Writer that appends each written character range to a text component, which lets interpreter
 * output appear in a Swing pane.
 */
package org.galreto.interpreter;

import java.io.Writer;

import javax.swing.text.JTextComponent;

public class InterpreterWriter extends Writer
{
   final JTextComponent textpane;
  
   public InterpreterWriter(JTextComponent textpane) { this.textpane = textpane; }

   public void write(char[] cbuf, int off, int len)
   {
      // Each write replaces the component's text with the old text plus the new characters.
      textpane.setText(textpane.getText() + new String(cbuf, off, len));
   }
   /**
    * Nothing is buffered, so there is nothing to flush or release.
    */
   public void flush() {}
   public void close() {}
}
