/*
 * Mouse listener for a ConfiguracionImssPanel: every click event calls the owner's
 * loadSubdelegaciones, whatever the button or click count.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LogoClickAdapter extends MouseAdapter {
    final ConfiguracionImssPanel owner;

    LogoClickAdapter(ConfiguracionImssPanel owner) {
        this.owner  =  owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        this.owner.loadSubdelegaciones();
    }
}
