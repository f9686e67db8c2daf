package com.belnovio.cofac.Con.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Delega el control de la selección de la empresa a la clase principal.
 */
class DelegatingActionListener implements ActionListener {
    final EmpresasView owner;

    DelegatingActionListener(EmpresasView owner) {
        this.owner = owner;
    }

    /**
     * Procesamos el cambio del valor seleccionado en la lista de empresas.
     *
     * @param e el evento a manejar
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs on every action event from the list, without checking its source; the owner reads
        // the current selection itself.
        owner.onEmpresaChanged();
    }
}
