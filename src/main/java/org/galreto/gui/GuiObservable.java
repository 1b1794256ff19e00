package org.galreto.gui;

import java.util.Observable;

/** An Observable whose notifications can be switched off for a while. */

public class GuiObservable extends Observable {
    boolean notify = true;

    public void notifyObservers(Object arg) {
        if (notify) {
            setChanged();
            super.notifyObservers(arg);
        }
    }

    /** Turns notification on or off and returns the previous setting. */
    public boolean setNotify(boolean newNotify) {
        boolean old = notify;
        notify = newNotify;
        return old;
    }
}
