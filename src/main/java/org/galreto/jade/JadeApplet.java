/*
 * Embeds the Jade editor in an applet and lets a page change schematic data through XPath. init
 * turns applet parameters into a Policy, builds a Jade whose content pane becomes the applet's,
 * then registers library locations resolved against the codebase, optionally preloads a class and
 * a library, and registers a listener with Reporter. setValue and setAttribute pick the schematic
 * aspect of the current or a named module, evaluate the XPath against it, apply the change to each
 * matched object, and repaint. Only the current-module path fills and reads the cached
 * SchematicAspect class.
 */
package org.galreto.jade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JApplet;

import org.galreto.schematic.InstanceObject;
import org.galreto.schematic.InstanceProperty;
import org.galreto.schematic.InstanceTerminal;
import org.galreto.schematic.Reporter;
import org.galreto.schematic.SchematicXPath;
import org.jaxen.JaxenException;

public class JadeApplet extends JApplet {

    public void init() {
        Reporter.setJadeApplet(this);

        URL codebase = getCodeBase();
        // The codebase is the first entry this method adds to Library.urls; a U parameter may add
        // a second.
        Library.urls.add(codebase.toString());

        Policy p = new Policy();
        // A missing parameter gives null, which equalsIgnoreCase treats as false, so each panel is
        // off unless its parameter is "on" in any case.
        p.showAspectList = "on".equalsIgnoreCase(getParameter("AspectList"));
        p.showLibraryList = "on".equalsIgnoreCase(getParameter("LibraryList"));
        p.showModuleList = "on".equalsIgnoreCase(getParameter("ModuleList"));
        p.showJadeToolBar = "on".equalsIgnoreCase(getParameter("JadeToolBar"));
        p.showMessageArea = "on".equalsIgnoreCase(getParameter("MessageArea"));
        p.showTabPane = "on".equalsIgnoreCase(getParameter("TabPane"));
        p.showModuleTree = "on".equalsIgnoreCase(getParameter("ModuleTree"));

        Jade jade = new Jade(p);

        JadePane pane = jade.contentPane;
        // start, setValue and setAttribute cast getContentPane back to JadePane, so the content
        // pane must stay this JadePane.
        setContentPane(pane);

        String libpath = getParameter("L");
        System.out.println( "Param:L Val:" + libpath );
        // A missing or empty L adds no directory.
        if ( libpath != null && ! libpath.equals("") ){
            Library.directories.add(libpath);
        }
        String url = getParameter("U");
        System.out.println( "Param:U Val:" + url );
        // U is resolved against the codebase, so a relative path extends it and an absolute URL
        // replaces it; unlike L, an empty U is not skipped.
        if ( url != null ){
            try{
                URL u = new URL( codebase, url );
                Library.urls.add(u.toString());
            }
            catch ( MalformedURLException e ){
                // A malformed URL is only logged, and init goes on with the remaining parameters.
                System.out.println( "Malformed url exception: "+e );
            }
        }
        String clazz = getParameter("C");
        if( clazz != null && ! clazz.equals("") ) {
            try {
                // Class.forName loads and initializes the named class, running its static
                // initializers; any failure is silently ignored.
                Class.forName(clazz);
            }
            catch( Exception e ) {}
        }

        String loadLib = getParameter("LoadLib");
        System.out.println( "Param:LoadLib Val:" + loadLib );
        if ( loadLib != null && ! loadLib.equals("") ){
            try{
                URL u = new URL( codebase, loadLib );
                // LoadLib is resolved against the codebase like U and loaded into the pane built
                // above.
                Library.LoadLibraryURL(pane, u);
            }
            catch ( MalformedURLException e ){
                System.out.println( "Malformed url exception: "+e );
            }
        }
        String listener = getParameter("AppletXmlRpcCaller");
        if( listener != null && ! listener.equals("") ) {
            Reporter.registerListener(listener);
        }
    }

    public void start() {
        JadePane pane = (JadePane) getContentPane();
        if( pane.split != null ) { // the split pane is not always constructed
            // A proportional location of 1.0 moves the divider to the far end of the split.
            pane.split.setDividerLocation( 1.0 );
        }
    }

    /**
     * Lazily filled on the first current-module lookup in setValue or setAttribute.
     */
    static Class schematicAspectClass;

    /**
     * A null module selects the current module's schematic aspect.
     */
    public void setValue(String xpath, String value) { setValue( null, xpath, value );}

