// Stand-in for the host page's XML-RPC caller applet: it prints each call instead of sending it.
package uk.ac.cam.cl.whb21.xmlrpcApplet;

import java.applet.Applet;
import java.util.Vector;

public class AppletXmlRpcCaller extends Applet {
    public void actionCall(String method, Vector args) {
        System.out.println("AppletXmlRpcCaller." + method + args);
    }
}
