// Stand-in for the browser's applet host: it starts JadeApplet in a window and passes on a page's script calls.
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.galreto.jade.JadeApplet;
import uk.ac.cam.cl.whb21.xmlrpcApplet.AppletXmlRpcCaller;

/**
 * Arguments are the applet's parameters as NAME=VALUE. Lines read from standard input call the
 * applet: "setValue XPATH VALUE" and "setAttribute XPATH ATTR VALUE".
 */
public class AppletHost implements AppletStub, AppletContext {
    HashMap params = new HashMap();
    URL base;
    AppletXmlRpcCaller caller = new AppletXmlRpcCaller();
    public JadeApplet applet = new JadeApplet();

    /** Gives the applet its parameters and this host, then calls init and start. */
    public AppletHost(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        base = new File(System.getProperty("user.dir")).toURI().toURL();
        applet.setStub(this);
        applet.init();
        applet.start();
    }

    /** One call of the page's script. */
    public void Call(String line) {
        String[] w = line.trim().split("\\s+", line.trim().startsWith("setValue") ? 3 : 4);
        if (w[0].equals("setValue") && w.length == 3) applet.setValue(w[1], w[2]);
        else if (w[0].equals("setAttribute") && w.length == 4) applet.setAttribute(w[1], w[2], w[3]);
        else if (w[0].length() > 0) System.out.println("Not a call: " + line);
    }

    public String getParameter(String name) { return (String) params.get(name); }
    public URL getCodeBase() { return base; }
    public URL getDocumentBase() { return base; }
    public AppletContext getAppletContext() { return this; }
    public boolean isActive() { return true; }
    public void appletResize(int width, int height) {}

    /** The AppletXmlRpcCaller stand-in answers to the name its parameter gives. */
    public Applet getApplet(String name) {
        return name.equals(getParameter("AppletXmlRpcCaller")) ? caller : null;
    }
    public Enumeration getApplets() { throw new UnsupportedOperationException(); }
    public AudioClip getAudioClip(URL url) { throw new UnsupportedOperationException(); }
    public Image getImage(URL url) { throw new UnsupportedOperationException(); }
    public void showDocument(URL url) { throw new UnsupportedOperationException(); }
    public void showDocument(URL url, String target) { throw new UnsupportedOperationException(); }
    public void showStatus(String status) { throw new UnsupportedOperationException(); }
    public void setStream(String key, InputStream stream) { throw new UnsupportedOperationException(); }
    public InputStream getStream(String key) { throw new UnsupportedOperationException(); }
    public Iterator getStreamKeys() { throw new UnsupportedOperationException(); }

    public static void main(final String[] args) throws Exception {
        final AppletHost[] host = new AppletHost[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    host[0] = new AppletHost(args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                JFrame frame = new JFrame("JadeApplet");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(host[0].applet);
                frame.setSize(800, 600);
                frame.setVisible(true);
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            final String call = line;
            SwingUtilities.invokeAndWait(new Runnable() {
                // a call that throws is printed, as a page's script goes on after it
                public void run() {
                    try {
                        host[0].Call(call);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
