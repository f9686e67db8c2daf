/*
 * Mouse listener that starts the Microsoft OAuth2 account setup on its EmailAccountPanel each time
 * its component is clicked.
 */
package com.belnovio.cofac.Con.actions2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MicrosoftSignInListener extends MouseAdapter {
    final EmailAccountPanel panel;

    MicrosoftSignInListener(EmailAccountPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
        panel.startMicrosoftOAuth();
    }
}
