package org.galreto.jade;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A library of modules, kept in a file <name>.xml:
 * <pre>
 * &lt;library name="lib" timestamp="..."&gt;
 *   &lt;module name="m" timestamp="..."&gt;
 *     &lt;property name="W" description="width" default="1"/&gt;
 *     &lt;aspect class="org.galreto.schematic.SchematicAspect" timestamp="..."&gt;...&lt;/aspect&gt;
 *   &lt;/module&gt;
 * &lt;/library&gt;
 * </pre>
 * Each aspect element is filled by the aspect's domAddElements and read by its domLoad.
 */
public class Library extends JadeObj {
    /** The libraries loaded or made so far. */
    public static Vector libraries = new Vector();
    /** Directories and URLs searched, in order, for <name>.xml when a library is named. */
    public static List directories = new ArrayList();
    public static List urls = new ArrayList();

    public String name;
    public Vector modules = new Vector();
    File file;

    public Library(String name) {
        this.name = name;
    }

    public String toString() { return name; }

    /** The file the library was loaded from or last saved to, or null. */
    public File sourceFile() { return file; }

    public Module FindModule(String moduleName) {
        for (int i = 0; i < modules.size(); i++) {
            Module m = (Module) modules.get(i);
            if (m.name.equals(moduleName)) return m;
        }
        return null;
    }

    public Module NewModule(String moduleName) {
        Module m = new Module(this, moduleName);
        modules.add(m);
        UpdateTimestamp();
        return m;
    }

    public void DeleteModule(Module m) {
        modules.remove(m);
        UpdateTimestamp();
    }

    /** Whether the library or one of its modules has changed since it was loaded or saved. */
    public boolean NeedsSaving() {
        if (Modified()) return true;
        for (int i = 0; i < modules.size(); i++)
            if (((Module) modules.get(i)).Modified()) return true;
        return false;
    }

    static Library FindLibrary(String libName) {
        for (int i = 0; i < libraries.size(); i++) {
            Library L = (Library) libraries.get(i);
            if (L.name.equals(libName)) return L;
        }
        return null;
    }

    /** Asks for a name and makes an empty library of it; null when cancelled. */
    public static Library NewLibrary(Jade parent) {
        String libName = JOptionPane.showInputDialog(parent, "Name of the new library:");
        if (libName == null || libName.trim().length() == 0) return null;
        Library L = FindLibrary(libName.trim());
        if (L == null) {
            L = new Library(libName.trim());
            libraries.add(L);
        }
        return L;
    }

    /**
     * Loads a library file on a thread of its own, so that the event thread is free to show the
     * progress, then shows it in the selected side; its folder joins directories.
     */
    public static FutureTask LoadLibrary(final JadePane pane, final String path) {
        return Load(pane, path, new Callable() {
            public Object call() throws Exception {
                File f = new File(path);
                String dir = f.getAbsoluteFile().getParent();
                if (dir != null && !directories.contains(dir)) directories.add(dir);
                Library L = domLoad(pane, Util.parseDocument(f));
                if (L.file == null) L.file = f;
                return L;
            }
        });
    }

    /** Loads a library from a URL on a thread of its own, as LoadLibrary does a file. */
    public static FutureTask LoadLibraryURL(final JadePane pane, final String urlString) {
        return Load(pane, urlString, new Callable() {
            public Object call() throws Exception {
                return ReadURL(pane, new URL(urlString));
            }
        });
    }

