/*
 * Lets scripts build a module's schematic in code, and writes the current schematic back out as
 * such a script. Each add method creates an object, appends it to the target schematic's component
 * list and updates the target's timestamp. generateScriptFromAspect emits Jython source for a
 * SchematicGenerator subclass whose build method holds whatever saveAsScript writes for the
 * schematic. The aspect itself is never saved.
 */
package org.galreto.schematic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.galreto.gui.EditPanel;
import org.galreto.jade.Aspect;
import org.galreto.jade.GeneratorAspect;
import org.galreto.jade.JadePane;
import org.galreto.jade.Library;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class SchematicGenerator extends GeneratorAspect {

    private static Logger log = Logger.getLogger(SchematicGenerator.class);

    static {
        // Runs once when the class is initialized and registers this aspect's class name with
        // Aspect.
        Aspect.registerAspect("org.galreto.schematic.SchematicGenerator");
    }

    public SchematicGenerator() {
    }

    public SchematicGenerator(SchematicAspect targetAspect) {
        super(targetAspect);
    }


    public EditPanel NewEditor(JadePane parent) {
        return new GeneratorEditor(parent, module, this);
    }

    public static SchematicAspect getSchematic(String moduleName) {
        return (SchematicAspect) Library.LookupLibModule(moduleName).LookupAspect(
                SchematicAspect.class, true);
    }

    /**
     * targetAspect must be a SchematicAspect, or the cast below throws ClassCastException.
     */
    public InstanceObject addInstanceInternal(String masterName, int x, int y, int rot, HashMap props) {
        InstanceObject obj = new InstanceObject(masterName, x, y, rot, props);
        ((SchematicAspect) targetAspect).components.AddChild(obj);
        targetAspect.UpdateTimestamp();
        return obj;
    }

    /**
     * Converts the Python dictionary into a HashMap with string keys and string values, then adds
     * the instance the same way as addInstanceInternal.
     */
    public InstanceObject addInstance(String masterName, int x, int y, int rot, PyDictionary props) {
        HashMap map = new HashMap();
        PyList keys = props.keys();
        // pop() shrinks the list, so take the count up front
        int count = keys.__len__();
        for (int i = 0; i < count; i++) {
            // pop takes keys from the end of the list, so they are visited in reverse order; this
            // does not matter for a map.
            PyObject k = keys.pop();
            PyObject v = props.get(k);
            // Both sides are stored with toString, so a numeric property value is kept as its text
            // form.
            map.put(k.toString(), v.toString());
        }
        return addInstanceInternal(masterName, x, y, rot, map);
    }


    public TextObject addText(String text, int x, int y, int rot, String font) {
        TextObject obj = new TextObject(text, x, y, rot, font);
        ((SchematicAspect) targetAspect).components.AddChild(obj);
        targetAspect.UpdateTimestamp();
        return obj;
    }

    public WireObject addWire(int x1, int y1, int x2, int y2) {
        WireObject obj = new WireObject(x1, y1, x2, y2);
        ((SchematicAspect) targetAspect).components.AddChild(obj);
        targetAspect.UpdateTimestamp();
        return obj;
    }


    public String AspectName() {
        return "SchematicGenerator";
    }

    String generateScriptFromSchematic(SchematicAspect schematic) {
        StringWriter scriptWriter = new StringWriter();
        PrintWriter out = new PrintWriter(scriptWriter);
        schematic.getComponents().saveAsScript(out);
        return scriptWriter.toString();
    }

    /**
     * The generated source starts with the imports, then a class header and a build(self, props)
     * method; the schematic's script is appended as the method body.
     */
    public String generateScriptFromAspect() {
        SchematicAspect schematic = (SchematicAspect) this.module.LookupAspect(
                SchematicAspect.class, true);
        StringBuffer script = new StringBuffer();
        script.append("import java\n" +
                "from javax.swing import *\n" +
                "from org.galreto.jade import *\n" +
                "from org.galreto.schematic import *\n" +
                "\n");
        // Dashes become underscores so the name is a valid Python identifier; library "std-cells"
        // with module "nand-2" gives std_cells_nand_2_generator.
        String classname = module.library.toString().replace('-', '_') + "_" + module.toString().replace('-', '_') + "_generator";
        script.append("class " + classname + "(SchematicGenerator):\n");
        script.append("    def build(self, props):\n");
        script.append(generateScriptFromSchematic(schematic));
        return script.toString();
    }

    /**
     * Writes nothing; together with Saveable returning false, this aspect is left out of saved
     * output.
     */
    public void Save(PrintWriter out) {

    }

    public boolean Saveable() {
        return false;
    }
}
