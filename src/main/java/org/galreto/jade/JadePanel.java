package org.galreto.jade;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.galreto.gui.EditFrame;
import org.galreto.gui.EditPanel;
import org.galreto.gui.UI;
import org.galreto.schematic.SchematicAspect;
import org.galreto.schematic.SchematicComponent;

import simulator.Simulator;

/**
 * One editing side of the window: as the Policy allows, the library list, the module list, the
 * aspect list or tabs, and the editor of the current aspect.
 */
public class JadePanel extends JPanel implements ActionListener, Observer {
    JadePane pane;
    boolean selected;
    public Library library;
    public Module currentModule;
    public Aspect currentAspect;
    public EditPanel editor;
    JComboBox libraryList, moduleList, aspectList;
    JTabbedPane tabs;
    JPanel body;
    boolean updating; // set while the lists are being filled, so their events are ignored

    public JadePanel(JadePane pane, boolean selected) {
        this.pane = pane;
        setLayout(new BorderLayout());
        Policy policy = pane.parent.getPolicy();

        ActionListener lists = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (updating) return;
                if (e.getSource() == libraryList)
                    ShowLibrary((Library) libraryList.getSelectedItem());
                else if (e.getSource() == moduleList)
                    ShowModule((Module) moduleList.getSelectedItem());
                else
                    ShowAspect((Aspect) aspectList.getSelectedItem());
            }
        };
        libraryList = new JComboBox(new DefaultComboBoxModel(Library.libraries));
        libraryList.setSelectedItem(null);
        moduleList = new JComboBox();
        aspectList = new JComboBox();
        // The lists' names change after they are laid out, so they get a fixed width.
        libraryList.setPrototypeDisplayValue("library name");
        moduleList.setPrototypeDisplayValue("module name");
        libraryList.addActionListener(lists);
        moduleList.addActionListener(lists);
        aspectList.addActionListener(lists);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        if (policy.showLibraryList) {
            top.add(new JLabel("Library"));
            top.add(libraryList);
        }
        if (policy.showModuleList) {
            top.add(new JLabel("Module"));
            top.add(moduleList);
        }
        if (policy.showTabPane) {
            tabs = new JTabbedPane();
            tabs.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (!updating && tabs.getSelectedIndex() >= 0)
                        ShowAspect((Aspect) currentModule.aspects.get(tabs.getSelectedIndex()));
                }
            });
        } else if (policy.showAspectList) {
            top.add(new JLabel("Aspect"));
            top.add(aspectList);
        }
        JPanel north = new JPanel(new BorderLayout());
        north.add(top, BorderLayout.NORTH);
        if (tabs != null) north.add(tabs, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);
        body = new JPanel(new BorderLayout());
        add(body, BorderLayout.CENTER);
        setSelected(selected);

        // A mouse press anywhere in this side makes it the selected side. A press on a part with
        // no mouse listener comes from the window, so the part under the press point is tested.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent e) {
                if (e.getID() != MouseEvent.MOUSE_PRESSED) return;
                MouseEvent m = (MouseEvent) e;
                Component c = SwingUtilities.getDeepestComponentAt(m.getComponent(), m.getX(), m.getY());
                if (c != null && SwingUtilities.isDescendingFrom(c, JadePanel.this))
                    JadePanel.this.pane.Select(JadePanel.this);
            }
        }, AWTEvent.MOUSE_EVENT_MASK);
    }

    public boolean getSelected() { return selected; }

    public void setSelected(boolean selected) {
        this.selected = selected;
        setBorder(BorderFactory.createLineBorder(selected ? UI.SELECTCOLOR : getBackground(), 1));
    }

    /** Shows the library (and its first module); nothing happens for null. */
    public void SelectLibrary(Library L) {
        if (L != null) ShowLibrary(L);
    }

    void ShowLibrary(Library L) {
        library = L;
        updating = true;
        libraryList.setSelectedItem(L);
        moduleList.setModel(L == null ? new DefaultComboBoxModel() : new DefaultComboBoxModel(L.modules));
        updating = false;
        ShowModule(L == null || L.modules.isEmpty() ? null : (Module) L.modules.get(0));
    }

    /** The library has been closed: stop showing it. */
    void LibraryClosed(Library L) {
        if (library == L)
            ShowLibrary(Library.libraries.isEmpty() ? null : (Library) Library.libraries.get(0));
    }

    public void ShowModule(Module m) {
        if (currentModule != null) currentModule.deleteObserver(this);
        currentModule = m;
        if (m != null) m.addObserver(this);
        updating = true;
        moduleList.setSelectedItem(m);
        ListAspects();
        updating = false;
        ShowAspect(m == null || m.aspects.isEmpty() ? null : (Aspect) m.aspects.get(0));
    }

    void ListAspects() {
        aspectList.setModel(currentModule == null ? new DefaultComboBoxModel()
                            : new DefaultComboBoxModel(currentModule.aspects));
        aspectList.setSelectedItem(currentAspect);
        if (tabs == null) return;
        tabs.removeAll();
        for (int i = 0; currentModule != null && i < currentModule.aspects.size(); i++)
            tabs.addTab(((Aspect) currentModule.aspects.get(i)).AspectName(), new JPanel());
        if (currentModule != null && currentModule.aspects.contains(currentAspect))
            tabs.setSelectedIndex(currentModule.aspects.indexOf(currentAspect));
    }

    /** Shows the editor of the aspect in this side. */
    public void ShowAspect(Aspect a) {
        if (editor instanceof EditFrame) ((EditFrame) editor).Kill();
        body.removeAll();
        currentAspect = a;
        editor = a == null ? null : a.NewEditor(pane);
        if (editor != null) body.add(editor, BorderLayout.CENTER);
        updating = true;
        ListAspects();
        updating = false;
        body.revalidate();
        body.repaint();
    }

    /** The current module has a new aspect: list it. */
    public void update(Observable o, Object arg) {
        if (arg instanceof JadeEvent && ((JadeEvent) arg).isType("aspect added")) {
            updating = true;
            ListAspects();
            updating = false;
        }
    }

    /** The commands JadePane passes on. */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals(JadePane.NEWMODULE)) {
            if (library == null) {
                pane.Message("No library to add a module to.");
                return;
            }
            String name = JOptionPane.showInputDialog(pane, "Name of the new module:");
            if (name == null || name.trim().length() == 0) return;
            if (library.FindModule(name.trim()) != null) {
                pane.Message("Module " + name.trim() + " already exists.");
                return;
            }
            ShowModule(library.NewModule(name.trim()));
        } else if (cmd.equals(JadePane.DELMODULE)) {
            if (currentModule == null) return;
            currentModule.library.DeleteModule(currentModule);
            ShowLibrary(library);
        } else if (cmd.equals(JadePane.ADDASPECT)) {
            if (currentModule == null) {
                pane.Message("No module to add an aspect to.");
                return;
            }
            Vector kinds = new Vector();
            for (int i = 0; i < Aspect.aspectClasses.size(); i++) {
                String className = (String) Aspect.aspectClasses.get(i);
                if (currentModule.LookupAspect(JadeApplet.classForName(className), false) == null)
                    kinds.add(className.substring(className.lastIndexOf('.') + 1));
            }
            if (kinds.isEmpty()) {
                pane.Message("Module " + currentModule.FullName() + " has every kind of aspect.");
                return;
            }
            Object choice = JOptionPane.showInputDialog(pane, "Aspect to add:", JadePane.ADDASPECT,
                JOptionPane.QUESTION_MESSAGE, null, kinds.toArray(), kinds.get(0));
            if (choice == null) return;
            for (int i = 0; i < Aspect.aspectClasses.size(); i++) {
                String className = (String) Aspect.aspectClasses.get(i);
                if (className.endsWith("." + choice))
                    ShowAspect(currentModule.LookupAspect(JadeApplet.classForName(className), true));
            }
        } else if (cmd.startsWith("Display ")) {
            Simulator.setChannels(Integer.parseInt(cmd.split(" ")[1]));
        } else if (cmd.equals("Stop Simulation")) {
            Simulator.stop();
        } else if (cmd.equals("Switch to plot window")) {
            Simulator.toFront();
        } else if (cmd.endsWith("Simulation") || cmd.endsWith("Analysis") || cmd.equals("Complete checkoff")) {
            SchematicAspect s = currentModule == null ? null
                : (SchematicAspect) currentModule.LookupAspect(SchematicAspect.class, false);
            if (s == null) {
                pane.Message("No schematic to simulate: choose a module that has one.");
                return;
            }
            ArrayList netlist = new ArrayList();
            // the design as the consumers see it, an iterated instance as its iterations
            Netlist(s.getSchematicComponents("", null, null, null), netlist);
            if (cmd.equals("Complete checkoff"))
                pane.Message(Simulator.checkoff(currentModule.FullName(), netlist));
            else
                Simulator.simulate(cmd, currentModule.FullName(), netlist);
        }
    }

    /** The components and, after each, those of its own schematic. */
    void Netlist(Iterator it, ArrayList netlist) {
        while (it.hasNext()) {
            SchematicComponent c = (SchematicComponent) it.next();
            netlist.add(c);
            SchematicAspect s = (SchematicAspect) c.getModule().LookupAspect(SchematicAspect.class, false);
            if (s != null) Netlist(s.getSchematicComponents(c.getProperty("$NAME") + ".", null, c.getTerminalsMap(), null), netlist);
        }
    }
}
