/*
 * Shows the aspect's DOM document as a Swing tree and lets the user save it to a file or load a
 * file into the aspect. The editor is its own TreeModel and reads the aspect's document on every
 * call, so the tree always reflects the current document. Opening a file calls setDocument on the
 * aspect, and the aspect then notifies its observers. update, called by that notification,
 * re-installs the model and tells the tree listeners that the whole structure changed.
 */
package org.galreto.xml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galreto.gui.EditPanel;
import org.galreto.jade.JadePane;
import org.galreto.jade.Util;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 An editor for an XML Aspect. 
*/

public class XMLEditor extends EditPanel implements ActionListener, TreeModel, Observer {

  /**
   * actionPerformed compares the event's action command with these strings to decide what to do.
   */
  public static String SAVE = "Save XML";
  public static String OPEN = "Open XML";

  XMLAspect aspect;

  JPanel panel;
  JScrollPane scroll;
  JTree tree;
  /**
   * Holds the listeners the JTree adds through addTreeModelListener; update tells each of them
   * when the document changes.
   */
  ArrayList treeObservers;

  public XMLEditor(XMLAspect a, JadePane p) {
    super(p);
    aspect = a;
    a.addObserver(this);
    // Must exist before the JTree is built, because the JTree constructor registers itself as a
    // listener on this model.
    treeObservers = new ArrayList();
    parent.AddToolButton(bbar, "/org/galreto/icons/save.gif", SAVE, this);
    parent.AddToolButton(bbar, "/org/galreto/icons/openFolder.gif", OPEN, this);

    panel = new JPanel();
    panel.setLayout(new BorderLayout());
    add(panel, "Center");

    tree = new JTree(this);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setCellRenderer(new NodeRenderer());
    scroll = new JScrollPane(tree);
    add(scroll, "Center");
  }

  /** Respond to buttons in the toolbar of our editing window. */

  public void actionPerformed(ActionEvent e) {
    String axCmd = e.getActionCommand();

    if (axCmd.equals(SAVE)) {
      try {
        // 1 selects a save dialog
        File f = parent.GetFile(1, SAVE);
        if (f != null) {
          FileWriter fw = new FileWriter(f);
          // The declaration is written by hand and the transformer is told to omit its own, so the
          // file gets exactly one declaration followed by a blank line.
          fw.write("<?xml version=\"1.0\" ?>\n\n");
          Transformer t = TransformerFactory.newInstance().newTransformer();
          t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
          // Only the document element is serialized, so comments or processing instructions
          // outside it are not written.
          t.transform(new DOMSource((Node) getRoot()), new StreamResult(fw));
          fw.close();
        }
      }
      catch (Exception ex) {
        parent.ErrorDialog("Can't save XML file: " + ex);
      }
    }
    else if (axCmd.equals(OPEN)) {
      try {
        // 0 selects an open dialog
        File f = parent.GetFile(0, OPEN);
        if (f != null) {
          // A null result leaves the aspect's current document in place.
          Document doc = Util.parseDocument(f);
          if (doc != null) {
            // setDocument notifies this editor through update, which refreshes the tree.
            aspect.setDocument(doc);
          }
        }
      }
      catch (Exception ex) {
        parent.ErrorDialog("Can't open XML file: " + ex);
      }
    }
  }

  /** An Observed Aspect updated us. */

  public void update(Observable a, Object arg) {
    // Re-setting the model and sending treeStructureChanged makes the JTree throw away cached rows
    // and query the new document.
    tree.setModel(this);
    for (Iterator i = treeObservers.iterator(); i.hasNext();) {
      TreeModelEvent tme = new TreeModelEvent(this, new Object[] { this });
      ((TreeModelListener) i.next()).treeStructureChanged(tme);
    }
  }

  /**
   * Removes the leaf and folder icons and uses a fixed-width font, so each row shows only the
   * node's markup text.
   */
  static class NodeRenderer extends DefaultTreeCellRenderer {
    Font font;
    public NodeRenderer() {
      font = new Font("Courier", Font.PLAIN, 12);
      setLeafIcon(null);
      setOpenIcon(null);
      setClosedIcon(null);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      JLabel jl = new JLabel(NodeText((Node) value));
      jl.setFont(font);
      return jl;
    }

    /**
     * Text nodes show raw. CDATA, processing instructions, comments and entity references show in
     * markup form. An element is shown as a start tag with attributes, closed with "/" when it has
     * no children, e.g. <a x="1"/>.
     */
    public String NodeText(Node n) {
      if (n.getNodeType() == Node.TEXT_NODE)
        return n.getNodeValue();
      else if (n.getNodeType() == Node.CDATA_SECTION_NODE)
        return "<![CDATA[" + n.getNodeValue() + "]]>";
      else if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
        return ("<?" + n.getNodeName() + " " + n.getNodeValue() + "?>");
      else if (n.getNodeType() == Node.COMMENT_NODE)
        return "<!--" + n.getNodeValue() + "-->";
      else if (n.getNodeType() == Node.ENTITY_REFERENCE_NODE)
        return "&" + n.getNodeName() + ";";
      // Node types not handled above are treated as elements.
      Element e = (Element) n;
      StringBuffer sb = new StringBuffer();
      sb.append("<" + e.getTagName());
      NamedNodeMap nnm = e.getAttributes();
      int len = nnm.getLength();
      for (int i = 0; i < len; i++) {
        Attr attr = (Attr) nnm.item(i);
        // Attribute values are inserted as they are, without escaping quotes or ampersands.
        sb.append(" " + attr.getName() + "=\"" + attr.getValue() + "\"");
      }
      if (!e.hasChildNodes())
        sb.append('/');
      sb.append('>');
      return sb.toString();
    }
  }

  /** TreeModel Interface */

  public void addTreeModelListener(TreeModelListener l) {
    treeObservers.add(l);
  }

  public void removeTreeModelListener(TreeModelListener l) {
    treeObservers.remove(l);
  }

  public Object getRoot() {
    // The Document node itself is not shown; the tree starts at its single top-level element.
    return aspect.document.getDocumentElement();
  }

  /**
   * Every child node is counted, including whitespace-only text nodes, so indentation in a parsed
   * file shows up as rows.
   */
  public int getChildCount(Object parent) {
    Node n = (Node) parent;
    NodeList nl = n.getChildNodes();
    return nl.getLength();
  }

  public Object getChild(Object parent, int index) {
    Node n = (Node) parent;
    NodeList nl = n.getChildNodes();
    return nl.item(index);
  }

  /**
   * Children are matched by identity, and -1 means the node is not a child of parent, as TreeModel
   * requires.
   */
  public int getIndexOfChild(Object parent, Object child) {
    Node n = (Node) parent;
    NodeList nl = n.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i) == child) {
        return i;
      }
    }
    return -1;
  }

  /**
   * An element with no children is a leaf, which matches the closing "/" that NodeText adds.
   */
  public boolean isLeaf(Object node) {
    Node n = (Node) node;
    return !n.hasChildNodes();
  }

  /**
   * Edits from the tree are ignored; the document changes only through setDocument.
   */
  public void valueForPathChanged(TreePath path, Object newValue) {
  }
}
