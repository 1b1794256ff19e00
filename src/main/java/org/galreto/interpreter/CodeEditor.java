/*
 * Adds a line-number gutter, set as the row header view, to a text editor and keeps it in step
 * with the text. The gutter is refreshed after undo, redo and each significant edit.
 * updateLineNumbers counts lines and then trims or extends the gutter's text, and highlightLine
 * selects one line. Subclasses supply run, compile and exec.
 */
package org.galreto.interpreter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public abstract class CodeEditor extends TextEditor
{
   protected JTextArea lineNumbers;
   protected int numLines;
   protected int numDigits;

   public CodeEditor()
   {
      this(null, null);
   }

   public CodeEditor(Document doc)
   {
      this(doc, null);
   }

   public CodeEditor(Document doc, String title)
   {
      super(doc, title);
      // Width of one space in the monospaced font, so the gutter is numDigits character cells
      // wide.
      int width = getFontMetrics(MONO).stringWidth(" ");
      lineNumbers =
         new JTextArea("1") {

            public Dimension getPreferredSize()
            {
               Dimension d = super.getPreferredSize();
               // numDigits is read at layout time, so the gutter widens when the count passes 9,
               // 99 and so on.
               d.width = numDigits * width;
               return d;
            }
         };
      lineNumbers.setEditable(false);
      lineNumbers.setFont(MONO);
      numLines = 1;
      numDigits = 1;
      updateLineNumbers();
      JPanel p =
         new JPanel() {

            public void paint(Graphics g)
            {
               super.paint(g);
               Dimension size = getSize();
               // Gray separator drawn 5 pixels in from the right edge; the extra 10 pixels of
               // preferred width leave room for it.
               int w = size.width - 5;
               int h = size.height - 1;
               g.setColor(Color.gray);
               g.drawLine(w, 0, w, h);
            }

            public Dimension getPreferredSize()
            {
               Dimension d = lineNumbers.getPreferredSize();
               d.width += 10;
               return d;
            }
         };
      p.setBackground(Color.white);
      p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
      p.add(lineNumbers);
      setRowHeaderView(p);
   }

   /**
    * lineNum is 1-based; for "a\nbc" and lineNum 2, s is "a\nbc\n", fromIndex becomes 2 and
    * toIndex 4, selecting "bc".
    */
   public void highlightLine(int lineNum)
   {
      int fromIndex = 0;
      // The appended newline gives the last line a terminator for toIndex to find.
      String s = text.getText() + "\n";
      for (int i = 0; i < lineNum - 1; i++)
         fromIndex = s.indexOf("\n", fromIndex) + 1;
      int toIndex = s.indexOf("\n", fromIndex);
      // Focus is requested so the selection is visible.
      text.requestFocus();
      text.setCaretPosition(fromIndex);
      text.moveCaretPosition(toIndex);
   }

   // Run/Compile/Exec methods -- must overwrite in subclasses
   public abstract void run() throws InterpreterException;
   public abstract void compile() throws InterpreterException;
   public abstract void exec(String script) throws InterpreterException;

   // -- line number management methods
   protected void updateLineNumbers()
   {
      String text = this.text.getText();
      // Lines are newlines plus one, so empty text counts as one line.
      int numNewLines = 1;
      for (int i = text.indexOf("\n"); i >= 0;
        i = text.indexOf("\n", i + 1))
         numNewLines++;
      if (numNewLines == numLines) return;
      // Adding a newline makes the old text match the full "1\n...N\n" layout that charsRequired
      // measures.
      String oldNumbers = lineNumbers.getText() + "\n";
      int digits = ("" + numNewLines).length();
      int charsRequired = 0;
      // charsRequired is the length of "1\n2\n...N\n": the loop adds 18 for 1-9, 270 for 10-99 and
      // so on, and the last line adds the numbers from 10^(digits-1) to N; for N=12 that is 18 +
      // 3*3 = 27.
      int k = 9;
      for (int i = 2; i <= digits; i++, k *= 10)
         charsRequired += i * k;
      charsRequired += (digits + 1) * (numNewLines - k / 9 + 1);
      String newNumbers;
      // When shrinking, a prefix is cut and its final newline dropped, so the last number has no
      // newline after it.
      if (charsRequired < oldNumbers.length())
         newNumbers = oldNumbers.substring(0, charsRequired - 1);
      else
      {
         StringBuffer lineNumBuf = new StringBuffer(charsRequired);
         lineNumBuf.append(oldNumbers);
         // When growing, the numbers after the old last one are appended, and only the new last
         // number has no newline.
         for (int n = numLines + 1; n < numNewLines; n++)
         {
            lineNumBuf.append(n);
            lineNumBuf.append("\n");
         }
         lineNumBuf.append(numNewLines);
         newNumbers = lineNumBuf.toString();
      }
      numLines = numNewLines;
      numDigits = digits;
      lineNumbers.setText(newNumbers);
   }

   public void undo() throws CannotUndoException
   {
      super.undo();
      updateLineNumbers();
   }

   public void redo() throws CannotRedoException
   {
      super.redo();
      updateLineNumbers();
   }

   public void undoableEditHappened(UndoableEditEvent e)
   {
      super.undoableEditHappened(e);
      // Insignificant edits skip the recount.
      if (!e.getEdit().isSignificant()) return;
      updateLineNumbers();
   }

}
