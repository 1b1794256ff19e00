/*
 * Starts the application window with no arguments and checks its first state: the banner in the
 * message line, the four menus in order, the toolbar's contents and the left side selected.
 */
package org.galreto.jade;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JadeStartTest {
    @Test
    void applicationWindowStarts() throws Exception {
        Jade jade = new Jade(new String[0]);
        JadePane pane = jade.contentPane;
        // The empty invokeAndWait lets startup events already queued on the event thread run
        // before the checks.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(jade.getBanner(), pane.message.getText());
        String[] menus = { "File", "View", "Simulate", "Options" };
        for (int i = 0; i < menus.length; i++)
            assertEquals(menus[i], jade.getJMenuBar().getMenu(i).getText());
        assertEquals(13, pane.bbar.getComponentCount()); // 11 buttons, 2 separators
        assertTrue(pane.editL.getSelected());
        assertFalse(pane.editR.getSelected());
        jade.dispose();
    }
}
