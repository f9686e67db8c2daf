/*
 * Swing action that ignores its event and asks the owning MainFrame to close the tab currently
 * shown.
 */
package com.belnovio.cofac.ui2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DelegatingAction extends AbstractAction {

    final MainFrame owner;

    DelegatingAction(MainFrame owner) {
        this.owner = owner;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        owner.closeCurrentTab();
    }

}
