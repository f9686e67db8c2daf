/*
 * ActionListener that forwards every action event, whatever its source or command, to
 * TaxRegimePanel.updateArrendamientoFields without reading the event.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ArrendamientoListener implements ActionListener {

    //~ Instance fields --------------------------------------------------------

    final TaxRegimePanel owner;

    //~ Constructors -----------------------------------------------------------

    ArrendamientoListener(TaxRegimePanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updateArrendamientoFields();
    }
}
