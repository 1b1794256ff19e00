package org.galreto.xml;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.galreto.gui.EditPanel;
import org.galreto.gui.GuiObservable;
import org.galreto.jade.Aspect;
import org.galreto.jade.JadePane;
import org.w3c.dom.Document;

/** 
 Data aspect that contains an XML document. 
*/

public class XMLAspect extends Aspect {
  Document document;
  StringBuffer initialContents;
  GuiObservable observers = new GuiObservable();

  static {
    // Runs once, when the class is first loaded. XMLBuilder loads this class by name so that this
    // registration happens as well.
    Aspect.registerAspect("org.galreto.xml.XMLAspect");
  }

  public XMLAspect() {
    Clear();
  }

  /** Register a gui element as an Aspect model observer. */

  public void addObserver(Observer o) {
    observers.addObserver(o);
  }

  /** Deregister a gui element as an Aspect model observer. */

  public void deleteObserver(Observer o) {
    observers.deleteObserver(o);
  }

  /** Notify registered observers of a Aspect model change. */

  public void notifyObservers() {
    observers.notifyObservers(null);
  }

  /** Replace the XML document and notify registered observers. */

  public void setDocument(Document d) {
    document = d;
    notifyObservers();
  }

  public void Clear() {
    try {
      // The fresh document always gets one root element named "empty", so the editor's getRoot
      // never sees a null document element after a successful Clear.
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      document.appendChild(document.createElement("empty"));
      // Observers are notified only on success. On failure the previous document is kept, which is
      // null when called from the constructor.
      notifyObservers();
    }
    catch (Exception e) {
      System.out.println("Exception in XMLAspect.Clear: " + e);
    }
  }

  public void StartLoad(String attr) {
    super.StartLoad(attr);
    // Load appends to this buffer, so StartLoad must run before any Load call.
    initialContents = new StringBuffer();
  }

  /**
   * Each call adds one line: the first argCount entries joined by single spaces. For example,
   * argCount 2 with ["a","b"] gives "a b\n". Entries must be Strings.
   */
  public void Load(int argCount, ArrayList argv) {
    for (int i = 0; i < argCount; i++) {
      if (i != 0)
        initialContents.append(' ');
      initialContents.append((String) argv.get(i));
    }
    initialContents.append('\n');
  }

  public void FinishLoad() {
    super.FinishLoad();

  }

  public boolean Saveable() {
    return false;
  }

  public void Save(PrintWriter w) {

  }

  public EditPanel NewEditor(JadePane p) {
    return new XMLEditor(this, p);
  }

  public String AspectName() {
    return "XML";
  }
}
