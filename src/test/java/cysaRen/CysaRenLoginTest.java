/*
 * Builds the login window with some values left null and checks that each field shows the given
 * value or its default, then that clicking the button sets send and disposes the window.
 */
package cysaRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a display: .ci/run runs it under Xvfb. */
class CysaRenLoginTest {

    @Test
    void showsTheValuesOrTheirDefaultsAndItsButtonSends() throws Exception {
        // Password, server and port are null here, so their fields must show "", "defaut" and
        // "aucun".
        CysaRenLogin frame = new CysaRenLogin("/mnt/cysaren", null, "demo", null, "proxy.local", null);
        assertEquals("demo", frame.user.getText());
        assertEquals("", frame.pass.getText());
        assertEquals("/mnt/cysaren", frame.mntpoint.getText());
        assertEquals("defaut", frame.serv.getText());
        assertEquals("proxy.local", frame.proxy.getText());
        assertEquals("aucun", frame.port.getText());
        assertFalse(frame.send);

        for (Component c : frame.getContentPane().getComponents()) {
            if (c instanceof JButton) {
                // invokeAndWait runs the click on the event thread and returns only after the
                // listener has run, so send is already set when the next assertion reads it.
                SwingUtilities.invokeAndWait(((JButton) c)::doClick);
            }
        }
        assertTrue(frame.send);
        assertFalse(frame.isDisplayable());
    }
}
