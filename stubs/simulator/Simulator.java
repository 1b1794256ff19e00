// Stand-in for the circuit simulators, their plot window and the checkoff server: it shows what it is handed.
package simulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.galreto.schematic.SchematicComponent;

/**
 * The plot window lists the netlist of each run (analysis, components with their modules and
 * the node of each terminal) and shows the first nodes as plot channels.
 */
public class Simulator {
    public static JTextArea log = new JTextArea(20, 60);
    static JFrame window;
    static int channels = 1;
    static boolean running;

    public static void setChannels(int n) {
        channels = n;
        show().append("Displaying " + n + " plot channel(s)\n");
    }

    public static void simulate(String analysis, String module, List components) {
        JTextArea out = show();
        out.append(analysis + " of " + module + "\n");
        List nodes = new ArrayList();
        for (Iterator it = components.iterator(); it.hasNext();) {
            SchematicComponent c = (SchematicComponent) it.next();
            out.append("  " + c.getProperty("$NAME") + " (" + c.getModuleName() + ")");
            Map connections = c.getConnections();
            if (connections != null) {
                for (Iterator t = connections.entrySet().iterator(); t.hasNext();) {
                    Map.Entry e = (Map.Entry) t.next();
                    out.append(" " + e.getKey() + "=" + e.getValue());
                    if (!nodes.contains(e.getValue())) nodes.add(e.getValue());
                }
            }
            out.append("\n");
        }
        out.append("Channels: " + nodes.subList(0, Math.min(channels, nodes.size())) + "\n");
        running = true;
    }

    public static void stop() {
        show().append(running ? "Simulation stopped\n" : "No simulation is running\n");
        running = false;
    }

    public static void toFront() {
        show();
        window.toFront();
    }

    /** No grading server exists here: the answer says what was received. */
    public static String checkoff(String module, List components) {
        return "Checkoff of " + module + ": received " + components.size() + " components (no checkoff server here)";
    }

    static JTextArea show() {
        if (window == null) {
            window = new JFrame("Plot window");
            log.setEditable(false);
            window.getContentPane().add(new JScrollPane(log));
            window.pack();
        }
        window.setVisible(true);
        return log;
    }
}
