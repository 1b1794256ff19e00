package org.galreto.interpreter;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * A scrolling plain-text editor over a Document, with undo and redo of its edits.
 */
public abstract class TextEditor extends JScrollPane implements UndoableEditListener
{
   public static final Font MONO = new Font("Monospaced", Font.PLAIN, 12);

   protected JTextArea text;
   protected UndoManager undoManager = new UndoManager();

   public TextEditor(Document doc, String title)
   {
      text = doc == null ? new JTextArea() : new JTextArea(doc);
      text.setFont(MONO);
      text.getDocument().addUndoableEditListener(this);
      setViewportView(text);
      if (title != null)
         setBorder(BorderFactory.createTitledBorder(title));
   }

   public String getText()
   {
      return text.getText();
   }

   public void setText(String s)
   {
      text.setText(s);
   }

   public void cut()
   {
      text.cut();
   }

   public void copy()
   {
      text.copy();
   }

   public void paste()
   {
      text.paste();
   }

   public void undo() throws CannotUndoException
   {
      undoManager.undo();
   }

   public void redo() throws CannotRedoException
   {
      undoManager.redo();
   }

   public void undoableEditHappened(UndoableEditEvent e)
   {
      undoManager.addEdit(e.getEdit());
   }
}
