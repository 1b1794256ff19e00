package org.galreto.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.galreto.jade.JadePane;

/** The editor of an aspect, with its own toolbar at the top. */

public class EditPanel extends JPanel {
    public JadePane parent;
    public JToolBar bbar;

    public EditPanel(JadePane parent) {
        this.parent = parent;
        setLayout(new BorderLayout());
        bbar = new JToolBar();
        bbar.setFloatable(false);
        add(bbar, BorderLayout.NORTH);
    }
}
