/*
 * Forwards every action event to ServerPasswordPanel.updateFieldState without reading the event,
 * so the panel alone decides how its fields change.
 */
package com.belnovio.cofac.Con.cxc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Toggling the protect check box refreshes the ServerPasswordPanel password fields.
 */
class DirectorioActionListener implements ActionListener {

    final ServerPasswordPanel serverPasswordPanel;

    DirectorioActionListener(ServerPasswordPanel serverPasswordPanel) {
        this.serverPasswordPanel = serverPasswordPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        serverPasswordPanel.updateFieldState();
    }
}
