package org.galreto.schematic;

import java.applet.Applet;
import java.util.Iterator;
import java.util.Vector;

import uk.ac.cam.cl.whb21.xmlrpcApplet.AppletXmlRpcCaller;

/**
 * This class provides a structure to allow values to be
 * broadcast to instances of AppletXmlRpcCaller.
 *
 */

public class Reporter
{

private static Applet jadeApplet = null;
/**
 * Holds AppletXmlRpcCaller objects or applet names given as Strings; names are resolved on the
 * first report made after an applet is set.
 */
private static Vector listeners = new Vector();

public static void setJadeApplet(Applet jApplet)
{
    jadeApplet = jApplet;
}

public static void registerListener(Object listener)
{
    listeners.add(listener);
}

/**
 * Something new has been calculated -
 * pass the label and value to every listener
 */

public static void valueChanged(String labelName, String value)
{
	Vector valueChangedArgs = new Vector();
	valueChangedArgs.add(labelName);
	valueChangedArgs.add(value);

	Vector newObjs = new Vector();
	Iterator iter = listeners.iterator();
	/**
	 * Listeners registered by name are looked up as applets when this
	 * method is run and replaced by the applet found.
	 */
	while (iter.hasNext())
	{
		Object o = iter.next();
		// Whatever getApplet returns, even null, replaces the name, so each name is looked up
		// once.
		if (o instanceof String && jadeApplet != null)
		{
			o = jadeApplet.getAppletContext().getApplet((String)o);
			iter.remove();

			// Cannot simply put this object into
			// listeners since we are iterating
			// over the list!

			newObjs.add(o);
		}
		// Any other kind of entry stays in the list but gets no call.
		if (o instanceof AppletXmlRpcCaller)
		{
			AppletXmlRpcCaller listener = (AppletXmlRpcCaller)o;
			listener.actionCall("setValue", valueChangedArgs);
		}
	}
	// Resolved entries move to the end of the list.
	listeners.addAll(newObjs);
	newObjs.clear();
}

}
