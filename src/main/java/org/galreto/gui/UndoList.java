package org.galreto.gui;

import java.util.Vector;

/** One entry of an undo or redo chain: a named snapshot of a drawing's objects. */

public class UndoList {
    public String name;
    public Vector list;
    UndoList next;

    public UndoList(String name, Vector list, UndoList next) {
        this.name = name;
        this.list = list;
        this.next = next;
    }

    public UndoList next() {
        return next;
    }
}