    /** Runs load on a new thread, then shows its library in the selected side on the event thread. */
    static FutureTask Load(final JadePane pane, final String source, final Callable load) {
        FutureTask task = new FutureTask(new Callable() {
            public Object call() throws Exception {
                try {
                    final Library L = (Library) load.call();
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() { ((JadePanel) pane.Selectee()).SelectLibrary(L); }
                    });
                    return L;
                } catch (Exception e) {
                    pane.ErrorMessage("Can't load library " + source + ": " + e);
                    return null;
                }
            }
        });
        new Thread(task).start();
        return task;
    }

    /** Loads a library from a URL and shows it in the selected side; its base joins urls. */
    public static Library LoadLibraryURL(JadePane pane, URL url) {
        try {
            Library L = ReadURL(pane, url);
            ((JadePanel) pane.Selectee()).SelectLibrary(L);
            return L;
        } catch (Exception e) {
            pane.ErrorMessage("Can't load library " + url + ": " + e);
            return null;
        }
    }

    static Library ReadURL(ProgressTracker tracker, URL url) throws Exception {
        String base = new URL(url, ".").toString();
        if (!urls.contains(base)) urls.add(base);
        InputStream in = url.openStream();
        Library L = domLoad(tracker, Util.parseDocument(in));
        in.close();
        return L;
    }

    /**
     * Reads a library document. A library of the same name already loaded from a file, or
     * changed, is kept instead; one made empty by a lookup is filled, so its instances follow.
     */
    static Library domLoad(ProgressTracker tracker, Document doc) throws LoadException {
        Element root = doc.getDocumentElement();
        if (!root.getTagName().equals("library"))
            throw new LoadException("not a library file: <" + root.getTagName() + ">");
        Library L = FindLibrary(Util.getAttribute(root, "name", ""));
        if (L != null && (L.file != null || L.NeedsSaving())) return L;
        boolean made = L == null;
        if (made) L = new Library(Util.getAttribute(root, "name", ""));
        L.StartLoad(Util.getAttribute(root, "timestamp", "0"));
        List moduleElements = ChildElements(root, "module");
        List loaded = new ArrayList();
        // Every module and its properties come first, so that aspects can name any module.
        for (int i = 0; i < moduleElements.size(); i++) {
            Element me = (Element) moduleElements.get(i);
            Module m = L.FindModule(Util.getAttribute(me, "name", ""));
            if (m == null) {
                m = new Module(L, Util.getAttribute(me, "name", ""));
                L.modules.add(m);
            }
            m.StartLoad(Util.getAttribute(me, "timestamp", "0"));
            List props = ChildElements(me, "property");
            for (int j = 0; j < props.size(); j++) {
                Element pe = (Element) props.get(j);
                String propName = Util.getAttribute(pe, "name", "");
                if (m.FindProperty(propName) == null)
                    m.AddProperty(new Property(m, propName, Util.getAttribute(pe, "description", ""),
                                               Util.getAttribute(pe, "default", "")));
            }
            loaded.add(m);
        }
        if (made) libraries.add(L);
        boolean progress = tracker != null && tracker.ProgressStart(L);
        try {
            for (int i = 0; i < moduleElements.size(); i++) {
                Module m = (Module) loaded.get(i);
                List aspectElements = ChildElements((Element) moduleElements.get(i), "aspect");
                for (int j = 0; j < aspectElements.size(); j++) {
                    Element ae = (Element) aspectElements.get(j);
                    Aspect a = m.LookupAspect(Class.forName(ae.getAttribute("class")), true);
                    a.Clear();
                    a.domLoad(ae);
                    a.AspectChanged(new JadeEvent(a, null, Aspect.ASPECT_LOADED));
                }
                if (progress) tracker.ProgressReport(L, (i + 1.0) / moduleElements.size());
            }
        } catch (Exception e) {
            if (made) libraries.remove(L);
            throw e instanceof LoadException ? (LoadException) e : new LoadException(e);
        } finally {
            if (progress) tracker.ProgressStop(L);
        }
        return L;
    }

    static List ChildElements(Element e, String tag) {
        List result = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
                result.add(n);
        return result;
    }

    /**
     * Saves the library to f, or to its own file when f is null (asking for one when it has
     * none).
     */
    public void domSave(JadePane pane, File f) {
        if (f == null) f = file;
        if (f == null) f = pane.GetFile(1, "Save library: " + name, new File(name + ".xml"));
        if (f == null) return;
        try {
            Document doc = Util.newDocument();
            Element root = doc.createElement("library");
            doc.appendChild(root);
            root.setAttribute("name", name);
            root.setAttribute("timestamp", String.valueOf(timestamp));
            for (int i = 0; i < modules.size(); i++) {
                Module m = (Module) modules.get(i);
                Element me = doc.createElement("module");
                root.appendChild(me);
                me.setAttribute("name", m.name);
                me.setAttribute("timestamp", String.valueOf(m.timestamp));
                for (int j = 0; j < m.properties.size(); j++) {
                    Property p = (Property) m.properties.get(j);
                    Element pe = doc.createElement("property");
                    me.appendChild(pe);
                    pe.setAttribute("name", p.name);
                    pe.setAttribute("description", p.description);
                    pe.setAttribute("default", p.defaultValue);
                }
                for (int j = 0; j < m.aspects.size(); j++) {
                    Aspect a = (Aspect) m.aspects.get(j);
                    if (!a.Saveable()) continue;
                    Element ae = doc.createElement("aspect");
                    me.appendChild(ae);
                    ae.setAttribute("class", a.getClass().getName());
                    ae.setAttribute("timestamp", String.valueOf(a.timestamp));
                    a.domAddElements(doc, ae);
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(f));
            file = f;
            // What is saved now counts as loaded.
            loadTime = timestamp;
            for (int i = 0; i < modules.size(); i++) {
                Module m = (Module) modules.get(i);
                m.loadTime = m.timestamp;
                for (int j = 0; j < m.aspects.size(); j++) {
                    Aspect a = (Aspect) m.aspects.get(j);
                    a.loadTime = a.timestamp;
                }
            }
            pane.Message("Saved library " + name + " in " + f);
        } catch (Exception e) {
            pane.ErrorMessage("Can't save library " + name + ": " + e);
        }
    }

    /**
     * The module named "library:module". A library not loaded yet is looked for as <library>.xml
     * in directories, then urls; a library or module found nowhere is made empty.
     */
    public static Module LookupLibModule(String fullName) {
        int colon = fullName.indexOf(':');
        String libName = colon < 0 ? "" : fullName.substring(0, colon);
        String moduleName = fullName.substring(colon + 1);
        Library L = FindLibrary(libName);
        if (L == null) L = LoadByName(libName);
        if (L == null) {
            L = new Library(libName);
            L.StartLoad("0");
            libraries.add(L);
        }
        Module m = L.FindModule(moduleName);
        if (m == null) {
            m = new Module(L, moduleName);
            m.StartLoad("0");
            L.modules.add(m);
        }
        return m;
    }

    static Library LoadByName(String libName) {
        for (int i = 0; i < directories.size(); i++) {
            File f = new File((String) directories.get(i), libName + ".xml");
            if (f.isFile()) {
                try {
                    Library L = domLoad(null, Util.parseDocument(f));
                    if (L.file == null) L.file = f;
                    return L;
                } catch (Exception e) {
                    System.out.println("Can't load library " + f + ": " + e);
                }
            }
        }
        for (int i = 0; i < urls.size(); i++) {
            try {
                InputStream in = new URL(new URL((String) urls.get(i)), libName + ".xml").openStream();
                Library L = domLoad(null, Util.parseDocument(in));
                in.close();
                return L;
            } catch (Exception e) {
                // not at this URL
            }
        }
        return null;
    }

    /** A tree of the libraries and their modules; its nodes are the Library and Module objects. */
    public static JTree ModuleTree(TreeSelectionListener listener) {
        JTree tree = new JTree(new TreeModel() {
            public Object getRoot() { return "Libraries"; }
            public Object getChild(Object parent, int index) {
                return parent instanceof Library ? ((Library) parent).modules.get(index) : libraries.get(index);
            }
            public int getChildCount(Object parent) {
                return parent instanceof Library ? ((Library) parent).modules.size()
                    : parent instanceof Module ? 0 : libraries.size();
            }
            public boolean isLeaf(Object node) { return node instanceof Module; }
            public int getIndexOfChild(Object parent, Object child) {
                return parent instanceof Library ? ((Library) parent).modules.indexOf(child) : libraries.indexOf(child);
            }
            public void valueForPathChanged(TreePath path, Object value) {}
            public void addTreeModelListener(TreeModelListener l) {}
            public void removeTreeModelListener(TreeModelListener l) {}
        });
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(listener);
        return tree;
    }
}
