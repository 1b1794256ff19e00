package org.galreto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Answers the next modal dialog the way a user would, from another thread: call Next before the
 * command that opens the dialog (run that command on the event thread).
 */
public class Answer {
    /**
     * The next dialog to show gets text typed into its first text field (or chosen in its first
     * combo box, or as the file of a file chooser), then the button labelled button is pressed;
     * a null button closes the dialog with its close box.
     */
    public static void Next(final String button, final String text) {
        final Set before = new HashSet(Arrays.asList(Window.getWindows()));
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; i < 500; i++) {
                    Window[] windows = Window.getWindows();
                    for (int j = 0; j < windows.length; j++) {
                        final Window w = windows[j];
                        if (w instanceof JDialog && w.isShowing() && !before.contains(w)) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() { Reply((JDialog) w, button, text); }
                            });
                            return;
                        }
                    }
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    static void Reply(JDialog d, String button, String text) {
        JFileChooser chooser = (JFileChooser) Find(d, JFileChooser.class, null);
        if (chooser != null) {
            if (button == null) chooser.cancelSelection();
            else {
                chooser.setSelectedFile(new File(text));
                chooser.approveSelection();
            }
            return;
        }
        if (text != null) {
            JTextField field = (JTextField) Find(d, JTextField.class, null);
            JComboBox combo = (JComboBox) Find(d, JComboBox.class, null);
            if (combo != null) combo.setSelectedItem(text);
            else field.setText(text);
        }
        if (button == null) d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
        else ((AbstractButton) Find(d, AbstractButton.class, button)).doClick();
    }

    /** The first component of the class (with that label, for a button) under c. */
    public static Component Find(Container c, Class cls, String label) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (cls.isInstance(k) && (label == null || label.equals(((AbstractButton) k).getText())))
                return k;
            if (k instanceof Container) {
                Component f = Find((Container) k, cls, label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
