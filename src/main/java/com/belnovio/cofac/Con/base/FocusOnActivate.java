/*
 * Window listener that moves keyboard focus to one given component each time the window is
 * activated.
 */
package com.belnovio.cofac.Con.base;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;

class FocusOnActivate extends WindowAdapter {

    final JComponent component;
    final FormDialog dialog;

    FocusOnActivate(FormDialog dialog, JComponent component) {
        this.dialog = dialog;
        this.component = component;
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // This runs on every activation, not only the first, so focus returns to this component
        // whenever the window regains activation.
        component.requestFocusInWindow();
    }
}
