package org.galreto.jade;

/** Which parts of the window are shown. The application shows everything. */

public class Policy {
    public boolean showAspectList = true;
    public boolean showLibraryList = true;
    public boolean showModuleList = true;
    public boolean showJadeToolBar = true;
    public boolean showMessageArea = true;
    public boolean showTabPane = true;
    public boolean showModuleTree = true;
}
