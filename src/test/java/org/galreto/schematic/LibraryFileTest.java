/*
 * Checks that a library built in memory survives saving to XML and loading back, and how library
 * lookups and loading share the static Library registries. build makes a library "rt" with an icon
 * module "inv" and a schematic "top" holding two inv instances joined by a wire. The tests then
 * check four things: saving twice gives identical files, a loaded library makes netlist nodes, an
 * edit after saving marks the library as needing saving, and a lookup of an unknown name makes an
 * empty library. That empty library is filled later when its file is opened or found in a search
 * directory.
 */
package org.galreto.schematic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.galreto.jade.Jade;
import org.galreto.jade.JadePane;
import org.galreto.jade.Library;
import org.galreto.jade.Module;
import org.galreto.jade.Policy;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryFileTest {
    @TempDir File dir;
    JadePane pane;

    /**
     * Library.libraries, directories and urls are static and shared by every test, so they are
     * emptied first; otherwise a library saved or looked up in one test would be found by name in
     * the next.
     */
    @BeforeEach
    void reset() {
        Library.libraries.clear();
        Library.directories.clear();
        Library.urls.clear();
        pane = new Jade(new Policy()).contentPane;
    }

    /** A library with an icon (rectangle, two terminals, the $NAME label) and a schematic. */
    Library build() {
        Library lib = new Library("rt");
        Library.libraries.add(lib);
        Module inv = lib.NewModule("inv");
        IconAspect icon = (IconAspect) inv.LookupAspect(IconAspect.class, true);
        icon.prototype.AddChild(new RectObject(RectObject.RECT, -8, -8, 16, 16));
        icon.prototype.AddChild(new TerminalObject("a", -16, 0, 0));
        icon.prototype.AddChild(new TerminalObject("z", 16, 0, 2));
        icon.prototype.AddChild(new PropertyObject(inv.FindProperty("$NAME"), 0, -12, 7));
        Module top = lib.NewModule("top");
        SchematicAspect sch = (SchematicAspect) top.LookupAspect(SchematicAspect.class, true);
        sch.components.AddChild(new InstanceObject("rt:inv", 0, 0));
        sch.components.AddChild(new InstanceObject("rt:inv", 64, 0));
        // The wire runs from 16,0 to 48,0: the first instance sits at 0,0 with terminal "z" at
        // +16, and the second sits at 64,0 with terminal "a" at -16, so 64 - 16 = 48 and the wire
        // joins the first z to the second a.
        sch.components.NewWire(16, 0, 48, 0, false);
        sch.components.AddChild(new TextObject("hello", 0, 40, 0, "SansSerif-plain-12"));
        return lib;
    }

    @Test
    void savedLibraryLoadsAgainEqual() throws Exception {
        Library lib = build();
        assertTrue(lib.NeedsSaving());
        File first = new File(dir, "rt.xml");
        lib.domSave(pane, first);
        assertFalse(lib.NeedsSaving());

        // Emptying the registry makes LoadLibrary build a new Library object instead of handing
        // back the one still registered, which assertNotSame then checks.
        Library.libraries.clear();
        Library loaded = (Library) Library.LoadLibrary(pane, first.getPath()).get();
        assertNotSame(lib, loaded);
        assertFalse(loaded.NeedsSaving());
        File second = new File(dir, "again.xml");
        loaded.domSave(pane, second);
        // Saving the loaded copy must give the very same text as the first save, so nothing is
        // lost or reordered by the round trip.
        assertEquals(Files.readString(first.toPath()), Files.readString(second.toPath()));

        // The instances found their terminals, and the wire joins them in one node.
        SchematicAspect sch = (SchematicAspect) loaded.FindModule("top").LookupAspect(SchematicAspect.class, false);
        java.util.Iterator it = sch.getSchematicComponents(new ExtractionEnvironment());
        SchematicComponent a = (SchematicComponent) it.next(), b = (SchematicComponent) it.next();
        assertEquals("$1", a.getProperty("$NAME"));
        assertEquals("$2", b.getProperty("$NAME"));
        // Both ends of the wire share one node, while the two unconnected "a" terminals must stay
        // in different nodes.
        assertEquals(a.getConnections().get("z"), b.getConnections().get("a"));
        assertNotEquals(a.getConnections().get("a"), b.getConnections().get("a"));
    }

    @Test
    void instanceWithEmptyPropertiesLoads() throws Exception {
        File f = new File(dir, "ep.xml");
        // The file is written by hand: its instance names a module "ep:cell" that the file never
        // defines and carries an empty properties element, and loading must still keep that
        // instance.
        Files.writeString(f.toPath(), "<library name=\"ep\" timestamp=\"1\"><module name=\"top\" timestamp=\"1\">"
            + "<aspect class=\"org.galreto.schematic.SchematicAspect\" timestamp=\"1\">"
            + "<instance module=\"ep:cell\" x=\"0\" y=\"0\" rot=\"0\"><properties/></instance></aspect></module></library>");
        Library loaded = (Library) Library.LoadLibrary(pane, f.getPath()).get();
        SchematicAspect sch = (SchematicAspect) loaded.FindModule("top").LookupAspect(SchematicAspect.class, false);
        assertEquals(1, sch.components.getChildren().size());
    }

    @Test
    void editMakesLibraryNeedSaving() throws Exception {
        Library lib = build();
        lib.domSave(pane, new File(dir, "rt.xml"));
        // The pause lets the timestamp set by UpdateTimestamp come after the one recorded by the
        // save.
        Thread.sleep(5);
        lib.FindModule("inv").LookupAspect(IconAspect.class, false).UpdateTimestamp();
        assertTrue(lib.NeedsSaving());
    }

    @Test
    void unknownLibraryAndModuleAreMadeEmpty() {
        // Neither library nor module exists, yet the lookup returns a module with the full name,
        // and a second lookup returns the same object.
        Module m = Library.LookupLibModule("nowhere:thing");
        assertEquals("nowhere:thing", m.FullName());
        assertSame(m, Library.LookupLibModule("nowhere:thing"));
        assertFalse(m.library.NeedsSaving());
    }

    @Test
    void libraryMadeEmptyByALookupIsFilledWhenOpened() throws Exception {
        File f = new File(dir, "rt.xml");
        build().domSave(pane, f);
        // After the registry is emptied, the lookup makes an empty "rt" library; loading the file
        // must fill that same object, so inv already held by the test gains its icon.
        Library.libraries.clear();
        Module inv = Library.LookupLibModule("rt:inv");
        assertSame(inv.library, Library.LoadLibrary(pane, f.getPath()).get());
        assertFalse(((IconAspect) inv.LookupAspect(IconAspect.class, false)).prototype.Empty());
        // The two modules are inv and top from build.
        assertEquals(2, inv.library.modules.size());
    }

    @Test
    void namedLibraryIsFoundInDirectories() throws Exception {
        build().domSave(pane, new File(dir, "rt.xml"));
        Library.libraries.clear();
        // With the temporary folder on the search path, a lookup of "rt:inv" reads rt.xml from it
        // without an explicit load.
        Library.directories.add(dir.getPath());
        Module inv = Library.LookupLibModule("rt:inv");
        assertEquals(new File(dir, "rt.xml"), inv.library.sourceFile());
        assertFalse(((IconAspect) inv.LookupAspect(IconAspect.class, false)).prototype.Empty());
    }
}
