/*
 * Forwards each action event from its component to AsimiladoDialog.onUsarSerieChanged; the event
 * itself is not passed on.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UsarSerieActionListener implements ActionListener {

    final AsimiladoDialog parent;

    UsarSerieActionListener(AsimiladoDialog parent) {
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.parent.onUsarSerieChanged();
    }
}
