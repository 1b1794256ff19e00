/*
 * Holds a set of public, mutable boolean switches with fixed defaults; each Flags instance has its
 * own copy, and nothing here reads them.
 */
package org.galreto.jade;

public class Flags {
    public boolean
	CIRCUIT_TOOLBAR      = true,
	TREE_VIEW            = true,
	LIBRARY_SELECTION    = true,
	FILE_TOOLBAR         = true,
	SUBMIT_BUTTON        = true,
	DIVIDER              = false,
	JPYTHON              = false,
	GENERATOR_ASPECT     = false,
	MESSAGE_AREA         = false,
	PROGRESS_BAR         = false,
	LIBRARY_MODULE_LISTS = true,
	TAB_PANE             = true;
}
