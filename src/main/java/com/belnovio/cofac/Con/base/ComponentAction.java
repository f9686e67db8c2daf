/*
 * Action that hands focus on from whichever component fired it, by passing that component to the
 * owning dialog's advanceFocus.
 */
package com.belnovio.cofac.Con.base;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

class ComponentAction extends AbstractAction {

    final FormDialog dialog;


    ComponentAction(FormDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source must be a JComponent, otherwise this cast throws ClassCastException.
        dialog.advanceFocus((JComponent) e.getSource());
    }

}
