package com.belnovio.cofac.Con.actions;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

/**
 * Clic sobre el botón de términos y condiciones, abrimos el navegador principal.
 */
class TermsOfUseListener extends MouseAdapter {
    final AboutPanel owner;

    TermsOfUseListener(AboutPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        try {
            Desktop.getDesktop().browse(new URI("https://www.producto.example/terminos"));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
