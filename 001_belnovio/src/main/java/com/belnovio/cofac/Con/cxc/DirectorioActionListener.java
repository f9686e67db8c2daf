package com.belnovio.cofac.Con.cxc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a button action to ServerPasswordPanel.getPropertySupport.
 */
class DirectorioActionListener implements ActionListener {

    final ServerPasswordPanel serverPasswordPanel;

    DirectorioActionListener(ServerPasswordPanel serverPasswordPanel) {
        this.serverPasswordPanel = serverPasswordPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        serverPasswordPanel.getPropertySupport();
    }
}
