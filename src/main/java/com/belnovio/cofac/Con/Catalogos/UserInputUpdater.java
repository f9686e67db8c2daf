/*
 * Calls actualizarAntiguedad on the owning AltaTrabajadorDialog whenever user input is reported,
 * and ignores which component reported it.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class UserInputUpdater implements UserInputListener {
    UserInputUpdater(AltaTrabajadorDialog owner) {
        this.owner = owner;
    }

    @Override
    public void update(JComponent component) {
        owner.actualizarAntiguedad();
    }

    final AltaTrabajadorDialog owner;
}