    public void setValue( String module, String xpath, String value ) {
        Aspect aspect = null;
        Object result = null;
        System.out.println( "setValue called."
                + " module: " +module+ " XPath: " +xpath+ " Value: " +value );

        // A null or empty module selects the current module's schematic aspect; any other name
        // ("lib:module") selects that module's.
        if ( module == null || module.equals( "" ) ){
            // The conditional expression loads and caches the class on first use, then reuses the
            // cached value.
            aspect = ((JadePane) getContentPane()).editL.currentModule.LookupAspect( schematicAspectClass==null
                    ?  ( schematicAspectClass = classForName("org.galreto.schematic.SchematicAspect"))
                    : schematicAspectClass , false );
        }
        else {
            // This branch calls classForName on every call and does not touch the cache.
            aspect = Library.LookupLibModule( module ).LookupAspect( classForName("org.galreto.schematic.SchematicAspect"), false );
        }

        try {
            SchematicXPath xpath2 = new SchematicXPath( xpath );
            System.out.println( "xpath compiled: " + xpath );
            // The result is either a List of matched objects or a single object, which may be
            // null.
            result = xpath2.evaluate( aspect );
            System.out.println( "xpath evaluated: " + result );

            // Each list element is set separately, so an empty list changes nothing.
            if ( result instanceof List ){
                for( Object object : (List) result ) {
                    setValue( object, value );
                }
            }
            else {
                setValue( result, value );
            }
        }
        catch( JaxenException exception ) {
            // A compile or evaluation error is logged and nothing is changed; the finally block
            // still repaints.
            System.err.println( "JaxenException: " + exception );
            return;
        } finally {
            // Runs on success and after a JaxenException, so the pane redraws either way.
            getContentPane().repaint();
        }
    }

    /**
     * Dispatches on the runtime type and uses the first branch that matches; null and objects of
     * any other type are ignored.
     */
    private void setValue( Object object, String value ) {
        if ( object instanceof InstanceProperty ){
            ((InstanceProperty) object).SetValue( value );
        }
        else if ( object instanceof PropertyInstance ){
            ((PropertyInstance) object).SetValue( value );
        }
        else if ( object instanceof OrdinaryAttribute ){
            ((OrdinaryAttribute) object).setValue( value );
        }
        else if ( object instanceof PropertyValueAttribute ){
            ((PropertyValueAttribute) object).setValue( value );
        }
    }

    /**
     * A null module selects the current module, as in the two-argument setValue.
     */
    public void setAttribute( String xpath, String attr, String value ) {
        setAttribute(null, xpath, attr, value);
    }

    public void setAttribute( String module, String xpath, String attr, String value ) {
        Aspect aspect = null;
        Object result = null;
        System.out.println( "setAttribute called."
                + " module: " + module
                + " XPath: " + xpath
                + " Name: " + attr
                + " Value: " + value );

        // Same aspect selection as setValue, including the cache only on the current-module path.
        if ( module == null || module.equals( "" ) ){
            aspect = ((JadePane) getContentPane()).editL.currentModule.LookupAspect( schematicAspectClass==null
                    ?  ( schematicAspectClass = classForName("org.galreto.schematic.SchematicAspect"))
                    : schematicAspectClass , false );
        }
        else {
            aspect = Library.LookupLibModule( module ).LookupAspect( classForName("org.galreto.schematic.SchematicAspect"), false );
        }

        try {
            SchematicXPath xpath2 = new SchematicXPath( xpath );
            System.out.println( "xpath compiled: " + xpath );
            result = xpath2.evaluate( aspect );
            System.out.println( "xpath evaluated: " + result );

            if ( result instanceof List ){
                for( Object object : (List) result ) {
                    // Each matched object receives the same attribute name and value.
                    setAttribute( object, attr, value );
                }
            }
            else {
                setAttribute( result, attr, value );
            }
        }
        catch( JaxenException exception ) {
            System.err.println( "JaxenException: " + exception );
            return;

        } finally {
            getContentPane().repaint();
        }
    }

    private void setAttribute( Object object, String attr, String value ) {
        // A null XPath result, like setValue's, changes nothing. For PropertyValueAttribute the
        // attr name is ignored and only the value is set.
        if ( object == null ) return;
        System.out.println( "setAttribute: object is a " + object.getClass().getName() );
        // Unlike setValue, OrdinaryAttribute is not handled here, while InstanceObject and
        // InstanceTerminal are.
        if ( object instanceof InstanceProperty ){
            ((InstanceProperty) object).setAttribute( attr, value );
        }
        else if ( object instanceof PropertyInstance ){
            ((PropertyInstance) object).setAttribute( attr, value );
        }
        else if ( object instanceof InstanceObject ){
            ((InstanceObject) object).setAttribute( attr, value );
        }
        else if ( object instanceof PropertyValueAttribute ){
            ((PropertyValueAttribute) object).setValue( value );
        }
        else if ( object instanceof InstanceTerminal ){
            ((InstanceTerminal) object).setAttribute( attr, value );
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
     * need no try block and a missing class fails as an Error.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
