package org.galreto.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A dialog of labelled items and a row of buttons. Show blocks until a button or the close box
 * ends it; exitButton then holds the button pressed (null for the close box).
 */
public class GuiDialog extends JDialog implements ActionListener {
    public JButton exitButton;
    JButton cancelButton;
    JPanel buttons, items;
    GridBagConstraints gbc;

    public GuiDialog(JFrame frame, String title, boolean modal) {
        super(frame, title, modal);
        buttons = new JPanel();
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /** Prepares the centre of the dialog for AddItem rows. */
    public void SetupGridBag() {
        items = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.gridy = 0;
        getContentPane().add(items, BorderLayout.CENTER);
    }

    public void AddItem(String label, JComponent component) {
        AddItem(null, label, component);
    }

    /** Adds a row: the name as label (the description as its tooltip) and the component. */
    public void AddItem(String description, String name, JComponent component) {
        if (items == null) SetupGridBag();
        JLabel l = new JLabel(name);
        l.setToolTipText(description);
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        items.add(l, gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        items.add(component, gbc);
        gbc.gridy++;
    }

    public void AddButton(JButton b) {
        b.addActionListener(this);
        buttons.add(b);
    }

    public void actionPerformed(ActionEvent e) {
        exitButton = (JButton) e.getSource();
        setVisible(false);
    }

    /**
     * Shows the dialog at (x, y) and waits. With no buttons added it offers OK and Cancel.
     * @return true when cancelled (Cancel or the close box), false otherwise
     */
    public boolean Show(int x, int y) {
        if (buttons.getComponentCount() == 0) {
            AddButton(new JButton("OK"));
            AddButton(cancelButton = new JButton("Cancel"));
            pack();
        }
        exitButton = null;
        setModal(true);
        setLocation(x, y);
        setVisible(true);
        dispose();
        return exitButton == null || exitButton == cancelButton;
    }

    /** Shows a message with OK and Cancel; true on OK. */
    public boolean ShowMessage(String message) {
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        getContentPane().add(text, BorderLayout.CENTER);
        pack();
        return !Show(getOwner() == null ? 0 : getOwner().getX() + 40,
                     getOwner() == null ? 0 : getOwner().getY() + 40);
    }

    /** Shows an error message with an OK button. */
    public void ShowErrorMessage(String message) {
        AddButton(new JButton("OK"));
        ShowMessage(message);
    }
}
