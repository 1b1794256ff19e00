package org.galreto.jade;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.galreto.interpreter.InterpreterBuffer;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/** The program's window; main starts the application. */

public class Jade extends JFrame {
    public JadePane contentPane;
    public String lastDirectory;
    Policy policy;
    JFrame interpWindow;
    static PythonInterpreter interpreter;

    /** The kinds of aspect and the schematic consumers the program ships. */
    static final String[] SHIPPED = {
        "org.galreto.schematic.SchematicAspect", "org.galreto.schematic.IconAspect",
        "org.galreto.schematic.SchematicGenerator", "org.galreto.xml.XMLAspect",
        "org.galreto.xml.XMLBuilder" };

    /** A window for a pane hosted elsewhere (the applet); it is not shown. */
    public Jade(Policy policy) {
        this.policy = policy;
        contentPane = new JadePane(this);
    }

    /** The application window. */
    public Jade(String[] args) {
        super("Jade");
        policy = new Policy();
        for (int i = 0; i < SHIPPED.length; i++) {
            try {
                Class.forName(SHIPPED[i]);
            } catch (ClassNotFoundException e) {
                System.out.println("Can't load " + SHIPPED[i] + ": " + e);
            }
        }
        org.galreto.schematic.TestConsumer.register();
        contentPane = new JadePane(this, args, true);
        setContentPane(contentPane);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                Jade.this.windowClosing(e);
            }
        });
        setSize(900, 650);
    }

    public Policy getPolicy() { return policy; }

    public String getBanner() { return "Jade schematic editor"; }

    /** Exit: offers to save what needs saving, then closes the window unless cancelled. */
    public void windowClosing(WindowEvent e) {
        if (contentPane.SaveAllFiles()) {
            if (interpWindow != null) interpWindow.dispose();
            dispose();
        }
    }

    /** The Script Listener window: an interpreter buffer on the shared interpreter. */
    public JFrame getInterpWindow() {
        if (interpWindow == null) {
            interpWindow = new JFrame(JadePane.LISTENER);
            interpWindow.setContentPane(new InterpreterBuffer(contentPane, null, getPythonInterpreter()));
            interpWindow.setSize(500, 400);
        }
        return interpWindow;
    }

    /** The one Python interpreter of the program, made on first use. */
    public static synchronized PythonInterpreter getPythonInterpreter() {
        if (interpreter == null) {
            interpreter = new PythonInterpreter();
            // Jython lists the classes of a Java package (for "from org.galreto.jade import *")
            // only in the folders it is told of: tell it the program's classes folder.
            PySystemState.add_classdir(Jade.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        }
        return interpreter;
    }

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Jade jade = new Jade(args);
                // Closing the window ends the program.
                jade.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        System.exit(0);
                    }
                });
                jade.setVisible(true);
            }
        });
    }
}
